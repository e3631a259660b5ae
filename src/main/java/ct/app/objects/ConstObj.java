package ct.app.objects;

import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.util.ArrayList;
import java.util.Locale;
import java.util.TreeMap;

/**
 * App-wide constants: preference keys with their defaults, broadcast actions, table names, the
 * country lists and the shared list of chosen labels.
 */
public class ConstObj {

	// shared preference keys
	public static final String AP_KEY_APP_USER_ID = "app_user_id";
	public static final String AP_KEY_COUNTRY_CODE = "country_code";
	public static final String AP_KEY_COUNTRY_NAME = "country_name";
	public static final String AP_KEY_EMAIL_ID = "email_id";
	public static final String AP_KEY_FB_ACCESS_TOKEN = "fb_access_token";
	public static final String AP_KEY_FB_USER_ID = "fb_user_id";
	public static final String AP_KEY_IS_USER_REGISTERED = "is_user_registered";
	public static final String AP_KEY_PHONE_NUMBER = "phone_number";
	public static final String AP_KEY_USER_NAME = "user_name";

	// shared preference default values
	public static final int DV_APP_USER_ID = 0;
	/**
	 * 0 means no country code is stored.
	 */
	public static final int DV_COUNTRY_CODE = 0;
	public static final boolean DV_IS_USER_REGISTERED = false;
	public static final String DV_PHONE_NUMBER = "";

	// broadcast actions
	public static final String BR_ACTION_TAG_FINISH_CTMAINACTIVITY = "com.alrirel.FINISH_CTMAINACTIVITY";
	/**
	 * LauncherMainActivity registers for this action and closes itself when it arrives.
	 */
	public static final String BR_ACTION_TAG_FINISH_LAUNCHERMAINACTIVITY = "com.alrirel.FINISH_LAUNCHERMAINACTIVITY";

	// permissions asked of the sign-in service
	public static final String[] FB_USER_PERMISSIONS = { "email" };

	// table names
	public static final String TABLE_UNKNOWN_NUMBERS_CALL_HISTORY = "unknown_numbers_call_history";
	public static final String TABLE_CONTACTS_LIST = "contacts_list";
	public static final String TABLE_BLOCKED_NUMBERS = "blocked_numbers";
	public static final String TABLE_LIST_LABLES = "list_labels";
	public static final String TABLE_MAP_LABLES = "map_labels";

	// labels chosen on the label select screen
	public static ArrayList<String> list_of_labels = new ArrayList<String>();

	// Parallel arrays of every region that libphonenumber knows, sorted by the English country
	// name: index i names the same country in all three.
	public static final String[] COUNTRY_NAMES;
	public static final int[] COUNTRY_CODES;
	public static final String[] COUNTRY_ABBRV;

	static {
		PhoneNumberUtil util = PhoneNumberUtil.getInstance();
		// The TreeMap sorts by name with String.compareTo, so the sort is case-sensitive.
		TreeMap<String, String> by_name = new TreeMap<String, String>();
		for (String region : util.getSupportedRegions()) {
			// Regions with the same English name keep only the last region seen.
			by_name.put(new Locale("", region).getDisplayCountry(Locale.ENGLISH), region);
		}
		COUNTRY_NAMES = new String[by_name.size()];
		COUNTRY_CODES = new int[by_name.size()];
		COUNTRY_ABBRV = new String[by_name.size()];
		int i = 0;
		for (String name : by_name.keySet()) {
			COUNTRY_NAMES[i] = name;
			COUNTRY_ABBRV[i] = by_name.get(name).toUpperCase(Locale.US);
			// The calling code of the region, for example "US" gives 1 and "IN" gives 91.
			COUNTRY_CODES[i] = util.getCountryCodeForRegion(by_name.get(name));
			i++;
		}
	}
}
