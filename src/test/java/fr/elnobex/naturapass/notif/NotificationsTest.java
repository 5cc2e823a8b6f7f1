/*
 * Drives the notifications and invitations screens of MainActivity against a stub server and
 * checks what the user sees and what the app sends. Each test starts signed in with the JSON
 * fixture held in memory, seeds the requests it expects, then opens the screen through the side
 * menu or a fragment transaction. openNotifications and listOf bring the list up and wait for its
 * rows. badge reads the menu's unread count, and the Waits calls poll until the work on other
 * threads has shown its result. The notification rows sit at list positions 1 and 2, and the
 * fixture has one unread row (position 1) and one read friendship row (position 2).
 */
package fr.elnobex.naturapass.notif;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.MainActivity;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.database.DatabaseHelper;
import fr.elnobex.naturapass.database.NotificationDB;
import fr.elnobex.naturapass.fragments.DashboardFragment;
import fr.elnobex.naturapass.fragments.FriendMurFragment;
import fr.elnobex.naturapass.fragments.PostDetaiFragment;
import fr.elnobex.naturapass.fragments.mur.InvitationFragment;
import fr.elnobex.naturapass.testing.Gestures;
import fr.elnobex.naturapass.testing.StubServerRule;
import fr.elnobex.naturapass.testing.Waits;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.ThreadPoolExecutor;

import org.apache.commons.io.IOUtils;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Notifications and invitations list what the server holds; opening one marks it read, the
 * menu's count goes down and MainActivity.navigateView takes it to its object.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {

    @Rule
    public StubServerRule stub = new StubServerRule();

    private final Application context = RuntimeEnvironment.getApplication();
    private String held;

    @Before
    public void signedIn() throws Exception {
        // Clears the static helper instance so that one left by an earlier test in the same run is
        // not used for this one.
        DatabaseHelper.instance = null;
        PreferenceManager.setSessionID("s3ss10n", context);
        PreferenceManager.setUserId("7", context);
        // One fixture serves every list here: the notifications page and, in the last test, the
        // invitations page.
        held = IOUtils.toString(getClass().getResourceAsStream("/notif/notifications.json"), StandardCharsets.UTF_8);
    }

    @Test
    public void openingAnUnreadNotificationMarksItReadLowersTheCountAndGoesToItsObject() {
        // Only the first page (limit 20, offset 0) is seeded, which is all the two-row fixture
        // needs.
        stub.server().seed("GET", "v2/notification/all/status?limit=20&offset=0", 200, held);
        // 501 is the unread notification opened below, and the same id is used for the system
        // notification posted next, so the test can check that both are cleared.
        stub.server().seed("PUT", "users/501/read", 200, "{}");
        notifications().notify(501, new Notification());
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        ListView menu = activity.findViewById(R.id.left_drawer);
        ListView list = openNotifications(activity);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Paul a commenté votre publication", text(list.getChildAt(1), R.id.content_tv));
        assertEquals(View.VISIBLE, list.getChildAt(1).findViewById(R.id.icon_unread).getVisibility());
        assertEquals(View.INVISIBLE, list.getChildAt(2).findViewById(R.id.icon_unread).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.mark_all_read).getVisibility());
        // One unread row in the fixture gives a count of "1".
        assertEquals("1", badge(menu));

        // Position and id are both 1, which is the unread row checked above.
        list.performItemClick(list.getChildAt(1), 1, 1);
        Waits.until("the screen of its object", () -> activity.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof PostDetaiFragment, 5000);
        // Opening the row sends exactly one read request for it.
        assertEquals(1, stub.server().count("PUT", "users/501/read"));
        assertNull(badge(menu));
        // The system notification posted under 501 is gone once its row has been opened.
        assertNull(shadowOf(notifications()).getNotification(501));
        // Going back from the object's screen lands on the dashboard, not on the notifications
        // list.
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof DashboardFragment);
    }

    @Test
    public void markAllReadClearsTheCount() {
        stub.server().seed("GET", "v2/notification/all/status?limit=20&offset=0", 200, held);
        stub.server().seed("PUT", "v2/notifications/readall", 200, "{}");
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        ListView menu = activity.findViewById(R.id.left_drawer);
        ListView list = openNotifications(activity);

        // The button was visible because one row was unread; it goes GONE once the read-all
        // request has been answered.
        activity.findViewById(R.id.mark_all_read).performClick();
        Waits.until("all read", () -> activity.findViewById(R.id.mark_all_read).getVisibility() == View.GONE, 5000);
        shadowOf(Looper.getMainLooper()).idle();
        // Row 1 was the unread one; its icon is now hidden like the read row's.
        assertEquals(View.INVISIBLE, list.getChildAt(1).findViewById(R.id.icon_unread).getVisibility());
        assertNull(badge(menu));
    }

    @Test
    public void aConfirmedFriendshipOpensTheFriendsWallUnderTheirName() {
        // No read request is seeded because row 2 is already read; this test only follows the
        // navigation.
        stub.server().seed("GET", "v2/notification/all/status?limit=20&offset=0", 200, held);
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        ListView list = openNotifications(activity);

        list.performItemClick(list.getChildAt(2), 2, 2);
        Waits.until("the friend's wall", () -> activity.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof FriendMurFragment, 5000);
        // The friend's wall asks for profile 10, the friend's id in the fixture, and the name is
        // checked only after that answer has arrived.
        Waits.until("its profile asked", () -> stub.server().count("GET", "v2/users/10") == 1, 5000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Marie Petit", text(activity.getSupportFragmentManager().findFragmentById(R.id.content_frame).getView(), R.id.username_tv));
    }

    @Test
    public void aFailedLoadLeavesTheCountAndTheUnreadNotificationsAsTheyWere() {
        stub.server().seed("GET", "v2/notification/all/status?limit=20&offset=0", 200, held);
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        ListView menu = activity.findViewById(R.id.left_drawer);
        openNotifications(activity);
        // This first load succeeds and sets the count, so the state the failed reload must keep is
        // known.
        assertEquals("1", badge(menu));
        activity.onBackPressed();

        // Seeding the same request again makes the reload answer 500.
        stub.server().seed("GET", "v2/notification/all/status?limit=20&offset=0", 500, "{}");
        menu.performItemClick(null, MainActivity.MENU_NOTIFICATIONS, MainActivity.MENU_NOTIFICATIONS);
        // The wait ends once the second request has gone out and no AsyncTask is still active in
        // the pool, so the failure has been handled before the main looper is idled.
        Waits.until("the failed load", () -> stub.server().count("GET", "v2/notification/all/status") == 2
                && ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() == 0, 5000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("1", badge(menu));
        // The stored unread notification survives the failed load.
        assertEquals(1, NotificationDB.getInstance().getNotReadedNotification().size());
    }

    @Test
    public void anOfflinePullUpAtTheEndKeepsTheNotificationsShownOnce() {
        stub.server().seed("GET", "v2/notification/all/status?limit=20&offset=0", 200, held);
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        ListView list = openNotifications(activity);

        // With no active network the app has to read from its store instead of the server.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Gestures.pull(activity.findViewById(R.id.notification_listview), 400, 50);
        // The stored page is read on the AsyncTask pool; waiting for it to drain makes the check
        // below see the final list.
        Waits.until("the stored page read", () -> ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() == 0, 5000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.list_layout).getVisibility());
        // Still two rows plus the extra item: the stored page is not appended a second time.
        assertEquals(2 + 1, list.getAdapter().getCount());
    }

    @Test
    public void invitationsListTheUnreadInvitationsTheServerHolds() {
        stub.server().seed("GET", "v2/notification/unread/invitation?limit=20&offset=0", 200, held);
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // Opens the invitations screen directly with a transaction, on the back stack, instead of
        // through the menu.
        activity.getSupportFragmentManager().beginTransaction().addToBackStack("InvitationFragment")
                .replace(R.id.content_frame, new InvitationFragment(), "InvitationFragment").commit();
        shadowOf(Looper.getMainLooper()).idle();

        ListView list = listOf(activity);
        // Same two fixture rows plus one extra adapter item as the notifications list.
        Waits.until("the invitations", () -> list.getAdapter().getCount() == 2 + 1, 5000);
        assertEquals("INVITATIONS", ((TextView) activity.findViewById(R.id.top_tilte)).getText().toString());
    }

    /** Opens Notifications from the menu, as a user does, and waits for the server's two rows. */
    private static ListView openNotifications(MainActivity activity) {
        ((ListView) activity.findViewById(R.id.left_drawer)).performItemClick(null, MainActivity.MENU_NOTIFICATIONS, MainActivity.MENU_NOTIFICATIONS);
        // listOf idles the main looper first, so the fragment transaction started by the menu
        // click has run and the list view exists.
        ListView list = listOf(activity);
        Waits.until("the notifications", () -> list.getAdapter().getCount() == 2 + 1, 5000);
        return list;
    }

    private static ListView listOf(MainActivity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        // The pull-to-refresh wrapper holds the ListView whose adapter and children the tests
        // read.
        return ((fr.elnobex.naturapass.pulltorefresh.PullToRefreshListView) activity.findViewById(R.id.notification_listview)).getRefreshableView();
    }

    /** The count the menu's notifications row shows, null when hidden. */
    private static String badge(ListView menu) {
        // A fresh row is built from the adapter with no recycled view, so it shows the adapter's
        // current count rather than a row drawn earlier.
        View row = menu.getAdapter().getView(MainActivity.MENU_NOTIFICATIONS, null, menu);
        TextView count = row.findViewById(R.id.menu_count);
        return count.getVisibility() == View.VISIBLE ? count.getText().toString() : null;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Robolectric's shadow of this service records the posted notifications that the first test
     * checks.
     */
    private NotificationManager notifications() {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
