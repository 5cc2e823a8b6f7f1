/*
 * Robolectric tests drive MainActivity against the stub server held by StubServerRule, seeded per
 * test, with wall/wall.json for the wall's default responses, and check rendered rows, the
 * fragment in content_frame and the requests the stub recorded. Each test first calls openWall,
 * since list(), rows() and row() all read the activity it sets. Row helpers skip the list's header
 * views, so row(0) is the first publication. shown() idles the main looper before looking up the
 * fragment, so pending transactions have committed. asked() counts publication-list requests by
 * exact query, which tells how many times a given page was fetched.
 */
package fr.elnobex.naturapass.wall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.MainActivity;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.dialogs.SettingsDialogFragment;
import fr.elnobex.naturapass.fragments.PostDetaiFragment;
import fr.elnobex.naturapass.fragments.amis.AmisSearchFragment;
import fr.elnobex.naturapass.fragments.discussion.AmisChatFragment;
import fr.elnobex.naturapass.fragments.mur.FilterFragment;
import fr.elnobex.naturapass.fragments.mur.LikesAmisFragment2;
import fr.elnobex.naturapass.fragments.mur.MurFragment;
import fr.elnobex.naturapass.fragments.mur.NotificationFragment;
import fr.elnobex.naturapass.pulltorefresh.PullToRefreshListView;
import fr.elnobex.naturapass.testing.Gestures;
import fr.elnobex.naturapass.testing.StubServerRule;
import fr.elnobex.naturapass.testing.Waits;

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

import stubs.server.StubServer;

/**
 * The wall opened from the side menu: reading it, liking and commenting, filtering it, its menu,
 * and editing (through the edit menu) and deleting one's own publication.
 */
@RunWith(RobolectricTestRunner.class)
public class WallTest {

    /**
     * JUnit builds a new test instance, and so a new rule, for each test method; tests seed
     * responses on its server() and read back what it recorded.
     */
    @Rule
    public StubServerRule stub = new StubServerRule();

    private final Context context = RuntimeEnvironment.getApplication();
    private MainActivity activity;

    /**
     * Runs before each test, so the session and user are stored before openWall builds
     * MainActivity.
     */
    @Before
    public void signedIn() throws Exception {
        PreferenceManager.setSessionID("s3ss10n", context);
        PreferenceManager.setUserId("7", context);
        PreferenceManager.setFirstName("Jean", context);
        PreferenceManager.setLastName("Martin", context);
        stub.server().seedJson("wall/wall.json");
    }

    private void openWall() {
        // setupActivity takes the activity through create, start and resume.
        activity = Robolectric.setupActivity(MainActivity.class);
        ListView menu = activity.findViewById(R.id.left_drawer);
        // Clicking the drawer at position MENU_MUR opens the wall; waiting until rows appear means
        // every test starts with the first page already shown, or fails after 5000 ms.
        menu.performItemClick(null, MainActivity.MENU_MUR, MainActivity.MENU_MUR);
        Waits.until("the wall's publications", () -> rows() > 0, 5000);
    }

    private ListView list() {
        // The pull-to-refresh widget wraps a plain ListView, whose adapter also counts the header
        // views.
        return ((PullToRefreshListView) activity.findViewById(R.id.listView)).getRefreshableView();
    }

    private int rows() {
        PullToRefreshListView wall = activity.findViewById(R.id.listView);
        // Returns 0 while the wall's list is not yet inflated, so Waits.until can poll this before
        // the wall exists; with 3 adapter items and 1 header it gives 2.
        return wall == null ? 0 : list().getAdapter().getCount() - list().getHeaderViewsCount();
    }

    private View row(int index) {
        // Builds a freshly bound view from the adapter at the header-shifted position, so it
        // reflects the adapter's current data rather than what is on screen.
        return list().getAdapter().getView(list().getHeaderViewsCount() + index, null, list());
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private Fragment shown() {
        // Idling the main looper lets queued fragment transactions commit before the lookup.
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /**
     * Matching is by exact query string, so a filtered request such as
     * "limit=10&offset=0&sharing=1" does not count toward "limit=10&offset=0".
     */
    private int asked(String query) {
        int count = 0;
        for (StubServer.Request request : stub.server().requests())
            if (request.path.equals("v2/publications") && query.equals(request.query))
                count++;
        return count;
    }

    // the list's loading row shows while a reload runs
    private boolean reloading() {
        // Adapter position 0 is the first header, whose first child is the loading row.
        View header = list().getAdapter().getView(0, null, list());
        return ((android.view.ViewGroup) header).getChildAt(0).getVisibility() == View.VISIBLE;
    }

    @Test
    public void theWallListsPublicationsReloadsLoadsMoreAndOpensOne() {
        openWall();
        // The two publications come from wall.json.
        assertEquals(2, rows());
        assertEquals("Beau brocard ce matin", text(row(0), R.id.desc_tv));
        assertEquals("Jean Martin", text(row(0), R.id.username_tv));

        // A downward drag from y 50 to 400 reloads: the first page is then asked twice, once on
        // opening and once now, and the loading row must be hidden again.
        Gestures.pull(activity.findViewById(R.id.listView), 50, 400);
        Waits.until("the reload", () -> asked("limit=10&offset=0") == 2 && !reloading(), 5000);
        // scrolled to its end, the list takes a pull up
        while (list().canScrollVertically(1))
            list().scrollListBy(100);
        // Dragging up from 250 to 20 at the list's end asks for the next page at offset 2, the
        // number of rows already held.
        Gestures.pull(activity.findViewById(R.id.listView), 250, 20);
        Waits.until("the next page", () -> rows() == 3, 5000);
        assertEquals("Premier sanglier", text(row(2), R.id.desc_tv));
        assertEquals(1, asked("limit=10&offset=2"));

        // Opening a publication shows its detail, which loads its comments.
        row(0).performClick();
        assertTrue(shown() instanceof PostDetaiFragment);
        ListView comments = activity.findViewById(R.id.lst_comments);
        Waits.until("the publication's comments", () -> comments.getAdapter().getCount() == 2, 5000);
        assertEquals("Bravo !", text(comments.getAdapter().getView(1, null, comments), R.id.desc_tv));
    }

    @Test
    public void aLikeAndACommentReachTheServerAndShowOnThePublication() throws Exception {
        // Publication 41 is the first row, the signed-in user's own.
        stub.server().seed("POST", "v2/publications/41/likes", 200, "{}");
        stub.server().seed("POST", "v2/publications/41/comments", 200,
                "{\"comment\": {\"id\": \"6\", \"content\": \"Superbe\", \"owner\": {\"firstname\": \"Jean\", \"lastname\": \"Martin\"}}}");
        openWall();

        row(0).findViewById(R.id.like_image).performClick();
        Waits.until("the like", () -> text(row(0), R.id.total_likes_tv).equals("3"), 5000);
        assertEquals(1, stub.server().count("POST", "v2/publications/41/likes"));
        // After the like the current user's name leads the list of likers.
        assertEquals("Jean Martin, Paul Roux, Luc Blanc aiment cette publication", text(row(0), R.id.txt_liked_users));

        row(0).findViewById(R.id.total_likes_tv).performClick();
        assertTrue(shown() instanceof LikesAmisFragment2);
        ListView likers = shown().getView().findViewById(R.id.lst_amis);
        Waits.until("the likers", () -> likers.getAdapter().getCount() == 2, 5000);
        assertEquals("Paul Roux", text(likers.getAdapter().getView(0, null, likers), R.id.title));
        activity.onBackPressed();

        // The comments counter opens the same detail screen as the row.
        row(0).findViewById(R.id.total_comments_tv).performClick();
        View detail = shown().getView();
        ListView comments = detail.findViewById(R.id.lst_comments);
        Waits.until("the publication's comments", () -> comments.getAdapter().getCount() == 2, 5000);
        ((EditText) detail.findViewById(R.id.et_comment)).setText("Superbe");
        detail.findViewById(R.id.btn_send).performClick();
        Waits.until("the comment", () -> comments.getAdapter().getCount() == 3, 5000);

        // The request body nests the text under "comment".
        JSONObject sent = new JSONObject(stub.server().last("POST", "v2/publications/41/comments").body);
        assertEquals("Superbe", sent.getJSONObject("comment").getString("content"));
        assertEquals("Superbe", text(comments.getAdapter().getView(2, null, comments), R.id.desc_tv));
        assertEquals("2", text(detail, R.id.total_comments_tv));
        activity.onBackPressed();
        // The counter on the detail and on the wall row agree after going back.
        assertEquals("2", text(row(0), R.id.total_comments_tv));
    }

    @Test
    public void theWallAsksForTheFilterChosenAndForAllOnceItIsLifted() {
        // Only the filtered first page gets this one-publication answer; unfiltered requests still
        // get wall.json.
        stub.server().seed("GET", "v2/publications?limit=10&offset=0&sharing=1", 200,
                "{\"publications\": [{\"id\": \"40\", \"content\": \"Battue dimanche\"}]}");
        openWall();

        activity.findViewById(R.id.btn_filter).performClick();
        ListView choices = shown().getView().findViewById(R.id.lst_setting);
        assertEquals("Mes amis", text(choices.getAdapter().getView(1, null, choices), R.id.title));
        // Position 1 is "Mes amis", which adds sharing=1 to the request.
        choices.performItemClick(null, 1, 1);
        Waits.until("the friends' publications", () -> rows() == 1, 5000);
        assertEquals("Battue dimanche", text(row(0), R.id.desc_tv));
        assertEquals(1, asked("limit=10&offset=0&sharing=1"));

        activity.findViewById(R.id.btn_filter).performClick();
        ListView again = shown().getView().findViewById(R.id.lst_setting);
        // Choosing the active filter again lifts it, so the plain first page is asked a second
        // time (opening, then lifting), and both publications return.
        again.performItemClick(null, 1, 1);
        Waits.until("all the publications", () -> rows() == 2, 5000);
        assertEquals(2, asked("limit=10&offset=0"));
    }

    @Test
    public void theWallsTabOpensTheWallsMenuWhoseEntriesReachTheirScreens() {
        openWall();
        // entries and screens are parallel: entry i must lead to screen i.
        int[] entries = {R.id.goto_chat, R.id.goto_notifications, R.id.search_input_mur, R.id.filter_marker};
        Class<?>[] screens = {AmisChatFragment.class, NotificationFragment.class, AmisSearchFragment.class, FilterFragment.class};
        for (int i = 0; i < entries.length; i++) {
            activity.findViewById(R.id.btn_mur).performClick();
            // The wall's menu is the latest dialog; choosing an entry must also dismiss it.
            Dialog menu = ShadowDialog.getLatestDialog();
            assertTrue(menu instanceof SettingsDialogFragment && menu.isShowing());
            menu.findViewById(entries[i]).performClick();
            assertFalse(menu.isShowing());
            assertTrue(screens[i].getSimpleName(), screens[i].isInstance(shown()));
            // Going back must return to the wall so the next pass can open the menu again.
            activity.onBackPressed();
            assertTrue(shown() instanceof MurFragment);
        }
    }

    @Test
    public void oneEditsAndDeletesOnesOwnPublicationOnly() throws Exception {
        // These endpoints carry no "v2/" prefix, unlike the wall's list.
        stub.server().seed("PUT", "publications/41", 200, "{}");
        stub.server().seed("DELETE", "publications/41", 200, "{}");
        openWall();
        // Row 1 is another user's publication, so its settings button is hidden.
        assertEquals(View.GONE, row(1).findViewById(R.id.ll_setting_button).getVisibility());

        ListView menu = editMenu();
        assertEquals("Texte et média", text(menu.getAdapter().getView(0, null, menu), R.id.title));
        // "Texte et média" opens an editor filled with the current text.
        menu.performItemClick(null, 0, 0);
        View edit = shown().getView();
        EditText content = edit.findViewById(R.id.et_content);
        assertEquals("Beau brocard ce matin", content.getText().toString());
        content.setText("Beau brocard ce matin, six cors");
        edit.findViewById(R.id.btn_suivant).performClick();
        confirmTheChange();
        assertEquals("Beau brocard ce matin, six cors",
                new JSONObject(stub.server().last("PUT", "publications/41").body).getJSONObject("publication").getString("content"));
        Waits.until("the wall", () -> rows() == 2, 5000);
        assertEquals("Beau brocard ce matin, six cors", text(row(0), R.id.desc_tv));

        row(0).findViewById(R.id.ll_setting_button).performClick();
        // The row's settings popup offers deletion, confirmed through the alert's positive button.
        shadowOf((android.app.Application) context).getLatestPopupWindow().getContentView().findViewById(R.id.rl_supprimer).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Waits.until("the deletion", () -> rows() == 1, 5000);
        assertEquals(1, stub.server().count("DELETE", "publications/41"));
        // Only the other user's publication remains.
        assertEquals("Battue dimanche", text(row(0), R.id.desc_tv));
    }

    @Test
    public void theEditMenuPlacesOnesPublicationOnTheMap() throws Exception {
        // The geocoder answer gives the address sent with the new place.
        stub.server().seed("GET", "maps/api/geocode/json", 200, "{\"results\": [{\"formatted_address\": \"Col de Porte, Sarcenas\"}]}");
        stub.server().seed("PUT", "publications/41", 200, "{}");
        openWall();
        // Without a location the row offers no route button.
        assertEquals(View.GONE, row(0).findViewById(R.id.btn_aller).getVisibility());

        ListView menu = editMenu();
        assertEquals("Emplacement sur la carte", text(menu.getAdapter().getView(1, null, menu), R.id.title));
        menu.performItemClick(null, 1, 1);
        ((SupportMapFragment) shown().getChildFragmentManager().findFragmentById(R.id.map_container))
                .getMapAsync(map -> map.click(new LatLng(45.29, 5.76)));
        shown().getView().findViewById(R.id.btn_suivant).performClick();
        confirmTheChange();
        // The place goes in the PUT body under publication.geolocation, latitude as a string.
        JSONObject place = new JSONObject(stub.server().last("PUT", "publications/41").body).getJSONObject("publication").getJSONObject("geolocation");
        assertEquals("45.29", place.getString("latitude"));
        assertEquals("Col de Porte, Sarcenas", place.getString("address"));

        // back on the wall, the publication is located: the way to its place is offered
        assertTrue(shown() instanceof MurFragment);
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.btn_aller).getVisibility());
    }

    /** The edit menu of my publication, the first row, from its row's settings button. */
    private ListView editMenu() {
        // Must be row(0): only one's own publication has a settings button, and its popup's edit
        // entry opens the menu this returns.
        row(0).findViewById(R.id.ll_setting_button).performClick();
        shadowOf((android.app.Application) context).getLatestPopupWindow().getContentView().findViewById(R.id.rl_editer).performClick();
        return shown().getView().findViewById(R.id.lst_setting);
    }

    /** The change sent, its confirmation accepted. */
    private static void confirmTheChange() {
        // ProgressDialog is itself an AlertDialog, so while the request runs the latest dialog may
        // be the progress one; waiting until a showing, non-progress alert appears reaches the
        // confirmation before pressing its positive button.
        Waits.until("the change", () -> ShadowAlertDialog.getLatestDialog() != null && ShadowAlertDialog.getLatestDialog().isShowing()
                && !(ShadowAlertDialog.getLatestDialog() instanceof ProgressDialog), 5000);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }
}
