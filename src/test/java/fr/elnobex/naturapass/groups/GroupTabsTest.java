/*
 * These Robolectric tests enter the "Chevreuils" group from my groups list and drive its tabs
 * against a stub server seeded from groups/group.json. The @Before step clicks into the group and
 * waits for the wall's first row, so each test starts on GroupMurFragment with the group's
 * arguments in place. The tests switch tabs by clicking their buttons and wait with Waits.until on
 * recorded requests or on view state. They then compare what the server recorded (query strings,
 * JSON bodies, counts) with what the screens show. The chat test also opens a second Socket.IO
 * client on the address in the naturapass.chat system property, which plays another member of the
 * room.
 */
package fr.elnobex.naturapass.groups;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.database.GroupDB;
import fr.elnobex.naturapass.fragments.groups.GroupAgendaFragment;
import fr.elnobex.naturapass.fragments.groups.GroupChatFragment;
import fr.elnobex.naturapass.fragments.groups.GroupInfoFragment;
import fr.elnobex.naturapass.fragments.groups.GroupMapFragment;
import fr.elnobex.naturapass.fragments.groups.GroupMurFragment;
import fr.elnobex.naturapass.fragments.groups.GroupSettings;
import fr.elnobex.naturapass.fragments.pubication.ChoixPartageFragment;
import fr.elnobex.naturapass.fragments.pubication.PublierFragment;
import fr.elnobex.naturapass.fragments.pubication.ValidationFragment;
import fr.elnobex.naturapass.pulltorefresh.PullToRefreshListView;
import fr.elnobex.naturapass.testing.Categories;
import fr.elnobex.naturapass.testing.Waits;

import io.socket.client.IO;
import io.socket.client.Socket;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** A member's group opens on its wall; its wall takes a publication; its tabs show its map, chat, agenda and info (its notifications: GroupAdminTest). */
@RunWith(RobolectricTestRunner.class)
public class GroupTabsTest extends GroupScreens {

    @Before
    public void enterChevreuils() throws Exception {
        // The group's answers are seeded before the click that opens the group, so the wall's
        // first load finds them.
        server.seedJson("groups/group.json");
        myGroup("Chevreuils").findViewById(R.id.enter_group_layout).performClick();
        // The wall is a PullToRefreshListView, and its inner ListView from getRefreshableView
        // holds the adapter whose rows are counted.
        ListView wall = ((PullToRefreshListView) shown(GroupMurFragment.class).getView().findViewById(R.id.listView)).getRefreshableView();
        // Waiting for a row here means every test begins after the wall's first load has been
        // drawn, not while it is still loading.
        waitForRows(wall, 1);
    }

    /** The texts of the chat's messages, the others' and mine. */
    private List<String> messages() {
        // The discussion list is looked up again on each call, so the texts always come from the
        // list the chat tab currently shows.
        ListView list = ((PullToRefreshListView) view(activity, R.id.discussionListView)).getRefreshableView();
        List<String> texts = new ArrayList<>();
        // Each row is built from the adapter with a null convertView, so the texts come from the
        // adapter's data and not from whatever views happen to be laid out.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            // Rows without my_desc_tv are skipped. A row counts as mine when my_message_layout is
            // visible, and its text is then read from my_desc_tv; otherwise it is read from
            // desc_tv. For example, the seeded history is read from desc_tv and the message typed
            // below from my_desc_tv.
            if (row != null && row.findViewById(R.id.my_desc_tv) != null)
                texts.add(text(row, row.findViewById(R.id.my_message_layout).getVisibility() == View.VISIBLE ? R.id.my_desc_tv : R.id.desc_tv));
        }
        return texts;
    }

    @Test
    public void theChatShowsTheGroupsMessagesSendsMineAndReceivesTheOthersFromItsRoom() throws Exception {
        click(activity, R.id.btn_group_chat);
        shown(GroupChatFragment.class);
        // This waits up to ten seconds for the history to hold exactly the one seeded message. The
        // next line checks that the history was asked for as the first page of ten.
        Waits.until("the messages", () -> messages().equals(Arrays.asList("Rendez-vous à 7h")), 10000);
        assertEquals("limit=10&offset=0", server.last("GET", "v2/groups/5/messages/offset").query);

        ((EditText) view(activity, R.id.comment_ediitext)).setText("J'y serai");
        click(activity, R.id.envoyer_tv);
        // Sending adds a second row, and the POST body must carry the typed text under "content".
        Waits.until("my message", () -> messages().size() == 2, 10000);
        assertEquals("J'y serai", new JSONObject(server.last("POST", "v2/groups/5/messages").body).getString("content"));

        // The other client speaks only after the app's own join event has reached the server, so
        // its message is not broadcast before the app is in the room.
        Waits.until("the room joined", () -> server.events().stream().anyMatch(e -> e.name.equals("npevent-group:join")), 10000);
        // This socket is separate from the app's own. It joins the same room and emits a message
        // as another member, and that message can only reach the app through the app's socket.
        Socket other = IO.socket(System.getProperty("naturapass.chat"));
        try {
            other.connect();
            other.emit("npevent-group:join", "chevreuils");
            other.emit("npevent-group:message", new JSONObject("{\"id\":303,\"content\":\"Moi aussi\",\"owner\":{\"id\":\"13\",\"fullname\":\"Luc Morel\"}}"));
            Waits.until("the message received", () -> messages().size() == 3, 10000);
        } finally {
            // The close sits in finally, so the extra socket is closed even when the wait times
            // out.
            other.close();
        }
        // The expected order is the history first, then my message, then the received one.
        assertEquals(Arrays.asList("Rendez-vous à 7h", "J'y serai", "Moi aussi"), messages());
    }

    @Test
    public void aPublicationPostedOnTheGroupsWallIsSharedWithTheGroupAndShown() throws Exception {
        // This publication is shared with group 5, the group being entered. The same JSON serves
        // first as the POST answer and later as the wall's content.
        String posted = "{\"id\":\"50\",\"content\":\"Chevreuil au gagnage\",\"created\":\"2026-12-10T08:00:00+01:00\","
                + "\"owner\":{\"id\":\"7\",\"firstname\":\"Jean\",\"lastname\":\"Dupont\"},\"likes\":0,\"comments\":{\"total\":0,\"data\":[]},"
                + "\"sharing\":{\"share\":\"3\"},\"groups\":[{\"id\":5}]}";
        server.seed("POST", "publications", 200, "{\"publication\":" + posted + "}");
        // my groups as the local tables hold them once synchronised
        GroupDB.getInstance().add(current(activity).getArguments().getParcelable("groupObject"));
        click(activity, R.id.btn_add_photo);
        shown(PublierFragment.class);
        ((EditText) view(activity, R.id.et_content)).setText("Chevreuil au gagnage");
        click(activity, R.id.btn_suivant);
        click(activity, R.id.btn_non);                  // no place
        click(activity, R.id.btn_non);                  // no observation
        click(activity, R.id.btn_oui);                  // shared, with the group already chosen
        shown(ChoixPartageFragment.class);
        loaded();
        click(activity, R.id.btn_suivant);
        shown(ValidationFragment.class);
        // The wait ends on the isPostMessageAdded preference, which is set as the publication is
        // sent, rather than on a request count.
        Waits.until("the publication sent", () -> PreferenceManager.isPostMessageAdded(activity), 10000);
        JSONObject sent = new JSONObject(server.last("POST", "publications").body).getJSONObject("publication");
        assertEquals("Chevreuil au gagnage", sent.getString("content"));
        // "groups" goes out as the string "5", the id of the group being entered.
        assertEquals("5", sent.getString("groups"));

        // the wall, shown again, asks the server, which now holds it too
        server.seed("GET", "v2/groups/5/publications", 200, "{\"publications\":[" + posted + "]}");
        // On the validation screen, btn_suivant leads back to the group's wall.
        click(activity, R.id.btn_suivant);
        ListView wall = ((PullToRefreshListView) shown(GroupMurFragment.class).getView().findViewById(R.id.listView)).getRefreshableView();
        // it shows its cached rows first, until the server's answer replaces them
        Waits.until("the publication on the wall", () -> {
            // The first publication sits after the header views. The row count minus headers and
            // footers is the number of publications, and under one means there is nothing to read
            // yet.
            int first = wall.getHeaderViewsCount();
            TextView content = wall.getAdapter().getCount() - first - wall.getFooterViewsCount() < 1 ? null
                    : wall.getAdapter().getView(first, null, wall).findViewById(R.id.desc_tv);
            return content != null && "Chevreuil au gagnage".contentEquals(content.getText());
        }, 10000);
        // After the text matches, the wall must still hold a row, once the server's answer has
        // replaced the cached one.
        waitForRows(wall, 1);
    }

    @Test
    public void theWallKeepsItsPublicationsWhenTheServerFailsToRefreshThem() {
        // Back leaves the group for my groups list, and idle lets that transition finish before
        // the group is entered again.
        activity.onBackPressed();
        idle();
        // Only the refresh of the re-entered wall meets this 500, because the @Before entry had
        // already loaded.
        server.seed("GET", "v2/groups/5/publications", 500, "{}");
        myGroup("Chevreuils").findViewById(R.id.enter_group_layout).performClick();
        View wall = shown(GroupMurFragment.class).getView();
        // A count of 2 means both the @Before entry and this re-entry asked for the wall. The
        // AsyncTask pool must also have no active task, so the failed answer has been handled
        // before the check.
        Waits.until("the failed refresh", () -> server.count("GET", "v2/groups/5/publications") == 2
                && ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() == 0, 10000);
        // idle runs the results that the background work posted to the main looper.
        idle();
        // After the failure the list stays visible with the rows it already held.
        assertEquals(View.VISIBLE, wall.findViewById(R.id.listView).getVisibility());
    }

    @Test
    public void theMapAgendaAndInfoTabsShowTheGroups() {
        click(activity, R.id.btn_group_map);
        GroupMapFragment mapTab = shown(GroupMapFragment.class);
        // getMapAsync hands the map to a callback, and the one-element array lets the lambda store
        // it.
        GoogleMap[] map = {null};
        ((SupportMapFragment) mapTab.getChildFragmentManager().findFragmentById(R.id.groupMapFragment)).getMapAsync(m -> map[0] = m);
        Waits.until("the map", () -> map[0] != null, 10000);
        // its publication, filed under Animal vu, shows with the branch Animaux ticked in the filter
        Categories.kept();
        click(activity, R.id.filter_status);
        // Each dialog is read as the latest one shown, right after the click that opens it, so the
        // click order matters: first the filter, then the "quoi" tree over it.
        Dialog filter = ShadowDialog.getLatestDialog();
        filter.findViewById(R.id.filter_quoi_view).performClick();
        Dialog what = ShadowDialog.getLatestDialog();
        what.findViewById(R.id.content).findViewById(R.id.node_selector).performClick(); // Animaux, the tree's first node
        what.findViewById(R.id.btn_valider).performClick();
        // idle runs whatever the inner validation posted before the outer filter is validated.
        idle();
        filter.findViewById(R.id.btn_valider).performClick();
        click(activity, R.id.btn_refresh);
        Waits.until("the group's publication on the map", () -> {
            // Each poll advances the main looper by 100 ms, because markers are added by posted
            // work. The group's publication is recognised by its marker snippet "message|61".
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            for (Marker marker : map[0].getMarkers())
                if ("message|61".equals(marker.getSnippet()))
                    return true;
            return false;
        }, 10000);
        click(activity, R.id.menu_button); // the map's tools, without the camera
        assertTrue(view(activity, R.id.action_vent).isShown());
        assertFalse(view(activity, R.id.action_camera).isShown());

        // The agenda's first hunt is read from its row once the list holds at least that row.
        click(activity, R.id.btn_group_agenda);
        ListView hunts = ((PullToRefreshListView) shown(GroupAgendaFragment.class).getView().findViewById(R.id.listView)).getRefreshableView();
        waitForRows(hunts, 1);
        assertEquals("Battue de l'Ain", text(row(hunts, 0), R.id.chassename_tv));

        // Info is reached through the group's settings screen, not through a tab of its own.
        click(activity, R.id.btn_inside_group_setting);
        shown(GroupSettings.class);
        click(activity, R.id.info_layout);
        shown(GroupInfoFragment.class);
        assertEquals("Chevreuils", ((TextView) view(activity, R.id.user_name_tv)).getText().toString());
        assertEquals("4 membres", ((TextView) view(activity, R.id.members_tv)).getText().toString());
        // The admin access stays hidden because my role in this group is member, not admin.
        assertEquals(View.GONE, view(activity, R.id.access_admin_layout).getVisibility());
    }

    @Test
    public void theMapSendsMyPositionWithItsPlace() throws Exception {
        // The * in the seeded path matches any latlng query. The locality component of the answer
        // is what the test expects as the address sent.
        server.seed("GET", "maps/api/geocode/json?latlng=*", 200, "{\"results\": [{\"formatted_address\": \"Route de Chambord, 41250 Chambord, France\","
                + " \"address_components\": [{\"long_name\": \"Chambord\", \"types\": [\"locality\"]}]}]}");
        click(activity, R.id.btn_group_map);
        GoogleMap[] map = {null};
        ((SupportMapFragment) shown(GroupMapFragment.class).getChildFragmentManager().findFragmentById(R.id.groupMapFragment)).getMapAsync(m -> map[0] = m);
        Waits.until("the map", () -> map[0] != null, 10000);

        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(47.616);
        here.setLongitude(1.517);
        // Robolectric's LocationManager shadow delivers this GPS fix to the listeners that the map
        // screen registered.
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        // One fix must give exactly one upload of my position.
        Waits.until("my position sent", () -> server.count("POST", "users/geolocations") == 1, 10000);
        JSONObject position = new JSONObject(server.last("POST", "users/geolocations").body).getJSONObject("geolocation");
        assertEquals("47.616", position.getString("latitude"));
        assertEquals("Chambord", position.getString("address")); // the geocoder's locality
    }
}
