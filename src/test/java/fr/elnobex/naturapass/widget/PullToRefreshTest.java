/*
 * Builds a PullToRefreshListView in a bare Activity with a listener that records "down" or "up"
 * for each callback, then simulates drags with Gestures.pull(view, fromY, toY). The tests check
 * which pulls each mode lets through, that an unfinished refresh takes no further pulls, and that
 * a short drag records nothing. The plain Application in the config keeps the app's own
 * Application out of these tests.
 */
package fr.elnobex.naturapass.widget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import fr.elnobex.naturapass.pulltorefresh.PullToRefreshBase;
import fr.elnobex.naturapass.pulltorefresh.PullToRefreshListView;
import fr.elnobex.naturapass.testing.Gestures;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PullToRefreshTest {

    private PullToRefreshListView list;
    private final List<String> calls = new ArrayList<>();

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Built in code with null attributes, so the widget starts in its default mode.
        list = new PullToRefreshListView(activity, null);
        activity.setContentView(list);
        list.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                calls.add("down");
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                calls.add("up");
            }
        });
        // Idling lets layout and posted work finish before the first drag.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void pullCallsTheListenerOnlyInDirectionsTheModeAllows() {
        list.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
        // A downward drag is ignored while only pulls from the end are allowed.
        Gestures.pull(list, 50, 400);
        assertEquals(new ArrayList<String>(), calls);

        Gestures.pull(list, 400, 50);
        assertEquals(1, calls.size());
        assertEquals("up", calls.get(0));

        // A refresh in progress takes no further pulls until it completes.
        Gestures.pull(list, 400, 50);
        assertEquals(1, calls.size());
        // Ends the refresh so the next pull can register.
        list.onRefreshComplete();

        list.setMode(PullToRefreshBase.Mode.BOTH);
        Gestures.pull(list, 50, 400);
        assertEquals("down", calls.get(1));
        list.onRefreshComplete();

        list.setMode(PullToRefreshBase.Mode.DISABLED);
        Gestures.pull(list, 50, 400);
        Gestures.pull(list, 400, 50);
        // With pulling disabled neither direction calls the listener, so the two earlier calls
        // remain.
        assertEquals(2, calls.size());
    }

    @Test
    public void shortPullDoesNotRefresh() {
        // A 30-pixel drag down, in the default mode, records no call.
        Gestures.pull(list, 50, 80);
        assertEquals(0, calls.size());
    }
}
