/*
 * Stores Calibre records as c_id and c_name rows of one cached table, addressed by a fixed content
 * URI. The table is reached through a CacheDatabaseProvider that the class constructs itself, not
 * through a ContentResolver. Callers share one instance from getInstance; add and update write
 * rows, the get methods turn cursor rows back into Calibre objects, and the count and delete
 * methods act on the whole table.
 */
package fr.elnobex.naturapass.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import fr.elnobex.naturapass.bean.Calibre;
import fr.jaldalia.providers.CacheDatabaseProvider;

import java.util.ArrayList;

public class WeaponCalibreDB {
    /**
     * Created lazily on the first getInstance call and reused for every later call.
     */
    private static WeaponCalibreDB db;
    private Uri uri;
    private CacheDatabaseProvider provider;

    private WeaponCalibreDB() {
        uri = Uri.parse("content://fr.elnobex.naturapass.cache.database/tb_weapon_calibre");
        provider = new CacheDatabaseProvider();
    }

    public static WeaponCalibreDB getInstance() {
        if (db == null) {
            db = new WeaponCalibreDB();
        }
        return db;
    }

    public int add(Calibre calibre) {
        ContentValues cv = new ContentValues();
        cv.put("c_id", calibre.id);
        cv.put("c_name", calibre.name);
        Uri uriInsert = provider.insert(uri, cv);

        int id = -1;

        try {
            // The new row id is the numeric last path segment of the returned URI; a null URI or a
            // non-numeric segment throws here, the exception is ignored, and -1 is returned.
            id = Integer.parseInt(uriInsert.getLastPathSegment());
        } catch (Exception e) {

        }

        return id;
    }

    public int update(Calibre calibre) {
        ContentValues cv = new ContentValues();
        cv.put("c_id", calibre.id);
        cv.put("c_name", calibre.name);
        int updated = -1;
        try {
            // Rows are matched on c_id, so the id is both rewritten and used as the key; -1 means
            // the call threw, otherwise the provider's count is returned as is.
            updated = provider.update(uri, cv, "c_id=?", new String[]{"" + calibre.id});
        } catch (Exception e) {
            e.printStackTrace();
        }
        return updated;
    }

    public Calibre get(int id) {
        Calibre calibre = null;
        try {
            Cursor cursor = provider.query(uri, new String[]{"c_id", "c_name"}, "c_id=?", new String[]{"" + id}, null);
            // Only the first matching row is read; null means no match or a failed query.
            if (cursor.moveToNext()) {
                calibre = new Calibre();
                calibre.id = cursor.getInt(0);
                calibre.name = cursor.getString(1);
            }
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return calibre;
    }

    public ArrayList<Calibre> get() {
        ArrayList<Calibre> calibres = new ArrayList<>();

        try {
            Cursor cursor = provider.query(uri, new String[]{"c_id", "c_name"}, null, null, null);
            // The moveToFirst check guards the do-while, so an empty table gives an empty list
            // instead of a read from a missing row.
            if (cursor.moveToFirst()) {
                do {
                    Calibre calibre = new Calibre();
                    calibre.id = cursor.getInt(0);
                    calibre.name = cursor.getString(1);
                    calibres.add(calibre);
                } while (cursor.moveToNext());
            }
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return calibres;
    }

    public int getTotalRowsinTable() {
        Cursor cursor = provider.query(uri, new String[]{"count(*)"}, null, null, null);

        if (cursor.getCount() == 0) {
            cursor.close();
            return 0;
        }

        cursor.moveToFirst();
        int count = cursor.getInt(0);
        cursor.close();
        return count;
    }

    public int delete() {
        // No selection is passed, so every row of the table is removed.
        return provider.delete(uri, null, null);
    }
}
