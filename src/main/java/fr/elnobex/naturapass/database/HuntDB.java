/*
 * Caches lounge records, read and written as MesLounges objects, in two tables reached through a
 * CacheDatabaseProvider: tb_hunt, and tb_agenda, which also holds subscriber and photo columns.
 * Rows are matched on the pair of lounge id and the provider's current user id, and every read,
 * update and delete except deleteAll carries that user scope. Hunt writes reach the agenda table
 * first: add calls addAgenda, update calls updateAgenda and delete calls deleteAgenda, so both
 * tables change together for the same lounge. Dates are formatted strings in the bean and epoch
 * seconds in the tables.
 */
package fr.elnobex.naturapass.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import fr.elnobex.naturapass.bean.MesLounges;
import fr.elnobex.naturapass.common.DateUtils;
import fr.jaldalia.providers.CacheDatabaseProvider;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

public class HuntDB {

	/**
	 * Shared instance handed out by getInstance; it stays null until the first call.
	 */
	static private HuntDB db;
	/** FIELDS **/
	private CacheDatabaseProvider provider;
	/**
	 * Content URI of tb_hunt. The agenda methods build their own local uri for tb_agenda, which
	 * shadows this field inside them.
	 */
	private Uri uri;

	/** CONSTRUCTOR **/
	private HuntDB() {
		uri = Uri
				.parse("content://fr.elnobex.naturapass.cache.database/tb_hunt");
		// All queries and writes go through this provider, and its getCurrentUserId supplies the
		// user scope of each statement.
		provider = new CacheDatabaseProvider();
	}

	/** METHODS **/
	/**
	 * Get instance of this
	 * 
	 * @return
	 */
	public static HuntDB getInstance() {
		// Created on the first call; later calls return the same object, so every caller shares
		// this provider and uri.
		if (db == null) {
			db = new HuntDB();
		}
		return db;
	}

	/**
	 * Add or Update one record
	 * 
	 * @param object
	 */
	public int add(MesLounges object) {
		ContentValues cv;
		long id = -1;

		// The agenda row is written before the hunt row, and addAgenda chooses insert or update
		// for itself. When the hunt row already exists, the branch below calls update, which calls
		// updateAgenda, so the agenda row is written a second time with the same values.
		addAgenda(object);
		
		cv = new ContentValues();
		// c_id is put only on this insert path; update leaves it out of its values and matches it
		// in its where clause instead.
		cv.put("c_id", object.getLoungeId());
		cv.put("c_user_id", provider.getCurrentUserId());
		cv.put("c_name", object.getLoungeName());
		cv.put("c_description", object.getDescription());
		cv.put("c_admin", object.getIsAdmin());
		cv.put("c_access", object.getAccess());
		cv.put("c_nb_participant", object.getNbParticipants());

		// The bean's date string is parsed with this pattern into milliseconds and divided by
		// 1000, so the tables hold whole seconds. For example 1700000000500 ms is stored as
		// 1700000000, dropping the fraction. The readers multiply by 1000 to turn it back.
		cv.put("c_start_date", DateUtils.dateTimeStringToLong(
				"yyyy-MM-dd'T'HH:mm:ssZZZZ",
				object.getMeetingDate()) / 1000);
		cv.put("c_end_date", DateUtils.dateTimeStringToLong(
				"yyyy-MM-dd'T'HH:mm:ssZZZZ",
				object.getEndDate()) / 1000);

		cv.put("c_meeting_address", object.getMeetingAddress());
		cv.put("c_meeting_lat", object.getMeetingLatDouble());
		cv.put("c_meeting_lon", object.getMeetingLonDouble());
		// c_updated is reset to 0 on each write; the readers copy it into the bean as the update
		// time.
		cv.put("c_updated", 0);
		cv.put("c_allow_add", object.getAllowAdd());
		cv.put("c_allow_show", object.getAllowshow());
		cv.put("c_allow_chat_add", object.getAllowAddChat());
		cv.put("c_allow_chat_show", object.getAllowshowChat());

		// Existence is checked for the current user only, so the same lounge id cached under
		// another user still leads to an insert here.
		MesLounges mesLounges = get(object.getLoungeId());
		try {
			if (mesLounges == null) {
				// The provider's insert returns a Uri whose last path segment is parsed as the new
				// row id. Any exception from the insert or the parse is swallowed and id stays -1.
				id = Integer.parseInt(provider.insert(uri, cv)
						.getLastPathSegment());
			} else
				id = update(object);
		} catch (Exception e) {
		}
		// Result is the inserted row id, or on the update path the number of rows update changed,
		// or -1 after an exception.
		return (int) id;
	}

	/**
	 * Update one record
	 * 
	 * @param object
	 * @return
	 */
	public int update(MesLounges object) {
		ContentValues cv;
		int res = -1;

		// Updates the agenda copy first. Its result is ignored, so an absent agenda row does not
		// stop the hunt update.
		updateAgenda(object);
		
		cv = new ContentValues();
		cv.put("c_user_id", provider.getCurrentUserId());
		cv.put("c_name", object.getLoungeName());
		cv.put("c_description", object.getDescription());
		cv.put("c_admin", object.getIsAdmin());
		cv.put("c_access", object.getAccess());
		cv.put("c_nb_participant", object.getNbParticipants());

		cv.put("c_start_date", DateUtils.dateTimeStringToLong(
				"yyyy-MM-dd'T'HH:mm:ssZZZZ",
				object.getMeetingDate()) / 1000);
		cv.put("c_end_date", DateUtils.dateTimeStringToLong(
				"yyyy-MM-dd'T'HH:mm:ssZZZZ",
				object.getEndDate()) / 1000);

		cv.put("c_meeting_address", object.getMeetingAddress());
		cv.put("c_meeting_lat", object.getMeetingLatDouble());
		cv.put("c_meeting_lon", object.getMeetingLonDouble());
		cv.put("c_updated", 0);
		cv.put("c_allow_add", object.getAllowAdd());
		cv.put("c_allow_show", object.getAllowshow());
		cv.put("c_allow_chat_add", object.getAllowAddChat());
		cv.put("c_allow_chat_show", object.getAllowshowChat());

		try {
			// Matches on both c_id and c_user_id, so only the current user's row changes. The
			// result is the provider's count of rows updated, or -1 if the call threw.
			res = provider.update(
					uri,
					cv,
					"c_id=? AND c_user_id=?",
					new String[] { object.getLoungeId() + "",
							provider.getCurrentUserId() + "" });
		} catch (Exception e) {
			e.printStackTrace();
		}
		return res;
	}

	/**
	 * Get one record by LoungeId
	 * 
	 * @param hunt_id
	 * @return
	 */
	public MesLounges get(int hunt_id) {
		String[] column;
		MesLounges mesLounges;
		Cursor cur;

		// Projection order fixes the cursor indices read below, from c_id at 0 to
		// c_allow_chat_show at 16. Adding or moving a column means shifting every getter index
		// after it.
		column = new String[] { "c_id", "c_user_id", "c_name", "c_description",
				"c_admin", "c_access", "c_nb_participant", "c_start_date",
				"c_end_date", "c_meeting_address", "c_meeting_lat",
				"c_meeting_lon", "c_updated", "c_allow_add", "c_allow_show",
				"c_allow_chat_add", "c_allow_chat_show" };
		mesLounges = null;

		try {
			cur = provider.query(uri, column, "c_id=? AND c_user_id =?",
					new String[] { hunt_id + "",
							provider.getCurrentUserId() + "" }, null);

			// On a fresh cursor moveToNext lands on the first row, and only that row is read. The
			// method returns null when there is no row or when the query throws.
			if (cur.moveToNext()) {
				mesLounges = new MesLounges();
				mesLounges.setLoungeId(cur.getInt(0));
				// The user id column is read as an int and kept in the bean's owner field as its
				// decimal string.
				mesLounges.setOwnerId(String.valueOf(cur.getInt(1)));
				mesLounges.setLoungeName(cur.getString(2));
				mesLounges.setDescription(cur.getString(3));
				mesLounges.setIsAdmin(cur.getInt(4));
				mesLounges.setAccess(cur.getInt(5));
				mesLounges.setParticipation(cur.getInt(6));

				// A stored value of 0 or less leaves the bean's date unset. Positive seconds are
				// turned back into milliseconds by multiplying by 1000 before formatting.
				if (cur.getLong(7) > 0)
					mesLounges.setMeetingDate(DateUtils.longToStringDateTime(
							"yyyy-MM-dd'T'HH:mm:ssZZZZ",
							cur.getLong(7) * 1000));
				if (cur.getLong(8) > 0)
					mesLounges.setEndDate(DateUtils.longToStringDateTime(
							"yyyy-MM-dd'T'HH:mm:ssZZZZ",
							cur.getLong(8) * 1000));

				mesLounges.setMeetingAddress(cur.getString(9));
				mesLounges.setMeetingLat(cur.getDouble(10));
				mesLounges.setMeetingLon(cur.getDouble(11));
				mesLounges.setUpdateTime(cur.getLong(12));
				mesLounges.setAllowAdd(cur.getInt(13));
				mesLounges.setAllowshow(cur.getInt(14));
				mesLounges.setAllowAddChat(cur.getInt(15));
				mesLounges.setAllowshowChat(cur.getInt(16));
			}
			if (null != cur && !cur.isClosed())
				cur.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return mesLounges;
	}

	/**
	 * Get all record not ended
	 * 
	 * @return
	 */
	public ArrayList<MesLounges> get() {
		String[] column;
		MesLounges mesLounges;
		Cursor cur;
		ArrayList<MesLounges> lst;
		Calendar calendar;
		long time;

		column = new String[] { "c_id", "c_user_id", "c_name", "c_description",
				"c_admin", "c_access", "c_nb_participant", "c_start_date",
				"c_end_date", "c_meeting_address", "c_meeting_lat",
				"c_meeting_lon", "c_updated", "c_allow_add", "c_allow_show",
				"c_allow_chat_add", "c_allow_chat_show" };
		lst = new ArrayList<MesLounges>();
		// Current time in epoch seconds, compared against c_end_date. Calendar.getTimeInMillis
		// counts from the epoch, so the Paris zone given here does not change the value.
		calendar = Calendar.getInstance(TimeZone.getTimeZone("Europe/Paris"));
		time = calendar.getTimeInMillis() / 1000;
		try {
			// Keeps only rows whose end is still ahead: c_end_date strictly greater than now. With
			// now at 1700000000, an end of 1700000001 is kept and 1700000000 is dropped. A row
			// stored with end date 0 never matches.
			cur = provider.query(uri, column,
					"c_end_date > ? AND c_user_id = ?", new String[] {
							String.valueOf(time),
							String.valueOf(provider.getCurrentUserId()) },
					null);

			// moveToFirst returns false on an empty result, which leaves the list empty. Otherwise
			// the do-while reads every row in provider order, since no sort order is passed.
			if (cur.moveToFirst()) {
				do {
					mesLounges = new MesLounges();
					mesLounges.setLoungeId(cur.getInt(0));
					mesLounges.setOwnerId(String.valueOf(cur.getInt(1)));
					mesLounges.setLoungeName(cur.getString(2));
					mesLounges.setDescription(cur.getString(3));
					mesLounges.setIsAdmin(cur.getInt(4));
					mesLounges.setAccess(cur.getInt(5));
					mesLounges.setParticipation(cur.getInt(6));

					if (cur.getLong(7) > 0)
						mesLounges.setMeetingDate(DateUtils
								.longToStringDateTime(
										"yyyy-MM-dd'T'HH:mm:ssZZZZ",
										cur.getLong(7) * 1000));
					if (cur.getLong(8) > 0)
						mesLounges.setEndDate(DateUtils.longToStringDateTime(
								"yyyy-MM-dd'T'HH:mm:ssZZZZ",
								cur.getLong(8) * 1000));
					mesLounges.setMeetingAddress(cur.getString(9));
					mesLounges.setMeetingLat(cur.getDouble(10));
					mesLounges.setMeetingLon(cur.getDouble(11));
					mesLounges.setUpdateTime(cur.getLong(12));
					mesLounges.setAllowAdd(cur.getInt(13));
					mesLounges.setAllowshow(cur.getInt(14));
					mesLounges.setAllowAddChat(cur.getInt(15));
					mesLounges.setAllowshowChat(cur.getInt(16));
					lst.add(mesLounges);
				} while (cur.moveToNext());
			}

			if (null != cur && !cur.isClosed())
				cur.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Never null: the list is empty when nothing matches, and after an exception it holds only
		// the rows read before it.
		return lst;
	}

	/**
	 * Get all record not ended whose name contains the given text
	 * 
	 * @param name
	 * @return
	 */
	public ArrayList<MesLounges> get(String name) {
		String[] column;
		MesLounges mesLounges;
		Cursor cur;
		ArrayList<MesLounges> lst;
		Calendar calendar;
		long time;

		// Wraps the text in % so LIKE matches it anywhere in c_name; for example "cerf" becomes
		// "%cerf%". Any % or _ already in the text still acts as a wildcard, and a null name
		// becomes the text "%null%".
		name = "%"+name+"%";
		
		column = new String[] { "c_id", "c_user_id", "c_name", "c_description",
				"c_admin", "c_access", "c_nb_participant", "c_start_date",
				"c_end_date", "c_meeting_address", "c_meeting_lat",
				"c_meeting_lon", "c_updated", "c_allow_add", "c_allow_show",
				"c_allow_chat_add", "c_allow_chat_show" };
		lst = new ArrayList<MesLounges>();
		calendar = Calendar.getInstance(TimeZone.getTimeZone("Europe/Paris"));
		time = calendar.getTimeInMillis() / 1000;
		try {
			// The pattern is bound as a selection argument, so the text needs no quoting. The
			// other two filters are the same as in get().
			cur = provider.query(uri, column,
					"c_end_date > ? AND c_user_id = ? AND c_name LIKE ?", new String[] {
							String.valueOf(time),
							String.valueOf(provider.getCurrentUserId()),
							name}, null );

			if (cur.moveToFirst()) {
				do {
					mesLounges = new MesLounges();
					mesLounges.setLoungeId(cur.getInt(0));
					mesLounges.setOwnerId(String.valueOf(cur.getInt(1)));
					mesLounges.setLoungeName(cur.getString(2));
					mesLounges.setDescription(cur.getString(3));
					mesLounges.setIsAdmin(cur.getInt(4));
					mesLounges.setAccess(cur.getInt(5));
					mesLounges.setParticipation(cur.getInt(6));

					if (cur.getLong(7) > 0)
						mesLounges.setMeetingDate(DateUtils
								.longToStringDateTime(
										"yyyy-MM-dd'T'HH:mm:ssZZZZ",
										cur.getLong(7) * 1000));
					if (cur.getLong(8) > 0)
						mesLounges.setEndDate(DateUtils.longToStringDateTime(
								"yyyy-MM-dd'T'HH:mm:ssZZZZ",
								cur.getLong(8) * 1000));
					mesLounges.setMeetingAddress(cur.getString(9));
					mesLounges.setMeetingLat(cur.getDouble(10));
					mesLounges.setMeetingLon(cur.getDouble(11));
					mesLounges.setUpdateTime(cur.getLong(12));
					mesLounges.setAllowAdd(cur.getInt(13));
					mesLounges.setAllowshow(cur.getInt(14));
					mesLounges.setAllowAddChat(cur.getInt(15));
					mesLounges.setAllowshowChat(cur.getInt(16));
					lst.add(mesLounges);
				} while (cur.moveToNext());
			}

			if (null != cur && !cur.isClosed())
				cur.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return lst;
	}	
	
	public int getTotalRowsinTable() {
		String[] column;
		Cursor cur;
		int res;

		// The projection is the aggregate count(*), so column 0 of the cursor holds the number of
		// the current user's hunt rows.
		column = new String[] { "count(*)" };
		// There is no try here, unlike the get methods, so a provider exception reaches the
		// caller.
		cur = provider.query(uri, column, "c_user_id=?",
				new String[] { provider.getCurrentUserId() + "" }, null);
		// The zero-row branch returns 0 without reading. With an aggregate projection the single
		// row normally carries the count itself, including 0.
		if (cur.getCount() == 0) {
			cur.close();
			return 0;
		} else {
			cur.moveToFirst();
			res = cur.getInt(0);
			cur.close();
			return res;
		}
	}

	public int deleteAll() {
		// A null selection removes every row of tb_hunt for all users and leaves tb_agenda as it
		// is. The result is the provider's deleted-row count.
		return provider.delete(uri, null, null);
	}

	public int delete(int hunt_id) {
		// The agenda row goes first and its count is dropped. The returned value counts only the
		// tb_hunt rows removed for this id and the current user.
		deleteAgenda(hunt_id);
		return provider.delete(uri, "c_id=? AND c_user_id=?", new String[] {
				hunt_id + "", provider.getCurrentUserId() + "" });
	}

	//ADD MANAGE OF TABLE tb_agenda
	public ArrayList<MesLounges> getAllAgenda() {
		String[] column;
		MesLounges mesLounges;
		Cursor cur;
		ArrayList<MesLounges> lst;
		Calendar calendar;
		long time;
		Uri uri;

		// This local uri for tb_agenda shadows the field, so the agenda methods never touch
		// tb_hunt.
		uri = Uri
				.parse("content://fr.elnobex.naturapass.cache.database/tb_agenda");
		// Same projection and index layout as the hunt readers, with c_subscribers at 17 and
		// c_photo at 18 added after them.
		column = new String[] { "c_id", "c_user_id", "c_name", "c_description",
				"c_admin", "c_access", "c_nb_participant", "c_start_date",
				"c_end_date", "c_meeting_address", "c_meeting_lat",
				"c_meeting_lon", "c_updated", "c_allow_add", "c_allow_show",
				"c_allow_chat_add", "c_allow_chat_show", "c_subscribers",
				"c_photo"};
		lst = new ArrayList<MesLounges>();
		calendar = Calendar.getInstance(TimeZone.getTimeZone("Europe/Paris"));
		time = calendar.getTimeInMillis() / 1000;
		try {
			// Same filter as get(): the current user's rows whose end time is after now.
			cur = provider.query(uri, column,
					"c_end_date > ? AND c_user_id = ?", new String[] {
							String.valueOf(time),
							String.valueOf(provider.getCurrentUserId()) },
					null);

			if (cur.moveToFirst()) {
				do {
					mesLounges = new MesLounges();
					mesLounges.setLoungeId(cur.getInt(0));
					mesLounges.setOwnerId(String.valueOf(cur.getInt(1)));
					mesLounges.setLoungeName(cur.getString(2));
					mesLounges.setDescription(cur.getString(3));
					mesLounges.setIsAdmin(cur.getInt(4));
					mesLounges.setAccess(cur.getInt(5));
					mesLounges.setParticipation(cur.getInt(6));

					if (cur.getLong(7) > 0)
						mesLounges.setMeetingDate(DateUtils
								.longToStringDateTime(
										"yyyy-MM-dd'T'HH:mm:ssZZZZ",
										cur.getLong(7) * 1000));
					if (cur.getLong(8) > 0)
						mesLounges.setEndDate(DateUtils.longToStringDateTime(
								"yyyy-MM-dd'T'HH:mm:ssZZZZ",
								cur.getLong(8) * 1000));
					mesLounges.setMeetingAddress(cur.getString(9));
					mesLounges.setMeetingLat(cur.getDouble(10));
					mesLounges.setMeetingLon(cur.getDouble(11));
					mesLounges.setUpdateTime(cur.getLong(12));
					mesLounges.setAllowAdd(cur.getInt(13));
					mesLounges.setAllowshow(cur.getInt(14));
					mesLounges.setAllowAddChat(cur.getInt(15));
					mesLounges.setAllowshowChat(cur.getInt(16));
					// c_subscribers goes into the bean's subscriber access as an int, and the
					// photo is read as the string stored.
					mesLounges.setSubscriberAccess(cur.getInt(17));
					mesLounges.setPhoto(cur.getString(18));
					lst.add(mesLounges);
				} while (cur.moveToNext());
			}

			if (null != cur && !cur.isClosed())
				cur.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return lst;
	}
	
	/**
	 * Get one record by LoungeId
	 * 
	 * @param hunt_id
	 * @return
	 */
	public MesLounges getAgenda(int hunt_id) {
		String[] column;
		MesLounges mesLounges;
		Cursor cur;
		Uri uri;

		uri = Uri
				.parse("content://fr.elnobex.naturapass.cache.database/tb_agenda");
		column = new String[] { "c_id", "c_user_id", "c_name", "c_description",
				"c_admin", "c_access", "c_nb_participant", "c_start_date",
				"c_end_date", "c_meeting_address", "c_meeting_lat",
				"c_meeting_lon", "c_updated", "c_allow_add", "c_allow_show",
				"c_allow_chat_add", "c_allow_chat_show", "c_subscribers",
				"c_photo" };
		mesLounges = null;

		try {
			// Looks up tb_agenda by lounge id and current user; addAgenda uses this as its
			// existence check.
			cur = provider.query(uri, column, "c_id=? AND c_user_id =?",
					new String[] { hunt_id + "",
							provider.getCurrentUserId() + "" }, null);

			if (cur.moveToNext()) {
				mesLounges = new MesLounges();
				mesLounges.setLoungeId(cur.getInt(0));
				mesLounges.setOwnerId(String.valueOf(cur.getInt(1)));
				mesLounges.setLoungeName(cur.getString(2));
				mesLounges.setDescription(cur.getString(3));
				mesLounges.setIsAdmin(cur.getInt(4));
				mesLounges.setAccess(cur.getInt(5));
				mesLounges.setParticipation(cur.getInt(6));

				if (cur.getLong(7) > 0)
					mesLounges.setMeetingDate(DateUtils.longToStringDateTime(
							"yyyy-MM-dd'T'HH:mm:ssZZZZ",
							cur.getLong(7) * 1000));
				if (cur.getLong(8) > 0)
					mesLounges.setEndDate(DateUtils.longToStringDateTime(
							"yyyy-MM-dd'T'HH:mm:ssZZZZ",
							cur.getLong(8) * 1000));

				mesLounges.setMeetingAddress(cur.getString(9));
				mesLounges.setMeetingLat(cur.getDouble(10));
				mesLounges.setMeetingLon(cur.getDouble(11));
				mesLounges.setUpdateTime(cur.getLong(12));
				mesLounges.setAllowAdd(cur.getInt(13));
				mesLounges.setAllowshow(cur.getInt(14));
				mesLounges.setAllowAddChat(cur.getInt(15));
				mesLounges.setAllowshowChat(cur.getInt(16));
				mesLounges.setSubscriberAccess(cur.getInt(17));
				mesLounges.setPhoto(cur.getString(18));
			}
			if (null != cur && !cur.isClosed())
				cur.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return mesLounges;
	}
	
	/**
	 * Add or Update one record
	 * 
	 * @param object
	 */
	public int addAgenda(MesLounges object) {
		ContentValues cv;
		long id = -1;
		Uri uri;

		uri = Uri
				.parse("content://fr.elnobex.naturapass.cache.database/tb_agenda");
		cv = new ContentValues();
		cv.put("c_id", object.getLoungeId());
		cv.put("c_user_id", provider.getCurrentUserId());
		cv.put("c_name", object.getLoungeName());
		cv.put("c_description", object.getDescription());
		cv.put("c_admin", object.getIsAdmin());
		cv.put("c_access", object.getAccess());
		cv.put("c_nb_participant", object.getNbParticipants());

		cv.put("c_start_date", DateUtils.dateTimeStringToLong(
				"yyyy-MM-dd'T'HH:mm:ssZZZZ",
				object.getMeetingDate()) / 1000);
		cv.put("c_end_date", DateUtils.dateTimeStringToLong(
				"yyyy-MM-dd'T'HH:mm:ssZZZZ",
				object.getEndDate()) / 1000);

		cv.put("c_meeting_address", object.getMeetingAddress());
		cv.put("c_meeting_lat", object.getMeetingLatDouble());
		cv.put("c_meeting_lon", object.getMeetingLonDouble());
		cv.put("c_updated", 0);
		cv.put("c_allow_add", object.getAllowAdd());
		cv.put("c_allow_show", object.getAllowshow());
		cv.put("c_allow_chat_add", object.getAllowAddChat());
		cv.put("c_allow_chat_show", object.getAllowshowChat());
		cv.put("c_subscribers", object.getSubscriberAccess());
		cv.put("c_photo", object.getPhoto());

		// This existence check picks insert or update for the agenda row, again scoped to the
		// current user.
		MesLounges mesLounges = getAgenda(object.getLoungeId());
		try {
			if (mesLounges == null) {
				// As in add, the row id comes from the last segment of the returned Uri and any
				// exception leaves -1. On the update branch the result is updateAgenda's row
				// count.
				id = Integer.parseInt(provider.insert(uri, cv)
						.getLastPathSegment());
			} else
				id = updateAgenda(object);
		} catch (Exception e) {
		}
		return (int) id;
	}

	/**
	 * Update one record
	 * 
	 * @param object
	 * @return
	 */
	public int updateAgenda(MesLounges object) {
		ContentValues cv;
		int res = -1;
		Uri uri;

		cv = new ContentValues();
		uri = Uri
				.parse("content://fr.elnobex.naturapass.cache.database/tb_agenda");
		// Same values as addAgenda except c_id, which is matched in the where clause below
		// together with the user id.
		cv.put("c_user_id", provider.getCurrentUserId());
		cv.put("c_name", object.getLoungeName());
		cv.put("c_description", object.getDescription());
		cv.put("c_admin", object.getIsAdmin());
		cv.put("c_access", object.getAccess());
		cv.put("c_nb_participant", object.getNbParticipants());

		cv.put("c_start_date", DateUtils.dateTimeStringToLong(
				"yyyy-MM-dd'T'HH:mm:ssZZZZ",
				object.getMeetingDate()) / 1000);
		cv.put("c_end_date", DateUtils.dateTimeStringToLong(
				"yyyy-MM-dd'T'HH:mm:ssZZZZ",
				object.getEndDate()) / 1000);

		cv.put("c_meeting_address", object.getMeetingAddress());
		cv.put("c_meeting_lat", object.getMeetingLatDouble());
		cv.put("c_meeting_lon", object.getMeetingLonDouble());
		cv.put("c_updated", 0);
		cv.put("c_allow_add", object.getAllowAdd());
		cv.put("c_allow_show", object.getAllowshow());
		cv.put("c_allow_chat_add", object.getAllowAddChat());
		cv.put("c_allow_chat_show", object.getAllowshowChat());
		cv.put("c_subscribers", object.getSubscriberAccess());
		cv.put("c_photo", object.getPhoto());

		try {
			// Returns the rows changed, which is 0 when the current user has no agenda row for
			// this id, or -1 after an exception.
			res = provider.update(
					uri,
					cv,
					"c_id=? AND c_user_id=?",
					new String[] { object.getLoungeId() + "",
							provider.getCurrentUserId() + "" });
		} catch (Exception e) {
			e.printStackTrace();
		}
		return res;
	}

	
	public int deleteAgenda(int hunt_id) {
		Uri uri;

		uri = Uri
				.parse("content://fr.elnobex.naturapass.cache.database/tb_agenda");
		// Deletes only the current user's agenda row for this id and returns the provider's count.
		// delete calls this before it removes the hunt row.
		return provider.delete(uri, "c_id=? AND c_user_id=?", new String[] {
				hunt_id + "", provider.getCurrentUserId() + "" });
	}	
}
