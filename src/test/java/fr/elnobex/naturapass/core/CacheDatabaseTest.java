/*
 * Runs SQL statements through CommonCacheDB into a fresh cache database and reads the rows back
 * through CommonCacheDB and ColorDB. Colors are written as raw INSERT statements in a JSONArray,
 * then read by id. Publications on the map are read only for the user id stored in
 * PreferenceManager, so changing that id changes what the same rows answer.
 */
package fr.elnobex.naturapass.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import fr.elnobex.naturapass.bean.ColorItem;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.database.CacheDatabaseHelper;
import fr.elnobex.naturapass.database.ColorDB;
import fr.elnobex.naturapass.database.CommonCacheDB;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The cache database through CacheDatabaseProvider, as the database/*DB classes use it.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheDatabaseTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void freshDatabase() {
        // Clears the helper singleton before each test so the cache starts empty, as the first
        // assertion of the color test expects.
        CacheDatabaseHelper.instance = null;
    }

    @Test
    public void colorsSentAsStatementsAreReadBackByColorDB() throws Exception {
        CommonCacheDB cache = CommonCacheDB.getInstance();
        // With no colors stored, the ids read as an empty string, not null.
        assertEquals("", cache.getAllColorId());

        // Each array element is one SQL statement, and the call answers true for this one.
        assertTrue(cache.updateAllColor(new JSONArray()
                .put("INSERT INTO tb_color (c_id, c_name, c_color) VALUES (3, 'Rouge', 'FF0000')")));

        ColorItem color = ColorDB.getInstance().get(3);
        assertEquals("Rouge", color.name);
        assertEquals("FF0000", color.color);
        // Ids come back as one string, and with a single color that is just "3".
        assertEquals("3", cache.getAllColorId());
        ColorDB.getInstance().delete();
        // After delete, the same id reads as null.
        assertNull(ColorDB.getInstance().get(3));
    }

    @Test
    public void publicationsOnTheMapBelongToTheSignedInUser() throws Exception {
        CommonCacheDB cache = CommonCacheDB.getInstance();
        PreferenceManager.setUserId("7", context);
        cache.updateAllPublicationsOnMap(new JSONArray()
                .put("INSERT INTO tb_carte (c_id, c_user_id, c_updated) VALUES (5, 7, 1000)")
                .put("INSERT INTO tb_carte (c_id, c_user_id, c_updated) VALUES (6, 7, 2000)"), false);

        // Both rows belong to user 7: the last post id is the highest c_id, 6, and the last
        // updated time the highest c_updated, 2000.
        assertEquals(6, cache.getLastPostId());
        assertEquals(2000, cache.getLastUpdatedTimePublication());

        // The rows are the same but the signed-in user is now 8, who gets no ids and a time of 0,
        // so these reads filter on the stored user id.
        PreferenceManager.setUserId("8", context);
        assertEquals("", cache.getAllPublicationId());
        assertEquals(0, cache.getLastUpdatedTimePublication());
    }
}
