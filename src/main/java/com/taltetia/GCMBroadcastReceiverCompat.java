/*
 * Retargets each incoming GCM broadcast at GCMIntentService and queues it as wakeful work, so the
 * service runs with the device held awake.
 */
package com.taltetia;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Receives GCM broadcasts and hands them to {@link GCMIntentService}
 * as wakeful work.
 */
public class GCMBroadcastReceiverCompat extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// Rewriting the component in place keeps the intent's action and extras, which the service
		// reads.
		intent.setClass(context, GCMIntentService.class);
		if (BuildConfig.DEBUG) Log.d("GCM", "PUSH GCMBroadcastReceiverCompat onReceive context=" +context + " intent=" + intent + " intent.getAction()=" + intent.getAction() + "intent ALL DATA=" + TalteTiaUtils.getIntentAllData(intent));
		WakefulIntentService.sendWakefulWork(context, intent);
	}
}
