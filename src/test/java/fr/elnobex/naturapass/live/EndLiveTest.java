/*
 * Checks how a live hunt ends, on top of the shared live setup, seeded server and helpers of
 * LiveTest. The first test seeds a recording and two traced points, then reads the route
 * statistics from the statistics dialog. It confirms the end there, which stops the recording, and
 * finishes the live from the settings to reach the summary, its "seen" call and its statistics
 * tab. The second test opens the live over an already stopped recording, cancels the dialog that
 * asks about it, and checks the recording is deleted and no route tracing service is started.
 */
package fr.elnobex.naturapass.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.database.RecordingDB;
import fr.elnobex.naturapass.database.RouteTracingDB;
import fr.elnobex.naturapass.dialogs.SelectRecordDialog;
import fr.elnobex.naturapass.dialogs.StatisticDialog;
import fr.elnobex.naturapass.dialogs.SummaryNaturaLiveDialog;
import fr.elnobex.naturapass.dialogs.TerminerDialog;
import fr.elnobex.naturapass.fragments.DevelopmentFragment;
import fr.elnobex.naturapass.services.RouteTracingService;
import fr.elnobex.naturapass.testing.Waits;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The admin ends the live: its route's statistics, the end confirmed, then its summary. */
@RunWith(RobolectricTestRunner.class)
public class EndLiveTest extends LiveTest {

    @Test
    public void theAdminEndsTheLiveAndSeesItsStatisticsAndSummary() {
        seedLive(3);
        // The summary reports itself seen through this call; the wait further down counts exactly
        // one such request.
        server.seed("GET", "v2/lounge/summaryseen", 200, "{}");
        // nothing reported: two dated entries can't be sorted in the summary's feed (LiveFeedTest)
        server.seed("GET", "v2/hunts/12/publication/discussion", 200, "[]");
        // the route recorded so far (RouteTracingTest follows its recording)
        long start = System.currentTimeMillis() - 1800000;
        // The recording runs from 30 minutes ago to 90 minutes ahead with status RECORDING, so it
        // is under way when the live opens.
        RecordingDB.getInstance().add(7, 12, start, start + 7200000, RecordingDB.RECORDING);
        int route = RecordingDB.getInstance().getRecordingById(7, 12).id;
        // Two points 30 minutes apart, 0.01° of latitude apart and 30 m higher: about 1.11 km
        // covered in half an hour gives 2.22 km/h, +30.00 of climb and no descent.
        RouteTracingDB.getInstance().add(route, start, 47.50, 1.50, 100);
        RouteTracingDB.getInstance().add(route, start + 1800000, 47.51, 1.50, 130);

        openLive();
        tap(R.id.btn_live_statistic);
        Dialog statistics = ShadowDialog.getLatestDialog();
        assertEquals(StatisticDialog.class, statistics.getClass());
        // The four figures are joined into one string so that a failure shows all of them at once.
        assertEquals("1.11 km, 2.22 km/h, +30.00 -0.00", text(statistics, R.id.tv_distance) + ", " + text(statistics, R.id.tv_speed)
                + ", +" + text(statistics, R.id.tv_deni_pos) + " -" + text(statistics, R.id.tv_deni_neg));
        statistics.findViewById(R.id.terminer_layout).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals(TerminerDialog.class, confirm.getClass());
        // Confirming stops the recording, and its stored status turns to STOPED.
        confirm.findViewById(R.id.mettre_layout).performClick();
        assertEquals(RecordingDB.STOPED, RecordingDB.getInstance().getRecordingById(7, 12).status);

        tap(R.id.btn_live_settings);
        ShadowDialog.getLatestDialog().findViewById(R.id.finish_live).performClick();
        // The summary is added asynchronously under the tag "dialog", so it is polled for rather
        // than read at once.
        Waits.until("the summary", () -> activity.getSupportFragmentManager().findFragmentByTag("dialog") != null, 10000);
        SummaryNaturaLiveDialog summary = (SummaryNaturaLiveDialog) activity.getSupportFragmentManager().findFragmentByTag("dialog");
        Waits.until("the summary seen", () -> server.count("GET", "v2/lounge/summaryseen") == 1, 10000);
        // The "seen" call names the hunt by its id in the query string.
        assertEquals("id=12", server.last("GET", "v2/lounge/summaryseen").query);
        assertEquals("Chevreuil au Val", ((TextView) summary.getView().findViewById(R.id.live_name_label)).getText().toString());
        summary.getView().findViewById(R.id.liveStatPopup).performClick();
        // The statistics tab fills the summary's content area with a DevelopmentFragment.
        Waits.until("the statistics tab", () -> summary.getChildFragmentManager().findFragmentById(R.id.live_summary_content) instanceof DevelopmentFragment, 10000);
    }

    @Test
    public void aStoppedRecordingStoppedWhenTheMapOpensIsGoneAndNotRecordedAgain() {
        long start = System.currentTimeMillis() - 1800000;
        // This time the recording is already stopped before the live is opened.
        RecordingDB.getInstance().add(7, 12, start, start + 7200000, RecordingDB.STOPED);

        openLive();
        Waits.until("the recording asked about", () -> ShadowDialog.getLatestDialog() instanceof SelectRecordDialog, 10000);
        // Cancelling deletes the stopped recording rather than resuming it.
        ShadowDialog.getLatestDialog().findViewById(R.id.annuler_layout).performClick();

        assertNull(RecordingDB.getInstance().getRecordingById(7, 12));
        // Drains every started-service intent until Robolectric returns null; none of them may
        // target RouteTracingService.
        for (Intent started; (started = shadowOf(activity).getNextStartedService()) != null; )
            assertNotEquals(RouteTracingService.class.getName(), started.getComponent().getClassName());
    }

    /**
     * Reads the text of a TextView in the dialog; a wrong id fails with a cast or null error.
     */
    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
