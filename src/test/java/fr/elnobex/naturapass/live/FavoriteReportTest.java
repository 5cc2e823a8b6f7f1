/*
 * Prepares categories, hunt, place and a colour, then lets the server's sqlite sync insert one
 * favourite, and reports from it through the report type, favourites list and favourite detail
 * screens. The report sent is compared with that favourite: its card values as attachments, its
 * category, legend, colour, sharing, hunt and shared user.
 */
package fr.elnobex.naturapass.live;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.database.CommonCacheDB;
import fr.elnobex.naturapass.fragments.chasses.livecarte.SelectReportTypeFragment;
import fr.elnobex.naturapass.fragments.chasses.livecarte.UtiliserUnFavoriLevel2Fragment;
import fr.elnobex.naturapass.fragments.chasses.livecarte.UtiliserUnFavorisFragment;
import fr.elnobex.naturapass.testing.Waits;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Reporting from a favourite: the report the server gets is the favourite the server holds. */
@RunWith(RobolectricTestRunner.class)
public class FavoriteReportTest extends LiveTest {

    @Test
    public void aFavouriteFillsTheReport() throws Exception {
        ReportTest.categoriesHuntAndPlace(this);
        // Adds the colour row whose id 3 is the favourite's c_color.
        CommonCacheDB.getInstance().updateAllColor(new JSONArray().put("INSERT INTO tb_color (c_id, c_name, c_color) VALUES (3, 'Rouge', 'FF0000')"));
        // The versioned ALTER adds c_shareusers before the favourite insert fills that column.
        server.seed("PUT", "v2/user/sqliteex2", 200, "{\"versions\": [{\"version\": \"4\", \"sqlite\": [\"ALTER TABLE tb_favorite ADD COLUMN c_shareusers TEXT\"]}],"
                + " \"sqlite\": {\"favorites\": [\"INSERT INTO tb_favorite (c_id, c_user_id, c_name, c_legend, c_color,"
                + " c_category, c_sharing, c_groups, c_hunts, c_tree, c_card, c_animal, c_specific, c_attchments, c_default, c_shareusers) VALUES (8, 7,"
                + " 'Sanglier vu', 'Compagnie', 3, 135, 1, '', '[12]', 'Animaux/Animal vu/Sanglier', 1, 0, 0,"
                + " '[{\\\"label\\\": \\\"Nombre\\\", \\\"value\\\": \\\"4\\\"}, {\\\"label\\\": \\\"Sexe\\\", \\\"values\\\": [\\\"Femelle\\\"]}]', 0, '[5_Luc Petit]')\"]}}");
        // The POST is answered so that sending the report completes.
        server.seed("POST", "publications", 200, "{}");

        openLive();
        tap(R.id.btn_live_report);
        waitFor(SelectReportTypeFragment.class);
        tap(R.id.btn_use_favorite);
        UtiliserUnFavorisFragment favourites = waitFor(UtiliserUnFavorisFragment.class);
        ListView list = favourites.getView().findViewById(R.id.lst_address_favoris);
        // Exactly one row, the favourite inserted by the sync.
        Waits.until("the favourites", () -> list.getAdapter().getCount() == 1, 10000);
        // An item click at position 0 with id 0 opens that favourite's detail.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        waitFor(UtiliserUnFavoriLevel2Fragment.class);
        tap(R.id.btn_enregister);
        JSONObject sent = sendReport();
        // Attachments are listed by label id; labels without a favourite value are sent as empty
        // strings.
        assertEquals("{\"attachments\":[{\"label\":11,\"value\":4},{\"label\":12,\"value\":122},{\"label\":13,\"value\":\"\"},{\"label\":14,\"value\":\"\"},{\"label\":15,\"value\":\"\"}],\"category\":135,\"specific\":0}",
                sent.getJSONObject("observation").toString());
        // Joins legend, colour id, share, hunt and the user id taken from c_shareusers into one
        // string to compare.
        assertEquals("Compagnie 3 1 12 5", sent.getString("legend") + " " + sent.getString("publicationcolor") + " "
                + sent.getJSONObject("sharing").getString("share") + " " + sent.getString("hunts") + " " + sent.getString("users"));
    }
}
