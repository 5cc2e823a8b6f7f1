/*
 * Checks the three hunt lists against the stub server's seeded replies, through HuntTest's screen
 * helpers. My hunts is read with no tap first. All hunts is behind btn_search_chasse, and past
 * hunts is behind btn_history_chasse. Besides the hunt names shown, the tests read the query of
 * each list request, the admin or member layouts of a row, and the request and alert sent when
 * asking to join a hunt.
 */
package fr.elnobex.naturapass.hunts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.View;
import android.widget.TextView;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.fragments.chasses.MesChasseHistoryFragment;
import fr.elnobex.naturapass.fragments.chasses.TousLesChasseFragment;
import fr.elnobex.naturapass.testing.Waits;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** My hunts, all hunts and past hunts show what the server holds; asking to join a hunt. */
@RunWith(RobolectricTestRunner.class)
public class HuntListsTest extends HuntTest {

    @Test
    public void myHuntsShowTheServersHuntsWithTheAdminsOptions() {
        assertEquals(Arrays.asList("Battue du Grand Bois", "Chevreuil au Val"), texts(R.id.chassename_tv));
        // The first page is requested as 10 hunts starting from offset 0.
        assertEquals("limit=10&offset=0", server.last("GET", "lounges/owning").query);
        View admin = row(R.id.chassename_tv, "Battue du Grand Bois");
        // An admin's row shows the admin bar and the waiting count, while a member's row shows
        // access1_layout instead.
        assertEquals(View.VISIBLE, admin.findViewById(R.id.admin_top_layout).getVisibility());
        assertEquals("1 personne en attente", ((TextView) admin.findViewById(R.id.waiting_tv)).getText().toString());
        View member = row(R.id.chassename_tv, "Chevreuil au Val");
        assertEquals(View.GONE, member.findViewById(R.id.admin_top_layout).getVisibility());
        assertEquals(View.VISIBLE, member.findViewById(R.id.access1_layout).getVisibility());
    }

    @Test
    public void allHuntsListTheServersHuntsAndAskingToJoinOneSendsTheRequest() {
        // The join reply is seeded before the button is tapped, because the tap sends the POST.
        server.seed("POST", "lounges/7/joins/22", 200, "{}");

        tap(R.id.btn_search_chasse);
        waitFor(TousLesChasseFragment.class);
        Waits.until("all hunts", () -> texts(R.id.chassename_tv).size() == 2, 10000);
        assertEquals(Arrays.asList("Bécasse en forêt", "Lièvre des plaines"), texts(R.id.chassename_tv));

        row(R.id.chassename_tv, "Lièvre des plaines").findViewById(R.id.join_lounge_layout).performClick();
        String waiting = activity.getString(R.string.tous_access_1_text);
        // The row is looked up again on each poll, since the list may redraw its rows after the
        // reply.
        Waits.until("the request waiting", () -> waiting.equals(((TextView) row(R.id.chassename_tv, "Lièvre des plaines")
                .findViewById(R.id.rejoin_tv)).getText().toString()), 10000);

        assertNotNull(server.last("POST", "lounges/7/joins/22"));
        // This is the alert shown after asking to join a semi-private hunt.
        assertEquals(activity.getString(R.string.join_alert_semi_prive), lastAlert());
    }

    @Test
    public void pastHuntsShowTheServersOldHunts() {
        tap(R.id.btn_history_chasse);
        waitFor(MesChasseHistoryFragment.class);
        Waits.until("past hunts", () -> texts(R.id.chassename_tv).contains("Ouverture 2023"), 10000);

        assertEquals(Arrays.asList("Ouverture 2023"), texts(R.id.chassename_tv));
        // Past hunts are paged the same way, on a path of their own.
        assertEquals("limit=10&offset=0", server.last("GET", "lounges/old/owning").query);
    }
}
