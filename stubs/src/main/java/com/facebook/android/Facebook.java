/*
 * Stand-in for the sign-in SDK (the sign-in service cannot be had here). It signs nobody in by
 * itself: authorize answers cancel unless a run or test has handed it a profile with
 * setProfile, and then it completes with a new access token, and "me" returns that profile.
 */
package com.facebook.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class Facebook {
	private static JSONObject profile;
	private final String appId;
	private String accessToken;

	public interface DialogListener {
		void onComplete(Bundle values);

		void onFacebookError(FacebookError e);

		void onError(DialogError e);

		void onCancel();
	}

	public Facebook(String appId) {
		this.appId = appId;
	}

	/**
	 * Hands the stand-in the profile of the user who signs in next; null signs nobody in.
	 */
	public static synchronized void setProfile(String name, String id, String email) {
		if (name == null) {
			profile = null;
			return;
		}
		try {
			profile = new JSONObject().put("name", name).put("id", id).put("email", email);
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}

	public void authorize(Activity activity, String[] permissions, DialogListener listener) {
		if (appId == null || appId.length() == 0) {
			listener.onError(new DialogError("no app id"));
		} else if (profile() == null) {
			listener.onCancel();
		} else {
			accessToken = UUID.randomUUID().toString().replace("-", "");
			Bundle values = new Bundle();
			values.putString("access_token", accessToken);
			listener.onComplete(values);
		}
	}

	public void authorizeCallback(int requestCode, int resultCode, Intent data) {
		// authorize answers at once here, so no activity result comes back to it
	}

	public String getAccessToken() {
		return accessToken;
	}

	/**
	 * Here a session never expires, unlike the SDK, which also checks the token's expiry.
	 */
	boolean isSessionValid() {
		return accessToken != null;
	}

	static synchronized JSONObject profile() {
		return profile;
	}
}
