/*
 * Tests the label screens: the list of labelled numbers, the spinner picker that collects tag
 * buttons and saves labels per number, the create-label screen, and filling a contact in from the
 * address book. choose selects a spinner entry by its text, and tags reads the button texts in a
 * container. Saved labels are read back through Utils. The picker's current tags live in the
 * static ConstObj.list_of_labels, which AppTest clears before each test.
 */
package com.alrirel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.ContextMenu;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import ct.app.objects.ConstObj;
import ct.app.utils.Utils;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

public class LabelsTest extends AppTest {

	/**
	 * Finds the first entry equal to the label, selects it, then idles so the selection listener
	 * runs; an absent entry fails the test rather than selecting nothing.
	 */
	private static void choose(LabelSelectActivity screen, String label) {
		Spinner spinner = screen.findViewById(R.id.spinner_labels);
		for (int i = 0; i < spinner.getCount(); i++) {
			if (label.equals(spinner.getItemAtPosition(i))) {
				spinner.setSelection(i);
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		throw new AssertionError("no spinner entry " + label);
	}

	/**
	 * Casts every child to Button and returns the texts in layout order.
	 */
	private static String[] tags(Activity screen, int container) {
		LinearLayout tags = screen.findViewById(container);
		String[] texts = new String[tags.getChildCount()];
		for (int i = 0; i < texts.length; i++) {
			texts[i] = ((Button) tags.getChildAt(i)).getText().toString();
		}
		return texts;
	}

	@Test
	public void labelsListShowsDeletesAndAdds() {
		LabelsListViewActivity empty = start(LabelsListViewActivity.class);
		// With no saved labels, the empty-state text shows and the list stays hidden.
		assertTrue(shown(empty, R.id.txtvw_no_labels));
		assertFalse(shown(empty, R.id.listvw_labels));

		Utils.saveLabels(app, "Ann Contact", "4155550123", Arrays.asList("Friend", "Family"));
		Utils.saveLabels(app, "Bo Contact", "4155550124", Arrays.asList("Acquaintance"));
		LabelsListViewActivity screen = start(LabelsListViewActivity.class);
		ListView list = screen.findViewById(R.id.listvw_labels);
		// Populating creates the row views, so getChildAt can reach them.
		shadowOf(list).populateItems();
		assertFalse(shown(screen, R.id.txtvw_no_labels));
		assertEquals("Ann Contact", ((TextView) list.getChildAt(0).findViewById(R.id.txtvw_ch_item_label_name)).getText().toString());
		assertEquals("4155550123", ((TextView) list.getChildAt(0).findViewById(R.id.txtvw_ch_item_label_number)).getText().toString());
		// The labels are joined with a comma and no space.
		assertEquals("Label(s) : Friend,Family", ((TextView) list.getChildAt(0).findViewById(R.id.txtvw_ch_item_labels_list)).getText().toString());

		// Context item id 1 at position 0 deletes the first row, leaving only the second contact's
		// number.
		screen.onContextItemSelected(new RoboMenuItem(1) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return new AdapterView.AdapterContextMenuInfo(null, 0, 0);
			}
		});
		assertEquals(Arrays.asList("4155550124"), Utils.getAllNumbersWithLabels(app));
		// After deleting, the screen finishes and starts itself again to reload the list.
		assertTrue(screen.isFinishing());
		assertEquals(LabelsListViewActivity.class.getName(), nextStarted(screen).getComponent().getClassName());

		withText(screen.getWindow().getDecorView(), "Add").performClick();
		assertEquals(LabelSelectActivity.class.getName(), nextStarted(screen).getComponent().getClassName());
	}

	@Test
	public void labelSelectTagsCreatesAndSaves() {
		// The controller is kept so the test can pause and resume this same screen after the
		// create-label screen closes.
		ActivityController<LabelSelectActivity> controller = Robolectric.buildActivity(LabelSelectActivity.class).setup();
		LabelSelectActivity screen = controller.get();
		choose(screen, "Family");
		choose(screen, "Friend");
		choose(screen, "Family");
		// Choosing Family a second time adds no new tag; the tags keep the order of their first
		// selection.
		assertArrayEquals(new String[] { "Family", "Friend" }, tags(screen, R.id.ll_btns_container));
		((LinearLayout) screen.findViewById(R.id.ll_btns_container)).getChildAt(0).performClick();
		assertArrayEquals(new String[] { "Friend" }, tags(screen, R.id.ll_btns_container));
		// Clicking a tag removes it from the screen and from the static list.
		assertEquals(Arrays.asList("Friend"), ConstObj.list_of_labels);

		// The create entry opens LabelActivity instead of adding a tag.
		choose(screen, "-Create your own label-");
		Intent create = nextStarted(screen);
		assertEquals(LabelActivity.class.getName(), create.getComponent().getClassName());
		LabelActivity creator = start(LabelActivity.class, create);
		type(creator, R.id.et_label_text, "Work");
		click(creator, R.id.btn_label_done);
		assertTrue(creator.isFinishing());
		// Pause and resume make the screen reload, so the new label shows in the spinner and is
		// added as a tag.
		controller.pause().resume();
		assertEquals("Work", ((Spinner) screen.findViewById(R.id.spinner_labels)).getItemAtPosition(4));
		assertArrayEquals(new String[] { "Friend", "Work" }, tags(screen, R.id.ll_btns_container));

		type(screen, R.id.etxt_sn_enter_name, "Ann Contact");
		type(screen, R.id.etxt_sn_enter_number, "4155550123");
		click(screen, R.id.btn_ls_done);
		assertEquals("Ann Contact", Utils.getContactName(app, "4155550123"));
		// The saved tags are stored as one comma-joined string for the number.
		assertEquals("Friend,Work", Utils.getLabelsStringForLabel(app, "4155550123"));
		assertEquals("Labels saved", lastToast());
		assertEquals(LabelsListViewActivity.class.getName(), nextStarted(screen).getComponent().getClassName());

		withText(screen.getWindow().getDecorView(), "Cancel").performClick();
		assertEquals(LabelsListViewActivity.class.getName(), nextStarted(screen).getComponent().getClassName());
	}

	@Test
	public void defaultLabelsOnceSpinnerEndsAndSecondSaveReplaces() {
		// The first start puts in the default labels; the second start must not add them again, so
		// the count is still five.
		start(LabelSelectActivity.class);
		LabelSelectActivity screen = start(LabelSelectActivity.class);
		Spinner spinner = screen.findViewById(R.id.spinner_labels);
		assertEquals(5, spinner.getCount());
		assertEquals("Select a label", spinner.getItemAtPosition(0));
		assertEquals("-Create your own label-", spinner.getItemAtPosition(4));
		// The three entries between the prompt and the create entry are all different.
		assertEquals(3, Arrays.asList(Utils.getListOfLabels(app)).subList(1, 4).stream().distinct().count());

		// The contact exists beforehand, so saving must not insert another one; the size stays 1.
		FakeContacts.add("Ann Contact", "4155550123", null);
		type(screen, R.id.etxt_sn_enter_name, "Ann Contact");
		type(screen, R.id.etxt_sn_enter_number, "4155550123");
		choose(screen, "Friend");
		click(screen, R.id.btn_ls_done);
		((LinearLayout) screen.findViewById(R.id.ll_btns_container)).getChildAt(0).performClick();
		choose(screen, "Family");
		click(screen, R.id.btn_ls_done);
		assertEquals(Arrays.asList("4155550123"), Utils.getAllNumbersWithLabels(app));
		assertEquals("Family", Utils.getLabelsStringForLabel(app, "4155550123"));
		assertEquals(1, FakeContacts.contacts.size());
	}

	@Test
	public void chooseContactKeepsDigitsAndPlusAndLocksFields() {
		FakeContacts.add("Ann Contact", "+1 (415) 555-0123", null);
		// Started with name and number extras, the screen locks the number field.
		LabelSelectActivity screen = start(LabelSelectActivity.class, new Intent().putExtra("name", "Caller").putExtra("number", "2125550100"));
		assertFalse(screen.findViewById(R.id.etxt_sn_enter_number).isEnabled());

		LabelSelectActivity picker = start(LabelSelectActivity.class);
		click(picker, R.id.btn_ls_label_number_from_address_book);
		// A cancelled pick leaves the fields editable and the address-book button visible.
		shadowOf(picker).receiveResult(nextStarted(picker), Activity.RESULT_CANCELED, null);
		assertTrue(picker.findViewById(R.id.etxt_sn_enter_name).isEnabled());
		assertTrue(shown(picker, R.id.btn_ls_label_number_from_address_book));
		click(picker, R.id.btn_ls_label_number_from_address_book);
		Intent pick = nextStarted(picker);
		// Picks contact 1; its number "+1 (415) 555-0123" is shown as "+14155550123", keeping only
		// digits and the plus sign.
		shadowOf(picker).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "1")));
		assertEquals("Ann Contact", text(picker, R.id.etxt_sn_enter_name));
		assertEquals("+14155550123", text(picker, R.id.etxt_sn_enter_number));
		// After a successful pick, the address-book button is hidden.
		assertFalse(shown(picker, R.id.btn_ls_label_number_from_address_book));
	}

	@Test
	public void createLabelsAddsTagsAndSavesWithEmptyBox() {
		// A label already in the static list, to check that new ones are added after it.
		ConstObj.list_of_labels.add("Friend");
		LabelActivity screen = start(LabelActivity.class);
		type(screen, R.id.et_label_text, "Gym");
		// Clicking the display text turns the typed text into a tag and clears the box.
		click(screen, R.id.txt_label_disp);
		type(screen, R.id.et_label_text, "Landlord");
		click(screen, R.id.txt_label_disp);
		((LinearLayout) screen.findViewById(R.id.ll_label_labels_container)).getChildAt(1).performClick();
		assertArrayEquals(new String[] { "Gym" }, tags(screen, R.id.ll_label_labels_container));
		assertEquals("", text(screen, R.id.et_label_text));

		click(screen, R.id.btn_label_done);
		// Done with an empty box still toasts, but it also finishes and saves the existing tags.
		assertEquals("Please enter label.", lastToast());
		assertTrue(screen.isFinishing());
		assertTrue(Arrays.asList(Utils.getListOfLabels(app)).contains("Gym"));
		assertFalse(Arrays.asList(Utils.getListOfLabels(app)).contains("Landlord"));
		assertEquals(Arrays.asList("Friend", "Gym"), ConstObj.list_of_labels);
		// Creating labels attaches none to a number.
		assertNull(Utils.getLabelsStringForLabel(app, "4155550123"));
	}
}
