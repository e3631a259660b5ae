/*
 * Main screen. In onCreate it registers a receiver that finishes this screen on the
 * finish-launcher action, broadcasts the finish action for the welcome screen, then sets up the
 * survey library. Buttons route through onViewClick to the search, block list and labels screens.
 * Lifecycle callbacks forward to the analytics session and the survey library, and exceptions from
 * either are swallowed so the screen keeps working. The receiver registered in onCreate is
 * unregistered in onDestroy, so the two calls must stay paired.
 */
package com.alrirel;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.taltetia.TalteTia;

import ct.app.objects.ConstObj;

/**
 * The main screen of a registered user: it opens search, the block list and the labels. It
 * closes the welcome screen when it opens, and closes itself when the after-call popup asks.
 */
public class LauncherMainActivity extends Activity
{
	private static final String SURVEY_APP_KEY = "YOUR_SURVEY_APP_KEY";
	private BroadcastReceiver br;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_launcher_main);
		((TextView) findViewById(R.id.txtvw_tbc_title_text)).setText(getString(R.string.app_name));

		// Any broadcast that matches the filter below finishes this screen, whatever its extras.
		br = new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				finish();
			}
		};
		registerReceiver(br, new IntentFilter(ConstObj.BR_ACTION_TAG_FINISH_LAUNCHERMAINACTIVITY));
		// This is sent after this screen's own receiver is registered, but with a different
		// action, so it does not close this screen.
		sendBroadcast(new Intent(ConstObj.BR_ACTION_TAG_FINISH_CTMAINACTIVITY));

		// A failed survey setup is ignored so the screen still opens.
		try
		{
			TalteTia.setup(this, SURVEY_APP_KEY);
		}
		catch(Exception e){}
	}

	/**
	 * Views whose id is not listed in the switch do nothing.
	 */
	public void onViewClick(View v)
	{
		switch(v.getId())
		{
			case R.id.btn_lm_search_number:
				startActivity(new Intent(this, SearchNumberActivity.class));
				break;
			case R.id.btn_lm_block_list:
				startActivity(new Intent(this, BlocklistViewActivity.class));
				break;
			case R.id.btn_lm_labels:
				startActivity(new Intent(this, LabelsListViewActivity.class));
				break;
			case R.id.ll_tbc_goback_icon_wrapper:
				finish();
				break;
		}
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		try
		{
			// The analytics session opens in onStart and closes in onStop, once for each visible
			// period of the screen.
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
	protected void onDestroy()
	{
		super.onDestroy();
		// This undoes the registerReceiver in onCreate; each created instance registers exactly
		// one receiver.
		unregisterReceiver(br);
		try
		{
			TalteTia.onDestroy(this);
		}
		catch(Exception e){}
	}
}
