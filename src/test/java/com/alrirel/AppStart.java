package com.alrirel;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * Not a test: with the backend replacement and the phone of AppTest, launches the manifest's
 * launcher activity in Robolectric and prints the texts that the screen shows. Run it with
 * mvn -q test -Dtest=AppStart.
 */
public class AppStart extends AppTest {

	@Test
	public void start() throws Exception {
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(launch, 0);
		// Takes the first launcher match. An empty result throws IndexOutOfBoundsException, so the
		// manifest must declare a launcher activity in this package.
		String launcher = found.get(0).activityInfo.name;
		// Names the class explicitly, so the activity is built with an intent that points at
		// itself.
		launch.setClassName(app, launcher);
		Activity activity = Robolectric.buildActivity(Class.forName(launcher).asSubclass(Activity.class), launch).setup().get();
		System.out.println("Started " + launcher + " against the backend at " + backend.baseUrl());
		print(activity.getWindow().getDecorView());
	}

	private static void print(View view) {
		// A hidden or gone view is skipped together with all its children.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// Views with empty text print nothing, but their children are still visited.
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
