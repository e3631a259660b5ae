package com.alrirel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.telephony.TelephonyManager;
import android.widget.EditText;
import android.widget.Spinner;

import com.facebook.android.Facebook;
import com.taltetia.TalteTiaUtils;

import ct.app.objects.ConstObj;
import ct.app.sqlitehelper.AppSQLiteHelper;
import ct.app.utils.Utils;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class WelcomeAndRegistrationTest extends AppTest {

	private SharedPreferences prefs() {
		return app.getSharedPreferences(Utils.getSharedPreferencesFileName(app), Context.MODE_PRIVATE);
	}

	@Test
	public void launcherShowsSignInAndRegisterStoresNumberSendsInfoAndCreatesTables() throws Exception {
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		CTMainActivity welcome = start(CTMainActivity.class, launch);

		assertEquals("Connect", text(welcome, R.id.btn_ctm_fb_connect));
		assertEquals("Register manually", text(welcome, R.id.btn_ctm_manual_register));
		assertEquals("6502530000", prefs().getString(ConstObj.AP_KEY_PHONE_NUMBER, ""));
		waitFor(() -> backend.devices().contains("356938035643809"));

		SQLiteDatabase db = Utils.openDatabase(app);
		Cursor c = db.rawQuery("select name from sqlite_master where type = 'table'", null);
		Set<String> tables = new HashSet<>();
		while (c.moveToNext()) {
			tables.add(c.getString(0));
		}
		c.close();
		Utils.closeDatabase(db);
		assertTrue(tables.containsAll(java.util.Arrays.asList(ConstObj.TABLE_UNKNOWN_NUMBERS_CALL_HISTORY, ConstObj.TABLE_CONTACTS_LIST,
				ConstObj.TABLE_BLOCKED_NUMBERS, ConstObj.TABLE_LIST_LABLES, ConstObj.TABLE_MAP_LABLES)));
		// a later version opens this database without adding img_link twice
		new AppSQLiteHelper(app, AppSQLiteHelper.DATABASE_NAME, null, AppSQLiteHelper.DATABASE_VERSION + 1).getWritableDatabase().close();

		click(welcome, R.id.btn_ctm_manual_register);
		Intent next = nextStarted(welcome);
		assertEquals(UserRegistrationActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("form", next.getStringExtra("registration_type"));
	}

	@Test
	public void registeredUserLandsOnMainScreen() {
		prefs("is_user_registered", true);
		CTMainActivity welcome = start(CTMainActivity.class);
		assertEquals(LauncherMainActivity.class.getName(), nextStarted(welcome).getComponent().getClassName());
		assertTrue(welcome.isFinishing());
	}

	@Test
	public void signInStoresProfileAndOpensFacebookRegistration() {
		CTMainActivity welcome = start(CTMainActivity.class);
		Facebook.setProfile(null, null, null);
		click(welcome, R.id.btn_ctm_fb_connect);
		assertNull(nextStarted(welcome));
		assertFalse(welcome.isFinishing());

		Facebook.setProfile("Jane Roe", "1001", "jane@example.com");
		click(welcome, R.id.btn_ctm_fb_connect);
		Intent next = nextStarted(welcome);
		assertEquals("facebook", next.getStringExtra("registration_type"));
		assertEquals("Jane Roe", prefs().getString(ConstObj.AP_KEY_USER_NAME, ""));
		assertEquals("1001", prefs().getString(ConstObj.AP_KEY_FB_USER_ID, ""));
		assertEquals("jane@example.com", prefs().getString(ConstObj.AP_KEY_EMAIL_ID, ""));
		assertFalse(prefs().getString(ConstObj.AP_KEY_FB_ACCESS_TOKEN, "").isEmpty());

		UserRegistrationActivity reg = start(UserRegistrationActivity.class, next);
		assertFalse(reg.findViewById(R.id.etxt_ur_enter_email).isEnabled());
		assertEquals("jane@example.com", text(reg, R.id.etxt_ur_enter_email));
		assertEquals("https://graph.facebook.com/1001/picture?type=large", reg.findViewById(R.id.imgvw_ur_user_image).getTag());
		Facebook.setProfile(null, null, null);
	}

	private UserRegistrationActivity manualRegistration(String storedNumber) {
		prefs(ConstObj.AP_KEY_PHONE_NUMBER, storedNumber);
		shadowOf(AccountManager.get(app)).addAccount(new Account("sam.hill@example.com", "com.example"));
		FakeContacts.add("Sam Hill", "4155550100", "sam.hill@example.com");
		return start(UserRegistrationActivity.class, new Intent(app, UserRegistrationActivity.class).putExtra("registration_type", "form"));
	}

	@Test
	public void manualRegistrationPrefillsRegistersAndOpensMainScreen() throws Exception {
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimOperatorName("T+Mobile");
		UserRegistrationActivity reg = manualRegistration("6502530000");
		assertEquals("sam.hill@example.com", text(reg, R.id.etxt_ur_enter_email));
		assertEquals("Sam Hill", text(reg, R.id.etxt_ur_enter_name));
		assertEquals("6502530000", text(reg, R.id.etxt_ur_enter_number));
		assertEquals("United States (+1)", ((Spinner) reg.findViewById(R.id.spinner_ur_select_country)).getSelectedItem());

		click(reg, R.id.btn_ur_register);
		waitFor(() -> reg.isFinishing());
		assertEquals(LauncherMainActivity.class.getName(), nextStarted(reg).getComponent().getClassName());
		assertTrue(prefs().getBoolean(ConstObj.AP_KEY_IS_USER_REGISTERED, false));
		assertEquals(1, prefs().getInt(ConstObj.AP_KEY_APP_USER_ID, 0));
		assertEquals(1, prefs().getInt(ConstObj.AP_KEY_COUNTRY_CODE, 0));
		JSONObject me = TalteTiaUtils.getJsonFromURL("https://api.example/call_tracker/caller_info", "jsonObj=" + new JSONObject().put("phoneNumber", "6502530000"));
		assertEquals("T+Mobile", me.getString("operator"));
	}

	@Test
	public void registrationFailureShowsOopsAndStays() throws Exception {
		UserRegistrationActivity reg = manualRegistration("");
		// a number with no digits passes the length rule, and the server refuses it
		type(reg, R.id.etxt_ur_enter_number, "(---) ---");
		click(reg, R.id.btn_ur_register);
		waitFor(() -> "OOPS! Something gone wrong. Please try again.".equals(lastToast()));
		assertFalse(reg.isFinishing());
		assertFalse(prefs().getBoolean(ConstObj.AP_KEY_IS_USER_REGISTERED, false));

		// no answer at all is the same failure
		backend.stop();
		type(reg, R.id.etxt_ur_enter_number, "6502530000");
		ShadowToast.reset();
		click(reg, R.id.btn_ur_register);
		waitFor(() -> "OOPS! Something gone wrong. Please try again.".equals(lastToast()));
		assertFalse(reg.isFinishing());
	}

	@Test
	public void formValidationRunsInOrder() {
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("");
		UserRegistrationActivity reg = manualRegistration("");
		EditText name = reg.findViewById(R.id.etxt_ur_enter_name);
		EditText email = reg.findViewById(R.id.etxt_ur_enter_email);
		EditText number = reg.findViewById(R.id.etxt_ur_enter_number);

		name.setText("  ");
		click(reg, R.id.btn_ur_register);
		assertEquals("Required!", String.valueOf(name.getError()));
		name.setText("Sam");
		assertEquals("5-30 characters", String.valueOf(name.getError()));
		name.setText("Sam Hill");
		email.setText("sam@");
		click(reg, R.id.btn_ur_register);
		assertNull(name.getError());
		assertEquals("Invalid Email", String.valueOf(email.getError()));
		email.setText("sam@example.com");
		number.setText("12345");
		click(reg, R.id.btn_ur_register);
		assertNull(email.getError());
		assertEquals("Invalid number", String.valueOf(number.getError()));
		number.setText("1234567");
		click(reg, R.id.btn_ur_register);
		assertNull(number.getError());
		assertEquals("Please select country.", lastToast());
		assertFalse(reg.isFinishing());
	}
}
