/*
 * Keeps a local copy of weapon brands, each an id and a name, in the tb_weapon_brand table of the
 * cache provider. It offers insert, update by id, lookup by id, a full list, a row count and a
 * clear-all, all through one instance shared via getInstance.
 */
package fr.elnobex.naturapass.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import fr.elnobex.naturapass.bean.Brand;
import fr.jaldalia.providers.CacheDatabaseProvider;

import java.util.ArrayList;

public class WeaponBrandDB {

	private static WeaponBrandDB db = null;
	private Uri uri = Uri
			.parse("content://fr.elnobex.naturapass.cache.database/tb_weapon_brand");
	private CacheDatabaseProvider provider = new CacheDatabaseProvider();

	private WeaponBrandDB() {

	}

	/**
	 * Creates the single instance on the first call and returns that same object afterwards.
	 */
	public static WeaponBrandDB getInstance() {

		if (db == null)
			db = new WeaponBrandDB();
		return db;
	}

	/**
	 * c_id is taken from the brand itself; returns the id from the inserted row's URI, or -1 if
	 * its last segment is not an integer.
	 */
	public int add(Brand brand) {
		ContentValues values = new ContentValues();
		
		values.put("c_id", brand.id);
		values.put("c_name", brand.name);

		String result = provider.insert(uri, values).getLastPathSegment();
		int id = -1;
		try {
			id = Integer.parseInt(result);
		} catch (Exception e) {
		}

		return id;
	}

	/**
	 * Matches the row on the brand's id and returns the number of rows updated, or -1 if the
	 * provider throws.
	 */
	public int update(Brand brand) {
		ContentValues values = new ContentValues();
		
		values.put("c_id", brand.id);
		values.put("c_name", brand.name);

		int result = -1;
		try {
			result = provider.update(uri, values, "c_id=?", new String[] { brand.id + "" });
			return result;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Returns null when no brand has that id or the query fails.
	 */
	public Brand get(int brandId) {

		Brand brand = null;

		final String[] fields = { "c_id", "c_name" };
		try {
			Cursor cursor = provider.query(uri, fields, "c_id=?",
					new String[] { "" + brandId }, null);

			if (cursor.moveToNext()) {
				brand = new Brand();
				brand.id = cursor.getInt(0);
				brand.name = cursor.getString(1);
				
			}

			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return brand;

	}

	/**
	 * No sort order is given, so brands come back in the order the provider yields; on an
	 * exception the brands read so far are returned.
	 */
	public ArrayList<Brand> get() {
		ArrayList<Brand> brands = new ArrayList<Brand>();

		final String[] fields = { "c_id", "c_name" };
		try {
			Cursor cursor = provider.query(uri, fields, null, null, null);

			if (cursor.moveToFirst()) {

				do {
					Brand brand = new Brand();
					brand.id = cursor.getInt(0);
					brand.name = cursor.getString(1);
					
					brands.add(brand);

				} while (cursor.moveToNext());

			}

			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return brands;

	}

	/**
	 * Counts through a count(*) projection; when the cursor has no rows it returns 0 without
	 * reading a value.
	 */
	public int getTotalRowsinTable() {
		Cursor cursor = provider.query(uri, new String[] { "count(*)" }, null,
				null, null);
		int n = 0;
		if (cursor.getCount() == 0) {
			cursor.close();
			return n;
		}
		cursor.moveToFirst();
		n = cursor.getInt(0);
		cursor.close();

		return n;
	}

	/**
	 * Removes all brands and returns the number deleted.
	 */
	public int delete() {
		return provider.delete(uri, null, null);
	}
}
