/*
 * Checks the live map of hunt 12 and the tabs of its bar. The first test reads the member and
 * report markers and the latest messages. It then sends a message from the discussion, joins the
 * chat room with a second socket and receives that client's message. The other tests switch
 * between map, discussion and wall, checking that markers are not duplicated and that a
 * publication removed on the server leaves the wall. They also check that messages fetched while
 * the cached ones are shown replace them. map and markers turn the map into a sorted list of
 * strings, and messages reads the discussion rows.
 */
package fr.elnobex.naturapass.live;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.common.Utils;
import fr.elnobex.naturapass.fragments.chasses.livecarte.HMapDiscussionFragment;
import fr.elnobex.naturapass.fragments.chasses.livecarte.HMapFragment;
import fr.elnobex.naturapass.fragments.chasses.livecarte.LiveMurFragment;
import fr.elnobex.naturapass.pulltorefresh.PullToRefreshListView;
import fr.elnobex.naturapass.testing.Waits;

import io.socket.client.IO;
import io.socket.client.Socket;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The live map shows the members' positions and the reports; its discussion sends and
 * receives, and its bar leads to the map and the wall.
 */
@RunWith(RobolectricTestRunner.class)
public class LiveMapTest extends LiveTest {

    @Test
    public void theMapShowsMembersAndReportsAndTheDiscussionTalksWithTheOthers() throws Exception {
        HMapFragment live = openLive();
        GoogleMap map = map(live);
        Waits.until("the markers", () -> markers(map).size() == 2, 10000);
        // Marc Blanc's marker is a member's position with no snippet, so it prints "null"; Paul
        // Roux's is the report, with its text as snippet.
        assertEquals(Arrays.asList("Marc Blanc 47.49,1.48 null", "Paul Roux 47.51,1.52 Chevreuil vu au bois"), markers(map));
        ListView latest = live.getView().findViewById(R.id.lst_live_messages);
        // The latest messages list shows each one as "name : text".
        assertEquals("Paul Roux : Je suis au poste 4", latest.getAdapter().getItem(0));

        tap(R.id.btn_discussion);
        HMapDiscussionFragment discussion = waitFor(HMapDiscussionFragment.class);
        // its messages in before mine: a late first answer would replace the list
        Waits.until("the messages", () -> messages(discussion).equals(Arrays.asList("Je suis au poste 4")), 10000);
        EditText message = discussion.getView().findViewById(R.id.comment_ediitext);
        message.performClick();
        // The field is clicked and made the activity's current focus, as typing into it would
        // leave it, before its text is set.
        shadowOf(activity).setCurrentFocus(message);
        message.setText("Bien reçu");
        tap(R.id.btn_messenger_send);
        Waits.until("my message shown", () -> messages(discussion).equals(Arrays.asList("Je suis au poste 4", "Bien reçu")), 10000);
        // The message is posted as a JSON object holding just its content.
        assertEquals("{\"content\":\"Bien reçu\"}", server.last("POST", "lounges/12/messages").body);

        // Waits until the server has recorded the app joining the room "chevreuil-val" over the
        // socket.
        Waits.until("the room joined", () -> server.events().stream().anyMatch(e -> e.name.equals("npevent-lounge:join")
                && e.data.asText().equals("chevreuil-val")), 10000);
        // A second socket client connects to the chat address given by the naturapass.chat system
        // property.
        Socket other = IO.socket(System.getProperty("naturapass.chat"));
        try {
            other.connect();
            other.emit("npevent-lounge:join", "chevreuil-val");
            // Once in the same room, this client's message reaches the discussion as its third
            // entry.
            other.emit("npevent-lounge:message", new JSONObject("{\"id\": 403, \"content\": \"Il arrive vers vous\", \"owner\": {\"id\": \"9\", \"fullname\": \"Paul Roux\"}}"));
            Waits.until("the message received", () -> messages(discussion).size() == 3, 10000);
        } finally {
            // Closing in finally ends the extra socket even when the wait fails.
            other.close();
        }
        assertEquals("Il arrive vers vous", messages(discussion).get(2));
    }

    @Test
    public void theDiscussionsBarShowsItsTabAndOpensTheMapAndTheWall() {
        GoogleMap first = map(openLive());
        Waits.until("the markers", () -> markers(first).size() == 2, 10000);
        tap(R.id.btn_discussion);
        HMapDiscussionFragment discussion = waitFor(HMapDiscussionFragment.class);
        // The active tab's label takes the map_live_actionbar color.
        assertEquals(ContextCompat.getColor(context, R.color.map_live_actionbar),
                ((TextView) discussion.getView().findViewById(R.id.txt_btn_discussion)).getCurrentTextColor());
        tap(R.id.btn_map);
        // the map shown again: its markers once each, when all its loads are in
        GoogleMap map = map(waitFor(HMapFragment.class));
        // The map is back only once there are at least two markers and no AsyncTask is running;
        // idling the main looper then delivers their results before the exact list is compared.
        Waits.until("the markers shown again", () -> markers(map).size() >= 2 && ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() == 0, 10000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("Marc Blanc 47.49,1.48 null", "Paul Roux 47.51,1.52 Chevreuil vu au bois"), markers(map));
        tap(R.id.btn_discussion);
        waitFor(HMapDiscussionFragment.class);
        tap(R.id.btn_mur);
        waitFor(LiveMurFragment.class);
    }

    @Test
    public void aPublicationNoLongerOnTheServerLeavesTheWall() {
        // The wall first holds one publication, by Anne Leroy.
        server.seed("GET", "v2/hunts/12/publications", 200, "{\"publications\": [{\"id\": \"302\", \"content\": \"Chevreuil au gagnage\","
                + " \"sharing\": {\"share\": \"3\"}, \"owner\": {\"id\": \"8\", \"firstname\": \"Anne\", \"lastname\": \"Leroy\"}}]}");
        openLive();
        tap(R.id.btn_mur);
        ListView posts = ((PullToRefreshListView) waitFor(LiveMurFragment.class).getView().findViewById(R.id.listView)).getRefreshableView();
        Waits.until("the publication", () -> ReportTest.texts(posts, R.id.desc_tv).contains("Chevreuil au gagnage"), 10000);
        tap(R.id.btn_map);
        waitFor(HMapFragment.class);

        // The server now returns no publications, so the second read of the wall empties it.
        server.seed("GET", "v2/hunts/12/publications", 200, "{\"publications\": []}");
        tap(R.id.btn_mur);
        View wall = waitFor(LiveMurFragment.class).getView();
        // The second read, with no task left running, means the empty answer has been processed;
        // idling the main looper then applies it.
        Waits.until("the wall read again", () -> server.count("GET", "v2/hunts/12/publications") == 2
                && ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() == 0, 10000);
        shadowOf(Looper.getMainLooper()).idle();
        // With no publication left, the wall shows its no-data text.
        assertEquals(View.VISIBLE, wall.findViewById(R.id.no_data_tv).getVisibility());
    }

    @Test
    public void theServersMessagesShowWhenTheyComeWhileTheKeptOnesAreBeingShown() throws Exception {
        openLive();
        tap(R.id.btn_discussion);
        HMapDiscussionFragment first = waitFor(HMapDiscussionFragment.class);
        Waits.until("the messages kept", () -> messages(first).equals(Arrays.asList("Je suis au poste 4")), 10000);
        tap(R.id.btn_map);
        waitFor(HMapFragment.class);
        // The server's answer repeats message 401 and adds 404.
        String later = "{\"messages\": [{\"id\": 401, \"content\": \"Je suis au poste 4\", \"created\": \"2026-11-20T09:20:00+0100\", \"owner\": {\"id\": \"9\"}},"
                + " {\"id\": 404, \"content\": \"Il sort au coin\", \"created\": \"2026-11-20T09:30:00+0100\", \"owner\": {\"id\": \"9\"}}]}";
        server.seed("GET", "lounges/12/messages/offset", 200, later);
        // a slow network: the server's messages are read while the kept ones are being shown
        stub.answerWhileShowing(() -> {
            tap(R.id.btn_discussion);
            activity.getSupportFragmentManager().executePendingTransactions();
        }, () -> ((PullToRefreshListView) shown().getView().findViewById(R.id.discussionListView)).getRefreshableView().getAdapter(),
                () -> later.equals(Utils.loadCommonJsonFile(context, "chasse_chat_cache_file_12.json")));
        HMapDiscussionFragment discussion = (HMapDiscussionFragment) shown();
        // The kept list is replaced by the server's two messages, not appended to.
        Waits.until("the server's messages", () -> messages(discussion).equals(Arrays.asList("Je suis au poste 4", "Il sort au coin")), 10000);
    }

    /**
     * Waits up to ten seconds for the live map fragment's asynchronous map callback, then returns
     * the map.
     */
    static GoogleMap map(HMapFragment live) {
        GoogleMap[] map = {null};
        ((SupportMapFragment) live.getChildFragmentManager().findFragmentById(R.id.liveMapFragment)).getMapAsync(m -> map[0] = m);
        Waits.until("the map", () -> map[0] != null, 10000);
        return map[0];
    }

    /** Each marker: its title, place and snippet, in the order of their titles. */
    static List<String> markers(GoogleMap map) {
        List<String> markers = new ArrayList<>();
        for (Marker marker : map.getMarkers())
            markers.add(marker.getTitle() + " " + marker.getPosition().latitude + "," + marker.getPosition().longitude + " " + marker.getSnippet());
        // Sorting makes the comparison independent of the order the markers were added in.
        Collections.sort(markers);
        return markers;
    }

    /** The messages the discussion shows, the others' and mine. */
    private static List<String> messages(HMapDiscussionFragment discussion) {
        // Rows are built through the adapter, one fresh view per position.
        ListView list = ((PullToRefreshListView) discussion.getView().findViewById(R.id.discussionListView)).getRefreshableView();
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (row.findViewById(R.id.friend_layout) == null)
                continue; // the pull-to-refresh header and footer
            // A visible friend layout marks another member's message, whose text is in desc_tv;
            // otherwise it is the user's own, in my_desc_tv.
            boolean others = row.findViewById(R.id.friend_layout).getVisibility() == View.VISIBLE;
            texts.add(((TextView) row.findViewById(others ? R.id.desc_tv : R.id.my_desc_tv)).getText().toString());
        }
        return texts;
    }
}
