/*
 * Defines and opens the app's local SQLite database at version 16, holding animal, notification,
 * invitation, chat, tracking and recording tables whose names and columns are constants in the
 * nested classes. The synchronized getInstance creates one DatabaseHelper per process. getHelper
 * hands out the writable database from its SQLiteOpenHelper, which runs onCreate on a fresh file
 * and onUpgrade when the stored version is older. onUpgrade applies one version-specific step and
 * then, for any target of 15 or above, drops and rebuilds the tracking table by running onCreate
 * again.
 */
package fr.elnobex.naturapass.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import fr.elnobex.naturapass.common.Logger;

public class DatabaseHelper {
	/**
	 * Raising this number makes SQLiteOpenHelper call onUpgrade on the next open, with the stored
	 * version as oldVersion.
	 */
	private static final int DATABASE_VERSION = 16;
	private static final String DATABASE_NAME = "naturapass.db";
	protected OpenHelper openHelper;

	public static DatabaseHelper instance;

	/**
	 * The context given on the first call builds the helper; contexts passed on later calls are
	 * ignored.
	 */
	public static synchronized DatabaseHelper getInstance(Context context) {
		if(instance == null) {
			instance = new DatabaseHelper(context);
		}
		return instance;
	}

	private DatabaseHelper(Context context) {
		openHelper = new OpenHelper(context);
	}

	public static class AnimalTable {
		public static final String TABLE_ANIMAL = "tb_animal";
		public static final String A_ID_COL = "c_id";
		public static final String A_NAME_COL = "c_name";
		public static final String A_NAME_NORMALIZER_COL = "c_name_normalizer";
	}
	
	/**
	 * The notification and invitation tables share the same column names and are created with
	 * identical column types.
	 */
	public static class NotificationTable {
		public static final String TABLE_NAME = "tb_notification";
		public static final String C_ID_COL = "c_id";
		public static final String C_CONTENT_COL = "c_content";
		public static final String C_LINK_COL = "c_link";
		public static final String C_READ_COL = "c_read";
		public static final String C_UPDATED_COL = "c_updated";
		public static final String C_TYPE_COL = "c_type";
		public static final String C_SEND_ID_COL = "c_send_id";
		public static final String C_SEND_LNAME_COL = "c_send_lname";
		public static final String C_SEND_FNAME_COL = "c_send_fname";
		public static final String C_SEND_USERTAG_COL = "c_send_usertag";
		public static final String C_SEND_PHOTO_COL = "c_send_photo";
		public static final String C_POSTID_COL = "c_postid";
	}
	
	public static class InvitationTable {
		public static final String TABLE_NAME = "tb_invitation";
		public static final String C_ID_COL = "c_id";
		public static final String C_CONTENT_COL = "c_content";
		public static final String C_LINK_COL = "c_link";
		public static final String C_READ_COL = "c_read";
		public static final String C_UPDATED_COL = "c_updated";
		public static final String C_TYPE_COL = "c_type";
		public static final String C_SEND_ID_COL = "c_send_id";
		public static final String C_SEND_LNAME_COL = "c_send_lname";
		public static final String C_SEND_FNAME_COL = "c_send_fname";
		public static final String C_SEND_USERTAG_COL = "c_send_usertag";
		public static final String C_SEND_PHOTO_COL = "c_send_photo";
		public static final String C_POSTID_COL = "c_postid";
	}
	// chat table
	public static final class ChatTable {
		public static final String TABLE_NAME = "tb_chat";
		public static final String CONVERSATION_ID_COL = "c_conver_id";
		public static final String MEMBER_ID_COL = "c_member_id";
		public static final String CURRENT_ID_COL = "c_current_id";
		public static final String MESSAGERS_COL = "c_js_messengers";
	}

	public static class TrackingTable {
		public static final String TABLE_TRACKING = "tb_tracking";
		public static final String ID_COL = "c_id";
		public static final String LAT_COL = "c_lat";
		public static final String LON_COL = "c_lon";
		public static final String ALT_COL = "c_alt";
		public static final String RECORDING_ID = "re_id";
		public static final String CREATE_TIME = "c_create_time";
	}

	/**
	 * Recording ids use AUTOINCREMENT, unlike the plain INTEGER PRIMARY KEY columns of the other
	 * tables.
	 */
	public static class RecordingTable{
		public static final String TABLE_NAME = "tb_recording";
		public static final String ID_COL = "c_id";
		public static final String AGENDA_ID_COL = "c_agenda_id";
		public static final String USER_ID_COL = "c_user_id";
		public static final String START_TIME_COL = "c_start_time";
		public static final String STATUS_COL = "c_status";
		public static final String END_TIME_COL = "c_end_time";
	}

	/**
	 * getWritableDatabase opens or creates the file and, on the first open after a version change,
	 * runs onCreate or onUpgrade before returning; the lock stops two threads from doing that at
	 * once through this helper.
	 */
	public synchronized SQLiteDatabase getHelper() {
		return openHelper.getWritableDatabase();
	}

	static class OpenHelper extends SQLiteOpenHelper {

		private static final String SQL_DELETE_ANIMAL_TABLE = "DELETE FROM " + AnimalTable.TABLE_ANIMAL;
		private static final String SQL_DELETE_CHAT_TABLE = "DELETE FROM " + ChatTable.TABLE_NAME;
		/**
		 * Used on every upgrade to version 15 or later, so stored tracking rows do not survive
		 * such an upgrade.
		 */
		private static final String SQL_DROP_TRACKING_TABLE = "DROP TABLE IF EXISTS " + TrackingTable.TABLE_TRACKING;

		public OpenHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		/**
		 * Every statement uses IF NOT EXISTS, so onUpgrade can call this to add missing tables
		 * without touching tables already present.
		 */
		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE IF NOT EXISTS " + AnimalTable.TABLE_ANIMAL + "("

					+ AnimalTable.A_ID_COL + " INTEGER PRIMARY KEY," + AnimalTable.A_NAME_COL

					+ " TEXT," + AnimalTable.A_NAME_NORMALIZER_COL + " TEXT" + ")");

			db.execSQL("CREATE TABLE IF NOT EXISTS " + NotificationTable.TABLE_NAME + "("

					+ NotificationTable.C_ID_COL + " INTEGER PRIMARY KEY," + NotificationTable.C_CONTENT_COL

					+ " TEXT," + NotificationTable.C_LINK_COL

					+ " TEXT," + NotificationTable.C_READ_COL
					+ " INTEGER," + NotificationTable.C_UPDATED_COL

					+ " INTEGER," + NotificationTable.C_TYPE_COL

					+ " TEXT," + NotificationTable.C_SEND_ID_COL
					+ " TEXT," + NotificationTable.C_SEND_FNAME_COL

					+ " TEXT," + NotificationTable.C_SEND_LNAME_COL
					+ " TEXT," + NotificationTable.C_SEND_USERTAG_COL

					+ " TEXT," + NotificationTable.C_SEND_PHOTO_COL
					+ " TEXT," + NotificationTable.C_POSTID_COL

					+ " TEXT" + ")");

			db.execSQL("CREATE TABLE IF NOT EXISTS " + InvitationTable.TABLE_NAME + "("

					+ InvitationTable.C_ID_COL + " INTEGER PRIMARY KEY," + InvitationTable.C_CONTENT_COL

					+ " TEXT," + InvitationTable.C_LINK_COL

					+ " TEXT," + InvitationTable.C_READ_COL
					+ " INTEGER," + InvitationTable.C_UPDATED_COL

					+ " INTEGER," + InvitationTable.C_TYPE_COL

					+ " TEXT," + InvitationTable.C_SEND_ID_COL
					+ " TEXT," + InvitationTable.C_SEND_FNAME_COL

					+ " TEXT," + InvitationTable.C_SEND_LNAME_COL
					+ " TEXT," + InvitationTable.C_SEND_USERTAG_COL

					+ " TEXT," + InvitationTable.C_SEND_PHOTO_COL
					+ " TEXT," + InvitationTable.C_POSTID_COL

					+ " TEXT" + ")");

			db.execSQL("CREATE TABLE IF NOT EXISTS " + ChatTable.TABLE_NAME + "(" +
					ChatTable.CONVERSATION_ID_COL + " INTEGER PRIMARY KEY," +
					ChatTable.MEMBER_ID_COL + " INTEGER," +
					ChatTable.CURRENT_ID_COL + " INTEGER," +
					ChatTable.MESSAGERS_COL + " TEXT" + ")");

			// This is the full tracking layout; the 13-to-14 step below builds a shorter one,
			// which the later drop and rebuild replaces.
			db.execSQL("CREATE TABLE IF NOT EXISTS " + TrackingTable.TABLE_TRACKING + "(" +
					TrackingTable.ID_COL + " INTEGER PRIMARY KEY," +
					TrackingTable.RECORDING_ID + " INTEGER," +
					TrackingTable.CREATE_TIME + " TEXT," +
					TrackingTable.ALT_COL + " REAL," +
					TrackingTable.LAT_COL + " REAL," +
					TrackingTable.LON_COL + " REAL" + ")");

			db.execSQL("CREATE TABLE IF NOT EXISTS " + RecordingTable.TABLE_NAME + "(" +
					RecordingTable.ID_COL + " INTEGER PRIMARY KEY AUTOINCREMENT," +
					RecordingTable.AGENDA_ID_COL + " INTEGER NOT NULL," +
					RecordingTable.USER_ID_COL + " INTEGER NOT NULL," +
					RecordingTable.START_TIME_COL + " INTEGER," +
					RecordingTable.END_TIME_COL + " INTEGER," +
					RecordingTable.STATUS_COL + " INTEGER" + ")");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Logger.d("", "onUpgrade oldVersion= " + oldVersion + " newVersion=" + newVersion);
			// Only one of these chained branches runs, chosen by the lowest bound the old version
			// falls under; for example, version 9 takes the first branch, which adds the
			// normalizer column to tb_animal and then empties that table.
			if (oldVersion < 10) {
				db.execSQL("ALTER TABLE " + AnimalTable.TABLE_ANIMAL
						+ " ADD COLUMN "
						+ AnimalTable.A_NAME_NORMALIZER_COL + " TEXT ");
				db.execSQL(SQL_DELETE_ANIMAL_TABLE);
			} else if (oldVersion < 12) {
				// Versions 10 and 11 get any tables they lack from onCreate.
				onCreate(db);
			} else if (oldVersion < 13) {
				// Version 12 gets the current-id column on tb_chat, and then all chat rows are
				// deleted.
				db.execSQL("ALTER TABLE " + ChatTable.TABLE_NAME
						+ " ADD COLUMN "
						+ ChatTable.CURRENT_ID_COL + " INTEGER ");
				db.execSQL(SQL_DELETE_CHAT_TABLE);
			} else if (oldVersion == 13 && newVersion == 14){
				db.execSQL("CREATE TABLE IF NOT EXISTS " + TrackingTable.TABLE_TRACKING + "(" +
						TrackingTable.ID_COL + " INTEGER PRIMARY KEY," +
						TrackingTable.CREATE_TIME + " TEXT," +
						TrackingTable.LAT_COL + " REAL," +
						TrackingTable.LON_COL + " REAL" + ")");
			}
			// With the current version 16 this always runs after the branch above. An upgrade from
			// 11, for instance, runs onCreate, then drops tb_tracking and runs onCreate again to
			// rebuild it. From 13 or above no earlier branch matches, and only this rebuild
			// happens.
			if(newVersion >= 15){
				db.execSQL(SQL_DROP_TRACKING_TABLE);
				onCreate(db);
			}
		}
	}
}
