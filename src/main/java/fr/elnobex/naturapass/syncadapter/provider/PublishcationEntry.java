/*
 * Defines the constants that name a content provider's data: its authority and base URI, an
 * "entries" collection URI with its MIME types, the table and column names of a publication entry
 * row, and string tags for media and message kinds. The class holds only constants and cannot be
 * created.
 */
package fr.elnobex.naturapass.syncadapter.provider;

import android.net.Uri;
import android.provider.BaseColumns;

public class PublishcationEntry {

    public static final String CONTENT_AUTHORITY = "fr.elnobex.naturapass.syncadapter";
    public static final Uri BASE_CONTENT_URI = Uri.parse("content://" + CONTENT_AUTHORITY);
    private static final String PATH_ENTRIES = "entries";

    /**
     * Plain string tags, so any code that compares against them must match these exact values.
     */
    public static final String PHOTO_TYPE = "PHOTO_TYPE";
    public static final String VIDEO_TYPE = "VIDEO_TYPE";

    public static final String MESSAGE_TYPE = "MESSAGE_TYPE";
    public static final String CHAT_MESSAGE_TYPE = "CHAT_MESSAGE_TYPE";
    public static final String DISCUSSION_MESSAGE_TYPE = "DISCUSSION_MESSAGE_TYPE";
    public static final String GROUP_CHAT_MESSAGE_TYPE = "GROUP_CHAT_MESSAGE_TYPE";

    /**
     * The private constructor stops instances, since every member is a static constant.
     */
    private PublishcationEntry() {
    }

    /**
     * Implementing BaseColumns adds the inherited _ID and _COUNT column names to the columns
     * declared here.
     */
    public static class Entry implements BaseColumns {

        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_ENTRIES).build();

        /**
         * Follows Android's cursor MIME convention: the dir type describes the whole collection,
         * the item type a single row.
         */
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.naturapass.syncadapter.entries";
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.naturapass.syncadapter.entry";

        /**
         * These strings are the real table and column names, so changing one changes which column
         * code reads and writes.
         */
        public static final String TABLE_NAME = "publishcation_entry";
        public static final String COLUMN_NAME_RETRY_COUNT = "retryCount";
        /**
         * This column is separate from the _ID column inherited from BaseColumns.
         */
        public static final String COLUMN_NAME_ENTRY_ID = "entry_id";
        public static final String COLUMN_NAME_ACCOUNT = "accountName";
        public static final String COLUMN_NAME_FILENAME = "fileName";
        public static final String COLUMN_NAME_LAT = "lat";
        public static final String COLUMN_NAME_LNG = "lng";
        public static final String COLUMN_NAME_ALTITUE = "altitude";
        public static final String COLUMN_NAME_OBSERVATION = "observation";
        public static final String COLUMN_NAME_TYPE = "mediaType";
        public static final String COLUMN_NAME_ADDRESS = "address";
        public static final String COLUMN_NAME_LEGEND = "legend";
        public static final String COLUMN_NAME_CHASSES = "chasses";
        public static final String COLUMN_NAME_WITHOUTS = "withouts";
        public static final String COLUMN_NAME_TAGS = "tags";
        public static final String COLUMN_NAME_COLOR = "color";
        public static final String COLUMN_NAME_PUBLICATIONGROUP = "publicationGroup";
        public static final String COLUMN_NAME_SHARE = "share";
        public static final String COLUMN_NAME_CREATEDTIME = "createdTime";
        public static final String COLUMN_NAME_URLSTRING = "urlString";

        public static final String COLUMN_NAME_SHAREUSER = "shareUser";
        public static final String COLUMN_NAME_CONTENT = "content";
    }
}
