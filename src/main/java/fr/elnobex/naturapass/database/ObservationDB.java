/*
 * Keeps a table of animals through a content-provider URI: an id, a name, and a normalized copy of
 * the name used for searching. getInstance returns one shared object that serves every call. add
 * and update both derive c_name_normalizer from the name with getStandardKey. search runs the
 * keyword through the same function, so stored and searched text compare in one form: accents
 * stripped, with only letters, digits and whitespace kept. Search results come in pages of up to
 * fifty rows.
 */
package fr.elnobex.naturapass.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import fr.elnobex.naturapass.bean.Observation;
import fr.elnobex.naturapass.common.Logger;
import fr.jaldalia.providers.DatabaseContentProvider;

import java.text.Normalizer;
import java.util.ArrayList;

import org.apache.commons.lang.StringUtils;

public class ObservationDB {
    private Uri uri = Uri.parse("content://fr.elnobex.naturapass.database/tb_animal");

    private static ObservationDB db;
    private DatabaseContentProvider provider = new DatabaseContentProvider();

    private ObservationDB() {

    }

    /**
     * Creates the shared instance on first use and returns it on every later call.
     */
    public static ObservationDB getInstance() {
        if (db == null) {
            db = new ObservationDB();
        }
        return db;
    }

    /**
     * Inserts when get finds no row for animalId, otherwise calls update. Returns the new row id
     * from the inserted URI's last segment, -1 if that does not parse, or update's result.
     */
    public int add(Observation observation) {
        int result = -1;
        ContentValues values = new ContentValues();
        values.put("c_id", observation.animalId);
        values.put("c_name", observation.name);
        values.put("c_name_normalizer", getStandardKey(observation.name));
        if (get(observation.animalId) == null) {
            String id = provider.insert(uri, values).getLastPathSegment();
            try {
                result = Integer.parseInt(id);
            } catch (Exception e) {
            }
        } else
            return update(observation);
        return result;
    }

    /**
     * Rewrites the name and its normalized form on rows matching animalId; c_id is the match key
     * and stays unchanged.
     */
    public int update(Observation observation) {
        int result = 1;
        ContentValues values = new ContentValues();
        values.put("c_name", observation.name);
        values.put("c_name_normalizer", getStandardKey(observation.name));
        try {
            result = provider.update(uri, values, "c_id=?", new String[]{"" + observation.animalId});
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Returns up to fifty animals whose normalized name contains the normalized keyword, starting
     * at row offSet. For example, the keyword "Pic-vert" is reduced to "Picvert" before matching.
     */
    public ArrayList<Observation> search(String keyword, int offSet) {
        String key = getStandardKey(keyword);
        Logger.d(getClass().getName(), "" + key);
        ArrayList<Observation> observations = new ArrayList<Observation>();
        Uri searchUri = Uri.parse("content://fr.elnobex.naturapass.database/tb_animal");
        // offSet 100 gives "100, 50", meaning skip a hundred rows and return the next fifty.
        searchUri = searchUri.buildUpon().appendQueryParameter("limit", (offSet + ", 50")).build();
        try {
            // key only holds letters, digits and whitespace after getStandardKey
            Cursor cursor = provider.query(searchUri, new String[]{"c_id", "c_name"}
                    , "c_name_normalizer like '%" + key + "%'"
                    , null, null);
            // If key is empty, the pattern becomes '%%', which matches every non-null normalized
            // name.
            if (cursor.moveToFirst()) {
                do {
                    Observation observation = new Observation();
                    observation.animalId = cursor.getInt(0);
                    observation.name = cursor.getString(1);
                    observations.add(observation);
                } while (cursor.moveToNext());
            }
            if (cursor != null && !cursor.isClosed()) cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return observations;
    }

    /**
     * Turns a name into its search form. "Éléphant d'Afrique" becomes "Elephant d'Afrique" after
     * getNormalizerString, then "Elephant dAfrique" once the apostrophe is removed, and finally
     * trim strips outer whitespace.
     */
    private String getStandardKey(String keyword) {
        String key = getNormalizerString(keyword);
        key = key.replaceAll("[^a-zA-Z0-9\\s]", "");
        if (!StringUtils.isEmpty(key)) {
            key = key.trim();
        } else
            key = "";
        return key;
    }

    /**
     * NFD splits an accented letter into a base letter and combining marks. Removing every
     * non-ASCII character then keeps the base letter and drops all other non-ASCII characters
     * entirely.
     */
    private String getNormalizerString(String key) {
        return Normalizer.normalize(key, Normalizer.Form.NFD).replaceAll("[^\\p{ASCII}]", "");
    }

    /**
     * Returns the animal whose c_id equals noteId, or null when none matches or the query throws.
     * add relies on that null to decide to insert.
     */
    public Observation get(int noteId) {
        Observation observation = null;
        try {
            Cursor cursor = provider.query(uri,
                    new String[]{"c_id", "c_name"}, "c_id=?", new String[]{"" + noteId}, null);
            if (cursor.moveToNext()) {
                observation = new Observation();
                observation.animalId = cursor.getInt(0);
                observation.name = cursor.getString(1);
            }
            if (cursor != null && !cursor.isClosed()) cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return observation;
    }

    /**
     * Counts all rows with count(*) and returns 0 if the cursor holds no row.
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
     * A null selection deletes every animal row; returns the provider's deleted count.
     */
    public int delete() {
        return provider.delete(uri, null, null);
    }
}
