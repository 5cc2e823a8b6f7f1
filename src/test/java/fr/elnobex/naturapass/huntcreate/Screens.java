/*
 * Static helpers shared by the huntcreate tests. signedIn stores a session id and user id 7 in
 * preferences, then starts MainActivity. The other helpers navigate from that activity and locate
 * screens, rows and text. waitFor is the common gate: it polls until the fragment in content_frame
 * has the wanted class and a view, so actions only run on a screen that is shown. find walks a
 * view tree depth-first for a TextView with exactly the given text. made, withText and row build
 * on find: made searches rows built by the adapter, row searches rows already laid out.
 */
package fr.elnobex.naturapass.huntcreate;

import static org.junit.Assert.fail;

import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.MainActivity;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.fragments.chasses.EditChasseMainFragment;
import fr.elnobex.naturapass.fragments.chasses.MesChasseFragment;
import fr.elnobex.naturapass.fragments.chasses.MesChasseHistoryFragment;
import fr.elnobex.naturapass.pulltorefresh.PullToRefreshListView;
import fr.elnobex.naturapass.testing.Waits;

import java.io.IOException;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import stubs.server.StubServer;

/** The main screen of a signed-in user (user 7), the ways into the hunt creation screens, and what they show. */
final class Screens {
    private Screens() {
    }

    static MainActivity signedIn() {
        // The session id and user id must be stored before setupActivity creates, starts and
        // resumes the activity, so they are in place when it starts.
        PreferenceManager.setSessionID("s3ss10n", RuntimeEnvironment.getApplication());
        PreferenceManager.setUserId("7", RuntimeEnvironment.getApplication());
        return Robolectric.setupActivity(MainActivity.class);
    }

    /** The screen of the side menu entry of that view id, opened over the dashboard. */
    static void menu(MainActivity main, int entry) {
        // Clicks the entry directly by its id, without opening any menu first.
        main.findViewById(entry).performClick();
    }

    /** The edit screen of one of my past hunts (huntcreate/edit.json), from the history of my hunts. */
    static EditChasseMainFragment editHunt(MainActivity main, StubServer server, String name) throws IOException {
        // edit.json is seeded before navigating, so the history list and the edit screen load from
        // it.
        server.seedJson("huntcreate/edit.json");
        menu(main, R.id.chasse_layout);
        waitFor(main, MesChasseFragment.class).getView().findViewById(R.id.btn_history_chasse).performClick();
        View history = waitFor(main, MesChasseHistoryFragment.class).getView();
        ListView hunts = ((PullToRefreshListView) history.findViewById(R.id.listView)).getRefreshableView();
        // On the hunt's row, admin_layout_administer opens its edit screen.
        made(hunts, name).findViewById(R.id.admin_layout_administer).performClick();
        return waitFor(main, EditChasseMainFragment.class);
    }

    /** The row that shows that text once the list holds it, as the list's adapter makes it. */
    static View made(ListView list, String text) {
        // A one-element array lets the lambda store the row it finds.
        View[] row = {null};
        Waits.until("the row " + text, () -> {
            // The adapter may still be null or empty. The loop runs again on each poll and stops
            // at the first match.
            for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount() && row[0] == null; i++) {
                // Calling getView with no convertView builds a new row, so rows that are
                // off-screen or not yet laid out are found too. The view returned is this new row,
                // not a child of the list.
                View made = list.getAdapter().getView(i, null, list);
                row[0] = find(made, text) != null ? made : null;
            }
            return row[0] != null;
        }, 10000);
        return row[0];
    }

    static Fragment shown(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    static <T extends Fragment> T waitFor(MainActivity main, Class<T> screen) {
        // Both conditions matter: a fragment can be attached before it has created its view.
        Waits.until(screen.getSimpleName(), () -> screen.isInstance(shown(main)) && shown(main).getView() != null, 10000);
        return screen.cast(shown(main));
    }

    /** The view of the screen that shows that text. */
    static View withText(View root, String text) {
        View found = find(root, text);
        // fail throws, so the return is reached only when a view was found.
        if (found == null)
            fail("no \"" + text + "\" on the screen");
        return found;
    }

    /** The row of the list that shows that text. */
    static View row(ViewGroup list, String text) {
        // Only children laid out right now are searched, so rows scrolled away or not yet drawn
        // are missed, unlike with made.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (find(list.getChildAt(i), text) != null)
                return list.getChildAt(i);
        }
        fail("no row \"" + text + "\"");
        // fail always throws, so this return only exists to satisfy the compiler.
        return null;
    }

    static View find(View view, String text) {
        // contentEquals compares the whole text exactly, including case and spaces.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()))
            return view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // The search is depth-first, so the first match in child order wins.
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), text);
                if (found != null)
                    return found;
            }
        }
        return null;
    }
}
