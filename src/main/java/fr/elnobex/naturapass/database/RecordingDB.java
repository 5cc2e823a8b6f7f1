/*
 * Keeps at most one live-recording row per user and agenda in tb_recording, with c_status holding
 * STOPED, RECORDING or PAUSED. add works as an upsert: it looks the pair up with getRecordingById,
 * then either inserts a row or delegates to update. Lookups take an explicit user id, while update
 * and updateStatus match on the provider's current user id. So add's update path changes the row
 * it just found only when userId equals that current user. getFirstRecordingByUserId finds a
 * recording whose status is not STOPED.
 */
package fr.elnobex.naturapass.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import fr.elnobex.naturapass.bean.LiveRecording;
import fr.jaldalia.providers.DatabaseContentProvider;

public class RecordingDB {

	/**
	 * c_status codes. getFirstRecordingByUserId writes the stopped value as the literal 0.
	 */
	public static final int STOPED = 0;
	public static final int RECORDING = 1;
	public static final int PAUSED = 2;

	private static RecordingDB instance = null;
	private Uri uri;
	private DatabaseContentProvider provider;

	private RecordingDB() {
		uri = Uri.parse("content://fr.elnobex.naturapass.database/tb_recording");
		provider = new DatabaseContentProvider();
	}

	public static RecordingDB getInstance() {
		if (instance == null) {
			instance = new RecordingDB();
		}
		return instance;
	}

	/**
	 * Returns the new row id when no row existed. When a row already existed, it returns update's
	 * changed-row count instead (or -1 on error), so callers cannot treat the result as a row id
	 * in both cases.
	 */
	public int add(int userId, int agendaId, long startTime, long endTime, int status) {
		ContentValues cv = new ContentValues();
		cv.put("c_user_id", userId);
		cv.put("c_agenda_id", agendaId);
		cv.put("c_start_time", startTime);
		cv.put("c_end_time", endTime);
		cv.put("c_status", status);

		int rowId = -1;
		// The lookup uses the userId argument, but update matches on the provider's current user.
		if (getRecordingById(userId, agendaId) == null) {
			String strRowId = provider.insert(uri, cv).getLastPathSegment();

			try {
				rowId = Integer.parseInt(strRowId);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			rowId = update(agendaId, startTime, endTime, status);
		}
		return rowId;
	}

	/**
	 * Sets the start, end and status fields for the current user's recording of this agenda.
	 * Returns the number of rows changed, or -1 when the provider throws.
	 */
	public int update(int agendaId, long startTime, long endTime, int status) {

		ContentValues cv = new ContentValues();
		cv.put("c_start_time", startTime);
		cv.put("c_end_time", endTime);
		cv.put("c_status", status);

		int rowsAffected = -1;

		try {
			rowsAffected = provider.update(uri, cv, "c_user_id=? AND c_agenda_id=?",
					new String[] { provider.getCurrentUserId() + "", agendaId + "" });
		} catch (Exception e) {
			e.printStackTrace();
		}

		return rowsAffected;
	}

	/**
	 * Changes only c_status, leaving the stored times as they were.
	 */
	public int updateStatus(int agendaId, int status) {

		ContentValues cv = new ContentValues();
		cv.put("c_status", status);

		int rowsAffected = -1;

		try {
			rowsAffected = provider.update(uri, cv, "c_user_id=? AND c_agenda_id=?",
					new String[] { provider.getCurrentUserId() + "", agendaId + "" });
		} catch (Exception e) {
			e.printStackTrace();
		}

		return rowsAffected;
	}

	/**
	 * Returns the row for this user and agenda, or null when none exists or the query throws.
	 */
	public LiveRecording getRecordingById(int userId, int agendaId) {

		LiveRecording recording = null;

		try {

			Cursor cursor = provider.query(uri,
					new String[] { "c_id", "c_user_id", "c_agenda_id", "c_start_time",
							"c_end_time", "c_status" }, "c_user_id=? AND "
							+ "c_agenda_id=?",
					new String[] { userId + "", agendaId + "" }, null);
			if (cursor != null && cursor.moveToNext()) {
				recording = new LiveRecording();
				recording.id = cursor.getInt(0);
				recording.userId = cursor.getInt(1);
				recording.agendaId = cursor.getInt(2);
				recording.startTime = cursor.getLong(3);
				recording.endTime = cursor.getLong(4);
				recording.status = cursor.getInt(5);
			}

			if (!cursor.isClosed())
				cursor.close();

		} catch (Exception e) {
			e.printStackTrace();
		}
		return recording;
	}

	/**
	 * Returns the first non-stopped recording in provider order. No sort order is given, so with
	 * several active rows, which one comes back is not fixed.
	 */
	public LiveRecording getFirstRecordingByUserId(int userId) {

		LiveRecording recording = null;

		try {
			Cursor cursor = provider.query(uri,
					new String[] { "c_id", "c_user_id", "c_agenda_id", "c_start_time",
							"c_end_time", "c_status" }, "c_user_id=? AND "
							+ "c_status != 0", new String[] { userId + "" }, null);

			if (cursor != null && cursor.moveToNext()) {
				recording = new LiveRecording();
				recording.id = cursor.getInt(0);
				recording.userId = cursor.getInt(1);
				recording.agendaId = cursor.getInt(2);
				recording.startTime = cursor.getLong(3);
				recording.endTime = cursor.getLong(4);
				recording.status = cursor.getInt(5);
			}

			if (!cursor.isClosed())
				cursor.close();

		} catch (Exception e) {
			e.printStackTrace();
		}
		return recording;
	}

	/**
	 * With no selection, every recording row for every user is removed.
	 */
	public int delete() {
		return provider.delete(uri, null, null);
	}

	/**
	 * Matches on the row id c_id, not on the agenda id, and has no user filter.
	 */
	public int delete(int id) {
		return provider.delete(uri, "c_id=?", new String[] { id + "" });
	}
}
