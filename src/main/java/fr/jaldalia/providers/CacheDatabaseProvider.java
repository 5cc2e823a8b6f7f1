/*
 * Keeps the cache database in step with the server's sync data. Each section arrives as a
 * JSONArray of SQL statements, and execute runs the whole array in one transaction. Before a sync,
 * callers can ask for a table's newest c_updated time and the ids already cached. All reads go
 * through value, which runs a single-value SELECT. For per-user tables that SELECT is filtered on
 * c_user_id, bound to getCurrentUserId, which is read from preferences on every call. The optional
 * clearing before an update is a plain delete run before, and outside, the transaction that
 * applies the statements.
 */
package fr.jaldalia.providers;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.database.CacheDatabaseHelper;
import fr.elnobex.naturapass.database.CacheDatabaseHelper.CarteTable;
import fr.elnobex.naturapass.database.CacheDatabaseHelper.DBVersionTable;

import org.json.JSONArray;

/**
 * Rows of the cache database (CacheDatabaseHelper):
 * content://fr.elnobex.naturapass.cache.database/&lt;table&gt;, plus the bulk work of the sync. The
 * server sends each cached section as a list of SQL statements ("sqlite" arrays) that are run as
 * they are, one transaction per list; the per-user tables are read for the signed-in user only.
 */
public class CacheDatabaseProvider extends DatabaseContentProvider {

    /**
     * Points every inherited CRUD call, and every helper here, at the cache helper's database
     * instead of the app database.
     */
    @Override
    protected SQLiteDatabase database() {
        return CacheDatabaseHelper.getInstance(context()).getHelper();
    }

    /**
     * The SQL runs as given, with no bind arguments; the caller owns the returned cursor and has
     * to close it.
     */
    public Cursor customQuery(String sql) {
        return database().rawQuery(sql, null);
    }

    /**
     * Runs the server's statements in one transaction; false, with nothing applied, if one fails.
     */
    private boolean execute(JSONArray statements) {
        // Takes the database once, so the begin, the statements and the end all use the same
        // instance.
        SQLiteDatabase db = database();
        // Until setTransactionSuccessful runs, endTransaction rolls everything back. If statement
        // 3 of 5 throws, statements 0 to 2 are undone too. An empty array commits nothing and
        // returns true.
        db.beginTransaction();
        try {
            for (int i = 0; i < statements.length(); i++)
                db.execSQL(statements.getString(i));
            db.setTransactionSuccessful();
            return true;
        } catch (Exception e) {
            Logger.e(CacheDatabaseProvider.class.getName(), "sqlite statements", e);
            return false;
        } finally {
            // In the finally block, so the transaction is closed on both the success path and the
            // failure path.
            db.endTransaction();
        }
    }

    /**
     * A fresh one-element bind array for "c_user_id=?", holding the signed-in user's id as text.
     */
    private String[] user() {
        return new String[]{String.valueOf(getCurrentUserId())};
    }

    /**
     * The one value a "SELECT x FROM table [WHERE c_user_id=?]" gives, or null.
     */
    private String value(String select, String table, boolean ofUser) {
        // The table text is pasted into the SQL, which is how getLastVersion can append ORDER BY
        // and LIMIT to it. For example, value("MAX(c_updated)", "T", true) runs "SELECT
        // MAX(c_updated) FROM T WHERE c_user_id=?" with the user id bound.
        Cursor cursor = database().rawQuery("SELECT " + select + " FROM " + table + (ofUser ? " WHERE c_user_id=?" : ""),
                ofUser ? user() : null);
        // An aggregate such as MAX or GROUP_CONCAT over no rows still gives one row holding NULL,
        // and getString turns it into null.
        String value = cursor.moveToFirst() ? cursor.getString(0) : null;
        cursor.close();
        return value;
    }

    private long lastUpdated(String table, boolean ofUser) {
        String value = value("MAX(c_updated)", table, ofUser);
        // 0 when the table holds no rows, for this user where ofUser is set.
        return value == null ? 0 : Long.parseLong(value);
    }

    /**
     * The cached ids, comma separated; "" when there are none.
     */
    private String ids(String table, boolean ofUser) {
        // GROUP_CONCAT joins with a comma: cached ids 3, 7 and 9 give "3,7,9", in an order SQLite
        // does not fix.
        String value = value("GROUP_CONCAT(c_id)", table, ofUser);
        return value == null ? "" : value;
    }

    // tb_carte: publications on the map
    public boolean updateAllPublicationsOnMap(JSONArray list, boolean clearFirst) {
        // The delete happens before execute starts its transaction, so if the statements then
        // fail, the user's map rows stay deleted.
        if (clearFirst)
            deleteAllPublicationOnMap();
        return execute(list);
    }

    public void deleteAllPublicationOnMap() {
        // Removes only the signed-in user's rows; rows of other users stay.
        database().delete(CarteTable.TABLE_NAME, "c_user_id=?", user());
    }

    public int getLastPostId() {
        // The highest cached post id for this user, or 0 when none is cached.
        String value = value("MAX(c_id)", CarteTable.TABLE_NAME, true);
        return value == null ? 0 : Integer.parseInt(value);
    }

    public long getLastUpdatedTimePublication() {
        return lastUpdated(CarteTable.TABLE_NAME, true);
    }

    public String getAllPublicationId() {
        return ids(CarteTable.TABLE_NAME, true);
    }

    // tb_shape
    public boolean updateAllShapeOnMap(JSONArray list, boolean clearFirst) {
        // The same clearing as for the map publications, limited to the signed-in user's shapes.
        if (clearFirst)
            database().delete(CacheDatabaseHelper.ShapeTable.TABLE_NAME, "c_user_id=?", user());
        return execute(list);
    }

    public long getLastUpdatedTimeShape() {
        return lastUpdated(CacheDatabaseHelper.ShapeTable.TABLE_NAME, true);
    }

    public String getAllShapeId() {
        return ids(CacheDatabaseHelper.ShapeTable.TABLE_NAME, true);
    }

    // schema upgrades sent by the server, then the version they bring
    public boolean upgradeDB(JSONArray list, String version) {
        // A failed upgrade records no version, so getLastVersion still reports the previous one.
        if (!execute(list))
            return false;
        ContentValues values = new ContentValues();
        values.put(DBVersionTable.VERSION_COL, version);
        // Each upgrade adds a row rather than replacing one, and the newest row is found by rowid.
        database().insert(DBVersionTable.TABLE_NAME, null, values);
        return true;
    }

    public String getLastVersion() {
        // The ORDER BY and LIMIT ride in the table argument, so value reads only the most recently
        // inserted version row.
        String value = value(DBVersionTable.VERSION_COL, DBVersionTable.TABLE_NAME + " ORDER BY rowid DESC LIMIT 1", false);
        // "" when no version has been recorded yet.
        return value == null ? "" : value;
    }

    // tb_distributor, shared by all users
    public boolean updateAllDistributors(JSONArray list, boolean clearFirst) {
        // Unlike the per-user tables, this clear removes every distributor row, whatever the user.
        if (clearFirst)
            deleteAllDistributors();
        return execute(list);
    }

    public long getLastUpdatedTimeDistributor() {
        // Not filtered by user, since the distributors are shared.
        return lastUpdated(CacheDatabaseHelper.DistributorTable.TABLE_NAME, false);
    }

    public void deleteAllDistributors() {
        database().delete(CacheDatabaseHelper.DistributorTable.TABLE_NAME, null, null);
    }

    // tb_group
    public long getLastUpdatedTimeGroup() {
        return lastUpdated(CacheDatabaseHelper.GroupTable.TABLE_NAME, true);
    }

    public String getAllGroupId() {
        return ids(CacheDatabaseHelper.GroupTable.TABLE_NAME, true);
    }

    /**
     * There is no clearing option here; the statements themselves decide what is replaced.
     */
    public boolean updateAllGroup(JSONArray list) {
        return execute(list);
    }

    // tb_hunt (the statements may also fill tb_agenda)
    public long getLastUpdatedTimeHunt() {
        return lastUpdated(CacheDatabaseHelper.HuntTable.TABLE_NAME, true);
    }

    public String getAllHuntId() {
        return ids(CacheDatabaseHelper.HuntTable.TABLE_NAME, true);
    }

    public boolean updateAllHunt(JSONArray list) {
        return execute(list);
    }

    /**
     * Runs through the same single transaction as the hunt statements, but as a separate call with
     * its own commit.
     */
    public boolean updateAllAgenda(JSONArray list) {
        return execute(list);
    }

    // tb_favorite_address
    public String getAllAddressId() {
        return ids(CacheDatabaseHelper.FavoriteAddressTable.TABLE_NAME, true);
    }

    public boolean updateAllAddress(JSONArray list) {
        return execute(list);
    }

    // tb_favorite
    public long getLastUpdatedTimeFavorite() {
        return lastUpdated(CacheDatabaseHelper.FavoriteTable.TABLE_NAME, true);
    }

    public String getAllFavoriteId() {
        return ids(CacheDatabaseHelper.FavoriteTable.TABLE_NAME, true);
    }

    public boolean updateAllFavorite(JSONArray list) {
        return execute(list);
    }

    // tb_color, shared by all users
    public String getAllColorId() {
        // Reads the ids across all users, since the table is shared.
        return ids(CacheDatabaseHelper.ColorTable.TABLE_NAME, false);
    }

    public boolean updateAllColor(JSONArray list) {
        return execute(list);
    }

    // dog breeds and types, weapon brands and calibres
    public boolean updateAllProfileData(JSONArray list) {
        // All of these lists go through one transaction, so one failing statement undoes the
        // profile data of every kind.
        return execute(list);
    }
}
