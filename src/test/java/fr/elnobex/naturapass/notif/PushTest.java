/*
 * Drives the app's push handling under Robolectric. push builds a RemoteMessage from key/value
 * pairs and hands it to a newly set-up FCMMessagingService. The shadow NotificationManager is then
 * read for what was posted, and opened replays a notification's saved tap intent into MainActivity
 * to check the publication it loads from the stub server. Each test starts signed in and ends with
 * the FirebaseInstanceId token cleared, so neither carries into the next test. The token test
 * drives FCMInstanceIdService.onTokenRefresh directly, twice, to see each new token stored and
 * sent.
 */
package fr.elnobex.naturapass.notif;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;

import fr.elnobex.naturapass.FCMInstanceIdService;
import fr.elnobex.naturapass.FCMMessagingService;
import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.MainActivity;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.database.DatabaseHelper;
import fr.elnobex.naturapass.fragments.PostDetaiFragment;
import fr.elnobex.naturapass.syncadapter.provider.PublishcationEntry;
import fr.elnobex.naturapass.testing.StubServerRule;
import fr.elnobex.naturapass.testing.Waits;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Push messages: a message handed to FCMMessagingService shows a notification whose tap opens
 * MainActivity on what it names; each new token is stored and registered with the server.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    /**
     * Each test seeds responses by method and path, then counts or reads back the requests the app
     * actually made.
     */
    @Rule
    public StubServerRule stub = new StubServerRule();

    /**
     * Preferences are written and read through this application, the same one the services and
     * activities run in.
     */
    private final Application context = RuntimeEnvironment.getApplication();

    @Before
    public void signedIn() {
        // Drops any helper held in the static field by an earlier test, so the database is opened
        // against this test's application.
        DatabaseHelper.instance = null;
        // A stored session id and user id make the app treat the user as signed in; the signed-out
        // case clears the session id itself.
        PreferenceManager.setSessionID("s3ss10n", context);
        PreferenceManager.setUserId("7", context);
    }

    @After
    public void noToken() {
        // Clears the token the token test sets, so no later test sees it.
        FirebaseInstanceId.setToken(null);
    }

    @Test
    public void eachCommentPushShowsANotificationWhoseTapOpensMainActivityOnItsOwnPublication() throws Exception {
        // Two different publications are seeded so that each notification's tap can be shown to
        // load its own one, not the first.
        stub.server().seed("GET", "v2/publications/12", 200, publication("12", "Brocard au lever du jour"));
        stub.server().seed("GET", "v2/publications/13", 200, publication("13", "Sanglier au ferme"));
        // notification_id is the id the notification is posted under, which getNotification(55)
        // reads back.
        push("type", "publication.commented", "message", "Jean a commenté", "content", "Belle photo",
                "object_id", "12", "notification_id", "55");
        push("type", "publication.commented", "message", "Luc a commenté", "content", "Beau tir",
                "object_id", "13", "notification_id", "56");

        Notification shown = shadowOf(notifications()).getNotification(55);
        assertNotNull(shown);
        assertEquals("Jean a commenté", shadowOf(shown).getContentTitle().toString());
        assertEquals("Belle photo", shadowOf(shown).getContentText().toString());
        // getSavedIntent gives the intent wrapped by the PendingIntent, so its target and extras
        // are checked without sending it.
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("publication.commented", tap.getStringExtra("type"));
        // object_id arrives as the extra postId, and the string notification_id "55" as the int
        // extra notificationID; the default 0 makes a missing extra fail.
        assertEquals("12", tap.getStringExtra("postId"));
        assertEquals(55, tap.getIntExtra("notificationID", 0));

        // A count of exactly 1 shows the detail screen fetched the publication once, not again on
        // every redraw.
        View head = opened(tap);
        assertEquals(1, stub.server().count("GET", "v2/publications/12"));
        assertEquals("Brocard au lever du jour", ((TextView) head.findViewById(R.id.desc_tv)).getText().toString());
        assertEquals(View.VISIBLE, head.findViewById(R.id.post_layout).getVisibility());
        // The photo request uses the media path from publication(), here p12.jpg, and may come
        // after the text is shown, so it is awaited for up to 5000 ms.
        Waits.until("its photo", () -> stub.server().count("GET", "uploads/publications/resize/p12.jpg") == 1, 5000);

        // The second notification, under id 56, opens a fresh MainActivity that must load
        // publication 13, not reuse 12.
        head = opened(shadowOf(shadowOf(notifications()).getNotification(56).contentIntent).getSavedIntent());
        assertEquals(1, stub.server().count("GET", "v2/publications/13"));
        assertEquals("Sanglier au ferme", ((TextView) head.findViewById(R.id.desc_tv)).getText().toString());
    }

    @Test
    public void aNewTokenIsStoredAndRegisteredAndAChangedOneIsSentAgain() throws Exception {
        // The registration endpoint answers with an empty object; only the request body is
        // checked.
        stub.server().seed("PUT", "user/identifier", 200, "{}");
        // The device name is read back into the body's name field.
        PreferenceManager.setDeviceName("Pixel", context);
        // Sets the token that FirebaseInstanceId hands the service when it asks for one.
        FirebaseInstanceId.setToken("t0k3n");
        FCMInstanceIdService service = Robolectric.setupService(FCMInstanceIdService.class);

        // One refresh both stores the token in preferences and PUTs it, with device fixed to
        // "android".
        service.onTokenRefresh();
        assertEquals("t0k3n", PreferenceManager.getDeviceToken(context));
        JSONObject sent = new JSONObject(stub.server().last("PUT", "user/identifier").body);
        assertEquals("t0k3n", sent.getString("identifier"));
        assertEquals("android", sent.getString("device"));
        assertEquals("Pixel", sent.getString("name"));

        // A changed token must produce a second PUT carrying the new value, so the count becomes
        // 2.
        FirebaseInstanceId.setToken("n3w-t0k3n");
        service.onTokenRefresh();
        assertEquals(2, stub.server().count("PUT", "user/identifier"));
        assertEquals("n3w-t0k3n", new JSONObject(stub.server().last("PUT", "user/identifier").body).getString("identifier"));
    }

    @Test
    public void signedOutNothingShowsAndAPositionOnlyReachesTheOpenScreens() {
        // Each broadcast is recorded as "type object_id", e.g. "lounge.geolocation 31".
        List<String> broadcast = new ArrayList<>();
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcast.add(intent.getStringExtra("type") + " " + intent.getStringExtra("object_id"));
            }
        }, new IntentFilter("naturapass.push_intent_filter"));

        // A lounge.geolocation push goes out only as a local broadcast; it posts no notification.
        push("type", "lounge.geolocation", "message", "Paul est ici", "object_id", "31", "notification_id", "56");
        // Local broadcasts are delivered through the main looper, so it is idled before the list
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Collections.singletonList("lounge.geolocation 31"), broadcast);
        assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());

        // Without a session id, even a publication.liked push posts nothing.
        PreferenceManager.setSessionID(null, context);
        push("type", "publication.liked", "message", "Paul aime", "object_id", "12", "notification_id", "57");
        assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());
    }

    @Test
    public void thePublishingNotificationsDeleteDropsThatPendingPublication() {
        ContentValues values = new ContentValues();
        values.put("entry_id", "p1");
        values.put("content", "Un brocard");
        // The returned row URI ends in the row's local id, which the delete broadcast carries.
        Uri row = context.getContentResolver().insert(PublishcationEntry.Entry.CONTENT_URI, values);
        // A notification under this id plays the publishing notification that the delete must also
        // cancel.
        notifications().notify(10000001, new Notification());

        // setPackage makes the broadcast explicit so it reaches the app's own receiver; the id is
        // parsed from the row URI to the int extra it expects.
        context.sendBroadcast(new Intent("naturapass.publishing.action_delete").setPackage(context.getPackageName())
                .putExtra("naturapass.publishing.local_id", Integer.parseInt(row.getLastPathSegment())));
        // The receiver runs on the main looper, so it is idled before the provider is queried.
        shadowOf(Looper.getMainLooper()).idle();

        // The query has no selection, so a count of 0 means the only row inserted is gone.
        Cursor left = context.getContentResolver().query(PublishcationEntry.Entry.CONTENT_URI, null, null, null, null);
        assertEquals(0, left.getCount());
        left.close();
        assertNull(shadowOf(notifications()).getNotification(10000001));
    }

    /**
     * Builds the publication JSON by concatenation without escaping, so id and content must hold
     * no quotes; the media path ends in "p" plus the id, e.g. p12.jpg, so each publication asks
     * for its own photo.
     */
    private static String publication(String id, String content) {
        return "{\"publication\": {\"id\": \"" + id + "\", \"content\": \"" + content + "\","
                + " \"owner\": {\"id\": \"9\", \"firstname\": \"Paul\", \"lastname\": \"Durand\"},"
                + " \"media\": {\"id\": \"3\", \"type\": \"100\", \"path\": \"/uploads/publications/resize/p" + id + ".jpg\"}, \"comments\": {\"total\": 0, \"data\": []}}}";
    }

    /** The head of the publication that MainActivity, started by a notification's tap, shows. */
    private static View opened(Intent tap) {
        // setup runs the activity through create, start and resume with the tap intent as its
        // launch intent.
        MainActivity opened = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
        // Idling commits the fragment transaction that puts the detail screen in content_frame.
        shadowOf(Looper.getMainLooper()).idle();
        Fragment detail = opened.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        assertTrue(detail instanceof PostDetaiFragment);
        ListView comments = detail.getView().findViewById(R.id.lst_comments);
        // The publication's head is row 0 of the comments list, built straight from the adapter
        // rather than from the list's attached children.
        View head = comments.getAdapter().getView(0, null, comments);
        // The owner's name from publication() appears only once the server's answer is bound, so
        // it marks the data as loaded.
        Waits.until("the publication shown", () -> "Paul Durand".equals(((TextView) head.findViewById(R.id.username_tv)).getText().toString()), 5000);
        return head;
    }

    /**
     * Takes alternating keys and values, e.g. ("type", "x", "object_id", "12") gives {type=x,
     * object_id=12}; an odd count throws at keyValues[i + 1].
     */
    private void push(String... keyValues) {
        Map<String, String> data = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            data.put(keyValues[i], keyValues[i + 1]);
        }
        // Each push sets up a new service, so no state is kept in the service between messages.
        Robolectric.setupService(FCMMessagingService.class).onMessageReceived(new RemoteMessage(data));
    }

    private NotificationManager notifications() {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
