/*
 * onPerformSync walks the account's rows in _ID order and hands each to send. send picks endpoint
 * and body by type: JSON posts for messages and text publications, a multipart upload for photos
 * and videos. A 200 deletes the row, while anything else raises its retry count and ends the loop.
 */
package fr.elnobex.naturapass.syncadapter;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.common.PreferenceUtils;
import fr.elnobex.naturapass.services.BaseWebService;
import fr.elnobex.naturapass.syncadapter.provider.PublishcationEntry;
import fr.elnobex.naturapass.syncadapter.provider.PublishcationEntry.Entry;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.net.HttpURLConnection;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Sends the queued publications and messages of one account, oldest first, each the way its
 * screen sends it when online; a sent entry leaves the queue, the first failure stops the run
 * (its retry count goes up) so the rest keep their order for the next one.
 */
public class SyncAdapter {

    private final Context context;
    /**
     * Taken once from the context; every query, update and delete of a run uses it.
     */
    private final ContentResolver resolver;

    public SyncAdapter(Context context) {
        this.context = context;
        this.resolver = context.getContentResolver();
    }

    public void onPerformSync(String accountName) {
        // Only this account's rows, lowest _ID first, so older entries are sent before newer ones.
        Cursor cursor = resolver.query(Entry.CONTENT_URI, null, Entry.COLUMN_NAME_ACCOUNT + "=?",
                new String[]{accountName}, Entry._ID + " ASC");
        // A null cursor ends the run with nothing sent.
        if (cursor == null)
            return;
        try {
            while (cursor.moveToNext()) {
                // The row's own URI, CONTENT_URI plus its _ID, is the target of both the update
                // and the delete below.
                Uri row = Entry.CONTENT_URI.buildUpon().appendPath(cursor.getString(cursor.getColumnIndex(Entry._ID))).build();
                WebResponse response = send(cursor);
                // 201, 202 and 204 count as sent too, since BaseWebService maps them to 200.
                if (response.code != HttpURLConnection.HTTP_OK) {
                    ContentValues values = new ContentValues();
                    // The count is the cursor's value at query time plus one: 2 becomes 3. The
                    // break leaves every later row untouched for the next run.
                    values.put(Entry.COLUMN_NAME_RETRY_COUNT, cursor.getInt(cursor.getColumnIndex(Entry.COLUMN_NAME_RETRY_COUNT)) + 1);
                    resolver.update(row, values, null, null);
                    break;
                }
                // The cursor still holds this row's values after the delete, so its type can be
                // read next.
                resolver.delete(row, null, null);
                // a publication sent: the server's answer waits for the walls and maps (updatePublicationLocally)
                if (Arrays.asList(PublishcationEntry.MESSAGE_TYPE, PublishcationEntry.PHOTO_TYPE, PublishcationEntry.VIDEO_TYPE)
                        .contains(column(cursor, Entry.COLUMN_NAME_TYPE))) {
                    // Each sent publication overwrites the previous value, so after a run only the
                    // last one's answer is stored.
                    PreferenceUtils.saveString("added_publications", response.content, context);
                    PreferenceManager.setPostMessageAdded(true, context);
                }
            }
        } catch (JSONException e) {
            // Malformed stored JSON in content or observation ends the whole run here: that row is
            // neither deleted nor counted, and later rows wait.
            Logger.e(SyncAdapter.class.getName(), "pending entry", e);
        } finally {
            cursor.close();
        }
    }

    private static String column(Cursor cursor, String name) {
        return cursor.getString(cursor.getColumnIndex(name));
    }

    private static String or(String value, String fallback) {
        return TextUtils.isEmpty(value) ? fallback : value;
    }

    private WebResponse send(Cursor entry) throws JSONException {
        String type = column(entry, Entry.COLUMN_NAME_TYPE);
        String content = column(entry, Entry.COLUMN_NAME_CONTENT);
        BaseWebService service = BaseWebService.getInstance();
        // A discussion message's stored content is the request body as is.
        if (PublishcationEntry.DISCUSSION_MESSAGE_TYPE.equals(type))
            return service.post("v1/messages", content);
        if (PublishcationEntry.CHAT_MESSAGE_TYPE.equals(type) || PublishcationEntry.GROUP_CHAT_MESSAGE_TYPE.equals(type)) {
            // Chat messages go to lounges_url plus the chasses column, group chats to v2/ plus
            // groupes_url plus the group column; both end with messages_url_post.
            String path = PublishcationEntry.CHAT_MESSAGE_TYPE.equals(type)
                    ? context.getString(R.string.lounges_url) + "/" + column(entry, Entry.COLUMN_NAME_CHASSES)
                    : "v2/" + context.getString(R.string.groupes_url) + "/" + column(entry, Entry.COLUMN_NAME_PUBLICATIONGROUP);
            JSONObject message = new JSONObject();
            message.put("content", content);
            message.put("create_time", column(entry, Entry.COLUMN_NAME_CREATEDTIME));
            return service.post(path + "/" + context.getString(R.string.messages_url_post), message.toString());
        }
        String url = column(entry, Entry.COLUMN_NAME_URLSTRING);
        String observation = column(entry, Entry.COLUMN_NAME_OBSERVATION);
        if (PublishcationEntry.MESSAGE_TYPE.equals(type)) {
            // a text publication is stored as its whole request body
            JSONObject body = new JSONObject(content);
            if (!TextUtils.isEmpty(observation))
                body.getJSONObject("publication").put("observation", new JSONObject(observation).get("observation"));
            return service.post(url, body.toString());
        }
        // a photo or video: the stored fields as a form, the file as publication[media][file]
        JSONObject publication = new JSONObject();
        publication.put("guid", column(entry, Entry.COLUMN_NAME_ENTRY_ID));
        publication.put("created", column(entry, Entry.COLUMN_NAME_CREATEDTIME));
        publication.put("content", content);
        publication.put("legend", column(entry, Entry.COLUMN_NAME_LEGEND));
        publication.put("publicationcolor", or(column(entry, Entry.COLUMN_NAME_COLOR), ""));
        String tags = column(entry, Entry.COLUMN_NAME_TAGS);
        if (!TextUtils.isEmpty(tags))
            publication.put("landmark", tags.equalsIgnoreCase("true") ? 0 : 1);
        // These defaults and stored values are strings, so flatten sends each as one field such as
        // publication[groups]=[], not as expanded arrays.
        publication.put("groups", or(column(entry, Entry.COLUMN_NAME_PUBLICATIONGROUP), "[]"));
        publication.put("hunts", or(column(entry, Entry.COLUMN_NAME_CHASSES), "[]"));
        publication.put("users", or(column(entry, Entry.COLUMN_NAME_SHAREUSER), "[]"));
        JSONObject sharing = new JSONObject();
        sharing.put("share", or(column(entry, Entry.COLUMN_NAME_SHARE), "0"));
        sharing.put("withouts", or(column(entry, Entry.COLUMN_NAME_WITHOUTS), "[]"));
        publication.put("sharing", sharing);
        JSONObject geolocation = new JSONObject();
        // org.json's put with a null value leaves the key out, so a missing coordinate or address
        // is simply not sent.
        geolocation.put("latitude", column(entry, Entry.COLUMN_NAME_LAT));
        geolocation.put("longitude", column(entry, Entry.COLUMN_NAME_LNG));
        geolocation.put("altitude", column(entry, Entry.COLUMN_NAME_ALTITUE));
        geolocation.put("address", column(entry, Entry.COLUMN_NAME_ADDRESS));
        publication.put("geolocation", geolocation);
        if (!TextUtils.isEmpty(observation))
            publication.put("observation", new JSONObject(observation).get("observation"));
        Map<String, String> fields = new LinkedHashMap<String, String>();
        flatten("publication", publication, fields);
        String file = column(entry, Entry.COLUMN_NAME_FILENAME);
        // Value in the name--path form postFile looks for: /x/v.mp4 becomes v.mp4--/x/v.mp4; if
        // that file is gone, postFile sends the text as a plain field.
        fields.put("publication[media][file]", new File(file).getName() + "--" + file);
        return service.postFile(url, fields);
    }

    /**
     * Form fields of a JSON value: {"a":{"b":1}} under "publication" gives publication[a][b]=1.
     */
    private static void flatten(String key, Object value, Map<String, String> fields) throws JSONException {
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            for (Iterator<String> names = object.keys(); names.hasNext(); ) {
                String name = names.next();
                flatten(key + "[" + name + "]", object.get(name), fields);
            }
        } else if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            for (int i = 0; i < array.length(); i++)
                flatten(key + "[" + i + "]", array.get(i), fields);
        } else {
            // Leaves go through String.valueOf, so JSONObject.NULL becomes the text null.
            fields.put(key, String.valueOf(value));
        }
    }
}
