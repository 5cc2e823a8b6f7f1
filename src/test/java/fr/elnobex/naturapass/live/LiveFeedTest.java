/*
 * Checks the live feed shown in the summary of a past hunt. openSummary seeds the hunt lists and a
 * one-report discussion whose geolocation each test chooses, then walks from the hunts section to
 * the history and opens the summary of hunt 12. The first test binds the feed's first entry, reads
 * its author, text and position, and follows its place to a map marker. The other two switch to
 * the map tab, once with a report without a place and once to show a marker's info window. feed
 * polls the summary's content area and returns null until the feed fragment and its list exist.
 */
package fr.elnobex.naturapass.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.dialogs.SummaryNaturaLiveDialog;
import fr.elnobex.naturapass.fragments.LiveFilPopupFragment;
import fr.elnobex.naturapass.fragments.MapPopupFragment;
import fr.elnobex.naturapass.fragments.ViewMapFragment;
import fr.elnobex.naturapass.fragments.chasses.MesChasseHistoryFragment;
import fr.elnobex.naturapass.pulltorefresh.PullToRefreshListView;
import fr.elnobex.naturapass.testing.Waits;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The live feed of a past hunt's summary lists what happened; an entry opens its object. */
@RunWith(RobolectricTestRunner.class)
public class LiveFeedTest extends LiveTest {

    @Test
    public void theFeedListsWhatHappenedAndAReportOpensOnTheMap() {
        // The report carries a place with an address.
        SummaryNaturaLiveDialog summary = openSummary("\"geolocation\": {\"latitude\": \"47.51\", \"longitude\": \"1.52\", \"address\": \"Bois du Val\"}, ");
        RecyclerView list = feed(summary);
        // Creating and binding the holder for position 0 by hand yields the first entry's view
        // whether or not the RecyclerView has laid out its children.
        RecyclerView.ViewHolder holder = list.getAdapter().createViewHolder(list, list.getAdapter().getItemViewType(0));
        list.getAdapter().bindViewHolder(holder, 0);
        View entry = holder.itemView;
        assertEquals("Paul Roux", text(entry, R.id.username_tv));
        assertEquals("Chevreuil vu au bois", text(entry, R.id.desc_tv_publi));
        // The position shows latitude and longitude, with two spaces between them; the address is
        // not part of this text.
        assertEquals("Lat. 47.51  Lng. 1.52", text(entry, R.id.tv_geo));

        entry.findViewById(R.id.layout_geolocation).performClick();
        ViewMapFragment place = waitFor(ViewMapFragment.class);
        // A one-element array lets the callback lambda hand the map back to the test.
        GoogleMap[] map = {null};
        ((SupportMapFragment) place.getChildFragmentManager().findFragmentById(R.id.viewMapFragment)).getMapAsync(m -> map[0] = m);
        // Markers are added some time after the map is ready, so the wait covers both.
        Waits.until("the report on the map", () -> map[0] != null && !map[0].getMarkers().isEmpty(), 10000);
        assertEquals(new LatLng(47.51, 1.52), map[0].getMarkers().get(0).getPosition());
    }

    @Test
    public void theMapTabOpensOnASummaryWhoseReportHasNoPlace() {
        // An empty geolocation means the report has no place at all.
        SummaryNaturaLiveDialog summary = openSummary("");
        summary.getView().findViewById(R.id.liveMapPopup).performClick();
        summary.getView().findViewById(R.id.liveFilPopup).performClick();
        // the tabs load one after the other: the feed back means the map tab has placed its items
        Waits.until("the feed again", () -> server.count("GET", "v2/hunts/12/publication/discussion") == 3
                && feed(summary) != null && feed(summary).getAdapter().getItemCount() == 1, 10000);
    }

    @Test
    public void aReportWithoutObservationShowsItsWindowOnTheMapTab() {
        // A place without an address.
        SummaryNaturaLiveDialog summary = openSummary("\"geolocation\": {\"latitude\": \"47.51\", \"longitude\": \"1.52\"}, ");
        summary.getView().findViewById(R.id.liveMapPopup).performClick();
        Waits.until("the map tab", () -> summary.getChildFragmentManager().findFragmentById(R.id.live_summary_content) instanceof MapPopupFragment, 10000);
        Fragment tab = summary.getChildFragmentManager().findFragmentById(R.id.live_summary_content);
        SupportMapFragment mapFragment = (SupportMapFragment) tab.getChildFragmentManager().findFragmentById(R.id.resumeMapFragment);
        GoogleMap[] map = {null};
        mapFragment.getMapAsync(m -> map[0] = m);
        Waits.until("the report on the map", () -> map[0] != null && !map[0].getMarkers().isEmpty(), 10000);

        Marker report = map[0].getMarkers().get(0);
        // Clicking the marker asks for its info window; the map view is then drawn once into an
        // offscreen bitmap before the window is checked.
        map[0].clickMarker(report);
        mapFragment.getView().draw(new Canvas(Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888)));
        assertTrue(report.isInfoWindowShown());
    }

    /** The summary of past hunt 12 from my hunts' history; its feed holds one report of Paul's, placed as given. */
    private SummaryNaturaLiveDialog openSummary(String geolocation) {
        // no creation date: DateUtils.DATE_INPUT_FORMAT is empty in the first commit, so a dated
        // entry loses its place (and two dated entries can't be sorted)
        server.seed("GET", "v2/hunts/12/publication/discussion", 200, "[{\"type\": \"publication\", \"id\": 301, \"content\": \"Chevreuil vu au bois\","
                + " \"created\": \"\", \"owner\": {\"id\": \"9\", \"firstname\": \"Paul\", \"lastname\": \"Roux\"},"
                + " " + geolocation + "\"sharing\": {\"share\": 3}}]");
        // No current hunts are owned, so hunt 12 appears only in the history.
        server.seed("GET", "lounges/owning", 200, "{\"lounges\": []}");
        // Past hunt 12, "Chevreuil au Val", is owned by Paul (id 9), and the connected user has id
        // 7.
        server.seed("GET", "lounges/old/owning", 200, "{\"lounges\": [{\"id\": 12, \"name\": \"Chevreuil au Val\", \"access\": 2,"
                + " \"owner\": {\"id\": \"9\", \"firstname\": \"Paul\", \"lastname\": \"Roux\"}, \"connected\": {\"user\": {\"id\": \"7\"}, \"access\": 2, \"participation\": 1}}]}");
        activity.findViewById(R.id.chasse_layout).performClick();
        // The hunts screen loads asynchronously; the history button is looked up only once its
        // view exists.
        Waits.until("my hunts", () -> shown() != null && shown().getView() != null && shown().getView().findViewById(R.id.btn_history_chasse) != null, 10000);
        tap(R.id.btn_history_chasse);
        MesChasseHistoryFragment history = waitFor(MesChasseHistoryFragment.class);
        ListView hunts = ((PullToRefreshListView) history.getView().findViewById(R.id.listView)).getRefreshableView();
        // Waits for at least two rows and uses the one at position 1 as the past hunt.
        Waits.until("the past hunt", () -> hunts.getAdapter().getCount() > 1, 10000);
        // getView builds a fresh row for that position, and its summary button is clicked
        // directly.
        hunts.getAdapter().getView(1, null, hunts).findViewById(R.id.view_resume).performClick();

        Waits.until("the summary", () -> activity.getSupportFragmentManager().findFragmentByTag("dialog") != null, 10000);
        SummaryNaturaLiveDialog summary = (SummaryNaturaLiveDialog) activity.getSupportFragmentManager().findFragmentByTag("dialog");
        // The summary opens on the feed; it is returned once the feed holds the single seeded
        // report.
        Waits.until("the feed", () -> feed(summary) != null && feed(summary).getAdapter().getItemCount() == 1, 10000);
        return summary;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * Returns null until the summary has a view and its content area holds a LiveFilPopupFragment
     * with a view, so it can be polled inside Waits.until.
     */
    private static RecyclerView feed(SummaryNaturaLiveDialog summary) {
        if (summary.getView() == null)
            return null;
        Fragment feed = summary.getChildFragmentManager().findFragmentById(R.id.live_summary_content);
        return !(feed instanceof LiveFilPopupFragment) || feed.getView() == null ? null : feed.getView().findViewById(R.id.discussionRecyclerView);
    }
}
