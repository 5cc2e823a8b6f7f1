/*
 * Caches publication favorites in tb_favorite, mapping each PublicationFavorite field to a column
 * through a CacheDatabaseProvider called directly. One lazily built instance keeps the Uri and
 * provider. add() looks the id up with get(int) and then inserts or hands over to update(). The
 * list readers, update() and delete(int) filter on the provider's current user id, while get(int),
 * the row count and delete() do not. All three readers share one seventeen-column projection whose
 * order fixes the cursor indexes they read, and c_updated is written as 0 on each add and update.
 */
package fr.elnobex.naturapass.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import fr.elnobex.naturapass.bean.PublicationFavorite;
import fr.jaldalia.providers.CacheDatabaseProvider;

import java.util.ArrayList;

public class FavoriteDB {

    private Uri uri;
    private CacheDatabaseProvider provider;

    private static FavoriteDB db;

    private FavoriteDB() {
        uri = Uri.parse("content://fr.elnobex.naturapass.cache.database/tb_favorite");
        provider = new CacheDatabaseProvider();
    }

    /**
     * Builds the instance on the first call and returns that same one afterwards, so every caller
     * shares one Uri and provider.
     */
    public static FavoriteDB getInstance() {
        if (db == null) {
            db = new FavoriteDB();
        }
        return db;
    }

    /**
     * Upserts: when get(item.id) finds no row the values are inserted and the result is the number
     * parsed from the last path segment of the returned Uri, -1 if that segment is not numeric;
     * otherwise the changed-row count from update(item) is returned.
     */
    public int add(PublicationFavorite item) {

        ContentValues values = new ContentValues();
        values.put("c_id", item.id);
        // The owner stored is the provider's current user, not item.userId, which is what lets
        // get() and getDefault() find the row for that user.
        values.put("c_user_id", provider.getCurrentUserId());
        values.put("c_name", item.name);
        values.put("c_legend", item.legend);
        values.put("c_color", item.color);
        values.put("c_tree", item.category_tree);
        values.put("c_card", item.card_id);
        values.put("c_animal", item.animal);
        values.put("c_specific", item.specific);
        values.put("c_sharing", item.share);
        values.put("c_category", item.category_id);
        values.put("c_attchments", item.attachments);
        values.put("c_groups", item.groups);
        values.put("c_hunts", item.hunts);
        values.put("c_default", item.defaultTree);
        values.put("c_shareusers", item.shareUsers);
        // Stored as 0 here and read back into updateTime by the readers.
        values.put("c_updated", 0);

        // The existence check relies on get(int), which matches on c_id alone.
        if (get(item.id) == null) {
            Uri inserted = provider.insert(uri, values);
            String lastSegment = inserted.getLastPathSegment();
            int res = -1;
            try {
                res = Integer.parseInt(lastSegment);

                return res;
            } catch (Exception e) {
                return res;
            }
        } else {
            return update(item);
        }
    }

    /**
     * Like add(), this writes the current user into c_user_id, matching the WHERE clause, so the
     * row always stays with that user whatever item.userId holds.
     */
    public int update(PublicationFavorite item) {
        // c_id is not among the values, so the key column is never rewritten; only the other
        // columns change.
        ContentValues values = new ContentValues();
        values.put("c_user_id", provider.getCurrentUserId());
        values.put("c_name", item.name);
        values.put("c_legend", item.legend);
        values.put("c_color", item.color);
        values.put("c_tree", item.category_tree);
        values.put("c_card", item.card_id);
        values.put("c_animal", item.animal);
        values.put("c_specific", item.specific);
        values.put("c_sharing", item.share);
        values.put("c_category", item.category_id);
        values.put("c_attchments", item.attachments);
        values.put("c_groups", item.groups);
        values.put("c_hunts", item.hunts);
        values.put("c_default", item.defaultTree);
        values.put("c_shareusers", item.shareUsers);
        values.put("c_updated", 0);

        int res = -1;
        try {
            // Returns the number of rows changed, 0 when the current user has no row with that
            // c_id, or -1 if the provider throws.
            res = provider.update(uri, values, "c_id=? AND c_user_id=?", new String[]{"" + item.id, "" + provider.getCurrentUserId()});
            return res;
        } catch (Exception e) {
            e.printStackTrace();
            return res;
        }
    }

    /**
     * Reads the first row with that c_id whatever its c_user_id, or null if there is none; an
     * exception is printed to standard output and also gives null.
     */
    public PublicationFavorite get(int id) {
        PublicationFavorite item = null;
        try {
            // This order fixes the indexes read below: 0 is c_id, 12 is c_updated read as a long,
            // and 13 to 16 are c_groups, c_hunts, c_default and c_shareusers.
            String projection[] = {"c_id", "c_user_id", "c_name", "c_legend", "c_color",
                    "c_tree", "c_card", "c_animal", "c_specific",
                    "c_sharing", "c_category", "c_attchments", "c_updated",
                    "c_groups", "c_hunts", "c_default", "c_shareusers"};
            Cursor cursor = provider.query(uri, projection, "c_id=?", new String[]{"" + id}, null);
            if (cursor.moveToNext()) {
                item = new PublicationFavorite();
                item.id = cursor.getInt(0);
                item.userId = cursor.getInt(1);
                item.name = cursor.getString(2);
                item.legend = cursor.getString(3);
                item.color = cursor.getInt(4);
                item.category_tree = cursor.getString(5);
                item.card_id = cursor.getInt(6);
                item.animal = cursor.getInt(7);
                item.specific = cursor.getInt(8);
                item.share = cursor.getInt(9);
                item.category_id = cursor.getInt(10);
                item.attachments = cursor.getString(11);
                item.updateTime = cursor.getLong(12);
                item.groups = cursor.getString(13);
                item.hunts = cursor.getString(14);
                item.defaultTree = cursor.getInt(15);
                item.shareUsers = cursor.getString(16);
            }
            if (cursor != null && !cursor.isClosed()) cursor.close();

        } catch (Exception e) {
            System.out.println(e);
        }
        return item;
    }

    /**
     * Returns every favorite of the current user, or an empty list when there are none or the
     * query throws.
     */
    public ArrayList<PublicationFavorite> get() {

        ArrayList<PublicationFavorite> favorites = new ArrayList<PublicationFavorite>();
        try {
            String projection[] = {"c_id", "c_user_id", "c_name", "c_legend", "c_color",
                    "c_tree", "c_card", "c_animal", "c_specific",
                    "c_sharing", "c_category", "c_attchments", "c_updated",
                    "c_groups", "c_hunts", "c_default", "c_shareusers"};
            // Only the current user id is bound, so rows cached for other users are left out.
            Cursor cursor = provider.query(uri, projection, "c_user_id=?", new String[]{"" + provider.getCurrentUserId()}, null);
            if (cursor.moveToFirst()) {
                do {
                    PublicationFavorite item = new PublicationFavorite();
                    item.id = cursor.getInt(0);
                    item.userId = cursor.getInt(1);
                    item.name = cursor.getString(2);
                    item.legend = cursor.getString(3);
                    item.color = cursor.getInt(4);
                    item.category_tree = cursor.getString(5);
                    item.card_id = cursor.getInt(6);
                    item.animal = cursor.getInt(7);
                    item.specific = cursor.getInt(8);
                    item.share = cursor.getInt(9);
                    item.category_id = cursor.getInt(10);
                    item.attachments = cursor.getString(11);
                    item.updateTime = cursor.getLong(12);
                    item.groups = cursor.getString(13);
                    item.hunts = cursor.getString(14);
                    item.defaultTree = cursor.getInt(15);
                    item.shareUsers = cursor.getString(16);
                    favorites.add(item);
                }
                while (cursor.moveToNext());
            }

            if (cursor != null && !cursor.isClosed()) cursor.close();

        } catch (Exception e) {
            e.printStackTrace();
        }
        return favorites;
    }

    /**
     * Same as get() but limited to rows whose c_default is 1, the value add() and update() take
     * from item.defaultTree.
     */
    public ArrayList<PublicationFavorite> getDefault() {

        ArrayList<PublicationFavorite> favorites = new ArrayList<PublicationFavorite>();
        try {
            String projection[] = {"c_id", "c_user_id", "c_name", "c_legend", "c_color",
                    "c_tree", "c_card", "c_animal", "c_specific",
                    "c_sharing", "c_category", "c_attchments", "c_updated",
                    "c_groups", "c_hunts", "c_default", "c_shareusers"};
            Cursor cursor = provider.query(uri, projection, "c_user_id=? AND c_default = 1", new String[]{"" + provider.getCurrentUserId()}, null);
            if (cursor.moveToFirst()) {
                do {
                    PublicationFavorite item = new PublicationFavorite();
                    item.id = cursor.getInt(0);
                    item.userId = cursor.getInt(1);
                    item.name = cursor.getString(2);
                    item.legend = cursor.getString(3);
                    item.color = cursor.getInt(4);
                    item.category_tree = cursor.getString(5);
                    item.card_id = cursor.getInt(6);
                    item.animal = cursor.getInt(7);
                    item.specific = cursor.getInt(8);
                    item.share = cursor.getInt(9);
                    item.category_id = cursor.getInt(10);
                    item.attachments = cursor.getString(11);
                    item.updateTime = cursor.getLong(12);
                    item.groups = cursor.getString(13);
                    item.hunts = cursor.getString(14);
                    item.defaultTree = cursor.getInt(15);
                    item.shareUsers = cursor.getString(16);
                    favorites.add(item);
                }
                while (cursor.moveToNext());
            }

            if (cursor != null && !cursor.isClosed()) cursor.close();

        } catch (Exception e) {
            e.printStackTrace();
        }
        return favorites;
    }

    /**
     * Counts all rows in tb_favorite with no user filter; count(*) gives one row, and an empty
     * cursor returns 0.
     */
    public int getTotalRowsinTable() {
        int totalRows = 0;
        String[] columns = new String[]{"count(*)"};
        Cursor cursor = provider.query(uri, columns, null, null, null);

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
     * Passes no selection, so the rows of every user are removed; returns the provider's count.
     */
    public int delete() {
        int deleted = 0;
        deleted = provider.delete(uri, null, null);
        return deleted;

    }

    /**
     * Removes only the current user's row with that c_id and returns how many rows went, 0 when
     * none matched.
     */
    public int delete(int id) {
        int deleted = 0;
        deleted = provider.delete(uri, "c_id=? AND c_user_id=?", new String[]{"" + id, "" + provider.getCurrentUserId()});
        return deleted;
    }

}
