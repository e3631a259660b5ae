/*
 * Static helpers for the app's screens. Preferences live in the app's own ".prefs" file, and
 * network checks and HTTP posts pass straight to TalteTiaUtils. Each database method opens its own
 * connection through openDatabase, does one operation and closes it. When the open fails the
 * method does nothing, so reads return empty results. Telephony, location and contact lookups
 * catch failures and return empty strings or null instead. Labels live in two tables: the label
 * names offered in spinners, and one row per number holding its labels joined by commas, which the
 * call receiver shows on an incoming call.
 */
package ct.app.utils;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import com.taltetia.TalteTiaUtils;

import ct.app.objects.ConstObj;
import ct.app.sqlitehelper.AppSQLiteHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * Helpers shared by the screens: preferences, network, device and SIM details, contacts, and
 * the local database (blocked numbers, call history, labels).
 */
public class Utils {

	public static String getSharedPreferencesFileName(Context context) {
		return context.getPackageName() + ".prefs";
	}

	public static void showToast(Context context, String text, int duration) {
		Toast.makeText(context, text, duration).show();
	}

	public static boolean isConnectedToInternet(Context context) {
		return TalteTiaUtils.isConnectedToInternet(context);
	}

	/**
	 * The context is not used. The call forwards unchanged.
	 */
	public static JSONObject getJsonFromURL(Context context, String url, String postData) {
		return TalteTiaUtils.getJsonFromURL(url, postData);
	}

	/**
	 * Returns null when the database cannot be opened.
	 */
	public static SQLiteDatabase openDatabase(Context context) {
		try {
			// Each call builds a new helper and a new writable connection, which the caller must
			// pass to closeDatabase.
			return new AppSQLiteHelper(context, AppSQLiteHelper.DATABASE_NAME, null, AppSQLiteHelper.DATABASE_VERSION).getWritableDatabase();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public static void closeDatabase(SQLiteDatabase db) {
		// Null is accepted, so callers can pass openDatabase's result through without checking it.
		if (db != null && db.isOpen()) {
			db.close();
		}
	}

	// ---------------- device ----------------

	/**
	 * SIM and device details; a value the phone withholds is "".
	 */
	public static HashMap<String, String> getCellInfo(Context context) {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		HashMap<String, String> map = new HashMap<String, String>();
		String device_id = null, operator_name = null, country = null, serial = null;
		// A SecurityException stops the remaining reads but keeps the earlier ones. If getDeviceId
		// throws, the operator and country are kept, and the device id and serial become "".
		try {
			operator_name = tm.getSimOperatorName();
			country = tm.getSimCountryIso();
			device_id = tm.getDeviceId();
			serial = tm.getSimSerialNumber();
		} catch (SecurityException e) {
			e.printStackTrace();
		}
		map.put("device_id", device_id == null ? "" : device_id);
		map.put("sim_operator_name", operator_name == null ? "" : operator_name);
		map.put("sim_operator_country", country == null ? "" : country);
		map.put("sim_serial_number", serial == null ? "" : serial);
		return map;
	}

	/**
	 * The newest last-known fix of any enabled provider, or null.
	 */
	public static Location getCellLastKnownLocation(Context context) {
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		Location best = null;
		try {
			// getProviders(true) lists only enabled providers. Of their fixes, the one with the
			// largest getTime wins.
			for (String provider : lm.getProviders(true)) {
				Location loc = lm.getLastKnownLocation(provider);
				if (loc != null && (best == null || loc.getTime() > best.getTime())) {
					best = loc;
				}
			}
		} catch (SecurityException e) {
			e.printStackTrace();
		}
		return best;
	}

	/**
	 * The place name of the location (locality, else area, else country), or "".
	 */
	public static String getCellLocationName(Context context, Location location) {
		// Without a geocoder backend, or without a location, the result is "" and no lookup is
		// made.
		if (location == null || !Geocoder.isPresent()) {
			return "";
		}
		try {
			// The lookup blocks the calling thread and asks for at most one address.
			List<Address> found = new Geocoder(context).getFromLocation(location.getLatitude(), location.getLongitude(), 1);
			if (found != null && !found.isEmpty()) {
				Address a = found.get(0);
				// The locality is used first, then the admin area, then the country name.
				String name = a.getLocality() != null ? a.getLocality() : a.getAdminArea() != null ? a.getAdminArea() : a.getCountryName();
				return name == null ? "" : name;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}

	public static String getUserPhoneNumber(Context context) {
		try {
			String number = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getLine1Number();
			return number == null ? "" : number;
		} catch (SecurityException e) {
			return "";
		}
	}

	// ---------------- contacts ----------------

	private static Cursor lookupPhone(Context context, String number) {
		try {
			// The number is encoded so that characters such as '+' or '#' stay inside the path
			// segment.
			Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
			return context.getContentResolver().query(uri, new String[] { ContactsContract.PhoneLookup.DISPLAY_NAME }, null, null, null);
		} catch (Exception e) {
			return null;
		}
	}

	public static boolean contactExists(Context context, String number) {
		return getContactName(context, number) != null;
	}

	/**
	 * The display name of the contact with that number, or null when there is none.
	 */
	public static String getContactName(Context context, String number) {
		Cursor cur = lookupPhone(context, number);
		if (cur == null) {
			return null;
		}
		try {
			// When several contacts match, the name from the first row is returned.
			return cur.moveToFirst() ? cur.getString(0) : null;
		} finally {
			cur.close();
		}
	}

	/**
	 * The three inserts go in one batch. The raw contact has no account, and the name and number
	 * rows refer to it through back-reference index 0. A failure is only printed.
	 */
	public static void addToContacts(Context context, String name, String number) {
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		ops.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
				.withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
				.withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null).build());
		ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
				.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
				.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
				.withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, name).build());
		ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
				.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
				.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
				.withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, number)
				.withValue(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE).build());
		try {
			context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// ---------------- blocked numbers and call history ----------------

	/**
	 * The number is unique, so saving it again replaces the earlier row.
	 */
	public static void saveToBlockedCalls(Context context, ContentValues vals) {
		SQLiteDatabase db = openDatabase(context);
		if (db != null) {
			db.insertWithOnConflict(ConstObj.TABLE_BLOCKED_NUMBERS, null, vals, SQLiteDatabase.CONFLICT_REPLACE);
		}
		closeDatabase(db);
	}

	public static ArrayList<HashMap<String, String>> getBlockedNumbersDataFromSQLite(Context context) {
		ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
		SQLiteDatabase db = openDatabase(context);
		if (db != null) {
			// Rows come back in ascending id order, and each map holds its values as strings.
			Cursor cur = db.query(ConstObj.TABLE_BLOCKED_NUMBERS, new String[] { "id", "name", "number" }, null, null, null, null, "id");
			while (cur.moveToNext()) {
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("id", cur.getString(0));
				map.put("name", cur.getString(1));
				map.put("number", cur.getString(2));
				list.add(map);
			}
			cur.close();
		}
		closeDatabase(db);
		return list;
	}

	/**
	 * Rows are deleted by their row id, not by number.
	 */
	public static void delete_from_block_list(Context context, int id) {
		SQLiteDatabase db = openDatabase(context);
		if (db != null) {
			db.delete(ConstObj.TABLE_BLOCKED_NUMBERS, "id = ?", new String[] { String.valueOf(id) });
		}
		closeDatabase(db);
	}

	public static void saveToCallHistory(Context context, ContentValues vals) {
		SQLiteDatabase db = openDatabase(context);
		if (db != null) {
			// This is a plain insert, so each call adds a row even for a number already in the
			// history.
			db.insert(ConstObj.TABLE_UNKNOWN_NUMBERS_CALL_HISTORY, null, vals);
		}
		closeDatabase(db);
	}

	// ---------------- labels ----------------

	/**
	 * The spinner entries: the prompt, every label, then the create-label entry.
	 */
	public static String[] getListOfLabels(Context context) {
		ArrayList<String> items = new ArrayList<String>();
		// The prompt sits at index 0 and the create entry at the end. Labels "A" and "B" give
		// ["Select a label", "A", "B", "-Create your own label-"].
		items.add("Select a label");
		items.addAll(queryColumn(context, ConstObj.TABLE_LIST_LABLES, "name", null, null, "_id"));
		items.add("-Create your own label-");
		return items.toArray(new String[items.size()]);
	}

	/**
	 * Label names are unique: one already stored is kept once. Blank names are skipped.
	 */
	public static void addNewLabels(Context context, List<String> labels) {
		SQLiteDatabase db = openDatabase(context);
		if (db != null) {
			for (String label : labels) {
				if (label != null && label.trim().length() > 0) {
					ContentValues vals = new ContentValues();
					vals.put("name", label.trim());
					// CONFLICT_IGNORE leaves an existing row with the same name untouched.
					db.insertWithOnConflict(ConstObj.TABLE_LIST_LABLES, null, vals, SQLiteDatabase.CONFLICT_IGNORE);
				}
			}
		}
		closeDatabase(db);
	}

	/**
	 * One row per number with the labels joined by ","; saving a number again replaces its row.
	 */
	public static void saveLabels(Context context, String name, String number, List<String> labels) {
		StringBuilder joined = new StringBuilder();
		// ["Work", "Gym"] gives "Work,Gym", and an empty list gives "". The labels are not
		// trimmed.
		for (String label : labels) {
			if (joined.length() > 0) {
				joined.append(',');
			}
			joined.append(label);
		}
		ContentValues vals = new ContentValues();
		vals.put("name", name);
		vals.put("number", number);
		vals.put("labels", joined.toString());
		SQLiteDatabase db = openDatabase(context);
		if (db != null) {
			db.insertWithOnConflict(ConstObj.TABLE_MAP_LABLES, null, vals, SQLiteDatabase.CONFLICT_REPLACE);
		}
		closeDatabase(db);
	}

	public static List<String> getAllNumbersWithLabels(Context context) {
		// Numbers come back in _id order.
		return queryColumn(context, ConstObj.TABLE_MAP_LABLES, "number", null, null, "_id");
	}

	public static String getNameForLabel(Context context, String number) {
		List<String> names = queryColumn(context, ConstObj.TABLE_MAP_LABLES, "name", "number = ?", new String[] { number }, null);
		// "" when the number has no row.
		return names.isEmpty() ? "" : names.get(0);
	}

	/**
	 * The labels saved for the number, or null when it has none.
	 */
	public static String getLabelsStringForLabel(Context context, String number) {
		List<String> labels = queryColumn(context, ConstObj.TABLE_MAP_LABLES, "labels", "number = ?", new String[] { number }, null);
		// Null, not "", marks a number without labels. CallStateReceiver turns it into "".
		return labels.isEmpty() ? null : labels.get(0);
	}

	public static void removeLabelData(Context context, String number) {
		SQLiteDatabase db = openDatabase(context);
		if (db != null) {
			db.delete(ConstObj.TABLE_MAP_LABLES, "number = ?", new String[] { number });
		}
		closeDatabase(db);
	}

	private static List<String> queryColumn(Context context, String table, String column, String where, String[] args, String order) {
		List<String> values = new ArrayList<String>();
		SQLiteDatabase db = openDatabase(context);
		if (db != null) {
			// With null where and args, every row of the table is returned.
			Cursor cur = db.query(table, new String[] { column }, where, args, null, null, order);
			while (cur.moveToNext()) {
				values.add(cur.getString(0));
			}
			cur.close();
		}
		// The connection is closed even when the open failed or no rows were read.
		closeDatabase(db);
		return values;
	}
}
