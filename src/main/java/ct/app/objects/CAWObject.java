/*
 * Holds the details of one call in static fields shared across the process: a lazily created
 * CustomApplicationWrapper, an unknown-call flag, the caller's number, name, operator, location
 * and image link, labels and a spam flag. Values stay until they are overwritten, so anything not
 * set for a new call keeps the previous call's value.
 */
package ct.app.objects;

import com.alrirel.CustomApplicationWrapper;

public class CAWObject {

	private static CustomApplicationWrapper cawObj = null;
	private static boolean unknown_call;
	private static String number = "";
	private static String name = "";
	private static String operator = "";
	private static String location = "";
	private static String imgLink = "";
	private static String labels;
	private static int is_spam = 0;
	
	/**
	 * Returns null until setCAWObj has run at least once.
	 */
	public static CustomApplicationWrapper getCAWObj() {
		return cawObj;
	}

	/**
	 * Creates the wrapper only when none is held, so repeated calls keep the same instance.
	 */
	public static void setCAWObj() {
		if(cawObj == null)
			cawObj = new CustomApplicationWrapper();
	}

	public static boolean getUnknownCallFlag() {
		return unknown_call;
	}

	public static void setUnknownCallFlag(boolean ucFlag) {
		CAWObject.unknown_call = ucFlag;
	}

	/**
	 * Each string getter maps a stored null to "", so callers get a non-null string even after a
	 * setter was passed null.
	 */
	public static String getNumber() {
		return number == null?"":number;
	}

	public static void setNumber(String nmbr) {
		CAWObject.number = nmbr;
	}
	
	public static String getName() {
		return name == null?"":name;
	}

	public static void setName(String nm) {
		CAWObject.name = nm;
	}

	public static String getOperator() {
		return operator==null?"":operator;
	}

	public static void setOperator(String oprtr) {
		CAWObject.operator = oprtr;
	}
	
	public static String getLocation() {
		return location == null?"":location;
	}

	public static void setLocation(String loc) {
		CAWObject.location = loc;
	}

	public static String getImgLink() {
		return imgLink == null?"":imgLink;
	}

	public static void setImgLink(String imgLink) {
		CAWObject.imgLink = imgLink;
	}

	/**
	 * Holds 0 until setSpamFlag is called.
	 */
	public static int getSpamFlag() {
		return is_spam;
	}

	public static void setSpamFlag(int is_spam) {
		CAWObject.is_spam = is_spam;
	}

	public static void setLabels(String labels) {
		CAWObject.labels = labels;
	}

}
