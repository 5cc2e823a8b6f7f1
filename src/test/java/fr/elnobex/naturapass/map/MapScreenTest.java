package fr.elnobex.naturapass.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.MainActivity;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.database.CacheDatabaseHelper;
import fr.elnobex.naturapass.fragments.carte.MapFragment;
import fr.elnobex.naturapass.fragments.carte.SelectColorDialog;
import fr.elnobex.naturapass.fragments.carte.ShareShapeDialog;
import fr.elnobex.naturapass.testing.StubServerRule;
import fr.elnobex.naturapass.testing.Waits;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The map, opened from the side menu, on what the stub server holds.
 */
@RunWith(RobolectricTestRunner.class)
public class MapScreenTest {

    @Rule
    public StubServerRule stub = new StubServerRule();

    private final Context context = RuntimeEnvironment.getApplication();
    private MainActivity activity;
    private MapFragment fragment;
    private GoogleMap map;

    @Before
    public void signedIn() throws Exception {
        CacheDatabaseHelper.instance = null;
        PreferenceManager.setSessionID("s3ss10n", context);
        PreferenceManager.setUserId("7", context);
        stub.server().seedJson("map/refresh_map.json");
    }

    private void openMap() {
        activity = Robolectric.setupActivity(MainActivity.class);
        ListView menu = activity.findViewById(R.id.left_drawer);
        menu.performItemClick(null, MainActivity.MENU_CARTE, MainActivity.MENU_CARTE);
        shadowOf(Looper.getMainLooper()).idle();
        fragment = (MapFragment) activity.getSupportFragmentManager().findFragmentByTag("MapFragment");
        GoogleMap[] ready = new GoogleMap[1];
        ((SupportMapFragment) fragment.getChildFragmentManager().findFragmentById(R.id.mapFragment)).getMapAsync(m -> ready[0] = m);
        Waits.until("the map", () -> ready[0] != null, 5000);
        map = ready[0];
    }

    private List<String> snippets() {
        List<String> snippets = new ArrayList<>();
        for (Marker marker : map.getMarkers())
            if (marker.getSnippet() != null)
                snippets.add(marker.getSnippet());
        return snippets;
    }

    private void waitForMarkers(String what, String... snippets) {
        Waits.until(what, () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return snippets().containsAll(java.util.Arrays.asList(snippets));
        }, 10000);
    }

    @Test
    public void theMapShowsThePublicationsShapesAndDistributorsAroundAndTheSearchFilterNarrowsThem() {
        openMap();
        waitForMarkers("the markers", "photo|5", "message|6", "shape|21", "distributor|31|distributor");

        assertEquals(1, stub.server().count("PUT", "v2/user/sqliteex2"));
        assertTrue("the far publication stays off", !snippets().contains("photo|9"));
        assertEquals(1, map.getPolygons().size());
        assertEquals(3, map.getPolygons().get(0).getPoints().size());
        for (Marker marker : map.getMarkers())
            if ("photo|5".equals(marker.getSnippet()))
                assertEquals(48.8589, marker.getPosition().latitude, 1e-9);

        // "Mon Filtre", the custom filters, with a word
        fragment.showFilterDialogFragment();
        shadowOf(Looper.getMainLooper()).idle();
        android.app.Dialog filters = ShadowDialog.getLatestDialog();
        ((EditText) filters.findViewById(R.id.search_text)).setText("mirador");
        filters.findViewById(R.id.btn_valider).performClick();
        Waits.until("the filtered markers", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return snippets().contains("message|6") && !snippets().contains("photo|5");
        }, 10000);
    }

    private View view(int id) {
        return fragment.getView().findViewById(id);
    }

    @Test
    public void aShapeDrawnColouredAndSharedReachesTheServerAsDrawnAndIsDeletedFromTheMap() throws Exception {
        stub.server().seed("POST", "v2/shapes", 200, "{\"shapeId\":44}");
        stub.server().seed("DELETE", "v2/shapes/44", 200, "{}");
        openMap();
        waitForMarkers("the markers", "shape|21");

        view(R.id.draw_layout).performClick();
        ShadowDialog.getLatestDialog().dismiss(); // the drawing help
        LatLng[] corners = {new LatLng(48.8585, 2.3465), new LatLng(48.8585, 2.3475), new LatLng(48.8592, 2.3470)};
        for (LatLng corner : corners) {
            map.moveCamera(CameraUpdateFactory.newLatLng(corner));
            view(R.id.add_draw_marker).performClick();
        }
        view(R.id.menu_save).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));

        Dialog colours = shown(SelectColorDialog.class);
        GridView grid = colours.findViewById(R.id.gridView1);
        grid.getChildAt(0).performClick();
        ((EditText) colours.findViewById(R.id.et_title)).setText("Ma battue");
        colours.findViewById(R.id.annuler_layout).performClick();
        Dialog share = shown(ShareShapeDialog.class);
        share.findViewById(R.id.amis_layout).performClick();
        share.findViewById(R.id.btn_valider).performClick();
        Waits.until("the shape saved", () -> snippets().contains("shape|44"), 5000);

        JSONObject shape = new JSONObject(stub.server().last("POST", "v2/shapes").body).getJSONObject("shape");
        assertEquals("Ma battue", shape.getString("title"));
        assertEquals(1, shape.getInt("sharing"));
        assertEquals("polygon", shape.getString("type"));
        assertEquals("#FF0000", shape.getJSONObject("data").getJSONObject("options").getString("color"));
        JSONArray paths = shape.getJSONObject("data").getJSONArray("paths");
        assertEquals(3, paths.length());
        for (int i = 0; i < corners.length; i++) {
            assertEquals(corners[i].latitude, paths.getJSONArray(i).getDouble(0), 1e-9);
            assertEquals(corners[i].longitude, paths.getJSONArray(i).getDouble(1), 1e-9);
        }

        // a tap on the shape offers to change or delete it
        map.click(new LatLng(48.8587, 2.3470));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        ListView menu = findList(activity.getWindow().getDecorView(), "Supprimer");
        menu.performItemClick(null, 1, 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        Waits.until("the shape deleted", () -> !snippets().contains("shape|44"), 5000);
        assertEquals(1, stub.server().count("DELETE", "v2/shapes/44"));
    }

    private static <T extends Dialog> T shown(Class<T> type) {
        T found = null;
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            if (type.isInstance(dialog))
                found = type.cast(dialog);
        return found;
    }

    private static ListView findList(View view, String item) {
        if (view instanceof ListView) {
            ListView list = (ListView) view;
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
