/*
 * Base of the group tests. Before each test it clears the static database helpers and signs in as
 * user 7. It then seeds the stub server with the groups and the category tree, starts MainActivity
 * and opens its groups entry until both groups are listed. The static helpers read the fragment in
 * the content frame, click views, lay lists out, and wait for rows, progress dialogs or alerts,
 * each within 10000 ms. Clicks and alert answers idle the main looper afterwards, so work they
 * post has run before the next step.
 */
package fr.elnobex.naturapass.groups;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.MainActivity;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.database.CacheDatabaseHelper;
import fr.elnobex.naturapass.database.DatabaseHelper;
import fr.elnobex.naturapass.pulltorefresh.PullToRefreshListView;
import fr.elnobex.naturapass.testing.Categories;
import fr.elnobex.naturapass.testing.StubServerRule;
import fr.elnobex.naturapass.testing.Waits;

import org.junit.Before;
import org.junit.Rule;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import stubs.server.StubServer;

/**
 * The main screen of a signed-in user (id 7), which keeps the category tree as it starts, on its
 * groups entry, once my groups show what groups/groups.json seeds: group 9, of which the user is
 * the admin, and group 5, a member's; and what the tests read on the screens that follow.
 */
abstract class GroupScreens {

    @Rule
    public StubServerRule stub = new StubServerRule();

    protected StubServer server;
    protected MainActivity activity;

    @Before
    public void openMyGroups() throws Exception {
        // Both static instances outlive a test in the same JVM, so both are cleared.
        DatabaseHelper.instance = null;
        CacheDatabaseHelper.instance = null;
        Context context = RuntimeEnvironment.getApplication();
        PreferenceManager.setSessionID("s3ss10n", context);
        PreferenceManager.setUserId("7", context);
        server = stub.server();
        // Seeded before the activity starts, so its first requests already find their answers.
        server.seedJson("groups/groups.json");
        Categories.seed(server);
        activity = Robolectric.setupActivity(MainActivity.class);
        activity.findViewById(R.id.group_layout).performClick();
        idle();
        // Two rows: group 9 and group 5.
        waitForRows(myGroups(), 2);
    }

    ListView myGroups() {
        return ((PullToRefreshListView) view(activity, R.id.listView)).getRefreshableView();
    }

    /** The row of my groups showing that group's name. */
    View myGroup(String name) {
        ListView list = myGroups();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Returns the first row whose name matches. With none, the AssertionError fails the
            // test and names the group.
            if (name.equals(text(row(list, i), R.id.user_name_tv)))
                return row(list, i);
        }
        throw new AssertionError("no group " + name);
    }

    /** The screen of that class once it shows. */
    <T extends Fragment> T shown(Class<T> screen) {
        // A fragment counts as shown only once its view exists, since view and click read getView.
        Waits.until(screen.getSimpleName(), () -> screen.isInstance(current(activity)) && current(activity).getView() != null, 10000);
        return screen.cast(current(activity));
    }

    static Fragment current(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    static <V extends View> V view(MainActivity activity, int id) {
        return current(activity).getView().findViewById(id);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void click(MainActivity activity, int id) {
        view(activity, id).performClick();
        idle();
    }

    /** The row of that position, the list laid out on a phone-sized screen. */
    static View row(ListView list, int position) {
        // A 4000 px height lets the list create children for many rows at once, but only rows that
        // fit become children.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        // Positions skip the header views, so position 0 is the first data row.
        return list.getChildAt(position + list.getHeaderViewsCount());
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    static void waitForRows(ListView list, int rows) {
        // Header and footer views are left out, and the count must equal rows exactly, so a list
        // with more rows keeps waiting until the time runs out.
        Waits.until(rows + " rows", () -> list.getAdapter() != null
                && list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount() == rows, 10000);
    }

    /** Waits for the screen's loading (its progress dialog) to end. */
    static void loaded() {
        // Done when the latest dialog is not a progress dialog or no longer shows, which also
        // holds when there is no dialog at all.
        Waits.until("the loading", () -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog)
                || !ShadowDialog.getLatestDialog().isShowing(), 10000);
    }

    /** The message of the alert the screen shows next; it is answered with its positive button. */
    static String answerAlert() {
        // ProgressDialog extends AlertDialog, so it is excluded in order to wait for a real alert.
        Waits.until("an alert", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog)
                && ShadowAlertDialog.getLatestAlertDialog().isShowing(), 10000);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        // String.valueOf turns a null message into the text "null" rather than failing.
        String message = String.valueOf(shadowOf(alert).getMessage());
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        return message;
    }
}
