/*
 * Keeps the device awake from sendWakefulWork, which takes one count on a shared, lazily created
 * partial wake lock before starting the service, until doWakefulWork returns in onHandleIntent,
 * which gives that count back. Every subclass shares the one lock.
 */
package com.taltetia;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

/**
 * An IntentService whose work runs under a partial wake lock, taken when the work is sent and
 * released when doWakefulWork returns.
 */
public abstract class WakefulIntentService extends IntentService {
	private static PowerManager.WakeLock lockStatic = null;

	public WakefulIntentService(String name) {
		super(name);
	}

	protected abstract void doWakefulWork(Intent intent);

	private static synchronized PowerManager.WakeLock getLock(Context context) {
		if (lockStatic == null) {
			PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			lockStatic = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "taltetia:wakeful");
			// With reference counting, each acquire needs its own release, and the lock is held
			// until the count drops to zero.
			lockStatic.setReferenceCounted(true);
		}
		return lockStatic;
	}

	public static void sendWakefulWork(Context context, Intent intent) {
		getLock(context.getApplicationContext()).acquire();
		context.startService(intent);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		try {
			doWakefulWork(intent);
		} finally {
			PowerManager.WakeLock lock = getLock(getApplicationContext());
			// This check avoids releasing a lock that is not held, for example when the service
			// was started without sendWakefulWork. Releasing an under-counted lock throws.
			if (lock.isHeld()) {
				lock.release();
			}
		}
	}
}
