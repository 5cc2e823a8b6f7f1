/*
 * Gathers the bulk cache operations in one place. Each method forwards its arguments unchanged to
 * a CacheDatabaseProvider owned by the single instance and returns the provider's result as is.
 * Methods are grouped by the table their comments name: publications, shapes, database upgrade,
 * distributors, groups, hunts, addresses, favorites, colors, the profile lists and agenda. Nothing
 * here catches exceptions or holds state beyond the provider, so ordering and error handling are
 * whatever the provider does.
 */
package fr.elnobex.naturapass.database;

import android.net.Uri;

import fr.jaldalia.providers.CacheDatabaseProvider;

import org.json.JSONArray;

public class CommonCacheDB {

    private Uri uri = Uri.parse("content://fr.elnobex.naturapass.cache.database/tb_shape");

    private static CommonCacheDB commonDB;

    private CacheDatabaseProvider provider;

    private CommonCacheDB() {
        provider = new CacheDatabaseProvider();
    }

    /**
     * Creates the instance and its provider on the first call and returns the same object
     * afterwards.
     */
    public static CommonCacheDB getInstance() {
        if (commonDB == null) {
            commonDB = new CommonCacheDB();
        }
        return commonDB;
    }

    /*********************************************************
     * TABLE : TB_POST
     *******************************************/
    public boolean updateAllPublicationsOnMap(JSONArray list, boolean b) {
        // The JSON array and the boolean are passed through untouched, and the provider decides
        // what the boolean selects.
        return provider.updateAllPublicationsOnMap(list, b);
    }

    public void deleteAllPublicationOnMap() {
        // Returns nothing, so callers get no count or status for the removal.
        provider.deleteAllPublicationOnMap();
    }

    public int getLastPostId() {
        return provider.getLastPostId();
    }

    public long getLastUpdatedTimePublication() {
        return provider.getLastUpdatedTimePublication();
    }

    public String getAllPublicationId() {
        return provider.getAllPublicationId();
    }

    /*********************************************************
     * TABLE : TB_SHAPE
     ******************************************/
    public boolean updateAllShapeOnMap(JSONArray list, boolean b) {
        // Same pass-through shape as the publication update: the list and the boolean go straight
        // to the provider's shape method.
        return provider.updateAllShapeOnMap(list, b);
    }

    public long getLastUpdatedTimeShape() {
        return provider.getLastUpdatedTimeShape();
    }

    public String getAllShapeId() {
        return provider.getAllShapeId();
    }

    /*******************************************************
     * TABLE : UPGRADEDB
     *****************************************/
    public boolean upgradeDB(JSONArray list, String tablename) {
        // The only method here that hands the provider a table name along with the list.
        return provider.upgradeDB(list, tablename);
    }

    public String getLastVersion() {
        // Returns the provider's version string as is; this class does not parse or compare it.
        return provider.getLastVersion();
    }

    /*******************************************************
     * TABLE : DISTRIBUTOR
     *****************************************/
    public boolean updateAllDistributors(JSONArray list, boolean b) {
        return provider.updateAllDistributors(list, b);
    }

    public long getLastUpdatedTimeDistributor() {
        return provider.getLastUpdatedTimeDistributor();
    }

    public void deleteAllDistributors() {
        // Clears through the provider and reports nothing back.
        provider.deleteAllDistributors();
    }

    /*******************************************************
     * TABLE : GROUP
     *****************************************/
    public long getLastUpdatedTimeGroup() {
        return provider.getLastUpdatedTimeGroup();
    }

    public String getAllGroupId() {
        return provider.getAllGroupId();
    }

    public boolean updateAllGroup(JSONArray list) {
        // Unlike the publication, shape and distributor updates, the group, hunt, address,
        // favorite, color and agenda updates take only the list, with no boolean.
        return provider.updateAllGroup(list);
    }

    /*******************************************************
     * TABLE : HUNT
     *****************************************/

    public long getLastUpdatedTimeHunt() {
        return provider.getLastUpdatedTimeHunt();
    }

    public String getAllHuntId() {
        return provider.getAllHuntId();
    }

    public boolean updateAllHunt(JSONArray list) {
        return provider.updateAllHunt(list);
    }

    /*******************************************************
     * TABLE : ADDRESS
     *****************************************/

    public String getAllAddressId() {
        // The address group has no last-updated getter here, only the id list and the update.
        return provider.getAllAddressId();
    }

    public boolean updateAllAddress(JSONArray list) {
        return provider.updateAllAddress(list);
    }

    /*******************************************************
     * TABLE : FAVORITE
     *****************************************/
    public long getLastUpdatedTimeFavorite() {
        return provider.getLastUpdatedTimeFavorite();
    }

    public String getAllFavoriteId() {
        return provider.getAllFavoriteId();
    }

    public boolean updateAllFavorite(JSONArray list) {
        return provider.updateAllFavorite(list);
    }

    /*******************************************************
     * TABLE : COLORS
     *****************************************/

    public String getAllColorId() {
        // Color ids come from this provider call, while ColorDB reads single color rows through
        // its own provider instance.
        return provider.getAllColorId();
    }

    public boolean updateAllColor(JSONArray list) {
        return provider.updateAllColor(list);
    }

    /*******************************************************
     * TABLE : BREED DOG
     *****************************************/

    public boolean updateAllBreed(JSONArray list) {
        // Breed, dog type, brand and calibre lists all go to the same provider method with only
        // the list passed, so any choice of destination table has to come from the list contents
        // or from the provider itself.
        return provider.updateAllProfileData(list);
    }

    /*******************************************************
     * TABLE : DOG TYPE
     *****************************************/

    public boolean updateAllDogType(JSONArray list) {
        // Identical call to the breed update; the two methods differ only in name.
        return provider.updateAllProfileData(list);
    }

     /*******************************************************
     * TABLE : BRAND
     *****************************************/

    public boolean updateAllBrand(JSONArray list) {
        // Same shared profile-data call as the breed and dog type updates.
        return provider.updateAllProfileData(list);
    }

     /*******************************************************
     * TABLE : CALIBRE
     *****************************************/

    public boolean updateAllCalibre(JSONArray list) {
       // Same shared profile-data call as the breed and dog type updates.
       return provider.updateAllProfileData(list);
    }

    /*******************************************************
     * TABLE : AGENDA
     *****************************************/

    public boolean updateAllAgenda(JSONArray list) {
        // Agenda rows use their own provider method rather than the shared profile-data one.
        return provider.updateAllAgenda(list);
    }


}
