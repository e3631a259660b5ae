/*
 * Runs a session through static hooks the host app calls with a context. setup registers the
 * device with GCM when no id is stored and starts the session, and onResume shows pending popup,
 * coupon and feedback dialogs. onPause may reload config, and both onPause and onDestroy report
 * test data. State lives in one SharedPreferences file and in static fields, including app_prefs
 * and app_prefs_editor, which several methods reassign. Readers of app_prefs such as
 * getAppLaunchCounter, loadConfigFromLocal and onDestroy need an earlier call to have set it.
 */
package com.taltetia;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class TalteTia {
	private static Map<String, ArrayList<String>> map = new HashMap<String, ArrayList<String>>();
	private static SharedPreferences app_prefs = null;
	private static SharedPreferences.Editor app_prefs_editor = null;
	private static JSONObject config_json = null;
	private static Context ctx = null; 
	public static void setup(Context context, String app_key){
		if (BuildConfig.DEBUG) Log.d("GCM", "PUSH com.taltetia.TalteTia setup");
		// A null context or a blank or null key makes setup do nothing, so there is no
		// registration and no session start.
		if(context != null && app_key != null && !app_key.trim().equals("")){
			ctx = context;
			checkGCMID(context);
			intializeSession(context, app_key);
		}
	}
	
	private static void checkGCMID(Context context) {
		if (BuildConfig.DEBUG) Log.d("GCM", "PUSH setup checkGCMID ");
		// A stored registration id skips the whole GCM check; only an empty one leads to the
		// registrar calls.
		String GCM_BROADCAST_REGISTERED_ID = context.getSharedPreferences(TalteTiaUtils.getSharedPreferencesFileName(context), Context.MODE_PRIVATE).getString("gcm_registration_id", "");
		if( GCM_BROADCAST_REGISTERED_ID.length() == 0 ){
			GCMRegistrarCompat.checkDevice(context);
		    GCMRegistrarCompat.checkManifest(context);
		    String regId = GCMRegistrarCompat.getRegistrationId(context);
		    // GCMRegistrarCompat's own id is checked next; only when it is empty as well does a
		    // background registration start.
		    if (regId.length() == 0) {
		        new RegisterTask(context).execute("YOUR_GCM_SENDER_ID");
		    } else {
		    	if (BuildConfig.DEBUG) Log.d(context.getClass().getSimpleName(), "PUSH Existing registration: " + regId);
		    }
		    if (BuildConfig.DEBUG) Log.d("GCM", "PUSH setup checkGCMID in if condition regId="+regId);
		}
	}
	/**
	 * Persists the id that the background registration returns.
	 */
	private static class RegisterTask extends GCMRegistrarCompat.BaseRegisterTask {
	    RegisterTask(Context context) {
	        super(context);
	    }
	    @Override
	    public void onPostExecute(String regid) {
	    	if (BuildConfig.DEBUG) Log.d("GCM", "PUSH RegisterTask onPostExecute context="+context);
	    	SharedPreferences app_prefs = context.getSharedPreferences(TalteTiaUtils.getSharedPreferencesFileName(context), Context.MODE_PRIVATE);
	    	SharedPreferences.Editor app_prefs_editor = app_prefs.edit();
	    	if (BuildConfig.DEBUG) Log.d("GCM", "PUSH RegisterTask onPostExecute regid="+regid);
			if (BuildConfig.DEBUG) Log.d(getClass().getSimpleName(), "PUSH registered as: " + regid);
			// Only ids longer than 150 characters are kept, in both TalteTiaUtils.GCM_REG_ID and
			// the preferences; a null or shorter result stores nothing, so the next setup tries
			// again.
			if( regid != null && regid.length() > 150  ){
				TalteTiaUtils.GCM_REG_ID = regid;
				app_prefs_editor.putString("gcm_registration_id", regid);
				app_prefs_editor.commit();
			}
	    }
	}
	// Request Config Json from server
	private static void loadConfigFromServer(Context context, String app_key) {
		if (BuildConfig.DEBUG) Log.d("GCM", "PUSH com.taltetia.TalteTia loadConfigFromServer");
		if( context != null && app_key != null && !app_key.trim().equals("") ){
			// The request body carries the device data payload, the app key and the launch
			// counter; a JSONException returns before any request is sent.
			JSONObject json_to_send = new JSONObject();
			try {
				json_to_send.put("logs_payload", TalteTiaUtils.getDeviceLocalDataJson(context));
				json_to_send.put("api_key", app_key);
				json_to_send.put(TalteTiaUtils.AP_KEY_APP_LAUNCHES_COUNTER, getAppLaunchCounter(context));
			} catch (JSONException e) {
				e.printStackTrace();
				return;
			}
			new LoadConfigFromServerTask(context).execute(json_to_send);
		}
	}
	private static int getAppLaunchCounter(Context context) {
		// Reads the static app_prefs, so intializeSession, onResume or onPause must have set that
		// field first.
		return ( app_prefs.getInt( TalteTiaUtils.AP_KEY_APP_LAUNCHES_COUNTER, 0 ) );
	}
	private static JSONObject loadConfigFromLocal() {
		if (BuildConfig.DEBUG) Log.d("GCM", "PUSH com.taltetia.TalteTia loadConfigFromLocal");
		// Without a saved total_config_json the default DV_SOCIALAPPSHQ_CONFIG_JSON is parsed;
		// text that fails to parse yields null, which makes intializeSession fetch.
		String config_json_string = app_prefs.getString("total_config_json", TalteTiaUtils.DV_SOCIALAPPSHQ_CONFIG_JSON);
		JSONObject json = null;
		if(config_json_string != null){
			try {
				json = new JSONObject(config_json_string);
			} catch (JSONException e) {
				json = null;
				e.printStackTrace();
			}
		}
		return json;
	}
	/*
	 * AsyncTask to load config json from the server
	 */
	private static class LoadConfigFromServerTask  extends AsyncTask<JSONObject, Void, JSONObject> {
		private Context context = null; 
	    public  LoadConfigFromServerTask(Context ctx) {
	    	context = ctx;
			// The constructor repoints TalteTia's static app_prefs and app_prefs_editor, and
			// onPostExecute later writes its results through that static editor.
			app_prefs = context.getSharedPreferences(TalteTiaUtils.getSharedPreferencesFileName(context), Context.MODE_PRIVATE);
			app_prefs_editor = app_prefs.edit();
		}
	    @Override
		protected JSONObject doInBackground(JSONObject... params) {
	    	if (BuildConfig.DEBUG) Log.d("GCM", "PUSH com.taltetia.TalteTia LoadConfigFromServerTask doInBackground" + " params[0]="+params[0]);
            // Sends the JSON text as the JsonObject form field; the parsed reply is handed to
            // onPostExecute.
            JSONObject json  = TalteTiaUtils.getJsonFromURL("https://api.example/mobile/load/index", "JsonObject=" + params[0]);
	        return json;
	    }
	    @Override
	    protected void onPostExecute(JSONObject response) {
			if (BuildConfig.DEBUG) Log.d("GCM", "PUSH com.taltetia.TalteTia LoadConfigFromServerTask onPostExecute and response=" + response);
			try {
				// A null or unreadable response only clears is_requesting_config_json, so the next
				// launch fetches.
				if(response != null){
					// Each section missing from the reply stores "" and id 0, overwriting values
					// from an earlier fetch; a reply with only MobileCoupon, for example, clears
					// the popup and feedback entries.
					String data_json_string_for_notification = "";
					String data_json_string_for_coupon = ""; 
					String data_json_string_for_feedback = "";
					int test_id_for_notification = 0;
					int test_id_for_coupon = 0;
					int test_id_for_feedback = 0;
					if (response != null && response.has("MobileCoupon")) {
						data_json_string_for_coupon = response.getJSONObject("MobileCoupon").toString() ;
						// A section without mobile_campaign_id throws before any put runs, so the
						// catch below commits only the cleared flag.
						test_id_for_coupon = response.getJSONObject("MobileCoupon").getInt("mobile_campaign_id");
					}
					if (response != null && response.has("MobileNotification")) {
						data_json_string_for_notification = response.getJSONObject("MobileNotification").toString();
						test_id_for_notification = response.getJSONObject("MobileNotification").getInt("mobile_campaign_id");
					}
					if (response != null && response.has("MobileFeedback") && response.getJSONObject("MobileFeedback") != null ) {
						data_json_string_for_feedback = response.getJSONObject("MobileFeedback").toString();
						test_id_for_feedback = response.getJSONObject("MobileFeedback").getInt("mobile_campaign_id");
					}
					
					app_prefs_editor.putInt("upgrade_popup_id", test_id_for_notification);
					app_prefs_editor.putInt("coupon_id", test_id_for_coupon);
					app_prefs_editor.putInt("feedback_id", test_id_for_feedback);
					app_prefs_editor.putString("upgrade_popup_json", data_json_string_for_notification);
					app_prefs_editor.putString("coupon_json", data_json_string_for_coupon);
					app_prefs_editor.putString("feedback_json", data_json_string_for_feedback);
					// The whole reply is saved as total_config_json, which loadConfigFromLocal
					// reads on launches within five minutes of the last fetch.
					app_prefs_editor.putString("total_config_json", response.toString());
					app_prefs_editor.putBoolean("is_requesting_config_json", false);
					app_prefs_editor.commit();
				} else {
					app_prefs_editor.putBoolean("is_requesting_config_json", false).commit();
				}
			} catch (JSONException e) {
				e.printStackTrace();
				app_prefs_editor.putBoolean("is_requesting_config_json", false).commit();
			}
	    }
	}
	
	public static void onResume(Context context) {
		if (BuildConfig.DEBUG) Log.d("GCM", "PUSH com.taltetia.TalteTia onResume");		
		// Object's static fields and TalteTia's own app_prefs are separate, so both are refreshed
		// here.
		Object.setSharedPreferencesObjects(context);
		app_prefs = context.getSharedPreferences(TalteTiaUtils.getSharedPreferencesFileName(context), Context.MODE_PRIVATE);
		app_prefs_editor = app_prefs.edit();
		if(context != null){	
			// Each dialog is checked only when its DV_IF flag is set, as intializeSession does,
			// and its shown flag in preferences is still false.
			if(TalteTiaUtils.DV_IF_POPUP_SHOW){
				if(!app_prefs.getBoolean("popup_shown", false)){
					TalteTiaNotification.checkAppVersionAndShowNotificationPopup(context);
				}
			}
			if(TalteTiaUtils.DV_IF_COUPON_SHOW){
				if(!app_prefs.getBoolean("coupon_shown", false)){
					TalteTiaCoupon.checkActivityConnectionShowCouponPopup(context);		
				}
			}
			if(TalteTiaUtils.DV_IF_FEEDBACK_POPUP_SHOW){
				if(!app_prefs.getBoolean("usability_popup_shown", false)){				
					TalteTiaFeedback.checkActivityConnectionShowFeedbackPopup(context);
				}
			}
		}
	}
	
	public static void onDestroy(Context context) {
		if (BuildConfig.DEBUG) Log.d("GCM", "PUSH com.taltetia.TalteTia onDestroy");		
		Object.setSharedPreferencesObjects(context);
		// onDestroy does not reset app_prefs, so it reads whatever an earlier setup, onResume or
		// onPause left there.
		String app_key = app_prefs.getString("socialappshq_app_key",TalteTiaUtils.DV_SOCIALAPPSHQ_APP_KEY);
		// Each test's data goes out only when online with a non-empty key and only while its
		// DV_IF_*_DATA_SENT flag is still false.
		if(context != null && app_key != null && !app_key.equalsIgnoreCase("") && TalteTiaUtils.isConnectedToInternet(context) ) {
			if(!TalteTiaUtils.DV_IF_COUPON_DATA_SENT)
				TalteTiaCoupon.stopTest(context);
			if(!TalteTiaUtils.DV_IF_NOTIFICATION_DATA_SENT)
				TalteTiaNotification.stopTest(context);
			if(!TalteTiaUtils.DV_IF_FEEDBACK_DATA_SENT)
				TalteTiaFeedback.stopTest(context);
		}
	}
	
	public static void onPause(Context context) {
		if (BuildConfig.DEBUG) Log.d("GCM", "PUSH com.taltetia.TalteTia onPause");
		Object.setSharedPreferencesObjects(context);
		app_prefs = context.getSharedPreferences(TalteTiaUtils.getSharedPreferencesFileName(context), Context.MODE_PRIVATE);
		String app_key = app_prefs.getString("socialappshq_app_key",TalteTiaUtils.DV_SOCIALAPPSHQ_APP_KEY);

		// Reloading config here needs a stored registration id and GCM_ID_SENT false; unlike
		// intializeSession it ignores the five-minute window and the is_requesting_config_json
		// flag.
		if(!TalteTiaUtils.GCM_ID_SENT && app_prefs.getString("gcm_registration_id", "").length() != 0){
			if (BuildConfig.DEBUG) Log.d("GCM", "PUSH onPause in if condition");
			loadConfigFromServer(context, app_key);
		}
		
		if(context != null && app_key != null && !app_key.equalsIgnoreCase("") && TalteTiaUtils.isConnectedToInternet(context)) {
			if(!TalteTiaUtils.DV_IF_COUPON_DATA_SENT)
				TalteTiaCoupon.stopTest(context);
			if(!TalteTiaUtils.DV_IF_NOTIFICATION_DATA_SENT)
				TalteTiaNotification.stopTest(context);
			if(!TalteTiaUtils.DV_IF_FEEDBACK_DATA_SENT)
				TalteTiaFeedback.stopTest(context);
		}
		
	}
	
	private static void intializeSession(Context context, String app_key) {
		if (BuildConfig.DEBUG) Log.d("GCM", "PUSH com.taltetia.TalteTia intializeSession");
		
		app_prefs = context.getSharedPreferences(TalteTiaUtils.getSharedPreferencesFileName(context), Context.MODE_PRIVATE);	
		app_prefs_editor = app_prefs.edit();
	
		if (BuildConfig.DEBUG) Log.d("GCM", "PUSH intializeSession AP_KEY_GCM_REG_ID=" + app_prefs.getString("gcm_registration_id", ""));
		
		// Every setup re-enables all three dialogs and marks all three data reports as unsent.
		TalteTiaUtils.DV_IF_FEEDBACK_POPUP_SHOW = true;
		TalteTiaUtils.DV_IF_COUPON_SHOW = true;
		TalteTiaUtils.DV_IF_POPUP_SHOW = true;
		
		TalteTiaUtils.DV_IF_NOTIFICATION_DATA_SENT = false;
		TalteTiaUtils.DV_IF_FEEDBACK_DATA_SENT = false;
		TalteTiaUtils.DV_IF_COUPON_DATA_SENT = false;
		
		// The launch counter rises by one per setup; the commit below writes it along with the
		// key, and setup already guarantees the key is non-blank.
		int counter_value = app_prefs.getInt(TalteTiaUtils.AP_KEY_APP_LAUNCHES_COUNTER, 0);
		counter_value += 1;
		app_prefs_editor.putInt(TalteTiaUtils.AP_KEY_APP_LAUNCHES_COUNTER, counter_value);
		
		if( app_key != null && !app_key.trim().equals("") ){
    		app_prefs_editor.putString("socialappshq_app_key", app_key);
        	app_prefs_editor.commit();
    	}
		
		boolean should_fetch_data_json = false;
		Date date_latest = new Date(System.currentTimeMillis());
		Date date_prev = date_latest;
		if( app_prefs.getLong("data_last_updated_at", 0) != 0 ){
			date_prev = new Date( app_prefs.getLong( "data_last_updated_at", 0) );
		}
		// Integer division turns milliseconds into whole minutes: a fetch 7 minutes ago gives
		// 420000/60000 = 7, so data is fetched again, while 299999 ms gives 4 and the local config
		// is used. With no stored time, date_prev equals now and the difference is 0.
		long diffMinutes = ( date_latest.getTime() - date_prev.getTime() )/(1000*60);
		if( diffMinutes >= 5){
			should_fetch_data_json = true;
		} else {
			config_json = loadConfigFromLocal();
			if( config_json == null ){
				should_fetch_data_json = true;
			}
		}
		// The time and the in-progress flag are committed before the request, so a launch during
		// the fetch sees the flag set and does not start a second one.
		if( should_fetch_data_json && !app_prefs.getBoolean("is_requesting_config_json", false) && TalteTiaUtils.isConnectedToInternet(context)) {
			app_prefs_editor.putLong("data_last_updated_at", System.currentTimeMillis());
			app_prefs_editor.putBoolean("is_requesting_config_json", true);
			app_prefs_editor.commit();
			loadConfigFromServer(context, app_key);
		}
	}
}
