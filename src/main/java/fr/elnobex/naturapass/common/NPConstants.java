/*
 * Holds the app's shared constants as static fields, with no methods or state. It groups them into
 * integer codes (map modes, screen origins, time and type filters, ad kinds, row types), string
 * keys and cache file names, content URIs, dotted push-event type names, publishing status and
 * action strings, and a few map thresholds and default coordinates. Many groups reuse the same
 * small integers, so a value only has meaning together with the group it was taken from.
 */
package fr.elnobex.naturapass.common;

/**
 * Define all constant app can be used in many places of Android core
 */
public class NPConstants {

    // Map
    public static final int MAP_MODE_NORMAL = 0;
    public static final int MAP_MODE_MY_LOCATION = 1;
    /**
     * The map modes run 0, 1, 2 without gaps, so a new mode would take 3 to stay distinct.
     */
    public static final int MAP_MODE_COMPASS = 2;

    // FROM
    public static final String FROM_ARGS = "from";
    /**
     * These two origin values are strings, unlike the integer FROM_ codes below, so they cannot be
     * compared with those codes.
     */
    public static final String FROM_SEARCH = "from_search";
    /**
     * The integer origin codes run from 99 to 122 without gaps or repeats, so a new origin should
     * take 123 to stay unique within this group.
     */
    public static final int FROM_DASHBOARD = 99;
    public static final int FROM_MUR = 100;
    public static final int FROM_GROUP = 101;
    public static final int FROM_CHASSE = 102;
    public static final int FROM_CHAT = 103;
    public static final int FROM_AMIS = 104;
    public static final int FROM_MAP = 105;
    public static final int FROM_GROUP_MAP = 106;
    public static final int FROM_CHASSE_MAP = 107;
    public static final int FROM_PARAM = 108;
    public static final int FROM_MAP_LIVE = 109;
    public static final int FROM_MUR_LIVE = 110;
    public static final int FROM_HUNT_PRACTISE = 111;
    public static final int FROM_HUNT_LIKED = 112;
    public static final int FROM_FLOAT_MENU = 113;
    public static final int FROM_GROUP_DETAIL = 114;
    public static final int FROM_CHASSE_DETAIL = 115;
    public static final int FROM_MUR_DETAIL = 116;
    public static final int FROM_LIVE_DETAIL = 117;
    public static final int FROM_MAP_LIVE_FAVORITE = 118;
    public static final int FROM_AR_MODE = 119;
    public static final int FROM_AR_MODE_LIVE = 120;
    public static final int FROM_MAP_FAVORITE = 121;
    /**
     * FROM_SENTINELLE is the highest origin code, at 122.
     */
    public static final int FROM_SENTINELLE = 122;

    // Filter by time
    public static final int FILTER_TIME_TODAY = 0;
    public static final int FILTER_TIME_YESTERDAY = 1;
    public static final int FILTER_TIME_THIS_MONTH = 2;
    public static final int FILTER_TIME_LAST_MONTH = 3;
    public static final int FILTER_TIME_THIS_SEASON = 4;
    public static final int FILTER_TIME_LAST_SEASON = 5;
    public static final int FILTER_TIME_CUSTOMIZE = 6;
    /**
     * FILTER_TIME_LAST_MONTH_30 is 7, after FILTER_TIME_CUSTOMIZE at 6, so numeric order does not
     * follow the order of the periods; renumbering would change values already in use, so a new
     * filter should take 8.
     */
    public static final int FILTER_TIME_LAST_MONTH_30 = 7;

    // Filter by type
    public static final int FILTER_TYPE_PERSONAL = 1;
    /**
     * Type filters start at 1, so 0 matches none of the three types.
     */
    public static final int FILTER_TYPE_AGENDA = 2;
    public static final int FILTER_TYPE_GROUP = 3;

    /**
     * These limits are float literals, so comparing them with a double promotes them without loss.
     */
    public static final float MAX_LEVEL_SHOW_POINT = 200000f;

    // Show custom marker in map
    public static final float MAX_LEVEL_SHOW_LEGEND = 550f;

    // Min Zoom Level with Cluster
    public static final float MIN_ZOOM_LEVEL_WITH_CLUSTER = 9f;

    // LAT LON for Paris
    public static final double LAT_DEFAULT = 48.8588589;
    /**
     * Values are decimal degrees, latitude first; swapping the pair moves the default point to a
     * different place.
     */
    public static final double LON_DEFAULT = 2.3470599;

    // File name of cache
    public static final String COLOR_VALUE_CACHE_FILE = "color_value.json";
    public static final String WEATHER_CACHE_FILE = "weather_cache_file.json";
    public static final String WIND_SPEED_CACHE = "wind_speed_cache.json";
    public static final int DAY_UPDATE_CACHE = 0;

    // Content URL
    public static final String CONTENT_URL = "content://fr.elnobex.naturapass.database";
    public static final String CACHE_CONTENT_URL = "content://fr.elnobex.naturapass.cache.database";

    // For Map
    public static final String MAP_LAT = "MAP_LAT";
    /**
     * Each map key's value is identical to its field name.
     */
    public static final String MAP_LNG = "MAP_LNG";

    public static final String ALL_CONVERSATIONS = "all_conversations";

    // For chasse
    public static final String EXPECT_AMIS = "expect_amis";
    /**
     * The value is camelCase, unlike its snake_case neighbours, and a key matches only this exact
     * text.
     */
    public static final String PENDING_PARTICIPANTS = "pendingParticipants";
    public static final String CONVERSATION = "conversation";
    public static final String FOLDER_PHOTO = "images";
    public static final String FOLDER_VIDEO = "videos";
    public static final String FOLDER_PROFILE = "profiles";
    public static final String FOLDER_PDF = "pdfs";
    /**
     * The file type codes are the strings "0", "1" and "3", with no "2", and they must be compared
     * as strings, not as ints.
     */
    public static final String TYPE_PDF = "0";
    public static final String TYPE_PHOTO = "1";
    public static final String TYPE_VIDEO = "3";

    // JSON for chasse
    public static final String JSON_HUNTS = "hunts";
    /**
     * The discussion keys hold "messages", "messagesGroup" and "messagesHunt", so they do not
     * follow the field names.
     */
    public static final String JSON_DISCUSSION = "messages";
    /**
     * "groups" is also the value of TYPE_OPEN_GROUPS_URL, so a check against either string also
     * matches the other.
     */
    public static final String JSON_GROUPS = "groups";
    public static final String JSON_DISCUSSION_GROUP = "messagesGroup";
    public static final String JSON_DISCUSSION_HUNT = "messagesHunt";
    public static final String OBSERVATION_KEY = "observation";
    public static final String PUBLICATION_KEY = "post";

    // PUSHER
    public static final String PUSH_DISCUSSION_TYPE = "chat.new_message";
    /**
     * "geolocation" is a prefix of "geolocation.user", and "lounge.geolocation" is a prefix of
     * "lounge.geolocation.user", so telling these types apart needs exact equality, not a prefix
     * test.
     */
    public static final String PUSH_GEOLOCATION_TYPE = "geolocation";
    public static final String PUSH_GEOLOCATION_USER_TYPE = "geolocation.user";
    public static final String PUSH_CHAT_TYPE = "chat";
    public static final String PUSH_USER_FRIENDSHIP_CONFIRMED = "user.friendship.confirmed";
    public static final String PUSH_USER_FRIENDSHIP_ASKED = "user.friendship.asked";
    public static final String PUSH_TYPE_GROUP_CHAT = "group.chat.new_message";
    public static final String PUSH_LIVE_CHAT_TYPE = "live.hunt.chat";
    public static final String PUSH_LIVE_PUBLICATION_TYPE = "live.hunt.publication";
    public static final String PUSH_PUBLICATION_SHARED = "publication.shared";
    public static final String PUSH_PUBLICATION_COMMENTED = "publication.commented";
    public static final String PUSH_PUBLICATION_SAME_COMMENTED = "publication.same_commented";
    public static final String PUSH_PUBLICATION_LIKED = "publication.liked";
    public static final String PUSH_PUBLICATION_BROADCAST = "publication.broadcast";
    public static final String PUSH_PUBLICATION_PUBLISHED_SUCCESS = "publication.processed.success";
    public static final String PUSH_TYPE_GROUP_NEW_PUB = "group.publication.new";
    public static final String PUSH_TYPE_GROUP_JOIN_ASK = "group.join.asked";
    /**
     * The value is "group.subscriber.banned", whatever the field name says, and it is the text a
     * push type must match.
     */
    public static final String PUSH_TYPE_GROUP_JOIN_ADMIN_REFUSED = "group.subscriber.banned";
    public static final String PUSH_TYPE_GROUP_JOIN_ACCEPTED = "group.join.accepted";
    public static final String PUSH_TYPE_GROUP_JOIN_REFUSED = "group.join.refused";
    public static final String PUSH_TYPE_GROUP_JOIN_INVITED = "group.join.invited";
    /**
     * The value uses a hyphen in "valid-asked", and the lounge variant does the same.
     */
    public static final String PUSH_TYPE_GROUP_JOIN_VALID_ASK = "group.join.valid-asked";
    public static final String PUSH_TYPE_LOUNGE_CHAT = "lounge.chat.new_message";
    public static final String PUSH_LOUNGE_GEOLOCATION_TYPE = "lounge.geolocation";
    public static final String PUSH_LOUNGE_GEOLOCATION_USER_TYPE = "lounge.geolocation.user";
    public static final String PUSH_PUBLICATION_COMMENT_LIKED = "publication.comment.liked";

    public static final String PUSH_TYPE_LOUNGE_NEW_PUB = "lounge.publication.new";
    public static final String PUSH_TYPE_LOUNGE_JOIN_REFUSED = "lounge.join.refused";
    public static final String PUSH_TYPE_LOUNGE_JOIN_INVITED = "lounge.join.invited";
    public static final String PUSH_TYPE_LOUNGE_JOIN_ACCEPTED = "lounge.join.accepted";
    public static final String PUSH_TYPE_LOUNGE_JOIN_VALID_ASK = "lounge.join.valid-asked";
    public static final String PUSH_TYPE_LOUNGE_JOIN_ASK = "lounge.join.asked";
    /**
     * As with the group version, this type's value is "lounge.subscriber.banned".
     */
    public static final String PUSH_TYPE_LOUNGE_JOIN_ADMIN_REFUSED = "lounge.subscriber.banned";
    /**
     * "lounge.live_finish" uses an underscore, unlike the dotted form of the other lounge types.
     */
    public static final String PUSH_TYPE_LOUNGE_FINISH = "lounge.live_finish";
    /**
     * This type's value starts with "live.", not "lounge.", even though it sits among the lounge
     * types.
     */
    public static final String PUSH_LIVE_CHANGED_DATE = "live.date.changed";
    public static final String PUSH_TYPE_LOUNGE_STATUS_CHANGED = "lounge.status.changed";

    // JSON
    public static final String USER_FRIEND_VALUE = "user_friend_value";
    public static final String COLOR_VALUE_UPDATE_TIME = "color_update_time";
    public static final String JSON_PARAM_TYPE_DOGS = "json_param_type_dogs";
    public static final String JSON_PARAM_BREED_DOGS = "json_param_breed_dogs";
    public static final String JSON_PARAM_CALIBRES_WEAPON = "json_param_calibres_weapon";
    public static final String JSON_PARAM_BRAND_WEAPON = "json_param_brand_weapon";
    public static final String OBSER_CARD_KEY = "cards";
    public static final String OBSER_TREE_KEY = "tree";
    public static final String OBSER_NEW_TREE_KEY = "new_tree";
    public static final String OBSER_TREE_SENTINELLE_KEY = "tree_sentinelle";
    public static final String OBSER_SPEC_CARD_KEY = "specific_card";
    public static final String OBSER_ANIMALS_KEY = "animals";
    public static final String OBSER_ANIMAL_UPDATE_TIME = "obser_animal_update_time";
    public static final String OBSER_ANIMAL_VALUE = "obser_animal_value";
    public static final String MES_ADMIN_GROUP_CACHE_FILE = "mes_admin_group_cache_file.json";
    public static final String GROUP_FRIEND_SUBSCRIBER_CACHE_FILE = "group_friend_subscriber_cache_file.json";
    public static final String CHASSE_FRIEND_SUBSCRIBER_CACHE_FILE = "chasse_friend_subscriber_cache_file.json";
    public static final String MES_CHASSE_CACHE_FILE = "mes_chasse_cache_file.json";
    public static final String MES_GROUPE_CACHE_FILE = "mes_groupe_cache_file.json";
    public static final String GROUP_HUNT_DATA = "group_hunt_data";
    public static String REFRESH_GROUP_DATA = "refresh_group_data";
    public static final String CONVERSATION_LIST_CACHE_FILE = "conversation_list_cache_file.json";

    public static final String PUBLICATION_UPDATE_TIME = "publication_update_time";
    public static final String PUBLICATION_LAST_UPDATED = "publication_last_updated";
    public static final String PUBLICATION_LAST_ID = "publication_last_id";

    // ObserverADs
    public static final String ADS_CACHE = "ads_cache";
    /**
     * The ad kinds run 0, 1, 2, the same values as the map modes and row types, so the int alone
     * does not say which group it came from.
     */
    public static final int AD_DASHBOARD_TYPE = 0;
    public static final int AD_LIVE_TYPE = 1;
    public static final int AD_MAP_TYPE = 2;

    public static final String JSON_PUBLICATION_FAVORITE = "publication_favorite";
    public static final String JSON_PUBLICATION_FAVORITE_TMP = "publication_favorite_tmp";
    /**
     * None of these three separators is a regex metacharacter, so String.split treats each one
     * literally.
     */
    public static final String STRING_SPLIT = ";";
    public static final String STRING_COMMA = ",";
    public static final String STRING_SPACE = " ";
    /**
     * "100" and "101" form a second photo and video code set, separate from TYPE_PHOTO "1" and
     * TYPE_VIDEO "3", and the two sets do not match each other.
     */
    public static final String PHOTO_TYPE = "100";
    public static final String VIDEO_TYPE = "101";

    public static final int AIDE_HELP_ID = 4070;

    /**
     * "HABITATS" is upper case while ANIMAUX_TREE is "Animaux", and plain String.equals would not
     * match either one across case.
     */
    public static final String HABITATS_TREE = "HABITATS";
    /**
     * Key values mix "." and "_" after "naturapass.publishing" (for example ".id" and ".local_id"
     * against "_status"), so they must be copied exactly.
     */
    public static final String PUBLISHED_ID = "naturapass.publishing.id";
    public static final String NOTIFICATION_ACTION = "fr.elnobex.naturapass.notification";

    // Publishing
    public static final String PUBLISHING_STATUS = "naturapass.publishing_status";
    public static final String PUBLISHING_CONTENT = "naturapass.publishing_content";
    public static final String PUBLISHING_LOCAL_ID = "naturapass.publishing.local_id";
    public static final String PUBLISHING_TYPE = "naturapass.publishing_type";
    public static final String PUBLISHING_INTENT_FILTER = "naturapass.publishing_intent_filter";
    /**
     * The publishing notification id, 10000001, lies well above every other int code here, such as
     * 4070 and the 99 to 122 range.
     */
    public static final int PUBLISHING_NOTIFICAIION_ID = 10000001;
    public static final String PUBLISHING_ACTION_OPEN = "naturapass.publishing.action_open";
    public static final String PUBLISHING_ACTION_DELETE = "naturapass.publishing.action_delete";
    public static final String PUBLISHING_ACTION_DISMISS = "naturapass.publishing.action_dismiss";
    /**
     * Every status value begins with "naturapass.publishing_status.", and the partial value ends
     * in "partialcompleted" with no separator.
     */
    public static final String PUBLISHING_STATUS_FAILED = "naturapass.publishing_status.failed";
    public static final String PUBLISHING_STATUS_COMPLETED = "naturapass.publishing_status.completed";
    public static final String PUBLISHING_STATUS_SESSION_EXPIRED = "naturapass.publishing_status.session_expired";
    public static final String PUBLISHING_STATUS_UPLOADING = "naturapass.publishing_status.uploading";
    public static final String PUBLISHING_STATUS_PARTIAL_COMPLETED = "naturapass.publishing_status.partialcompleted";

    public static final String PUSH_INTENT_FILTER = "naturapass.push_intent_filter";
    public static final String TYPE_OPEN_GROUPS_URL = "groups";
    public static final String TYPE_OPEN_GROUPS_NOTIF_URL = "gestion-des-notifications";
    public static final String TYPE_OPEN_LOUNGE_URL = "open.lounge.url";

    /**
     * The sharing path has no leading slash while the avatar path starts with one, so each needs
     * different handling when joined to a base address.
     */
    public static final String DEFAULT_SHARING_URL = "users/parameters/sharing";
    public static final String DEFAULT_PROFILE_PHOTO_URL = "/img/interface/default-avatar.jpg";

    // Observation tree node ids
    public static final int ANIMAUX_ID = 104;
    /**
     * These node ids overlap with other groups: ANIMAUX_ID equals FROM_AMIS (104) and EQUIPMENT_ID
     * equals FROM_MAP_LIVE (109 is not it; 112 equals FROM_HUNT_LIKED).
     */
    public static final int HABITATS_ID = 603;
    public static final int EQUIPMENT_ID = 112;
    public static final int GAME_FAIR_ID = 516;

    public static final String ANIMAUX_TREE = "Animaux";
    public static final String EQUIPMENT_TREE = "Equipements_Am\u00e9nagements";
    public static final String EQUIPMENT_NAME_TREE = "Equipements/Am\u00e9nagements";

    /**
     * Row types run 0, 1, 2, the same values as the ad kinds and map modes.
     */
    public static final int TYPE_HEADER = 0;
    public static final int TYPE_CONTENT = 1;
    public static final int TYPE_BOTTOM = 2;
}
