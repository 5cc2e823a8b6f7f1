/*
 * Queues group chat messages as rows of the PublishcationEntry content provider, triggers a sync
 * for the signed-in account with SyncUtils.TriggerRefresh, then watches the stub server and the
 * queue. A row leaves the queue once its POST is accepted. A refused POST raises that row's
 * retryCount, ends the run and keeps every row. Sending happens off the test thread, so the tests
 * poll with Waits.until.
 */
package fr.elnobex.naturapass.core;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.database.DatabaseHelper;
import fr.elnobex.naturapass.syncadapter.SyncUtils;
import fr.elnobex.naturapass.syncadapter.provider.PublishcationEntry;
import fr.elnobex.naturapass.testing.StubServerRule;
import fr.elnobex.naturapass.testing.Waits;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;

import java.util.List;

import stubs.server.StubServer;

/**
 * The pending queue: messages queued offline, as the chat screens queue them, go out in order when
 * SyncUtils triggers; what was sent leaves the queue.
 */
@RunWith(RobolectricTestRunner.class)
public class PendingQueueTest {

    @Rule
    public StubServerRule stub = new StubServerRule();

    private final Context context = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = context.getContentResolver();
    private String groupMessages;

    @Before
    public void signedIn() {
        // Clears the database helper singleton so each test starts from an empty queue.
        DatabaseHelper.instance = null;
        // The e-mail is both the account name of queued rows and the account TriggerRefresh is
        // asked to sync.
        PreferenceManager.setEmail("jean@chasse.fr", context);
        PreferenceManager.setSessionID("s3ss10n", context);
        // Built from the same string resources the app uses ("v2/" + groupes_url + "/12/" +
        // messages_url_post), so the seed matches whatever those resources hold.
        groupMessages = "v2/" + context.getString(R.string.groupes_url) + "/12/" + context.getString(R.string.messages_url_post);
    }

    private void queueGroupMessage(String text) {
        ContentValues values = new ContentValues();
        values.put("entry_id", text);
        values.put("content", text);
        // Every queued row is a group chat message for group 12, which is what sends it to
        // groupMessages.
        values.put("publicationGroup", "12");
        values.put("mediaType", PublishcationEntry.GROUP_CHAT_MESSAGE_TYPE);
        values.put("accountName", PreferenceManager.getEmail(context));
        values.put("createdTime", "2026-12-14 08:00:00");
        resolver.insert(PublishcationEntry.Entry.CONTENT_URI, values);
    }

    private int queued() {
        // Counts every row in the provider, whatever its type or account.
        Cursor cursor = resolver.query(PublishcationEntry.Entry.CONTENT_URI, new String[]{"_id"}, null, null, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    @Test
    public void queuedMessagesAreSentInOrderAndLeaveTheQueue() throws Exception {
        stub.server().seed("POST", groupMessages, 200, "{}");
        queueGroupMessage("premier");
        queueGroupMessage("second");

        SyncUtils.TriggerRefresh(PreferenceManager.getEmail(context));

        Waits.until("the queue is sent", () -> queued() == 0, 10000);
        List<StubServer.Request> sent = stub.server().requests();
        assertEquals(2, sent.size());
        // Requests follow the order of queuing: the first text queued is the first body sent.
        assertEquals("premier", new JSONObject(sent.get(0).body).getString("content"));
        assertEquals("second", new JSONObject(sent.get(1).body).getString("content"));
        // Queued messages carry the stored session like any other call.
        assertEquals("PHPSESSID=s3ss10n", sent.get(1).cookie);
    }

    @Test
    public void aRefusedMessageStopsTheRunAndEverythingStaysQueued() {
        // Nothing is seeded, so the stub answers 404 to the first POST.
        queueGroupMessage("premier");
        queueGroupMessage("second");

        SyncUtils.TriggerRefresh(PreferenceManager.getEmail(context));

        Waits.until("the first attempt", () -> stub.server().requests().size() == 1, 10000);
        Waits.until("its retry count", () -> {
            // Sorted by _id so the first row is the first message queued.
            Cursor cursor = resolver.query(PublishcationEntry.Entry.CONTENT_URI, new String[]{"content", "retryCount"},
                    null, null, "_id");
            cursor.moveToFirst();
            // Holds only once the first message has been counted as retried once and both rows are
            // still queued.
            boolean counted = "premier".equals(cursor.getString(0)) && cursor.getInt(1) == 1 && cursor.getCount() == 2;
            cursor.close();
            return counted;
        }, 10000);
        // Still one request after the retry is recorded: the refusal ended the run before the
        // second message.
        assertEquals(1, stub.server().requests().size());
    }

    @Test
    public void offlineTheQueueWaitsForTheNetworkToComeBack() throws Exception {
        stub.server().seed("POST", groupMessages, 200, "{}");
        ShadowConnectivityManager network = shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE));
        // Kept before clearing so the same connected state can be restored below.
        NetworkInfo connected = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        // With no active network the sync must send nothing.
        network.setActiveNetworkInfo(null);
        queueGroupMessage("hors ligne");

        SyncUtils.TriggerRefresh(PreferenceManager.getEmail(context));
        // Gives the sync time to act, so any request it made would show in the count below.
        Thread.sleep(200);
        assertEquals(0, stub.server().requests().size());

        network.setActiveNetworkInfo(connected);
        // The broadcast tells the app the network is back, and the wait below expects the queue to
        // go out after it.
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));

        Waits.until("the queue is sent", () -> queued() == 0, 10000);
        assertEquals("hors ligne", new JSONObject(stub.server().requests().get(0).body).getString("content"));
    }
}
