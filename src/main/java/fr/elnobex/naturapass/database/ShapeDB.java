/*
 * Caches map shapes in the tb_shape table of the cache provider, kept per signed-in user through
 * c_user_id, and rebuilds them as Shape objects. add and update write the same columns, including
 * the center and the north-east and south-west bounding corners; the map queries compare those
 * corners with the visible area to find overlapping shapes. getAllShapeOnMapFilter builds a raw
 * SQL string that also filters by owner, friend sharing, owner ids, groups and hunts, while the
 * other readers use the provider's parameterised query. Each rebuilt shape, once its c_data text
 * is set as bound JSON, is passed to DataParseUtils.parseShapeBoundData.
 */
package fr.elnobex.naturapass.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.text.TextUtils;

import fr.elnobex.naturapass.bean.CircleShape;
import fr.elnobex.naturapass.bean.PolygonShape;
import fr.elnobex.naturapass.bean.PolylineShape;
import fr.elnobex.naturapass.bean.RectangleShape;
import fr.elnobex.naturapass.bean.Shape;
import fr.elnobex.naturapass.common.DataParseUtils;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.NPConstants;
import fr.jaldalia.providers.CacheDatabaseProvider;

import java.util.ArrayList;

public class ShapeDB {

	private static ShapeDB shapeDB = null;
	private Uri uri = Uri
			.parse("content://fr.elnobex.naturapass.cache.database/tb_shape");
	private CacheDatabaseProvider provider = new CacheDatabaseProvider();

	private ShapeDB() {

	}

	/**
	 * Returns the single shared instance, creating it on the first call.
	 */
	public static ShapeDB getInstance() {

		if (shapeDB == null)
			shapeDB = new ShapeDB();
		return shapeDB;
	}

	/**
	 * Stores the current user's id in c_user_id, so only that user's queries find the row; returns
	 * the new row id from the insert URI's last path segment, or -1 if it is not an integer.
	 */
	public int add(Shape shape) {
		Logger.i(ShapeDB.class.getCanonicalName(), "Add pub to local");

		ContentValues values = new ContentValues();
		values.put("c_id", shape.getId());
		values.put("c_owner_id", shape.getOwnerId());
		values.put("c_type", shape.getType());
		values.put("c_title", shape.getTitle());
		values.put("c_description", shape.getDescription());
		values.put("c_sharing", shape.getSharing());
		values.put("c_groups", shape.getGroupIds());
		values.put("c_hunts", shape.getHuntIds());
		values.put("c_data", shape.getBoundJson());
		values.put("c_user_id", provider.getCurrentUserId());
		
		values.put("c_lat_center", shape.getLatCenter());
		values.put("c_lng_center", shape.getLngCenter());
		
		// The map queries compare their bounding-box conditions against these corner columns, so a
		// shape stored with wrong corners is not found where it lies.
		values.put("c_ne_lat", shape.getNeLat());
		values.put("c_ne_lng", shape.getNeLng());
		
		values.put("c_sw_lat", shape.getSwLat());
		values.put("c_sw_lng", shape.getSwLng());

		String result = provider.insert(uri, values).getLastPathSegment();
		int id = -1;
		try {
			id = Integer.parseInt(result);
		} catch (Exception e) {
		}

		return id;
	}


	/**
	 * Looks up one shape by id for the current user and builds the subclass that matches c_type;
	 * returns null when no row matches.
	 */
	public Shape getShape(int id) {
		Shape Shape = null;

		final String[] fields = {
				"c_id,c_owner_id,c_type,c_title,c_description,c_hunts,c_groups,c_friend,c_member,c_sharing,c_data,c_lat_center,c_lng_center,c_updated" };
		Cursor cursor = provider.query(uri, fields, "c_id=? AND c_user_id =? ",
				new String[] { "" + id, provider.getCurrentUserId() + "" },
				null);
		if (cursor != null && cursor.moveToNext()) {
			
			String type = cursor.getString(2);
			
			// Type names are compared ignoring case; any value other than circle, rectangle or
			// polygon becomes a PolylineShape.
			if (type.equalsIgnoreCase(Shape.TYPE_CIRCLE)) {
				Shape = new CircleShape();
			}
			else if (type.equalsIgnoreCase(Shape.TYPE_RECTANGLE)) {
				Shape = new RectangleShape();
			}
			else if (type.equalsIgnoreCase(Shape.TYPE_POLYGON)) {
				Shape = new PolygonShape();
			}
			else {
				Shape = new PolylineShape();
			}
			
			Shape.setId(cursor.getInt(0));
			Shape.setOwnerId(cursor.getInt(1));
			Shape.setTitle(cursor.getString(3));
			Shape.setDescription(cursor.getString(4));
			Shape.setHuntIds(cursor.getString(5));
			Shape.setGroupIds(cursor.getString(6));
			Shape.setShareFriend(cursor.getInt(7));
			Shape.setShareMember(cursor.getInt(8));
			Shape.setSharing(cursor.getInt(9));
			Shape.setBoundJson(cursor.getString(10));
			Shape.setLatCenter(cursor.getDouble(11));
			Shape.setLngCenter(cursor.getDouble(12));
			Shape.setUpdated(cursor.getString(13));
			
			//Geo Data
			DataParseUtils.parseShapeBoundData(Shape);
			cursor.close();
		}

		return Shape;
	}

	/**
	 * Returns the current user's shapes whose stored box overlaps the given one, as plain Shape
	 * objects with only the type string set, not subclasses; hunt, group, friend and member
	 * columns are selected but not copied.
	 */
	public ArrayList<Shape> getAllShapeOnMap(double swLat, double swLong, double neLat,
			double neLong) {
		ArrayList<Shape> Shapes = new ArrayList<Shape>();

		String[] fields = null;
		fields = new String[] {
				"c_id", "c_owner_id", "c_type", "c_title", "c_description",
				"c_hunts", "c_groups", "c_friend", "c_member", "c_sharing",
				"c_data", "c_lat_center", "c_lng_center", "c_updated" };
		
		// Shapes whose stored sw/ne bounds overlap the given box are returned.
		final String conditionWhere = 	"(c_sw_lat <= ? AND c_ne_lat >= ?) AND (c_sw_lng <= ? AND c_ne_lng >= ?) " +
										" AND c_user_id = " + provider.getCurrentUserId();
		// Order follows the placeholders: c_sw_lat <= neLat, c_ne_lat >= swLat, c_sw_lng <=
		// neLong, c_ne_lng >= swLong. For a view from latitude 10 to 20, a shape from 18 to 25
		// passes (18 <= 20, 25 >= 10), while one from 21 to 25 fails on 21 <= 20.
		final String[] bounds = { neLat + "", swLat + "", neLong + "", swLong + "" };
		
		Logger.i(ShapeDB.class.getCanonicalName(), conditionWhere);

		try {
			Cursor cursor = provider.query(uri, fields, conditionWhere, bounds,
					null);

			// On an exception while reading, the stack trace is printed and the shapes collected
			// so far are returned.
			if (cursor.moveToFirst()) {

				do {
					Shape Shape = new Shape();
					Shape.setId(cursor.getInt(0));
					Shape.setOwnerId(cursor.getInt(1));
					Shape.setType(cursor.getString(2));
					Shape.setTitle(cursor.getString(3));
					Shape.setDescription(cursor.getString(4));
					Shape.setSharing(cursor.getInt(9));
					Shape.setBoundJson(cursor.getString(10));
					Shape.setLatCenter(cursor.getDouble(11));
					Shape.setLngCenter(cursor.getDouble(12));
					Shape.setUpdated(cursor.getString(13));
					
					DataParseUtils.parseShapeBoundData(Shape);
					Shapes.add(Shape);
					
				} while (cursor.moveToNext());

			}
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return Shapes;
	}
	
	/**
	 * Builds a whole SELECT DISTINCT statement as text and runs it with customQuery, so all values
	 * are concatenated in: coordinates from doubles, the provider's user id, ids through toIdList,
	 * and group and hunt items through sqlEscapeString. Rows become the matching Shape subclass as
	 * in getShape.
	 */
	public ArrayList<Shape> getAllShapeOnMapFilter(double swLat, double swLong, double neLat,
			double neLong, boolean filterMine, boolean filterFriend, String groups, String hunts, String ids) {
		ArrayList<Shape> Shapes = new ArrayList<Shape>();

		StringBuilder stringBuilder= new StringBuilder();
		
		stringBuilder.append("SELECT DISTINCT ");
		
		final String fields = "c_id,c_owner_id,c_type,c_title,c_description,c_hunts,c_groups,c_friend,c_member,c_sharing,c_data,c_lat_center,c_lng_center,c_updated";
		stringBuilder.append(fields);
		
		stringBuilder.append(" FROM tb_shape");
		
		//Get all shape between 2 lat long
		stringBuilder.append(" WHERE ("
				+ "( ("
				+ swLat + " BETWEEN  c_sw_lat AND c_ne_lat) OR " 	//swlat isInside ne lat & sw lat
				+ " (" + neLat + " BETWEEN  c_sw_lat AND c_ne_lat) OR "	//neLat isInside ne lat & sw lat
				+ " (c_ne_lat BETWEEN " + swLat + " AND " + neLat + ") OR " 	//ne lat isInside swLat & neLat
				+ " (c_sw_lat BETWEEN " + swLat + " AND " + neLat + ")"	//sw isInside swLat & neLat
				+ ")"
				+ " AND "
				
				+ "( "
				+ "(" + swLong + " BETWEEN c_sw_lng AND c_ne_lng) OR " //swlng isInside ne lng & sw lng
				+ " (" + neLong + " BETWEEN c_sw_lng AND c_ne_lng) OR " //neLng isInside ne lng & sw lng
				+ " (c_ne_lng BETWEEN " + swLong + " AND " + neLong + ") OR " //ne lng isInside swlng & neLng
				+ " (c_sw_lng BETWEEN " + swLong + " AND " + neLong + ")" //sw lng isInside swlng & neLng
				+ ")"

				+ ")");
		
		stringBuilder.append( " AND c_user_id = " + provider.getCurrentUserId());
		
		// With no owner filter and no id list, only group and hunt membership narrows the result;
		// if both lists are empty nothing is added and every overlapping shape of the user is
		// returned.
		if(!filterMine && !filterFriend && TextUtils.isEmpty(ids)){
			//Only filter Group ids and Hunt Ids
			StringBuilder enumGroups = new StringBuilder();
			if (!TextUtils.isEmpty(groups)) {
				// Each comma-separated item becomes one LIKE test for that value in square
				// brackets anywhere in the column; groups "3,8" gives OR c_groups LIKE '%[3]%' OR
				// c_groups LIKE '%[8]%'.
				String[] items = groups.split(",");
				if (items.length > 0) {
					
					for (int i = 0; i < items.length; i++) {
						enumGroups.append(" OR c_groups LIKE " + DatabaseUtils.sqlEscapeString("%[" + items[i] + "]%"));
					}
					
				}
			}
			
			StringBuilder enumHunts = new StringBuilder();
			if (!TextUtils.isEmpty(hunts)) {
				String[] items = hunts.split(",");
				
				if (items.length > 0) {
					for (int i = 0; i < items.length; i++) {
						enumHunts.append(" OR c_hunts LIKE " + DatabaseUtils.sqlEscapeString("%[" + items[i] + "]%"));
					}
				}
			}
			
			if(enumGroups.length()>0 || enumHunts.length()>0){
				// The leading 0 is false in SQL, so each appended term can start with OR and the
				// whole group means "any listed group or hunt matches".
				stringBuilder.append( " AND ( 0 " );
				stringBuilder.append( enumGroups );
				stringBuilder.append( enumHunts );
				stringBuilder.append( " ) " );
			}
		}
		else{
			// The seven branches below cover every combination of the three filters except the one
			// handled above, and each opens one parenthesis that the final append closes.
			String idList = TextUtils.isEmpty(ids) ? "" : toIdList(ids);
			if(filterMine && !filterFriend && TextUtils.isEmpty(ids)) {
				stringBuilder.append( " AND ( c_owner_id = " + provider.getCurrentUserId() );
			}
			else if(!filterMine && filterFriend && TextUtils.isEmpty(ids)) {
				// Friend filtering keeps shapes with c_friend = 1 owned by someone else; when mine
				// is also set, the user's own shapes are included instead.
				stringBuilder.append( " AND ( (c_friend = 1 AND c_owner_id != " + provider.getCurrentUserId() + ")" );
			}
			else if(!filterMine && !filterFriend && !TextUtils.isEmpty(ids)) {
				stringBuilder.append( " AND ( c_owner_id IN (" + idList + ")" );
			}
			else if(filterMine && filterFriend && TextUtils.isEmpty(ids)) {
				stringBuilder.append( " AND ( c_friend = 1 OR c_owner_id = " + provider.getCurrentUserId() );
			}
			else if(filterMine && !filterFriend && !TextUtils.isEmpty(ids)) {
				// The current user's id comes first in the IN list, followed by the filtered ids
				// when any remain.
				stringBuilder.append( " AND ( c_owner_id IN (" + provider.getCurrentUserId() + (idList.length() > 0 ? ", " + idList : "") +")"  );
			}
			else if(!filterMine && filterFriend && !TextUtils.isEmpty(ids)) {
				stringBuilder.append( " AND ( (c_friend = 1 AND c_owner_id != " + provider.getCurrentUserId() + ") OR c_owner_id IN (" + idList + ")"  );
			}
			else if(filterMine && filterFriend && !TextUtils.isEmpty(ids)) {
				stringBuilder.append( " AND ( c_friend = 1 OR c_owner_id = " + provider.getCurrentUserId() + " OR c_owner_id IN (" + idList + ")" );
			}
			
			// These group and hunt terms are ORed inside the same parenthesis as the owner
			// condition, so they widen the result: a shape in a listed group matches even when the
			// owner test fails.
			if (!TextUtils.isEmpty(groups)) {
				String[] items = groups.split(",");
				if (items.length > 0) {
					
					for (int i = 0; i < items.length; i++) {
						stringBuilder.append(" OR c_groups LIKE " + DatabaseUtils.sqlEscapeString("%[" + items[i] + "]%"));
					}
					
				}
			}
				
			if (!TextUtils.isEmpty(hunts)) {
				String[] items = hunts.split(",");
				
				if (items.length > 0) {
					for (int i = 0; i < items.length; i++) {
						stringBuilder.append(" OR c_hunts LIKE " + DatabaseUtils.sqlEscapeString("%[" + items[i] + "]%"));
					}

				}
			}
			
			stringBuilder.append( " ) ");
		}

		Logger.i(ShapeDB.class.getCanonicalName(), stringBuilder.toString());
		
		try {
			Cursor cursor = provider.customQuery(stringBuilder.toString());

			// As in the other readers, an exception is printed and the shapes built so far are
			// returned.
			if (cursor.moveToFirst()) {

				do {
					Shape Shape = null;
					
					String type = cursor.getString(2);
					
					if (type.equalsIgnoreCase(Shape.TYPE_CIRCLE)) {
						Shape = new CircleShape();
					}
					else if (type.equalsIgnoreCase(Shape.TYPE_RECTANGLE)) {
						Shape = new RectangleShape();
					}
					else if (type.equalsIgnoreCase(Shape.TYPE_POLYGON)) {
						Shape = new PolygonShape();
					}
					else {
						Shape = new PolylineShape();
					}
					
					Shape.setId(cursor.getInt(0));
					Shape.setOwnerId(cursor.getInt(1));
					Shape.setTitle(cursor.getString(3));
					Shape.setDescription(cursor.getString(4));
					Shape.setHuntIds(cursor.getString(5));
					Shape.setGroupIds(cursor.getString(6));
					Shape.setShareFriend(cursor.getInt(7));
					Shape.setShareMember(cursor.getInt(8));
					Shape.setSharing(cursor.getInt(9));
					Shape.setBoundJson(cursor.getString(10));
					Shape.setLatCenter(cursor.getDouble(11));
					Shape.setLngCenter(cursor.getDouble(12));
					Shape.setUpdated(cursor.getString(13));
					
					DataParseUtils.parseShapeBoundData(Shape);
					
					Shapes.add(Shape);
				} while (cursor.moveToNext());
				
			}
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return Shapes;
	}
	
	/**
	 * Keeps only items that parse as long integers after trimming and joins them with commas; "12,
	 * 7,x" gives "12,7", and input with no numbers gives an empty string.
	 */
	private static String toIdList(String ids) {
		StringBuilder list = new StringBuilder();
		for (String item : ids.split(",")) {
			try {
				long value = Long.parseLong(item.trim());
				if (list.length() > 0) {
					list.append(",");
				}
				list.append(value);
			} catch (NumberFormatException e) {
			}
		}
		return list.toString();
	}

	/**
	 * Deletes only the current user's row with that id and returns the number of rows removed.
	 */
	public int delete(int cId) {		
		return provider.delete(uri, "c_id=? AND c_user_id =? ",
				new String[] { cId + "", provider.getCurrentUserId() + "" });
	}
	
	/**
	 * Without a condition this removes every cached shape, whatever its c_user_id, and returns the
	 * number removed.
	 */
	public int delete() {
		return provider.delete(uri, null, null);
	}

	/**
	 * Writes the same columns as add and returns the number of rows changed, or -1 when the
	 * provider throws.
	 */
	public int update(Shape shape) {
		
		Logger.i(ShapeDB.class.getCanonicalName(), "update shape to local");
		
		ContentValues values = new ContentValues();
		
		values.put("c_id", shape.getId());
		values.put("c_owner_id", shape.getOwnerId());
		values.put("c_type", shape.getType());
		values.put("c_title", shape.getTitle());
		values.put("c_description", shape.getDescription());
		values.put("c_sharing", shape.getSharing());
		values.put("c_groups", shape.getGroupIds());
		values.put("c_hunts", shape.getHuntIds());
		values.put("c_data", shape.getBoundJson());
		values.put("c_user_id", provider.getCurrentUserId());
		
		values.put("c_lat_center", shape.getLatCenter());
		values.put("c_lng_center", shape.getLngCenter());
		
		values.put("c_ne_lat", shape.getNeLat());
		values.put("c_ne_lng", shape.getNeLng());
		
		values.put("c_sw_lat", shape.getSwLat());
		values.put("c_sw_lng", shape.getSwLng());

		int result = -1;
		try {
			// Update matches on c_id and c_user_id, like getShape and delete.
			result = provider.update(uri, values, "c_id=? AND c_user_id =? ", new String[] { shape.getId() + "", provider.getCurrentUserId() + "" });
			return result;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
		
	}

	/**
	 * Like the four-bound overlap query, but further limited to shapes linked to one hunt or
	 * group, chosen by code. An empty or null id returns an empty list without querying; a code
	 * matching neither constant keeps only the bounds and user filter.
	 */
	public ArrayList<Shape> getAllShapeOnMap(double swLat,
			double swLong, double neLat, double neLong, String id, int code) {
		
		ArrayList<Shape> Shapes = new ArrayList<Shape>();

		StringBuilder conditinon = new StringBuilder();
		
		conditinon.append("(c_sw_lat <= ? AND c_ne_lat >= ?) AND (c_sw_lng <= ? AND c_ne_lng >= ?) ");
		final String[] bounds = { neLat + "", swLat + "", neLong + "", swLong + "" };
		
		conditinon.append(" AND c_user_id = " + provider.getCurrentUserId());
		
		if(!TextUtils.isEmpty(id)){
			
			// 107 filters by hunt, 106 by group
			if(code == NPConstants.FROM_CHASSE_MAP){
				// Wrapping id in brackets makes the match exact: "42" matches a c_hunts value
				// containing [42] but not one containing only [142].
				conditinon.append(" AND c_hunts LIKE " + DatabaseUtils.sqlEscapeString("%[" + id + "]%"));
			}
			else if(code == NPConstants.FROM_GROUP_MAP){
				conditinon.append(" AND c_groups LIKE " + DatabaseUtils.sqlEscapeString("%[" + id + "]%"));
			}
		
		}
		else {
			return Shapes;
		}
		
		Logger.i(ShapeDB.class.getCanonicalName(), conditinon.toString());

		final String[] fields = {
				"c_id", "c_owner_id", "c_type", "c_title", "c_description",
				"c_hunts", "c_groups", "c_friend", "c_member", "c_sharing",
				"c_data", "c_lat_center", "c_lng_center", "c_updated" };

		try {
			Cursor cursor = provider.query(uri, fields, conditinon.toString(), bounds,
					null);

			if (cursor.moveToFirst()) {
				
				do {
					Shape Shape = new Shape();
					Shape.setId(cursor.getInt(0));
					Shape.setOwnerId(cursor.getInt(1));
					Shape.setType(cursor.getString(2));
					Shape.setTitle(cursor.getString(3));
					Shape.setDescription(cursor.getString(4));
					Shape.setSharing(cursor.getInt(9));
					Shape.setBoundJson(cursor.getString(10));
					Shape.setLatCenter(cursor.getDouble(11));
					Shape.setLngCenter(cursor.getDouble(12));
					Shape.setUpdated(cursor.getString(13));
					DataParseUtils.parseShapeBoundData(Shape);
					
					Shapes.add(Shape);
				} while (cursor.moveToNext());

			}
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return Shapes;
		
	}
}
