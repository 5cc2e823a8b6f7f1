/*
 * Shared setup for the live tests: a JUnit rule gives each test a stub server, and the @Before
 * resets the database singletons, signs in, seeds the server and only then starts MainActivity.
 * Subclasses read server and activity and use the helpers, which find screens through the fragment
 * in the content frame. Each helper waits up to ten seconds and fails with the name it was given.
 */
package fr.elnobex.naturapass.live;

import android.app.Application;
import android.support.v4.app.Fragment;
import android.widget.ListView;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.MainActivity;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.database.CacheDatabaseHelper;
import fr.elnobex.naturapass.database.DatabaseHelper;
import fr.elnobex.naturapass.fragments.chasses.livecarte.CreatePublicationFragment;
import fr.elnobex.naturapass.fragments.chasses.livecarte.HMapFragment;
import fr.elnobex.naturapass.testing.Categories;
import fr.elnobex.naturapass.testing.StubServerRule;
import fr.elnobex.naturapass.testing.Waits;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import stubs.server.StubServer;

/**
 * The way into a live hunt for the tests: signed in as user 7 (Jean Martin), member of hunt 12
 * whose live runs from an hour ago to an hour from now, with what live/live.json and categories.json
 * seed; the main screen's live entry opens its map.
 */
abstract class LiveTest {

    @Rule
    public StubServerRule stub = new StubServerRule();

    protected final Application context = RuntimeEnvironment.getApplication();
    protected StubServer server;
    protected MainActivity activity;

    @Before
    public void signedInDuringTheLive() throws Exception {
        server = stub.server();
        // Clearing the singletons makes each test open a fresh database rather than reuse one left
        // by an earlier test in the same JVM.
        DatabaseHelper.instance = null;
        CacheDatabaseHelper.instance = null;
        PreferenceManager.setSessionID("s3ss10n", context);
        PreferenceManager.setUserId("7", context);
        server.seedJson("live/live.json");
        Categories.seed(server);
        // Access 2 is the default; a test can call seedLive again with another access, and the
        // later seed replaces these answers.
        seedLive(2);
        // The activity starts after seeding, because the requests it makes on start read the
        // seeded answers.
        activity = Robolectric.setupActivity(MainActivity.class);
    }

    /** The live under way, my access to it (3: its admin); it is in my hunts too, where members may post. */
    protected void seedLive(int access) {
        // One hunt object feeds both the live list and my owning hunts. It begins an hour before
        // the test and ends an hour after, so it is under way, and access goes into
        // connected.access.
        String hunt = "{\"id\": 12, \"name\": \"Chevreuil au Val\", \"loungetag\": \"chevreuil-val\", \"allow_add\": 1,"
                + " \"meeting\": {\"address\": {\"latitude\": \"47.5\", \"longitude\": \"1.5\", \"address\": \"Le Val\"},"
                + " \"date_begin\": \"" + iso(-3600000) + "\", \"date_end\": \"" + iso(3600000) + "\"},"
                + " \"connected\": {\"user\": {\"id\": \"7\", \"fullname\": \"Jean Martin\"}, \"access\": " + access + ", \"participation\": 1}}";
        server.seed("GET", "v2/hunt/live", 200, "{\"live\": [" + hunt + "]}");
        server.seed("GET", "lounges/owning", 200, "{\"lounges\": [" + hunt + "]}");
    }

    /** A date as the server writes it, that many ms from now. */
    protected static String iso(long fromNow) {
        // The Z letters write the zone as a numeric offset such as +0100.
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZ", Locale.FRENCH).format(new Date(System.currentTimeMillis() + fromNow));
    }

    /** The live map, opened from the main screen's side menu. */
    protected HMapFragment openLive() {
        ListView menu = activity.findViewById(R.id.left_drawer);
        // The position and the id passed are both MENU_LIVE, which the drawer's item listener is
        // given.
        menu.performItemClick(null, MainActivity.MENU_LIVE, MainActivity.MENU_LIVE);
        return waitFor(HMapFragment.class);
    }

    protected Fragment shown() {
        // Null while nothing is in the content frame.
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    protected <T extends Fragment> T waitFor(Class<T> screen) {
        // The view is also required, so callers can look up child views as soon as this returns.
        Waits.until(screen.getSimpleName(), () -> screen.isInstance(shown()) && shown().getView() != null, 10000);
        return screen.cast(shown());
    }

    /** The report screen sends its report: the publication the server gets. */
    protected JSONObject sendReport() throws JSONException {
        waitFor(CreatePublicationFragment.class);
        tap(R.id.button_envoyer);
        Waits.until("the report sent", () -> server.count("POST", "publications") == 1, 10000);
        // The server's last POST body wraps the report under "publication".
        return new JSONObject(server.last("POST", "publications").body).getJSONObject("publication");
    }

    protected void tap(int id) {
        // Throws if the shown fragment has no view with that id.
        shown().getView().findViewById(id).performClick();
    }
}
