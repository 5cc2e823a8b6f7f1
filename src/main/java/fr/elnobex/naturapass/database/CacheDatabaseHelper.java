/*
 * Creates, migrates and hands out the app's local SQLite cache, and holds the table and column
 * names that the schema code and its callers share. A lazily built singleton wraps an
 * SQLiteOpenHelper subclass. Callers get the one instance through getInstance and then call
 * getHelper for a writable SQLiteDatabase. That first getHelper call is what makes the platform
 * run onCreate on a new file or onUpgrade on an older one. Every table with a user id column is
 * keyed by item id plus user id, while the lookup tables are keyed by id alone. Any schema change
 * has to touch onCreate, onUpgrade and DATABASE_VERSION together, because new installs only ever
 * see onCreate.
 */
package fr.elnobex.naturapass.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import fr.elnobex.naturapass.common.Logger;

public class CacheDatabaseHelper {

    /**
     * Holds the single instance once getInstance has built it; later getInstance calls return it
     * and ignore their Context argument. Because the field is public and not final, other code can
     * replace or clear it, and the next getInstance after it is set to null builds a fresh helper
     * with a new OpenHelper.
     */
    public static CacheDatabaseHelper instance;

    /**
     * The OpenHelper is built once in the constructor, and every getHelper call goes through it,
     * so all callers share one connection to cache_naturapass.db.
     */
    protected OpenHelper openHelper;

    /**
     * Synchronized on the class, so two threads calling this at the same moment cannot both see
     * null and each build a helper, which would mean two SQLiteOpenHelper objects on the same
     * file.
     */
    public synchronized static CacheDatabaseHelper getInstance(Context context) {

        if (null == instance)
            instance = new CacheDatabaseHelper(context);

        return instance;
    }

    /**
     * Private, so instances come only from getInstance. Building the OpenHelper does not open or
     * create the file; per SQLiteOpenHelper, that waits for the first getWritableDatabase call.
     */
    private CacheDatabaseHelper(Context context) {
        openHelper = new OpenHelper(context);
    }

    /**
     * The first call opens the file and, per SQLiteOpenHelper, runs onCreate for a new file or
     * onUpgrade when the stored version is lower than DATABASE_VERSION; later calls get back the
     * already open database. Synchronizing on this helper keeps concurrent first calls from
     * running into those callbacks together.
     */
    public synchronized SQLiteDatabase getHelper() {
        return openHelper.getWritableDatabase();
    }

    //////////////////////////////////////////////////////////////////////////////////////////////

    private final static String DATABASE_NAME = "cache_naturapass.db";
    /**
     * Schema version written into the database file after onCreate or onUpgrade succeeds. Raising
     * it makes the next getHelper call onUpgrade with the stored value as oldVersion: going from 3
     * to 4 calls onUpgrade(db, 3, 4). A fresh install never calls onUpgrade and goes straight to
     * the current schema through onCreate.
     */
    private final static int DATABASE_VERSION = 3;

    /**
     * SQLiteOpenHelper compares the file's stored version with DATABASE_VERSION to choose between
     * onCreate and onUpgrade. It runs the chosen one inside a transaction, so if any execSQL here
     * throws, the changes are rolled back and the stored version stays where it was. The next open
     * then tries again.
     */
    static class OpenHelper extends SQLiteOpenHelper {

        public OpenHelper(Context context) {
            // Passing a null cursor factory gives the default cursors. The name and version
            // constants tie every install to one file and one schema number.
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        /**
         * Runs only for a database with no stored version and builds the whole schema of
         * DATABASE_VERSION in one pass, so it must always match what onUpgrade produces for older
         * files. Each statement uses IF NOT EXISTS, so a table that is already present is kept as
         * it is instead of raising an error.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            // Create table for the database version
            {
                // A single TEXT column with no key, so the table itself does not limit how many
                // rows it holds.
                String req = "CREATE TABLE IF NOT EXISTS " + DBVersionTable.TABLE_NAME + "(";
                req += DBVersionTable.VERSION_COL + " TEXT ";
                req += ")";
                db.execSQL(req);
            }

            // Create table for the map markers
            {
                // Each column piece ends in a comma because the PRIMARY KEY clause follows the
                // last column. A new column has to keep that comma, or the statement is invalid
                // SQL and onCreate throws.
                String req = "CREATE TABLE IF NOT EXISTS " + CarteTable.TABLE_NAME + "(";
                req += CarteTable.C_ID_COL + " INTEGER,";
                req += CarteTable.C_USER_ID_COL + " INTEGER,";
                req += CarteTable.C_OWNER_ID_COL + " INTEGER,";
                req += CarteTable.C_TYPE_COL + " TEXT,";
                // Latitude and longitude are REAL columns. The sharing, friend, member and
                // category values are INTEGER, and groups and hunts are stored as TEXT.
                req += CarteTable.C_LAT_COL + " REAL,";
                req += CarteTable.C_LON_COL + " REAL,";
                req += CarteTable.C_LEGEND_COL + " TEXT,";
                req += CarteTable.C_MARKER_PICTO_COL + " TEXT,";
                req += CarteTable.C_SHARING_COL + " INTEGER,";
                req += CarteTable.C_GROUPS_COL + " TEXT,";
                req += CarteTable.C_HUNTS_COL + " TEXT,";
                req += CarteTable.C_FRIEND_COL + " INTEGER,";
                req += CarteTable.C_MEMBER_COL + " INTEGER,";
                req += CarteTable.C_CATEGORY_ID_COL + " INTEGER,";
                req += CarteTable.C_UPDATED_COL + " INTEGER,";
                // Composite key: one marker id can be cached once for each user id. For example,
                // rows (id 7, user 1) and (id 7, user 2) sit side by side. A second plain insert
                // of (7, 1) fails on the key unless the writer replaces or updates the row
                // instead.
                req += " PRIMARY KEY(" + CarteTable.C_ID_COL + "," + CarteTable.C_USER_ID_COL + ")";
                req += ")";
                db.execSQL(req);
            }

            // Create table for the distributors
            {
                String req = "CREATE TABLE IF NOT EXISTS " + DistributorTable.TABLE_NAME + "(";
                // Keyed by id alone with INTEGER PRIMARY KEY, which in SQLite makes the id the
                // rowid. There is no user id column, so these rows are not split per account.
                req += DistributorTable.C_ID_COL + " INTEGER PRIMARY KEY,";
                req += DistributorTable.C_NAME_COL + " TEXT,";
                req += DistributorTable.C_ADDRESS_COL + " TEXT,";
                req += DistributorTable.C_TEL_COL + " TEXT,";
                req += DistributorTable.C_EMAIL_COL + " TEXT,";
                req += DistributorTable.C_LAT_COL + " REAL,";
                req += DistributorTable.C_LON_COL + " REAL,";
                req += DistributorTable.C_BRANDS_COL + " TEXT,";
                req += DistributorTable.C_LOGO_COL + " TEXT,";
                req += DistributorTable.C_CP_COL + " TEXT,";
                req += DistributorTable.C_CITY_COL + " TEXT,";
                // Last column with no key clause after it, so it has no trailing comma. Adding a
                // column after it means putting a comma back here.
                req += DistributorTable.C_UPDATED_COL + " INTEGER";
                req += ")";
                db.execSQL(req);
            }

            // Create table for the colors
            {
                String req = "CREATE TABLE IF NOT EXISTS " + ColorTable.TABLE_NAME + "(";
                // A plain id-keyed list; here the color value is TEXT, unlike the INTEGER color
                // column of the favorite table.
                req += ColorTable.C_ID_COL + " INTEGER PRIMARY KEY,";
                req += ColorTable.C_NAME_COL + " TEXT,";
                req += ColorTable.C_COLOR_COL + " TEXT";
                req += ")";
                db.execSQL(req);
            }

            // Create table for the shapes
            {
                // Shapes use the same per-user composite key as markers: one shape id per user id.
                String req = "CREATE TABLE IF NOT EXISTS " + ShapeTable.TABLE_NAME + "(";
                req += ShapeTable.C_ID_COL + " INTEGER,";
                req += ShapeTable.C_USER_ID_COL + " INTEGER,";
                req += ShapeTable.C_OWNER_ID_COL + " INTEGER,";
                req += ShapeTable.C_TYPE_COL + " TEXT,";
                req += ShapeTable.C_TITLE_COL + " TEXT,";
                req += ShapeTable.C_DESCRIPTION_COL + " TEXT,";
                req += ShapeTable.C_SHARING_COL + " INTEGER,";
                req += ShapeTable.C_GROUPS_COL + " TEXT,";
                req += ShapeTable.C_HUNTS_COL + " TEXT,";
                req += ShapeTable.C_FRIEND_COL + " INTEGER,";
                req += ShapeTable.C_MEMBER_COL + " INTEGER,";
                req += ShapeTable.C_DATA_COL + " TEXT,";
                // Besides the data text, each row stores its bounding box as south-west and
                // north-east corners plus a center point. These are separate REAL columns, so SQL
                // conditions can compare them directly without parsing the data column.
                req += ShapeTable.C_SW_LAT + " REAL,";
                req += ShapeTable.C_SW_LNG + " REAL,";
                req += ShapeTable.C_NE_LAT + " REAL,";
                req += ShapeTable.C_NE_LNG + " REAL,";
                req += ShapeTable.C_LAT_CENTER + " REAL,";
                req += ShapeTable.C_LNG_CENTER + " REAL,";
                req += ShapeTable.C_UPDATED_COL + " INTEGER,";
                // As with markers, the comma after the updated column is needed because this key
                // clause comes last.
                req += " PRIMARY KEY(" + ShapeTable.C_ID_COL + "," + ShapeTable.C_USER_ID_COL + ")";
                req += ")";
                db.execSQL(req);
            }

            // Create table for the groups
            {
                // Groups are cached per user with the same (id, user id) key. The four allow
                // columns are INTEGER values for adding and showing content and chat.
                String req = "CREATE TABLE IF NOT EXISTS " + GroupTable.TABLE_NAME + "(";
                req += GroupTable.C_ID_COL + " INTEGER,";
                req += GroupTable.C_USER_ID_COL + " INTEGER,";
                req += GroupTable.C_NAME_COL + " TEXT,";
                req += GroupTable.C_DESCRIPTION_COL + " TEXT,";
                req += GroupTable.C_ACCESS_COL + " INTEGER,";
                req += GroupTable.C_ADMIN_COL + " INTEGER,";
                req += GroupTable.C_NB_MEMBER_COL + " INTEGER,";
                req += GroupTable.C_ALLOWADD_COL + " INTEGER,";
                req += GroupTable.C_ALLOWSHOW_COL + " INTEGER,";
                req += GroupTable.C_ALLOWADD_CHAT_COL + " INTEGER,";
                req += GroupTable.C_ALLOWSHOW_CHAT_COL + " INTEGER,";
                req += GroupTable.C_UPDATED_COL + " INTEGER,";
                req += " PRIMARY KEY(" + GroupTable.C_ID_COL + "," + GroupTable.C_USER_ID_COL + ")";
                req += ")";

                db.execSQL(req);
            }

            // Create table for the hunts
            {
                // Hunts share most of their columns with the agenda table below but are a separate
                // table with their own rows.
                String req = "CREATE TABLE IF NOT EXISTS " + HuntTable.TABLE_NAME + "(";
                req += HuntTable.C_ID_COL + " INTEGER,";
                req += HuntTable.C_USER_ID_COL + " INTEGER,";
                req += HuntTable.C_NAME_COL + " TEXT,";
                req += HuntTable.C_DESCRIPTION_COL + " TEXT,";
                req += HuntTable.C_ACCESS_COL + " INTEGER,";
                req += HuntTable.C_ADMIN_COL + " INTEGER,";
                req += HuntTable.C_NB_PARTICIPANT_COL + " INTEGER,";
                // Start and end dates are INTEGER columns, so they hold numbers rather than date
                // text. The writers of these rows decide what unit the numbers are in.
                req += HuntTable.C_START_DATE + " INTEGER,";
                req += HuntTable.C_END_DATE + " INTEGER,";
                req += HuntTable.C_MEETING_ADDRESS + " TEXT,";
                req += HuntTable.C_MEETING_LAT + " REAL,";
                req += HuntTable.C_MEETING_LON + " REAL,";
                req += HuntTable.C_ALLOWADD_COL + " INTEGER,";
                req += HuntTable.C_ALLOWSHOW_COL + " INTEGER,";
                req += HuntTable.C_ALLOWADD_CHAT_COL + " INTEGER,";
                req += HuntTable.C_ALLOWSHOW_CHAT_COL + " INTEGER,";
                req += HuntTable.C_UPDATED_COL + " INTEGER,";
                req += " PRIMARY KEY(" + HuntTable.C_ID_COL + "," + HuntTable.C_USER_ID_COL + ")";
                req += ")";

                db.execSQL(req);
            }

            // Create table for the agenda
            {
                // This exact statement is repeated in the version-2 step of onUpgrade. Both copies
                // must stay the same, or upgraded and freshly installed databases end up with
                // different agenda columns.
                String req = "CREATE TABLE IF NOT EXISTS " + AgendaTable.TABLE_NAME + "(";
                req += AgendaTable.C_ID_COL + " INTEGER,";
                req += AgendaTable.C_USER_ID_COL + " INTEGER,";
                req += AgendaTable.C_NAME_COL + " TEXT,";
                req += AgendaTable.C_DESCRIPTION_COL + " TEXT,";
                req += AgendaTable.C_ACCESS_COL + " INTEGER,";
                req += AgendaTable.C_ADMIN_COL + " INTEGER,";
                req += AgendaTable.C_NB_PARTICIPANT_COL + " INTEGER,";
                req += AgendaTable.C_START_DATE + " INTEGER,";
                req += AgendaTable.C_END_DATE + " INTEGER,";
                req += AgendaTable.C_MEETING_ADDRESS + " TEXT,";
                req += AgendaTable.C_MEETING_LAT + " REAL,";
                req += AgendaTable.C_MEETING_LON + " REAL,";
                // On top of the hunt-style columns, agenda rows add subscribers and photo text.
                req += AgendaTable.C_SUBSCRIBERS_COL + " TEXT,";
                req += AgendaTable.C_PHOTO_COL + " TEXT,";
                req += AgendaTable.C_ALLOWADD_COL + " INTEGER,";
                req += AgendaTable.C_ALLOWSHOW_COL + " INTEGER,";
                req += AgendaTable.C_ALLOWADD_CHAT_COL + " INTEGER,";
                req += AgendaTable.C_ALLOWSHOW_CHAT_COL + " INTEGER,";
                req += AgendaTable.C_UPDATED_COL + " INTEGER,";
                req += " PRIMARY KEY(" + AgendaTable.C_ID_COL + "," + AgendaTable.C_USER_ID_COL + ")";
                req += ")";

                db.execSQL(req);
            }

            // Create table for the favorites
            {
                // Favorites are keyed per user. Color and category are INTEGER here, and the
                // favorite's groups, hunts, tree and attachments are TEXT.
                String req = "CREATE TABLE IF NOT EXISTS " + FavoriteTable.TABLE_NAME + "(";
                req += FavoriteTable.C_ID_COL + " INTEGER,";
                req += FavoriteTable.C_USER_ID_COL + " INTEGER,";
                req += FavoriteTable.C_NAME_COL + " TEXT,";
                req += FavoriteTable.C_LEGEND + " TEXT,";
                req += FavoriteTable.C_COLOR + " INTEGER,";
                req += FavoriteTable.C_CATEGORY + " INTEGER,";
                req += FavoriteTable.C_SHARING_COL + " INTEGER,";
                req += FavoriteTable.C_GROUPS_COL + " TEXT,";
                req += FavoriteTable.C_HUNTS_COL + " TEXT,";
                req += FavoriteTable.C_TREE + " TEXT,";
                req += FavoriteTable.C_CARD + " INTEGER,";
                req += FavoriteTable.C_ANIMAL + " INTEGER,";
                req += FavoriteTable.C_SPECIFIC + " INTEGER,";
                req += FavoriteTable.C_ATTCHMENTS + " TEXT,";
                req += FavoriteTable.C_DEFAULT + " INTEGER,";
                req += FavoriteTable.C_UPDATED_COL + " INTEGER,";
                req += " PRIMARY KEY(" + FavoriteTable.C_ID_COL + "," + FavoriteTable.C_USER_ID_COL + ")";
                req += ")";

                db.execSQL(req);
            }

            // Create table for the favorite addresses
            {
                // The version-3 step of onUpgrade drops this table and recreates it with this same
                // statement, so any change here has to be made there too. It has no updated
                // column, unlike the other tables that carry a user id.
                String req = "CREATE TABLE IF NOT EXISTS " + FavoriteAddressTable.TABLE_NAME + "(";
                req += FavoriteAddressTable.C_ID_COL + " INTEGER,";
                req += FavoriteAddressTable.C_USER_ID_COL + " INTEGER,";
                req += FavoriteAddressTable.C_TITLE_COL + " TEXT,";
                req += FavoriteAddressTable.C_FAVORITE + " TEXT,";
                req += FavoriteAddressTable.C_ADDRESS + " TEXT,";
                req += FavoriteAddressTable.C_LAT + " REAL,";
                req += FavoriteAddressTable.C_LNG + " REAL,";
                req += " PRIMARY KEY(" + FavoriteAddressTable.C_ID_COL + "," + FavoriteAddressTable.C_USER_ID_COL + ")";
                req += ")";

                db.execSQL(req);
            }

            // Create table for the dog breeds
            {
                // This table and the three that follow (dog types, weapon brands, weapon calibres)
                // all have the same shape: an id that is the INTEGER PRIMARY KEY, plus a TEXT
                // name.
                String req = "CREATE TABLE IF NOT EXISTS " + DogBreedTable.TABLE_NAME + "(";
                req += DogBreedTable.C_ID_COL + " INTEGER PRIMARY KEY,";
                req += DogBreedTable.C_NAME_COL + " TEXT";
                req += ")";

                db.execSQL(req);
            }

            // Create table for the dog type
            {
                String req = "CREATE TABLE IF NOT EXISTS " + DogTypeTable.TABLE_NAME + "(";
                req += DogTypeTable.C_ID_COL + " INTEGER PRIMARY KEY,";
                req += DogTypeTable.C_NAME_COL + " TEXT";
                req += ")";

                db.execSQL(req);
            }

            // Create table for the weapon brand
            {
                String req = "CREATE TABLE IF NOT EXISTS " + WeaponBrandTable.TABLE_NAME + "(";
                req += WeaponBrandTable.C_ID_COL + " INTEGER PRIMARY KEY,";
                req += WeaponBrandTable.C_NAME_COL + " TEXT";
                req += ")";

                db.execSQL(req);
            }

            // Create table for the weapon calibre
            {
                String req = "CREATE TABLE IF NOT EXISTS " + WeaponCalibreTable.TABLE_NAME + "(";
                req += WeaponCalibreTable.C_ID_COL + " INTEGER PRIMARY KEY,";
                req += WeaponCalibreTable.C_NAME_COL + " TEXT";
                req += ")";

                db.execSQL(req);
            }
        }

        private static final String SQL_DELETE_CARTETABLE = "DROP TABLE IF EXISTS " + CarteTable.TABLE_NAME;
        /**
         * Used by the version-3 upgrade step to drop the favorite address table before it is
         * recreated.
         */
        private static final String SQL_DELETE_FAVORITE_TABLE = "DROP TABLE IF EXISTS " + FavoriteAddressTable.TABLE_NAME;

        /**
         * Each step runs when the stored version is below the version that step introduced, so
         * an install several versions behind runs every later step in order.
         * Adding version 4 therefore means adding a branch here as well as updating onCreate.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Logger.d("", "onUpgrade oldVersion= " + oldVersion + " newVersion=" + newVersion);
            // Version 2 introduced the agenda table. IF NOT EXISTS makes this step do nothing if
            // the table is already there.
            if(oldVersion < 2) {
                /* Create table for the agenda */
                String req = "CREATE TABLE IF NOT EXISTS " + AgendaTable.TABLE_NAME + "(";
                req += AgendaTable.C_ID_COL + " INTEGER,";
                req += AgendaTable.C_USER_ID_COL + " INTEGER,";
                req += AgendaTable.C_NAME_COL + " TEXT,";
                req += AgendaTable.C_DESCRIPTION_COL + " TEXT,";
                req += AgendaTable.C_ACCESS_COL + " INTEGER,";
                req += AgendaTable.C_ADMIN_COL + " INTEGER,";
                req += AgendaTable.C_NB_PARTICIPANT_COL + " INTEGER,";
                req += AgendaTable.C_START_DATE + " INTEGER,";
                req += AgendaTable.C_END_DATE + " INTEGER,";
                req += AgendaTable.C_MEETING_ADDRESS + " TEXT,";
                req += AgendaTable.C_MEETING_LAT + " REAL,";
                req += AgendaTable.C_MEETING_LON + " REAL,";
                req += AgendaTable.C_SUBSCRIBERS_COL + " TEXT,";
                req += AgendaTable.C_PHOTO_COL + " TEXT,";
                req += AgendaTable.C_ALLOWADD_COL + " INTEGER,";
                req += AgendaTable.C_ALLOWSHOW_COL + " INTEGER,";
                req += AgendaTable.C_ALLOWADD_CHAT_COL + " INTEGER,";
                req += AgendaTable.C_ALLOWSHOW_CHAT_COL + " INTEGER,";
                req += AgendaTable.C_UPDATED_COL + " INTEGER,";
                req += " PRIMARY KEY(" + AgendaTable.C_ID_COL + "," + AgendaTable.C_USER_ID_COL + ")";
                req += ")";

                db.execSQL(req);
            }
            // Version 3 replaced the favorite address table. A file stored at version 1 runs the
            // block above and then this one. A file at version 2 runs only this one.
            if(oldVersion < 3) {
                // Dropping first is what makes the new layout take effect, since CREATE TABLE IF
                // NOT EXISTS alone would keep the old table and its old columns. Every stored
                // favorite address row is lost, so the table is empty after this step.
                db.execSQL(SQL_DELETE_FAVORITE_TABLE);


                /* Recreate table for the favorite addresses */
                String req = "CREATE TABLE IF NOT EXISTS " + FavoriteAddressTable.TABLE_NAME + "(";
                req += FavoriteAddressTable.C_ID_COL + " INTEGER,";
                req += FavoriteAddressTable.C_USER_ID_COL + " INTEGER,";
                req += FavoriteAddressTable.C_TITLE_COL + " TEXT,";
                req += FavoriteAddressTable.C_FAVORITE + " TEXT,";
                req += FavoriteAddressTable.C_ADDRESS + " TEXT,";
                req += FavoriteAddressTable.C_LAT + " REAL,";
                req += FavoriteAddressTable.C_LNG + " REAL,";
                req += " PRIMARY KEY(" + FavoriteAddressTable.C_ID_COL + "," + FavoriteAddressTable.C_USER_ID_COL + ")";
                req += ")";

                db.execSQL(req);
            }
        }
    }

    /**
     * Name constants for the calibre lookup table. The four id/name lookup classes repeat the same
     * column strings, which is fine because each set is qualified by a different table name.
     */
    public static class WeaponCalibreTable {
        public static final String TABLE_NAME = "tb_weapon_calibre";

        public static final String C_ID_COL = "c_id";
        public static final String C_NAME_COL = "c_name";
    }

    public static class WeaponBrandTable {
        public static final String TABLE_NAME = "tb_weapon_brand";

        public static final String C_ID_COL = "c_id";
        public static final String C_NAME_COL = "c_name";
    }

    public static class DogTypeTable {
        public static final String TABLE_NAME = "tb_dog_type";

        public static final String C_ID_COL = "c_id";
        public static final String C_NAME_COL = "c_name";
    }

    public static class DogBreedTable {
        public static final String TABLE_NAME = "tb_dog_breed";

        public static final String C_ID_COL = "c_id";
        public static final String C_NAME_COL = "c_name";
    }

    /**
     * Names for the per-user favorite address table, which onCreate creates and the version-3
     * upgrade step recreates.
     */
    public static class FavoriteAddressTable{
        public static final String TABLE_NAME = "tb_favorite_address";

        public static final String C_ID_COL = "c_id";
        public static final String C_USER_ID_COL = "c_user_id";

        public static final String C_TITLE_COL = "c_title";
        public static final String C_FAVORITE = "c_favorite";

        public static final String C_ADDRESS = "c_address";
        public static final String C_LAT = "c_lat";
        /**
         * The Java name says LNG but the stored column is c_lon. Queries have to go through this
         * constant rather than a typed column name, or they will miss the column.
         */
        public static final String C_LNG = "c_lon";
    }

    /**
     * Names for the per-user favorite table; the statement in onCreate refers to these constants,
     * so renaming a string changes the stored schema for new installs only.
     */
    public static class FavoriteTable {
        public static final String TABLE_NAME = "tb_favorite";

        public static final String C_ID_COL = "c_id";
        public static final String C_USER_ID_COL = "c_user_id";
        public static final String C_NAME_COL = "c_name";
        public static final String C_LEGEND = "c_legend";
        public static final String C_COLOR = "c_color";
        public static final String C_CATEGORY = "c_category";
        public static final String C_SHARING_COL = "c_sharing";
        public static final String C_GROUPS_COL = "c_groups";
        public static final String C_HUNTS_COL = "c_hunts";
        public static final String C_TREE = "c_tree";
        public static final String C_CARD = "c_card";
        public static final String C_ANIMAL = "c_animal";
        public static final String C_SPECIFIC = "c_specific";
        /**
         * The stored column really is spelled c_attchments, so always use this constant rather
         * than retyping the name.
         */
        public static final String C_ATTCHMENTS = "c_attchments";
        public static final String C_SHAREUSERS = "c_shareusers";
        public static final String C_DEFAULT = "c_default";
        public static final String C_UPDATED_COL = "c_updated";
    }

    /**
     * Names for the agenda table. Many strings are equal to HuntTable's (c_name, c_start_date and
     * others), which does not clash because they belong to different tables.
     */
    public static class AgendaTable {
        public static final String TABLE_NAME = "tb_agenda";

        public static final String C_ID_COL = "c_id";
        public static final String C_USER_ID_COL = "c_user_id";
        public static final String C_NAME_COL = "c_name";
        public static final String C_DESCRIPTION_COL = "c_description";
        public static final String C_ACCESS_COL = "c_access";
        public static final String C_ADMIN_COL = "c_admin";
        public static final String C_NB_PARTICIPANT_COL = "c_nb_participant";
        public static final String C_START_DATE = "c_start_date";
        public static final String C_END_DATE = "c_end_date";
        public static final String C_MEETING_ADDRESS = "c_meeting_address";
        public static final String C_MEETING_LAT = "c_meeting_lat";
        public static final String C_MEETING_LON = "c_meeting_lon";
        public static final String C_SUBSCRIBERS_COL = "c_subscribers";
        public static final String C_PHOTO_COL = "c_photo";
        public static final String C_ALLOWADD_COL = "c_allow_add";
        public static final String C_ALLOWSHOW_COL = "c_allow_show";
        public static final String C_ALLOWADD_CHAT_COL = "c_allow_chat_add";
        public static final String C_ALLOWSHOW_CHAT_COL = "c_allow_chat_show";
        public static final String C_UPDATED_COL = "c_updated";
    }

    /**
     * Names for the hunt table. Its columns are the agenda set without subscribers and photo.
     */
    public static class HuntTable {
        public static final String TABLE_NAME = "tb_hunt";

        public static final String C_ID_COL = "c_id";
        public static final String C_USER_ID_COL = "c_user_id";
        public static final String C_NAME_COL = "c_name";
        public static final String C_DESCRIPTION_COL = "c_description";
        public static final String C_ACCESS_COL = "c_access";
        public static final String C_ADMIN_COL = "c_admin";
        public static final String C_NB_PARTICIPANT_COL = "c_nb_participant";
        public static final String C_START_DATE = "c_start_date";
        public static final String C_END_DATE = "c_end_date";
        public static final String C_MEETING_ADDRESS = "c_meeting_address";
        public static final String C_MEETING_LAT = "c_meeting_lat";
        public static final String C_MEETING_LON = "c_meeting_lon";
        public static final String C_ALLOWADD_COL = "c_allow_add";
        public static final String C_ALLOWSHOW_COL = "c_allow_show";
        public static final String C_ALLOWADD_CHAT_COL = "c_allow_chat_add";
        public static final String C_ALLOWSHOW_CHAT_COL = "c_allow_chat_show";
        public static final String C_UPDATED_COL = "c_updated";
    }

    /**
     * Names for the per-user group table. A member count stands where hunts and agendas keep a
     * participant count and dates.
     */
    public static class GroupTable {
        public static final String TABLE_NAME = "tb_group";

        public static final String C_ID_COL = "c_id";
        public static final String C_USER_ID_COL = "c_user_id";
        public static final String C_NAME_COL = "c_name";
        public static final String C_DESCRIPTION_COL = "c_description";
        public static final String C_ACCESS_COL = "c_access";
        public static final String C_ADMIN_COL = "c_admin";
        public static final String C_NB_MEMBER_COL = "c_nb_member";
        public static final String C_ALLOWADD_COL = "c_allow_add";
        public static final String C_ALLOWSHOW_COL = "c_allow_show";
        public static final String C_ALLOWADD_CHAT_COL = "c_allow_chat_add";
        public static final String C_ALLOWSHOW_CHAT_COL = "c_allow_chat_show";
        public static final String C_UPDATED_COL = "c_updated";
    }

    /**
     * Names for the per-user shape table, including the bounding box and center columns that
     * onCreate declares as REAL.
     */
    public static class ShapeTable {
        public static final String TABLE_NAME = "tb_shape";

        public static final String C_ID_COL = "c_id";
        public static final String C_USER_ID_COL = "c_user_id";
        public static final String C_OWNER_ID_COL = "c_owner_id";
        public static final String C_TYPE_COL = "c_type";
        public static final String C_TITLE_COL = "c_title";
        public static final String C_DESCRIPTION_COL = "c_description";
        public static final String C_SHARING_COL = "c_sharing";
        public static final String C_GROUPS_COL = "c_groups";
        public static final String C_HUNTS_COL = "c_hunts";
        public static final String C_FRIEND_COL = "c_friend";
        public static final String C_MEMBER_COL = "c_member";
        public static final String C_DATA_COL = "c_data";
        public static final String C_SW_LAT = "c_sw_lat";
        public static final String C_SW_LNG = "c_sw_lng";
        public static final String C_NE_LAT = "c_ne_lat";
        public static final String C_NE_LNG = "c_ne_lng";
        public static final String C_LAT_CENTER = "c_lat_center";
        public static final String C_LNG_CENTER = "c_lng_center";
        public static final String C_UPDATED_COL = "c_updated";
    }

    /**
     * Names for the id-keyed color table, which has three columns.
     */
    public static class ColorTable {
        public static final String TABLE_NAME = "tb_color";
        public static final String C_ID_COL = "c_id";
        public static final String C_NAME_COL = "c_name";
        public static final String C_COLOR_COL = "c_color";
    }

    /**
     * Names for the distributor table, which has no user id and a single-column key.
     */
    public static class DistributorTable {
        public static final String TABLE_NAME = "tb_distributor";
        public static final String C_ID_COL = "c_id";
        public static final String C_NAME_COL = "c_name";
        public static final String C_ADDRESS_COL = "c_address";
        public static final String C_TEL_COL = "c_tel";
        public static final String C_EMAIL_COL = "c_email";
        public static final String C_LAT_COL = "c_lat";
        public static final String C_LON_COL = "c_lon";
        public static final String C_BRANDS_COL = "c_brands";
        public static final String C_LOGO_COL = "c_logo";
        public static final String C_CP_COL = "c_cp";
        public static final String C_CITY_COL = "c_city";
        public static final String C_UPDATED_COL = "c_updated";
    }

    /**
     * Names for the single-column version table that onCreate creates first.
     */
    public static class DBVersionTable {
        public static final String TABLE_NAME = "tb_db_version";
        public static final String VERSION_COL = "version";
    }

    /**
     * Names for the marker table. The first fifteen strings are exactly the columns onCreate gives
     * tb_carte.
     */
    public static class CarteTable {
        public static final String TABLE_NAME = "tb_carte";

        public static final String C_ID_COL = "c_id";
        public static final String C_OWNER_ID_COL = "c_owner_id";
        public static final String C_USER_ID_COL = "c_user_id";
        public static final String C_TYPE_COL = "c_type";
        public static final String C_LAT_COL = "c_lat";
        public static final String C_LON_COL = "c_lon";
        public static final String C_LEGEND_COL = "c_legend";
        public static final String C_MARKER_PICTO_COL = "c_marker_picto";
        public static final String C_SHARING_COL = "c_sharing";
        public static final String C_GROUPS_COL = "c_groups";
        public static final String C_HUNTS_COL = "c_hunts";
        public static final String C_FRIEND_COL = "c_friend";
        public static final String C_MEMBER_COL = "c_member";
        public static final String C_CATEGORY_ID_COL = "c_category_id";
        public static final String C_UPDATED_COL = "c_updated";

        /**
         * These five names are not columns of the tb_carte table built in onCreate, so they are
         * not part of the stored schema.
         */
        public static final String C_CREATED_COL = "c_created";
        public static final String C_TEXT_COL = "c_text";
        public static final String C_SHARED_USERS_COL = "c_shareusers";
        public static final String C_OWNER_NAME_COL = "c_owner_name";
        public static final String C_SEARCH_COL = "c_search";

    }
}
