package com.taltetia;

import android.content.Intent;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

/**
 * Base class for GCM Intent Services.
 */
public abstract class GCMBaseIntentServiceCompat extends WakefulIntentService {

	public GCMBaseIntentServiceCompat(String name) {
		super(name);
	}

	/**
	 * Picks a handler from the GCM message type: send errors and server deletions go to their own
	 * hooks, and every other type, including null, counts as a message.
	 */
	@Override
	protected void doWakefulWork(Intent intent) {
		Log.d("GCM", "PUSH GCMBaseIntentServiceCompat doWakefulWork");
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
		String type = gcm.getMessageType(intent);
		if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(type)) {
			onError(intent);
		} else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(type)) {
			onDeleted(intent);
		} else {
			onMessage(intent);
		}
	}

	/**
	 * Called on a new message from GCM.
	 */
	protected abstract void onMessage(Intent intent);

	/**
	 * Called on a GCM send error.
	 */
	protected abstract void onError(Intent intent);

	/**
	 * Called on a GCM server side deletion.
	 */
	protected abstract void onDeleted(Intent intent);

}
