/*
 * Maps content URIs onto SQLite tables of the app database. Each operation gets the database
 * through database(uri) and the table through table(uri). For a queue URI ending in a row id, it
 * also narrows the caller's selection and arguments to that _ID. URIs of the app-database
 * authority name their table in the first path segment and pass selection and arguments through
 * unchanged. The queue table is created lazily, and the static queueDatabase field, shared by
 * every instance, records which SQLiteDatabase object has already run the CREATE statement.
 */
package fr.jaldalia.providers;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import fr.elnobex.naturapass.NaturapassApplication;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.database.DatabaseHelper;
import fr.elnobex.naturapass.syncadapter.provider.PublishcationEntry;

/**
 * Rows of the app database (DatabaseHelper): content://fr.elnobex.naturapass.database/&lt;table&gt;.
 * It also serves the pending publications queue, content://fr.elnobex.naturapass.syncadapter/entries
 * and .../entries/&lt;_id&gt; for one row, in a table of the same database. The DB classes also
 * create it with new and call it directly; the context then comes from the application.
 */
public class DatabaseContentProvider extends ContentProvider {

    /**
     * Columns created as TEXT by database(uri), in this order, after _ID and the retry count. This
     * includes the lat, lng and altitude columns, so those values are stored as text.
     */
    private static final String[] QUEUE_TEXT_COLUMNS = {
            PublishcationEntry.Entry.COLUMN_NAME_ENTRY_ID, PublishcationEntry.Entry.COLUMN_NAME_ACCOUNT,
            PublishcationEntry.Entry.COLUMN_NAME_FILENAME, PublishcationEntry.Entry.COLUMN_NAME_LAT,
            PublishcationEntry.Entry.COLUMN_NAME_LNG, PublishcationEntry.Entry.COLUMN_NAME_ALTITUE,
            PublishcationEntry.Entry.COLUMN_NAME_OBSERVATION, PublishcationEntry.Entry.COLUMN_NAME_TYPE,
            PublishcationEntry.Entry.COLUMN_NAME_ADDRESS, PublishcationEntry.Entry.COLUMN_NAME_LEGEND,
            PublishcationEntry.Entry.COLUMN_NAME_CHASSES, PublishcationEntry.Entry.COLUMN_NAME_WITHOUTS,
            PublishcationEntry.Entry.COLUMN_NAME_TAGS, PublishcationEntry.Entry.COLUMN_NAME_COLOR,
            PublishcationEntry.Entry.COLUMN_NAME_PUBLICATIONGROUP, PublishcationEntry.Entry.COLUMN_NAME_SHARE,
            PublishcationEntry.Entry.COLUMN_NAME_CREATEDTIME, PublishcationEntry.Entry.COLUMN_NAME_URLSTRING,
            PublishcationEntry.Entry.COLUMN_NAME_SHAREUSER, PublishcationEntry.Entry.COLUMN_NAME_CONTENT};

    /**
     * The database the queue table was last made sure of.
     */
    private static SQLiteDatabase queueDatabase;

    /**
     * Does no setup: each operation fetches the database on demand through DatabaseHelper, so
     * returning true only reports the provider as loaded.
     */
    @Override
    public boolean onCreate() {
        return true;
    }

    protected Context context() {
        // Checked on every database access rather than cached, so the same instance works whether
        // or not the system has attached a context.
        return getContext() != null ? getContext() : NaturapassApplication.getContext();
    }

    protected SQLiteDatabase database() {
        return DatabaseHelper.getInstance(context()).getHelper();
    }

    public int getCurrentUserId() {
        // Goes through context(), so it also works on an instance made with new.
        return PreferenceManager.getIntegerUserId(context());
    }

    private static boolean isQueue(Uri uri) {
        // A URI belongs to the queue by its authority alone: any path under that authority, not
        // only entries, is served from the queue table.
        return PublishcationEntry.CONTENT_AUTHORITY.equals(uri.getAuthority());
    }

    /**
     * The database holding the uri's table; the queue table is created on first use, ordered by
     * its AUTOINCREMENT _id.
     */
    private synchronized SQLiteDatabase database(Uri uri) {
        SQLiteDatabase db = database();
        // The test compares by reference, so the CREATE runs again whenever DatabaseHelper hands
        // back a different SQLiteDatabase object. IF NOT EXISTS makes that repeat a no-op on an
        // existing table.
        if (isQueue(uri) && db != queueDatabase) {
            // The statement reads CREATE TABLE IF NOT EXISTS <table> (_ID INTEGER PRIMARY KEY
            // AUTOINCREMENT, <retry count> INTEGER DEFAULT 0, <entry id> TEXT, ..., <content>
            // TEXT), one TEXT column per entry of QUEUE_TEXT_COLUMNS.
            StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS " + PublishcationEntry.Entry.TABLE_NAME + " ("
                    + PublishcationEntry.Entry._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + PublishcationEntry.Entry.COLUMN_NAME_RETRY_COUNT + " INTEGER DEFAULT 0");
            for (String column : QUEUE_TEXT_COLUMNS)
                sql.append(", ").append(column).append(" TEXT");
            db.execSQL(sql.append(")").toString());
            // Recorded only after execSQL returns, so a CREATE that throws is tried again on the
            // next call.
            queueDatabase = db;
        }
        return db;
    }

    private static String table(Uri uri) {
        return isQueue(uri) ? PublishcationEntry.Entry.TABLE_NAME : uri.getPathSegments().get(0);
    }

    /**
     * The row id a queue uri ends with (entries/&lt;_id&gt;), else null.
     */
    private static String rowId(Uri uri) {
        // entries has one segment and gives null; entries/42 has two and gives "42". With more
        // segments, only the last one is taken.
        return isQueue(uri) && uri.getPathSegments().size() > 1 ? uri.getLastPathSegment() : null;
    }

    private static String selection(Uri uri, String selection) {
        if (rowId(uri) == null)
            return selection;
        String byId = PublishcationEntry.Entry._ID + "=?";
        // The caller's selection is bracketed before the id test is ANDed on, so an OR inside it
        // cannot widen the match. For entries/42 with "a=? OR b=?", the result is "(a=? OR b=?)
        // AND _ID=?".
        return selection == null ? byId : "(" + selection + ") AND " + byId;
    }

    private static String[] selectionArgs(Uri uri, String[] args) {
        String id = rowId(uri);
        if (id == null)
            return args;
        // The row id goes last to match the _ID=? that selection() puts last. For example, args
        // {"x"} on entries/42 become {"x", "42"}, and null args become {"42"}.
        String[] all = new String[(args == null ? 0 : args.length) + 1];
        if (args != null)
            System.arraycopy(args, 0, all, 0, args.length);
        all[all.length - 1] = id;
        return all;
    }

    @Override
    public String getType(Uri uri) {
        // Only queue URIs have a MIME type; app-database tables answer null.
        if (!isQueue(uri))
            return null;
        return rowId(uri) == null ? PublishcationEntry.Entry.CONTENT_TYPE : PublishcationEntry.Entry.CONTENT_ITEM_TYPE;
    }

    /**
     * Answers the uri with the new row id appended; -1 when the row could not be inserted.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = database(uri).insert(table(uri), null, values);
        return Uri.withAppendedPath(uri, String.valueOf(id));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // A limit query parameter, as in .../groups?limit=5, becomes the SQL LIMIT; without it
        // there is none. No grouping or having is ever applied.
        return database(uri).query(table(uri), projection, selection(uri, selection), selectionArgs(uri, selectionArgs),
                null, null, sortOrder, uri.getQueryParameter("limit"));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Answers the number of rows changed; on entries/<_id> that is 0 or 1, since _ID is the
        // primary key.
        return database(uri).update(table(uri), values, selection(uri, selection), selectionArgs(uri, selectionArgs));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Answers the number of rows deleted; on entries/<_id> that is 0 or 1.
        return database(uri).delete(table(uri), selection(uri, selection), selectionArgs(uri, selectionArgs));
    }
}
