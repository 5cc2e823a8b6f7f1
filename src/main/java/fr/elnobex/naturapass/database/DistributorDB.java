/*
 * Stores distributor records in the tb_distributor table through a CacheDatabaseProvider held by
 * the single DistributorDB instance. Writes copy Distributor getters into ContentValues, and reads
 * copy cursor columns into setters. Reads look up one row by id or every row inside a
 * latitude/longitude box, and both map the same twelve-column projection by position. Reads catch
 * and print exceptions and return null or a possibly empty list, while the count and delete calls
 * let exceptions through.
 */
package fr.elnobex.naturapass.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import fr.elnobex.naturapass.bean.Distributor;
import fr.jaldalia.providers.CacheDatabaseProvider;

import java.util.ArrayList;

public class DistributorDB {

    private Uri uri = Uri.parse("content://fr.elnobex.naturapass.cache.database/tb_distributor");

    private static DistributorDB db;

    private CacheDatabaseProvider provider;

    private DistributorDB() {
        provider = new CacheDatabaseProvider();
    }

    /**
     * Creates the instance and its provider on the first call and returns the same object after
     * that.
     */
    public static DistributorDB getInstance() {
        if (db == null) {
            db = new DistributorDB();
        }
        return db;
    }

    /**
     * Writes eight of the columns the reads request; c_brands, c_cp, c_city and c_updated are not
     * set here. The result is the numeric last segment of the returned URI, or -1 when that
     * segment does not parse.
     */
    public int add(Distributor distributor) {
        ContentValues values = new ContentValues();
        values.put("c_id", distributor.getId());
        values.put("c_name", distributor.getName());
        values.put("c_address", distributor.getAddress());
        values.put("c_email", distributor.getEmail());
        values.put("c_logo", distributor.getThubmnail());
        values.put("c_tel", distributor.getTelephone());
        values.put("c_lat", distributor.getLatitude());
        values.put("c_lon", distributor.getLongitude());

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
     * Unlike add, c_id is not put in the values: it only selects the row through the bound
     * argument, so the id itself is never rewritten. Returns the provider's result, or -1 if the
     * update throws.
     */
    public int update(Distributor distributor) {
        int updateId = -1;
        ContentValues values = new ContentValues();

        values.put("c_name", distributor.getName());
        values.put("c_address", distributor.getAddress());
        values.put("c_email", distributor.getEmail());
        values.put("c_logo", distributor.getThubmnail());
        values.put("c_tel", distributor.getTelephone());
        values.put("c_lat", distributor.getLatitude());
        values.put("c_lon", distributor.getLongitude());
        try {
            updateId = provider.update(uri, values, "c_id" + "=?",
                    new String[]{distributor.getId() + ""});
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return updateId;
    }

    /**
     * Returns null when no row matches or the query throws; only the first matching row is read.
     */
    public Distributor get(int id) {
        Distributor distributor = null;
        try {
            Cursor cursor = provider.query(uri, new String[]{"c_id",
                    "c_name",
                    "c_address",
                    "c_email",
                    "c_logo",
                    "c_tel",
                    "c_lat",
                    "c_lon",
                    "c_brands",
                    "c_cp",
                    "c_city",
                    "c_updated"}, "c_id" + "=?", new String[]{id + ""},
                    null);
            if (cursor.moveToNext()) {
                distributor = new Distributor();
                // Indices 0 to 10 follow the projection order, so adding or reordering a projected
                // column means shifting these reads; latitude and longitude are read as strings,
                // and index 11, c_updated, is not copied into the bean.
                distributor.setId(cursor.getInt(0));
                distributor.setName(cursor.getString(1));
                distributor.setAddress(cursor.getString(2));
                distributor.setEmail(cursor.getString(3));
                distributor.setThubmnail(cursor.getString(4));
                distributor.setTelephone(cursor.getString(5));
                distributor.setLatitude(cursor.getString(6));
                distributor.setLongitude(cursor.getString(7));
                distributor.setBandJson(cursor.getString(8));
                distributor.setCp(cursor.getString(9));
                distributor.setCity(cursor.getString(10));
            }

            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }

        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return distributor;
    }

    /**
     * Both ranges are inclusive because SQL BETWEEN is, and a minimum above its maximum matches
     * nothing.
     */
    public ArrayList<Distributor> get(double minLat, double maxLat, double minLon, double maxLon) {
        ArrayList<Distributor> list = new ArrayList<Distributor>();
        // Selection limited to the given latitude/longitude box
        StringBuffer buffer = new StringBuffer();
        // For minLat 45.0, maxLat 46.0, minLon 1.5 and maxLon 2.5 the selection becomes (c_lat
        // BETWEEN 45.0 AND 46.0) AND (c_lon BETWEEN 1.5 AND 2.5), with the doubles written into
        // the text, so no selection arguments are passed.
        buffer.append("(").append("c_lat")
                .append(" BETWEEN ").append(minLat).append(" AND ").append(maxLat)
                .append(") AND (").append("c_lon")
                .append(" BETWEEN ").append(minLon).append(" AND ").append(maxLon)
                .append(") ");

        try {
            Cursor cursor = provider.query(uri, new String[]{"c_id",
                    "c_name",
                    "c_address",
                    "c_email",
                    "c_logo",
                    "c_tel",
                    "c_lat",
                    "c_lon",
                    "c_brands",
                    "c_cp",
                    "c_city",
                    "c_updated"}, buffer.toString(),
                    null, null);
            // An empty box yields an empty list; if reading stops on an exception, the
            // distributors already added are still returned.
            if (cursor.moveToFirst()) {
                do {
                    Distributor distributor = new Distributor();
                    distributor.setId(cursor.getInt(0));
                    distributor.setName(cursor.getString(1));
                    distributor.setAddress(cursor.getString(2));
                    distributor.setEmail(cursor.getString(3));
                    distributor.setThubmnail(cursor.getString(4));
                    distributor.setTelephone(cursor.getString(5));
                    distributor.setLatitude(cursor.getString(6));
                    distributor.setLongitude(cursor.getString(7));
                    distributor.setBandJson(cursor.getString(8));
                    distributor.setCp(cursor.getString(9));
                    distributor.setCity(cursor.getString(10));
                    list.add(distributor);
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
     * A cursor with no rows gives 0; otherwise the single count(*) value is returned.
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
     * Passes no selection or arguments and returns the provider's delete result unchanged.
     */
    public int delete() {
        int deleteId = -1;
        deleteId = provider.delete(uri, null, null);

        return deleteId;
    }

}
