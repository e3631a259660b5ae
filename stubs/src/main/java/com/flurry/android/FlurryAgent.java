/*
 * Stand-in for the analytics SDK (the analytics service cannot be had here): its methods do
 * nothing and send nothing.
 */
package com.flurry.android;

import android.content.Context;

public final class FlurryAgent {
	private FlurryAgent() {
	}

	public static void onStartSession(Context context, String apiKey) {
	}

	public static void onPageView() {
	}

	public static void onEndSession(Context context) {
	}
}
