/*
 * Decides whether to show the coupon popup for the given context. The coupon JSON from
 * preferences, or DV_COUPON_JSON, is parsed, and its filters set the network and activity rules.
 * The popup appears only when both the network and the activity check pass, and stopTest reports
 * coupon data to the server.
 */
package com.taltetia;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

class TalteTiaCoupon {
	protected static boolean must_display = true;
	protected static void checkActivityConnectionShowCouponPopup(Context context) {
		SharedPreferences app_prefs = context.getSharedPreferences(TalteTiaUtils.getSharedPreferencesFileName(context), Context.MODE_PRIVATE);
		String coupon_data = app_prefs.getString("coupon_json", TalteTiaUtils.DV_COUPON_JSON);
		if(coupon_data != null){
			// The activity is identified by the context's simple class name, so the check compares
			// against the class of whatever context is passed.
			String activity_name = context.getClass().getSimpleName();
			JSONObject coupon_json = null;
			try {
				coupon_json = new JSONObject(coupon_data);
			} catch (JSONException e) {
				coupon_json = null;
			}
			if( coupon_json != null){
				String internet_connection_type = null;
		        try {
			        // getJSONArray throws when filters is missing, leaving the connection type
			        // null.
			        if( coupon_json.getJSONArray("filters") != null) {
						TalteTiaUtils.setInternetConnectionAndActivity(coupon_json.getJSONArray("filters"), "coupon");
						internet_connection_type = TalteTiaUtils.COUPON_INTERNET_CONNECTION;
					}
				} catch (JSONException e) {
					internet_connection_type = null;
					e.printStackTrace();
				}
		        boolean should_perform_test_for_current_network = false;
				// Offline, the network check stays false, so no popup is shown.
				if( TalteTiaUtils.isConnectedToInternet(context)){
		        	should_perform_test_for_current_network = TalteTiaUtils.shouldPerformTestForCurrentNetwork(context, internet_connection_type);
		        }
				boolean should_perform_test_for_current_activity = TalteTiaUtils.shouldPerformTestForCurrentActivity(activity_name, "coupon");
				if(should_perform_test_for_current_network && should_perform_test_for_current_activity){
					TalteTiaUtils.showCouponPopup(context, coupon_json);
				}
			}
		}
	}	
	
	protected static void stopTest(Context context) {
		TalteTiaUtils.sendCouponDataToServer(context);
	}
}
