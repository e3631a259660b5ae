/*
 * Stand-in for the sign-in SDK's request runner (the sign-in service cannot be had here): "me"
 * answers the profile handed to Facebook.setProfile, for a signed-in session only.
 */
package com.facebook.android;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

import org.json.JSONObject;

public class AsyncFacebookRunner {
	private final Facebook fb;

	public interface RequestListener {
		void onComplete(String response, Object state);

		void onIOException(IOException e, Object state);

		void onFileNotFoundException(FileNotFoundException e, Object state);

		void onMalformedURLException(MalformedURLException e, Object state);

		void onFacebookError(FacebookError e, Object state);
	}

	public AsyncFacebookRunner(Facebook fb) {
		this.fb = fb;
	}

	/**
	 * Answers on the calling thread; the SDK answers from a background thread.
	 */
	public void request(String graphPath, RequestListener listener) {
		JSONObject profile = Facebook.profile();
		if (!fb.isSessionValid() || profile == null) {
			listener.onFacebookError(new FacebookError("not signed in"), null);
		} else if (!"me".equals(graphPath)) {
			listener.onFileNotFoundException(new FileNotFoundException(graphPath), null);
		} else {
			listener.onComplete(profile.toString(), null);
		}
	}
}
