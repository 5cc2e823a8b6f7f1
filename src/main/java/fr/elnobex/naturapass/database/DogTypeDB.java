/*
 * Caches dog types in the tb_dog_type table by calling a CacheDatabaseProvider directly with a
 * fixed content Uri, turning TypeDog objects into c_id and c_name columns and back. One lazily
 * created instance holds the Uri and provider that the data methods share. Writes go through add()
 * or update(), reads return one TypeDog by id or every row, and delete() empties the table.
 */
package fr.elnobex.naturapass.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import fr.elnobex.naturapass.bean.TypeDog;
import fr.jaldalia.providers.CacheDatabaseProvider;

import java.util.ArrayList;

public class DogTypeDB {

    private Uri uri;
    private CacheDatabaseProvider provider;

    private static DogTypeDB db;

    private DogTypeDB() {
        uri = Uri.parse("content://fr.elnobex.naturapass.cache.database/tb_dog_type");
        provider = new CacheDatabaseProvider();
    }

    /**
     * Builds the instance on the first call and returns that same one afterwards, so all callers
     * share one Uri and provider.
     */
    public static DogTypeDB getInstance() {
        if (db == null) {
            db = new DogTypeDB();
        }
        return db;
    }

    /**
     * Inserts without checking for an existing c_id, and returns the number parsed from the last
     * path segment of the Uri the provider returns: a segment of 12 gives 12, and a segment that
     * is not a whole number gives -1.
     */
    public int add(TypeDog type) {

        ContentValues values = new ContentValues();
        values.put("c_id", type.id);
        values.put("c_name", type.name);

        Uri inserted = provider.insert(uri, values);
        String lastSegment = inserted.getLastPathSegment();
        int res = -1;
        try {
            res = Integer.parseInt(lastSegment);

            return res;
        } catch (Exception e) {
            return res;
        }
    }

    public int update(TypeDog item) {
        ContentValues values = new ContentValues();
        values.put("c_id", item.id);
        values.put("c_name", item.name);

        int res = -1;
        try {
            // Matches on c_id only; the result is the provider's count of changed rows, or -1 when
            // the provider throws.
            res = provider.update(uri, values, "c_id=?", new String[]{"" + item.id});
            return res;
        } catch (Exception e) {
            e.printStackTrace();
            return res;
        }
    }


    /**
     * Returns the first row with that c_id, or null when none matches or the query throws.
     */
    public TypeDog get(int id) {
        TypeDog type = null;
        try {
            String projection[] = {"c_id", "c_name"};
            Cursor cursor = provider.query(uri, projection, "c_id=?", new String[]{"" + id}, null);
            if (cursor.moveToNext()) {
                type = new TypeDog();
                type.id = cursor.getInt(0);
                type.name = cursor.getString(1);
            }
            if (cursor != null && !cursor.isClosed()) cursor.close();

        } catch (Exception e) {
            e.printStackTrace();
        }
        return type;
    }

    public ArrayList<TypeDog> get() {

        ArrayList<TypeDog> dogTypeItems = new ArrayList<TypeDog>();
        try {
            String projection[] = {"c_id", "c_name"};
            Cursor cursor = provider.query(uri, projection, null, null, null);
            if (cursor.moveToFirst()) {
                do {
                    TypeDog type = new TypeDog();
                    type.id = cursor.getInt(0);
                    type.name = cursor.getString(1);
                    dogTypeItems.add(type);
                }
                while (cursor.moveToNext());
            }

            if (cursor != null && !cursor.isClosed()) cursor.close();

        } catch (Exception e) {
            e.printStackTrace();
        }
        return dogTypeItems;
    }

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

    public int delete() {
        int deleted = 0;
        // No selection is passed, so every row in tb_dog_type goes; returns the provider's count.
        deleted = provider.delete(uri, null, null);
        return deleted;

    }

}
