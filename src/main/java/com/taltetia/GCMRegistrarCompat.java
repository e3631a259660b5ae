package com.taltetia;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

/**
 * Registration with the push service: device and manifest checks, the stored id, and the task
 * that registers.
 */
public class GCMRegistrarCompat {

	/**
	 * Callers must expect an unchecked exception on API levels below 8.
	 */
	public static void checkDevice(Context context) {
		if (Build.VERSION.SDK_INT < 8) {
			throw new UnsupportedOperationException("Push needs API level 8 or higher");
		}
	}

	/**
	 * Throws when the manifest does not declare GCMBroadcastReceiverCompat.
	 */
	public static void checkManifest(Context context) {
		// A missing package ends in the same exception as a missing receiver.
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_RECEIVERS);
			if (info.receivers != null) {
				for (ActivityInfo receiver : info.receivers) {
					if (GCMBroadcastReceiverCompat.class.getName().equals(receiver.name)) {
						return;
					}
				}
			}
		} catch (PackageManager.NameNotFoundException e) {
		}
		throw new IllegalStateException("No receiver for " + GCMBroadcastReceiverCompat.class.getName() + " in the manifest");
	}

	/**
	 * "" when no id is stored. getDeviceLocalDataJson reads the same key, so both must change
	 * together.
	 */
	public static String getRegistrationId(Context context) {
		return context.getSharedPreferences(TalteTiaUtils.getSharedPreferencesFileName(context), Context.MODE_PRIVATE).getString("gcm_registration_id", "");
	}

	/**
	 * Registers with the push service for the given sender ids and hands the id, or null on
	 * failure, to onPostExecute.
	 */
	public abstract static class BaseRegisterTask extends AsyncTask<String, Void, String> {
		protected Context context;

		public BaseRegisterTask(Context context) {
			this.context = context;
		}

		@Override
		protected String doInBackground(String... sender_ids) {
			// Only IOException becomes null; other exceptions are not caught here.
			try {
				return GoogleCloudMessaging.getInstance(context).register(sender_ids);
			} catch (IOException e) {
				return null;
			}
		}
	}
}
