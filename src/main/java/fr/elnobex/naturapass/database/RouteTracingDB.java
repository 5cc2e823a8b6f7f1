/*
 * Stores GPS track points (time, latitude, longitude, altitude), each tagged with a recording id,
 * in the tb_tracking table through a content provider, and reads them back as GeoTracing beans.
 * Callers share one instance from getInstance: add writes a point, the getters read the newest
 * point or points in time order, and the delete methods clear all points or one recording's. Every
 * reader selects the same six columns in the same order, so indexes 0 to 5 always map to id, time,
 * latitude, longitude, altitude and recording id.
 */
package fr.elnobex.naturapass.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import fr.elnobex.naturapass.bean.GeoTracing;
import fr.jaldalia.providers.DatabaseContentProvider;

import java.util.ArrayList;

public class RouteTracingDB {

	private static RouteTracingDB db = null;
	private Uri uri = Uri
			.parse("content://fr.elnobex.naturapass.database/tb_tracking");
	private DatabaseContentProvider provider = new DatabaseContentProvider();

	private RouteTracingDB() {

	}

	/**
	 * Creates the single instance on the first call; later calls return the same object and so
	 * share its provider.
	 */
	public static RouteTracingDB getInstance() {

		if (db == null)
			db = new RouteTracingDB();
		return db;
	}

	/**
	 * Returns the new row id, parsed from the last path segment of the URI the insert returns, or
	 * -1 when that segment is not an integer.
	 */
	public int add(int recordingId, long createTime, double latitude,
			double longitude, double altitude) {
		int id = -1;
		ContentValues values = new ContentValues();
		// The time is stored as text, so the readers parse it back with Long.parseLong; a
		// non-numeric value would make a reader throw and stop there.
		values.put("c_create_time", "" + createTime);
		values.put("c_lat", latitude);
		values.put("c_lon", longitude);
		values.put("re_id", recordingId);
		values.put("c_alt", altitude);

		String result = provider.insert(uri, values).getLastPathSegment();

		try {
			id = Integer.parseInt(result);
		} catch (Exception e) {
		}

		return id;
	}

	/**
	 * Sorting by c_create_time descending puts the latest point first, so only that row is read;
	 * returns null when the table is empty or the query fails.
	 */
	public GeoTracing getLastLocation() {
		GeoTracing tracing = null;
		Cursor cursor = null;
		try {
			cursor = provider
					.query(uri,
							new String[] { "c_id", "c_create_time", "c_lat",
									"c_lon", "c_alt", "re_id" }, null, null,
							"c_create_time DESC");

			if (cursor != null && cursor.moveToFirst()) {
				tracing = new GeoTracing();
				tracing.id = cursor.getInt(0);
				tracing.createTime = Long.parseLong(cursor.getString(1));
				tracing.latitude = cursor.getDouble(2);
				tracing.longtitude = cursor.getDouble(3);
				tracing.altitude = cursor.getDouble(4);
				tracing.recordingId = cursor.getInt(5);
				// The cursor is closed here once read; the finally block closes it only when this
				// step was skipped, for example on an exception.
				if (!cursor.isClosed())
					cursor.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null && !cursor.isClosed())
				cursor.close();
		}
		return tracing;
	}

	/**
	 * Returns the points of all recordings, oldest first, or an empty list when there are none; on
	 * an exception the points already read are returned.
	 */
	public ArrayList<GeoTracing> getAllLocationObjects() {
		ArrayList<GeoTracing> locations = new ArrayList<GeoTracing>();

		Cursor cursor = null;
		try {
			cursor = provider
					.query(uri,
							new String[] { "c_id", "c_create_time", "c_lat",
									"c_lon", "c_alt", "re_id" }, null, null,
							"c_create_time ASC");

			if (cursor != null && cursor.moveToFirst()) {

				do {

					GeoTracing tracing = new GeoTracing();
					tracing.id = cursor.getInt(0);
					tracing.createTime = Long.parseLong(cursor.getString(1));
					tracing.latitude = cursor.getDouble(2);
					tracing.longtitude = cursor.getDouble(3);
					tracing.altitude = cursor.getDouble(4);
					tracing.recordingId = cursor.getInt(5);

					locations.add(tracing);

				} while (cursor.moveToNext());

				if (!cursor.isClosed())
					cursor.close();
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null && !cursor.isClosed())
				cursor.close();
		}

		return locations;
	}
	
	/**
	 * Only points whose re_id equals recordId; the id is passed as a bound argument, not pasted
	 * into the SQL.
	 */
	public ArrayList<GeoTracing> getAllLocationObjects(int recordId) {
		ArrayList<GeoTracing> locations = new ArrayList<GeoTracing>();

		Cursor cursor = null;
		try {
			cursor = provider
					.query(uri,
							new String[] { "c_id", "c_create_time", "c_lat",
									"c_lon", "c_alt", "re_id" }, "re_id=?", new String[]{recordId+""},
							"c_create_time ASC");

			if (cursor != null && cursor.moveToFirst()) {

				do {

					GeoTracing tracing = new GeoTracing();
					tracing.id = cursor.getInt(0);
					tracing.createTime = Long.parseLong(cursor.getString(1));
					tracing.latitude = cursor.getDouble(2);
					tracing.longtitude = cursor.getDouble(3);
					tracing.altitude = cursor.getDouble(4);
					tracing.recordingId = cursor.getInt(5);

					locations.add(tracing);

				} while (cursor.moveToNext());

				if (!cursor.isClosed())
					cursor.close();
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null && !cursor.isClosed())
				cursor.close();
		}

		return locations;
	}

	/**
	 * Deletes every point of every recording and returns the number of rows removed.
	 */
	public int delete() {
		return provider.delete(uri, null, null);
	}
	
	public int delete(int recordId) {
		return provider.delete(uri,"re_id=?" , new String[]{recordId+""});
	}

	/**
	 * The c_alt>0 condition drops points with zero or negative altitude, so a point recorded with
	 * altitude 0 is left out.
	 */
	public ArrayList<GeoTracing> getAllLocationWithAlt(int recordId) {
		ArrayList<GeoTracing> locations = new ArrayList<GeoTracing>();

		Cursor cursor = null;
		try {
			cursor = provider
					.query(uri,
							new String[] { "c_id", "c_create_time", "c_lat",
									"c_lon", "c_alt", "re_id" }, "re_id=? AND c_alt>0", new String[]{recordId+""},
							"c_create_time ASC");

			if (cursor != null && cursor.moveToFirst()) {

				do {

					GeoTracing tracing = new GeoTracing();
					tracing.id = cursor.getInt(0);
					tracing.createTime = Long.parseLong(cursor.getString(1));
					tracing.latitude = cursor.getDouble(2);
					tracing.longtitude = cursor.getDouble(3);
					tracing.altitude = cursor.getDouble(4);
					tracing.recordingId = cursor.getInt(5);

					locations.add(tracing);

				} while (cursor.moveToNext());

				if (!cursor.isClosed())
					cursor.close();
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null && !cursor.isClosed())
				cursor.close();
		}

		return locations;
	}
}
