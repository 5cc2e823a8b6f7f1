/*
 * Exercises favourite addresses and favourite publications in the settings, reached through
 * Screens' shared helpers. Both tests seed the PUT to v2/user/sqliteex2 with SQL statements that
 * the app applies to its local tables, so the lists start with one known row. A new address is
 * made by touching the map, naming the place and sending it with the geocoder's address. A
 * favourite publication is deleted by its row's button, a confirmation, and a DELETE to the
 * server.
 */
package fr.elnobex.naturapass.settings;

import static fr.elnobex.naturapass.settings.Screens.click;
import static fr.elnobex.naturapass.settings.Screens.confirm;
import static fr.elnobex.naturapass.settings.Screens.context;
import static fr.elnobex.naturapass.settings.Screens.idle;
import static fr.elnobex.naturapass.settings.Screens.shown;
import static org.junit.Assert.assertEquals;

import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.MainActivity;
import fr.elnobex.naturapass.fragments.parametres.ParamAddAddressFragment;
import fr.elnobex.naturapass.fragments.parametres.ParamAdressFragment;
import fr.elnobex.naturapass.fragments.parametres.ParamCarteAddressFragment;
import fr.elnobex.naturapass.fragments.parametres.ParamFavoritePubFragment;
import fr.elnobex.naturapass.testing.StubServerRule;
import fr.elnobex.naturapass.testing.Waits;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Favourite addresses (a place touched on a map, then named) and favourite publications. */
@RunWith(RobolectricTestRunner.class)
public class AddressesTest {

    /**
     * Seeds the sync, address, geocode and delete answers each test needs.
     */
    @Rule
    public StubServerRule stub = new StubServerRule();

    /**
     * Opens the address settings, then entry 0 for addresses or entry 1 for favourite
     * publications; performItemClick takes a null view and the position twice.
     */
    private MainActivity openAddressesEntry(int entry) {
        MainActivity activity = Screens.openSettings();
        click(activity, R.id.btn_param_address);
        ((ListView) activity.findViewById(R.id.lst_setting)).performItemClick(null, entry, entry);
        idle();
        return activity;
    }

    /**
     * Builds a fresh row view from the adapter, so the title shown reflects the adapter's data.
     */
    private static String title(ListView list, int position) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.title)).getText().toString();
    }

    @Test
    public void aPlaceTouchedOnTheMapAndNamedBecomesAFavouriteAddress() throws Exception {
        // The sync answer's addresss key holds one INSERT, so "Maison" for user 7 is listed before
        // any addition.
        stub.server().seed("PUT", "v2/user/sqliteex2", 200, "{\"sqlite\": {\"addresss\": [\"INSERT INTO tb_favorite_address"
                + " (c_id, c_user_id, c_title, c_favorite, c_address, c_lat, c_lon) VALUES (3, 7, 'Maison', '0', '1 rue des Pins', 45.1, 5.7)\"]}}");
        // The server's answer to the new address; the request body is checked apart from it.
        stub.server().seed("POST", "v1/users/addresses", 200, "{\"address\": {\"id\": 4, \"title\": \"Cabane\","
                + " \"latitude\": \"45.25\", \"longitude\": \"5.75\", \"address\": \"\"}}");
        // The geocode answer for the touched point supplies the address text sent with the new
        // one.
        stub.server().seed("GET", "maps/api/geocode/json?latlng=45.25,5.75", 200, "{\"results\": [{\"formatted_address\": \"Col de Porte, 38700 Sarcenas, France\"}]}");
        MainActivity activity = openAddressesEntry(0);
        shown(activity, ParamAdressFragment.class);
        ListView addresses = activity.findViewById(R.id.lst_address_favoris);
        // The list fills after the sync, so its count is awaited.
        Waits.until("the addresses kept", () -> addresses.getAdapter().getCount() == 1, 5000);
        assertEquals("Maison", title(addresses, 0));

        click(activity, R.id.btn_add_new_address);
        ParamCarteAddressFragment carte = shown(activity, ParamCarteAddressFragment.class);
        ((SupportMapFragment) carte.getChildFragmentManager().findFragmentById(R.id.map_container))
                .getMapAsync(map -> map.click(new LatLng(45.25, 5.75)));
        // Idling lets the map click move on to the naming screen.
        idle();
        shown(activity, ParamAddAddressFragment.class);
        click(activity, R.id.btn_suivant);
        // Next with an empty name shows a toast and keeps the naming screen.
        assertEquals(context().getString(R.string.carte_address_not_empty), ShadowToast.getTextOfLatestToast());
        ((EditText) activity.findViewById(R.id.edit_address)).setText("Cabane");
        click(activity, R.id.btn_suivant);

        Waits.until("the address sent", () -> stub.server().count("POST", "v1/users/addresses") == 1, 5000);
        // Latitude and longitude are sent as strings, e.g. "45.25", inside the address object.
        JSONObject sent = new JSONObject(stub.server().last("POST", "v1/users/addresses").body).getJSONObject("address");
        assertEquals("Cabane", sent.getString("title"));
        assertEquals("45.25", sent.getString("latitude"));
        assertEquals("5.75", sent.getString("longitude"));
        // The address field is the geocoder's formatted_address for the point.
        assertEquals("Col de Porte, 38700 Sarcenas, France", sent.getString("address"));
        shown(activity, ParamAdressFragment.class);
        ListView shownAgain = activity.findViewById(R.id.lst_address_favoris);
        Waits.until("the new address listed", () -> shownAgain.getAdapter().getCount() == 2, 5000);
        // The new address comes after "Maison", at position 1.
        assertEquals("Cabane", title(shownAgain, 1));
    }

    @Test
    public void aFavouritePublicationIsListedAndDeleted() throws Exception {
        // the server's schema step adds the column the favourites are read with
        stub.server().seed("PUT", "v2/user/sqliteex2", 200, "{\"versions\": [{\"version\": \"4\","
                + " \"sqlite\": [\"ALTER TABLE tb_favorite ADD COLUMN c_shareusers TEXT\"]}],"
                + " \"sqlite\": {\"favorites\": [\"INSERT INTO tb_favorite (c_id, c_user_id, c_name) VALUES (8, 7, 'Brocard au gagnage')\"]}}");
        // The DELETE path carries c_id 8 from the inserted favourite.
        stub.server().seed("DELETE", "v2/publications/8/favorite", 200, "{}");
        MainActivity activity = openAddressesEntry(1);
        shown(activity, ParamFavoritePubFragment.class);
        ListView favourites = activity.findViewById(R.id.lst_pub_favoris);
        Waits.until("the favourites kept", () -> favourites.getAdapter().getCount() == 1, 5000);
        assertEquals("Brocard au gagnage", title(favourites, 0));

        // The delete button is clicked on a freshly built row, and confirm() then accepts the
        // dialog.
        favourites.getAdapter().getView(0, null, favourites).findViewById(R.id.rl_delete).performClick();
        confirm();
        Waits.until("the favourite deleted", () -> favourites.getAdapter().getCount() == 0, 5000);
        // The row is gone from the list and exactly one DELETE reached the server.
        assertEquals(1, stub.server().count("DELETE", "v2/publications/8/favorite"));
    }
}
