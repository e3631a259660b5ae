/*
 * Answers the app's contacts queries during tests from an in-memory static list. Each contact is a
 * map with the keys _id, display_name, data1 (the number) and email. Queries choose matching rows
 * by URI path. Inserts either append an empty raw contact or fill in the name or number of the raw
 * contact they reference. AppTest clears the list and registers this provider before each test,
 * and tests seed it through add.
 */
package com.alrirel;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The phone's contacts for the tests: phone lookup, contacts, e-mail filter, phones by contact,
 * and inserts of raw contacts with their name and phone rows.
 */
public class FakeContacts extends ContentProvider {
	/**
	 * Position i holds the contact whose _id is i+1; insert uses that to turn a raw contact id
	 * into an index.
	 */
	static final List<Map<String, String>> contacts = new ArrayList<>();

	static void add(String name, String number, String email) {
		Map<String, String> c = new HashMap<>();
		// The id is the size before adding, plus one: the first contact gets "1" and the second
		// "2", matching URIs such as contacts/1.
		c.put("_id", String.valueOf(contacts.size() + 1));
		c.put("display_name", name);
		c.put("data1", number);
		c.put("email", email);
		contacts.add(c);
	}

	static Map<String, String> byNumber(String number) {
		for (Map<String, String> c : contacts) {
			// Exact string comparison, so "+14155550123" does not match "4155550123"; a null
			// number matches nothing, and the first match wins.
			if (number != null && number.equals(c.get("data1"))) {
				return c;
			}
		}
		return null;
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
		String path = uri.getPath();
		// With no projection the cursor offers _id, display_name and data1.
		String[] columns = projection != null ? projection : new String[] { "_id", "display_name", "data1" };
		MatrixCursor cursor = new MatrixCursor(columns);
		for (Map<String, String> c : contacts) {
			boolean match;
			if (path.startsWith("/phone_lookup/")) {
				// The number in the last path segment must equal the stored one exactly; no
				// formatting is removed.
				match = uri.getLastPathSegment().equals(c.get("data1"));
			} else if (path.startsWith("/data/emails/filter/")) {
				match = uri.getLastPathSegment().equals(c.get("email"));
			} else if (path.equals("/data/phones")) {
				// The selection string is not read; only the first argument is compared with the
				// contact's _id.
				match = args[0].equals(c.get("_id"));
			} else if (path.startsWith("/contacts/")) {
				match = uri.getLastPathSegment().equals(c.get("_id"));
			} else {
				// Bare /contacts returns every contact; any other path returns an empty cursor.
				match = path.equals("/contacts");
			}
			if (match) {
				Object[] row = new Object[columns.length];
				for (int i = 0; i < columns.length; i++) {
					// A requested contact_id column is filled from _id; columns with no matching
					// key get null cells.
					row[i] = c.get(columns[i].equals("contact_id") ? "_id" : columns[i]);
				}
				cursor.addRow(row);
			}
		}
		return cursor;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		if (uri.getPath().equals("/raw_contacts")) {
			// Appends an empty contact and returns its id; with two contacts already stored, the
			// result ends in /3.
			add(null, null, null);
			return Uri.withAppendedPath(uri, String.valueOf(contacts.size()));
		}
		// The raw contact id minus one indexes the list, following the id rule in add.
		Map<String, String> c = contacts.get(values.getAsInteger(ContactsContract.Data.RAW_CONTACT_ID) - 1);
		String mime = values.getAsString(ContactsContract.Data.MIMETYPE);
		// A StructuredName row sets display_name; any other mime type is treated as a phone row
		// and writes data1.
		if (ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE.equals(mime)) {
			c.put("display_name", values.getAsString(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME));
		} else {
			c.put("data1", values.getAsString(ContactsContract.CommonDataKinds.Phone.NUMBER));
		}
		return Uri.withAppendedPath(uri, c.get("_id"));
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		// Deletes and updates change nothing and report zero rows.
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		return 0;
	}
}
