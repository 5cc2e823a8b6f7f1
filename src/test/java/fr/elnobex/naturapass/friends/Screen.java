/*
 * Base for tests that sign in, open MainActivity at a side menu entry and read what its content
 * frame shows. signIn runs before each test. open must come before every other helper, since they
 * all read activity, and close tears down only a controller that open built. shown waits for the
 * fragment. layout measures the window at a fixed 480 by 800 so that lists create their row views,
 * and shows and row then search those views for visible text.
 */
package fr.elnobex.naturapass.friends;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.MainActivity;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.database.DatabaseHelper;
import fr.elnobex.naturapass.testing.StubServerRule;
import fr.elnobex.naturapass.testing.Waits;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Tests signed in as user 1 (on an empty database, with the stub server) that open MainActivity
 * at a side menu entry, and what its content frame shows.
 */
abstract class Screen {

    @Rule
    public StubServerRule stub = new StubServerRule();

    final Context context = RuntimeEnvironment.getApplication();
    MainActivity activity;
    private ActivityController<MainActivity> controller;

    @Before
    public void signIn() {
        // A static field outlives a single test in the same JVM, so it is cleared before the
        // preferences are set.
        DatabaseHelper.instance = null;
        PreferenceManager.setSessionID("s3ss10n", context);
        PreferenceManager.setUserId("1", context);
    }

    /** The main screen closes (its chat connection with it). */
    @After
    public void close() {
        // The controller is null when a test never called open, and then there is no activity to
        // tear down.
        if (controller != null)
            controller.pause().stop().destroy();
    }

    /** Opens the side menu entry of that view id. */
    void open(int menuEntry) {
        // setup drives the activity through create, start and resume, so its views exist before
        // the click.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        activity.findViewById(menuEntry).performClick();
    }

    <T extends Fragment> T shown(Class<T> type) {
        // Waits at most 5000 ms for the content frame to hold a fragment of that type, then casts
        // the same lookup.
        Waits.until(type.getSimpleName(), () -> type.isInstance(current()), 5000);
        return type.cast(current());
    }

    private Fragment current() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    View view(int id) {
        // A fragment's getView is null until its view is created, so this helper belongs after
        // shown.
        return current().getView().findViewById(id);
    }

    /** Lays the screen out (its lists bind their rows) once the main looper is idle. */
    void layout() {
        // Runs the main looper's pending tasks first, so that posted adapter updates land before
        // measuring.
        shadowOf(Looper.getMainLooper()).idle();
        View root = activity.getWindow().getDecorView();
        // EXACTLY specs force a 480 by 800 window whatever the views ask for, and a ListView
        // creates child views only for rows that fit that height.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
    }

    /** Whether a visible text of the view of that id reads text. */
    boolean shows(int id, String text) {
        layout();
        return reads(view(id), text);
    }

    /** The row of the list of that id that reads text, or null. */
    View row(int listId, String text) {
        layout();
        ListView list = (ListView) view(listId);
        // Only laid-out children are searched, not every adapter item, so a row below the 800 px
        // window is not found and null comes back.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (reads(list.getChildAt(i), text))
                return list.getChildAt(i);
        }
        return null;
    }

    private static boolean reads(View view, String text) {
        // A view that is not visible stops the search, so nothing inside a hidden parent counts.
        if (view.getVisibility() != View.VISIBLE)
            return false;
        if (view instanceof TextView)
            return text.contentEquals(((TextView) view).getText());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (reads(((ViewGroup) view).getChildAt(i), text))
                    return true;
            }
        }
        return false;
    }
}
