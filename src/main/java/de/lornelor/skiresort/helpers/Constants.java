/*
 * Holds shared keys, limits and timing values for the app. Intent extra keys and SharedPreferences
 * keys live here, so senders and readers use the same string. The two date formatters are single
 * shared instances.
 */
package de.lornelor.skiresort.helpers;

import java.text.SimpleDateFormat;

public class Constants {

	/**
	 * A plain count; nothing in this class ties it to a unit.
	 */
	public static final int MAX_CACHE_SIZE = 10;

	/**
	 * This string has the same dd-MM-…-HH:mm:ss layout that formatter uses.
	 */
	public static final String SIMULATOR_SYNCH_TIMESTAMP = "18-11-2015 15:15:00";

	/**
	 * This flag is not final, so any code can change it while the app runs.
	 */
	public static boolean CREATE_NEW_DATABASE = false;


	/** Keys */
	public static final int REQUEST_EXIT = 18723;

	/**
	 * Keys for Intent extras; sender and receiver must use the same constant, or the extra is read
	 * back as missing.
	 */
	public static final String INTENT_KEY_URL = "url";
	public static final String INTENT_KEY_NUMINDEX = "numIndex";
	public static final String INTENT_LISTTYPE = "listtype";
	public static final String INTENT_BREADCRUMB = "breadcrumb";
	public static final String INTENT_RETURN_BREADCRUMB_FOR_FAV = "rbc4f";
	/**
	 * These numbers are request codes, not extra keys, so each one must differ from the other
	 * request codes used with the same activity.
	 */
	public static final int INTENT_RESULT_FAV_SEARCH = 123;
	public static final int INTENT_RESULT_FAV_BC_SEARCH = 124;


	/**
	 * Changing any of these strings stops the matching extras from being found until both sides
	 * use the new value.
	 */
	public static final String INTENT_KEY_REGION_NAME = "region_name";
	public static final String INTENT_KEY_REGION_ID = "region_id";
	public static final String INTENT_KEY_PLAN_IMAGE_URL = "planUrl";
	public static final String INTENT_KEY_FRAGMENT_IMG_URL = "imgUrl";
	public static final String INTENT_KEY_CALLED_FROM_SPLASH = "CALLED_FROM_SPLASH";
	public static final String INTENT_KEY_IMG_URLS = "imgUrls";
	public static final String INTENT_KEY_INITIAL_IMG_INDEX = "initImgId";
	public static final String INTENT_KEY_LONGEST_DIMENSION = "longestDim";
	public static final String INTENT_KEY_DONT_OPEN_MAIN = "DONT_OPEN_MAIN";

	/**
	 * SharedPreferences keys; FavouriteHelper stores its favourite lists as JSON strings under the
	 * two favs keys.
	 */
	public static final String PREFS_KEY_USER_LANGUAGE = "USER_LANGUAGE";
	public static final String PREFS_KEY_REGION_FAVS = "region_favs";
	public static final String PREFS_KEY_RESORT_FAVS = "resort_favs";
	/**
	 * The key name itself carries a version suffix, so values saved under an older key string are
	 * no longer read after a rename.
	 */
	public static final String PREFS_KEY_LAST_FULL_SYNC = "last_full_sync_v_1_2";
	public static final String PREFS_KEY_LAST_SMALL_SYNC = "last_small_sync_v1_2";
	public static final String PREFS_KEY_SPONSOR_ACTIVE = "SPONSOR_ACTIVE_V_1_30";
	public static final String PREFS_KEY_SPONSOR_UPDATE_TIMESTAMP = "SPONSOR_TS";
	public static final String PREFS_KEY_SPONSOR_LAST_SPLASH_TIMESTAMP = "LAST_SPLASH_TIMESTAMP";

	/**
	 * These keys hold a count of shown hints and the time of the last hint.
	 */
	public static final String PREFS_NR_SYNC_HINTS_SHOWN = "SYNC_NR_HINTS";
	public static final String PREFS_NR_SYNC_LAST_HINT_TIMESTAMP = "SYNC_LAST_TS";

	/**
	 * The two-digit yy pattern writes 2-digit years, so a formatted date carries no century.
	 */
	public static final SimpleDateFormat formatter = new SimpleDateFormat("dd-MM-yy HH:mm:ss");
	/**
	 * Unlike formatter, this one uses a four-digit year first and a 24-hour clock.
	 */
	public static final SimpleDateFormat sponsorFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	/** after which time (in seconds) should a full resort data reload be scheduled */
	public static final long RESORT_DATA_VALID_TIME = 60L * 30L;

	/** 60 days in seconds */
	public static final long TIME_BETWEEN_SYNCS = 60L * 60L * 24L * 60L;

	/** Two hours in seconds */
	public static final long TIME_BETWEEN_SYNC_HINTS = 60L * 60L * 2L;

	/** One hour in seconds */
	public static final long TIME_BETWEEN_SMALL_SYNCS = 60L * 60L * 1L;

	/** minimum milliseconds needed between displaying sponsor splashes (=3 min). */
	public static final long MIN_TIME_BETWEEN_SPONSOR_SPLASHES = 3L * 60L * 1000L;

	/** max number of region favourites*/
	public static final int MAX_REGION_FAVOURITES = 20;

	/** max number of resort favourites*/
	public static final int MAX_RESORT_FAVOURITES = 20;

	/** name of the image cache directory */
	public static final String IMAGE_CACHE_DIR = "images";
}
