package com.alrirel;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowTelephonyManager;

import stubs.backend.BackendServer;

/**
 * Not a test: starts the backend replacement, points the app at it, launches the manifest's
 * launcher activity in Robolectric and prints the texts that the screen shows. Run it with
 * mvn -q test -Dtest=AppStart.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void start() throws Exception {
		BackendServer backend = BackendServer.start(0);
		System.setProperty("api.base.url", backend.baseUrl());
		try {
			android.content.Context context = RuntimeEnvironment.getApplication();
			// the phone that Robolectric plays: a device id, a SIM and its line number
			ShadowTelephonyManager phone = Shadows.shadowOf((TelephonyManager) context.getSystemService(android.content.Context.TELEPHONY_SERVICE));
			phone.setDeviceId("356938035643809");
			phone.setSimCountryIso("us");
			phone.setSimOperatorName("Example Mobile");
			phone.setLine1Number("6502530000");
			Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
			List<ResolveInfo> found = context.getPackageManager().queryIntentActivities(launch, 0);
			String launcher = found.get(0).activityInfo.name;
			launch.setClassName(context, launcher);
			Activity activity = Robolectric.buildActivity(Class.forName(launcher).asSubclass(Activity.class), launch).setup().get();
			System.out.println("Started " + launcher + " against the backend at " + backend.baseUrl());
			print(activity.getWindow().getDecorView());
		} finally {
			backend.stop();
		}
	}

	private static void print(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
