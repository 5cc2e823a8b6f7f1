/*
 * Base class for the hunt tests. A JUnit rule provides a stub server, and openMyHunts seeds the
 * session, user and fixtures before starting MainActivity, then opens the hunts entry and waits
 * until two hunts are listed. Every helper reads the fragment currently in content_frame, so each
 * must be called once the screen it needs is shown. The list helpers build rows from the first
 * ListView's adapter instead of reading attached children, so rows that are off screen count too.
 */
package fr.elnobex.naturapass.hunts;

import android.app.AlertDialog;
import android.app.Application;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.MainActivity;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.fragments.chasses.ChasseMurFragment;
import fr.elnobex.naturapass.testing.Categories;
import fr.elnobex.naturapass.testing.StubServerRule;
import fr.elnobex.naturapass.testing.Waits;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import stubs.server.StubServer;

/**
 * The way into the hunts for the tests: signed in as user 7 (admin of hunt 11, member of hunt 12),
 * the main screen (which keeps the category tree as it starts) on its hunts entry once "my hunts"
 * show what hunts/lounges.json seeds; and what the tests read on the screen shown.
 */
abstract class HuntTest {

    /**
     * The rule owns the stub server; server is taken from it in openMyHunts, because the rule has
     * not run yet when fields are initialised.
     */
    @Rule
    public StubServerRule stub = new StubServerRule();

    /**
     * Robolectric's application, usable for preferences before any activity exists.
     */
    protected final Application context = RuntimeEnvironment.getApplication();
    protected StubServer server;
    protected MainActivity activity;

    @Before
    public void openMyHunts() throws Exception {
        server = stub.server();
        // Session, token and user id are written before the activity starts, so that it opens
        // signed in.
        PreferenceManager.setSessionID("s3ss10n", context);
        PreferenceManager.setDeviceToken("t0k3n", context);
        PreferenceManager.setUserId("7", context);
        server.seedJson("hunts/lounges.json");
        Categories.seed(server);
        // setupActivity takes the activity through create, start and resume, so its views exist
        // for the click that follows.
        activity = Robolectric.setupActivity(MainActivity.class);
        activity.findViewById(R.id.chasse_layout).performClick();
        // The two rows are the hunts the fixture serves; waiting on the count covers their
        // asynchronous load.
        Waits.until("my hunts", () -> texts(R.id.chassename_tv).size() == 2, 10000);
    }

    protected Fragment shown() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    protected <T extends Fragment> T waitFor(Class<T> screen) {
        // The view check matters because a fragment can be attached before its view is created,
        // and finding views on a null view would throw.
        Waits.until(screen.getSimpleName(), () -> screen.isInstance(shown()) && shown().getView() != null, 10000);
        return screen.cast(shown());
    }

    protected void tap(int id) {
        shown().getView().findViewById(id).performClick();
    }

    /** The wall of one of my hunts, entered by its name. */
    protected ChasseMurFragment enter(String hunt) {
        // Waits for the name first, since the list may still be loading when a test enters a hunt.
        Waits.until("the hunt " + hunt, () -> texts(R.id.chassename_tv).contains(hunt), 10000);
        // The click goes to the name's own text view inside a row built by the adapter, not to the
        // row.
        row(R.id.chassename_tv, hunt).findViewById(R.id.chassename_tv).performClick();
        return waitFor(ChasseMurFragment.class);
    }

    /** Until the screen's loading (its progress dialog) is over. */
    protected void waitForLoading() {
        // Loading counts as over when no dialog has been shown at all, or the latest one is no
        // longer showing.
        Waits.until("the loading", () -> ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing(), 10000);
    }

    /** The message of the last alert shown, or null. */
    protected String lastAlert() {
        AlertDialog alert = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Null when no alert was shown or the alert has no message view.
        TextView message = alert == null ? null : (TextView) alert.findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }

    /** The rows of the first list of the screen shown, each made by its adapter. */
    protected List<View> rows() {
        List<View> rows = new ArrayList<>();
        ListView list = firstList(shown().getView());
        ListAdapter adapter = list == null ? null : list.getAdapter();
        // getView with a null convertView builds a fresh row on each call, so these rows are not
        // the views on screen and changes to them are not displayed.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            // Negative view types, such as the ignore type and the header-or-footer type, are left
            // out, so only regular rows count.
            if (adapter.getItemViewType(i) >= 0)
                rows.add(adapter.getView(i, null, list));
        }
        return rows;
    }

    /** The texts of the rows' views of that id. */
    protected List<String> texts(int id) {
        List<String> texts = new ArrayList<>();
        // Returns an empty list while no screen or view exists, so wait lambdas can poll early
        // without throwing.
        if (shown() == null || shown().getView() == null)
            return texts;
        for (View row : rows()) {
            View view = row.findViewById(id);
            // Rows that lack that id, or where it is not a TextView, add nothing, so this list can
            // be shorter than rows().
            if (view instanceof TextView)
                texts.add(((TextView) view).getText().toString());
        }
        return texts;
    }

    protected View row(int id, String text) {
        for (View row : rows()) {
            if (shows(row, id, text))
                return row;
        }
        // The message lists the texts that were found, to show what the list held.
        throw new AssertionError("no row " + text + " in " + texts(id));
    }

    /** The row the list shows on screen (attached to the window). */
    protected View shownRow(int id, String text) {
        // Only children attached to the ListView are searched, the rows laid out on screen, unlike
        // rows().
        ListView list = firstList(shown().getView());
        for (int i = 0; i < list.getChildCount(); i++) {
            if (shows(list.getChildAt(i), id, text))
                return list.getChildAt(i);
        }
        throw new AssertionError("no row shown " + text);
    }

    /** A tap on a row, as the list hands it to its listener. */
    protected void tapRow(int id, String text) {
        ListView list = firstList(shown().getView());
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (shows(row, id, text)) {
                // performItemClick, given the adapter's position and id, calls the list's
                // OnItemClickListener as a real tap would.
                list.performItemClick(row, i, list.getAdapter().getItemId(i));
                return;
            }
        }
        throw new AssertionError("no row " + text);
    }

    private static boolean shows(View row, int id, String text) {
        View view = row.findViewById(id);
        // Matches only when the whole text is equal.
        return view instanceof TextView && text.equals(((TextView) view).getText().toString());
    }

    /**
     * Depth first, so on a screen with several lists the first ListView in child order is
     * returned.
     */
    private static ListView firstList(View view) {
        if (view instanceof ListView)
            return (ListView) view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                ListView list = firstList(group.getChildAt(i));
                if (list != null)
                    return list;
            }
        }
        return null;
    }
}
