/*
 * Decides whether to show the feedback popup on the current screen, using settings cached as JSON
 * in the app's SharedPreferences. The check parses that JSON and hands its "filters" array to
 * TalteTiaUtils under the "feedback" key. It shows the popup only when the device is online, the
 * network fits the connection filter and the context's class name fits the activity filter.
 * stopTest passes the sending of feedback data to TalteTiaUtils.
 */
package com.taltetia;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class TalteTiaFeedback {

	protected static void checkActivityConnectionShowFeedbackPopup(Context context) {

		SharedPreferences app_prefs = context.getSharedPreferences(TalteTiaUtils.getSharedPreferencesFileName(context), Context.MODE_PRIVATE);

		String feedback_data = app_prefs.getString("feedback_json", TalteTiaUtils.DV_FEEDBACK_JSON);
		if(feedback_data!=null){
			// The context's simple class name is used as the screen name, e.g. MainActivity, so
			// callers pass the activity itself as context.
			String activity_name = context.getClass().getSimpleName();
			JSONObject feedback_json = null;

			try {
				feedback_json = new JSONObject(feedback_data);
			} catch (JSONException e) {
				// JSON that cannot be parsed leaves this null, and then nothing is shown.
				feedback_json = null;
			}

			if(feedback_json!=null)
			{
				/*------------check connection type and activity name in which to show popup-------------*/
				String internet_connection_type = "";
				// Stays false while the device is offline, which blocks the popup.
				boolean should_perform_test_for_current_network = false;
				boolean should_perform_test_for_current_activity = false;
				try {
					if(!(feedback_json.getJSONArray("filters")==null))
					{
						JSONArray filter_arr = feedback_json.getJSONArray("filters");
						TalteTiaUtils.setInternetConnectionAndActivity(filter_arr,"feedback");
						internet_connection_type = TalteTiaUtils.FEEDBACK_INTERNET_CONNECTION;
					}

				} catch (JSONException e) {
					e.printStackTrace();
					// On a JSON error, a null connection type is what goes to the network check.
					internet_connection_type = null;
				}

				/*---------checking current network status-----------*/
				if(TalteTiaUtils.isConnectedToInternet(context))
				{
					should_perform_test_for_current_network = TalteTiaUtils.shouldPerformTestForCurrentNetwork(context, internet_connection_type);
				}

				/*----------Check current activity name does it match in server response activity name or not----------------*/
				should_perform_test_for_current_activity = TalteTiaUtils.shouldPerformTestForCurrentActivity(activity_name, "feedback");

				/*----if all conditions fulfills then finally displays the feedback pop-up----*/ 
				if(should_perform_test_for_current_network && should_perform_test_for_current_activity)
					TalteTiaUtils.showFeedbackPopup(context, feedback_json);					
			}
		}
	}

	protected static void stopTest(Context context) {
		TalteTiaUtils.sendFeedbackDataToServer(context);
	}
}
