/*
 * Reads and writes color rows, each an id, a name and a color string, in the tb_color table. The
 * work goes through a CacheDatabaseProvider that the single ColorDB instance creates and keeps for
 * every call; calls reach that provider object directly rather than through a ContentResolver.
 * Each method maps ColorItem fields to and from the c_id, c_name and c_color columns by fixed
 * position.
 */
package fr.elnobex.naturapass.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import fr.elnobex.naturapass.bean.ColorItem;
import fr.jaldalia.providers.CacheDatabaseProvider;

import java.util.ArrayList;

public class ColorDB {

    private Uri uri = Uri.parse("content://fr.elnobex.naturapass.cache.database/tb_color");

    private static ColorDB db;

    private CacheDatabaseProvider provider;

    private ColorDB() {
        provider = new CacheDatabaseProvider();
    }

    /**
     * Creates the instance on the first call; later calls return the same object and its provider.
     */
    public static ColorDB getInstance() {
        if(db == null) {
            db = new ColorDB();
        }
        return db;
    }

    /**
     * Returns the number at the end of the URI the provider hands back, so a result ending in /7
     * gives 7; a non-numeric last segment makes parseInt throw, which is swallowed and leaves -1.
     */
    public int add(ColorItem item) {
        ContentValues values = new ContentValues();
        values.put("c_id", item.id);
        values.put("c_name", item.name);
        values.put("c_color", item.color);
        Uri resultUri = provider.insert(uri, values);
        String id = resultUri.getLastPathSegment();
        int insertId = -1;
        try {
            insertId = Integer.parseInt(id);
        } catch (Exception e) {
        }
        return insertId;
    }

    /**
     * Matches rows by c_id, bound as a string argument, and writes c_id back with its own value;
     * returns the provider's result, or -1 if the call throws.
     */
    public int update(ColorItem item) {
        int updateId = -1;
        ContentValues values = new ContentValues();
        values.put("c_id", item.id);
        values.put("c_name", item.name);
        values.put("c_color", item.color);
        try {
            updateId = provider.update(uri, values, "c_id" + "=?", new String[]{item.id + ""});
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return updateId;
    }

    /**
     * Returns null when no row has the id or when the query throws; moveToNext moves a fresh
     * cursor onto its first row, and only that row is read.
     */
    public ColorItem get(int id) {
        ColorItem item = null;
        try {
            Cursor cursor = provider.query(uri, new String[]{"c_id",
                    "c_name",
                    "c_color"}, "c_id" + "=?", new String[]{id + ""}, null);
            if (cursor.moveToNext()) {
                item = new ColorItem();
                item.id = cursor.getInt(0);
                item.name = cursor.getString(1);
                item.color = cursor.getString(2);

            }

            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }

        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return item;
    }

    /**
     * Returns an empty list when the table has no rows; if an exception stops the loop, the items
     * already added are still returned.
     */
    public ArrayList<ColorItem> get() {
        ArrayList<ColorItem> list = new ArrayList<ColorItem>();
        try {
            Cursor cursor = provider.query(uri, new String[]{"c_id",
                    "c_name",
                    "c_color"}, null, null, null);
            if (cursor.moveToFirst()) {
                do {
                    ColorItem item = new ColorItem();
                    item.id = cursor.getInt(0);
                    item.name = cursor.getString(1);
                    item.color = cursor.getString(2);
                    list.add(item);
                } while (cursor.moveToNext());
            }

            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }

        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return list;
    }

    /**
     * Reads the single count(*) value, and a cursor with no rows gives 0; unlike the reads above,
     * exceptions from the query reach the caller.
     */
    public int getTotalRowsinTable() {
        Cursor mCursor = provider.query(uri, new String[]{"count(*)"}, null, null, null);
        int rowsNumber = 0;
        if (mCursor.getCount() > 0) {
            mCursor.moveToFirst();
            rowsNumber = mCursor.getInt(0);
        } else {
            mCursor.close();
            return 0;
        }

        mCursor.close();
        return rowsNumber;
    }

    /**
     * Passes no selection or arguments and returns whatever the provider's delete returns.
     */
    public int delete() {
        int deleteId = -1;
        deleteId = provider.delete(uri, null, null);
        return deleteId;
    }

}
