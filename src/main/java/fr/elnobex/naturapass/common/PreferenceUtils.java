/*
 * Stores and reads app-wide settings and flags in one private SharedPreferences file, keyed by the
 * string constants declared here. Every save method opens that file, writes one value through an
 * editor and calls commit(), so the value is on disk when the call returns. Every get method reads
 * one key and falls back to the caller's default when the key is absent. The class keeps no state
 * beyond its constants, and each call repeats the same Context-based lookup, so any Context of the
 * app sees the same values.
 */
package fr.elnobex.naturapass.common;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * All members are static and callers never need an instance. The code that writes a value and the
 * code that reads it share these constants, so changing a constant's string value makes data
 * already stored under the old string unreachable.
 */
public class PreferenceUtils {

	/**
	 * This is the name of the one preferences file that every method below opens. Changing it
	 * orphans all values already saved under the old name.
	 */
	private static final String COMMON_PREFERENCE = "common_preference";
	public final static String IS_DISPLAY_TUTS = "IS_DISPLAY_TUTS";

	public final static String GOOGLE_MAP_TYPE = "GOOGLE_MAP_TYPE";
	public final static String MAP_TYPE = "MAP_TYPE";
	public final static String MAP_PARACELING = "MAP_PARACELING";

	public final static String FILTER_DB_CATEGORY_VALUE = "filter_map_category_value";
	public final static String FILTER_DATA_CHANGE = "filter_data_change";

	// -- the filters for publication retrieving
	public static final String TMP_FILTER_CATEGORY_ENABLED = "tmp_filter_category_enabled";
	/**
	 * TMP_DB_FILTER_CATEGORY_VALUE and TMP_FILTER_CATEGORY_VALUE share the string
	 * "tmp_filter_category_value". Both names therefore address the same stored entry, and a write
	 * through either one replaces the value read through the other.
	 */
	public static final String TMP_DB_FILTER_CATEGORY_VALUE = "tmp_filter_category_value";
	public static final String TMP_FILTER_CATEGORY_VALUE = "tmp_filter_category_value";
	public final static String TMP_FILTER_TIME_VALUE = "tmp_filter_time_value";
	public final static String TMP_FILTER_TIME_CUSTOMIZE_VALUE = "tmp_filter_time_customize_value";
	public final static String TMP_FILTER_QUAND = "tmp_filter_quand";
	public final static String TMP_FILTER_VALUE = "tmp_filter_value";
	public final static String TMP_PERSON_FILTER = "tmp_person_filter_value";
	public final static String TMP_GROUP_FILTER = "tmp_group_filter_value";
	public final static String TMP_HUNT_FILTER = "tmp_hunt_filter_value";

	/**
	 * The TMP_ keys use strings prefixed with "tmp_", which differ from the unprefixed keys below,
	 * so the two sets are stored as separate entries.
	 */
	public static final String TMP_MOI_FILTER = "tmp_moi_displayshare";
	public static final String TMP_AMIS_FILTER = "tmp_amis_displayshare";

	public static final String FILTER_CATEGORY_ENABLED = "filter_category_enabled";
	public static final String FILTER_CATEGORY_VALUE = "filter_category_value";
	public final static String FILTER_TIME_VALUE = "filter_time_value";
	public final static String FILTER_TIME_CUSTOMIZE_VALUE = "filter_time_customize_value";
	public final static String FILTER_QUAND = "filter_quand";
	public final static String PERSON_FILTER = "person_filter_value";
	public final static String GROUP_FILTER = "group_filter_value";
	public final static String LIVE_FILTER_VALUE = "live_filter_value";

	public final static String HUNT_FILTER = "hunt_filter_value";
	public final static String ANIMAUX_IDS = "animaux_ids";
	public final static String HABITATS_IDS = "habitats_ids";
	public final static String EQUIPMENT_IDS = "equipment_ids";

	public final static String UPDATE_AMIS = "update_amis_value";

	public static final String MASTER_FILTER = "master_filter";
	public static final String MOI_FILTER = "moi_displayshare";
	public static final String AMIS_FILTER = "amis_displayshare";

	public static final String FILTER_ENABLE = "filter_enable";
	/**
	 * SharedPreferences has no double type, so coordinates under these keys must be stored through
	 * one of the typed methods below. They must then be read back with the matching getter.
	 */
	public static final String LAST_LAT = "Last_Lat";
	public static final String LAST_LNG = "Last_Lng";
	public static final String POINT_LAST_LAT = "Point_Last_Lat";
	public static final String POINT_LAST_LNG = "Point_Last_Lng";
	public static final String DELETE_PUBLICATION_ON_MAP = "delete_publication_on_map";
	public static final String UPDATE_IDENTIFIER = "update_identifier";
	public static final String SHOW_RDV = "show_rdv";
	public static final String PROFILE_REFRESH = "profile_refresh";
	/**
	 * The stored key string ends in "_FCM", unlike the constant's name, so readers and writers
	 * must go through this constant rather than the name text.
	 */
	public static final String IS_REGISTERED_DEVICE = "IS_REGISTERED_DEVICE_FCM";
	public static final String DASHBOARD_INFOS_JSON = "dashboard_infos_json";
	public static final String BLACKLIST_UPDATE = "blacklist_update";
	/**
	 * SHARE_FILTER is "displayshare", a suffix that also appears in the MOI, AMIS and TMP_ share
	 * keys. Each of those is a separate full string, though, and so a separate entry.
	 */
	public static final String SHARE_FILTER = "displayshare";

	public static final String FAVORITE_CREATED = "favorite_created";
	public static final String SAVE_MAP_ITEMS = "save_map_items";
	public static final String REFRESH_INVITER_AMIS = "refresh_inviter_amis";
	public static final String LAST_FILTER_VALUE = "last_filter_value";
	public static final String LAST_LAT_FOR_FAVORITE = "last_lat_for_favorite";
	public static final String LAST_LNG_FOR_FAVORITE = "last_lng_for_favorite";
	public static final String ACTIONBAR_CLICK = "actionbar_click";
	public static final String FRIEND_REQUEST_COUNT = "friend_request_count";
	public static final String NOTIFICATION_COUNT = "notification_count";
	public final static String CHASSE_NOTIFY_COUNT = "CHASSE_NOTIFY_COUNT";
	public static final String ADDRESS_REFRESH = "address_refresh";

	public static final String MEMBER_CHASSE_REFRESH = "member_chasse_refresh";

	public static final String MEMBER_GROUP_REFRESH = "member_group_refresh";

	public static final String DELETED_PUBLICATION_ID = "deleted_publication_id";

	public static final String PUBLICATION_CACHE_NAME = "publication_cache_name";

	public static final String MON_MUR_PUBLICATION_CACHE_NAME = "mon_mur_publication_cache_name";

	public static final String LE_MUR_PUBLICATION_CACHE_NAME = "le_mur_publication_cache_name";
	public final static String CONVERSION_NEW = "conversion_new";
	public final static String CONVERSION_REFRESH = "conversion_refresh";
	public final static String CONVERSION_UPDATED = "conversion_updated";
	public final static String REFRESH_COUNT = "refresh_count";
	public final static String TAB_MUR_SELECTED = "tab_mur_selected";

	public static final String GROUP_NOTIFY_COUNT = "GROUP_NOTIFY_COUNT";
	public static final String DISCUSSION_NOTIFY_COUNT = "DISCUSSION_NOTIFY_COUNT";
	public static final String PUBLICATION_GROUPS_NAME = "publication_group_name";
	public static final String PUBLICATION_GROUPS = "publication_group_ids";
	public static final String PUBLICATION_HUNTS = "publication_hunt_ids";
	public static final String PUBLICATION_PERSONS = "publication_person_ids";

	public static final String HUNT_TYPE_CHANGE = "HUNT_TYPE_CHANGE";
	public static final String OBSER_SELECTED_PARENT = "obser_selected_parent";
	public static final String OBSER_SELECTED_CARD = "obser_selected_card";
	public static final String OBSER_VALUE = "obser_value";

	public static final String ADDED_PUBLICATIONS="added_publications";
	public static final String EDITED_PUBLICATIONS="edited_publications";


	public final static String RUNNING_INBACKGROUND = "running_inbackground";

	public final static String USER_HAS_RECEIVER = "user_has_receiver";

	public final static String NB_PUB_TO_SYNC = "nb_pub_to_sync";
	public final static String NB_TOTALPUB_TO_SYNC = "nb_totalpub_to_sync";

	public final static String UPDATED_PUBLICATION_ID = "updated_publication_id";

	public static final String SAVE_ADS_FILENAME = "save_ads_filename";
	public static final String NB_VIEW_FOR_AD = "nb_view_for_ad_";
	public static final String SHOW_AGENDA_INTERTICE = "show_agenda_intertice_";
	public static final String LOUNGE_ID_SHOW_RESUME = "lounge_id_show_resume";

	public static final String PUBLICATION_PERSONS_FAVORITE = "publication_person_favorite_ids";

	public final static String NEED_TO_SHOW_GAME_FAIR = "need_to_show_game_fair";

	public final static String CONNECTION_COUNTER_TO_SHOW_GAME_FAIR = "connection_counter_to_show_game_fair";

	public final static String SHOW_GEOTAG_ENABLE_OFFER = "show_geotag_enable_offer";

	public final static String SHOW_GAME_FAIR_COUNTER = "show_game_fair_counter";

	public final static String POPUP_DRAW = "popup_draw";
	public final static String POPUP_EMPTY_PUB = "popup_empty_pub";
	public final static String POPUP_MON_MUR = "popup_mon_mur";
	public final static String POPUP_LE_MUR = "popup_le_mur";

	public final static String PARAM_PAPER_ADDED = "param_paper_added";
	public final static String PARAM_ALBUM_CHANGE = "param_album_change";
	public final static String PARAM_WEAPON_ADDED = "param_weapon_added";
	public final static String PARAM_DOG_ADDED = "param_dog_added";

	public final static String ST_PUB_VISIBLE_FRIEND = "st_pub_visible_friend";

	public final static String FAV_CARD_CHANGE = "fav_card_change";
	public final static String FAV_COLOR_CHANGE = "fav_color_change";
	public final static String FAV_LEGENDE_CHANGE = "fav_legende_change";
	public final static String FAV_OBSERVATION_CHANGE = "fav_observation_change";
	public final static String FAV_PARTAGE_CHANGE = "fav_partage_change";
	public final static String HUNT_CITY_CHANGE = "hunt_city_change";
	public final static String PREVIOUS_NOTIFICATION = "previous_notification";
	public static final String FILTER_VALUE = "filter_value";
	/**
	 * The stored string starts with "tmp_" even though the constant name lacks the TMP_ prefix. It
	 * is a separate entry from both TMP_FILTER_VALUE and FILTER_VALUE.
	 */
	public static final String FILTER_SEARCH_VALUE = "tmp_filter_search_value";

	/**
	 * The AGENDA_ and GROUP_ keys mirror the filter keys above under their own prefixes, so
	 * agenda, group and publication filters are saved independently.
	 */
	public static final String AGENDA_FILTER_ENABLE = "agenda_filter_enable";
	public static final String AGENDA_FILTER_CATEGORY_ENABLED = "agenda_filter_category_enabled";
	public static final String AGENDA_FILTER_CATEGORY_VALUE = "agenda_filter_category_value";
	public static final String AGENDA_FILTER_TIME_VALUE = "agenda_filter_time_value";
	public static final String AGENDA_FILTER_TIME_CUSTOMIZE_VALUE = "agenda_filter_time_customize_value";
	public static final String AGENDA_FILTER_QUAND = "agenda_filter_quand";
	public static final String AGENDA_FILTER_SEARCH_VALUE = "agenda_filter_search_value";
	public final static String HUNT_COUNTRY_CHANGE = "hunt_country_change";
	public static final String FILTER_CATEGORY_GROUP_ENABLED = "filter_category_group_enabled";
	public static final String FILTER_CATEGORY_HUNT_ENABLED = "filter_category_hunt_enabled";
	public static final String GROUP_FILTER_ENABLE = "group_filter_enable";
	public static final String GROUP_FILTER_CATEGORY_ENABLED = "group_filter_category_enabled";
	public static final String GROUP_FILTER_CATEGORY_VALUE = "group_filter_category_value";
	public static final String GROUP_FILTER_TIME_VALUE = "group_filter_time_value";
	public static final String GROUP_FILTER_TIME_CUSTOMIZE_VALUE = "group_filter_time_customize_value";
	public static final String GROUP_FILTER_QUAND = "group_filter_quand";
	public static final String GROUP_FILTER_SEARCH_VALUE = "group_filter_search_value";

	public static final String LIVE_MUR_REQUEST_COUNT = "live_mur_request_count";
	public static final String LIVE_DISCUSSION_REQUEST_COUNT = "live_discussion_request_count";


	/**
	 * Writes one string and blocks until commit() has written the file, so calling it on the main
	 * thread stalls the UI for the disk write. A null value removes the key, as
	 * SharedPreferences.Editor defines. The boolean result of commit() is dropped, so the caller
	 * cannot tell whether the write succeeded.
	 */
	public static void saveString(String key, String value, final Context context) {
		final SharedPreferences settings = context.getSharedPreferences(COMMON_PREFERENCE, Context.MODE_PRIVATE);
		final SharedPreferences.Editor editor = settings.edit();
		editor.putString(key, value);
		editor.commit();
	}

	/**
	 * Takes a fresh SharedPreferences handle on each call. It returns def when the key has never
	 * been saved or was removed, and throws ClassCastException if the key holds a non-string
	 * value.
	 */
	public static String getString(String key, String def, final Context context) {
		return context.getSharedPreferences(COMMON_PREFERENCE, Context.MODE_PRIVATE).getString(key, def);
	}

	/**
	 * Uses the same write path as saveString. An int saved here must be read back with getInt,
	 * because getLong or getFloat on the same key throw ClassCastException rather than converting.
	 */
	public static void saveInt(String key, int value, final Context context) {
		final SharedPreferences settings = context.getSharedPreferences(COMMON_PREFERENCE, Context.MODE_PRIVATE);
		final SharedPreferences.Editor editor = settings.edit();
		editor.putInt(key, value);
		editor.commit();
	}

	/**
	 * Returns def only when the key is missing; a stored 0 comes back as 0. With a default of 0,
	 * the caller therefore cannot tell an absent key from a saved zero.
	 */
	public static int getInt(String key, int def, final Context context) {
		return context.getSharedPreferences(COMMON_PREFERENCE, Context.MODE_PRIVATE).getInt(key, def);
	}

	/**
	 * Keeps the full 64-bit value. A millisecond timestamp passed through saveInt would instead
	 * need a cast that drops its high bits.
	 */
	public static void saveLong(String key, long value, final Context context) {
		final SharedPreferences settings = context.getSharedPreferences(COMMON_PREFERENCE, Context.MODE_PRIVATE);
		final SharedPreferences.Editor editor = settings.edit();
		editor.putLong(key, value);
		editor.commit();
	}

	/**
	 * Returns def when the key is absent. An entry written with saveInt under the same key makes
	 * this call throw ClassCastException.
	 */
	public static long getLong(String key, long def, final Context context) {
		return context.getSharedPreferences(COMMON_PREFERENCE, Context.MODE_PRIVATE).getLong(key, def);
	}

	/**
	 * Stores single precision only. A coordinate such as 48.8566123 cast to float keeps about
	 * seven significant digits and loses its last decimal places.
	 */
	public static void saveFloat(String key, float value, final Context context) {
		final SharedPreferences settings = context.getSharedPreferences(COMMON_PREFERENCE, Context.MODE_PRIVATE);
		final SharedPreferences.Editor editor = settings.edit();
		editor.putFloat(key, value);
		editor.commit();
	}

	/**
	 * Returns def when the key is absent, otherwise the float saved by saveFloat.
	 */
	public static float getFloat(String key, float def, final Context context) {
		return context.getSharedPreferences(COMMON_PREFERENCE, Context.MODE_PRIVATE).getFloat(key, def);
	}

	/**
	 * Boolean flags written here must be read back with getBoolean. The write is synchronous, like
	 * every other save method here.
	 */
	public static void saveBoolean(String key, boolean value, final Context context) {
		final SharedPreferences settings = context.getSharedPreferences(COMMON_PREFERENCE, Context.MODE_PRIVATE);
		final SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(key, value);
		editor.commit();
	}

	/**
	 * When a flag was never set, the caller's def decides the answer. Two callers passing
	 * different defaults for the same key can therefore disagree until the first save.
	 */
	public static boolean getBoolean(String key, boolean def, final Context context) {
		return context.getSharedPreferences(COMMON_PREFERENCE, Context.MODE_PRIVATE).getBoolean(key, def);
	}

	/**
	 * Deletes the entry, so later getters return their def argument. Removing an absent key still
	 * commits and leaves the stored values unchanged.
	 */
	public static void remove(String key, final Context context) {
		final SharedPreferences settings = context.getSharedPreferences(COMMON_PREFERENCE, Context.MODE_PRIVATE);
		final SharedPreferences.Editor editor = settings.edit();
		editor.remove(key);
		editor.commit();
	}

}
