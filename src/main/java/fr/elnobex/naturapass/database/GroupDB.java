/*
 * Caches the current user's groups in tb_group, turning MesGroupItem getters into columns on write
 * and calling its setters on read, through a directly created CacheDatabaseProvider. A single
 * lazily built instance holds the Uri and provider. add() checks get(int) and then inserts or
 * calls update(). Reads, update(), the row count and delete(int) all filter on the provider's
 * current user id, and the list readers narrow further by admin flag, name pattern or permission;
 * deleteAll() has no filter. All readers use the same twelve-column projection, so the cursor
 * indexes in each loop must follow its order.
 */
package fr.elnobex.naturapass.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import fr.elnobex.naturapass.bean.MesGroupItem;
import fr.jaldalia.providers.CacheDatabaseProvider;

import java.util.ArrayList;

public class GroupDB {

    private Uri uri;
    private CacheDatabaseProvider provider;

    private static GroupDB db;

    private GroupDB() {
        uri = Uri.parse("content://fr.elnobex.naturapass.cache.database/tb_group");
        provider = new CacheDatabaseProvider();
    }

    /**
     * Builds the instance on the first call and returns that same one afterwards, so all callers
     * share one Uri and provider.
     */
    public static GroupDB getInstance() {
        if (db == null) {
            db = new GroupDB();
        }
        return db;
    }

    /**
     * Upserts for the current user: get(int) looks for this group id under that user; a miss
     * inserts and returns the number parsed from the last path segment of the returned Uri (-1 if
     * not numeric), and a hit returns the changed-row count of update(item).
     */
    public int add(MesGroupItem item) {
        ContentValues values = new ContentValues();
        values.put("c_id", item.getGroupID());
        // The row is owned by the provider's current user, which is the value every reader and
        // delete(int) filters on.
        values.put("c_user_id", provider.getCurrentUserId());
        values.put("c_name", item.getGroupName());
        values.put("c_description", item.getDesc());
        values.put("c_access", item.getAccess());
        // subscriber access 3 marks an administrator
        values.put("c_admin", (item.getSubscriberAccess() == MesGroupItem.ADMIN_ACCESS ? 1 : 0));
        values.put("c_allow_show", item.getAllowshow());
        values.put("c_allow_add", item.getAllowAdd());
        values.put("c_allow_chat_show", item.getAllowshowChat());
        values.put("c_allow_chat_add", item.getAllowAddChat());
        values.put("c_nb_member", item.getNbSubscribers());
        // Written as 0 and read back by the readers through setUpdateTime.
        values.put("c_updated", 0);

        if (get(item.getGroupID()) == null) {
            Uri inserted = provider.insert(uri, values);
            String lastSegment = inserted.getLastPathSegment();
            int res = -1;
            try {
                res = Integer.parseInt(lastSegment);

                return res;
            } catch (Exception e) {
                return res;
            }
        } else return update(item);
    }

    /**
     * c_id is left out of the values, so the group id never changes; the row is found by group id
     * and current user together.
     */
    public int update(MesGroupItem item) {
        ContentValues values = new ContentValues();
        values.put("c_user_id", provider.getCurrentUserId());
        values.put("c_name", item.getGroupName());
        values.put("c_description", item.getDesc());
        values.put("c_access", item.getAccess());
        // Derived the same way as in add(), 1 or 0 from the subscriber access, so both write paths
        // store the same flag.
        values.put("c_admin", (item.getSubscriberAccess() == MesGroupItem.ADMIN_ACCESS ? 1 : 0));
        values.put("c_allow_show", item.getAllowshow());
        values.put("c_allow_add", item.getAllowAdd());
        values.put("c_allow_chat_show", item.getAllowshowChat());
        values.put("c_allow_chat_add", item.getAllowAddChat());
        values.put("c_nb_member", item.getNbSubscribers());
        values.put("c_updated", 0);

        int res = -1;
        try {
            // Returns the changed-row count, 0 if the current user has no such group, or -1 if the
            // provider throws.
            res = provider.update(uri, values, "c_id=? AND c_user_id=?", new String[]{"" + item.getGroupID(), "" + provider.getCurrentUserId()});
            return res;
        } catch (Exception e) {
            e.printStackTrace();
            return res;
        }
    }

    /**
     * Returns the current user's group with that id, or null when there is none or the query
     * throws.
     */
    public MesGroupItem get(int id) {
        MesGroupItem item = null;
        try {
            // The loops read by position, so indexes 0 to 11 follow this order: c_admin at 5 feeds
            // setIsAdmin, c_allow_add (6) comes before c_allow_show (7), c_updated at 9 is read as
            // a long, and the two chat flags come last.
            String projection[] = {"c_id", "c_user_id", "c_name", "c_description", "c_access",
                    "c_admin", "c_allow_add", "c_allow_show", "c_nb_member", "c_updated",
                    "c_allow_chat_add", "c_allow_chat_show"};
            Cursor cursor = provider.query(uri, projection, "c_id=? AND c_user_id=?", new String[]{"" + id, "" + provider.getCurrentUserId()}, null);
            if (cursor.moveToNext()) {
                item = new MesGroupItem();
                item.setGroupID(cursor.getInt(0));
                // c_user_id, which add() and update() fill with the current user, is loaded as the
                // owner id.
                item.setOwnerId(cursor.getInt(1));
                item.setGroupName(cursor.getString(2));
                item.setDesc(cursor.getString(3));
                item.setAccess(cursor.getInt(4));
                item.setIsAdmin(cursor.getInt(5));
                item.setAllowAdd(cursor.getInt(6));
                item.setAllowshow(cursor.getInt(7));
                item.setNbSubscribers(cursor.getInt(8));
                item.setUpdateTime(cursor.getLong(9));
                item.setAllowAddChat(cursor.getInt(10));
                item.setAllowshowChat(cursor.getInt(11));
            }
            if (cursor != null && !cursor.isClosed()) cursor.close();

        } catch (Exception e) {
            e.printStackTrace();
        }
        return item;
    }

    /**
     * Every group of the current user; an empty result or a failing query gives an empty list.
     */
    public ArrayList<MesGroupItem> get() {

        ArrayList<MesGroupItem> groups = new ArrayList<MesGroupItem>();
        try {
            String projection[] = {"c_id", "c_user_id", "c_name", "c_description", "c_access",
                    "c_admin", "c_allow_add", "c_allow_show", "c_nb_member", "c_updated",
                    "c_allow_chat_add", "c_allow_chat_show"};
            Cursor cursor = provider.query(uri, projection, "c_user_id=?", new String[]{"" + provider.getCurrentUserId()}, null);
            if (cursor.moveToFirst()) {
                do {
                    MesGroupItem item = new MesGroupItem();
                    item.setGroupID(cursor.getInt(0));
                    item.setOwnerId(cursor.getInt(1));
                    item.setGroupName(cursor.getString(2));
                    item.setDesc(cursor.getString(3));
                    item.setAccess(cursor.getInt(4));
                    item.setIsAdmin(cursor.getInt(5));
                    item.setAllowAdd(cursor.getInt(6));
                    item.setAllowshow(cursor.getInt(7));
                    item.setNbSubscribers(cursor.getInt(8));
                    item.setUpdateTime(cursor.getLong(9));
                    item.setAllowAddChat(cursor.getInt(10));
                    item.setAllowshowChat(cursor.getInt(11));
                    groups.add(item);
                }
                while (cursor.moveToNext());
            }

            if (cursor != null && !cursor.isClosed()) cursor.close();

        } catch (Exception e) {
            e.printStackTrace();
        }
        return groups;
    }

    /**
     * Only rows stored with c_admin 1, that is those whose subscriber access equalled
     * MesGroupItem.ADMIN_ACCESS when written.
     */
    public ArrayList<MesGroupItem> getOnlyAdminGroup() {

        ArrayList<MesGroupItem> groups = new ArrayList<MesGroupItem>();
        try {
            String projection[] = {"c_id", "c_user_id", "c_name", "c_description", "c_access",
                    "c_admin", "c_allow_add", "c_allow_show", "c_nb_member", "c_updated",
                    "c_allow_chat_add", "c_allow_chat_show"};
            Cursor cursor = provider.query(uri, projection, "c_user_id=? AND c_admin=1", new String[]{"" + provider.getCurrentUserId()}, null);
            if (cursor.moveToFirst()) {
                do {
                    MesGroupItem item = new MesGroupItem();
                    item.setGroupID(cursor.getInt(0));
                    item.setOwnerId(cursor.getInt(1));
                    item.setGroupName(cursor.getString(2));
                    item.setDesc(cursor.getString(3));
                    item.setAccess(cursor.getInt(4));
                    item.setIsAdmin(cursor.getInt(5));
                    item.setAllowAdd(cursor.getInt(6));
                    item.setAllowshow(cursor.getInt(7));
                    item.setNbSubscribers(cursor.getInt(8));
                    item.setUpdateTime(cursor.getLong(9));
                    item.setAllowAddChat(cursor.getInt(10));
                    item.setAllowshowChat(cursor.getInt(11));
                    groups.add(item);
                }
                while (cursor.moveToNext());
            }

            if (cursor != null && !cursor.isClosed()) cursor.close();

        } catch (Exception e) {
            e.printStackTrace();
        }
        return groups;
    }

    public ArrayList<MesGroupItem> get(String name) {
        ArrayList<MesGroupItem> groups = new ArrayList<MesGroupItem>();
        // Wrapping in % turns LIKE into a substring match: a name of "chas" becomes "%chas%" and
        // finds any group name containing it, and a % or _ typed inside name also acts as a
        // wildcard.
        name = '%' + name + '%';
        try {
            String projection[] = {"c_id", "c_user_id", "c_name", "c_description", "c_access",
                    "c_admin", "c_allow_add", "c_allow_show", "c_nb_member", "c_updated",
                    "c_allow_chat_add", "c_allow_chat_show"};
            // The pattern is bound as an argument rather than joined into the selection text.
            Cursor cursor = provider.query(uri, projection, "c_user_id=? AND c_name LIKE ?", new String[]{"" + provider.getCurrentUserId(), name}, null);
            if (cursor.moveToFirst()) {
                do {
                    MesGroupItem item = new MesGroupItem();
                    item.setGroupID(cursor.getInt(0));
                    item.setOwnerId(cursor.getInt(1));
                    item.setGroupName(cursor.getString(2));
                    item.setDesc(cursor.getString(3));
                    item.setAccess(cursor.getInt(4));
                    item.setIsAdmin(cursor.getInt(5));
                    item.setAllowAdd(cursor.getInt(6));
                    item.setAllowshow(cursor.getInt(7));
                    item.setNbSubscribers(cursor.getInt(8));
                    item.setUpdateTime(cursor.getLong(9));
                    item.setAllowAddChat(cursor.getInt(10));
                    item.setAllowshowChat(cursor.getInt(11));
                    groups.add(item);
                }
                while (cursor.moveToNext());
            }
            if (cursor != null && !cursor.isClosed()) cursor.close();

        } catch (Exception e) {
            e.printStackTrace();
        }
        return groups;
    }

    /**
     * Picks groups the user may act in: with isPublication true a row needs c_admin=1 or
     * c_allow_add=1, with false c_admin=1 or c_allow_show=1, so admin groups pass either way.
     */
    public ArrayList<MesGroupItem> get(boolean isPublication) {
        ArrayList<MesGroupItem> groups = new ArrayList<MesGroupItem>();
        String where = "";
        if (isPublication) where = "AND (c_admin=1 OR c_allow_add=1)";
        else where = "AND (c_admin=1 OR c_allow_show=1)";

        try {
            String projection[] = {"c_id", "c_user_id", "c_name", "c_description", "c_access",
                    "c_admin", "c_allow_add", "c_allow_show", "c_nb_member", "c_updated",
                    "c_allow_chat_add", "c_allow_chat_show"};
            // The space after the placeholder keeps the two parts apart, giving for example
            // "c_user_id=? AND (c_admin=1 OR c_allow_add=1)"; only the user id is bound.
            Cursor cursor = provider.query(uri, projection, "c_user_id=? " + where, new String[]{"" + provider.getCurrentUserId()}, null);
            if (cursor.moveToFirst()) {
                do {
                    MesGroupItem item = new MesGroupItem();
                    item.setGroupID(cursor.getInt(0));
                    item.setOwnerId(cursor.getInt(1));
                    item.setGroupName(cursor.getString(2));
                    item.setDesc(cursor.getString(3));
                    item.setAccess(cursor.getInt(4));
                    item.setIsAdmin(cursor.getInt(5));
                    item.setAllowAdd(cursor.getInt(6));
                    item.setAllowshow(cursor.getInt(7));
                    item.setNbSubscribers(cursor.getInt(8));
                    item.setUpdateTime(cursor.getLong(9));
                    item.setAllowAddChat(cursor.getInt(10));
                    item.setAllowshowChat(cursor.getInt(11));
                    groups.add(item);
                }
                while (cursor.moveToNext());
            }
            if (cursor != null && !cursor.isClosed()) cursor.close();

        } catch (Exception e) {
            e.printStackTrace();
        }
        return groups;
    }

    /**
     * Counts only the current user's rows through the single row count(*) returns; an empty cursor
     * gives 0.
     */
    public int getTotalRowsinTable() {
        int totalRows = 0;
        String[] columns = new String[]{"count(*)"};
        String whereState = "c_user_id=?";
        Cursor cursor = provider.query(uri, columns, whereState, new String[]{"" + provider.getCurrentUserId()}, null);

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
     * No selection is passed, so all rows in tb_group go whatever their c_user_id; returns the
     * provider's count.
     */
    public int deleteAll() {
        int deleted = 0;
        deleted = provider.delete(uri, null, null);
        return deleted;

    }

    /**
     * Removes the group only when it belongs to the current user and returns the number of rows
     * removed, 0 when none matched.
     */
    public int delete(int id) {
        int deleted = 0;
        deleted = provider.delete(uri, "c_id=? AND c_user_id=?", new String[]{"" + id, "" + provider.getCurrentUserId()});
        return deleted;

    }

}
