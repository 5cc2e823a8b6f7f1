/*
 * Checks the map tile cache by fetching tiles through CacheTileProviderFactory from a stub server
 * and counting the requests that reach it. The first test shows a stored tile is served again
 * without a request, even after the server's bytes change, and that the key runs the layer, zoom,
 * row and column together. The second shows that a failed fetch returns null, stores nothing, and
 * so does not stop a later fetch.
 */
package fr.elnobex.naturapass.map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.preference.PreferenceManager;

import fr.elnobex.naturapass.fragments.carte.CacheTileProviderFactory;
import fr.elnobex.naturapass.testing.StubServerRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The map tiles' cache (CacheTileProviderFactory): its key and how long a tile is kept.
 */
@RunWith(RobolectricTestRunner.class)
public class TileCacheTest {

    /**
     * Path prefix of every tile request; "*" is added where a seed must match any tile query under
     * it.
     */
    private static final String TILES = "YOUR_IGN_API_KEY/geoportail/wmts";

    @Rule
    public StubServerRule stub = new StubServerRule();

    /**
     * The cache writes to this application's default SharedPreferences, which the second test
     * reads directly.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void aTileIsKeptForeverUnderItsLayerZoomRowAndColumnJoinedTogether() {
        // The wildcard seed answers any tile under the prefix with the single byte 7.
        stub.server().seedBytes("GET", TILES + "*", "image/png", new byte[]{7});
        CacheTileProviderFactory parcels = new CacheTileProviderFactory("parc", context);
        // The arguments run (column, row, zoom), so (4, 23, 1) gives "tileparc1234", the key built
        // from "tile", the layer, zoom 1, row 23 and column 4.
        assertArrayEquals(new byte[]{7}, parcels.getTile(4, 23, 1).data);

        // a newer tile on the server is never asked for: nothing expires
        stub.server().seedBytes("GET", TILES + "*", "image/png", new byte[]{8});
        assertArrayEquals(new byte[]{7}, parcels.getTile(4, 23, 1).data);
        // zoom 12, row 3, column 4 joins to the same key as zoom 1, row 23: "tileparc1234"
        assertArrayEquals(new byte[]{7}, parcels.getTile(4, 3, 12).data);
        // Three reads, one request: the second and third were served from the stored entry.
        assertEquals(1, stub.server().count("GET", TILES));

        // another layer keeps its own tiles
        assertArrayEquals(new byte[]{8}, new CacheTileProviderFactory("geo", context).getTile(4, 23, 1).data);
        // The "geo" layer's key, "tilegeo1234", has no entry, so this read reaches the server and
        // gets the newer byte 8.
        assertEquals(2, stub.server().count("GET", TILES));
    }

    @Test
    public void aTileTheServerDoesNotSendIsNeitherShownNorKept() {
        CacheTileProviderFactory map = new CacheTileProviderFactory("geo", context);
        // No tile response is seeded yet, so the fetch fails and getTile returns null rather than
        // an empty tile.
        assertNull(map.getTile(4, 23, 1));
        // The failure left no entry under this tile's key.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(context).contains("tilegeo1234"));

        // Because the failed read stored nothing, this retry reaches the server; a JPEG is
        // accepted as well as a PNG.
        stub.server().seedBytes("GET", TILES + "*", "image/jpeg", new byte[]{9});
        assertArrayEquals(new byte[]{9}, map.getTile(4, 23, 1).data);
    }
}
