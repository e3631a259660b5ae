/*
 * Keeps one context and the matching SharedPreferences file and editor in static fields; each
 * setSharedPreferencesObjects call replaces all three.
 */
package com.taltetia;

import android.content.Context;
import android.content.SharedPreferences;

class Object {
	protected static Context context = null;
	protected static SharedPreferences app_prefs = null;
	protected static SharedPreferences.Editor app_prefs_editor = null;
	protected static void setSharedPreferencesObjects(Context ctx) {
		context = ctx;
		app_prefs = context.getSharedPreferences(TalteTiaUtils.getSharedPreferencesFileName(context), Context.MODE_PRIVATE);
		app_prefs_editor = app_prefs.edit();
	}
}
