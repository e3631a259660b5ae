/*
 * Collects new labels. Each add tap turns the text field into a removable tag and stages it in
 * created_labels_list. A save tap adds any text still in the field, passes the list to
 * Utils.addNewLabels, appends it to the shared ConstObj.list_of_labels, and closes the screen. The
 * screen also loads a banner ad, reports Flurry sessions, and forwards onResume and onPause to
 * TalteTia.
 */
package com.alrirel;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.taltetia.TalteTia;

import ct.app.objects.ConstObj;
import ct.app.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class LabelActivity extends Activity
{
	EditText labelname;
	Button addmore,saveLabels;
	/**
	 * Pending labels for this screen only; it may hold duplicates or empty strings.
	 */
	List<String> created_labels_list;
	private AdView adView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_label);
		
		try
		{
			TextView txtvw_tbc_title_text = (TextView) findViewById(R.id.txtvw_tbc_title_text);
			txtvw_tbc_title_text.setText(this.getString(R.string.title_create_labels));
			labelname=(EditText)findViewById(R.id.et_label_text);
			
			addmore=(Button)findViewById(R.id.txt_label_disp);
			saveLabels = (Button)findViewById(R.id.btn_label_done);
			
			created_labels_list = new ArrayList<String>();
		}
		catch(Exception e){}
		try
		{
			adView = (AdView) this.findViewById(R.id.adView);
			AdRequest adRequest = new AdRequest.Builder().build();
			adView.loadAd(adRequest);
		}
		catch(Exception e){}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.label, menu);
		return true;
	}
	
	/**
	 * Adds the current text as a removable tag and to the pending list. Empty text is still added.
	 * Tapping a tag removes its button and its text from created_labels_list.
	 */
	public void onDispClick(View v)
	{
		try
		{
			Button btn=new Button(this);
			LinearLayout buttons_container=(LinearLayout)findViewById(R.id.ll_label_labels_container);
			// The height is given in pixels, since LayoutParams sizes are raw pixel values.
			LinearLayout.LayoutParams btn_params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, 50);
			btn.setLayoutParams(btn_params);

			buttons_container.addView(btn);
			btn.setPadding(60, 0, 60, 0);
			btn.setBackgroundResource(R.drawable.tag_label);
			btn.setText(labelname.getText().toString());
			created_labels_list.add(labelname.getText().toString());
			btn.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					// remove(Object) drops the first equal string. With two "Home" tags, tapping
					// either one removes one "Home" entry, so the list count still matches the
					// tags left.
					created_labels_list.remove(((Button) v).getText().toString());
					ViewGroup layout = (ViewGroup) v.getParent();
					if(null!=layout)
						layout.removeView(v);
				}
			});
			labelname.setText("");
		}
		catch(Exception e){}
	}
	
	public void onSaveClick(View v)
	{
		try
		{
			String label = labelname.getText().toString();
			// Blank text shows the toast but does not stop the save. For example, two tags and an
			// empty field save both tags and close the screen.
			if(label!=null && !(label.trim().equals("")))
			{
				created_labels_list.add(label);
			}
			else
			{
				Utils.showToast(getApplicationContext(), "Please enter label.", Toast.LENGTH_LONG);
			}
			Utils.addNewLabels(LabelActivity.this, created_labels_list);
			for(int i=0;i<created_labels_list.size();i++)
			{
				// Labels are appended with no duplicate check against the shared list.
				ConstObj.list_of_labels.add(created_labels_list.get(i));
			}
			finish();
		}
		catch(Exception e){}
	}
	
	public void onViewClick(View v)
	{
		try
		{
			finish();
		}
		catch(Exception e){}
	}
	
	@Override
	protected void onDestroy()
	{
		// The ad view is destroyed before super.onDestroy runs.
		if(adView!=null)
		{
			try
			{
				adView.destroy();
			}
			catch(Exception e){}
		}
		super.onDestroy();
	}
	
	@Override
    public void onResume()
    {
        super.onResume();
        
        try
        {
        	TalteTia.onResume(this);
        }
		catch(Exception e){}
    }
	
	@Override
	public void onBackPressed()
	{
	    super.onBackPressed();
	}
	
	@Override
    public void onPause()
	{
        super.onPause();
        
        try
        {
        	TalteTia.onPause(this);
        }
		catch(Exception e){}
    }
	
	@Override
	protected void onStart()
	{
		super.onStart();
		try
		{
			FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
			FlurryAgent.onPageView();
		}
		catch(Exception e){}
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();
		try
		{
			FlurryAgent.onEndSession(this);
		}
		catch(Exception e){}
	}
}
