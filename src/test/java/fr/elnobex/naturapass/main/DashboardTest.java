/*
 * Checks the home dashboard under Robolectric against answers seeded from main/dashboard.json on
 * the stub server. signIn goes through LoginActivity and builds MainActivity from the intent the
 * login starts, while other tests set the session id and email in PreferenceManager themselves.
 * Publications waiting to be sent come either from a row put through the publication content
 * provider or from an offline publish through the shortcut, and are then counted and listed in
 * PendingPublicationDialog. The helpers read the fragment in content_frame and a TextView's text,
 * or search a view tree for an exact text, and Waits.until polls each asynchronous result up to
 * its limit.
 */
package fr.elnobex.naturapass.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.LoginActivity;
import fr.elnobex.naturapass.activity.MainActivity;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.database.DatabaseHelper;
import fr.elnobex.naturapass.dialogs.PendingPublicationDialog;
import fr.elnobex.naturapass.fragments.pubication.PublicationFragment;
import fr.elnobex.naturapass.syncadapter.provider.PublishcationEntry;
import fr.elnobex.naturapass.testing.StubServerRule;
import fr.elnobex.naturapass.testing.Waits;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The home dashboard: what the server tells after sign-in, the publications waiting to be sent,
 * and a shortcut.
 */
@RunWith(RobolectricTestRunner.class)
public class DashboardTest {

    @Rule
    public StubServerRule stub = new StubServerRule();

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void freshDatabase() throws Exception {
        // Clears the shared helper so each test opens its database again.
        DatabaseHelper.instance = null;
        // Seeds the stub with the answers in main/dashboard.json before any screen asks for them.
        stub.server().seedJson("main/dashboard.json");
    }

    /** Signs in as Jean, the login kept or not, and opens the main screen the login opens. */
    private static MainActivity signIn(boolean keepLogin) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.login_username_etxt)).setText("jean@chasse.fr");
        ((EditText) login.findViewById(R.id.login_password_etxt)).setText("secret");
        // The check box keeps the login, so the stored credentials can be used to sign in again.
        if (keepLogin)
            login.findViewById(R.id.check_box).performClick();
        login.findViewById(R.id.login_connection_btn).performClick();
        // The login finishes itself once signed in; the activity it started is then built from
        // that intent, so the main screen gets what the login passed on.
        Waits.until("the main screen", login::isFinishing, 10000);
        Intent next = shadowOf(login).getNextStartedActivity();
        return Robolectric.buildActivity(MainActivity.class, next).setup().get();
    }

    @Test
    public void signInLandsOnTheDashboardWithTheInvitationsTheLiveHuntAndTheNews() {
        MainActivity main = signIn(false);

        View dashboard = main.findViewById(R.id.pulltorefresh_scroll);
        Waits.until("the news and the live hunt", () -> shows(dashboard, "Ouverture du grand gibier")
                && shows(dashboard, "Battue du Grand Bois"), 10000);
        // The invitation badges show two friend and one hunt invitation from the seeded dashboard.
        assertEquals("2", text(main, R.id.invitation_number_friend));
        assertEquals("1", text(main, R.id.invitation_number_hunt));
        assertEquals(View.GONE, main.findViewById(R.id.number_invitation_group).getVisibility());
    }

    @Test
    public void anExpiredSessionSignsInAgainAndTheDashboardShowsTheInvitations() {
        // Only the first dashboard request is rejected with 401; later ones get the seeded answer.
        stub.server().seedOnce("GET", "v2/user/dashboard", 401, "{}");
        MainActivity main = signIn(true);

        Waits.until("the hunt invitation", () -> "1".equals(text(main, R.id.invitation_number_hunt)), 10000);
        // Two requests: the rejected one and the one after signing in again.
        assertEquals(2, stub.server().count("GET", "v2/user/dashboard"));
    }

    @Test
    public void aPublicationWaitingToBeSentIsCountedAndListedByTheDashboard() {
        PreferenceManager.setSessionID("s3ss10n", context);
        // The email matches the row's accountName, so the row counts as this user's.
        PreferenceManager.setEmail("jean@chasse.fr", context);
        ContentValues row = new ContentValues();
        row.put("entry_id", "p1");
        row.put("accountName", "jean@chasse.fr");
        row.put("content", "{\"publication\": {\"content\": \"Brocard au gagnage\"}}");
        row.put("createdTime", "2026-12-14T09:30:00+0100");
        // Inserted through the provider, as a publication queued while offline would be.
        context.getContentResolver().insert(PublishcationEntry.Entry.CONTENT_URI, row);
        MainActivity main = Robolectric.setupActivity(MainActivity.class);

        Waits.until("the count", () -> "1".equals(text(main, R.id.publication_pending_number)), 5000);
        main.findViewById(R.id.number_publication_pending).performClick();
        PendingPublicationDialog dialog = (PendingPublicationDialog) ShadowDialog.getLatestDialog();
        RecyclerView rows = dialog.findViewById(R.id.lst_pending);
        // Measuring and laying out makes the RecyclerView create its rows; without it
        // getChildAt(0) would be null.
        rows.measure(0, 0);
        rows.layout(0, 0, 400, 400);
        assertEquals("Brocard au gagnage", ((TextView) rows.getChildAt(0).findViewById(R.id.publicationsTitle)).getText().toString());
        // 1797237000000 is the epoch milliseconds of the row's createdTime, formatted in the
        // default zone so the expected text follows the zone the dialog formats in.
        assertEquals(new SimpleDateFormat("dd-MM-yyyy HH:mm", Locale.FRENCH).format(new Date(1797237000000L)),
                ((TextView) rows.getChildAt(0).findViewById(R.id.publicationDate)).getText().toString());
    }

    @Test
    public void theOnlyPublicationWaitingDroppedFromTheListLeavesTheDashboardWithTheInvitations() {
        PreferenceManager.setSessionID("s3ss10n", context);
        PreferenceManager.setEmail("jean@chasse.fr", context);
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        // The invitations are loaded while online, so the dashboard's first fetch is done before
        // the network is cut.
        Waits.until("the hunt invitation", () -> "1".equals(text(main, R.id.invitation_number_hunt)), 5000);
        // offline, a text published through the shortcut waits to be sent
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo connected = connectivity.getActiveNetworkInfo();
        // No active network is what makes the publication wait in the queue instead of being sent.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        main.findViewById(R.id.shortcut_header_rl).performClick();
        main.findViewById(R.id.shortcut_publish_wall).performClick();
        Waits.until("the publication", () -> shown(main) instanceof PublicationFragment, 5000);
        ((EditText) main.findViewById(R.id.et_content)).setText("Brocard au gagnage");
        // Next, then "no" to three questions; the looper is idled before each click so the
        // fragment the previous click put in content_frame is attached and its button can be
        // found.
        for (int step : new int[]{R.id.btn_suivant, R.id.btn_non, R.id.btn_non, R.id.btn_non}) {
            shadowOf(Looper.getMainLooper()).idle();
            shown(main).getView().findViewById(step).performClick();
        }
        // Back on the dashboard, where the pending count is shown.
        main.selectMenuEntry(MainActivity.MENU_DASHBOARD);
        Waits.until("the count", () -> "1".equals(text(main, R.id.publication_pending_number)), 5000);

        main.findViewById(R.id.number_publication_pending).performClick();
        RecyclerView rows = ShadowDialog.getLatestDialog().findViewById(R.id.lst_pending);
        rows.measure(0, 0);
        rows.layout(0, 0, 400, 400);
        // Deletes the only waiting publication, leaving the queue empty.
        rows.getChildAt(0).findViewById(R.id.deleteContent).performClick();
        // With nothing waiting, the pending module hides and the hunt invitations show again.
        assertEquals(View.GONE, main.findViewById(R.id.module_synch_publication).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.number_invitation_hunt).getVisibility());
        // the network back: the queue, empty, no longer waits for it
        shadowOf(connectivity).setActiveNetworkInfo(connected);
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Test
    public void theShortcutToPublishOpensThePublicationOverTheWall() {
        PreferenceManager.setSessionID("s3ss10n", context);
        MainActivity main = Robolectric.setupActivity(MainActivity.class);

        main.findViewById(R.id.shortcut_header_rl).performClick();
        main.findViewById(R.id.shortcut_publish_wall).performClick();
        Waits.until("the publication", () -> shown(main) instanceof PublicationFragment, 5000);
        // Entry 1 of the back stack is named MurFragment, so the publication was added over the
        // wall.
        assertEquals("MurFragment", main.getSupportFragmentManager().getBackStackEntryAt(1).getName());
    }

    private static Fragment shown(MainActivity main) {
        // Whatever fragment content_frame holds now, or null.
        return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    private static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private static boolean shows(View view, String text) {
        // contentEquals compares against any CharSequence, so styled text matches too; the match
        // must be exact.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()))
            return true;
        // Depth-first search; the instanceof test in the loop condition makes views that are not
        // groups skip the loop.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (shows(((ViewGroup) view).getChildAt(i), text))
                return true;
        }
        return false;
    }
}
