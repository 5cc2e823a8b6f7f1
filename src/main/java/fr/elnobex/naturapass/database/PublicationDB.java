/*
 * Stores and reads map publications (CarteLocal) in a cached tb_carte table through a content
 * provider. A lazily created single instance holds the table URI and the provider. add stamps each
 * row with the current user id that the provider reports, and the per-post lookup, update and
 * delete also match on that id, so each user works on their own copy of a post. add and update map
 * a CarteLocal to ContentValues, and getCarteLocal reads one row back. The getAllPublicationsOnMap
 * overloads and getAllPublicationsOnMapFilter build WHERE clauses from a lat/lon bounding box plus
 * optional text, category, group, hunt, owner and date filters. Every reader selects the same
 * nineteen columns in the same order and maps them by position into the CarteLocal constructor, so
 * the column lists and the constructor arguments must change together.
 */
package fr.elnobex.naturapass.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import fr.elnobex.naturapass.bean.CarteLocal;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.NPConstants;
import fr.jaldalia.providers.CacheDatabaseProvider;

import java.util.ArrayList;

public class PublicationDB {

    /**
     * Shared instance, created on the first getInstance call and reused after that.
     */
    private static PublicationDB instance = null;
    private Uri uri;
    private CacheDatabaseProvider provider;

    /**
     * Builds the tb_carte URI and a provider object that every method calls directly.
     */
    private PublicationDB() {
        uri = Uri.parse("content://fr.elnobex.naturapass.cache.database/tb_carte");
        provider = new CacheDatabaseProvider();
    }

    public static PublicationDB getInstance() {
        if (instance == null) {
            instance = new PublicationDB();
        }
        return instance;
    }

    /**
     * Inserts a new row for the current user and returns the row id taken from the URI the
     * provider returns. For example, a URI ending in "/42" gives 42. If the last segment is not an
     * integer, the method returns -1.
     */
    public int add(CarteLocal carteLocal) {

        Logger.i(PublicationDB.class.getCanonicalName(), "Add pub to local");

        ContentValues cv = new ContentValues();
        cv.put("c_id", carteLocal.postId);
        // c_user_id comes from the provider, not from the bean; the per-user lookups and deletes
        // below depend on it.
        cv.put("c_user_id", provider.getCurrentUserId());
        cv.put("c_owner_id", carteLocal.ownerId);
        cv.put("c_type", carteLocal.type);
        cv.put("c_lat", carteLocal.lat);
        cv.put("c_lon", carteLocal.lon);
        cv.put("c_legend", carteLocal.legend);
        cv.put("c_marker_picto", carteLocal.picto);
        cv.put("c_sharing", carteLocal.sharing);
        cv.put("c_groups", carteLocal.groups);
        cv.put("c_hunts", carteLocal.hunts);
        cv.put("c_shareusers", carteLocal.sharedUsers);
        cv.put("c_friend", carteLocal.isSharingFriend);
        cv.put("c_member", carteLocal.isSharingMember);
        cv.put("c_category_id", carteLocal.category_id);
        cv.put("c_updated", carteLocal.updateTime);
        cv.put("c_owner_name", carteLocal.ownerName);
        cv.put("c_text", carteLocal.text);
        cv.put("c_created", carteLocal.createdTime);

        // The inserted row's id is the last path segment of the returned URI. The parse below
        // falls back to -1 when that segment is not a number.
        String stringRowId = provider.insert(uri, cv).getLastPathSegment();
        Integer rowId = -1;
        try {
            rowId = Integer.parseInt(stringRowId);
        } catch (Exception e) {
        }

        return rowId;
    }


    /**
     * Rewrites the row for this post and the current user. c_id, c_user_id, c_owner_name and
     * c_text are not part of the update. Returns the number of rows changed: 0 when no row
     * matches, and -1 when the provider throws.
     */
    public int update(CarteLocal carteLocal) {

        Logger.i(PublicationDB.class.getCanonicalName(), "Update pub to local");

        ContentValues cv = new ContentValues();
        cv.put("c_owner_id", carteLocal.ownerId);
        cv.put("c_type", carteLocal.type);
        cv.put("c_lat", carteLocal.lat);
        cv.put("c_lon", carteLocal.lon);
        cv.put("c_legend", carteLocal.legend);
        cv.put("c_marker_picto", carteLocal.picto);
        cv.put("c_sharing", carteLocal.sharing);
        cv.put("c_groups", carteLocal.groups);
        cv.put("c_hunts", carteLocal.hunts);
        cv.put("c_shareusers", carteLocal.sharedUsers);
        cv.put("c_friend", carteLocal.isSharingFriend);
        cv.put("c_member", carteLocal.isSharingMember);
        cv.put("c_category_id", carteLocal.category_id);
        cv.put("c_updated", carteLocal.updateTime);
        cv.put("c_created", carteLocal.createdTime);

        int rowsAffected = -1;

        try {
            // Numbers are turned into strings with + "" because selection arguments must be
            // strings.
            rowsAffected = provider.update(uri, cv, "c_id=? AND c_user_id=? ", new String[]{carteLocal.postId + "", provider.getCurrentUserId() + ""});
        } catch (Exception e) {
            e.printStackTrace();
        }

        return rowsAffected;
    }

    /**
     * Returns the current user's row for post id, or null when there is no such row or the query
     * throws.
     */
    public CarteLocal getCarteLocal(int id) {

        CarteLocal cl = null;

        try {

            // Column order matters: the constructor call below reads the columns by index. For
            // example, 4 and 5 are latitude and longitude, and 14 and 18 are read as longs for the
            // update and creation times.
            Cursor cursor = provider.query(uri,
                    new String[]{"c_id",
                            "c_user_id",
                            "c_owner_id",
                            "c_type",
                            "c_lat",
                            "c_lon",
                            "c_legend",
                            "c_marker_picto",
                            "c_sharing",
                            "c_groups",
                            "c_hunts",
                            "c_friend",
                            "c_member",
                            "c_category_id",
                            "c_updated",
                            "c_owner_name",
                            "c_text",
                            "c_shareusers",
                            "c_created"},
                    "c_id=? AND c_user_id =? ",
                    new String[]{"" + id, "" + provider.getCurrentUserId()},
                    null);

            // On a new cursor, moveToNext goes to the first row, so only the first match is used.
            if (cursor.moveToNext()) {
                cl = new CarteLocal(cursor.getInt(0),
                        cursor.getInt(1),
                        cursor.getInt(2),
                        cursor.getString(3),
                        cursor.getDouble(4),
                        cursor.getDouble(5),
                        cursor.getString(6),
                        cursor.getString(7),
                        cursor.getInt(8),
                        cursor.getString(9),
                        cursor.getString(10),
                        cursor.getInt(11),
                        cursor.getInt(12),
                        cursor.getInt(13),
                        cursor.getLong(14),
                        cursor.getString(15),
                        cursor.getString(16),
                        cursor.getString(17),
                        cursor.getLong(18));
            }

            if (cursor != null && !cursor.isClosed())
                cursor.close();

        } catch (Exception e) {
            e.printStackTrace();
        }

        return cl;
    }

    /**
     * Deletes only the current user's copy of the post and returns the count removed.
     */
    public int delete(int pubId) {
        return provider.delete(uri, "c_id=? AND c_user_id =? ", new String[]{pubId + "", provider.getCurrentUserId() + ""});
    }

    /**
     * Passing no selection removes every row in the table, whatever user it belongs to.
     */
    public int delete() {
        return provider.delete(uri, null, null);
    }

    /**
     * Turns a comma list into SQL string literals for an IN clause. Each entry is trimmed and
     * quoted with sqlEscapeString, so "3, 7" becomes '3','7'. String.split drops trailing empty
     * entries, so "3,7," gives the same result. An inner empty entry, as in "3,,7", produces ''.
     */
    private static String quotedList(String ids) {
        StringBuilder list = new StringBuilder();
        for (String id : ids.split(",")) {
            if (list.length() > 0) {
                list.append(",");
            }
            list.append(DatabaseUtils.sqlEscapeString(id.trim()));
        }
        return list.toString();
    }

    /**
     * Returns the current user's publications inside the bounding box, optionally narrowed to rows
     * whose c_search contains searchQuery. The list is empty when nothing matches or the query
     * throws; it is never null.
     */
    public ArrayList<CarteLocal> getAllPublicationsOnMap(double latMin, double latMax,
                                                         double lonMin, double lonMax,
                                                         String searchQuery) {

        ArrayList<CarteLocal> pubs = new ArrayList<CarteLocal>();

        // BETWEEN includes both bounds. For latMin 45.0 and latMax 46.5 this produces "(c_lat
        // BETWEEN 45.0 AND 46.5)". If a min is greater than its max, no row can match.
        String where = "(c_lat BETWEEN " + latMin + " AND " + latMax + ") AND (c_lon BETWEEN " + lonMin + " AND " + lonMax + ") "
                + " AND (c_user_id = " + provider.getCurrentUserId() + ")";

        // Single quotes are doubled so the text stays inside the literal: l'arbre becomes
        // '%l''arbre%'. The % and _ characters in the search still act as LIKE wildcards.
        if (!TextUtils.isEmpty(searchQuery)) {
            where += " AND (c_search LIKE '%" + searchQuery.replace("'", "''") + "%')";
        }

        Logger.i(PublicationDB.class.getCanonicalName(), where);

        try {
            Cursor cursor = provider.query(uri,
                    new String[]{"c_id",
                            "c_user_id",
                            "c_owner_id",
                            "c_type",
                            "c_lat",
                            "c_lon",
                            "c_legend",
                            "c_marker_picto",
                            "c_sharing",
                            "c_groups",
                            "c_hunts",
                            "c_friend",
                            "c_member",
                            "c_category_id",
                            "c_updated",
                            "c_owner_name",
                            "c_text",
                            "c_shareusers",
                            "c_created"},
                    where,
                    null,
                    null);


            // The do/while loop with moveToFirst reads every row and skips the body when the
            // cursor is empty.
            if (cursor.moveToFirst()) {
                do {
                    CarteLocal cl = new CarteLocal(cursor.getInt(0),
                            cursor.getInt(1),
                            cursor.getInt(2),
                            cursor.getString(3),
                            cursor.getDouble(4),
                            cursor.getDouble(5),
                            cursor.getString(6),
                            cursor.getString(7),
                            cursor.getInt(8),
                            cursor.getString(9),
                            cursor.getString(10),
                            cursor.getInt(11),
                            cursor.getInt(12),
                            cursor.getInt(13),
                            cursor.getLong(14),
                            cursor.getString(15),
                            cursor.getString(16),
                            cursor.getString(17),
                            cursor.getLong(18));

                    pubs.add(cl);
                    Logger.i(PublicationDB.class.getCanonicalName(), "carteLocal" + " Id = " + cl.postId + " lengend = " + cl.legend);
                } while (cursor.moveToNext());
            }

            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }


        } catch (Exception e) {
            e.printStackTrace();
        }

        return pubs;
    }

    /**
     * Same as the overload above, plus an optional category filter given as a comma-separated list
     * of ids.
     */
    public ArrayList<CarteLocal> getAllPublicationsOnMap(double latMin, double latMax,
                                                         double lonMin, double lonMax,
                                                         String searchQuery, String categoryQuery) {

        ArrayList<CarteLocal> pubs = new ArrayList<CarteLocal>();

        String where = "(c_lat BETWEEN " + latMin + " AND " + latMax + ") AND (c_lon BETWEEN " + lonMin + " AND " + lonMax + ") "
                + " AND (c_user_id = " + provider.getCurrentUserId() + ")";

        if (!TextUtils.isEmpty(searchQuery)) {
            where += " AND (c_search LIKE '%" + searchQuery.replace("'", "''") + "%')";
        }

        // quotedList quotes each id. For example, "2,9" becomes c_category_id IN ( '2','9' ).
        if (!TextUtils.isEmpty(categoryQuery)) {
            where += " AND (c_category_id IN ( " + quotedList(categoryQuery) + " ))";
        }

        Logger.i(PublicationDB.class.getCanonicalName(), where);

        try {
            Cursor cursor = provider.query(uri,
                    new String[]{"c_id",
                            "c_user_id",
                            "c_owner_id",
                            "c_type",
                            "c_lat",
                            "c_lon",
                            "c_legend",
                            "c_marker_picto",
                            "c_sharing",
                            "c_groups",
                            "c_hunts",
                            "c_friend",
                            "c_member",
                            "c_category_id",
                            "c_updated",
                            "c_owner_name",
                            "c_text",
                            "c_shareusers",
                            "c_created"},
                    where,
                    null,
                    null);


            if (cursor.moveToFirst()) {
                do {
                    CarteLocal cl = new CarteLocal(cursor.getInt(0),
                            cursor.getInt(1),
                            cursor.getInt(2),
                            cursor.getString(3),
                            cursor.getDouble(4),
                            cursor.getDouble(5),
                            cursor.getString(6),
                            cursor.getString(7),
                            cursor.getInt(8),
                            cursor.getString(9),
                            cursor.getString(10),
                            cursor.getInt(11),
                            cursor.getInt(12),
                            cursor.getInt(13),
                            cursor.getLong(14),
                            cursor.getString(15),
                            cursor.getString(16),
                            cursor.getString(17),
                            cursor.getLong(18));

                    pubs.add(cl);
                    Logger.i(PublicationDB.class.getCanonicalName(), "carteLocal" + " Id = " + cl.postId + " lengend = " + cl.legend);
                } while (cursor.moveToNext());
            }

            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }


        } catch (Exception e) {
            e.printStackTrace();
        }

        return pubs;
    }

    /**
     * Map view scoped to one hunt or group. The query runs only when myPostValue is non-empty;
     * otherwise the method returns an empty list without querying. If myPostType matches neither
     * constant, no hunt or group clause is added, but the box, category and search filters still
     * apply.
     */
    public ArrayList<CarteLocal> getAllPublicationsOnMap(double latMin, double latMax,
                                                         double lonMin, double lonMax, String myPostValue, int myPostType, String categoryQuery,
                                                         String searchQuery) {

        ArrayList<CarteLocal> pubs = new ArrayList<CarteLocal>();

        StringBuilder where = new StringBuilder();

        where.append("(c_lat BETWEEN " + latMin + " AND " + latMax + ") AND (c_lon"
                + " BETWEEN " + lonMin + " AND " + lonMax + ") ");
        where.append(" AND c_user_id = " + provider.getCurrentUserId());

        // The category, search and query steps all sit inside this check, so an empty myPostValue
        // skips every one of them.
        if (!TextUtils.isEmpty(myPostValue)) {

            // 107 filters on hunts, 106 on groups
            if (myPostType == NPConstants.FROM_CHASSE_MAP) {
                where.append(" AND c_hunts LIKE " + DatabaseUtils.sqlEscapeString("%[" + myPostValue + "]%"));
            } else if (myPostType == NPConstants.FROM_GROUP_MAP) {
                where.append(" AND c_groups LIKE " + DatabaseUtils.sqlEscapeString("%[" + myPostValue + "]%"));
            }

            // Uses the same quoted IN list as the other overloads.
            if (!TextUtils.isEmpty(categoryQuery)) {
                where.append(" AND c_category_id IN ( " + quotedList(categoryQuery) + " )");
            }

            if (!TextUtils.isEmpty(searchQuery)) {
                where.append(" AND (c_search LIKE '%" + searchQuery.replace("'", "''") + "%')");
            }

            Logger.i(PublicationDB.class.getCanonicalName(), where.toString());

            try {
                Cursor cursor = provider.query(uri,
                        new String[]{"c_id",
                                "c_user_id",
                                "c_owner_id",
                                "c_type",
                                "c_lat",
                                "c_lon",
                                "c_legend",
                                "c_marker_picto",
                                "c_sharing",
                                "c_groups",
                                "c_hunts",
                                "c_friend",
                                "c_member",
                                "c_category_id",
                                "c_updated",
                                "c_owner_name",
                                "c_text",
                                "c_shareusers",
                                "c_created"
                        },
                        where.toString(),
                        null,
                        null);


                if (cursor.moveToFirst()) {
                    do {
                        CarteLocal cl = new CarteLocal(cursor.getInt(0),
                                cursor.getInt(1),
                                cursor.getInt(2),
                                cursor.getString(3),
                                cursor.getDouble(4),
                                cursor.getDouble(5),
                                cursor.getString(6),
                                cursor.getString(7),
                                cursor.getInt(8),
                                cursor.getString(9),
                                cursor.getString(10),
                                cursor.getInt(11),
                                cursor.getInt(12),
                                cursor.getInt(13),
                                cursor.getLong(14),
                                cursor.getString(15),
                                cursor.getString(16),
                                cursor.getString(17),
                                cursor.getLong(18));

                        pubs.add(cl);
                        Logger.i(PublicationDB.class.getCanonicalName(), "carteLocal" + " Id = " + cl.postId + " lengend = " + cl.legend);
                    } while (cursor.moveToNext());
                }

                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }


            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return pubs;
    }


    /**
     * Filtered map query. It builds a full SELECT DISTINCT statement and runs it through
     * customQuery. The query always restricts results to the bounding box and the current user,
     * then adds an audience clause. That clause is built from isMine, isFriend and userIds and
     * OR-combined with the group and hunt matches. Category, search and time filters are ANDed
     * after it.
     */
    public ArrayList<CarteLocal> getAllPublicationsOnMapFilter(double latMin, double latMax,
                                                               double lonMin, double lonMax, boolean isMine, boolean isFriend, String categoryIds, String groupIds,
                                                               String huntIds, String userIds, String search, long startTime, long endTime) {

        ArrayList<CarteLocal> pubs = new ArrayList<CarteLocal>();

        StringBuilder where = new StringBuilder();

        where.append("SELECT DISTINCT ");
        where.append("c_id,c_user_id,c_owner_id,c_type"
                + ",c_lat,"
                + "c_lon,c_legend,c_marker_picto,c_sharing"
                + ",c_groups"
                + ",c_hunts,c_friend,c_member,c_category_id"
                + ",c_updated,c_owner_name,c_text,c_shareusers"
                + ",c_created");

        where.append(" FROM tb_carte");

        where.append(" WHERE ");
        where.append("(c_lat BETWEEN " + latMin + " AND " + latMax + ") AND (c_lon"
                + " BETWEEN " + lonMin + " AND " + lonMax + ") ");
        where.append(" AND c_user_id = " + provider.getCurrentUserId());

        // When no owner filter is set, the audience clause is built from group and hunt matches
        // alone. It is wrapped as "( 0 OR ... )": the leading 0 is false, so the parentheses
        // contribute only the OR terms.
        if (!isMine && !isFriend && TextUtils.isEmpty(userIds)) {
            StringBuilder filter = new StringBuilder();

            if (!TextUtils.isEmpty(groupIds)) {
                String[] groups = groupIds.split(",");

                if (groups.length > 0) {
                    for (int k = 0; k < groups.length; k++) {
                        // The id is wrapped in brackets before matching, so group 12 matches
                        // "[12]" but not "[112]" or "[120]".
                        filter.append(" OR c_groups LIKE " + DatabaseUtils.sqlEscapeString("%[" + groups[k] + "]%"));
                    }
                }
            }

            if (!TextUtils.isEmpty(huntIds)) {
                String[] hunts = huntIds.split(",");

                if (hunts.length > 0) {
                    for (int k = 0; k < hunts.length; k++) {
                        filter.append(" OR c_hunts LIKE " + DatabaseUtils.sqlEscapeString("%[" + hunts[k] + "]%"));
                    }
                }
            }

            // When there are no group or hunt ids, the clause is left out entirely, and every row
            // the user has in the box passes this stage.
            if (filter.length() > 0) {
                where.append(" AND ( 0 ");
                where.append(filter);
                where.append(" ) ");
            }

        } else {
            // Each of the seven branches below covers one of the remaining combinations of isMine,
            // isFriend and non-empty userIds, so exactly one of them opens the parenthesis that
            // the line after the loops closes. For example, isMine with userIds "5,8" and groupIds
            // "3" gives AND ( c_owner_id IN (me, '5','8') OR c_groups LIKE '%[3]%' ).
            if (isMine && !isFriend && TextUtils.isEmpty(userIds)) {
                where.append(" AND ( c_owner_id = " + provider.getCurrentUserId());
            } else if (!isMine && isFriend && TextUtils.isEmpty(userIds)) {
                where.append(" AND ( (c_friend = 1 AND c_owner_id != "
                        + provider.getCurrentUserId() + ")");
            } else if (!isMine && !isFriend && !TextUtils.isEmpty(userIds)) {
                where.append(" AND ( c_owner_id IN (" + quotedList(userIds) + ")");
            } else if (isMine && isFriend && TextUtils.isEmpty(userIds)) {
                where.append(" AND ( c_friend = 1");
            } else if (isMine && !isFriend && !TextUtils.isEmpty(userIds)) {
                where.append(" AND ( c_owner_id IN (" + provider.getCurrentUserId() + ", " + quotedList(userIds) + ")");
            } else if (!isMine && isFriend && !TextUtils.isEmpty(userIds)) {
                where.append(" AND ( (c_friend = 1 AND c_owner_id != " + provider.getCurrentUserId() + ")"
                        + " OR c_owner_id IN (" + quotedList(userIds) + ")");
            } else if (isMine && isFriend && !TextUtils.isEmpty(userIds)) {
                where.append(" AND ( c_friend = 1 OR c_owner_id IN (" + quotedList(userIds) + ")");
            }

            // Here the group and hunt matches are appended as OR terms inside the owner
            // parenthesis. They widen the audience rather than narrow it.
            if (!TextUtils.isEmpty(groupIds)) {
                String[] groups = groupIds.split(",");

                if (groups.length > 0) {
                    for (int i = 0; i < groups.length; i++) {
                        where.append(" OR c_groups LIKE " + DatabaseUtils.sqlEscapeString("%[" + groups[i] + "]%"));
                    }
                }
            }

            if (!TextUtils.isEmpty(huntIds)) {
                String[] hunts = huntIds.split(",");

                if (hunts.length > 0) {
                    for (int i = 0; i < hunts.length; i++) {
                        where.append(" OR c_hunts LIKE " + DatabaseUtils.sqlEscapeString("%[" + hunts[i] + "]%"));
                    }
                }
            }

            where.append(" ) ");
        }

        // The category filter is ANDed outside the audience parenthesis, so it applies to every
        // branch.
        if (!TextUtils.isEmpty(categoryIds)) {
            where.append(" AND c_category_id IN ( " + quotedList(categoryIds) + " )");
        }

        if (!TextUtils.isEmpty(search)) {
            where.append(" AND (c_search LIKE '%" + search.replace("'", "''") + "%')");
        }

        // The time filter applies only when startTime is positive. If endTime is not after
        // startTime, the range is open-ended: start 1000 with end 0 gives c_created >= 1000. Start
        // 1000 with end 2000 gives an inclusive range.
        if (startTime > 0) {
            if(endTime <= startTime){
                where.append(" AND (c_created >= "+startTime+")");
            } else {
                where.append(" AND (c_created >= "+ startTime + " AND c_created <= "+endTime+")");
            }
        }

        System.out.println(where.toString());

        try {
            // customQuery receives the whole statement as one string with no selection arguments.
            // DISTINCT collapses duplicate result rows.
            Cursor cursor = provider.customQuery(where.toString());

            Log.d("TAGTHISERROR", where.toString());
            if (cursor.moveToFirst()) {
                do {
                    // The indexes follow the SELECT list built above, the same order used by the
                    // provider-query readers.
                    CarteLocal cl = new CarteLocal(cursor.getInt(0), cursor.getInt(1), cursor.getInt(2), cursor.getString(3),
                            cursor.getDouble(4), cursor.getDouble(5), cursor.getString(6), cursor.getString(7), cursor.getInt(8),
                            cursor.getString(9), cursor.getString(10), cursor.getInt(11), cursor.getInt(12), cursor.getInt(13),
                            cursor.getLong(14), cursor.getString(15), cursor.getString(16), cursor.getString(17), cursor.getLong(18));
                    pubs.add(cl);
                    Logger.i(PublicationDB.class.getCanonicalName(), "carteLocal" + " Id = " + cl.postId + " lengend = " + cl.legend);
                } while (cursor.moveToNext());
            }

            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return pubs;
    }
}
