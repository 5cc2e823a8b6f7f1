/*
 * Tests how Splash routes at start: the screens it opens with and without a stored session, the
 * tutorial shown on the first start only, and the ad fetched from users/interstice and cached for
 * a day. openApp builds a Splash, waits for its private routing thread to end and returns the
 * started intents in start order. Preferences persist between openApp calls within one test, which
 * is what makes a second start differ from the first. png is package-visible and also supplies
 * image bytes to FacebookLoginTest.
 */
package fr.elnobex.naturapass.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.AdSplashActivity;
import fr.elnobex.naturapass.activity.LoginActivity;
import fr.elnobex.naturapass.activity.MainActivity;
import fr.elnobex.naturapass.activity.Splash;
import fr.elnobex.naturapass.activity.TutorialActivity;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.common.PreferenceUtils;
import fr.elnobex.naturapass.testing.StubServerRule;
import fr.elnobex.naturapass.testing.Waits;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import stubs.server.StubServer;

/** The start: Splash routes after its wait, shows the tutorial once, refreshes the ad once a day. */
@RunWith(RobolectricTestRunner.class)
public class SplashTest {

    @Rule
    public StubServerRule stub = new StubServerRule();

    private final Context context = RuntimeEnvironment.getApplication();

    /** Opens the app and answers the screens Splash opened, in the order it opened them. */
    static List<Intent> openApp() throws Exception {
        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        // The routing thread is read from a private field by reflection; a renamed field throws
        // NoSuchFieldException.
        Field field = Splash.class.getDeclaredField("mSplashThread");
        field.setAccessible(true);
        Thread waiting = (Thread) field.get(splash);
        // Waits up to 10 s for the thread to end, after which every start Splash made can be read.
        Waits.until("Splash to route", () -> !waiting.isAlive(), 10000);
        List<Intent> opened = new ArrayList<>();
        // Each pop removes its intent; inserting at index 0 reverses the pop order.
        for (Intent i; (i = shadowOf(splash).getNextStartedActivity()) != null; )
            opened.add(0, i);
        return opened;
    }

    @Test
    public void withoutSessionLoginOpensAndTheTutorialOnTheFirstStartOnly() throws Exception {
        // The first start opens login and then the tutorial, and the second opens login alone, so
        // the first start has marked the tutorial as seen.
        assertEquals(names(LoginActivity.class, TutorialActivity.class), names(openApp()));
        assertEquals(names(LoginActivity.class), names(openApp()));

        // the tutorial leads on page by page, then closes
        TutorialActivity tutorial = Robolectric.setupActivity(TutorialActivity.class);
        // The first click brings up the previous/next bar.
        tutorial.findViewById(R.id.btn_suivant).performClick();
        assertEquals(View.VISIBLE, tutorial.findViewById(R.id.btn_prev_next).getVisibility());
        // Three more next clicks reach the last page, where the bar is hidden again.
        for (int page = 0; page < 3; page++)
            tutorial.findViewById(R.id.btn_next).performClick();
        assertEquals(View.GONE, tutorial.findViewById(R.id.btn_prev_next).getVisibility());
        tutorial.findViewById(R.id.btn_close).performClick();
        assertEquals(true, tutorial.isFinishing());
    }

    @Test
    public void withSessionTheMainScreenOpens() throws Exception {
        // With the app marked as already opened and a session ID stored, Splash goes straight to
        // the main screen with no tutorial.
        PreferenceManager.setAppOpened(true, context);
        PreferenceManager.setSessionID("s1", context);

        assertEquals(names(MainActivity.class), names(openApp()));
    }

    @Test
    public void theAdIsFetchedOnceADayAndShownFromTheCache() throws Exception {
        StubServer server = stub.server();
        PreferenceManager.setAppOpened(true, context);
        // A displaytime of 6 is checked later as at least 6000 ms before the untouched ad closes.
        server.seed("GET", "users/interstice", 200,
                "{\"enable\":true,\"link\":\"http://shop\",\"displaytime\":6,\"url\":\"/uploads/ad.png\"}");
        // The ad's url path is served as image bytes, without its leading slash.
        server.seedBytes("GET", "uploads/ad.png", "image/png", png());

        openApp();
        // A cache date above 0 means the ad was stored. The second start must then not fetch it
        // again, which keeps the count at 1.
        Waits.until("the ad cached", () -> PreferenceUtils.getLong("AD_CACHE_DATE", 0, context) > 0, 10000);
        List<Intent> second = openApp();
        assertEquals(1, server.count("GET", "users/interstice"));

        // the cached ad shows over the next screen
        assertEquals(names(LoginActivity.class, AdSplashActivity.class), names(second));
        // Index 1 of the second start is the ad intent, started after login.
        AdSplashActivity ad = Robolectric.buildActivity(AdSplashActivity.class, second.get(1)).setup().get();
        ImageView image = ad.findViewById(R.id.adImage);
        Waits.until("the ad image", () -> image.getDrawable() != null, 10000);
        // a tap opens the ad's link
        image.performClick();
        // A tap starts a view of the ad's link and finishes the ad screen.
        assertEquals("http://shop", shadowOf(ad).getNextStartedActivity().getDataString());
        assertTrue(ad.isFinishing());
        // left alone, it closes after its display time
        long shown = System.currentTimeMillis();
        AdSplashActivity untouched = Robolectric.buildActivity(AdSplashActivity.class, second.get(1)).setup().get();
        Waits.until("the ad closed", untouched::isFinishing, 10000);
        // Six seconds of displaytime means at least 6000 ms between building the screen and its
        // finishing.
        assertTrue(System.currentTimeMillis() - shown >= 6000);

        // a day later it is fetched again
        PreferenceUtils.saveLong("AD_CACHE_DATE", System.currentTimeMillis() - 25 * 3600 * 1000L, context);
        openApp();
        Waits.until("the ad fetched again", () -> server.count("GET", "users/interstice") == 2, 10000);
    }

    /**
     * Class names are compared as ordered lists, so the order of starts matters.
     */
    private static List<String> names(List<Intent> intents) {
        List<String> names = new ArrayList<>();
        for (Intent intent : intents)
            names.add(intent.getComponent().getClassName());
        return names;
    }

    private static List<String> names(Class<?>... classes) {
        List<String> names = new ArrayList<>();
        for (Class<?> c : classes)
            names.add(c.getName());
        return names;
    }

    /**
     * A 4x4 ARGB image compressed to PNG bytes, served wherever a test needs a valid image body.
     */
    static byte[] png() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }
}
