/*
 * Stand-in for the push service's client (the push service cannot be had here): register hands
 * out a new registration id, and getMessageType reads a received push intent.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.security.SecureRandom;

public class GoogleCloudMessaging {
	public static final String MESSAGE_TYPE_MESSAGE = "gcm";
	public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";
	public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
	private static final String RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
	private static final String ID_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_";

	private final Context context;

	private GoogleCloudMessaging(Context context) {
		this.context = context;
	}

	public static GoogleCloudMessaging getInstance(Context context) {
		return new GoogleCloudMessaging(context.getApplicationContext());
	}

	/**
	 * A new id of 162 characters for this package and the sender ids.
	 */
	public String register(String... senderIds) throws IOException {
		if (senderIds == null || senderIds.length == 0) {
			throw new IOException("no sender id");
		}
		SecureRandom random = new SecureRandom();
		// Only the first sender id counts here, unlike GCM, which registers every sender id given.
		StringBuilder id = new StringBuilder(Integer.toHexString((context.getPackageName() + senderIds[0]).hashCode())).append(':');
		while (id.length() < 162) {
			id.append(ID_CHARS.charAt(random.nextInt(ID_CHARS.length())));
		}
		return id.toString();
	}

	/**
	 * The type of a received push: its message_type extra, "gcm" when it has none, and null for
	 * an intent that is no push.
	 */
	public String getMessageType(Intent intent) {
		if (intent == null || !RECEIVE.equals(intent.getAction())) {
			return null;
		}
		String type = intent.getStringExtra("message_type");
		return type == null ? MESSAGE_TYPE_MESSAGE : type;
	}
}
