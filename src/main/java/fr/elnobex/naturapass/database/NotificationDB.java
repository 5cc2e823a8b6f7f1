/*
 * Keeps notifications in the tb_notification table through a content-provider URI, using the same
 * twelve-column layout as the invitation store. getInstance returns one shared object whose
 * provider and uri field serve every method. Writes are keyed on c_id: add counts matching rows
 * and then inserts or calls update, while updateReadNotification changes only c_read. Reads
 * rebuild Notifications beans column by column and turn the numeric c_updated back into a
 * date-time string. getByOffset pages through rows twenty at a time, newest first.
 */
package fr.elnobex.naturapass.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import fr.elnobex.naturapass.bean.Notifications;
import fr.elnobex.naturapass.common.DateUtils;
import fr.jaldalia.providers.DatabaseContentProvider;

import java.util.ArrayList;

public class NotificationDB {
    /**
     * Base table URI, used without any query parameters by every method except getByOffset.
     */
    private Uri uri = Uri.parse("content://fr.elnobex.naturapass.database/tb_notification");

    private static NotificationDB db;
    private DatabaseContentProvider provider = new DatabaseContentProvider();

    private NotificationDB() {

    }

    /**
     * Builds the instance on the first call and hands back that same object afterwards.
     */
    public static NotificationDB getInstance() {
        if (db == null) {
            db = new NotificationDB();
        }
        return db;
    }

    /**
     * Upsert keyed on the bean's id. A new id is inserted and the method returns the row id taken
     * from the inserted URI's last segment, or -1 if that segment does not parse. A known id goes
     * to update and returns its changed-row count.
     */
    public int add(Notifications notifications) {
        int result = -1;
        ContentValues values = new ContentValues();
        values.put("c_id", notifications.getId());
        values.put("c_content", notifications.getContent());
        values.put("c_link", notifications.getLink());
        values.put("c_read", notifications.getReaded());
        // c_updated is kept as a number produced from the bean's string with this pattern. The
        // readers format it back with the identical pattern, so the two must stay in step.
        values.put("c_updated", DateUtils.dateTimeStringToLong("yyyy-MM-dd'T'HH:mm:ssZZZZ", notifications.getUpdated()));
        values.put("c_type", notifications.getType());

        values.put("c_send_id", notifications.getSenderId());
        values.put("c_send_fname", notifications.getSenderFirstName());
        values.put("c_send_lname", notifications.getSendLastName());
        values.put("c_send_usertag", notifications.getSenderUserTag());
        values.put("c_send_photo", notifications.getSenderProfilePicture());
        values.put("c_postid", notifications.getPostId());
        // A count of 0 means no row has this c_id yet; any other count sends the bean to update.
        if (checkExistedRow(notifications.getId()) == 0) {
            String id = provider.insert(uri, values).getLastPathSegment();
            try {
                result = Integer.parseInt(id);
            } catch (Exception e) {
            }
        } else
            return update(notifications);
        return result;
    }

    /**
     * Marks the row with the given c_id as read by setting c_read to 1. Returns the number of rows
     * changed, 0 when no row matches, or -1 if the provider throws.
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
     * Overwrites all columns but c_id, which is used only to select the row. Returns the
     * changed-row count, or -1 on an exception.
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
     * Looks up one row by c_id. Returns null when nothing matches or the query fails; otherwise
     * returns a bean filled from the first matching row.
     */
    public Notifications get(int id) {
        Notifications notifications = null;
        try {
            Cursor cursor = provider.query(uri,
                    new String[]{"c_id", "c_content", "c_link", "c_read", "c_updated", "c_type", "c_send_id", "c_send_fname", "c_send_lname", "c_send_usertag",
                            "c_send_photo", "c_postid"}, "c_id=?", new String[]{"" + id}, null);
            if (cursor.moveToNext()) {
                notifications = new Notifications();
                notifications.setId(cursor.getInt(0));
                notifications.setContent(cursor.getString(1));
                notifications.setLink(cursor.getString(2));
                // c_read comes back as an int, for example 0 for rows that updateReadNotification
                // has not yet touched.
                notifications.setReaded(cursor.getInt(3));
                long updated = cursor.getLong(4);
                // Rows whose stored c_updated is 0 or less keep a null date rather than being
                // formatted.
                if (updated > 0) notifications.setUpdated(DateUtils.longToStringDateTime("yyyy-MM-dd'T'HH:mm:ssZZZZ", updated));
                notifications.setType(cursor.getString(5));
                notifications.setSenderId(cursor.getString(6));
                notifications.setSenderFirstName(cursor.getString(7));
                notifications.setSendLastName(cursor.getString(8));
                notifications.setSenderUserTag(cursor.getString(9));
                notifications.setSenderProfilePicture(cursor.getString(10));
                notifications.setPostId(cursor.getString(11));
            }
            if (cursor != null && !cursor.isClosed()) cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return notifications;
    }

    /**
     * Returns up to twenty notifications sorted by c_updated descending, starting after offset
     * rows. The list is empty on an empty page or an exception.
     */
    public ArrayList<Notifications> getByOffset(int offset) {
        ArrayList<Notifications> notifications = new ArrayList<Notifications>();
        // A local Uri is built from the base so that only one limit parameter is present per call.
        Uri uri = Uri.parse("content://fr.elnobex.naturapass.database/tb_notification");
        // Appends limit as "offset, 20": offset 0 gives "0, 20", the first twenty rows, and offset
        // 20 gives "20, 20", rows 21 to 40 in SQLite's LIMIT form.
        uri = uri.buildUpon().appendQueryParameter("limit", (offset + ", 20")).build();
        try {
            Cursor cursor = provider.query(uri,
                    new String[]{"c_id", "c_content", "c_link", "c_read", "c_updated", "c_type", "c_send_id", "c_send_fname", "c_send_lname", "c_send_usertag",
                            "c_send_photo", "c_postid"}, null, null, "c_updated DESC");
            // The do-while reads the current row before advancing, so it is guarded by moveToFirst
            // to skip empty cursors.
            if (cursor.moveToFirst()) {
                do {
                    Notifications notification;
                    notification = new Notifications();
                    notification.setId(cursor.getInt(0));
                    notification.setContent(cursor.getString(1));
                    notification.setLink(cursor.getString(2));
                    notification.setReaded(cursor.getInt(3));
                    long updated = cursor.getLong(4);
                    if (updated > 0) notification.setUpdated(DateUtils.longToStringDateTime("yyyy-MM-dd'T'HH:mm:ssZZZZ", updated));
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
            if (cursor != null && !cursor.isClosed()) cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return notifications;
    }

    /**
     * Returns every unread row, meaning c_read equal to 0, unsorted. Rows marked by
     * updateReadNotification drop out of this list.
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
                    if (updated > 0) invitation.setUpdated(DateUtils.longToStringDateTime("yyyy-MM-dd'T'HH:mm:ssZZZZ", updated));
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
            if (cursor != null && !cursor.isClosed()) cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return notifications;
    }

    /**
     * Total row count via count(*). If the cursor is empty, it is closed and 0 is returned without
     * reading a column.
     */
    public int getTotalRowsinTable() {
        int totalRows = 0;
        Cursor cursor = provider.query(uri, new String[] { "count(*)" }, null, null, null);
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
     * Counts rows with the given c_id; add treats 0 as absent.
     */
    public int checkExistedRow(final int notificationId) {
        int totalRows = 0;
        Cursor cursor = provider.query(uri, new String[] { "count(*)" }, "c_id=?", new String[] { String.valueOf(notificationId) }, null);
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
     * Removes all rows because the selection is null, and returns how many were deleted.
     */
    public int delete() {
        return provider.delete(uri, null, null);
    }
}
