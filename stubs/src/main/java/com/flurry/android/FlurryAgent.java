/*
 * Stand-in for the analytics SDK (the analytics service cannot be had here): it keeps the open
 * sessions and page views in memory and sends nothing.
 */
package com.flurry.android;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public final class FlurryAgent {
	private static final Map<Context, String> sessions = new HashMap<Context, String>();
	private static int pageViews;

	private FlurryAgent() {
	}

	public static synchronized void onStartSession(Context context, String apiKey) {
		sessions.put(context, apiKey);
	}

	public static synchronized void onPageView() {
		pageViews++;
	}

	public static synchronized void onEndSession(Context context) {
		sessions.remove(context);
	}
}
