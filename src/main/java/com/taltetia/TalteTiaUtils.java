/*
 * Static state and helpers for the survey library. Public static flags hold the per-session
 * switches and push state that other classes read and write. setInternetConnectionAndActivity
 * fills the campaign filter strings, which the shouldPerformTest methods read. Each show method
 * records in the library's own preferences file that its campaign was shown. Each send method
 * reads that record back with the stored campaign id and posts both on a new thread through
 * getJsonFromURL. getDeviceLocalDataJson attaches device details to each report and sets
 * GCM_ID_SENT when a push id is stored.
 */
package com.taltetia;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shared state, settings and helpers of the survey library: the session switches, the campaign
 * filters, the popups and the one HTTP helper.
 */
public class TalteTiaUtils {
	public static final String AP_KEY_APP_LAUNCHES_COUNTER = "app_launches_counter";

	// defaults used when nothing is stored: no app key, no config and no campaigns
	public static final String DV_SOCIALAPPSHQ_APP_KEY = "";
	public static final String DV_SOCIALAPPSHQ_CONFIG_JSON = null;
	public static final String DV_COUPON_JSON = null;
	public static final String DV_FEEDBACK_JSON = null;
	public static final String DV_NOTIFICATION_POPUP_JSON = null;

	// session switches, reset by TalteTia.setup
	public static boolean DV_IF_POPUP_SHOW = true;
	public static boolean DV_IF_COUPON_SHOW = true;
	public static boolean DV_IF_FEEDBACK_POPUP_SHOW = true;
	public static boolean DV_IF_COUPON_DATA_SENT = false;
	public static boolean DV_IF_NOTIFICATION_DATA_SENT = false;
	public static boolean DV_IF_FEEDBACK_DATA_SENT = false;

	// push state
	public static boolean GCM_ID_SENT = false;
	public static String GCM_REG_ID = "";
	public static boolean shouldnotify = true;

	// campaign filters: network type ("wifi", "mobile", or empty for any) and activity simple
	// name (empty for any), filled by setInternetConnectionAndActivity
	public static String COUPON_INTERNET_CONNECTION = "";
	public static String FEEDBACK_INTERNET_CONNECTION = "";
	public static String NOTIFICATION_INTERNET_CONNECTION = "";
	public static String COUPON_ACTIVITY = "";
	public static String FEEDBACK_ACTIVITY = "";
	public static String NOTIFICATION_ACTIVITY = "";

	/**
	 * Every campaign report posts here. resolveURL can redirect it to another base.
	 */
	private static final String DATA_URL = "https://api.example/mobile/data/save";

	public static String getSharedPreferencesFileName(Context context) {
		// The ".taltetia" suffix keeps the library's preferences apart from the app's ".prefs"
		// file used by Utils.
		return context.getPackageName() + ".taltetia";
	}

	public static boolean isConnectedToInternet(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing ConnectivityManager and no active network both count as offline.
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * The URL to send a request to: when the system property api.base.url is set, that base with
	 * the URL's own path and query; otherwise the URL as written.
	 */
	public static URL resolveURL(String url) throws IOException {
		URL target = new URL(url);
		String base = System.getProperty("api.base.url");
		if (base != null && base.length() > 0) {
			// Trailing slashes of the base are stripped and the URL's path and query are appended,
			// while its scheme, host and port are dropped. For example, base "B/" with a URL whose
			// path is "/p?q=1" gives "B/p?q=1".
			target = new URL(base.replaceAll("/+$", "") + target.getFile());
		}
		return target;
	}

	/**
	 * Posts the form data to the resolved URL and parses the reply as JSON; null on any failure.
	 */
	public static JSONObject getJsonFromURL(String url, String params) {
		HttpURLConnection con = null;
		try {
			con = (HttpURLConnection) resolveURL(url).openConnection();
			// Connecting and reading each time out after 15 seconds, so a stalled server ends in
			// null rather than a hang.
			con.setConnectTimeout(15000);
			con.setReadTimeout(15000);
			con.setDoOutput(true);
			con.setRequestMethod("POST");
			con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			OutputStream out = con.getOutputStream();
			// A null params string is sent as an empty body.
			out.write((params == null ? "" : params).getBytes("UTF-8"));
			out.close();
			InputStream in = con.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			// read returns at least one byte or -1 for a non-empty buffer, so the loop ends only
			// at end of stream.
			for (int n; (n = in.read(buf)) > 0;) {
				body.write(buf, 0, n);
			}
			in.close();
			// A reply that is not a JSON object throws JSONException, which the catch turns into
			// null.
			return new JSONObject(body.toString("UTF-8"));
		} catch (Exception e) {
			return null;
		} finally {
			// The connection is disconnected on success and on failure alike.
			if (con != null) {
				con.disconnect();
			}
		}
	}

	public static String getIntentAllData(Intent intent) {
		StringBuilder sb = new StringBuilder();
		// A null intent or an intent without extras gives "".
		Bundle extras = intent == null ? null : intent.getExtras();
		if (extras != null) {
			for (String key : extras.keySet()) {
				// Extras {a=1, b=x} give "a=1 b=x" in keySet order. trim removes the trailing
				// space.
				sb.append(key).append('=').append(extras.get(key)).append(' ');
			}
		}
		return sb.toString().trim();
	}

	public static int getAppVersionCode(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			return 0;
		}
	}

	/**
	 * The device details sent with each config request. The push id goes with them, so it counts
	 * as sent from here on.
	 */
	public static JSONObject getDeviceLocalDataJson(Context context) throws JSONException {
		// This is the same preference key that GCMRegistrarCompat.getRegistrationId reads.
		String gcm_id = context.getSharedPreferences(getSharedPreferencesFileName(context), Context.MODE_PRIVATE).getString("gcm_registration_id", "");
		JSONObject json = new JSONObject();
		json.put("package_name", context.getPackageName());
		json.put("app_version_code", getAppVersionCode(context));
		json.put("os_version", Build.VERSION.RELEASE);
		json.put("device_model", Build.MODEL);
		json.put("gcm_id", gcm_id);
		// GCM_ID_SENT is set only when a non-empty id is included, and is never reset here.
		if (gcm_id.length() > 0) {
			GCM_ID_SENT = true;
		}
		return json;
	}

	/**
	 * Reads a campaign's filters, objects with "internet_connection" and "activity", into that
	 * campaign type's values; what the filters leave out allows any.
	 */
	public static void setInternetConnectionAndActivity(JSONArray filters, String type) {
		// Empty strings mean that any network or activity passes.
		String connection = "", activity = "";
		for (int i = 0; i < filters.length(); i++) {
			JSONObject filter = filters.optJSONObject(i);
			if (filter != null) {
				// optString falls back to the value already held, so a later filter overrides an
				// earlier one only for the keys it has. For example,
				// [{internet_connection:"wifi"},{activity:"Main"}] gives "wifi" and "Main".
				connection = filter.optString("internet_connection", connection);
				activity = filter.optString("activity", activity);
			}
		}
		// For a type other than these three, the parsed values are dropped.
		if ("coupon".equals(type)) {
			COUPON_INTERNET_CONNECTION = connection;
			COUPON_ACTIVITY = activity;
		} else if ("feedback".equals(type)) {
			FEEDBACK_INTERNET_CONNECTION = connection;
			FEEDBACK_ACTIVITY = activity;
		} else if ("notification".equals(type)) {
			NOTIFICATION_INTERNET_CONNECTION = connection;
			NOTIFICATION_ACTIVITY = activity;
		}
	}

	public static boolean shouldPerformTestForCurrentNetwork(Context context, String connection_type) {
		// Null, empty and "any" in any letter case pass without a network check.
		if (connection_type == null || connection_type.length() == 0 || connection_type.equalsIgnoreCase("any")) {
			return true;
		}
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// Every network that is not Wi-Fi, including no active network, counts as "mobile".
		String current = info != null && info.getType() == ConnectivityManager.TYPE_WIFI ? "wifi" : "mobile";
		return current.equalsIgnoreCase(connection_type);
	}

	public static boolean shouldPerformTestForCurrentActivity(String activity_name, String type) {
		// A type other than coupon or feedback is checked against the notification filter.
		String wanted = "coupon".equals(type) ? COUPON_ACTIVITY : "feedback".equals(type) ? FEEDBACK_ACTIVITY : NOTIFICATION_ACTIVITY;
		// The match is exact and case-sensitive against the name passed in.
		return wanted == null || wanted.length() == 0 || wanted.equals(activity_name);
	}

	/**
	 * The upgrade dialog: Upgrade opens the app's store page.
	 */
	public static void showNotificationPopup(final Context context, JSONObject json) {
		// The campaign is marked as shown before the dialog appears, so choosing Later still
		// counts as shown.
		markShown(context, "popup_shown");
		new AlertDialog.Builder(context)
				.setTitle("Update available")
				.setMessage(json.optString("message", "A new version of this app is available."))
				.setPositiveButton("Upgrade", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName()));
						// The context may not be an activity, so the store page starts in a new
						// task.
						i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startActivity(i);
					}
				})
				.setNegativeButton("Later", null)
				.show();
	}

	public static void showCouponPopup(Context context, JSONObject json) {
		markShown(context, "coupon_shown");
		Intent i = new Intent(context, TalteTiaCouponActivity.class);
		// A missing campaign id reaches the coupon screen as 0, because optInt returns 0.
		i.putExtra("id", json.optInt("mobile_campaign_id"));
		context.startActivity(i);
	}

	public static void showFeedbackPopup(Context context, JSONObject json) {
		markShown(context, "usability_popup_shown");
		Intent i = new Intent(context, TalteTiaFeedbackActivity.class);
		// The feedback screen receives the id under "usability_id", not "id".
		i.putExtra("usability_id", json.optInt("mobile_campaign_id"));
		context.startActivity(i);
	}

	private static void markShown(Context context, String key) {
		// commit writes synchronously, so the shown flag is stored before a send method reads it.
		context.getSharedPreferences(getSharedPreferencesFileName(context), Context.MODE_PRIVATE).edit().putBoolean(key, true).commit();
	}

	public static void sendCouponDataToServer(Context context) {
		// The flag becomes true once a report has been started, not when the server accepts it.
		DV_IF_COUPON_DATA_SENT = sendCampaignData(context, "coupon", "coupon_id", "coupon_shown");
	}

	public static void sendFeedbackDataToServer(Context context) {
		DV_IF_FEEDBACK_DATA_SENT = sendCampaignData(context, "feedback", "feedback_id", "usability_popup_shown");
	}

	public static void sendNotificationDataToServer(Context context) {
		DV_IF_NOTIFICATION_DATA_SENT = sendCampaignData(context, "notification", "upgrade_popup_id", "popup_shown");
	}

	/**
	 * Reports a stored campaign, and whether it was shown, off the UI thread. Returns false when
	 * no campaign of that type is stored.
	 */
	private static boolean sendCampaignData(Context context, String type, String id_key, String shown_key) {
		SharedPreferences prefs = context.getSharedPreferences(getSharedPreferencesFileName(context), Context.MODE_PRIVATE);
		// A stored id of 0, or no stored id, means no campaign of this type.
		int campaign_id = prefs.getInt(id_key, 0);
		if (campaign_id == 0) {
			return false;
		}
		final JSONObject json = new JSONObject();
		try {
			json.put("api_key", prefs.getString("socialappshq_app_key", DV_SOCIALAPPSHQ_APP_KEY));
			json.put("type", type);
			json.put("mobile_campaign_id", campaign_id);
			json.put("shown", prefs.getBoolean(shown_key, false));
			// Building this payload can set GCM_ID_SENT as a side effect.
			json.put("logs_payload", getDeviceLocalDataJson(context));
		} catch (JSONException e) {
			return false;
		}
		// The post runs on its own thread and its reply is discarded, so true is returned before
		// the post finishes and even if it fails.
		new Thread(new Runnable() {
			public void run() {
				// The whole JSON text is sent as the single form field JsonObject.
				getJsonFromURL(DATA_URL, "JsonObject=" + json);
			}
		}).start();
		return true;
	}
}
