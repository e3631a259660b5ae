/*
 * Handles GCM messages after the base service sorts them by type: errors and deletions are only
 * logged, while a regular message becomes a status-bar notification. The message text, subject and
 * target activity come from intent extras, and generateNotification_msg resolves the target to a
 * class, falling back to the app's launcher activity. The notification cancels itself when tapped
 * and plays the default sound and vibration. The static TalteTiaUtils.shouldnotify flag is read
 * and reset on every message, so whatever clears it controls whether the next one is shown.
 */
package com.taltetia;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;

public class GCMIntentService extends GCMBaseIntentServiceCompat {
	public GCMIntentService() {
		super("GCMIntentService");
	}

	/**
	 * Shows a notification only while TalteTiaUtils.shouldnotify is set, then sets the flag
	 * back to true, so clearing it suppresses exactly one message.
	 */
	@Override
	protected void onMessage(Intent messageIntent) {
		dumpEvent("onMessage", messageIntent);
		if (TalteTiaUtils.shouldnotify) {
			if (BuildConfig.DEBUG) Log.d("GCM", "GCMIntentService onMessage messageIntent=" + messageIntent.toString());
			// Missing extras come back null; a null message text still produces a notification,
			// while the subject and the activity have fallbacks below.
			String message = messageIntent.getStringExtra("message_text");
			String push_msg_subject = messageIntent.getStringExtra("push_msg_subject");
			String push_open_activity = messageIntent.getStringExtra("push_open_activity");
			generateNotification_msg(getApplicationContext(), message, push_msg_subject, push_open_activity);
		}
		TalteTiaUtils.shouldnotify = true;
	}

	@Override
	protected void onError(Intent messageIntent) {
		dumpEvent("onError", messageIntent);
	}

	@Override
	protected void onDeleted(Intent messageIntent) {
		dumpEvent("onDeleted", messageIntent);
	}

	/**
	 * Logs every extra in debug builds; an intent without extras has none to log.
	 */
	private void dumpEvent(String event, Intent message) {
		Bundle extras = message.getExtras();
		if (extras == null) {
			return;
		}
		for (String key : extras.keySet()) {
			if (BuildConfig.DEBUG) {
				Log.d(getClass().getSimpleName(), "PUSH " + String.format("%s: %s=%s", event, key, extras.getString(key)));
			}
		}
	}

	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	private static void generateNotification_msg(Context context, String message, String push_msg_subject, String push_open_activity) {
		if (BuildConfig.DEBUG) Log.d("GCM", "PUSH GCMIntentService generateNotification_msg");
		if (BuildConfig.DEBUG) Log.d("GCM", "PUSH generateNotification_msg message=" + message + " push_msg_subject=" + push_msg_subject + " " + "push_open_activity=" + push_open_activity);
		if (BuildConfig.DEBUG) Log.d("GCM", "PUSH generateNotification_msg context=" + context.toString() + " and packagename=" + context.getPackageName());
		
        int icon = 0; // icon from resources
		Resources resources = context.getResources();
		// getIdentifier returns 0 when the app has no drawable named ic_launcher.
		icon = resources.getIdentifier("ic_launcher", "drawable", context.getPackageName());
        
        long when = System.currentTimeMillis(); // notification time
        
        // A name such as "Home" becomes ".Home" and is appended to the package name, giving the
        // package name followed by .Home; a null or empty name selects the launcher activity
        // instead.
        if(push_open_activity == null || push_open_activity == "" || push_open_activity.length() <= 0) {
        	push_open_activity = "";
        } else {
        	push_open_activity = "." + push_open_activity;
        }
        
        String packageandclassname = "";
        if(push_open_activity != "" && push_open_activity != ".") {
        	packageandclassname = context.getPackageName() + push_open_activity;
        } else {
        	packageandclassname = getLauncherActivityClass(context);
        }
        
        Class<?> cls = null;
        if(packageandclassname != "") {
        	try {
        		// If the class can't be loaded, cls stays null and no notification is posted, so
        		// the message is dropped after logging.
        		cls = Class.forName(packageandclassname);
			} catch (ClassNotFoundException e) {
				Log.i("GCM", "PUSH Activity to open is not defined on Admin Panel");
				e.printStackTrace();
			}
        }
        if (BuildConfig.DEBUG) Log.d("GCM", "PUSH generateNotification_msg cls=" + cls);
        
        if(cls != null) {
        	String title = "";
	        NotificationManager notificationmanager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
	        Notification notification = new Notification(icon, message, when);
	        Intent notificationIntent = new Intent(context, cls);
	        int requestID = 0;
			
	        // With request code 0 and no flags, intents for the same activity match an existing
	        // PendingIntent, which the system reuses.
	        PendingIntent pendingintent = PendingIntent.getActivity(context, requestID, notificationIntent, 0);
	        
	        // An absent or empty subject falls back to the app's label from getAppName.
	        if(push_msg_subject == null || push_msg_subject.length() == 0) {
	        	title = getAppName(context);
	        } else {
	        	title = push_msg_subject;
	        }
	        
	        notification.setLatestEventInfo(context, title, message, pendingintent);
	        notification.flags |= Notification.FLAG_AUTO_CANCEL;
	        notification.defaults |= Notification.DEFAULT_SOUND;
	        notification.defaults |= Notification.DEFAULT_VIBRATE;
	        // The post time in milliseconds, cast to int, serves as the notification id, so each
	        // message normally gets its own entry instead of replacing the last.
	        notificationmanager.notify((int) when, notification);
	        if (BuildConfig.DEBUG) Log.d("GCM", "PUSH generateNotification_msg cls=" + cls + " push_msg_subject=" + title + " ");
        }
	}
	
	// get application name
	private static String getAppName(Context context) {
		PackageManager pm = context.getPackageManager();
		ApplicationInfo ai = null;
		try {
		    ai = pm.getApplicationInfo(context.getPackageName(), 0);
		} catch (final NameNotFoundException e) {}
		// If the package lookup fails, ai stays null and the name is "(unknown)".
		final String applicationName = (String) (ai != null ? pm.getApplicationLabel(ai) : "(unknown)");
		if (BuildConfig.DEBUG) Log.d("GCM", "PUSH GCMIntentService getAppName applicationName=" + applicationName);
		return applicationName;
	}
	
	// get app launcher activity 
	private static String getLauncherActivityClass(Context context) {
		// Uses the class of the launch intent's component, which is the activity the home screen
		// starts.
		String defaultactivityclass = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()).getComponent().getClassName();
		if (BuildConfig.DEBUG) Log.d("GCM", "PUSH GCMIntentService getLauncherActivityClass defaultactivityclass=" + defaultactivityclass);
		return defaultactivityclass;
	}
}
