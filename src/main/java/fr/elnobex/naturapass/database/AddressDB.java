/*
 * Stores and reads favorite addresses in one cache content-provider table, mostly scoped to the
 * provider's current user id. A lazily created singleton holds the provider and the table uri that
 * every method shares. add checks whether the id already exists, then either inserts a new row or
 * hands off to update. The read methods map the same seven queried columns into AddressFavorite
 * objects and turn the stored doubles back into strings.
 */
package fr.elnobex.naturapass.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import fr.elnobex.naturapass.bean.AddressFavorite;
import fr.jaldalia.providers.CacheDatabaseProvider;

import java.util.ArrayList;

public class AddressDB {
	private CacheDatabaseProvider provider;
	private Uri uri; // uri for the favorite address table

	private static AddressDB db;

	private AddressDB() {
		uri = Uri.parse("content://fr.elnobex.naturapass.cache.database/tb_favorite_address");
		provider = new CacheDatabaseProvider();
	};

	/**
	 * Retrieve the singleton on the database connection.
	 * 
	 * @return database connection manager
	 * */
	public static AddressDB getInstance() {
		// The first call creates the instance, and later calls return that same object.
		if (db == null) {
			db = new AddressDB();
		}
		return db;
	}

	public int add(AddressFavorite favorite) {
		ContentValues values = new ContentValues();

		values.put("c_id", favorite.id);
		values.put("c_user_id", provider.getCurrentUserId());
		values.put("c_favorite", (favorite.favorite ? 1 : 0));
		values.put("c_title", favorite.title);
		values.put("c_address", favorite.address);
		// Latitude and longitude are parsed outside any try block, so a null or non-numeric string
		// throws to the caller before anything is written.
		values.put("c_lat", Double.parseDouble(favorite.latitude));
		values.put("c_lon", Double.parseDouble(favorite.longitude));

		int resultID = -1;

		// The existence check goes through get(int), which matches c_id alone, so a row owned by
		// another user also routes the call to update.
		AddressFavorite f = get(favorite.id);
		if (f == null) {

			// The inserted row's uri ends with its id, which is parsed into the result; a
			// non-numeric last segment leaves -1.
			String lastPathSegment = provider.insert(uri, values).getLastPathSegment();
			try {
				resultID = Integer.parseInt(lastPathSegment);

			}
			catch (Exception e) {}

		}
		else {

			// On this path the result is the count of rows changed (for example 1), not a row id.
			resultID = update(favorite);

		}
		return resultID;
	}

	public int update(AddressFavorite favorite) {
		ContentValues values = new ContentValues();

		values.put("c_user_id", provider.getCurrentUserId());
		values.put("c_favorite", (favorite.favorite ? 1 : 0));
		values.put("c_title", favorite.title);
		values.put("c_address", favorite.address);
		values.put("c_lat", Double.parseDouble(favorite.latitude));
		values.put("c_lon", Double.parseDouble(favorite.longitude));

		int returnInt = -1;
		try {
			// The user-id condition means a favorite stored under another user changes nothing and
			// returns 0; any exception gives -1.
			returnInt = provider.update(uri, values, "c_id=? AND c_user_id=?", new String[] { String.valueOf(favorite.id),
					String.valueOf(provider.getCurrentUserId()) });
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		return returnInt;

	}

	public AddressFavorite get(int id) {
		AddressFavorite address = null;
		try {

			Cursor c = provider
					.query(uri,
							new String[] { "c_id", "c_user_id", "c_favorite", "c_title", "c_lat",
									"c_lon", "c_address" }, "c_id=?", new String[] { String.valueOf(id) }, null);
			// Only the first matching row is read; with no match, or on any caught exception, the
			// method returns null.
			if (c.moveToNext()) {
				address = new AddressFavorite();
				address.id = c.getInt(0);
				address.userId = c.getInt(1);
				address.favorite = c.getInt(2) == 1;
				address.title = c.getString(3);
				// Coordinates are stored as REAL and come back through String.valueOf, so
				// "48.8500" read back becomes "48.85".
				address.latitude = String.valueOf(c.getDouble(4));
				address.longitude = String.valueOf(c.getDouble(5));
				address.address = c.getString(6);
			}
			if (c != null) {
				if (!c.isClosed()) {
					c.close();
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		return address;
	}

	public AddressFavorite getByTitle(String title) {
		AddressFavorite address = null;
		try {

			Cursor c = provider
					.query(uri,
							new String[] { "c_id", "c_user_id", "c_favorite", "c_title", "c_lat",
									"c_lon", "c_address" }, "c_title=?", new String[] { title }, null);

			// Matches the exact title across all users and returns the first row only.
			if (c.moveToNext()) {
				address = new AddressFavorite();
				address.id = c.getInt(0);
				address.userId = c.getInt(1);
				address.favorite = c.getInt(2) == 1;
				address.title = c.getString(3);
				address.latitude = String.valueOf(c.getDouble(4));
				address.longitude = String.valueOf(c.getDouble(5));
				address.address = c.getString(6);
			}
			if (c != null) {
				if (!c.isClosed()) {
					c.close();
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		return address;
	}

	public ArrayList<AddressFavorite> get() {
		ArrayList<AddressFavorite> addresss = new ArrayList<AddressFavorite>();
		try {
			Cursor c = provider.query(uri,
					new String[] { "c_id", "c_user_id", "c_favorite", "c_title", "c_lat",
							"c_lon", "c_address" }, "c_user_id=?", new String[] { String.valueOf(provider.getCurrentUserId()) },
					null);

			// An empty cursor makes moveToFirst return false, so an empty list is returned rather
			// than null.
			if (c.moveToFirst()) {
				do {
					AddressFavorite address = new AddressFavorite();
					address.id = c.getInt(0);
					address.userId = c.getInt(1);
					address.favorite = c.getInt(2) == 1;
					address.title = c.getString(3);
					address.latitude = String.valueOf(c.getDouble(4));
					address.longitude = String.valueOf(c.getDouble(5));
					address.address = c.getString(6);
					addresss.add(address);
				}
				while (c.moveToNext());
			}
			if (c != null) {
				if (!c.isClosed()) {
					c.close();
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return addresss;
	}

	public ArrayList<AddressFavorite> get(String searchTerm) {
		ArrayList<AddressFavorite> addresss = new ArrayList<AddressFavorite>();
		try {
			// The term is wrapped in % so LIKE finds it anywhere in the title: "home" matches "My
			// home 2", and any % or _ typed by the user also acts as a wildcard.
			Cursor c = provider.query(uri,
					new String[] { "c_id", "c_user_id", "c_favorite", "c_title", "c_lat",
							"c_lon", "c_address" }, "c_user_id=? AND c_title LIKE ?",
					new String[] { String.valueOf(provider.getCurrentUserId()), "%" + searchTerm + "%" }, null);

			if (c.moveToFirst()) {
				do {
					AddressFavorite address = new AddressFavorite();
					address.id = c.getInt(0);
					address.userId = c.getInt(1);
					address.favorite = c.getInt(2) == 1;
					address.title = c.getString(3);
					address.latitude = String.valueOf(c.getDouble(4));
					address.longitude = String.valueOf(c.getDouble(5));
					address.address = c.getString(6);
					addresss.add(address);
				}
				while (c.moveToNext());
			}
			if (c != null) {
				if (!c.isClosed()) {
					c.close();
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return addresss;
	}

	public int getTotalRowsinTable() {
		Cursor a = provider.query(uri, new String[] { "count(*)" }, null, null, null);
		// A count(*) query yields one row; this guard returns 0 if the cursor has no row at all.
		if (a.getCount() == 0) {
			a.close();
			return 0;
		}

		a.moveToFirst();
		int count = a.getInt(0);
		a.close();

		return count;

	}

	public int delete() {
		// No selection is passed, so rows of every user are removed; the return value is the
		// deleted count.
		int returnInt = provider.delete(uri, null, null);
		return returnInt;
	}

	public int delete(int id) {
		// Removes only the current user's row with this id and returns how many rows were deleted,
		// 0 when none matched.
		int returnInt = provider.delete(uri, "c_id=? AND c_user_id=?", new String[] { String.valueOf(id),
				String.valueOf(provider.getCurrentUserId()) });
		return returnInt;
	}

}
