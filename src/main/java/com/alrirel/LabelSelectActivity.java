/*
 * Lets the user attach labels to one contact's name and number and then save them. onCreate seeds
 * three default labels into the labels table and fills the spinner from Utils.getListOfLabels. It
 * also prefills the form from the launching intent's "name" and "number" extras. Picking a spinner
 * entry adds it to the shared ConstObj.list_of_labels and shows it as a tag button that removes
 * itself when tapped, and onResume rebuilds the spinner and all tag buttons from that same list.
 * onDoneClick adds the contact when no contact with the number exists, then saves the labels and
 * opens LabelsListViewActivity.
 */
package com.alrirel;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import ct.app.objects.ConstObj;
import ct.app.utils.Utils;

import java.util.ArrayList;

public class LabelSelectActivity extends Activity implements
		AdapterView.OnItemSelectedListener {

	/**
	 * Holds the text of the spinner entry being handled in onItemSelected; it is static, so every
	 * instance of this activity shares it.
	 */
	private static String tempSelection;
	Context context;
	SharedPreferences app_prefs;
	Spinner spinner;
	Button addressBook;
	Button saveLabels;
	EditText etxt_enter_name;
	EditText etxt_enter_number;
	Intent finalIntent;
	private AdView adView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_label_select);

		try {
			// Seeds the default labels first, so the getListOfLabels call below already includes
			// them.
			initialLabelsSetup();
			// Each visit to this screen starts with an empty label selection; onItemSelected,
			// onResume and onDoneClick share this list through ConstObj.
			ConstObj.list_of_labels = new ArrayList<String>();
			
			if (ConstObj.list_of_labels != null)
				ConstObj.list_of_labels.clear();
			
			((TextView) findViewById(R.id.txtvw_tbc_title_text))
					.setText(getString(R.string.title_manage_labels));
			context = LabelSelectActivity.this;
			etxt_enter_name = (EditText) findViewById(R.id.etxt_sn_enter_name);
			etxt_enter_number = (EditText) findViewById(R.id.etxt_sn_enter_number);
			addressBook = (Button) findViewById(R.id.btn_ls_label_number_from_address_book);
			saveLabels = (Button) findViewById(R.id.btn_ls_done);
			spinner = (Spinner) findViewById(R.id.spinner_labels);

			String[] spinner_items = Utils.getListOfLabels(this);

			for (int i = 0; i < spinner_items.length; i++) {
			}

			if (spinner_items != null) {
				ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
						android.R.layout.simple_spinner_dropdown_item,
						spinner_items);
				spinner.setAdapter(adapter);
			}

			spinner.setOnItemSelectedListener(this);
			finalIntent = new Intent(LabelSelectActivity.this,
					LabelActivity.class);
			// A caller that passes a name and number gets the form prefilled. The number field is
			// then locked, since onDoneClick saves the labels under that number.
			if (getIntent().getStringExtra("name") != null) {
				etxt_enter_name.setText(getIntent().getStringExtra("name"));
			}

			if (getIntent().getStringExtra("number") != null) {
				etxt_enter_number
						.setText(getIntent().getStringExtra("number"));
				etxt_enter_number.setEnabled(false);
			}
		} catch (Exception e) {
		}

		// Ad loading has its own try block, so an exception during the form setup above does not
		// stop the banner from loading.
		try {
			adView = (AdView) findViewById(R.id.adView);
			AdRequest adRequest = new AdRequest.Builder().build();
			adView.loadAd(adRequest);
		} catch (Exception e) {
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.label_select, menu);
		return true;
	}

	/**
	 * Opens the system contact picker. Request code 1 is passed, but onActivityResult does not
	 * check it, so any RESULT_OK result is handled as a picked contact.
	 */
	public void onShowContactsClick(View view) {
		try {
			Intent intent_pick_contact = new Intent(Intent.ACTION_PICK,
					ContactsContract.Contacts.CONTENT_URI);
			startActivityForResult(intent_pick_contact, 1);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onActivityResult(int reqCode, int resultCode, Intent data) {
		super.onActivityResult(reqCode, resultCode, data);
		try {
			if (resultCode == Activity.RESULT_OK) {
				// If no contact was picked, the result is not OK and the form stays as it was.
				Uri contactData = data.getData();
				// The picked contact's row supplies its _ID, which is then used to look up that
				// contact's phone rows by CONTACT_ID.
				Cursor cur = managedQuery(contactData, null, null, null, null);
				ContentResolver contect_resolver = getContentResolver();
				if (cur.moveToFirst()) {
					String id = cur.getString(cur
							.getColumnIndexOrThrow(ContactsContract.Contacts._ID));
					String name = "";
					String no = "";
					Cursor phoneCur = contect_resolver
							.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
									null,
									ContactsContract.CommonDataKinds.Phone.CONTACT_ID
											+ " = ?", new String[] { id }, null);

					// Only the first phone row is read, so a contact with several numbers fills in
					// just one. With no phone rows, name and number stay empty strings.
					if (phoneCur.moveToFirst()) {
						name = phoneCur
								.getString(phoneCur
										.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
						no = phoneCur
								.getString(phoneCur
										.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
						// Keeps only digits and '+', so "+1 (202) 555-0143" becomes
						// "+12025550143".
						no = no.replaceAll("[^0-9+]", "");
					}
					phoneCur.close();

					etxt_enter_name.setText(name);
					etxt_enter_number.setText(no);
				}

			} else {
				return;
			}
			// Once a contact is filled in, the address book button is hidden and shrunk to zero
			// width. Both fields are stretched to full width and locked, so the picked contact
			// cannot be edited by hand.
			addressBook.setVisibility(View.GONE);

			RelativeLayout.LayoutParams abk_params = new RelativeLayout.LayoutParams(
					0, ViewGroup.LayoutParams.WRAP_CONTENT);
			addressBook.setLayoutParams(abk_params);

			LinearLayout.LayoutParams ll_params = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			RelativeLayout.LayoutParams tv_params = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

			((LinearLayout) findViewById(R.id.ll_content_wrapper))
					.setLayoutParams(ll_params);
			etxt_enter_name.setLayoutParams(tv_params);
			etxt_enter_number.setLayoutParams(tv_params);
			etxt_enter_name.setEnabled(false);
			etxt_enter_number.setEnabled(false);

			LinearLayout.LayoutParams edit_txt_params = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			etxt_enter_name.setLayoutParams(edit_txt_params);
			etxt_enter_number.setLayoutParams(edit_txt_params);

		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int pos,
			long id) {
		try {
			// The first adapter entry is treated as the prompt and the last as the entry that
			// opens LabelActivity; only positions between them add a label. With 5 entries,
			// positions 1 to 3 add labels, 4 opens label creation and 0 does nothing.
			final int listCount = spinner.getAdapter().getCount();
			tempSelection = spinner.getSelectedItem().toString();
			// the first item is the prompt, the last one opens label creation
			if (pos != (listCount - 1) && pos != 0) {

				// A label already in the list is skipped, so choosing it twice creates no second
				// tag button.
				if (!ConstObj.list_of_labels.contains(spinner
						.getSelectedItem())) {

					// Besides the position check, the prompt and create entries are also kept out
					// of the list by their text.
					if (!"Select a label".equals(tempSelection)
							&& !"-Create your own label-".equals(tempSelection)) {
						ConstObj.list_of_labels.add(tempSelection);
					}
					final Button btn = new Button(this);

					LinearLayout buttons_container = (LinearLayout) findViewById(R.id.ll_btns_container);
					LinearLayout.LayoutParams btn_params = new LinearLayout.LayoutParams(
							ViewGroup.LayoutParams.WRAP_CONTENT, 50);
					btn.setLayoutParams(btn_params);
					btn.setPadding(60, 0, 60, 0);
					btn.setBackgroundResource(R.drawable.tag_label);
					buttons_container.addView(btn);
					btn.setText(spinner.getSelectedItem().toString());

					// Tapping a tag removes its label from the shared list by the button text and
					// removes the button from its parent.
					btn.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {

							ConstObj.list_of_labels
									.remove(((Button) v).getText().toString());
							ViewGroup layout = (ViewGroup) v.getParent();
							if (null != layout) {
								layout.removeView(v);
							}
						}
					});
				}
			} else if (pos == (listCount - 1)) {
				// After a label is created there, onResume reloads the spinner, so the new label
				// shows up when this screen returns.
				Intent i = new Intent(LabelSelectActivity.this,
						LabelActivity.class);
				startActivity(i);

			}

			// Returning to the prompt entry lets the same label be picked again later. A callback
			// at position 0 falls through both branches and does nothing.
			spinner.setSelection(0);
		} catch (Exception e) {
		}

	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {

	}

	public void onDoneClick(View v) {
		try {
			// The contact is added to the address book only when no contact with this number
			// exists. The labels are saved for the entered name and number in either case.
			if (!Utils.contactExists(context,
					etxt_enter_number.getText().toString()))
				Utils.addToContacts(this, etxt_enter_name.getText().toString(),
						etxt_enter_number.getText().toString());

			Utils.saveLabels(this, etxt_enter_name.getText().toString(),
					etxt_enter_number.getText().toString(),
					ConstObj.list_of_labels);

			// The list screen clears the shared label list in its onCreate, so this screen's
			// selection is not carried over there.
			Intent intent = new Intent(this, LabelsListViewActivity.class);
			startActivity(intent);
			Utils.showToast(this, "Labels saved", Toast.LENGTH_SHORT);
		} catch (Exception e) {
		}

	}

	public void onCancelClick(View v) {
		try {
			Intent i = new Intent(this, LabelsListViewActivity.class);
			startActivity(i);
		} catch (Exception e) {

		}

	}

	public void onViewClick(View v) {
		try {
			finish();
		} catch (Exception e) {

		}
	}

	@Override
	protected void onResume() {
		try {
			// Reloads the labels from storage, so labels created in LabelActivity appear in the
			// spinner.
			String[] spinner_items = Utils.getListOfLabels(this);

			if (spinner_items != null) {
				ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
						android.R.layout.simple_spinner_dropdown_item,
						spinner_items);
				spinner.setAdapter(adapter);
			}

			((LinearLayout) findViewById(R.id.ll_btns_container))
					.removeAllViews();

			// The container was just emptied. One tag button is rebuilt for each entry in the
			// shared list, in list order, with the same tap-to-remove behaviour as in
			// onItemSelected, so the tags match the list after any resume.
			for (int i = 0; i < ConstObj.list_of_labels.size(); i++) {
				final Button btn = new Button(this);

				LinearLayout buttons_container = (LinearLayout) findViewById(R.id.ll_btns_container);
				LinearLayout.LayoutParams btn_params = new LinearLayout.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT, 50);
				btn.setLayoutParams(btn_params);
				btn.setPadding(60, 0, 60, 0);
				btn.setBackgroundResource(R.drawable.tag_label);
				buttons_container.addView(btn);
				btn.setText(ConstObj.list_of_labels.get(i));

				btn.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						ConstObj.list_of_labels.remove(((Button) v).getText()
								.toString());
						ViewGroup layout = (ViewGroup) v.getParent();
						if (null != layout) {
							layout.removeView(v);
						}
					}
				});
			}

		} catch (Exception e) {

		}

		super.onResume();
	}

	@Override
	protected void onDestroy() {
		// Releases the ad view before the activity is destroyed.
		if (adView != null) {
			try {
				adView.destroy();
			} catch (Exception e) {
			}
		}
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onPause() {

		super.onPause();
	}

	public void initialLabelsSetup() {
		// Inserts Friend, Family and Acquaintance with "insert or replace", so a row that
		// conflicts on a unique key is replaced instead of raising an error. After each insert,
		// the full label list is written to the log.
		SQLiteDatabase db = Utils.openDatabase(this);
		if (db != null) {
			db.execSQL("insert or replace into "
					+ ConstObj.TABLE_LIST_LABLES + " (name) values ('Friend')");
			for (int i = 0; i < Utils.getListOfLabels(this).length; i++) {
				Log.d("", "logger list :" + Utils.getListOfLabels(this)[i]);
			}
			db.execSQL("insert or replace into "
					+ ConstObj.TABLE_LIST_LABLES + " (name) values ('Family')");
			for (int i = 0; i < Utils.getListOfLabels(this).length; i++) {
				Log.d("", "logger list :" + Utils.getListOfLabels(this)[i]);
			}
			db.execSQL("insert or replace into "
					+ ConstObj.TABLE_LIST_LABLES + " (name) values ('Acquaintance')");
			for (int i = 0; i < Utils.getListOfLabels(this).length; i++) {
				Log.d("", "logger list :" + Utils.getListOfLabels(this)[i]);
			}
		}

		Utils.closeDatabase(db);

	}

	@Override
	protected void onStart() {
		super.onStart();

		try {
			// The analytics session starts in onStart and ends in onStop, so each visible period
			// of this screen counts as one session.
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
