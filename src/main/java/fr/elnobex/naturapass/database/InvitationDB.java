/*
 * Stores invitation notifications in the tb_invitation table through a content-provider URI,
 * mapping each Notifications bean to twelve columns and back. getInstance hands out one shared
 * object, and every method sends its work through that object's single DatabaseContentProvider.
 * Writes are keyed on c_id: add counts rows with the bean's id and either inserts or falls through
 * to update. Readers rebuild beans in the projection's column order and turn the numeric c_updated
 * back into a date-time string with one fixed pattern. getByOffset returns pages of twenty rows
 * newest-first, getNotReadedNotification returns rows whose c_read is 0, and delete empties the
 * table.
 */
package fr.elnobex.naturapass.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import fr.elnobex.naturapass.bean.Notifications;
import fr.elnobex.naturapass.common.DateUtils;
import fr.jaldalia.providers.DatabaseContentProvider;

import java.util.ArrayList;

public class InvitationDB {
    /**
     * Base URI for every query. getByOffset writes this same value back into the field before it
     * adds its paging parameter, so the field itself never carries a limit.
     */
    private Uri uri = Uri.parse("content://fr.elnobex.naturapass.database/tb_invitation");

    private static InvitationDB db;
    private DatabaseContentProvider provider = new DatabaseContentProvider();

    private InvitationDB() {

    }

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static InvitationDB getInstance() {
        if (db == null) {
            db = new InvitationDB();
        }
        return db;
    }

    /**
     * Inserts the notification when no row has its c_id and otherwise delegates to update, so
     * adding the same id twice leaves one row. For a new row it returns the id parsed from the
     * last segment of the URI that insert returns; for an existing row it returns update's count.
     */
    public int add(Notifications notifications) {
        int result = -1;
        ContentValues values = new ContentValues();
        values.put("c_id", notifications.getId());
        values.put("c_content", notifications.getContent());
        values.put("c_link", notifications.getLink());
        values.put("c_read", notifications.getReaded());
        // The bean's date-time string is stored as a number converted with this pattern. The
        // readers reverse it with the same pattern, so both sides must change together.
        values.put("c_updated", DateUtils.dateTimeStringToLong("yyyy-MM-dd'T'HH:mm:ssZZZZ", notifications.getUpdated()));
        values.put("c_type", notifications.getType());

        values.put("c_send_id", notifications.getSenderId());
        values.put("c_send_fname", notifications.getSenderFirstName());
        values.put("c_send_lname", notifications.getSendLastName());
        values.put("c_send_usertag", notifications.getSenderUserTag());
        values.put("c_send_photo", notifications.getSenderProfilePicture());
        values.put("c_postid", notifications.getPostId());
        // checkExistedRow returns how many rows carry this c_id, so 0 means insert and any
        // positive count means update.
        if (checkExistedRow(notifications.getId()) == 0) {
            String id = provider.insert(uri, values).getLastPathSegment();
            try {
                // If the last path segment is not a number, the exception is swallowed and -1 is
                // returned.
                result = Integer.parseInt(id);
            } catch (Exception e) {
            }
            return result;
        } else {
            return update(notifications);
        }
    }

    /**
     * Sets only c_read to 1 on rows whose c_id equals invitationId. Returns the provider's count
     * of changed rows, which is 0 for an unknown id, or -1 if the update throws.
     */
    public int updateReadNotification(int invitationId) {
        int result = -1;
        ContentValues values = new ContentValues();
        values.put("c_read", 1);
        try {
            result = provider.update(uri, values, "c_id=?", new String[]{"" + invitationId});
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Rewrites every column except c_id, which is the match key in the where clause. Returns the
     * number of rows changed, or -1 if the provider throws.
     */
    public int update(Notifications notifications) {
        int result = -1;
        ContentValues values = new ContentValues();
        values.put("c_content", notifications.getContent());
        values.put("c_link", notifications.getLink());
        values.put("c_read", notifications.getReaded());
        values.put("c_updated", DateUtils.dateTimeStringToLong("yyyy-MM-dd'T'HH:mm:ssZZZZ", notifications.getUpdated()));
        values.put("c_type", notifications.getType());

        values.put("c_send_id", notifications.getSenderId());
        values.put("c_send_fname", notifications.getSenderFirstName());
        values.put("c_send_lname", notifications.getSendLastName());
        values.put("c_send_usertag", notifications.getSenderUserTag());
        values.put("c_send_photo", notifications.getSenderProfilePicture());
        values.put("c_postid", notifications.getPostId());
        try {
            result = provider.update(uri, values, "c_id=?", new String[]{"" + notifications.getId()});
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Returns the row with the given c_id as a bean, or null when no row matches or the query
     * throws.
     */
    public Notifications get(int id) {
        Notifications notifications = null;
        try {
            Cursor cursor = provider.query(uri,
                    new String[]{"c_id", "c_content", "c_link", "c_read", "c_updated", "c_type", "c_send_id", "c_send_fname", "c_send_lname", "c_send_usertag",
                            "c_send_photo", "c_postid"}, "c_id=?", new String[]{"" + id}, null);
            // On a fresh cursor moveToNext moves to the first row, and only that row is read.
            if (cursor.moveToNext()) {
                notifications = new Notifications();
                // Getter indices follow the projection order above: 0 is c_id, 4 is c_updated, 11
                // is c_postid.
                notifications.setId(cursor.getInt(0));
                notifications.setContent(cursor.getString(1));
                notifications.setLink(cursor.getString(2));
                notifications.setReaded(cursor.getInt(3));
                long updated = cursor.getLong(4);
                // A stored value of 0 or less leaves updated unset instead of formatting it, so
                // such rows come back without a date.
                if (updated > 0) {
                    notifications.setUpdated(DateUtils.longToStringDateTime("yyyy-MM-dd'T'HH:mm:ssZZZZ", updated));
                }
                notifications.setType(cursor.getString(5));
                notifications.setSenderId(cursor.getString(6));
                notifications.setSenderFirstName(cursor.getString(7));
                notifications.setSendLastName(cursor.getString(8));
                notifications.setSenderUserTag(cursor.getString(9));
                notifications.setSenderProfilePicture(cursor.getString(10));
                notifications.setPostId(cursor.getString(11));
            }
            if (cursor != null && !cursor.isClosed())
                cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return notifications;
    }

    /**
     * Returns one page of up to twenty rows, newest c_updated first. The list comes back empty
     * when the offset is past the last row or the query throws.
     */
    public ArrayList<Notifications> getByOffset(int offset) {
        ArrayList<Notifications> notifications = new ArrayList<Notifications>();
        uri = Uri.parse("content://fr.elnobex.naturapass.database/tb_invitation");
        // The limit value has the form "offset, 20". Offset 40 gives "40, 20", which in SQLite's
        // LIMIT syntax skips 40 rows and returns the next 20.
        Uri pagedUri = uri.buildUpon().appendQueryParameter("limit", (offset + ", 20")).build();
        try {
            Cursor cursor = provider.query(pagedUri,
                    new String[]{"c_id", "c_content", "c_link", "c_read", "c_updated", "c_type", "c_send_id", "c_send_fname", "c_send_lname", "c_send_usertag",
                            "c_send_photo", "c_postid"}, null, null, "c_updated DESC");
            // moveToFirst returns false on an empty cursor, so the do-while body runs only when at
            // least one row exists.
            if (cursor.moveToFirst()) {
                do {
                    Notifications notification;
                    notification = new Notifications();
                    notification.setId(cursor.getInt(0));
                    notification.setContent(cursor.getString(1));
                    notification.setLink(cursor.getString(2));
                    notification.setReaded(cursor.getInt(3));
                    long updated = cursor.getLong(4);
                    if (updated > 0) {
                        notification.setUpdated(DateUtils.longToStringDateTime("yyyy-MM-dd'T'HH:mm:ssZZZZ", updated));
                    }
                    notification.setType(cursor.getString(5));
                    notification.setSenderId(cursor.getString(6));
                    notification.setSenderFirstName(cursor.getString(7));
                    notification.setSendLastName(cursor.getString(8));
                    notification.setSenderUserTag(cursor.getString(9));
                    notification.setSenderProfilePicture(cursor.getString(10));
                    notification.setPostId(cursor.getString(11));
                    notifications.add(notification);
                } while (cursor.moveToNext());
            }
            if (cursor != null && !cursor.isClosed())
                cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return notifications;
    }

    /**
     * Collects every row whose c_read is 0. No sort order is passed, so rows come back in whatever
     * order the provider returns them.
     */
    public ArrayList<Notifications> getNotReadedNotification() {
        ArrayList<Notifications> notifications = new ArrayList<Notifications>();
        try {
            Cursor cursor = provider.query(uri,
                    new String[]{"c_id", "c_content", "c_link", "c_read", "c_updated", "c_type", "c_send_id", "c_send_fname", "c_send_lname", "c_send_usertag",
                            "c_send_photo", "c_postid"}, "c_read=?", new String[]{String.valueOf(0)}, null);
            if (cursor.moveToFirst()) {
                do {
                    Notifications invitation;
                    invitation = new Notifications();
                    invitation.setId(cursor.getInt(0));
                    invitation.setContent(cursor.getString(1));
                    invitation.setLink(cursor.getString(2));
                    invitation.setReaded(cursor.getInt(3));
                    long updated = cursor.getLong(4);
                    if (updated > 0) {
                        invitation.setUpdated(DateUtils.longToStringDateTime("yyyy-MM-dd'T'HH:mm:ssZZZZ", updated));
                    }
                    invitation.setType(cursor.getString(5));
                    invitation.setSenderId(cursor.getString(6));
                    invitation.setSenderFirstName(cursor.getString(7));
                    invitation.setSendLastName(cursor.getString(8));
                    invitation.setSenderUserTag(cursor.getString(9));
                    invitation.setSenderProfilePicture(cursor.getString(10));
                    invitation.setPostId(cursor.getString(11));
                    notifications.add(invitation);
                } while (cursor.moveToNext());
            }
            if (cursor != null && !cursor.isClosed())
                cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return notifications;
    }

    /**
     * Counts all rows with count(*). If the cursor has no row at all, the getCount check returns 0
     * before anything is read.
     */
    public int getTotalRowsinTable() {
        int totalRows = 0;
        Cursor cursor = provider.query(uri, new String[]{"count(*)"}, null, null, null);
        if (cursor.getCount() == 0) {
            cursor.close();
            return 0;
        }

        cursor.moveToFirst();
        totalRows = cursor.getInt(0);
        cursor.close();
        return totalRows;
    }

    /**
     * Returns how many rows carry the given c_id; add uses this to choose between insert and
     * update.
     */
    public int checkExistedRow(final int notificationId) {
        int totalRows = 0;
        Cursor cursor = provider.query(uri, new String[]{"count(*)"}, "c_id=?", new String[]{String.valueOf(notificationId)}, null);
        if (cursor.getCount() == 0) {
            cursor.close();
            return 0;
        }

        cursor.moveToFirst();
        totalRows = cursor.getInt(0);
        cursor.close();
        return totalRows;
    }

    /**
     * A null selection deletes every row in the table; the method returns the count the provider
     * reports.
     */
    public int delete() {
        return provider.delete(uri, null, null);
    }
}
