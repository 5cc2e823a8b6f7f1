/*
 * Reads and writes cached chat conversations in a tb_chat table through a content provider, one
 * row per conversation id with a member id, a current user id and the messengers text. A lazily
 * built singleton holds the table URI and the provider. add first calls get to choose between
 * inserting and updating. getByMemberId looks a conversation up by its two participant ids
 * instead. update and both lookups print their exceptions and return 0 or null rather than
 * throwing.
 */
package fr.elnobex.naturapass.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import fr.elnobex.naturapass.bean.ChatItem;
import fr.jaldalia.providers.DatabaseContentProvider;

/**
 * @class ChatDB
 * @details Class used to access the chat table
 */
public class ChatDB {

    private static ChatDB db;
    private Uri uri;
    private DatabaseContentProvider provider;

    private ChatDB() {
        uri = Uri.parse("content://fr.elnobex.naturapass.database/tb_chat");
        provider = new DatabaseContentProvider();
    }

    public static ChatDB getInstance() {
        if (db == null)
            db = new ChatDB();
        return db;
    }

    /**
     * If get finds no row for this conversation id, the values are inserted. Otherwise only the
     * messengers text is rewritten through update, so the member and current ids of an existing
     * row stay as first stored. The return value is the new row id after an insert, or -1 when the
     * URI's last segment is not a number. After an update it is the updated row count.
     */
    public int add(int conversationId, int memberId, int currentId, String messengers) {
        ContentValues newValues = new ContentValues();
        newValues.put("c_conver_id", conversationId);
        newValues.put("c_member_id", memberId);
        newValues.put("c_js_messengers", messengers);
        newValues.put("c_current_id", currentId);


        ChatItem chatitem = get(conversationId);

        if (chatitem == null) {
            Uri newUri = provider.insert(uri, newValues);
            String s = newUri.getLastPathSegment();
            int id = -1;
            try {
                id = Integer.parseInt(s);
            } catch (Exception e) {
            }
            return id;
        } else {
            return update(conversationId, messengers);
        }
    }

    public int update(int conversationId, String js_messengers) {
        int updateResult = 0;
        // Null or empty text is never written, and the call returns 0 without touching the row.
        if (!TextUtils.isEmpty(js_messengers)) {
            ContentValues updateValues = new ContentValues();
            updateValues.put("c_js_messengers", js_messengers);
            String condition = "c_conver_id=?";
            try {
                // Yields the number of rows whose conversation id matches. It stays 0 if none
                // match or if the provider throws.
                updateResult = provider.update(uri, updateValues, condition, new String[]{"" + conversationId});
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return updateResult;
    }

    /**
     * Returns null when no row matches or when the query throws.
     */
    public ChatItem get(int conversationId) {
        ChatItem chatItem = null;
        try {
            Cursor cursor = provider.query(uri, new String[]{"c_conver_id",
                    "c_member_id", "c_js_messengers", "c_current_id"},
                    "c_conver_id=?", new String[]{String.valueOf(conversationId)}, null);

            // Only the first matching row is read, and the column indices follow the projection
            // order above.
            if (cursor.moveToNext()) {
                chatItem = new ChatItem(cursor.getInt(0), cursor.getInt(1),
                        cursor.getString(2), cursor.getInt(3));

            }

            if (cursor != null && !cursor.isClosed())
                cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return chatItem;
    }

    /**
     * The conversation of the current user (c_current_id) with that one member (c_member_id).
     */
    public ChatItem getByMemberId(int memberId, int currentId) {
        ChatItem chatItem = null;
        try {
            Cursor cursor = provider.query(uri, new String[]{"c_conver_id",
                            "c_member_id", "c_js_messengers", "c_current_id"},
                    "c_member_id = ? AND c_current_id = ? ", new String[]{String.valueOf(memberId), String.valueOf(currentId)}, null);

            if (cursor.moveToNext()) {
                chatItem = new ChatItem(cursor.getInt(0), cursor.getInt(1),
                        cursor.getString(2), cursor.getInt(3));

            }

            if (cursor != null && !cursor.isClosed())
                cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return chatItem;
    }

    public int getTotalRowsinTable() {
        int result = 0;
        Cursor cursor = provider.query(uri, new String[]{"count(*)"}, null, null, null);

        // An empty cursor gives 0. Otherwise the single count(*) row holds the total.
        if (cursor.getCount() == 0) {
            cursor.close();
            return 0;
        }

        cursor.moveToFirst();
        result = cursor.getInt(0);
        cursor.close();
        return result;
    }

    /**
     * A null selection with null arguments deletes every chat row. The result is the provider's
     * count of deleted rows.
     */
    public int delete() {
        return provider.delete(uri, null, null);
    }
}
