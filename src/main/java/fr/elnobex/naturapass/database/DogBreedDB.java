/*
 * Reads and writes dog breed rows, each an id and a name, in the tb_dog_breed table through a
 * CacheDatabaseProvider owned by the single DogBreedDB instance. It follows the same pattern as
 * ColorDB, with only the c_id and c_name columns.
 */
package fr.elnobex.naturapass.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import fr.elnobex.naturapass.bean.BreedDog;
import fr.jaldalia.providers.CacheDatabaseProvider;

import java.util.ArrayList;

public class DogBreedDB {

    private Uri uri = Uri.parse("content://fr.elnobex.naturapass.cache.database/tb_dog_breed");

    private static DogBreedDB db;

    private CacheDatabaseProvider provider;

    private DogBreedDB() {
        provider = new CacheDatabaseProvider();
    }

    /**
     * Created on the first call; later calls share the same instance and provider.
     */
    public static DogBreedDB getInstance() {
        if(db == null) {
            db = new DogBreedDB();
        }
        return db;
    }

    /**
     * Returns the numeric last segment of the URI the insert returns, for example 12 from one
     * ending in /12, or -1 when that segment does not parse.
     */
    public int add(BreedDog dog) {
        ContentValues values = new ContentValues();
        values.put("c_id", dog.id);
        values.put("c_name", dog.name);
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
     * Matches on c_id and writes the same id back along with the name; returns the provider's
     * result, or -1 if the provider call throws.
     */
    public int update(BreedDog dog) {
        int updateId = -1;
        ContentValues values = new ContentValues();
        values.put("c_id", dog.id);
        values.put("c_name", dog.name);
        try {
            updateId = provider.update(uri, values, "c_id" + "=?", new String[]{dog.id + ""});
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return updateId;
    }

    /**
     * Returns null for an unknown id or a failed query; otherwise returns the breed built from the
     * first matching row.
     */
    public BreedDog get(int id) {
        BreedDog breed = null;
        try {
            Cursor cursor = provider.query(uri, new String[]{"c_id",
                    "c_name"}, "c_id" + "=?", new String[]{id + ""}, null);
            if (cursor.moveToNext()) {
                breed = new BreedDog();
                breed.id = cursor.getInt(0);
                breed.name = cursor.getString(1);

            }

            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }

        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return breed;
    }

    /**
     * Returns an empty list for an empty table, and keeps the breeds read so far if an exception
     * interrupts the loop.
     */
    public ArrayList<BreedDog> get() {
        ArrayList<BreedDog> list = new ArrayList<BreedDog>();
        try {
            Cursor cursor = provider.query(uri, new String[]{"c_id",
                    "c_name"}, null, null, null);
            if (cursor.moveToFirst()) {
                do {
                    BreedDog breed = new BreedDog();
                    breed.id = cursor.getInt(0);
                    breed.name = cursor.getString(1);
                    list.add(breed);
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
     * The only read here without a try block, so query exceptions reach the caller; an empty
     * cursor gives 0.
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
     * Hands the provider no selection and returns its result.
     */
    public int delete() {
        int deleteId = -1;
        deleteId = provider.delete(uri, null, null);

        return deleteId;
    }


}
