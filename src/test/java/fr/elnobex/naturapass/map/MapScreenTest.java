/*
 * Exercises the map screen of MainActivity under Robolectric against answers seeded in the stub
 * server: markers, polygons, the filter dialogs, shape drawing and sharing, favourite places,
 * weather, wind, address search, map types and the camera view. openMap opens the map through the
 * side menu, and currentMap looks up the MapFragment by tag and waits for its GoogleMap, storing
 * both in fields the later helpers read; it is called again whenever another map screen may be on
 * top. Markers are told apart by their snippets, such as "photo|5", and the main looper is
 * advanced by hand, often in 100 ms steps, so that delayed map work runs. Further helpers find the
 * last shown dialog of a type, the visible texts of a screen, and a list by one of its items.
 */
package fr.elnobex.naturapass.map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileProvider;
import com.kyleduo.switchbutton.SwitchButton;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.MainActivity;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.common.PreferenceUtils;
import fr.elnobex.naturapass.database.CacheDatabaseHelper;
import fr.elnobex.naturapass.dialogs.FilterDialogFragment;
import fr.elnobex.naturapass.dialogs.FilterQuandDialogFragment;
import fr.elnobex.naturapass.dialogs.FilterQuiDialogFragment;
import fr.elnobex.naturapass.dialogs.FilterSearchDialogFragment;
import fr.elnobex.naturapass.dialogs.MapTypeDialog;
import fr.elnobex.naturapass.dialogs.MeteoDialog;
import fr.elnobex.naturapass.dialogs.SearchAddressDialog;
import fr.elnobex.naturapass.dialogs.VentDialog;
import fr.elnobex.naturapass.fragments.carte.MapFragment;
import fr.elnobex.naturapass.fragments.carte.SelectColorDialog;
import fr.elnobex.naturapass.fragments.carte.ShareShapeDialog;
import fr.elnobex.naturapass.fragments.carte.livecamera.ARView;
import fr.elnobex.naturapass.testing.Categories;
import fr.elnobex.naturapass.testing.StubServerRule;
import fr.elnobex.naturapass.testing.Waits;
import fr.jaldalia.widget.PlaceAutoCompleteTextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The map, opened from the side menu, on what the stub server holds.
 */
@RunWith(RobolectricTestRunner.class)
public class MapScreenTest {

    @Rule
    public StubServerRule stub = new StubServerRule();

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Set by openMap and currentMap; every helper that reads them needs openMap first.
     */
    private MainActivity activity;
    private MapFragment fragment;
    private GoogleMap map;
    /**
     * Set only by openMapWithCamera, and used by cameraLabels to send sensor events.
     */
    private SensorManager sensors;
    private Sensor gravity;
    private Sensor compass;

    @Before
    public void signedIn() throws Exception {
        // Clears the shared cache helper so each test starts from an empty cache.
        CacheDatabaseHelper.instance = null;
        PreferenceManager.setSessionID("s3ss10n", context);
        PreferenceManager.setUserId("7", context);
        // Seeds the stub with the answers in map/refresh_map.json, which the map asks for when it
        // opens.
        stub.server().seedJson("map/refresh_map.json");
    }

    private void openMap() {
        activity = Robolectric.setupActivity(MainActivity.class);
        ListView menu = activity.findViewById(R.id.left_drawer);
        // Position and id are both MENU_CARTE; no row view is needed for the click.
        menu.performItemClick(null, MainActivity.MENU_CARTE, MainActivity.MENU_CARTE);
        currentMap();
    }

    /** The map screen on top, and its map once ready. */
    private void currentMap() {
        // Runs the pending fragment transaction so the fragment can be found by its tag.
        idle();
        fragment = (MapFragment) activity.getSupportFragmentManager().findFragmentByTag("MapFragment");
        // One-element array because the lambda cannot assign a local variable.
        GoogleMap[] ready = new GoogleMap[1];
        ((SupportMapFragment) fragment.getChildFragmentManager().findFragmentById(R.id.mapFragment)).getMapAsync(m -> ready[0] = m);
        Waits.until("the map", () -> ready[0] != null, 5000);
        map = ready[0];
    }

    private List<String> snippets() {
        List<String> snippets = new ArrayList<>();
        // Markers without a snippet are left out, so only identified markers are compared.
        for (Marker marker : map.getMarkers())
            if (marker.getSnippet() != null)
                snippets.add(marker.getSnippet());
        return snippets;
    }

    private Marker marker(String snippet) {
        // First marker with exactly this snippet, or null if none.
        for (Marker marker : map.getMarkers())
            if (snippet.equals(marker.getSnippet()))
                return marker;
        return null;
    }

    private void waitForMarkers(String what, String... snippets) {
        Waits.until(what, () -> {
            // Each poll advances the clock 100 ms so posted map work runs between checks.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return snippets().containsAll(Arrays.asList(snippets));
        }, 10000);
    }

    @Test
    public void theMapShowsThePublicationsShapesAndDistributorsAroundAndTheSearchFilterNarrowsThem() {
        openMap();
        waitForMarkers("the markers", "photo|5", "message|6", "shape|21", "distributor|31|distributor");

        // The sqliteex2 request is sent exactly once when the map opens.
        assertEquals(1, stub.server().count("PUT", "v2/user/sqliteex2"));
        assertTrue("the far publication stays off", !snippets().contains("photo|9"));
        assertEquals(1, map.getPolygons().size());
        // The single polygon is the seeded shape, with its three points.
        assertEquals(3, map.getPolygons().get(0).getPoints().size());
        assertEquals(48.8589, marker("photo|5").getPosition().latitude, 1e-9);
        assertEquals(2.34706, marker("photo|5").getPosition().longitude, 1e-9);

        // "Mon Filtre", the custom filters, with a word
        fragment.showFilterDialogFragment();
        idle();
        android.app.Dialog filters = ShadowDialog.getLatestDialog();
        ((EditText) filters.findViewById(R.id.search_text)).setText("mirador");
        filters.findViewById(R.id.btn_valider).performClick();
        Waits.until("the filtered markers", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return snippets().contains("message|6") && !snippets().contains("photo|5");
        }, 10000);
        // The filter summary names the keyword section.
        assertEquals("MOTS-CLES", ((TextView) view(R.id.filter_detail)).getText().toString());

        // zoomed inside the shape, which then holds the whole view, and the map reloaded there
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(48.85885, 2.3470), 21));
        // Three seconds let the work waiting on the camera move run before the reload is asked
        // for.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        view(R.id.rl_reload).performClick();
        // The reload asks for confirmation; its positive button goes ahead.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Waits.until("the map reloaded", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return !snippets().contains("message|6"); // now out of the view
        }, 10000);
        waitForMarkers("the shape around the view", "shape|21");
        // Still one polygon, so the reload drew the shape again without a duplicate.
        assertEquals(1, map.getPolygons().size());
    }

    @Test
    public void aPublicationLeftOfflineOnTheWallShowsOnTheMapAtItsPlace() {
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo connected = connectivity.getActiveNetworkInfo();
        // Offline before the activity starts, so the publication is queued instead of sent.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        activity = Robolectric.setupActivity(MainActivity.class);
        activity.selectMenuEntry(MainActivity.MENU_MUR);
        // a text, placed on the map, with no favourite, legend, colour, observation or sharing
        tap(R.id.add_pub);
        ((EditText) shown().getView().findViewById(R.id.et_content)).setText("Affût en lisière");
        tap(R.id.btn_suivant);
        tap(R.id.btn_oui);
        ((SupportMapFragment) shown().getChildFragmentManager().findFragmentById(R.id.map_container)).getMapAsync(m -> m.click(new LatLng(48.8588, 2.3470)));
        tap(R.id.btn_suivant);
        // The favourites question appears only after the place step finishes, so it is waited for.
        Waits.until("the favourites question", () -> shown().getView().findViewById(R.id.btn_non) != null, 5000);
        tap(R.id.btn_non);
        tap(R.id.btn_suivant);
        tap(R.id.btn_suivant);
        tap(R.id.btn_non);
        tap(R.id.btn_non);

        activity.selectMenuEntry(MainActivity.MENU_CARTE);
        currentMap();
        // The waiting publication is matched by its position, not by a snippet.
        Waits.until("the waiting publication", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            for (Marker marker : map.getMarkers())
                if (marker.getPosition().equals(new LatLng(48.8588, 2.3470)))
                    return true;
            return false;
        }, 10000);
        // the network back: the queue's wait for it ends (SyncUtils keeps it), and its run is over
        // before the next test
        shadowOf(connectivity).setActiveNetworkInfo(connected);
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Once online again, the queued publication is posted exactly once, and the test waits for
        // that before ending.
        Waits.until("the queue's run", () -> {
            idle();
            return stub.server().count("POST", "publications") == 1;
        }, 10000);
    }

    private android.support.v4.app.Fragment shown() {
        // Idles first so the fragment the last click put in place is attached.
        idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    private void tap(int id) {
        shown().getView().findViewById(id).performClick();
        // Idles after the click so the next tap sees the fragment it brings.
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private View view(int id) {
        // Looks inside the current MapFragment, so it needs currentMap first.
        return fragment.getView().findViewById(id);
    }

    @Test
    public void theWhoFilterSearchesThePersonTypedAndShowsTheirPublicationsOnly() {
        // Any user search returns Paul Martin, id 8.
        stub.server().seed("GET", "users/search", 200, "{\"users\":[{\"id\":\"8\",\"fullname\":\"Paul Martin\"}]}");
        openMap();
        waitForMarkers("the markers", "photo|5", "message|6");

        fragment.showFilterDialogFragment();
        shown(FilterDialogFragment.class).findViewById(R.id.filter_qui_view).performClick();
        // a group typed as written, apostrophe and all
        shown(FilterQuiDialogFragment.class).findViewById(R.id.groupe_layout).performClick();
        Dialog groups = shown(FilterSearchDialogFragment.class);
        ((EditText) groups.findViewById(R.id.search_text)).setText("l'Ain");
        ListView listed = groups.findViewById(R.id.lst_result);
        // The group search gives one match for the typed text, the apostrophe included.
        Waits.until("the group found", () -> listed.getAdapter().getCount() == 1, 5000);
        assertEquals("Chevreuils de l'Ain", ((TextView) listed.getAdapter().getView(0, null, listed).findViewById(R.id.text)).getText().toString());
        // Cancelled, so no group is set; whoFilterOnPaul then starts again from the filters
        // dialog.
        groups.findViewById(R.id.btn_annuler).performClick();
        idle();
        whoFilterOnPaul();
        // The person search sent the typed name as q=Paul.
        assertEquals("q=Paul", stub.server().last("GET", "users/search").query);

        Waits.until("the person's publications", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return snippets().contains("photo|5") && !snippets().contains("message|6");
        }, 10000);
        // One filter on gives the singular status; its section is QUI.
        assertEquals("1 filtre actif", ((TextView) view(R.id.filter_text_status)).getText().toString());
        assertEquals("QUI", ((TextView) view(R.id.filter_detail)).getText().toString());
    }

    @Test
    public void theWhoFilterOnAPersonKeepsTheirShapesOnTheMap() {
        stub.server().seed("GET", "users/search", 200, "{\"users\":[{\"id\":\"8\",\"fullname\":\"Paul Martin\"}]}");
        openMap();
        waitForMarkers("the markers", "photo|5", "message|6", "shape|21");

        fragment.showFilterDialogFragment();
        whoFilterOnPaul();
        Waits.until("the person's publications", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return !snippets().contains("message|6");
        }, 10000);
        waitForMarkers("the person's shape", "photo|5", "shape|21");
        // The person's shape stays as the only polygon on the map.
        assertEquals(1, map.getPolygons().size());
    }

    /** Paul, searched and picked as the only person of the "who" filter, in the filters shown. */
    private void whoFilterOnPaul() {
        // Needs the filters dialog already shown, as each caller does with
        // showFilterDialogFragment.
        shown(FilterDialogFragment.class).findViewById(R.id.filter_qui_view).performClick();
        shown(FilterQuiDialogFragment.class).findViewById(R.id.personne_layout).performClick();
        Dialog people = shown(FilterSearchDialogFragment.class);
        ((EditText) people.findViewById(R.id.search_text)).setText("Paul");
        people.findViewById(R.id.search_button).performClick();
        ListView found = people.findViewById(R.id.lst_result);
        Waits.until("the people found", () -> found.getAdapter().getCount() == 1, 5000);
        // Picks the only person found.
        found.performItemClick(null, 0, 0);
        idle();
        // Validates the who filter, then the filters dialog, which applies them to the map.
        shown(FilterQuiDialogFragment.class).findViewById(R.id.btn_valider).performClick();
        idle();
        shown(FilterDialogFragment.class).findViewById(R.id.btn_valider).performClick();
    }

    @Test
    public void theWhatAndWhenFiltersSavedKeepThePublicationsOfTheirCategoryAndPeriod() {
        // Saved before openMap so the map opens with the "what" and "when" filters already on.
        PreferenceUtils.saveBoolean("filter_enable", true, context);
        PreferenceUtils.saveBoolean("filter_category_enabled", true, context);
        PreferenceUtils.saveString("filter_map_category_value", "30", context);
        PreferenceUtils.saveBoolean("filter_quand", true, context);
        PreferenceUtils.saveInt("filter_time_value", 6, context);
        PreferenceUtils.saveString("filter_time_customize_value", "1700000050_1700000200", context);
        openMap();

        // 6 is of category 30 and in the period; 7 of another category, 8 of another time
        waitForMarkers("the markers", "message|6", "shape|21");
        // The failure message lists the snippets shown, so a wrong marker is easy to see.
        assertTrue(snippets().toString(), !snippets().contains("message|7") && !snippets().contains("message|8")
                && !snippets().contains("photo|5"));
        assertTrue(((SwitchButton) view(R.id.filter_enabled)).isChecked());
        // Two filters on give the plural status, with both sections named.
        assertEquals("Plusieurs filtres actifs", ((TextView) view(R.id.filter_text_status)).getText().toString());
        assertEquals("QUOI ? QUAND", ((TextView) view(R.id.filter_detail)).getText().toString());
    }

    @Test
    public void theWhenFilterThisSeasonKeepsThePublicationsOfThisSeasonOnly() {
        openMap();
        waitForMarkers("the markers", "photo|5", "message|6", "message|7");

        whenFilterThisSeason();
        assertEquals("QUAND", ((TextView) view(R.id.filter_detail)).getText().toString());
    }

    /** The "when" filter on this season, picked in the filters, and the map showing this season's publications. */
    private void whenFilterThisSeason() {
        fragment.showFilterDialogFragment();
        shown(FilterDialogFragment.class).findViewById(R.id.filter_quand_view).performClick();
        // Picks this season, then returns to the filters dialog to validate.
        shown(FilterQuandDialogFragment.class).findViewById(R.id.this_season_layout).performClick();
        idle();
        shown(FilterDialogFragment.class).findViewById(R.id.btn_valider).performClick();

        // 7 is dated when the seed is written; 5 and 6, of November 2023, are seasons ago
        Waits.until("this season's publications", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return snippets().contains("message|7") && !snippets().contains("photo|5") && !snippets().contains("message|6");
        }, 10000);
    }

    @Test
    public void aShapeDrawnColouredAndSharedReachesTheServerAsDrawnAndIsDeletedFromTheMap() throws Exception {
        stub.server().seed("POST", "v2/shapes", 200, "{\"shapeId\":44}");
        stub.server().seed("DELETE", "v2/shapes/44", 200, "{}");
        openMap();
        waitForMarkers("the markers", "shape|21");

        view(R.id.draw_layout).performClick();
        ShadowDialog.getLatestDialog().dismiss(); // the drawing help
        // Three corners, drawn in this order, of a triangle.
        LatLng[] corners = {new LatLng(48.8585, 2.3465), new LatLng(48.8585, 2.3475), new LatLng(48.8592, 2.3470)};
        for (LatLng corner : corners) {
            // The camera is moved to each corner before adding it, so each point is taken at the
            // camera's target.
            map.moveCamera(CameraUpdateFactory.newLatLng(corner));
            view(R.id.add_draw_marker).performClick();
        }
        view(R.id.menu_save).performClick();
        // Confirms the save, which opens the colour dialog.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // 300 ms for the colour dialog to be shown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));

        Dialog colours = shown(SelectColorDialog.class);
        GridView grid = colours.findViewById(R.id.gridView1);
        // The first colour of the grid, sent as #FF0000 in the saved shape.
        grid.getChildAt(0).performClick();
        ((EditText) colours.findViewById(R.id.et_title)).setText("Ma battue");
        // annuler_layout closes the colour dialog keeping the title and colour, and the share
        // dialog follows.
        colours.findViewById(R.id.annuler_layout).performClick();
        Dialog share = shown(ShareShapeDialog.class);
        // Sharing with friends, sent as sharing 1.
        share.findViewById(R.id.amis_layout).performClick();
        share.findViewById(R.id.btn_valider).performClick();
        // 44 is the id the seeded POST answer returns, so the saved shape's marker carries it.
        Waits.until("the shape saved", () -> snippets().contains("shape|44"), 5000);
        // its title sits at the centre of the drawn points, the mean of their coordinates
        Marker label = marker("shape|44");
        // (48.8585 + 48.8585 + 48.8592) / 3 = 48.858733…, and for longitudes (2.3465 + 2.3475 +
        // 2.3470) / 3 = 2.3470.
        assertEquals((48.8585 + 48.8585 + 48.8592) / 3, label.getPosition().latitude, 1e-9);
        assertEquals((2.3465 + 2.3475 + 2.3470) / 3, label.getPosition().longitude, 1e-9);

        JSONObject shape = new JSONObject(stub.server().last("POST", "v2/shapes").body).getJSONObject("shape");
        assertEquals("Ma battue", shape.getString("title"));
        assertEquals(1, shape.getInt("sharing"));
        assertEquals("polygon", shape.getString("type"));
        assertEquals("#FF0000", shape.getJSONObject("data").getJSONObject("options").getString("color"));
        JSONArray paths = shape.getJSONObject("data").getJSONArray("paths");
        assertEquals(3, paths.length());
        // Each path entry is [latitude, longitude], in the order the corners were drawn.
        for (int i = 0; i < corners.length; i++) {
            assertEquals(corners[i].latitude, paths.getJSONArray(i).getDouble(0), 1e-9);
            assertEquals(corners[i].longitude, paths.getJSONArray(i).getDouble(1), 1e-9);
        }

        // a tap on the shape offers to change or delete it
        map.click(new LatLng(48.8587, 2.3470));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // The shape's menu is found anywhere in the window by its "Supprimer" item.
        ListView menu = findList(activity.getWindow().getDecorView(), "Supprimer");
        // The second row of that menu deletes the shape.
        menu.performItemClick(null, 1, 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        Waits.until("the shape deleted", () -> !snippets().contains("shape|44"), 5000);
        // The shape is deleted on the server exactly once.
        assertEquals(1, stub.server().count("DELETE", "v2/shapes/44"));
    }

    @Test
    public void theMapsPointSavedAsAFavouritePlaceIsListedAndBringsTheMapBackThere() throws Exception {
        stub.server().seed("POST", "v1/users/addresses", 200,
                "{\"address\":{\"id\":61,\"title\":\"Mon poste\",\"latitude\":\"48.86\",\"longitude\":\"2.35\",\"address\":\"\"}}");
        // The reverse-geocoding answer for the exact point saved below.
        stub.server().seed("GET", "maps/api/geocode/json?latlng=48.86,2.35", 200, "{\"results\":[{\"formatted_address\":\"Rue de Rivoli, 75004 Paris, France\"}]}");
        openMap();
        // Kept because currentMap replaces the fragment field with the map shown after the next
        // click.
        MapFragment first = fragment;

        view(R.id.action_favorite_1).performClick();
        currentMap();
        // The point saved is the camera's centre.
        map.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(48.86, 2.35)));
        view(R.id.menu_save).performClick();
        idle();
        ((EditText) activity.findViewById(R.id.input_name_favorite)).setText("Mon poste");
        activity.findViewById(R.id.validate_new_favorite).performClick();
        // Saving returns to the first map screen.
        Waits.until("back on the map", () -> first.isVisible(), 5000);

        JSONObject address = new JSONObject(stub.server().last("POST", "v1/users/addresses").body).getJSONObject("address");
        assertEquals("Mon poste", address.getString("title"));
        assertEquals(48.86, address.getDouble("latitude"), 1e-9);
        assertEquals(2.35, address.getDouble("longitude"), 1e-9);
        // The address stored is the one reverse geocoding returned.
        assertEquals("Rue de Rivoli, 75004 Paris, France", address.getString("address"));

        // the favourite places, from the map's tools: the server's and this one, each row shown
        first.getView().findViewById(R.id.rl_favorite).performClick();
        idle();
        ListView favourites = activity.findViewById(R.id.lst_address_favoris);
        // Two favourites, the server's and the new one; the second wait makes sure both rows are
        // laid out.
        Waits.until("the favourites", () -> favourites.getAdapter().getCount() == 2, 5000);
        Waits.until("the favourites shown", () -> favourites.getChildCount() == 2, 5000);
        // The second row, the place just saved.
        favourites.performItemClick(null, 1, 1);
        // Looked up again because picking the favourite may bring another map screen on top.
        currentMap();
        Waits.until("the map at the favourite", () -> Math.abs(map.getCameraPosition().target.latitude - 48.86) < 1e-9, 5000);
        assertEquals(2.35, map.getCameraPosition().target.longitude, 1e-9);
    }

    @Test
    public void theWeatherAndWindAtTheMapsCentreAndAnAddressSearchedMovesTheMapThere() throws Exception {
        // %d takes the wind direction in degrees, so the same answer can be seeded with different
        // angles.
        String answer = "{\"weather\":[{\"description\":\"ciel dégagé\"}],\"main\":{\"temp\":12.4,\"humidity\":80},\"wind\":{\"speed\":5,\"deg\":%d}}";
        stub.server().seed("GET", "data/2.5/weather*", 200, String.format(answer, 30));
        stub.server().seed("GET", "maps/api/place/autocomplete/json*", 200,
                "{\"predictions\":[{\"description\":\"Chambord, France\",\"id\":\"p1\",\"reference\":\"r1\"}]}");
        stub.server().seed("GET", "maps/api/geocode/json*", 200,
                "{\"results\":[{\"formatted_address\":\"Chambord, France\",\"geometry\":{\"location\":{\"lat\":47.6161,\"lng\":1.517}}}]}");
        openMap();

        view(R.id.meteo_layout).performClick();
        TextView weather = shown(MeteoDialog.class).findViewById(R.id.content);
        Waits.until("the weather", () -> weather.getText().toString().startsWith("ciel"), 5000);
        // 12.4 °C is shown rounded to 12.
        assertEquals("ciel dégagé, 12 °C, humidité 80 %", weather.getText().toString());
        // The weather is asked for at the map's centre, the same point openMapWithCamera uses.
        assertTrue(stub.server().last("GET", "data/2.5/weather").query.startsWith("lat=48.8588589&lon=2.3470599&"));
        // 30° is in the north-east sector, and a speed of 5 shows as 18 km/h, 5 × 3.6.
        assertEquals("Vent : NE, 18 km/h", wind());
        // Reseeded at 75° so the next wind dialog fetches a different direction.
        stub.server().seed("GET", "data/2.5/weather*", 200, String.format(answer, 75));
        // 75° shows as east, consistent with eight 45° sectors.
        assertEquals("Vent : E, 18 km/h", wind());

        view(R.id.rl_search).performClick();
        PlaceAutoCompleteTextView address = shown(SearchAddressDialog.class).findViewById(R.id.search_editext);
        address.setText("Chambord");
        Waits.until("the suggestions", () -> address.getAdapter() != null && address.getAdapter().getCount() == 1, 5000);
        assertTrue(stub.server().last("GET", "maps/api/place/autocomplete/json").query.startsWith("input=Chambord&"));
        // Focus and an open drop-down are needed before a row can be selected; performCompletion
        // then picks it as a tap would.
        address.requestFocus();
        address.showDropDown();
        idle();
        address.setListSelection(0);
        address.performCompletion();
        Waits.until("the map at the address", () -> Math.abs(map.getCameraPosition().target.latitude - 47.6161) < 1e-9, 5000);
        // The picked description is geocoded URL-encoded, the comma as %2C and the space as +.
        assertEquals("address=Chambord%2C+France", stub.server().last("GET", "maps/api/geocode/json").query);
    }

    /** The wind at the map's centre, in a wind dialog opened from the map. */
    private String wind() {
        view(R.id.vent_layout).performClick();
        TextView wind = shown(VentDialog.class).findViewById(R.id.content);
        Waits.until("the wind", () -> wind.getText().toString().startsWith("Vent"), 5000);
        return wind.getText().toString();
    }

    @Test
    public void theIgnMapTypeShowsTheStubsTilesKeptAfterTheirFirstDownload() {
        byte[] image = {1, 2, 3, 4};
        stub.server().seedBytes("GET", "YOUR_IGN_API_KEY/geoportail/wmts*", "image/jpeg", image);
        openMap();

        view(R.id.maptype_layout).performClick();
        shown(MapTypeDialog.class).findViewById(R.id.rl_ign).performClick();
        // The IGN type sets the base map to none, so only its tiles show.
        assertEquals(GoogleMap.MAP_TYPE_NONE, map.getMapType());
        List<TileOverlay> overlays = map.getTileOverlays();
        // The IGN overlay is the last one added.
        TileProvider ign = overlays.get(overlays.size() - 1).getTileProvider();

        // Column 132, row 90, zoom 8 come back as the stub's bytes.
        assertArrayEquals(image, ign.getTile(132, 90, 8).data);
        String query = stub.server().last("GET", "YOUR_IGN_API_KEY/geoportail/wmts").query;
        assertTrue(query, query.startsWith("LAYER=GEOGRAPHICALGRIDSYSTEMS.MAPS.SCAN-EXPRESS.STANDARD&"));
        // The tile's zoom, row and column go into TILEMATRIX, TILEROW and TILECOL.
        assertTrue(query, query.endsWith("TILEMATRIX=8&TILEROW=90&TILECOL=132&"));
        assertArrayEquals(image, ign.getTile(132, 90, 8).data);
        // The second fetch is served from the kept copy, so the server was asked only once.
        assertEquals(1, stub.server().count("GET", "YOUR_IGN_API_KEY/geoportail/wmts"));
    }

    @Test
    public void theParcelSwitchLeftOnComesBackAfterAMapTypePickedZoomedOut() {
        openMap();
        // Zoomed out to 12 before picking another map type.
        map.moveCamera(CameraUpdateFactory.zoomTo(12));
        idle();
        view(R.id.maptype_layout).performClick();
        shown(MapTypeDialog.class).findViewById(R.id.rl_satellite).performClick();
        // No overlay at zoom 12 after picking satellite.
        assertTrue(map.getTileOverlays().isEmpty());

        // Reopening the map brings the parcel overlay back.
        openMap();
        assertEquals(1, map.getTileOverlays().size());
        view(R.id.maptype_layout).performClick();
        // The parcel switch is still on in the map type dialog.
        assertTrue(((SwitchButton) shown(MapTypeDialog.class).findViewById(R.id.switch_parc)).isChecked());
    }

    @Test
    public void theCameraViewLabelsThePublicationsInTheDirectionTheDeviceFaces() {
        openMapWithCamera();
        waitForMarkers("the markers", "photo|5", "message|6");

        // Only publication 5, ahead of the device, is labelled.
        assertEquals(Collections.singletonList("Sanglier · 5 m"), cameraLabels());
    }

    @Test
    public void theCameraViewWithTheWhoFilterOnAPersonOnlyLabelsTheirPublications() {
        stub.server().seed("GET", "users/search", 200, "{\"users\":[{\"id\":\"8\",\"fullname\":\"Paul Martin\"}]}");
        openMapWithCamera();
        fragment.showFilterDialogFragment();
        whoFilterOnPaul();
        waitForMarkers("the person's publications", "photo|5");

        assertEquals(Collections.singletonList("Sanglier · 5 m"), cameraLabels());
    }

    @Test
    public void theCameraViewWithTheWhatFilterOnABranchLabelsThePublicationsFiledBelowIt() throws Exception {
        Categories.seed(stub.server());
        openMapWithCamera();
        Categories.kept();
        fragment.showFilterDialogFragment();
        shown(FilterDialogFragment.class).findViewById(R.id.filter_quoi_view).performClick();
        Dialog what = ShadowDialog.getLatestDialog();
        what.findViewById(R.id.content).findViewById(R.id.node_selector).performClick(); // Animaux, the tree's first node
        what.findViewById(R.id.btn_valider).performClick();
        idle();
        shown(FilterDialogFragment.class).findViewById(R.id.btn_valider).performClick();
        // 5 is filed under Animal vu, below Animaux; 6 under another category
        Waits.until("the branch's publications", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return snippets().contains("photo|5") && !snippets().contains("message|6");
        }, 10000);

        assertEquals(Collections.singletonList("Sanglier · 5 m"), cameraLabels());
    }

    @Test
    public void theCameraViewWithTheFiltersSwitchedOffOnTheMapLabelsThePublicationsTheyLeftOut() {
        openMapWithCamera();
        whenFilterThisSeason();

        // Turns the filters off, so every publication comes back on the map.
        view(R.id.filter_enabled).performClick(); // switched off
        waitForMarkers("every publication", "photo|5", "message|6");
        assertEquals(Collections.singletonList("Sanglier · 5 m"), cameraLabels());
    }

    /** The map opened on a device at the stub's location, with an accelerometer and a compass. */
    private void openMapWithCamera() {
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(48.8588589);
        // The same point the map's centre is asked for in the weather test.
        here.setLongitude(2.3470599);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        sensors = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        gravity = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        compass = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        // The sensors are added before the map opens, so the camera view finds them.
        shadowOf(sensors).addSensor(gravity);
        shadowOf(sensors).addSensor(compass);
        openMap();
    }

    /** The labels of the camera view opened from the map, the device held upright facing north. */
    private List<String> cameraLabels() {
        view(R.id.action_camera).performClick();
        // The camera screen is not launched on its own; its intent is taken and the activity built
        // from it.
        Intent camera = shadowOf(activity).getNextStartedActivity();
        assertEquals(ARView.class.getName(), camera.getComponent().getClassName());
        ARView ar = Robolectric.buildActivity(ARView.class, camera).setup().get();
        // held upright, these readings give ARView a heading of 0 degrees: publication 5 lies
        // ahead (bearing 0.1), publication 6 behind (bearing 210)
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(gravity).setValues(new float[]{0, 9.81f, 0}).build());
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(compass).setValues(new float[]{40, -20, 0}).build());
        View screen = ar.findViewById(android.R.id.content);
        Waits.until("the labels", () -> {
            // Drawing onto a 320×470 bitmap on each poll lets the view place its labels before
            // texts are read.
            screen.draw(new Canvas(Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888)));
            return !visibleTexts(screen).isEmpty();
        }, 5000);
        return visibleTexts(screen);
    }

    private static List<String> visibleTexts(View view) {
        List<String> texts = new ArrayList<>();
        // An invisible view hides its whole subtree, so nothing below it is collected.
        if (view.getVisibility() != View.VISIBLE)
            return texts;
        if (view instanceof TextView)
            texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                texts.addAll(visibleTexts(((ViewGroup) view).getChildAt(i)));
        return texts;
    }

    private static <T extends Dialog> T shown(Class<T> type) {
        T found = null;
        // The last matching dialog in the shown list wins; null if none matches.
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            if (type.isInstance(dialog))
                found = type.cast(dialog);
        return found;
    }

    private static ListView findList(View view, String item) {
        if (view instanceof ListView) {
            ListView list = (ListView) view;
            // Lists with no adapter are skipped; the search then goes on into child views.
            for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++)
                if (item.equals(list.getAdapter().getItem(i)))
                    return list;
        }
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = findList(((ViewGroup) view).getChildAt(i), item);
                if (found != null)
                    return found;
            }
        return null;
    }
}
