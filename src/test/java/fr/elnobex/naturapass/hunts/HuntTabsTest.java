package fr.elnobex.naturapass.hunts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.common.PreferenceUtils;
import fr.elnobex.naturapass.dialogs.FilterDialogFragment;
import fr.elnobex.naturapass.fragments.chasses.ChasseDiscussionFragment;
import fr.elnobex.naturapass.fragments.chasses.ChasseMapFragment;
import fr.elnobex.naturapass.fragments.chasses.ChasseMembersManagement;
import fr.elnobex.naturapass.fragments.chasses.ChasseNonAdminInfoFragment;
import fr.elnobex.naturapass.fragments.chasses.MesChasseFragment;
import fr.elnobex.naturapass.fragments.pubication.PublicationFragment;
import fr.elnobex.naturapass.testing.Categories;
import fr.elnobex.naturapass.testing.Waits;

import io.socket.client.IO;
import io.socket.client.Socket;

import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.ThreadPoolExecutor;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** A hunt opens on its wall, and its bar leads to its members or info, its map and its discussion. */
@RunWith(RobolectricTestRunner.class)
public class HuntTabsTest extends HuntTest {

    @Before
    public void huntSeeds() throws Exception {
        // hunt.json is seeded on top of the base seeds for every test here.
        server.seedJson("hunts/hunt.json");
    }

    @Test
    public void itsAdminSeesTheWallThenTheParticipantsToManage() {
        enter("Battue du Grand Bois");
        // The wall is the hunt's first screen, and a known publication text proves it loaded.
        Waits.until("the wall", () -> texts(R.id.desc_tv).contains("Rendez-vous à 7h devant la ferme"), 10000);

        tap(R.id.btn_chasse_member);
        ChasseMembersManagement members = waitFor(ChasseMembersManagement.class);
        Waits.until("the participants", () -> texts(R.id.user_name_tv).size() == 3, 10000);

        // Names and participation labels are compared in order, row by row.
        assertEquals(Arrays.asList("Jean Martin", "Anne Leroy", "Pierre Hors"), texts(R.id.user_name_tv));
        assertEquals(Arrays.asList(activity.getString(R.string.hunts_participate), activity.getString(R.string.hunts_maybe),
                activity.getString(R.string.hunts_not_participate)), texts(R.id.participation_tv));
        assertEquals(View.VISIBLE, members.getView().findViewById(R.id.admin_actions_layout).getVisibility());
        // One member awaits approval, shown as a count text on the admin's screen.
        assertEquals("1 personne en attente", ((TextView) members.getView().findViewById(R.id.waiting_tv)).getText().toString());
    }

    @Test
    public void theWallKeepsItsPublicationsWhenTheServerFailsToRefreshThem() {
        enter("Battue du Grand Bois");
        Waits.until("the wall", () -> texts(R.id.desc_tv).contains("Rendez-vous à 7h devant la ferme"), 10000);
        // The first visit leaves the wall's publications loaded; the refresh on the second visit
        // is then made to fail.
        activity.onBackPressed();

        server.seed("GET", "v2/hunts/11/publications", 500, "{}");
        View wall = enter("Battue du Grand Bois").getView();
        // Waiting for two GETs and an idle AsyncTask pool, then idling the main looper, brings the
        // failed task's result to the screen before the checks.
        Waits.until("the failed refresh", () -> server.count("GET", "v2/hunts/11/publications") == 2
                && ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() == 0, 10000);
        shadowOf(Looper.getMainLooper()).idle();
        // After the failure, the kept publications still show and the empty message stays hidden.
        assertEquals(View.VISIBLE, wall.findViewById(R.id.listView).getVisibility());
        assertEquals(View.GONE, wall.findViewById(R.id.no_data_tv).getVisibility());
    }

    @Test
    public void aPublicationWithABackslashShowsOnTheWallAsWritten() {
        // Each backslash is doubled in the JSON text, as JSON needs. Decoded, the content holds
        // one backslash before users and one before paul, and the wall must show them just so,
        // neither doubled nor dropped.
        server.seed("GET", "v2/hunts/12/publications", 200, "{\"publications\": [{\"id\": \"302\", \"content\": \"Carte dans C:\\\\users\\\\paul\","
                + "\"sharing\": {\"share\": \"3\"}, \"owner\": {\"id\": \"8\", \"firstname\": \"Anne\", \"lastname\": \"Leroy\"}}]}");
        enter("Chevreuil au Val");
        Waits.until("the publication as written", () -> texts(R.id.desc_tv).contains("Carte dans C:\\users\\paul"), 10000);
    }

    @Test
    public void theWallPublishesThroughThePublicationStepsForItsAdminOnly() {
        // Hunt 12 is not mine to run, so its wall has no publish button.
        assertEquals(View.GONE, enter("Chevreuil au Val").getView().findViewById(R.id.add_pub).getVisibility());
        activity.onBackPressed();
        waitFor(MesChasseFragment.class);

        assertEquals(View.VISIBLE, enter("Battue du Grand Bois").getView().findViewById(R.id.add_pub).getVisibility());
        tap(R.id.add_pub);
        waitFor(PublicationFragment.class);
        // Publishing from the wall of hunt 11 stores its id as the hunt the publication goes to.
        assertEquals("11", PreferenceUtils.getString("publication_hunt_ids", null, activity));
    }

    @Test
    public void aMemberWhoIsNotAdminSeesTheInfoTabWithoutTheAdminsActions() {
        // The members tab is hidden for a non-admin, so the info tab is used instead.
        assertEquals(View.GONE, enter("Chevreuil au Val").getView().findViewById(R.id.btn_chasse_member).getVisibility());

        tap(R.id.btn_chasse_info);
        ChasseNonAdminInfoFragment info = waitFor(ChasseNonAdminInfoFragment.class);
        Waits.until("the participants", () -> texts(R.id.user_name_tv).size() == 2, 10000);

        // The exact class is compared, so a subclass of the info screen would fail.
        assertEquals(ChasseNonAdminInfoFragment.class, info.getClass());
        assertEquals("Chevreuil au Val", ((TextView) info.getView().findViewById(R.id.chassename_tv)).getText().toString());
        assertEquals(View.GONE, info.getView().findViewById(R.id.admin_actions_layout).getVisibility());
    }

    @Test
    public void theMapTabOpensTheHuntsMapWhereItsAdminPlacesAPublication() {
        enter("Battue du Grand Bois");

        tap(R.id.btn_chasse_map);
        ChasseMapFragment screen = waitFor(ChasseMapFragment.class);
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) screen.getChildFragmentManager().findFragmentById(R.id.groupMapFragment)).getMapAsync(m -> map[0] = m);
        // The map switched to satellite is taken as set up; acting earlier could reach a map not
        // yet ready.
        Waits.until("the map", () -> map[0] != null && map[0].getMapType() == GoogleMap.MAP_TYPE_SATELLITE, 10000);

        // A long press at a point starts a publication there: the hunt id is stored and the
        // activity holds a target location.
        map[0].longClick(new LatLng(47.1, 2.3));
        assertEquals("11", PreferenceUtils.getString("publication_hunt_ids", null, activity));
        assertNotNull(activity.getTargetLocation());

        tap(R.id.menu_button); // the map's tools, without the camera
        assertTrue(screen.getView().findViewById(R.id.action_vent).isShown());
        assertFalse(screen.getView().findViewById(R.id.action_camera).isShown());
    }

    @Test
    public void theMapsCategoryFilterOpenedAgainKeepsItsCategories() {
        // The categories are kept before the hunt opens, so the filter has them from the start.
        Categories.kept();
        enter("Battue du Grand Bois");
        tap(R.id.btn_chasse_map);
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) waitFor(ChasseMapFragment.class).getChildFragmentManager().findFragmentById(R.id.groupMapFragment)).getMapAsync(m -> map[0] = m);

        tap(R.id.filter_status);
        Dialog filter = ShadowDialog.getLatestDialog();
        filter.findViewById(R.id.filter_quoi_view).performClick();
        Dialog what = ShadowDialog.getLatestDialog();
        ((View) textView(what.findViewById(R.id.content), "Animaux").getParent()).findViewById(R.id.node_selector).performClick();
        // The selector sits beside the label, so it is reached through the label's parent;
        // validating closes the inner dialog first.
        what.findViewById(R.id.btn_valider).performClick();
        // Idling after each validation lets the dialogs' posted work finish before the next click.
        shadowOf(Looper.getMainLooper()).idle();
        filter.findViewById(R.id.btn_valider).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // the hunt's publication filed under Animal vu, below the branch ticked, shows
        tap(R.id.btn_refresh);
        Waits.until("the Animal vu publication on the map", () -> {
            // Each poll advances the paused main looper by 100 ms, running delayed posts such as
            // the markers' update, then looks for the marker whose snippet is message|71.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return map[0] != null && map[0].getMarkers().stream().anyMatch(m -> "message|71".equals(m.getSnippet()));
        }, 10000);

        // opened again, the filter shows the categories kept
        tap(R.id.filter_status);
        Dialog again = ShadowDialog.getLatestDialog();
        // The reopened dialog is of FilterDialogFragment's own class, and its tree still shows the
        // branch ticked.
        assertEquals(FilterDialogFragment.class, again.getClass());
        assertNotNull(textView(again.findViewById(R.id.content_tree), "Animaux"));
    }

    /** The text view showing that text under root, or null. */
    private static TextView textView(View root, String text) {
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText()))
            return (TextView) root;
        // The instanceof test sits in the loop condition, so a view that is not a group never
        // enters the loop.
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            TextView found = textView(((ViewGroup) root).getChildAt(i), text);
            if (found != null)
                return found;
        }
        return null;
    }

    @Test
    public void aMemberCannotWriteInADiscussionKeptForTheAdmins() {
        // With no messages, the counted GET is the sign that the discussion finished loading.
        server.seed("GET", "lounges/12/messages/offset", 200, "{\"messages\": []}");
        enter("Chevreuil au Val");
        tap(R.id.btn_chasse_chat);
        EditText comment = waitFor(ChasseDiscussionFragment.class).getView().findViewById(R.id.comment_ediitext);
        Waits.until("the discussion", () -> server.count("GET", "lounges/12/messages/offset") == 1, 10000);

        // In a discussion kept for admins, the field is disabled and its hint says why.
        assertFalse(comment.isEnabled());
        assertEquals(activity.getString(R.string.chasses_chat_hint_limit_chat), comment.getHint().toString());
    }

    @Test
    public void theDiscussionShowsItsMessagesSendsMineAndReceivesAnotherMembers() throws Exception {
        enter("Battue du Grand Bois");
        tap(R.id.btn_chasse_chat);
        ChasseDiscussionFragment discussion = waitFor(ChasseDiscussionFragment.class);
        Waits.until("the messages", () -> texts(R.id.desc_tv).contains("Qui apporte le café ?"), 10000);
        // The app's own client must have joined the room before another client's message can reach
        // it.
        Waits.until("the room joined", () -> server.events().stream().anyMatch(e -> e.name.equals("npevent-lounge:join")), 10000);

        ((EditText) discussion.getView().findViewById(R.id.comment_ediitext)).setText("Moi");
        tap(R.id.btn_messenger_send);
        Waits.until("my message", () -> texts(R.id.my_desc_tv).contains("Moi"), 10000);
        // The POST body carries the typed text as content.
        assertEquals("Moi", new JSONObject(server.last("POST", "lounges/11/messages").body).getString("content"));

        // A second socket client, at the address in the naturapass.chat system property, plays
        // another member: it joins the hunt's room and sends a message the screen must show.
        Socket other = IO.socket(System.getProperty("naturapass.chat"));
        try {
            other.connect();
            other.emit("npevent-lounge:join", "battue-grand-bois");
            other.emit("npevent-lounge:message", new JSONObject("{\"id\":\"m3\",\"content\":\"J'arrive\","
                    + "\"owner\":{\"id\":\"8\",\"fullname\":\"Anne Leroy\"}}"));
            Waits.until("the other member's message", () -> texts(R.id.desc_tv).contains("J'arrive"), 10000);
        } finally {
            // Disconnecting in finally keeps the client from outliving a failed wait.
            other.disconnect();
        }
    }

    @Test
    public void theMapSendsMyPositionWithItsPlace() throws Exception {
        // The geocode reply is seeded for any latlng, with a single locality component.
        server.seed("GET", "maps/api/geocode/json?latlng=*", 200, "{\"results\": [{\"formatted_address\": \"Route de Chambord, 41250 Chambord, France\","
                + " \"address_components\": [{\"long_name\": \"Chambord\", \"types\": [\"locality\"]}]}]}");
        enter("Battue du Grand Bois");
        tap(R.id.btn_chasse_map);
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) waitFor(ChasseMapFragment.class).getChildFragmentManager().findFragmentById(R.id.groupMapFragment)).getMapAsync(m -> map[0] = m);
        Waits.until("the map", () -> map[0] != null && map[0].getMapType() == GoogleMap.MAP_TYPE_SATELLITE, 10000);

        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(47.616);
        here.setLongitude(1.517);
        // Robolectric's shadow of the location manager delivers this fix to the registered
        // listeners.
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        Waits.until("my position sent", () -> server.count("POST", "users/geolocations") == 1, 10000);
        JSONObject position = new JSONObject(server.last("POST", "users/geolocations").body).getJSONObject("geolocation");
        // The latitude is sent as a string, 47.616, exactly as set.
        assertEquals("47.616", position.getString("latitude"));
        assertEquals("Chambord", position.getString("address")); // the geocoder's locality
    }
}
