/*
 * Lists each number that has labels and lets the user delete a number's labels through a
 * long-press context menu. onCreate clears the shared ConstObj.list_of_labels and loads the
 * numbers with Utils.getAllNumbersWithLabels. It then shows either the list or the empty message.
 * CustomListAdapter fills each row by looking up the name and labels for its number. A delete
 * removes that number's label data and restarts the activity so the list is loaded again, while
 * addLabelsClick opens LabelSelectActivity to add more.
 */
package com.alrirel;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.taltetia.TalteTia;

import ct.app.objects.ConstObj;
import ct.app.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class LabelsListViewActivity extends Activity {

	ListView listView;
	Context context;
	List<String> numbers;
	private CustomListAdapter clAdapter;
	TextView txt_no_labels;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_labels_list_view);

		try {
			
			((TextView) findViewById(R.id.txtvw_tbc_title_text))
            .setText(getString(R.string.title_contacts_labels));
			context = LabelsListViewActivity.this;

			// Clears labels left over from LabelSelectActivity, which opens this screen after
			// saving or cancelling.
			if (ConstObj.list_of_labels != null)
				ConstObj.list_of_labels.clear();

			txt_no_labels = (TextView) findViewById(R.id.txtvw_no_labels);

			listView = (ListView) findViewById(R.id.listvw_labels);
			registerForContextMenu(listView);
			numbers = Utils.getAllNumbersWithLabels(this);

			// Exactly one of the list and the "no labels" message stays visible, depending on
			// whether any number has labels.
			if (numbers.size() <= 0) {
				listView.setVisibility(View.GONE);
			} else {
				txt_no_labels.setVisibility(View.GONE);
			}

			clAdapter = new CustomListAdapter(this, R.id.listvw_labels, numbers);

			listView.setAdapter(clAdapter);
			clAdapter.notifyDataSetChanged();
		} catch (Exception e) {
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.labels_list_view, menu);
		return true;
	}

	public void onViewClick(View v) {
		try {
			finish();
		} catch (Exception e) {

		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		// The menu's only entry has item id 1, which is the case onContextItemSelected handles.
		menu.add(0, 1, 0, "Delete");
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {

		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();
		switch (item.getItemId()) {
		case 1:
			try {
				int i = (int) info.id;
				// The long-pressed position indexes numbers, the list the adapter was built from,
				// so it picks the number shown in that row.
				String list_record = numbers.get(info.position);
				Utils.removeLabelData(context, list_record);
				clAdapter.notifyDataSetChanged();
				// restart the activity to reload the list
				Intent intent = getIntent();
				finish();
				startActivity(intent);
			} catch (Exception e) {

			}
			return true;

		default:
			return super.onContextItemSelected(item);
		}

	}

	private class CustomListAdapter extends ArrayAdapter<String> {

		/**
		 * The adapter copies the numbers into its own list and getView reads only that copy, so
		 * later changes to the caller's list do not change the rows.
		 */
		List<String> list_of_numbers = new ArrayList<String>();
		Context context;
		LayoutInflater inflater = null;

		public CustomListAdapter(Context ctx, int res_id, List<String> objects) {
			super(ctx, res_id, objects);
			try {
				context = ctx;

				inflater = (LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				for (int i = 0; i < objects.size(); i++) {
					list_of_numbers.add(objects.get(i));
				}

			} catch (Exception e) {

			}

		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// A recycled row view is reused and only its texts are replaced; a new row is inflated
			// only when none is passed in.
			View vi = convertView;
			if (vi == null)
				vi = inflater.inflate(R.layout.labels_listvw_item, null);
			try {
				LinearLayout layout = (LinearLayout) findViewById(R.id.ll_list_items);
				TextView txt_number = (TextView) vi
						.findViewById(R.id.txtvw_ch_item_label_number);
				TextView txt_name = (TextView) vi
						.findViewById(R.id.txtvw_ch_item_label_name);
				TextView txt_labels = (TextView) vi
						.findViewById(R.id.txtvw_ch_item_labels_list);

				txt_number.setText(list_of_numbers.get(position));

				// The name and labels are looked up for the row's number each time the row is
				// drawn. The labels line reads "Label(s) : " followed by the string from
				// getLabelsStringForLabel.
				txt_name.setText(Utils.getNameForLabel(context, list_of_numbers.get(position)));
				
				
				txt_labels
						.setText("Label(s) : "
								+ Utils.getLabelsStringForLabel(context,
										list_of_numbers.get(position)));
			} catch (Exception e) {

			}

			return vi;
		}

	}

	public void addLabelsClick(View v) {
		try {
			Intent i = new Intent(LabelsListViewActivity.this,
					LabelSelectActivity.class);
			startActivity(i);
		} catch (Exception e) {

		}

	}

	@Override
	public void onResume() {
		super.onResume();

		try {
			// The TalteTia calls are paired in onResume and onPause, each in its own try block so
			// an exception there does not interrupt the lifecycle call.
			TalteTia.onResume(this);
		} catch (Exception e) {

		}

	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onPause() {

		super.onPause();

		try {
			TalteTia.onPause(this);
		} catch (Exception e) {

		}

	}

	@Override
	protected void onStart() {
		super.onStart();

		try {
			// As in LabelSelectActivity, the analytics session starts in onStart and ends in
			// onStop.
			FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
			FlurryAgent.onPageView();
		} catch (Exception e) {

		}
	}

	@Override
	protected void onStop() {
		super.onStop();

		try {
			FlurryAgent.onEndSession(this);
		} catch (Exception e) {

		}
	}

}
