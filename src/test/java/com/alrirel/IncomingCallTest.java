/*
 * Drives the incoming-call flow by broadcasting phone-state changes, then checks what the app adds
 * to the window manager and which activities it starts. A ringing number that is in FakeContacts
 * gets an overlay with its name and saved labels. An unknown number gets an overlay whose name
 * fills in later from the backend, and a row in the unknown-call history table. Going idle removes
 * the overlay, and after an unknown call it starts AfterCallPopupActivity, whose buttons are then
 * exercised. CAWObject's static name and unknown-call flag are reset first because several tests
 * wait on them.
 */
package com.alrirel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.taltetia.TalteTiaUtils;

import ct.app.objects.CAWObject;
import ct.app.objects.ConstObj;
import ct.app.utils.Utils;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

public class IncomingCallTest extends AppTest {

	@Before
	public void noCallYet() {
		// CAWObject keeps static state across tests; an empty name lets waits on getName() see
		// only the current call's lookup.
		CAWObject.setName("");
		CAWObject.setUnknownCallFlag(false);
	}

	private void phone(String state, String number) {
		// The number extra is added only when given; the idle broadcasts here pass null.
		Intent intent = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state);
		if (number != null) {
			intent.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number);
		}
		app.sendBroadcast(intent);
		// Idling delivers the broadcast to the app's receivers before the method returns.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private List<View> overlays() {
		// Copies the views the shadow window manager holds, then keeps only those containing the
		// caller-number view, so other windows are not counted.
		List<View> views = new java.util.ArrayList<>(((org.robolectric.shadows.ShadowWindowManagerImpl) org.robolectric.shadow.api.Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews());
		views.removeIf(v -> v.findViewById(R.id.txtvw_sci_contact_number) == null);
		return views;
	}

	private String overlayText(int id) {
		// Reads from the first overlay; with no overlay, get(0) throws IndexOutOfBoundsException.
		return ((TextView) overlays().get(0).findViewById(id)).getText().toString();
	}

	private AfterCallPopupActivity unknownCallThenPopup() throws Exception {
		// The owner is registered with the ten-digit form while the call rings with the +1 form,
		// so the lookup has to map one to the other.
		register("Alice Owner", "4155550123", "Example Mobile", "Springfield");
		phone(TelephonyManager.EXTRA_STATE_RINGING, "+14155550123");
		// Uses startsWith because the looked-up name can carry a suffix such as " (Spam)".
		waitFor(() -> CAWObject.getName().startsWith("Alice Owner"));
		phone(TelephonyManager.EXTRA_STATE_IDLE, null);
		Intent popup = shadowOf(app).getNextStartedActivity();
		assertEquals(AfterCallPopupActivity.class.getName(), popup.getComponent().getClassName());
		// The popup is started from the application, not an activity, and the test requires the
		// new-task flag on that intent.
		assertTrue((popup.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		return start(AfterCallPopupActivity.class, popup);
	}

	@Test
	public void contactCallShowsNameNumberAndOneTagPerLabel() {
		FakeContacts.add("Ann Contact", "+14155550123", null);
		// Labels are saved under the same "+1" number string the contact and the ringing call use.
		Utils.saveLabels(app, "Ann Contact", "+14155550123", Arrays.asList("Friend", "Family"));
		phone(TelephonyManager.EXTRA_STATE_RINGING, "+14155550123");

		assertEquals(1, overlays().size());
		assertEquals("Ann Contact", overlayText(R.id.txtvw_sci_contact_name));
		assertEquals("+14155550123", overlayText(R.id.txtvw_sci_contact_number));
		LinearLayout tags = overlays().get(0).findViewById(R.id.ll_sci_labels_wrapper);
		// One child per saved label, in saved order, so "Family" is the second tag.
		assertEquals(2, tags.getChildCount());
		assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, tags.getLayoutParams().width);
		assertEquals("Family", ((TextView) tags.getChildAt(1)).getText().toString());
		// A call from a saved contact does not set the unknown-call flag.
		assertFalse(CAWObject.getUnknownCallFlag());

		phone(TelephonyManager.EXTRA_STATE_IDLE, null);
		assertTrue(overlays().isEmpty());
		// A contact call ends without starting the after-call popup.
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void contactWithoutLabelsStillGetsOverlay() {
		FakeContacts.add("Bo Contact", "+14155550124", null);
		phone(TelephonyManager.EXTRA_STATE_RINGING, "+14155550124");
		assertEquals("Bo Contact", overlayText(R.id.txtvw_sci_contact_name));
	}

	@Test
	public void unknownCallLooksUpSpamMarkAndSavesHistory() throws Exception {
		register("Alice Owner", "4155550123", "Example Mobile", "Springfield");
		// Marks the number as spam on the backend before it rings, so the lookup comes back with
		// the spam flag.
		TalteTiaUtils.getJsonFromURL("http://api.example/call_tracker/mark_number_spam", "app_user_id=1&number=4155550123&spam_flag=1");
		phone(TelephonyManager.EXTRA_STATE_RINGING, "+14155550123");
		// The number is shown as soon as the phone rings; the name only arrives after the
		// background lookup.
		assertEquals("+14155550123", overlayText(R.id.txtvw_sci_contact_number));
		assertTrue(CAWObject.getUnknownCallFlag());

		// Waits for the name to gain the " (Spam)" suffix, which shows that the lookup finished.
		waitFor(() -> "Alice Owner (Spam)".equals(overlayText(R.id.txtvw_sci_contact_name)));
		assertEquals("Example Mobile - Springfield", overlayText(R.id.txtvw_sci_location));
		assertEquals(1, CAWObject.getSpamFlag());
		assertEquals("+14155550123", CAWObject.getNumber());
		SQLiteDatabase db = Utils.openDatabase(app);
		Cursor c = db.rawQuery("select name, number, original_number, operator_name from " + ConstObj.TABLE_UNKNOWN_NUMBERS_CALL_HISTORY, null);
		assertTrue(c.moveToFirst());
		assertEquals("Alice Owner (Spam)", c.getString(0));
		// The history row keeps the number without its +1 prefix, as well as the number as it
		// arrived.
		assertEquals("4155550123", c.getString(1));
		assertEquals("+14155550123", c.getString(2));
		assertEquals("Example Mobile", c.getString(3));
		c.close();
		Utils.closeDatabase(db);
	}

	@Test
	public void callEndRemovesOverlayAndPopupShowsCallerAndClosesMainScreen() throws Exception {
		// The main screen is started first so the test can check that the popup flow finishes it.
		LauncherMainActivity main = start(LauncherMainActivity.class);
		AfterCallPopupActivity popup = unknownCallThenPopup();
		assertTrue(overlays().isEmpty());
		assertFalse(CAWObject.getUnknownCallFlag());
		assertEquals("Alice Owner", text(popup, R.id.txtvw_acp_user_name));
		assertEquals("Example Mobile - Springfield", text(popup, R.id.txtvw_acp_user_loc_opr));
		assertEquals("Call +14155550123", text(popup, R.id.btn_acp_unknown_number));
		assertTrue(shown(popup, R.id.btn_acp_mark_spam));
		// After this idle, the main screen is expected to be finishing.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(main.isFinishing());

		// This socket listens but never accepts or answers, so with the property pointed at it the
		// caller lookup gets no data; try-with-resources closes it, and @After still stops the
		// real backend.
		try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			System.setProperty("api.base.url", "http://127.0.0.1:" + silent.getLocalPort());
			phone(TelephonyManager.EXTRA_STATE_RINGING, "+12125550177");
			phone(TelephonyManager.EXTRA_STATE_IDLE, null);
			AfterCallPopupActivity next = start(AfterCallPopupActivity.class, shadowOf(app).getNextStartedActivity());
			// With no lookup result the popup shows an empty name but still offers to call the
			// number.
			assertEquals("", text(next, R.id.txtvw_acp_user_name));
			assertEquals("Call +12125550177", text(next, R.id.btn_acp_unknown_number));
		}
	}

	@Test
	public void popupButtonsLabelCallSaveBlockClose() throws Exception {
		AfterCallPopupActivity popup = unknownCallThenPopup();
		click(popup, R.id.btn_acp_label);
		// The label button passes the looked-up name as the "name" extra.
		Intent label = nextStarted(popup);
		assertEquals("Alice Owner", label.getStringExtra("name"));
		LabelSelectActivity select = start(LabelSelectActivity.class, label);
		assertEquals("+14155550123", text(select, R.id.etxt_sn_enter_number));
		// Started with the popup's intent, the label screen fills in the number and locks that
		// field.
		assertFalse(select.findViewById(R.id.etxt_sn_enter_number).isEnabled());

		click(popup, R.id.btn_acp_unknown_number);
		Intent call = nextStarted(popup);
		assertEquals(Intent.ACTION_CALL, call.getAction());
		// The call button places the call directly through ACTION_CALL, with the number as it
		// arrived.
		assertEquals(Uri.parse("tel:+14155550123"), call.getData());
		click(popup, R.id.btn_acp_save_number);
		assertEquals("Alice Owner", nextStarted(popup).getStringExtra(ContactsContract.Intents.Insert.NAME));
		click(popup, R.id.btn_acp_mark_block);
		// The block screen starts with both the number and the name filled in from the popup.
		BlockNumberActivity block = start(BlockNumberActivity.class, nextStarted(popup));
		assertEquals("+14155550123", text(block, R.id.etxt_sn_enter_number));
		assertEquals("Alice Owner", text(block, R.id.etxt_sn_enter_name));
		click(popup, R.id.btn_acp_close_popup);
		assertTrue(popup.isFinishing());
	}

	@Test
	public void markSpamOnlineOpensSpamScreenAndLaterCallsShowSpam() throws Exception {
		AfterCallPopupActivity popup = unknownCallThenPopup();
		// A null active network counts as offline: the mark-spam click only toasts and starts
		// nothing.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		click(popup, R.id.btn_acp_mark_spam);
		assertEquals("Please connect to internet to perform this action.", lastToast());
		assertNull(nextStarted(popup));

		// Once a connected mobile network is reported, the same click opens SpamMarkActivity.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
				org.robolectric.shadows.ShadowNetworkInfo.newInstance(android.net.NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, android.net.NetworkInfo.State.CONNECTED));
		click(popup, R.id.btn_acp_mark_spam);
		Intent spam = nextStarted(popup);
		assertEquals(SpamMarkActivity.class.getName(), spam.getComponent().getClassName());
		SpamMarkActivity screen = start(SpamMarkActivity.class, spam);
		assertEquals("+14155550123 has been marked as spam.", text(screen, R.id.txtvw_sm_message));

		// Clears the name so the wait below sees only the new call's lookup.
		CAWObject.setName("");
		phone(TelephonyManager.EXTRA_STATE_RINGING, "+14155550123");
		waitFor(() -> CAWObject.getName().equals("Alice Owner (Spam)"));
		phone(TelephonyManager.EXTRA_STATE_IDLE, null);
		AfterCallPopupActivity again = start(AfterCallPopupActivity.class, shadowOf(app).getNextStartedActivity());
		// For a number already marked as spam, the popup hides the mark-spam button.
		assertFalse(shown(again, R.id.btn_acp_mark_spam));
	}

	@Test
	public void condensedNumberOfPlusAndUnparsableNumbers() {
		// A plus-prefixed number loses its country code and punctuation: "+1 650-253-0000" gives
		// "6502530000"; input without a plus gives "0".
		assertEquals("6502530000", CustomApplicationWrapper.getCondensednumber("+1 650-253-0000"));
		assertEquals("0", CustomApplicationWrapper.getCondensednumber("6502530000"));
	}
}
