package fr.elnobex.naturapass.notif;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;

import fr.elnobex.naturapass.FCMInstanceIdService;
import fr.elnobex.naturapass.FCMMessagingService;
import fr.elnobex.naturapass.activity.MainActivity;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.testing.StubServerRule;

import java.util.HashMap;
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
 * MainActivity with what it names; a new token is stored and registered with the server once.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    @Rule
    public StubServerRule stub = new StubServerRule();

    private final Application context = RuntimeEnvironment.getApplication();

    @Before
    public void signedIn() {
        PreferenceManager.setSessionID("s3ss10n", context);
        PreferenceManager.setUserId("7", context);
    }

    @After
    public void noToken() {
        FirebaseInstanceId.setToken(null);
    }

    @Test
    public void aCommentPushShowsANotificationWhoseTapOpensMainActivityOnThePublication() throws Exception {
        push("type", "publication.commented", "message", "Jean a commenté", "content", "Belle photo",
                "object_id", "12", "notification_id", "55");

        Notification shown = shadowOf(notifications()).getNotification(55);
        assertNotNull(shown);
        assertEquals("Jean a commenté", shadowOf(shown).getContentTitle().toString());
        assertEquals("Belle photo", shadowOf(shown).getContentText().toString());
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("publication.commented", tap.getStringExtra("type"));
        assertEquals("12", tap.getStringExtra("postId"));
        assertEquals(55, tap.getIntExtra("notificationID", 0));

        MainActivity opened = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
        assertEquals("12", opened.getIntent().getStringExtra("postId"));
    }

    @Test
    public void aNewTokenIsStoredAndRegisteredOnce() throws Exception {
        stub.server().seed("PUT", "user/identifier", 200, "{}");
        PreferenceManager.setDeviceName("Pixel", context);
        FirebaseInstanceId.setToken("t0k3n");
        FCMInstanceIdService service = Robolectric.setupService(FCMInstanceIdService.class);

        service.onTokenRefresh();
        service.onTokenRefresh();

        assertEquals("t0k3n", PreferenceManager.getDeviceToken(context));
        assertEquals(1, stub.server().count("PUT", "user/identifier"));
        JSONObject sent = new JSONObject(stub.server().last("PUT", "user/identifier").body);
        assertEquals("t0k3n", sent.getString("identifier"));
        assertEquals("android", sent.getString("device"));
        assertEquals("Pixel", sent.getString("name"));
    }

    private void push(String... keyValues) {
        Map<String, String> data = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            data.put(keyValues[i], keyValues[i + 1]);
        }
        Robolectric.setupService(FCMMessagingService.class).onMessageReceived(new RemoteMessage(data));
    }

    private NotificationManager notifications() {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
