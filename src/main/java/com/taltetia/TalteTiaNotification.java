package com.taltetia;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class TalteTiaNotification {

	/**
	 * Shows the upgrade popup only when an id and JSON are stored, the JSON parses, the network
	 * type is allowed, and the current activity matches the filters.
	 */
	protected static void checkAppVersionAndShowNotificationPopup(Context context) {
		
		SharedPreferences app_prefs = context.getSharedPreferences(TalteTiaUtils.getSharedPreferencesFileName(context), Context.MODE_PRIVATE);
		String notification_popup_data;

		boolean should_perform_test_for_current_network = false;
		boolean should_perform_test_for_current_activity = false;
		
		
		int upgrade_test_id = app_prefs.getInt("upgrade_popup_id", 0);
		notification_popup_data = app_prefs.getString("upgrade_popup_json", TalteTiaUtils.DV_NOTIFICATION_POPUP_JSON);
		
		/*------check if sharedPreferences has upgrade popup details then proceed------*/
		if(upgrade_test_id != 0 && notification_popup_data!= null)
		{
			TalteTiaUtils.getAppVersionCode(context);
			// The simple class name of the context is matched, so callers must pass the Activity
			// itself.
			String activity_name = context.getClass().getSimpleName();
			JSONObject ntfcn_popup_json = null;

			try {
				ntfcn_popup_json = new JSONObject(notification_popup_data);
			} catch (JSONException e) {
				e.printStackTrace();
				ntfcn_popup_json = null;
			}
				
			/*------------check connection type and activity name in which to show popup-------------*/
			if(ntfcn_popup_json!=null)
			{
				String internet_connection_type = null;
				try {
					JSONArray filter_arr = ntfcn_popup_json.getJSONArray("filters");
					// Sets the shared notification connection and activity values read on the next
					// line and by the activity check. It must come first.
					TalteTiaUtils.setInternetConnectionAndActivity(filter_arr,"notification");
					internet_connection_type = TalteTiaUtils.NOTIFICATION_INTERNET_CONNECTION;
				} catch (JSONException e) {
					e.printStackTrace();
					// Missing or malformed filters leave the connection type null for the network
					// check.
					internet_connection_type = null;
				}

				/*---------checking current network status-----------*/
				if(TalteTiaUtils.isConnectedToInternet(context))
				{
					should_perform_test_for_current_network = TalteTiaUtils.shouldPerformTestForCurrentNetwork(context, internet_connection_type);
				}

				/*----------Check current activity name does it match in server response activity name or not----------------*/
				should_perform_test_for_current_activity = TalteTiaUtils.shouldPerformTestForCurrentActivity(activity_name, "notification");

				/*----if all conditions fulfills then finally displays the notification pop-up----*/ 
				if(should_perform_test_for_current_network && should_perform_test_for_current_activity)
					TalteTiaUtils.showNotificationPopup(context, ntfcn_popup_json);
			}
		}
	}

	protected static void stopTest(Context context) {
		TalteTiaUtils.sendNotificationDataToServer(context);
	}
}
