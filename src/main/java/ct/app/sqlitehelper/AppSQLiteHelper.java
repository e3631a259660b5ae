/*
 * Creates and migrates the app's SQLite database. onCreate builds five tables: unknown-number call
 * history, contacts, blocked numbers, a list of label names and a number-to-labels map. onUpgrade
 * brings an older schema up to date. The constructor takes its name and version from the caller
 * rather than from the constants declared here, and SQLiteOpenHelper picks which callback runs
 * when the database is first opened. Unique constraints on blocked number, label name and mapped
 * number make a plain insert of a duplicate value violate the constraint.
 */
package ct.app.sqlitehelper;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabase.CursorFactory;
import android.database.sqlite.SQLiteOpenHelper;

import ct.app.objects.ConstObj;

public class AppSQLiteHelper extends SQLiteOpenHelper {
	
	public static final String DATABASE_NAME = "LabelsDb";
	public static final int DATABASE_VERSION = 1;
	Context context;

	/**
	 * Passes all arguments to SQLiteOpenHelper; a version higher than the one stored on the device
	 * makes it call onUpgrade with the stored version as oldVersion.
	 */
	public AppSQLiteHelper(Context context, String name,
			CursorFactory factory, int version) {
		super(context, name, factory, version);
		this.context = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Runs before any table is created because SQLite only lets the encoding be set while the
		// database is still empty.
		db.execSQL("PRAGMA encoding = \"UTF-8\"");
		
		// Keeps both number and original_number for each call and already includes img_link, so
		// the version 1 upgrade check finds the column on a freshly created table.
		db.execSQL("create table if not exists " + ConstObj.TABLE_UNKNOWN_NUMBERS_CALL_HISTORY
				+ " (id integer primary key autoincrement," + "name varchar(100), "
				+ "number varchar(20), " + "original_number varchar(20), "
				+ "operator_name varchar(50), " + "location_name varchar(500), "
				+ "recieved_call_time varchar(50), " + "call_type varchar(10), "
				+ "img_link varchar(1024))");

		db.execSQL("create table if not exists " + ConstObj.TABLE_CONTACTS_LIST + " (id integer primary key autoincrement," + "name varchar(100), "
				+ "number varchar(20))");

		// Because number is unique, each number can appear at most once in the blocked list.
		db.execSQL("create table if not exists " + ConstObj.TABLE_BLOCKED_NUMBERS
				+ " (id integer primary key autoincrement," + "name varchar(100), "
				+ "number varchar(20) unique, " + "block_flag integer(10))");

		// Uses _id as the key column name, the name Android's cursor adapters look for.
		db.execSQL("create table if not exists " + ConstObj.TABLE_LIST_LABLES
				+ "(_id integer primary key autoincrement, name varchar(1024) unique)");

		// Number is unique, so each number has at most one row, and its labels are held together
		// in a single labels string.
		db.execSQL("create table if not exists " + ConstObj.TABLE_MAP_LABLES
				+ "(_id integer primary key autoincrement, name varchar(1024), "
				+ "number varchar(1024) unique, labels varchar(1024))");

	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Switches on oldVersion only, and each case ends in break, so only that case's steps run.
		// For example, stored version 3 runs just the three create-if-not-exists statements under
		// case 3. A stored version of 6 or more falls to default and changes nothing.
		switch (oldVersion) {
		case 1:
			// Adds img_link to a version 1 history table that lacks it; a table made by onCreate
			// above already has the column.
			Cursor history = db.rawQuery("select * from " + ConstObj.TABLE_UNKNOWN_NUMBERS_CALL_HISTORY + " limit 0", null);
			if (history.getColumnIndex("img_link") < 0) {
				db.execSQL("alter table "+ConstObj.TABLE_UNKNOWN_NUMBERS_CALL_HISTORY+" add column img_link varchar(1024)");
			}
			// Closes the cursor before the following schema statements run.
			history.close();
		
			// Uses the same definitions as onCreate so an upgraded database matches a fresh one,
			// and "if not exists" makes the statement do nothing when the table is already there.
			db.execSQL("create table if not exists " + ConstObj.TABLE_BLOCKED_NUMBERS
					+ " (id integer primary key autoincrement," + "name varchar(100), "
					+ "number varchar(20) unique, " + "block_flag integer(10))");

			db.execSQL("create table if not exists " + ConstObj.TABLE_LIST_LABLES
					+ "(_id integer primary key autoincrement, name varchar(1024) unique)");

			db.execSQL("create table if not exists " + ConstObj.TABLE_MAP_LABLES
					+ "(_id integer primary key autoincrement, name varchar(1024), "
					+ "number varchar(1024) unique, labels varchar(1024))");
			break;
		case 2:
			// Cases 2 to 5 run identical statements, and each only creates tables that are
			// missing.
			db.execSQL("create table if not exists " + ConstObj.TABLE_BLOCKED_NUMBERS
					+ " (id integer primary key autoincrement," + "name varchar(100), "
					+ "number varchar(20) unique, " + "block_flag integer(10))");

			db.execSQL("create table if not exists " + ConstObj.TABLE_LIST_LABLES
					+ "(_id integer primary key autoincrement, name varchar(1024) unique)");

			db.execSQL("create table if not exists " + ConstObj.TABLE_MAP_LABLES
					+ "(_id integer primary key autoincrement, name varchar(1024), "
					+ "number varchar(1024) unique, labels varchar(1024))");
			break;
		case 3:
			db.execSQL("create table if not exists " + ConstObj.TABLE_BLOCKED_NUMBERS
					+ " (id integer primary key autoincrement," + "name varchar(100), "
					+ "number varchar(20) unique, " + "block_flag integer(10))");

			db.execSQL("create table if not exists " + ConstObj.TABLE_LIST_LABLES
					+ "(_id integer primary key autoincrement, name varchar(1024) unique)");

			db.execSQL("create table if not exists " + ConstObj.TABLE_MAP_LABLES
					+ "(_id integer primary key autoincrement, name varchar(1024), "
					+ "number varchar(1024) unique, labels varchar(1024))");
			break;
		case 4:
			db.execSQL("create table if not exists " + ConstObj.TABLE_BLOCKED_NUMBERS
					+ " (id integer primary key autoincrement," + "name varchar(100), "
					+ "number varchar(20) unique, " + "block_flag integer(10))");

			db.execSQL("create table if not exists " + ConstObj.TABLE_LIST_LABLES
					+ "(_id integer primary key autoincrement, name varchar(1024) unique)");

			db.execSQL("create table if not exists " + ConstObj.TABLE_MAP_LABLES
					+ "(_id integer primary key autoincrement, name varchar(1024), "
					+ "number varchar(1024) unique, labels varchar(1024))");
			break;
		case 5:
			db.execSQL("create table if not exists " + ConstObj.TABLE_BLOCKED_NUMBERS
					+ " (id integer primary key autoincrement," + "name varchar(100), "
					+ "number varchar(20) unique, " + "block_flag integer(10))");

			db.execSQL("create table if not exists " + ConstObj.TABLE_LIST_LABLES
					+ "(_id integer primary key autoincrement, name varchar(1024) unique)");

			db.execSQL("create table if not exists " + ConstObj.TABLE_MAP_LABLES
					+ "(_id integer primary key autoincrement, name varchar(1024), "
					+ "number varchar(1024) unique, labels varchar(1024))");
			break;
		default:
			break;
		}		
	}
}
