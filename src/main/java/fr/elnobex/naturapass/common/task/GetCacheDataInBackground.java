/*
 * Pulls a server snapshot of the local cache tables and writes it into CommonCacheDB as an
 * AsyncTask. The constructor picks one of three jobs and one listener, doInBackground runs that
 * job on a worker thread, and onPostExecute reports to whichever listener is set. getAllSqlite
 * sends a request covering every table to v2/user/sqliteex. getCacheSqlite sends only the sections
 * selected by cacheDataType to GET_WITHOUT_PUBLIC. getNumberPubsToSync posts the cached
 * publication ids to v2/publications/synchros to get two counts. All jobs share the response
 * field, seeded in onPreExecute, and the counters read back in onPostExecute; only getAllSqlite
 * publishes progress.
 */
package fr.elnobex.naturapass.common.task;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.ConnectivityUtils;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.common.PreferenceUtils;
import fr.elnobex.naturapass.common.Utils;
import fr.elnobex.naturapass.database.CommonCacheDB;
import fr.elnobex.naturapass.services.BaseWebService;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.HttpURLConnection;

/**
 * An AsyncTask instance runs once. The fields below are written on the worker thread during
 * doInBackground and read on the main thread in onPostExecute, which AsyncTask runs after the
 * background work has returned.
 */
public class GetCacheDataInBackground extends AsyncTask<Void, Void, Void> {

    /**
     * Endpoint used by getCacheSqlite; the full sync in getAllSqlite sends its request to
     * v2/user/sqliteex instead.
     */
    public static final String GET_WITHOUT_PUBLIC = "v2/user/sqliteex2";
    /**
     * Sent as the limit value of the publication and shape sections, and of the distributor
     * section only in getCacheSqlite's DISTRIBUTOR case. It is a request value only; the arrays in
     * the reply are not checked against it.
     */
    public static final int LIMIT_REQUEST = 500;

    /**
     * Marker text inside the bundled R.raw.db JSON; importEmbeddedDb replaces every occurrence
     * with the current user id before parsing the text.
     */
    public static final String PLACE_HOLDER_USER_ID = "B74D8A3F-87E9-4CDF-81E7-42B501F67CFC";

    /**
     * Used for the connectivity check, the preference read, the no-internet string and the raw
     * resource, and held for the whole run.
     */
    private Context context;
    private GetDataListener listener;
    private GetDataListenerProgress listenerProgress;
    private GetDataListenerDashboard listenerDB;
    /**
     * Result shared by every job. It starts as the 400 set in onPreExecute and is replaced by the
     * web service reply once a request is sent, so onPostExecute treats any run that never stored
     * a 200 as failed.
     */
    private WebResponse response;
    /**
     * Sections requested by getCacheSqlite. It defaults to PUBLICATION_SHAPE for the constructors
     * that don't take one, and ALL sends doInBackground to getAllSqlite instead.
     */
    private CacheDataType cacheDataType = CacheDataType.PUBLICATION_SHAPE;
    /**
     * nb and total are filled only by getNumberPubsToSync from the reply keys of the same names
     * and go only to the dashboard listener; each stays 0 when its key is absent.
     */
    private int nb;
    private int total;
    /**
     * Copied from count_publications and count_shapes in the sqlite block of a 200 reply. They
     * stay 0 when the keys are absent or the block is skipped, and are what the plain and progress
     * listeners receive.
     */
    private int pubCount = 0;
    private int shapeCount = 0;
    /**
     * When true, doInBackground runs only getNumberPubsToSync and cacheDataType is never
     * consulted.
     */
    private boolean nbSync = false;

    /**
     * Picks the request sections in getCacheSqlite. AGENDA has no case there, so it sends only
     * identifier and version; ALL is handled by getAllSqlite instead.
     */
    public enum CacheDataType {
        ALL, PUBLICATION, COLOR, GROUP, HUNT, AGENDA, GROUP_HUNT, DISTRIBUTOR, SHAPE, PUBLICATION_SHAPE, FAVORITE, FAVORITEADDRESS, MAP_DATA, SMALL_DATA, PROFILE_DATA, REFRESH_MAP
    }

    /**
     * No listener is set, so a run of this instance does a PUBLICATION_SHAPE fetch and reports its
     * outcome to nobody.
     */
    public GetCacheDataInBackground(Context context) {
        this.context = context;
    }

    /**
     * Wires the plain listener, which gets only the final callback; onProgressUpdate does not call
     * it.
     */
    public GetCacheDataInBackground(Context context, CacheDataType cacheDataType, GetDataListener listener) {
        this.context = context;
        this.listener = listener;
        this.cacheDataType = cacheDataType;
    }

    /**
     * Wires the progress listener, the only listener that onProgressUpdate notifies.
     */
    public GetCacheDataInBackground(Context context, CacheDataType cacheDataType, GetDataListenerProgress listenerProgress, boolean bool) {
        this.context = context;
        this.listenerProgress = listenerProgress;
        this.cacheDataType = cacheDataType;
    }

    /**
     * With nbSync true the task only counts publications to sync. With false it runs the default
     * PUBLICATION_SHAPE fetch, but this listener still receives nb and total, which then remain 0
     * and 0.
     */
    public GetCacheDataInBackground(Context context, boolean nbSync, GetDataListenerDashboard listener) {
        this.context = context;
        this.nbSync = nbSync;
        this.listenerDB = listener;
    }

    @Override
    protected void onPreExecute() {
        // Pre-seeding a 400 means a job that returns without sending, such as when there is no
        // connection, or that throws before assigning response, still ends in onFailed rather than
        // onCompleted.
        response = new WebResponse();
        response.code = HttpURLConnection.HTTP_BAD_REQUEST;
    }

    @Override
    protected Void doInBackground(Void... params) {
        if (nbSync)
            getNumberPubsToSync();
        else {
            // ALL builds the full request in getAllSqlite; any other value builds a partial
            // request in getCacheSqlite.
            if (cacheDataType != CacheDataType.ALL) getCacheSqlite();
            else getAllSqlite();
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);

        // Each listener is checked on its own, but every constructor sets at most one, so at most
        // one callback fires per run. Success means the reply last stored in response had code
        // 200.
        if (listener != null) {
            if (response.code == HttpURLConnection.HTTP_OK) {
                listener.onCompleted(pubCount, shapeCount);
            } else listener.onFailed(response.content);
        }
        // Any onProgressed calls queued by publishProgress are delivered by AsyncTask before this
        // final callback.
        if (listenerProgress != null) {
            if (response.code == HttpURLConnection.HTTP_OK) listenerProgress.onCompleted(pubCount, shapeCount);
            else listenerProgress.onFailed(response.content);
        }
        // The dashboard listener gets the sync counts nb and total rather than pubCount and
        // shapeCount.
        if (listenerDB != null) {
            if (response.code == HttpURLConnection.HTTP_OK) listenerDB.onCompleted(nb, total);
            else listenerDB.onFailed(response.content);
        }
    }

    @Override
    protected void onProgressUpdate(Void... values) {
        super.onProgressUpdate(values);

        // Runs on the main thread once for each publishProgress call in getAllSqlite, one per
        // non-empty section written, so there are at most twelve calls per run.
        if (listenerProgress != null) listenerProgress.onProgressed();
    }

    /**
     * Sends every cached publication id and reads back nb and total. Any exception is printed and
     * leaves response as it stood, so the outcome follows whatever code was last stored.
     */
    public void getNumberPubsToSync() {

        try {
            if (ConnectivityUtils.isConnected(context)) {

                CommonCacheDB misc = CommonCacheDB.getInstance();
                JSONObject param = new JSONObject();

                String publicationId = misc.getAllPublicationId();
                // The ids come back as one comma-joined string and are split into a JSON array of
                // strings. For example, "12,15,20" becomes ["12","15","20"].
                String postList[] = publicationId.split(",");
                JSONArray postArray = new JSONArray();
                for (int i = 0; i < postList.length; i++) {

                    postArray.put(postList[i]);
                }
                param.put("publication", postArray);

                // The post replaces the seeded 400, so from here on the reply's code decides what
                // onPostExecute reports.
                response = BaseWebService.getInstance(120).post("v2/publications/synchros", param.toString());

                // nb and total are read only from a 200 reply whose body parses as a JSON object.
                if (response.code == HttpURLConnection.HTTP_OK) {
                    JSONObject jsonObject = new JSONObject(response.content);
                    if (jsonObject.has("nb")) nb = jsonObject.getInt("nb");
                    if (jsonObject.has("total")) total = jsonObject.getInt("total");
                }

            } else {
                // Only the message is set and the code stays 400, so onPostExecute passes this
                // text to onFailed.
                response.content = context.getString(R.string.no_internet);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Full sync: builds one request naming every cached table and sends it with PUT to
     * v2/user/sqliteex. It then applies any schema upgrades in the reply and writes each returned
     * table through CommonCacheDB, publishing progress after each non-empty one.
     */
    public void getAllSqlite() {
        try {
            if (ConnectivityUtils.isConnected(context)) {
                CommonCacheDB misc = CommonCacheDB.getInstance();
                JSONObject param = new JSONObject();
                // identifier, read from preferences with a null default, and the last stored
                // schema version go into every request built by this class, both full and partial.
                param.put("identifier", PreferenceUtils.getString("update_identifier", null, context));
                JSONObject version = new JSONObject();
                version.put("version", misc.getLastVersion());
                param.put("version", version);

                long lastUpdatedTimePublication = misc.getLastUpdatedTimePublication();
                long lastPostId = misc.getLastPostId();

                JSONObject publication = new JSONObject();

                String AllPostId = misc.getAllPublicationId();
                // Each section with an ids list sends the cached ids as the comma-joined string,
                // or an empty string when nothing is cached, so the ids key is always present.
                if (!TextUtils.isEmpty(AllPostId)) publication.put("ids", AllPostId);
                else publication.put("ids", "");

                // The publication section sends an empty updated value, while the shape,
                // distributor, group, hunt and favorite sections below send their stored
                // last-update times.
                publication.put("updated", "");
                publication.put("limit", LIMIT_REQUEST);
                param.put("publication", publication);

                long lastUpdatedTimeShape = misc.getLastUpdatedTimeShape();
                JSONObject shape = new JSONObject();
                shape.put("updated", lastUpdatedTimeShape);
                shape.put("limit", LIMIT_REQUEST);
                param.put("shape", shape);

                long lastUpdatedTimeDistributor = misc.getLastUpdatedTimeDistributor();
                JSONObject distributor = new JSONObject();
                distributor.put("updated", lastUpdatedTimeDistributor);
                param.put("distributor", distributor);

                JSONObject color = new JSONObject();
                // Colors and addresses send only a reload flag: 1 when no id of that kind is
                // cached, 0 otherwise.
                if (TextUtils.isEmpty(misc.getAllColorId())) color.put("reload", 1);
                else color.put("reload", 0);
                param.put("color", color);

                long lastUpdatedTimeGroup = misc.getLastUpdatedTimeGroup();
                JSONObject group = new JSONObject();

                String AllGroupId = misc.getAllGroupId();
                if (!TextUtils.isEmpty(AllGroupId)) group.put("ids", AllGroupId);
                else group.put("ids", "");

                group.put("updated", lastUpdatedTimeGroup);
                param.put("group", group);

                long lastUpdatedTimeHunt = misc.getLastUpdatedTimeHunt();
                JSONObject hunt = new JSONObject();

                String AllHuntId = misc.getAllHuntId();
                if (!TextUtils.isEmpty(AllHuntId)) hunt.put("ids", AllHuntId);
                else hunt.put("ids", "");

                hunt.put("updated", lastUpdatedTimeHunt);
                param.put("hunt", hunt);

                JSONObject address = new JSONObject();
                if (TextUtils.isEmpty(misc.getAllAddressId())) address.put("reload", 1);
                else address.put("reload", 0);
                param.put("address", address);

                long lastUpdatedTimeFavorite = misc.getLastUpdatedTimeFavorite();
                JSONObject favorites = new JSONObject();

                String AllFavoriteId = misc.getAllFavoriteId();
                if (!TextUtils.isEmpty(AllFavoriteId)) favorites.put("ids", AllFavoriteId);
                else favorites.put("ids", "");

                favorites.put("updated", lastUpdatedTimeFavorite);
                param.put("favorite", favorites);

                // Breeds, types, brands and calibres always send reload 1, whatever is cached.
                JSONObject breed = new JSONObject();
                breed.put("reload", 1);
                param.put("breed", breed);

                JSONObject type = new JSONObject();
                type.put("reload", 1);
                param.put("type", type);

                JSONObject brand = new JSONObject();
                brand.put("reload", 1);
                param.put("brand", brand);

                JSONObject calibre = new JSONObject();
                calibre.put("reload", 1);
                param.put("calibre", calibre);

                response = BaseWebService.getInstance(120).put("v2/user/sqliteex", param.toString());

                if (response.code == HttpURLConnection.HTTP_OK) {

                    // bool gates the data writes below. It starts true and takes the result of
                    // each upgradeDB call in turn, so the last upgrade that ran decides; with no
                    // upgrades the data is applied.
                    boolean bool = true;

                    JSONObject jsonObject = new JSONObject(response.content);
                    if (jsonObject.has("versions")) {
                        JSONArray versionsV = jsonObject.getJSONArray("versions");
                        if (versionsV != null && versionsV.length() > 0) {
                            for (int i = 0; i < versionsV.length(); i++) {
                                // Each version entry is expected to hold a sqlite array and a
                                // version string. Entries whose sqlite array is absent or empty
                                // are skipped and leave bool unchanged.
                                JSONObject jsonObjectVersion = versionsV.getJSONObject(i);

                                if (jsonObjectVersion.has("sqlite")) {
                                    JSONArray versionsSqL = jsonObjectVersion.getJSONArray("sqlite");
                                    if (versionsSqL != null && versionsSqL.length() > 0)
                                        bool = misc.upgradeDB(versionsSqL, jsonObjectVersion.getString("version"));
                                }
                            }
                        }
                    }

                    // Table data is written only after the upgrade loop has finished. Each block
                    // below is skipped when its key is absent or its array is empty.
                    if (jsonObject.has("sqlite") && bool) {
                        JSONObject jsonObjectS = jsonObject.getJSONObject("sqlite");

                        if (jsonObjectS.has("publications")) {
                            JSONArray jsonArray = jsonObjectS.getJSONArray("publications");
                            if (jsonArray != null && jsonArray.length() > 0) {
                                // A section is written first and then announced with
                                // publishProgress, which queues onProgressUpdate on the main
                                // thread.
                                misc.updateAllPublicationsOnMap(jsonArray, false);
                                publishProgress();
                            }
                        }
                        // The counts are read separately from the arrays, so a reply can carry a
                        // count with no rows and the listener still receives it.
                        if (jsonObjectS.has("count_publications")) pubCount = jsonObjectS.getInt("count_publications");

                        if (jsonObjectS.has("shapes")) {
                            JSONArray jsonArray = jsonObjectS.getJSONArray("shapes");
                            if (jsonArray != null && jsonArray.length() > 0) {
                                misc.updateAllShapeOnMap(jsonArray, false);
                                publishProgress();
                            }
                        }
                        if (jsonObjectS.has("count_shapes")) shapeCount = jsonObjectS.getInt("count_shapes");

                        if (jsonObjectS.has("distributors")) {
                            JSONArray jsonArray = jsonObjectS.getJSONArray("distributors");
                            if (jsonArray != null && jsonArray.length() > 0) {
                                misc.updateAllDistributors(jsonArray, false);
                                publishProgress();
                            }
                        }

                        if (jsonObjectS.has("groups")) {
                            JSONArray jsonArray = jsonObjectS.getJSONArray("groups");
                            if (jsonArray != null && jsonArray.length() > 0) {
                                misc.updateAllGroup(jsonArray);
                                publishProgress();
                            }
                        }

                        if (jsonObjectS.has("hunts")) {
                            JSONArray jsonArray = jsonObjectS.getJSONArray("hunts");
                            if (jsonArray != null && jsonArray.length() > 0) {
                                misc.updateAllHunt(jsonArray);
                                publishProgress();
                            }
                        }

                        // The key is spelt addresss in both reply handlers of this class.
                        if (jsonObjectS.has("addresss")) {
                            JSONArray jsonArray = jsonObjectS.getJSONArray("addresss");
                            if (jsonArray != null && jsonArray.length() > 0) {
                                misc.updateAllAddress(jsonArray);
                                publishProgress();
                            }
                        }

                        if (jsonObjectS.has("favorites")) {
                            JSONArray jsonArray = jsonObjectS.getJSONArray("favorites");
                            if (jsonArray != null && jsonArray.length() > 0) {
                                misc.updateAllFavorite(jsonArray);
                                publishProgress();
                            }
                        }

                        if (jsonObjectS.has("colors")) {
                            JSONArray jsonArray = jsonObjectS.getJSONArray("colors");
                            if (jsonArray != null && jsonArray.length() > 0) {
                                misc.updateAllColor(jsonArray);
                                publishProgress();
                            }
                        }

                        if (jsonObjectS.has("breeds")) {
                            JSONArray jsonArray = jsonObjectS.getJSONArray("breeds");
                            if (jsonArray != null && jsonArray.length() > 0) {
                                misc.updateAllBreed(jsonArray);
                                publishProgress();
                            }
                        }

                        if (jsonObjectS.has("types")) {
                            JSONArray jsonArray = jsonObjectS.getJSONArray("types");
                            if (jsonArray != null && jsonArray.length() > 0) {
                                misc.updateAllDogType(jsonArray);
                                publishProgress();
                            }
                        }

                        if (jsonObjectS.has("brands")) {
                            JSONArray jsonArray = jsonObjectS.getJSONArray("brands");
                            if (jsonArray != null && jsonArray.length() > 0) {
                                misc.updateAllBrand(jsonArray);
                                publishProgress();
                            }
                        }

                        if (jsonObjectS.has("calibres")) {
                            JSONArray jsonArray = jsonObjectS.getJSONArray("calibres");
                            if (jsonArray != null && jsonArray.length() > 0) {
                                misc.updateAllCalibre(jsonArray);
                                publishProgress();
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Partial sync: sends identifier, version and only the sections chosen by cacheDataType to
     * GET_WITHOUT_PUBLIC, then applies upgrades and writes whatever tables the reply holds,
     * without publishing progress. Unlike getAllSqlite, it also writes agendas and can seed
     * publications from the bundled database.
     */
    public void getCacheSqlite() {
        try {
            if (ConnectivityUtils.isConnected(context)) {
                CommonCacheDB misc = CommonCacheDB.getInstance();
                JSONObject param = new JSONObject();
                param.put("identifier", PreferenceUtils.getString("update_identifier", null, context));
                JSONObject version = new JSONObject();
                version.put("version", misc.getLastVersion());
                param.put("version", version);

                // Most sections here send updated as the string "0" rather than a stored time. The
                // only stored time that reaches the request is the publication time in the
                // PUBLICATION case.
                switch (cacheDataType) {
                    case PUBLICATION_SHAPE:

                        long lastUpdatedTimePublication = misc.getLastUpdatedTimePublication();
                        long lastPostId = misc.getLastPostId();
                        JSONObject publication = new JSONObject();
                        publication.put("updated", "0");
                        String AllPostId = misc.getAllPublicationId();
                        if (!TextUtils.isEmpty(AllPostId)) publication.put("ids", AllPostId);
                        else publication.put("ids", "");
                        // The limit applies to publications and shapes in every case that sends
                        // them.
                        publication.put("limit", LIMIT_REQUEST);
                        param.put("publication", publication);

                        long lastUpdatedTimeShape = misc.getLastUpdatedTimeShape();
                        JSONObject shape = new JSONObject();
                        shape.put("updated", "0");
                        shape.put("limit", LIMIT_REQUEST);
                        param.put("shape", shape);

                        break;

                    case SHAPE:

                        lastUpdatedTimeShape = misc.getLastUpdatedTimeShape();
                        shape = new JSONObject();
                        shape.put("updated", "0");
                        shape.put("limit", LIMIT_REQUEST);
                        param.put("shape", shape);

                        break;

                    case PUBLICATION:

                        lastUpdatedTimePublication = misc.getLastUpdatedTimePublication();
                        lastPostId = misc.getLastPostId();
                        publication = new JSONObject();
                        publication.put("updated", "0");
                        AllPostId = misc.getAllPublicationId();
                        if (!TextUtils.isEmpty(AllPostId)) publication.put("ids", AllPostId);
                        else publication.put("ids", "");
                        // This put replaces the "0" set above, since a JSONObject keeps one value
                        // per key, so this case sends the stored publication update time.
                        publication.put("updated", lastUpdatedTimePublication);
                        publication.put("limit", LIMIT_REQUEST);
                        param.put("publication", publication);

                        break;

                    case GROUP:

                        // Groups and hunts send cached ids and updated "0", with no limit.
                        long lastUpdatedTimeGroup = misc.getLastUpdatedTimeGroup();
                        JSONObject group = new JSONObject();
                        group.put("updated", "0");
                        String AllGroupId = misc.getAllGroupId();
                        if (!TextUtils.isEmpty(AllGroupId)) group.put("ids", AllGroupId);
                        else group.put("ids", "");
                        param.put("group", group);

                        break;

                    case HUNT:

                        long lastUpdatedTimeHunt = misc.getLastUpdatedTimeHunt();
                        JSONObject hunt = new JSONObject();
                        hunt.put("updated", "0");
                        String AllHuntId = misc.getAllHuntId();
                        if (!TextUtils.isEmpty(AllHuntId)) hunt.put("ids", AllHuntId);
                        else hunt.put("ids", "");
                        param.put("hunt", hunt);

                        break;

                    // Sends the same group and hunt sections as the GROUP and HUNT cases, in one
                    // request.
                    case GROUP_HUNT:
                        lastUpdatedTimeGroup = misc.getLastUpdatedTimeGroup();
                        group = new JSONObject();
                        group.put("updated", "0");
                        AllGroupId = misc.getAllGroupId();
                        if (!TextUtils.isEmpty(AllGroupId)) group.put("ids", AllGroupId);
                        else group.put("ids", "");
                        param.put("group", group);

                        lastUpdatedTimeHunt = misc.getLastUpdatedTimeHunt();
                        hunt = new JSONObject();
                        hunt.put("updated", "0");
                        AllHuntId = misc.getAllHuntId();
                        if (!TextUtils.isEmpty(AllHuntId)) hunt.put("ids", AllHuntId);
                        else hunt.put("ids", "");
                        param.put("hunt", hunt);

                        break;

                    case DISTRIBUTOR:

                        // The only case in which the distributor section carries the limit.
                        long lastUpdatedTimeDistributor = misc.getLastUpdatedTimeDistributor();
                        JSONObject distributor = new JSONObject();
                        distributor.put("updated", "0");
                        distributor.put("limit", LIMIT_REQUEST);
                        param.put("distributor", distributor);

                        break;

                    case COLOR:

                        JSONObject color = new JSONObject();
                        // reload 1 is sent only when no color id is cached.
                        if (TextUtils.isEmpty(misc.getAllColorId())) color.put("reload", 1);
                        else color.put("reload", 0);
                        param.put("color", color);

                        break;

                    case FAVORITEADDRESS:

                        JSONObject address = new JSONObject();

                        // FAVORITEADDRESS fills the address section, not the favorite one.
                        if (TextUtils.isEmpty(misc.getAllAddressId())) address.put("reload", 1);
                        else address.put("reload", 0);

                        param.put("address", address);

                        break;

                    case FAVORITE:

                        long lastUpdatedTimeFavorite = misc.getLastUpdatedTimeFavorite();
                        JSONObject favorites = new JSONObject();
                        favorites.put("updated", "0");
                        String AllFavoriteId = misc.getAllFavoriteId();
                        if (!TextUtils.isEmpty(AllFavoriteId)) favorites.put("ids", AllFavoriteId);
                        else favorites.put("ids", "");
                        param.put("favorite", favorites);

                        break;

                    // MAP_DATA and REFRESH_MAP build the same request: publications and shapes
                    // with the limit, and distributors without one.
                    case MAP_DATA:

                        lastUpdatedTimePublication = misc.getLastUpdatedTimePublication();
                        lastPostId = misc.getLastPostId();
                        publication = new JSONObject();
                        publication.put("updated", "0");
                        AllPostId = misc.getAllPublicationId();
                        if (!TextUtils.isEmpty(AllPostId)) publication.put("ids", AllPostId);
                        else publication.put("ids", "");
                        publication.put("limit", LIMIT_REQUEST);
                        param.put("publication", publication);

                        lastUpdatedTimeShape = misc.getLastUpdatedTimeShape();
                        shape = new JSONObject();
                        shape.put("updated", "0");
                        shape.put("limit", LIMIT_REQUEST);
                        param.put("shape", shape);

                        lastUpdatedTimeDistributor = misc.getLastUpdatedTimeDistributor();
                        distributor = new JSONObject();
                        distributor.put("updated", "0");
                        param.put("distributor", distributor);

                        break;

                    case REFRESH_MAP:

                        lastUpdatedTimePublication = misc.getLastUpdatedTimePublication();
                        lastPostId = misc.getLastPostId();
                        publication = new JSONObject();
                        publication.put("updated", "0");
                        AllPostId = misc.getAllPublicationId();
                        if (!TextUtils.isEmpty(AllPostId)) publication.put("ids", AllPostId);
                        else publication.put("ids", "");
                        publication.put("limit", LIMIT_REQUEST);
                        param.put("publication", publication);

                        lastUpdatedTimeShape = misc.getLastUpdatedTimeShape();
                        shape = new JSONObject();
                        shape.put("updated", "0");
                        shape.put("limit", LIMIT_REQUEST);
                        param.put("shape", shape);

                        lastUpdatedTimeDistributor = misc.getLastUpdatedTimeDistributor();
                        distributor = new JSONObject();
                        distributor.put("updated", "0");
                        param.put("distributor", distributor);

                        break;

                    // Sends group, hunt, color, address and favorite sections plus the agenda
                    // flag, and reloads breeds, types, brands and calibres, so the reply may fill
                    // every non-map table.
                    case SMALL_DATA:

                        lastUpdatedTimeGroup = misc.getLastUpdatedTimeGroup();
                        group = new JSONObject();
                        group.put("updated", "0");
                        AllGroupId = misc.getAllGroupId();
                        if (!TextUtils.isEmpty(AllGroupId)) group.put("ids", AllGroupId);
                        else group.put("ids", "");
                        param.put("group", group);

                        lastUpdatedTimeHunt = misc.getLastUpdatedTimeHunt();
                        hunt = new JSONObject();
                        hunt.put("updated", "0");
                        AllHuntId = misc.getAllHuntId();
                        if (!TextUtils.isEmpty(AllHuntId)) hunt.put("ids", AllHuntId);
                        else hunt.put("ids", "");
                        param.put("hunt", hunt);

                        // agenda is sent as a plain boolean rather than a section object, and only
                        // this case requests it.
                        param.put("agenda", true);

                        color = new JSONObject();
                        if (TextUtils.isEmpty(misc.getAllColorId())) color.put("reload", 1);
                        else color.put("reload", 0);
                        param.put("color", color);

                        address = new JSONObject();
                        if (TextUtils.isEmpty(misc.getAllAddressId())) address.put("reload", 1);
                        else address.put("reload", 0);
                        param.put("address", address);

                        lastUpdatedTimeFavorite = misc.getLastUpdatedTimeFavorite();
                        favorites = new JSONObject();
                        favorites.put("updated", "0");
                        AllFavoriteId = misc.getAllFavoriteId();
                        if (!TextUtils.isEmpty(AllFavoriteId)) favorites.put("ids", AllFavoriteId);
                        else favorites.put("ids", "");
                        param.put("favorite", favorites);

                        JSONObject breed = new JSONObject();
                        breed.put("reload", 1);
                        param.put("breed", breed);

                        JSONObject type = new JSONObject();
                        type.put("reload", 1);
                        param.put("type", type);

                        JSONObject brand = new JSONObject();
                        brand.put("reload", 1);
                        param.put("brand", brand);

                        JSONObject calibre = new JSONObject();
                        calibre.put("reload", 1);
                        param.put("calibre", calibre);

                        break;

                    // Requests only the four reference lists, each with reload 1.
                    case PROFILE_DATA:

                        breed = new JSONObject();
                        breed.put("reload", 1);
                        param.put("breed", breed);

                        type = new JSONObject();
                        type.put("reload", 1);
                        param.put("type", type);

                        brand = new JSONObject();
                        brand.put("reload", 1);
                        param.put("brand", brand);

                        calibre = new JSONObject();
                        calibre.put("reload", 1);
                        param.put("calibre", calibre);

                        break;
                }

                // Sent with PUT like the full sync. The reply is handled the same way apart from
                // the bundled-data seeding, the agendas block and the absence of progress updates.
                response = BaseWebService.getInstance(120).put(GET_WITHOUT_PUBLIC, param.toString());

                if (response.code == HttpURLConnection.HTTP_OK) {

                    boolean bool = true;

                    JSONObject jsonObject = new JSONObject(response.content);
                    if (jsonObject.has("versions")) {
                        JSONArray versionsV = jsonObject.getJSONArray("versions");
                        if (versionsV != null && versionsV.length() > 0) {
                            for (int i = 0; i < versionsV.length(); i++) {
                                JSONObject jsonObjectVersion = versionsV.getJSONObject(i);

                                if (jsonObjectVersion.has("sqlite")) {
                                    JSONArray versionsSqL = jsonObjectVersion.getJSONArray("sqlite");
                                    if (versionsSqL != null && versionsSqL.length() > 0)
                                        bool = misc.upgradeDB(versionsSqL, jsonObjectVersion.getString("version"));
                                }
                            }
                        }
                    }

                    // Uses the same upgrade gate as getAllSqlite: data is written only when the
                    // last upgradeDB result was true or no upgrade ran.
                    if (jsonObject.has("sqlite") && bool) {
                        JSONObject jsonObjectS = jsonObject.getJSONObject("sqlite");

                        if (jsonObjectS.has("publications")) {
                            // The seeding check runs whenever the reply has a publications key,
                            // even if its array turns out to be empty.
                            long time = misc.getLastUpdatedTimePublication();
                            // Empty local cache: seed it from the bundled database first
                            if (time == 0) {
                                importEmbeddedDb(context, misc);
                            }
                            // Server publications are written after any bundled ones.
                            JSONArray jsonArray = jsonObjectS.getJSONArray("publications");
                            if (jsonArray != null && jsonArray.length() > 0)
                                misc.updateAllPublicationsOnMap(jsonArray, false);
                        }

                        if (jsonObjectS.has("count_publications")) pubCount = jsonObjectS.getInt("count_publications");

                        if (jsonObjectS.has("shapes")) {
                            JSONArray jsonArray = jsonObjectS.getJSONArray("shapes");
                            if (jsonArray != null && jsonArray.length() > 0)
                                misc.updateAllShapeOnMap(jsonArray, false);
                        }

                        if (jsonObjectS.has("count_shapes")) shapeCount = jsonObjectS.getInt("count_shapes");

                        if (jsonObjectS.has("distributors")) {
                            JSONArray jsonArray = jsonObjectS.getJSONArray("distributors");
                            if (jsonArray != null && jsonArray.length() > 0)
                                misc.updateAllDistributors(jsonArray, false);
                        }

                        if (jsonObjectS.has("groups")) {
                            JSONArray jsonArray = jsonObjectS.getJSONArray("groups");
                            if (jsonArray != null && jsonArray.length() > 0) misc.updateAllGroup(jsonArray);
                        }

                        if (jsonObjectS.has("hunts")) {
                            JSONArray jsonArray = jsonObjectS.getJSONArray("hunts");
                            if (jsonArray != null && jsonArray.length() > 0) misc.updateAllHunt(jsonArray);
                        }

                        // Agendas are written only here, matching the agenda flag that SMALL_DATA
                        // sends.
                        if (jsonObjectS.has("agendas")) {
                            JSONArray jsonArray = jsonObjectS.getJSONArray("agendas");
                            if (jsonArray != null && jsonArray.length() > 0) misc.updateAllAgenda(jsonArray);
                        }

                        if (jsonObjectS.has("addresss")) {
                            JSONArray jsonArray = jsonObjectS.getJSONArray("addresss");
                            if (jsonArray != null && jsonArray.length() > 0) misc.updateAllAddress(jsonArray);
                        }

                        if (jsonObjectS.has("favorites")) {
                            JSONArray jsonArray = jsonObjectS.getJSONArray("favorites");
                            if (jsonArray != null && jsonArray.length() > 0) misc.updateAllFavorite(jsonArray);
                        }

                        if (jsonObjectS.has("colors")) {
                            JSONArray jsonArray = jsonObjectS.getJSONArray("colors");
                            if (jsonArray != null && jsonArray.length() > 0) misc.updateAllColor(jsonArray);
                        }

                        if (jsonObjectS.has("breeds")) {
                            JSONArray jsonArray = jsonObjectS.getJSONArray("breeds");
                            if (jsonArray != null && jsonArray.length() > 0) misc.updateAllBreed(jsonArray);
                        }

                        if (jsonObjectS.has("types")) {
                            JSONArray jsonArray = jsonObjectS.getJSONArray("types");
                            if (jsonArray != null && jsonArray.length() > 0) misc.updateAllDogType(jsonArray);
                        }

                        if (jsonObjectS.has("brands")) {
                            JSONArray jsonArray = jsonObjectS.getJSONArray("brands");
                            if (jsonArray != null && jsonArray.length() > 0) misc.updateAllBrand(jsonArray);
                        }

                        if (jsonObjectS.has("calibres")) {
                            JSONArray jsonArray = jsonObjectS.getJSONArray("calibres");
                            if (jsonArray != null && jsonArray.length() > 0) misc.updateAllCalibre(jsonArray);
                        }

                    }
                }
            } else {
                // As in getNumberPubsToSync, the code stays 400 and this text reaches onFailed.
                response.content = context.getString(R.string.no_internet);
            }

        } catch (Exception e) {
            // An exception is printed and leaves response as it stood, so the run's outcome
            // follows the last stored code.
            e.printStackTrace();
        }

    }

    /**
     * Loads the bundled R.raw.db text, puts the current user id in place of PLACE_HOLDER_USER_ID,
     * parses the result as a JSON array and writes it as publications. It returns true only when a
     * non-empty array was written, and false on empty text, an empty array or any exception.
     */
    private boolean importEmbeddedDb(Context context, CommonCacheDB misc) {
        try {
            System.out.println("importEmbeddedDb");
            String str = Utils.loadJsonFromResource(context, R.raw.db);
            if (!TextUtils.isEmpty(str)) {
                // replaceAll reads the marker as a regular expression. The marker holds only
                // letters, digits and hyphens, and each of these matches itself there.
                str = str.replaceAll(PLACE_HOLDER_USER_ID, PreferenceManager.getUserId(context));
                JSONArray jsonArray = new JSONArray(str);
                if (jsonArray.length() > 0) {
                    misc.updateAllPublicationsOnMap(jsonArray, false);
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Plain listener: onCompleted receives pubCount and shapeCount in its nb and total parameters,
     * and onFailed receives response.content.
     */
    public interface GetDataListener {
        public void onCompleted(int nb, int total);

        public void onFailed(String content);
    }

    /**
     * Progress listener: onProgressed runs on the main thread once per section written by
     * getAllSqlite, followed by one final callback that works as in GetDataListener.
     */
    public interface GetDataListenerProgress {
        public void onProgressed();

        public void onCompleted(int nb, int total);

        public void onFailed(String content);
    }

    /**
     * Dashboard listener: onCompleted gets the nb and total read by getNumberPubsToSync, or 0 and
     * 0 when that job did not run or its reply lacked them.
     */
    public interface GetDataListenerDashboard {
        public void onCompleted(int nb, int total);

        public void onFailed(String content);
    }

}
