/*
 * Keeps the app's small pieces of persistent state in two private SharedPreferences files. The
 * settings file holds the signed-in user's identity, profile fields, login options and many
 * boolean flags, while the temp_values file holds only a notification post id and an updated group
 * id. Every method is static, opens its file by name through the given Context on each call, and
 * either reads one key or writes it with commit(), so a getter sees a value as soon as its setter
 * returns. Setters and getters are tied only by a shared key string, so a key renamed on one side
 * silently makes the other side fall back to its default. Defaults differ from key to key: the
 * text "null", a real null, "", "0", false, 0 or 3.
 */
package fr.elnobex.naturapass.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;

/**
 * Has no instance state, and the Context argument is used only to reach the two preference files,
 * so any Context of the app reaches the same data.
 */
public class PreferenceManager {

    /**
     * Name of the preference file that holds every key except the two temporary values; every
     * reader and writer of a key must use the same file name.
     */
    private static final String SETTINGS_REF = "settings";
    /**
     * Name of a second preference file kept apart from SETTINGS_REF, used only by the
     * comment-notification post id and the updated group id accessors.
     */
    private static final String TEMP_REF = "temp_values";


    /**
     * Writes under "UserId", which getUserId and getIntegerUserId both read. commit() writes to
     * disk before returning, but its boolean result is ignored, so a failed write goes unnoticed
     * here.
     */
    public static void setUserId(String id, Context context) {
        // Mode 0 is Context.MODE_PRIVATE; every accessor in this class passes the same mode for
        // the same file.
        SharedPreferences preferences = context.getSharedPreferences(SETTINGS_REF, 0);
        preferences.edit().putString("UserId", id).commit();
    }


    /**
     * Returns false until setAppOpened(true) has been called, because false is the default for a
     * missing "AppOpen" key.
     */
    public static boolean getAppOpened(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(SETTINGS_REF, 0);
        return preferences.getBoolean("AppOpen", false);
    }

    public static void setAppOpened(boolean val, Context context) {
        SharedPreferences preferences = context.getSharedPreferences(SETTINGS_REF, 0);
        preferences.edit().putBoolean("AppOpen", val).commit();
    }


    /**
     * Returns the four-letter text "null", not a null reference, when no id was stored, so callers
     * must compare against that string. getIntegerUserId maps this case to 0.
     */
    public static String getUserId(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(SETTINGS_REF, 0);
        return preferences.getString("UserId", "null");
    }

    public static void setSessionID(String id, Context context) {
        SharedPreferences preferences = context.getSharedPreferences(SETTINGS_REF, 0);
        preferences.edit().putString("SessionID", id).commit();
    }

    /**
     * Unlike most string getters here, a missing session id comes back as a real null, so callers
     * need a null check rather than a "null" string test.
     */
    public static String getSessionID(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(SETTINGS_REF, 0);
        return preferences.getString("SessionID", null);
    }

    public static void setUserTag(String data, Context context) {
        SharedPreferences prefer = context.getSharedPreferences(SETTINGS_REF, 0);
        prefer.edit().putString("UserTag", data).commit();
    }

    /**
     * Reads the value written by setUserTag, whose method name is capitalised differently, and
     * returns "0" when nothing is stored.
     */
    public static String getUsertag(Context context) {
        SharedPreferences prefer = context.getSharedPreferences(SETTINGS_REF, 0);
        return prefer.getString("UserTag", "0");
    }

    public static void setFirstName(String firstName, Context context) {
        SharedPreferences preferences = context.getSharedPreferences(SETTINGS_REF, 0);
        preferences.edit().putString("FirstName", firstName).commit();
    }

    public static String getFirstName(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(SETTINGS_REF, 0);
        return preferences.getString("FirstName", "null");
    }

    public static void setLastName(String lastName, Context context) {
        SharedPreferences preferences = context.getSharedPreferences(SETTINGS_REF, 0);
        preferences.edit().putString("LastName", lastName).commit();
    }

    public static String getLastName(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(SETTINGS_REF, 0);
        return preferences.getString("LastName", "null");
    }

    public static void setEmail(String email, Context context) {
        SharedPreferences preferences = context.getSharedPreferences(SETTINGS_REF, 0);
        preferences.edit().putString("Email", email).commit();
    }

    public static String getEmail(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(SETTINGS_REF, 0);
        return preferences.getString("Email", "null");
    }


    /**
     * Stored under the lower-case key "photo"; getProfilePhoto must keep the same key.
     */
    public static void setProfilePhoto(String Photo, Context context) {
        SharedPreferences preferences = context.getSharedPreferences(SETTINGS_REF, 0);
        preferences.edit().putString("photo", Photo).commit();
    }

    public static String getProfilePhoto(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(SETTINGS_REF, 0);
        return preferences.getString("photo", "null");
    }


    public static void setBirthday(String birthday, Context context) {
        SharedPreferences preferences = context.getSharedPreferences(SETTINGS_REF, 0);
        preferences.edit().putString("birthday", birthday).commit();
    }

    public static String getBirthday(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(SETTINGS_REF, 0);
        return preferences.getString("birthday", "null");
    }


    public static void setZipcode(String zipcode, Context context) {
        SharedPreferences preferences = context.getSharedPreferences(SETTINGS_REF, 0);
        preferences.edit().putString("zipcode", zipcode).commit();
    }

    public static String getZipcode(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(SETTINGS_REF, 0);
        return preferences.getString("zipcode", "null");
    }

    public static void setCourtesy(String courtesy, Context context) {
        SharedPreferences preferences = context.getSharedPreferences(SETTINGS_REF, 0);
        preferences.edit().putString("courtesy", courtesy).commit();
    }

    public static String getCourtesy(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(SETTINGS_REF, 0);
        return preferences.getString("courtesy", "null");
    }

    public static void setPublicationSettingShareOption(String option, Context context) {
        SharedPreferences preferences = context.getSharedPreferences(SETTINGS_REF, 0);
        preferences.edit().putString("pubshare", option).commit();
    }

    /**
     * Returns an empty string, not "null", when no option was set, so an emptiness check detects
     * the unset case here but a "null" comparison does not.
     */
    public static String getPublicationSettingShareOption(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(SETTINGS_REF, 0);
        return preferences.getString("pubshare", "");
    }


    public static void setgroupOption(String groupOption, Context context) {
        SharedPreferences preferences = context.getSharedPreferences(SETTINGS_REF, 0);
        preferences.edit().putString("group", groupOption).commit();
    }

    /**
     * Defaults to the text "null", like the profile getters; otherwise it returns whatever string
     * setgroupOption last stored.
     */
    public static String getgroupOption(Context context) {
        SharedPreferences preferances = context.getSharedPreferences(SETTINGS_REF, 0);
        return preferances.getString("group", "null");
    }


    /**
     * The flag stays at its last written value until a caller writes it again. Nothing here clears
     * it, so reading it through isPostMessageAdded does not reset it.
     */
    public static void setPostMessageAdded(boolean value, Context context) {
        SharedPreferences preferences = context.getSharedPreferences(SETTINGS_REF, 0);
        preferences.edit().putBoolean("message", value).commit();
    }

    public static boolean isPostMessageAdded(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(SETTINGS_REF, 0);
        return preferences.getBoolean("message", false);
    }

    /**
     * Uses its own key "message_edited", so it is independent of the "message" flag above.
     */
    public static void setPostMessageEdited(boolean value, Context context) {
        SharedPreferences preferences = context.getSharedPreferences(SETTINGS_REF, 0);
        preferences.edit().putBoolean("message_edited", value).commit();
    }

    public static boolean isPostMessageEdited(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(SETTINGS_REF, 0);
        return preferences.getBoolean("message_edited", false);
    }

    public static void setLoginUserName(String username, Context context) {
        SharedPreferences preferences = context.getSharedPreferences(SETTINGS_REF, 0);
        preferences.edit().putString("username", username).commit();
    }

    public static String getLoginUserName(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(SETTINGS_REF, 0);
        return preferences.getString("username", "null");
    }

    /**
     * Stored as given under "password" in the same settings file as the user name;
     * getLoginPassword returns the text "null" when nothing is stored.
     */
    public static void setLoginPassword(String password, Context context) {
        SharedPreferences preferences = context.getSharedPreferences(SETTINGS_REF, 0);
        preferences.edit().putString("password", password).commit();
    }

    public static String getLoginPassword(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(SETTINGS_REF, 0);
        return preferences.getString("password", "null");
    }


    public static void setWithOutID(String id, Context context) {
        SharedPreferences preferences = context.getSharedPreferences(SETTINGS_REF, 0);
        preferences.edit().putString("withoutid", id).commit();
    }

    /**
     * Returns an empty string when unset, matching getWithOutName, so the two values can be
     * checked the same way.
     */
    public static String getWithOutID(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(SETTINGS_REF, 0);
        return preferences.getString("withoutid", "");
    }

    public static void setWithOutName(String name, Context context) {
        SharedPreferences preferences = context.getSharedPreferences(SETTINGS_REF, 0);
        preferences.edit().putString("withoutname", name).commit();
    }

    public static String getWithOutName(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(SETTINGS_REF, 0);
        return preferences.getString("withoutname", "");
    }


    public static void setParticipated(boolean status, Context context) {
        SharedPreferences preferences = context.getSharedPreferences(SETTINGS_REF, 0);
        preferences.edit().putBoolean("participated", status).commit();
    }

    public static boolean isParticipated(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(SETTINGS_REF, 0);
        return preferences.getBoolean("participated", false);
    }

    /**
     * Key "participated_updated" is separate from "participated", so the two flags change
     * independently.
     */
    public static void setSubscriberParticipationUpdated(boolean status, Context context) {
        SharedPreferences preferences = context.getSharedPreferences(SETTINGS_REF, 0);
        preferences.edit().putBoolean("participated_updated", status).commit();
    }

    public static boolean isSubscriberParticipationUpdated(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(SETTINGS_REF, 0);
        return preferences.getBoolean("participated_updated", false);
    }

    public static void setLoungeCreated(boolean created, Context context) {
        SharedPreferences preferences = context.getSharedPreferences(SETTINGS_REF, 0);
        preferences.edit().putBoolean("lounge_created", created).commit();
    }

    public static boolean isLoungeCreated(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(SETTINGS_REF, 0);
        return preferences.getBoolean("lounge_created", false);
    }

    /**
     * The parameter is named created, but it writes the "lounge_updated" key, which is distinct
     * from the "lounge_created" key of setLoungeCreated.
     */
    public static void setLoungeUpdated(boolean created, Context context) {
        SharedPreferences preferences = context.getSharedPreferences(SETTINGS_REF, 0);
        preferences.edit().putBoolean("lounge_updated", created).commit();
    }

    public static boolean isLoungeUpdated(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(SETTINGS_REF, 0);
        return preferences.getBoolean("lounge_updated", false);
    }

    public static void setCommentAddedInMembres(boolean value, Context context) {
        SharedPreferences preferences = context.getSharedPreferences(SETTINGS_REF, 0);
        preferences.edit().putBoolean("from_comment_view", value).commit();
    }

    public static boolean isCommentAddedInMembres(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(SETTINGS_REF, 0);
        return preferences.getBoolean("from_comment_view", false);
    }


    /**
     * A null token is still passed to putString, which treats null as removing the key, so
     * getDeviceToken then falls back to the Firebase token.
     */
    public static void setDeviceToken(String token, Context context) {
        SharedPreferences preferences = context.getSharedPreferences(SETTINGS_REF, 0);
        preferences.edit().putString("fcm_devicetoken", token).commit();
        // String.valueOf makes the log line print "null" for a null token instead of passing a
        // null message to Log.d.
        Log.d("FCM set device token", String.valueOf(token));
    }

    /**
     * Gives precedence to a token saved by setDeviceToken, and returns the Firebase token fetched
     * on this call only when "fcm_devicetoken" is absent. Example: with "abc" stored and Firebase
     * reporting "xyz", the result is "abc". With nothing stored, it is "xyz", or null if Firebase
     * had no token or threw.
     */
    public static String getDeviceToken(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(SETTINGS_REF, 0);
        // Starts as null so that, if the Firebase call throws, the fallback for a missing stored
        // token is null.
        String refreshedToken = null;
        try {
            // Fetched first because getString needs its fallback value up front, so this call runs
            // every time, whether or not a token is stored.
            refreshedToken = FirebaseInstanceId.getInstance().getToken();

        } catch (Exception e) {
            // Any failure from Firebase is only printed and leaves refreshedToken null, so the
            // method does not throw on that path.
            e.printStackTrace();
        }

        // Log.d rejects a null message, and no token may be available yet
        Log.d("FCM get device token", String.valueOf(preferences.getString("fcm_devicetoken", refreshedToken)));
        // Reads the key a second time instead of reusing the logged value; both reads return the
        // same value unless another write lands between them.
        return preferences.getString("fcm_devicetoken", refreshedToken);
    }


    public static void setCommentUpdated(boolean status, Context context) {
        SharedPreferences preferences = context.getSharedPreferences(SETTINGS_REF, 0);
        preferences.edit().putBoolean("commentUpdated", status).commit();
    }

    public static boolean isCommentUpdated(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(SETTINGS_REF, 0);
        return preferences.getBoolean("commentUpdated", false);
    }

    /**
     * Records the choice under "save_login"; isSaveLogin reads it back with false as the default.
     */
    public static void saveLogin(boolean save, Context context) {
        SharedPreferences preferences = context.getSharedPreferences(SETTINGS_REF, 0);
        preferences.edit().putBoolean("save_login", save).commit();
    }

    public static boolean isSaveLogin(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(SETTINGS_REF, 0);
        return preferences.getBoolean("save_login", false);
    }

    /**
     * Despite lacking a set prefix, this is the setter paired with isFBLogin; both use the
     * "fb_login" key.
     */
    public static void FBLogin(boolean loggedIn, Context context) {
        SharedPreferences preferences = context.getSharedPreferences(SETTINGS_REF, 0);
        preferences.edit().putBoolean("fb_login", loggedIn).commit();
    }

    public static boolean isFBLogin(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(SETTINGS_REF, 0);
        return preferences.getBoolean("fb_login", false);
    }

    public static void setDeviceName(String devName, Context context) {
        SharedPreferences preferences = context.getSharedPreferences(SETTINGS_REF, 0);
        preferences.edit().putString("deviceName", devName).commit();
    }

    /**
     * Returns a real null when no device name was stored.
     */
    public static String getDeviceName(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(SETTINGS_REF, 0);
        return preferences.getString("deviceName", null);
    }


    //set facebook userid
    public static void setFBUserId(String userId, Context context) {
        SharedPreferences preferences = context.getSharedPreferences(SETTINGS_REF, 0);
        preferences.edit().putString("fb_user_id", userId).commit();
    }

    //get facebook userid
    public static String getFBUserId(Context context) {
        // Returns null, not the text "null", when no id was stored.
        SharedPreferences preferences = context.getSharedPreferences(SETTINGS_REF, 0);
        return preferences.getString("fb_user_id", null);
    }

    public static void setDefaultSharing(int value, Context context) {
        SharedPreferences preferences = context.getSharedPreferences(SETTINGS_REF, 0);
        preferences.edit().putInt("default_sharing", value).commit();
    }

    /**
     * Returns 3 when setDefaultSharing has never been called. Any int may be stored, because
     * setDefaultSharing does no range check.
     */
    public static int getDefaultSharing(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(SETTINGS_REF, 0);
        return preferences.getInt("default_sharing", 3);
    }

    public static void setUpdateGroupes(boolean update, Context context) {
        SharedPreferences preferences = context.getSharedPreferences(SETTINGS_REF, 0);
        preferences.edit().putBoolean("update_groupe", update).commit();
    }

    public static boolean isUpdateGroupes(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(SETTINGS_REF, 0);
        return preferences.getBoolean("update_groupe", false);
    }


    /**
     * Uses "update_groupe_info", a different key from setUpdateGroupes' "update_groupe", so
     * setting one flag leaves the other unchanged.
     */
    public static void setUpdateGroupInfo(boolean update, Context context) {
        SharedPreferences preferences = context.getSharedPreferences(SETTINGS_REF, 0);
        preferences.edit().putBoolean("update_groupe_info", update).commit();
    }

    public static boolean isUpdateGroupInfo(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(SETTINGS_REF, 0);
        return preferences.getBoolean("update_groupe_info", false);
    }


    /**
     * Key "update_lounge_info" is separate from "lounge_updated" of setLoungeUpdated, so the two
     * lounge flags do not affect each other.
     */
    public static void setUpdateLoungeInfo(boolean update, Context context) {
        SharedPreferences preferences = context.getSharedPreferences(SETTINGS_REF, 0);
        preferences.edit().putBoolean("update_lounge_info", update).commit();
    }

    public static boolean isUpdateLoungeInfo(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(SETTINGS_REF, 0);
        return preferences.getBoolean("update_lounge_info", false);
    }

    /**
     * The members are kept as one string in whatever format the caller built. Nothing here splits
     * or checks it, and getAdminMembers returns null when unset.
     */
    public static void setAdminMembers(String members, Context context) {
        SharedPreferences preferences = context.getSharedPreferences(SETTINGS_REF, 0);
        preferences.edit().putString("admin_members", members).commit();
    }

    public static String getAdminMembers(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(SETTINGS_REF, 0);
        return preferences.getString("admin_members", null);
    }



    /**
     *
     * Temprory values to store values
     *
     */


    public static void setCommentNotificationPostID(String postID, Context context) {
        // Uses TEMP_REF rather than SETTINGS_REF, so this value lives in the temp_values file
        // apart from the settings keys; the getter returns null when unset.
        SharedPreferences preferences = context.getSharedPreferences(TEMP_REF, 0);
        preferences.edit().putString("CommentNotificationPostID", postID).commit();
    }

    public static String getCommentNotificationPostID(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(TEMP_REF, 0);
        return preferences.getString("CommentNotificationPostID", null);
    }

    public static void setUpdatedGroupChasseID(int id, Context context) {
        SharedPreferences preferences = context.getSharedPreferences(TEMP_REF, 0);
        preferences.edit().putInt("UpdatedGroupChasseID", id).commit();
    }

    /**
     * Returns 0 when no id was stored, so a stored 0 cannot be told apart from an unset value.
     */
    public static int getUpdatedGroupChasseID(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(TEMP_REF, 0);
        return preferences.getInt("UpdatedGroupChasseID",0);
    }



    /**
     * Converts the stored user id to an int. Example: "42" gives 42; a missing, empty or "null" id
     * gives 0; a non-numeric value such as "abc" makes Integer.valueOf throw NumberFormatException
     * to the caller.
     */
    public static int getIntegerUserId(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(SETTINGS_REF, 0);
        // Reads with a real null default, unlike getUserId, so that TextUtils.isEmpty can catch
        // the missing case before parsing.
        String userId = preferences.getString("UserId", null);
        // equalsIgnoreCase also turns a stored "null" or "NULL" text into 0 instead of letting the
        // parse fail on it.
        if(TextUtils.isEmpty(userId) || userId.equalsIgnoreCase("null")){
            return 0;
        }
        else{
            // The Integer result is auto-unboxed to int. A number outside the int range also
            // throws NumberFormatException.
            return Integer.valueOf(userId);
        }
    }

    /**
     * Despite the name, this stores a boolean flag under "HuntUpdatedTime", not a time value.
     */
    public static void setHuntUpdatedTime(boolean status, Context context) {
        SharedPreferences preferences = context.getSharedPreferences(SETTINGS_REF, 0);
        preferences.edit().putBoolean("HuntUpdatedTime", status).commit();
    }


    public static boolean isHuntUpdatedTime(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(SETTINGS_REF, 0);
        return preferences.getBoolean("HuntUpdatedTime", false);
    }

    /**
     * Returns false when nothing was stored; setServiceState writes the same "service_state" key.
     */
    public static boolean getServiceState(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(SETTINGS_REF, 0);
        return preferences.getBoolean("service_state", false);
    }


    /**
     * commit() writes synchronously, so a getServiceState call made after this returns already
     * sees the new value.
     */
    public static void setServiceState(boolean isOnService, Context context) {
        SharedPreferences preferences = context.getSharedPreferences(SETTINGS_REF, 0);
        preferences.edit().putBoolean("service_state", isOnService).commit();
    }
}
