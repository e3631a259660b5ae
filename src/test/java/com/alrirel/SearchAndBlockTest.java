/*
 * Tests the main menu's navigation, number search against the backend, blocking numbers and the
 * block list. search opens SearchNumberActivity and runs one search; searchAgain reuses the
 * screen. Both return once the search button is enabled, and the tests treat that as the end of
 * the background request. Numbers registered on the backend supply the names, operator and place.
 * prefs stores the searching user's id.
 */
package com.alrirel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import ct.app.objects.ConstObj;
import ct.app.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;

public class SearchAndBlockTest extends AppTest {

	private SearchNumberActivity search(String number) throws Exception {
		SearchNumberActivity screen = start(SearchNumberActivity.class);
		searchAgain(screen, number);
		return screen;
	}

	private void searchAgain(SearchNumberActivity screen, String number) throws Exception {
		type(screen, R.id.etxt_sn_enter_number, number);
		click(screen, R.id.btn_sn_search_number);
		// The wait ends as soon as the search button is enabled; if it was never disabled, the
		// first check already passes.
		waitFor(() -> screen.findViewById(R.id.btn_sn_search_number).isEnabled());
	}

	@Test
	public void mainScreenOpensScreensClosesWelcomeAndFinishesAfterCall() {
		CTMainActivity welcome = start(CTMainActivity.class);
		LauncherMainActivity main = start(LauncherMainActivity.class);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		// Once the main screen starts and the looper idles, the welcome screen is finishing.
		assertTrue(welcome.isFinishing());

		click(main, R.id.btn_lm_search_number);
		assertEquals(SearchNumberActivity.class.getName(), nextStarted(main).getComponent().getClassName());
		click(main, R.id.btn_lm_block_list);
		assertEquals(BlocklistViewActivity.class.getName(), nextStarted(main).getComponent().getClassName());
		click(main, R.id.btn_lm_labels);
		assertEquals(LabelsListViewActivity.class.getName(), nextStarted(main).getComponent().getClassName());

		// This broadcast action makes the main screen finish.
		app.sendBroadcast(new Intent(ConstObj.BR_ACTION_TAG_FINISH_LAUNCHERMAINACTIVITY));
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertTrue(main.isFinishing());
	}

	@Test
	public void searchShowsRegisteredOwnerOrUnknownAndCalls() throws Exception {
		register("Alice Owner", "4155550123", "Example Mobile", "Springfield");
		// The second registration's id becomes the current user, so the search for the first
		// number is made as that user.
		prefs(ConstObj.AP_KEY_APP_USER_ID, register("Bob Searcher", "4155550999", "Other Tel", "Shelbyville"));

		SearchNumberActivity screen = search("4155550123");
		assertTrue(shown(screen, R.id.ll_sn_contact_info_wrapper));
		assertEquals("Alice Owner", text(screen, R.id.txtvw_sn_user_name));
		assertEquals("Example Mobile - Springfield", text(screen, R.id.txtvw_sn_user_loc_opr));
		assertEquals("Call +14155550123", text(screen, R.id.btn_sn_call_number));
		ImageView picture = screen.findViewById(R.id.imgvw_sn_user_image);
		// Waits for the picture to load: a bitmap whose top-left pixel has the given colour value.
		waitFor(() -> picture.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) picture.getDrawable()).getBitmap().getPixel(0, 0) == 0xFF2E7D32);

		click(screen, R.id.btn_sn_call_number);
		Intent call = nextStarted(screen);
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals(Uri.parse("tel:+14155550123"), call.getData());
		click(screen, R.id.btn_sn_save_number);
		Intent save = nextStarted(screen);
		assertEquals(Intent.ACTION_INSERT, save.getAction());
		assertEquals("Alice Owner", save.getStringExtra(ContactsContract.Intents.Insert.NAME));
		// The save intent carries the number as typed, with no +1 prefix, unlike the call button.
		assertEquals("4155550123", save.getStringExtra(ContactsContract.Intents.Insert.PHONE));

		searchAgain(screen, "2125550177");
		// An unregistered number shows "Unknown" and hides the operator and place line.
		assertEquals("Unknown", text(screen, R.id.txtvw_sn_user_name));
		assertFalse(shown(screen, R.id.txtvw_sn_user_loc_opr));
	}

	@Test
	public void searchRejectsEmptyAndShortNumbersAndOfflineSearch() throws Exception {
		// Blank input gives the enter-number toast; seven digits give the valid-number toast;
		// offline gives the connect toast and no results panel.
		SearchNumberActivity screen = search("  ");
		assertEquals("Please enter number.", lastToast());
		searchAgain(screen, "5550123");
		assertEquals("Please enter valid number.", lastToast());
		shadowOf((android.net.ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		searchAgain(screen, "4155550123");
		assertEquals("Please connect to internet to search.", lastToast());
		assertFalse(shown(screen, R.id.ll_sn_contact_info_wrapper));
	}

	@Test
	public void operatorAndLocationJoinOrStandAlone() throws Exception {
		// One user has only an operator, one only a place, and the searcher has neither.
		register("Only Operator", "3125550001", "Example Mobile", "");
		register("Only Place", "3125550002", "", "Springfield");
		prefs(ConstObj.AP_KEY_APP_USER_ID, register("Searcher", "3125550003", "", ""));

		SearchNumberActivity screen = search("3125550001");
		assertEquals("Example Mobile", text(screen, R.id.txtvw_sn_user_loc_opr));
		searchAgain(screen, "3125550002");
		assertEquals("Springfield", text(screen, R.id.txtvw_sn_user_loc_opr));
		assertTrue(shown(screen, R.id.txtvw_sn_user_loc_opr));
		searchAgain(screen, "3125550003");
		// With both operator and place empty, the line is hidden instead of showing an empty text.
		assertFalse(shown(screen, R.id.txtvw_sn_user_loc_opr));
	}

	@Test
	public void contactKeepsItsOwnNameAndGetsServerDetails() throws Exception {
		register("Server Name", "4155550123", "Example Mobile", "Springfield");
		prefs(ConstObj.AP_KEY_APP_USER_ID, register("Searcher", "4155550999", "", ""));
		// A contact with the same number makes the screen show the contact's name, while operator
		// and place still come from the server.
		FakeContacts.add("Ann Contact", "4155550123", null);

		SearchNumberActivity screen = search("4155550123");
		assertEquals("Ann Contact", text(screen, R.id.txtvw_sn_user_name));
		assertEquals("Example Mobile - Springfield", text(screen, R.id.txtvw_sn_user_loc_opr));
		assertEquals("Call +14155550123", text(screen, R.id.btn_sn_call_number));
	}

	@Test
	public void nonEmptyStatusShowsLimitPanelAndNoCountryNoCall() throws Exception {
		// Runs with a blank SIM country and no stored user id; the search shows the limit panel
		// with the registration message instead of results.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("");
		SearchNumberActivity screen = search("4155550123");
		assertTrue(shown(screen, R.id.ll_sn_limit_hit_wrapper));
		assertFalse(shown(screen, R.id.ll_sn_contact_info_wrapper));
		assertEquals("Please register before you search.", text(screen, R.id.txtvw_sn_status));

		click(screen, R.id.btn_sn_call_number);
		// In this state the call button starts nothing.
		assertNull(nextStarted(screen));
	}

	@Test
	public void blockNumberSendsSavesAndReplaces() throws Exception {
		// User id 7 lets the test read the block flag the backend stored for that user.
		prefs(ConstObj.AP_KEY_APP_USER_ID, 7);
		BlockNumberActivity screen = start(BlockNumberActivity.class);
		click(screen, R.id.btn_bn_block_number);
		assertEquals("Please enter number to block.", lastToast());
		// Six digits are rejected as an invalid number.
		type(screen, R.id.etxt_sn_enter_number, "555012");
		click(screen, R.id.btn_bn_block_number);
		assertEquals("Please enter valid number.", lastToast());

		type(screen, R.id.etxt_sn_enter_name, "Pest");
		type(screen, R.id.etxt_sn_enter_number, "4155550123");
		click(screen, R.id.btn_bn_block_number);
		// The status panel appears once the block request has finished.
		waitFor(() -> shown(screen, R.id.ll_sn_status_info_wrapper));
		assertEquals("4155550123 has been blocked.", text(screen, R.id.txtvw_sn_status));
		assertEquals(Integer.valueOf(1), backend.blockFlag(7, "4155550123"));

		// Blocking the same number again with a new name replaces the local row rather than adding
		// a second one.
		type(screen, R.id.etxt_sn_enter_name, "Pest Again");
		click(screen, R.id.btn_bn_block_number);
		waitFor(() -> screen.findViewById(R.id.btn_bn_block_number).isEnabled());
		ArrayList<HashMap<String, String>> rows = Utils.getBlockedNumbersDataFromSQLite(app);
		assertEquals(1, rows.size());
		assertEquals("Pest Again", rows.get(0).get("name"));
		assertEquals("4155550123", rows.get(0).get("number"));
	}

	@Test
	public void chooseContactFillsNameAndNumber() {
		FakeContacts.add("Ann Contact", "4155550123", null);
		BlockNumberActivity screen = start(BlockNumberActivity.class);
		withText(screen.getWindow().getDecorView(), "Choose contact").performClick();
		Intent pick = nextStarted(screen);
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "1")));
		assertEquals("Ann Contact", text(screen, R.id.etxt_sn_enter_name));
		assertEquals("4155550123", text(screen, R.id.etxt_sn_enter_number));
	}

	@Test
	public void blockListShowsDeletesAndReloads() throws Exception {
		prefs(ConstObj.AP_KEY_APP_USER_ID, 7);
		BlocklistViewActivity empty = start(BlocklistViewActivity.class);
		assertTrue(shown(empty, R.id.txtvw_prm_no_blocked_calls));
		assertFalse(shown(empty, R.id.listvw_prm_blocked_calls));

		// Inserts two blocked rows directly through Utils, each with block_flag 1.
		for (String[] row : new String[][] { { "Pest", "4155550123" }, { "Spammer", "4155550124" } }) {
			android.content.ContentValues vals = new android.content.ContentValues();
			vals.put("name", row[0]);
			vals.put("number", row[1]);
			vals.put("block_flag", 1);
			Utils.saveToBlockedCalls(app, vals);
		}
		BlocklistViewActivity screen = start(BlocklistViewActivity.class);
		ListView list = screen.findViewById(R.id.listvw_prm_blocked_calls);
		assertFalse(shown(screen, R.id.txtvw_prm_no_blocked_calls));
		assertEquals(2, list.getAdapter().getCount());
		shadowOf(list).populateItems();
		assertEquals("Spammer", ((android.widget.TextView) list.getChildAt(1).findViewById(R.id.txtvw_ch_item_block_name)).getText().toString());

		// Context item id 1 at position 0 removes the first row locally; the backend flag for that
		// number then drops to 0, so it is awaited.
		screen.onContextItemSelected(new RoboMenuItem(1) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return new AdapterView.AdapterContextMenuInfo(null, 0, 0);
			}
		});
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("4155550124", Utils.getBlockedNumbersDataFromSQLite(app).get(0).get("number"));
		waitFor(() -> Integer.valueOf(0).equals(backend.blockFlag(7, "4155550123")));

		withText(screen.getWindow().getDecorView(), "Block a number").performClick();
		Intent add = nextStarted(screen);
		assertEquals(BlockNumberActivity.class.getName(), add.getComponent().getClassName());
		// Deletes the entry with id 2 behind the screen; after the cancelled result, the reloaded
		// list is empty and the empty-state text shows.
		Utils.delete_from_block_list(app, 2);
		shadowOf(screen).receiveResult(add, Activity.RESULT_CANCELED, null);
		assertTrue(shown(screen, R.id.txtvw_prm_no_blocked_calls));
		assertFalse(shown(screen, R.id.listvw_prm_blocked_calls));
	}
}
