/*
 * Exercises MainActivity with a signed-in user: menu navigation and its back stack, and a refresh
 * after a queued publication is synced. It also covers pushes turned into badges and
 * notifications, the menu shortcuts with their toolbar colours and titles, the Game Fair hunt
 * entry, and sign-out. The before-method stores the session, device token, user id and email that
 * the activity and its requests read, and the stub server supplies every answer. Most steps idle
 * the main looper so that posted fragment transactions and UI updates run before anything is
 * asserted.
 */
package fr.elnobex.naturapass.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;

import fr.elnobex.naturapass.FCMMessagingService;
import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.LoginActivity;
import fr.elnobex.naturapass.activity.MainActivity;
import fr.elnobex.naturapass.bean.MesLounges;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.database.DatabaseHelper;
import fr.elnobex.naturapass.fragments.DashboardFragment;
import fr.elnobex.naturapass.fragments.FriendMurFragment;
import fr.elnobex.naturapass.fragments.PostDetaiFragment;
import fr.elnobex.naturapass.fragments.amis.AmisInvitePrepareEmailFragment;
import fr.elnobex.naturapass.fragments.chasses.ChasseMurFragment;
import fr.elnobex.naturapass.fragments.chasses.MesChasseFragment;
import fr.elnobex.naturapass.fragments.chasses.MesParticipateFragment;
import fr.elnobex.naturapass.fragments.chasses.creator.CreateChasseFragment;
import fr.elnobex.naturapass.fragments.discussion.DiscussionFragment;
import fr.elnobex.naturapass.fragments.groups.MesGroupFragment;
import fr.elnobex.naturapass.fragments.mur.NotificationFragment;
import fr.elnobex.naturapass.fragments.parametres.MyProfileListFragment;
import fr.elnobex.naturapass.pulltorefresh.PullToRefreshListView;
import fr.elnobex.naturapass.syncadapter.SyncUtils;
import fr.elnobex.naturapass.syncadapter.provider.PublishcationEntry;
import fr.elnobex.naturapass.testing.StubServerRule;
import fr.elnobex.naturapass.testing.Waits;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.HashMap;
import java.util.Map;

/**
 * The main screen: its side menu over the dashboard, the pushes it counts and opens, signing out.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Rule
    public StubServerRule stub = new StubServerRule();

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void signedIn() {
        // A fresh helper for each test, so no database from an earlier test is reused.
        DatabaseHelper.instance = null;
        PreferenceManager.setSessionID("s3ss10n", context);
        // The token reappears in the sign-out DELETE path, and the user id 7 appears in the join
        // path and in the seeded post's owner.
        PreferenceManager.setDeviceToken("t0k3n", context);
        PreferenceManager.setUserId("7", context);
        PreferenceManager.setEmail("jean@chasse.fr", context);
    }

    @Test
    public void aMenuScreenOpensOverTheDashboardAndBackOnTheDashboardLeavesTheApp() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        activity.selectMenuEntry(MainActivity.MENU_MUR);
        // Called only for its looper idle, so the wall transaction commits before the next entry
        // is chosen.
        shown(activity);
        activity.selectMenuEntry(MainActivity.MENU_NOTIFICATIONS);
        assertTrue(shown(activity) instanceof NotificationFragment);
        // Two entries after two menu screens, yet one back press lands on the dashboard. The
        // second screen took the first one's place rather than stacking over it.
        assertEquals(2, activity.getSupportFragmentManager().getBackStackEntryCount());

        activity.onBackPressed();
        assertTrue(shown(activity) instanceof DashboardFragment);
        activity.onBackPressed();
        // On the dashboard, back finishes the activity instead of popping to an empty frame.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aScreenLeftUnderOneAddedOverItRefreshesWhenItShowsAgain() throws Exception {
        stub.server().seedJson("wall/wall.json");
        // The post's owner id matches the user id set before each test.
        stub.server().seed("POST", "publications", 200, "{\"publication\": {\"id\": \"50\", \"content\": \"Chevreuil au gagnage\", \"owner\": {\"id\": \"7\"}}}");
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        activity.selectMenuEntry(MainActivity.MENU_MUR);
        ListView wall = ((PullToRefreshListView) shown(activity).getView().findViewById(R.id.listView)).getRefreshableView();
        Waits.until("the wall", () -> wall.getAdapter().getCount() > 1, 5000);
        // The adapter's view for row 1 is clicked directly, so the list need not lay it out first.
        wall.getAdapter().getView(1, null, wall).performClick();
        assertTrue(shown(activity) instanceof PostDetaiFragment);

        ContentValues queued = new ContentValues();
        queued.put("entry_id", "p1");
        queued.put("accountName", "jean@chasse.fr");
        queued.put("mediaType", PublishcationEntry.MESSAGE_TYPE);
        queued.put("urlString", "publications");
        queued.put("content", "{\"publication\": {\"content\": \"Chevreuil au gagnage\"}}");
        // A message row in the form the sync adapter reads, sent to the publications route seeded
        // above.
        context.getContentResolver().insert(PublishcationEntry.Entry.CONTENT_URI, queued);
        SyncUtils.TriggerRefresh("jean@chasse.fr");
        // Waiting on this preference makes sure the post has gone out before going back, so the
        // wall has something new to load.
        Waits.until("the publication sent", () -> PreferenceManager.isPostMessageAdded(context), 5000);
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        // Row 1 now holds the new post, so the wall reloaded when shown again, without a pull.
        assertEquals("Chevreuil au gagnage", ((TextView) wall.getAdapter().getView(1, null, wall).findViewById(R.id.desc_tv)).getText().toString());
    }

    @Test
    public void aPushedMessageRaisesTheMenuCountsAndItsNotificationOpensTheDiscussion() {
        MainActivity open = Robolectric.setupActivity(MainActivity.class);
        Map<String, String> data = new HashMap<>();
        data.put("type", "chat.new_message");
        data.put("message", "Paul");
        data.put("content", "On se retrouve au col ?");
        data.put("object_id", "77");
        data.put("notification_id", "60");
        data.put("user", "9");
        // The data map mimics a chat payload; the service is built apart from the open activity
        // and receives it directly.
        Robolectric.setupService(FCMMessagingService.class).onMessageReceived(new RemoteMessage(data));
        // Badge updates are posted to the main looper and only show after idling.
        shadowOf(Looper.getMainLooper()).idle();
        ListView menu = open.findViewById(R.id.left_drawer);
        // The menu row is taken from the adapter at its menu index, so it is checked even when not
        // laid out.
        assertEquals("1", badge(menu.getAdapter().getView(MainActivity.MENU_NOTIFICATIONS, null, menu)));
        assertEquals("1", badge(open.findViewById(R.id.chat_layout)));

        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is looked up under the notification_id value, and its content intent is
        // unwrapped to the intent it would launch.
        Intent tap = shadowOf(shadowOf(notifications).getNotification(60).contentIntent).getSavedIntent();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown(activity) instanceof DiscussionFragment);
        // The discussion id comes from object_id and is read back as an int.
        assertEquals(77, shown(activity).getArguments().getInt("discussionID"));
        activity.onBackPressed();
        // The discussion opened over the dashboard, not on its own.
        assertTrue(shown(activity) instanceof DashboardFragment);
    }

    @Test
    public void theMenuEntriesUnderItsListOpenTheirScreensOverTheDashboardWithTheirBarsColourAndTitle() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // Each row holds the view clicked, the fragment expected, the toolbar colour and the
        // title. Each screen replaces the previous one, so the back stack stays at two throughout.
        Object[][] entries = {
                {R.id.chasse_layout, MesChasseFragment.class, R.color.chasse_actionbar, R.string.salon},
                {R.id.setting_layout, MyProfileListFragment.class, R.color.param_actionbar, R.string.parametres},
                {R.id.group_layout, MesGroupFragment.class, R.color.group_actionbar, R.string.group},
                {R.id.amis_layout, AmisInvitePrepareEmailFragment.class, R.color.amis_actionbar, R.string.dashboard_amis},
                {R.id.chat_layout, DiscussionFragment.class, R.color.discussion_actionbar, R.string.discussion},
                {R.id.natura_layout, FriendMurFragment.class, R.color.actionbar_background, R.string.mur}};
        for (Object[] entry : entries) {
            activity.findViewById((int) entry[0]).performClick();
            assertEquals(entry[1], shown(activity).getClass());
            assertEquals(2, activity.getSupportFragmentManager().getBackStackEntryCount());
            assertEquals(activity.getString((int) entry[3]), activity.getSupportActionBar().getTitle());
            // The toolbar background must be a ColorDrawable, or the cast throws.
            assertEquals(ContextCompat.getColor(activity, (int) entry[2]), ((ColorDrawable) activity.findViewById(R.id.toolbar).getBackground()).getColor());
        }
        // the hunt form sets no bar of its own
        activity.findViewById(R.id.create_chasse_layout).performClick();
        assertTrue(shown(activity) instanceof CreateChasseFragment);
    }

    @Test
    public void theGameFairEntryJoinsThatHuntAndOpensIt() {
        stub.server().seed("GET", "lounges/516", 200, "{\"lounge\": {\"id\": 516, \"name\": \"Game Fair\", \"access\": 2,"
                + " \"owner\": {\"id\": \"3\", \"firstname\": \"Luc\", \"lastname\": \"Petit\"}, \"connected\": false}}");
        // The join path carries the user id 7 before the lounge id.
        stub.server().seed("POST", "lounges/7/joins/516", 200, "{}");
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // With connected false, the entry posts a join and then opens the participation screen
        // with the lounge as a parcelable.
        activity.findViewById(R.id.game_fair_layout).performClick();

        Waits.until("the hunt", () -> shown(activity) instanceof MesParticipateFragment, 5000);
        assertEquals(516, ((MesLounges) shown(activity).getArguments().getParcelable("chasseObject")).getLoungeId());
        // Exactly one join request, so a repeated join would show here.
        assertEquals(1, stub.server().count("POST", "lounges/7/joins/516"));
        assertEquals(activity.getString(R.string.salon), activity.getSupportActionBar().getTitle());
        assertEquals(ContextCompat.getColor(activity, R.color.chasse_actionbar), ((ColorDrawable) activity.findViewById(R.id.toolbar).getBackground()).getColor());

        // the main screen opened again enters the hunt joined
        stub.server().seed("GET", "lounges/516", 200, "{\"lounge\": {\"id\": 516, \"name\": \"Game Fair\", \"access\": 2,"
                + " \"connected\": {\"user\": {\"id\": \"7\"}, \"access\": 2, \"participation\": 1}}}");
        // The second seed for the same route answers later requests. Now connected, the entry
        // opens the hunt's wall by its id.
        MainActivity again = Robolectric.setupActivity(MainActivity.class);
        again.findViewById(R.id.game_fair_layout).performClick();
        Waits.until("the hunt's wall", () -> shown(again) instanceof ChasseMurFragment, 5000);
        assertEquals(516, shown(again).getArguments().getInt("chasseID"));
    }

    @Test
    public void signOutFromTheMenuForgetsTheDeviceClearsTheSessionAndOpensSignIn() {
        stub.server().seed("DELETE", "users/android/devices/t0k3n", 200, "{}");
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);

        activity.findViewById(R.id.disconnect_layout).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Waits.until("the sign-in screen", activity::isFinishing, 5000);

        // The device is removed once, under its stored token.
        assertEquals(1, stub.server().count("DELETE", "users/android/devices/t0k3n"));
        assertNull(PreferenceManager.getSessionID(context));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
    }

    /**
     * Idles first so pending fragment transactions commit before the content frame is read.
     */
    private static Fragment shown(MainActivity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /**
     * Returns null when the count view is hidden, so a hidden badge never equals a number.
     */
    private static String badge(View entry) {
        TextView count = entry.findViewById(R.id.menu_count);
        return count.getVisibility() == View.VISIBLE ? count.getText().toString() : null;
    }
}
