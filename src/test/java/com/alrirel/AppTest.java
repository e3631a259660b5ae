/*
 * Gives every test class the same starting state and a set of screen helpers. Before each test it
 * starts a BackendServer and publishes its base URL in the api.base.url property. It also grants
 * the phone permissions, fills in the TelephonyManager SIM details, and empties FakeContacts
 * before registering it as the contacts provider. Finally it clears the static label list and GCM
 * flag so nothing from an earlier test carries over. After each test the server stops and the
 * property is removed. Helpers that click or wait idle the main looper so that work posted to the
 * main thread runs before the test asserts.
 */
package com.alrirel;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.taltetia.TalteTiaUtils;

import ct.app.objects.ConstObj;
import ct.app.utils.Utils;

import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubs.backend.BackendServer;

/**
 * What every test shares: the backend replacement on 127.0.0.1 with the setting pointing at it,
 * a phone with a SIM and the permissions of the manifest, the fake contacts, and helpers to
 * drive the screens.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	/**
	 * A new server is started for every test; tests read its base URL and ask it for stored state,
	 * such as block flags.
	 */
	protected BackendServer backend;
	protected Application app;

	@Before
	public void startPhoneAndBackend() throws Exception {
		backend = BackendServer.start(0);
		// The property is set before any activity starts; tests can later point it elsewhere, as
		// IncomingCallTest does with a port that never answers.
		System.setProperty("api.base.url", backend.baseUrl());
		app = RuntimeEnvironment.getApplication();
		// Granted before any screen is built, so code that checks these permissions finds them
		// held.
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CONTACTS,
				Manifest.permission.WRITE_CONTACTS, Manifest.permission.GET_ACCOUNTS, Manifest.permission.CALL_PHONE);
		TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setDeviceId("356938035643809");
		// The other tests rely on this country value; SearchAndBlockTest blanks it to reach the
		// no-country branch.
		shadowOf(tm).setSimCountryIso("us");
		shadowOf(tm).setSimOperatorName("Example Mobile");
		shadowOf(tm).setLine1Number("6502530000");
		// The list is static, so without this clear, contacts added in one test would still be
		// there in the next.
		FakeContacts.contacts.clear();
		// Registering under the real contacts authority routes ContentResolver calls on
		// ContactsContract URIs to FakeContacts.
		Robolectric.setupContentProvider(FakeContacts.class, ContactsContract.AUTHORITY);
		// Static state shared across tests; the label screens read and write it.
		ConstObj.list_of_labels.clear();
		TalteTiaUtils.GCM_ID_SENT = false;
	}

	@After
	public void stopBackend() {
		backend.stop();
		// Cleared after the stop so the next test's setup is the only thing that sets it again.
		System.clearProperty("api.base.url");
	}

	/** Registers a user on the backend the way the registration screen does; returns its id. */
	protected int register(String name, String number, String operator, String place) throws Exception {
		// Builds the nested request body: basicInfo with a fixed country and an fbID of "fb" plus
		// the number (4155550123 gives fb4155550123), locInfo with the place, and cellInfo with
		// the operator.
		JSONObject data = new JSONObject()
				.put("basicInfo", new JSONObject().put("name", name).put("number", number).put("countryName", "United States").put("fbID", "fb" + number))
				.put("locInfo", new JSONObject().put("locName", place))
				.put("cellInfo", new JSONObject().put("soName", operator));
		// The body goes out as the single form field jsonObj; the reply's appUserId is returned,
		// and tests store it with prefs under the user id key.
		return TalteTiaUtils.getJsonFromURL("https://api.example/call_tracker/create_user", "jsonObj=" + new JSONObject().put("data", data)).getInt("appUserId");
	}

	/** Idles the main looper until the condition holds; background tasks run meanwhile. */
	protected static void waitFor(Callable<Boolean> condition) throws Exception {
		// The deadline is wall-clock time, so a slow background thread gets 10 seconds in all, not
		// a fixed number of rounds.
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			// Idling before each check lets results that background work posted back to the main
			// thread be applied, so the condition can see them.
			shadowOf(Looper.getMainLooper()).idle();
			if (Boolean.TRUE.equals(condition.call())) {
				return;
			}
			// Sleeping 20 ms between rounds lets background threads make progress; a condition
			// that never holds ends in fail.
			Thread.sleep(20);
		}
		fail("condition not reached in time");
	}

	protected static <T extends Activity> T start(Class<T> cls, Intent intent) {
		// setup() takes the activity through create, start, post-create, resume and visible, so
		// views are laid out and listeners set.
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	protected static <T extends Activity> T start(Class<T> cls) {
		return Robolectric.buildActivity(cls).setup().get();
	}

	protected static Intent nextStarted(Activity activity) {
		// Takes the intent off the queue, so repeated calls return successive starts; null means
		// nothing further was started.
		return shadowOf(activity).getNextStartedActivity();
	}

	protected static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
		// Idling after the click runs the handlers the click posted before the caller asserts;
		// type does not idle.
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static void type(Activity activity, int id, String text) {
		((TextView) activity.findViewById(id)).setText(text);
	}

	protected static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	protected static boolean shown(Activity activity, int id) {
		return activity.findViewById(id).getVisibility() == View.VISIBLE;
	}

	/** The first view under root whose text is exactly the given one. */
	protected static View withText(View root, String text) {
		// Depth-first search in child order that compares the exact, case-sensitive text; it
		// returns null when no view matches.
		if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
			return root;
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				View found = withText(((ViewGroup) root).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	protected static String lastToast() {
		return ShadowToast.getTextOfLatestToast();
	}

	protected void prefs(String key, Object value) {
		// Writes to the same preferences file the app opens through Utils, so activities started
		// afterwards see the value.
		android.content.SharedPreferences.Editor e = app.getSharedPreferences(Utils.getSharedPreferencesFileName(app), Context.MODE_PRIVATE).edit();
		if (value instanceof Integer) {
			e.putInt(key, (Integer) value);
		} else if (value instanceof Boolean) {
			e.putBoolean(key, (Boolean) value);
		} else {
			// Any value that is neither Integer nor Boolean is cast to String, so other types
			// throw ClassCastException.
			e.putString(key, (String) value);
		}
		// commit writes synchronously, so the value is stored before the method returns.
		e.commit();
	}
}
