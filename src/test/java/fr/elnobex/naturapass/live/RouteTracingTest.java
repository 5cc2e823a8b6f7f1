/*
 * Drives route tracing end to end under Robolectric. A live-start push is fed to
 * FCMMessagingService, and the alarm it schedules is fired by hand to start RouteTracingService.
 * Simulated GPS fixes then add rows to RouteTracingDB under the recording that RecordingDB keeps
 * for user 7 and live 12. StatisticDialog and SelectRecordDialog are clicked to pause, stop or
 * drop that recording, and point counts show whether later fixes are still stored. The shared
 * `time` field moves forward with each fix, so the positions made in one test stay in order after
 * the recording's start.
 */
package fr.elnobex.naturapass.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Service;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;

import fr.elnobex.naturapass.FCMMessagingService;
import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.MainActivity;
import fr.elnobex.naturapass.bean.LiveRecording;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.database.DatabaseHelper;
import fr.elnobex.naturapass.database.RecordingDB;
import fr.elnobex.naturapass.database.RouteTracingDB;
import fr.elnobex.naturapass.dialogs.SelectRecordDialog;
import fr.elnobex.naturapass.dialogs.StatisticDialog;
import fr.elnobex.naturapass.services.RouteTracingService;
import fr.elnobex.naturapass.testing.StubServerRule;
import fr.elnobex.naturapass.testing.Waits;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Route tracing of a live hunt: the live's push schedules RouteTracingService, which records the
 * positions the device gives while the recording runs; the statistics and the recording dialogs
 * read and change it.
 */
@RunWith(RobolectricTestRunner.class)
public class RouteTracingTest {

    /**
     * Live id used in the push, the recording rows and both dialogs; recording() looks rows up
     * with it and user 7.
     */
    private static final int LIVE = 12;

    @Rule
    public StubServerRule stub = new StubServerRule();

    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * Test clock: moveTo adds 10 s per fix, so each fix is later than the one before and than the
     * recording start built from it.
     */
    private long time = System.currentTimeMillis();

    @Before
    public void signedInWithLocation() {
        // Clears the shared helper so this test opens its database again instead of reusing one
        // left by an earlier test.
        DatabaseHelper.instance = null;
        PreferenceManager.setSessionID("s3ss10n", context);
        // User 7 is the id that recording() passes to getRecordingById, so the recording the
        // service makes is found under it.
        PreferenceManager.setUserId("7", context);
        // Without the fine location permission the service could not be given the simulated fixes.
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Every elevation request gets 120.5 m, the altitude the first stored point is expected to
        // carry.
        stub.server().seed("GET", "maps/api/elevation/json*", 200, "{\"results\": [{\"elevation\": 120.5}]}");
    }

    @Test
    public void theLivePushRecordsTheRouteWhichThePauseAndTheEndStop() {
        ServiceController<RouteTracingService> service = startScheduledRecording();
        RouteTracingService tracing = service.get();
        moveTo(48.0000, 2.0);
        // The first point waits on the stub's elevation answer, so it is polled for up to 5 s; the
        // second is counted straight after its fix.
        Waits.until("the first position with its altitude", () -> points() == 1, 5000);
        moveTo(48.0010, 2.0);
        assertEquals(2, points());
        assertEquals(120.5, RouteTracingDB.getInstance().getAllLocationObjects(recording().id).get(0).altitude, 0);

        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        StatisticDialog statistics = new StatisticDialog(activity, recording().status, LIVE, (status, newStatus) -> {
        });
        statistics.show();
        // From 48.0000 to 48.0010 is 0.001° of latitude, about 111 m, so the dialog reads 0.11 km.
        assertEquals("0.11 km", ((TextView) statistics.findViewById(R.id.tv_distance)).getText().toString());
        // On a running recording this button pauses it, with no confirmation.
        statistics.findViewById(R.id.mettre_layout).performClick();
        assertEquals(RecordingDB.PAUSED, recording().status);
        moveTo(48.0020, 2.0);
        // The fix sent while paused is not stored: the count stays at 2.
        assertEquals(2, points());

        StatisticDialog paused = new StatisticDialog(activity, recording().status, LIVE, (status, newStatus) -> {
        });
        paused.show();
        // From the paused state, ending applies at once; a running recording asks first, as
        // endingARunningRecordingAsksFirst checks.
        paused.findViewById(R.id.terminer_layout).performClick();
        assertEquals(RecordingDB.STOPED, recording().status);
        moveTo(48.0030, 2.0);
        assertEquals(2, points());
        // With the recording stopped, the service ends itself on the next fix rather than waiting
        // to be stopped from outside.
        assertTrue(shadowOf(tracing).isStoppedBySelf());
    }

    @Test
    public void aStickyRestartWithoutItsLiveStopsAtTheFirstPosition() {
        // Created without an intent, as the system does when it restarts a sticky service.
        RouteTracingService tracing = Robolectric.buildService(RouteTracingService.class).create().get();
        // A null intent with the retry flag is what a restart delivers, so the service has no live
        // to record for.
        tracing.onStartCommand(null, Service.START_FLAG_RETRY, 1);
        moveTo(48.0000, 2.0);
        // With no live to record for, the first fix makes the service stop itself.
        assertTrue(shadowOf(tracing).isStoppedBySelf());
    }

    @Test
    public void endingARunningRecordingAsksFirst() {
        // A recording already running for live 12, from now until an hour later.
        RecordingDB.getInstance().add(7, LIVE, time, time + 3600000, RecordingDB.RECORDING);
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // Holds the old and new status the callback gets; -1 shows it was never called.
        int[] told = {-1, -1};
        StatisticDialog statistics = new StatisticDialog(activity, RecordingDB.RECORDING, LIVE, (status, newStatus) -> {
            told[0] = status;
            told[1] = newStatus;
        });
        statistics.show();

        statistics.findViewById(R.id.terminer_layout).performClick();
        // Clicking end alone changes nothing: the status stays RECORDING until the confirmation is
        // accepted.
        assertEquals(RecordingDB.RECORDING, recording().status);
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.statistic_termi_content), ((TextView) confirm.findViewById(R.id.tv_content)).getText().toString());
        // In the confirmation dialog, mettre_layout is the button that accepts ending.
        confirm.findViewById(R.id.mettre_layout).performClick();

        assertEquals(RecordingDB.STOPED, recording().status);
        assertEquals(RecordingDB.RECORDING, told[0]);
        assertEquals(RecordingDB.STOPED, told[1]);
    }

    @Test
    public void aStoppedRecordingDroppedInSelectRecordDialogLosesItsPoints() {
        RecordingDB.getInstance().add(7, LIVE, time, time + 3600000, RecordingDB.STOPED);
        // One stored point for the stopped recording, so its removal can be checked.
        RouteTracingDB.getInstance().add(recording().id, time, 48.0, 2.0, 0);
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        int[] newStatus = {-1};
        SelectRecordDialog dialog = new SelectRecordDialog(activity, RecordingDB.STOPED, recording().id, (status, next) -> newStatus[0] = next);
        dialog.show();

        // Dropping the recording removes its row and its points.
        dialog.findViewById(R.id.annuler_layout).performClick();

        // With the row gone recording() returns null, so points() cannot be used and all points
        // are counted instead.
        assertNull(recording());
        assertEquals(0, RouteTracingDB.getInstance().getAllLocationObjects().size());
        assertEquals(RecordingDB.STOPED, newStatus[0]);
    }

    @Test
    public void aLivePushAfterAnUpdateFromDatabaseVersion12RecordsTheRoute() {
        // the database as version 12 of the app left it: no route tables, chat without its current id
        SQLiteDatabase old = DatabaseHelper.getInstance(context).getHelper();
        old.execSQL("DROP TABLE tb_tracking");
        old.execSQL("DROP TABLE tb_recording");
        old.execSQL("DROP TABLE tb_chat");
        old.execSQL("CREATE TABLE tb_chat (c_conver_id INTEGER PRIMARY KEY, c_member_id INTEGER, c_js_messengers TEXT)");
        // Set to 12 so the next opening sees the file as written by that version.
        old.setVersion(12);
        old.close();
        // Closing and clearing the helper makes startScheduledRecording open the file again at
        // version 12, through the helper's upgrade.
        DatabaseHelper.instance = null;

        startScheduledRecording();
        moveTo(48.0000, 2.0);
        Waits.until("the first position", () -> points() == 1, 5000);
    }

    /** The push of a live under way (started a minute ago, ending in an hour) and its alarm going off. */
    private ServiceController<RouteTracingService> startScheduledRecording() {
        // Push times are written with their zone offset, so the service can read them back as
        // instants.
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZ", Locale.FRENCH);
        Map<String, String> data = new HashMap<>();
        data.put("type", "lounge.live.start");
        data.put("live", String.valueOf(LIVE));
        // Start a minute ago and end an hour ahead, so the live is already under way when the push
        // arrives.
        data.put("start_time", iso.format(new Date(time - 60000)));
        data.put("end_time", iso.format(new Date(time + 3600000)));
        // The push is handed to the messaging service as if it came from FCM.
        Robolectric.setupService(FCMMessagingService.class).onMessageReceived(new RemoteMessage(data));

        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // The operation of the next alarm, the one the push set, is unwrapped and its intent
        // started at once, so nothing waits for the alarm time.
        Intent start = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
        // Start flags 0 and start id 1, as for a first ordinary start.
        ServiceController<RouteTracingService> service = Robolectric.buildService(RouteTracingService.class, start).create().startCommand(0, 1);
        // Starting the service is what creates the recording, already in the recording state.
        assertEquals(RecordingDB.RECORDING, recording().status);
        return service;
    }

    private void moveTo(double lat, double lon) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setTime(time += 10000);
        // Elapsed realtime in nanoseconds, taken from the millisecond clock times 1,000,000.
        location.setElapsedRealtimeNanos(time * 1000000);
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).simulateLocation(location);
        // Runs the main looper so the fix reaches the service's listener before the caller counts
        // points.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private LiveRecording recording() {
        return RecordingDB.getInstance().getRecordingById(7, LIVE);
    }

    private int points() {
        // Needs the recording to exist; it throws once the recording is dropped.
        return RouteTracingDB.getInstance().getAllLocationObjects(recording().id).size();
    }
}
