/*
 * Turns a Publications bean, together with the share settings kept in preferences, into what is
 * sent for a new post. createJSON builds the nested request object. createPublicationObject wraps
 * the post in a PendingPublication: it embeds that JSON for text posts and copies the raw fields
 * for photo and video posts. The preference keys read here are the ones the sharing screens write,
 * and clearCache resets them so one post's choices do not carry into the next.
 */
package fr.elnobex.naturapass.fragments.pubication;

import android.text.TextUtils;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.MainActivity;
import fr.elnobex.naturapass.bean.Publications;
import fr.elnobex.naturapass.common.DateUtils;
import fr.elnobex.naturapass.common.EmojiTextUtils;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.common.PreferenceUtils;
import fr.elnobex.naturapass.syncadapter.provider.PendingPublication;

import java.util.UUID;

import org.json.JSONObject;

public class PublierHelper {

    private PendingPublication pendingPost;

    /**
     * Returns {publication:{content, guid, created, landmark?, publicationcolor, groups, hunts,
     * users, sharing:{withouts, share}, geolocation:{longitude, latitude, altitude, address},
     * legend?}}. Any exception is printed and null is returned, so callers must handle null.
     */
    public static JSONObject createJSON(MainActivity mainActivity, Publications publications) {
        try {
            JSONObject jsonMainObject = new JSONObject();
            JSONObject jsonPublicationObject = new JSONObject();
            JSONObject jsonShareObject = new JSONObject();
            JSONObject geoLacationObject = new JSONObject();

            String groupIds = PreferenceUtils.getString("publication_group_ids", null, mainActivity);
            String chasseIds = PreferenceUtils.getString("publication_hunt_ids", null, mainActivity);
            String user_ids = PreferenceUtils.getString("publication_person_ids", null, mainActivity);

            // The nested objects are attached before they are filled; org.json keeps the object
            // reference, so the later puts still appear in the result.
            jsonMainObject.put("publication", jsonPublicationObject);
            jsonPublicationObject.put("content", EmojiTextUtils.encodeEmoji(publications.getContent()));
            // A fresh random guid is made on every call, so two calls for the same post produce
            // different guids.
            jsonPublicationObject.put("guid", UUID.randomUUID().toString());
            jsonPublicationObject.put("created", DateUtils.getCurrentFrDateTime());

            if (!TextUtils.isEmpty(publications.getTag())) {
                // A tag of "true" (any case) maps to landmark 0 and any other non-empty tag maps
                // to 1; an empty or null tag leaves landmark out.
                if (publications.getTag().equalsIgnoreCase("true")) {
                    jsonPublicationObject.put("landmark", 0);
                } else {
                    jsonPublicationObject.put("landmark", 1);
                }
            }

            if (!(publications.getColor() == null)) {
                jsonPublicationObject.put("publicationcolor", String.valueOf(publications.getColor().id));
            } else {
                jsonPublicationObject.put("publicationcolor", "");
            }

            if (TextUtils.isEmpty(groupIds)) {
                // A missing or empty id list becomes the string "[]". Stored lists are put in as
                // strings, not as JSON arrays.
                jsonPublicationObject.put("groups", "[]");
            } else {
                jsonPublicationObject.put("groups", groupIds);
            }

            if (TextUtils.isEmpty(chasseIds)) {
                jsonPublicationObject.put("hunts", "[]");
            } else {
                jsonPublicationObject.put("hunts", chasseIds);
            }

            if (TextUtils.isEmpty(user_ids)) {
                jsonPublicationObject.put("users", "[]");
            } else {
                jsonPublicationObject.put("users", user_ids);
            }

            jsonPublicationObject.put("sharing", jsonShareObject);
            jsonPublicationObject.put("geolocation", geoLacationObject);
            if (!TextUtils.isEmpty(publications.getLegend())) {
                jsonPublicationObject.put("legend", publications.getLegend());
            }

            String withOutID = PreferenceManager.getWithOutID(mainActivity);

            // The literal string "null" is handled like an empty value.
            if (!TextUtils.isEmpty(withOutID) && !withOutID.equals("null")) {
                jsonShareObject.put("withouts", withOutID);
            } else {
                jsonShareObject.put("withouts", "[]");
            }

            String attribute_share = PreferenceManager.getPublicationSettingShareOption(mainActivity);

            // After clearCache has set the option to "", this default produces share "0".
            if (TextUtils.isEmpty(attribute_share)) {
                attribute_share = "0";
            }

            jsonShareObject.put("share", attribute_share);

            geoLacationObject.put("longitude", publications.getLongi());
            geoLacationObject.put("latitude", publications.getLati());
            geoLacationObject.put("altitude", publications.getAltitude());
            geoLacationObject.put("address", publications.getAddress());

            return jsonMainObject;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * Returns null for null input or on any exception. Otherwise it returns a record with a new
     * random id, the publications URL resource, the location, legend and tags, and the current
     * creation time.
     */
    public static PendingPublication createPublicationObject(MainActivity mainActivity, Publications publications) {
        if (publications == null || mainActivity == null) {
            return null;
        }
        PendingPublication pendingPost = new PendingPublication();
        try {
            String publicationsUrl = mainActivity.getString(R.string.getpublications_url);
            pendingPost.setId(UUID.randomUUID().toString());
            pendingPost.setUrlString(publicationsUrl);
            pendingPost.setAddress(publications.getAddress());
            pendingPost.setLat(publications.getLati());
            pendingPost.setLon(publications.getLongi());
            pendingPost.setAltitude(publications.getAltitude());
            pendingPost.setLegend(publications.getLegend());
            pendingPost.setTags(publications.getTag());
            pendingPost.setCreatedTime(DateUtils.getCurrentFrDateTime());
            JSONObject jsonobect;
            // The colour is set only when present, whereas createJSON writes an empty string
            // instead.
            if (publications.getColor() != null) {
                pendingPost.setColor(String.valueOf(publications.getColor().id));
            }
            // No media type means a text post, and the whole createJSON result becomes the
            // content. If createJSON returns null, toString throws and the outer catch returns
            // null.
            if (TextUtils.isEmpty(publications.getMediaType())) {
                jsonobect = createJSON(mainActivity, publications);
                pendingPost.setContent(jsonobect.toString());
                pendingPost.setType("MESSAGE_TYPE");
            } else {
                pendingPost.setFileName(publications.getMediaPath());
                pendingPost.setContent(EmojiTextUtils.encodeEmoji(publications.getContent()));
                // Unlike createJSON, no defaults apply here; the share option and id lists are
                // stored as read, without the "0" and "[]" fallbacks.
                pendingPost.setShare(PreferenceManager.getPublicationSettingShareOption(mainActivity));
                pendingPost.setWithouts(PreferenceManager.getWithOutID(mainActivity));

                pendingPost.setPublicationGroup(PreferenceUtils.getString("publication_group_ids", "", mainActivity));
                pendingPost.setPublicationChasse(PreferenceUtils.getString("publication_hunt_ids", "", mainActivity));
                pendingPost.setShareUsers(PreferenceUtils.getString("publication_person_ids", "", mainActivity));

                // A media type of "100" (any case) is treated as a photo, and every other
                // non-empty value as a video.
                if (publications.getMediaType().equalsIgnoreCase("100")) {
                    pendingPost.setType("PHOTO_TYPE");
                } else {
                    pendingPost.setType("VIDEO_TYPE");
                }
            }

            return pendingPost;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;

    }

    /**
     * The share option is set to "" while the three id lists are removed, so createJSON then falls
     * back to share "0" and to "[]" for each list.
     */
    public static void clearCache(MainActivity mainActivity) {
        PreferenceManager.setPublicationSettingShareOption("", mainActivity);
        PreferenceUtils.remove("publication_group_ids", mainActivity);
        PreferenceUtils.remove("publication_hunt_ids", mainActivity);
        PreferenceUtils.remove("publication_person_ids", mainActivity);
    }
}
