/*
 * Drives the ad features of MainActivity, AdActivity and AppInterticeAdFragment against a stub
 * server. On start the main screen loads the ad list, saves each ad's picture under the files
 * directory and records the saved names in a "//name=" joined preference, deleting pictures of ads
 * the server no longer lists. When the start counter preference is at its threshold, the next
 * start reports a view of the home screen ad, resets that ad's view counter and launches
 * AdActivity, whose picture opens the ad's link. The interstitial fragment is placed on the back
 * stack and leaves it after its display time, on its close button, or on a tap that opens its
 * campaign page.
 */
package fr.elnobex.naturapass.notif;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.ImageView;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.AdActivity;
import fr.elnobex.naturapass.activity.MainActivity;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.common.PreferenceUtils;
import fr.elnobex.naturapass.fragments.AppInterticeAdFragment;
import fr.elnobex.naturapass.testing.StubServerRule;
import fr.elnobex.naturapass.testing.Waits;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Base64;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Ads: the main screen keeps the ads the server holds and their pictures (AdsLoader); the
 * dashboard counts the view of one and shows it full screen, whose tap opens its link.
 */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {

    /**
     * Picture bytes served for every ad image; the saved file is checked against their length.
     */
    private static final byte[] GIF = Base64.getDecoder().decode("R0lGODlhAQABAIAAAAAAAP///yH5BAEAAAAALAAAAAABAAEAAAIBRAA7");

    @Rule
    public StubServerRule stub = new StubServerRule();

    private final Application context = RuntimeEnvironment.getApplication();

    /**
     * A session ID and user tag are set before each test, so MainActivity starts signed in and
     * asks for ads.
     */
    @Before
    public void signedIn() {
        PreferenceManager.setSessionID("s3ss10n", context);
        PreferenceManager.setUserTag("jean", context);
    }

    @Test
    public void theServersAdIsShownFullScreenItsViewCountedAndItsLinkOpened() {
        // Two ads under two placements, "accueil" (id 3, with a link) and "map" (id 4, without
        // one); the names saved later follow this order.
        stub.server().seed("GET", "v2/distributors/ads", 200, "{\"ads\": {"
                + "\"accueil\": [{\"id\": 3, \"img\": \"/uploads/ads/chasse.gif\", \"url\": \"https://boutique.example/\", \"duration\": 7}],"
                + "\"map\": [{\"id\": 4, \"img\": \"/uploads/ads/carte.gif\", \"duration\": 5}]}}");
        stub.server().seedBytes("GET", "uploads/ads/*", "image/gif", GIF);
        // The view-count endpoint answers with an empty object; only the query string it receives
        // is checked.
        stub.server().seed("GET", "distributors/stats/ads", 200, "{}");
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        // Pictures are saved in the background, so the test polls until both names are recorded,
        // each prefixed with "//name=", in the order the server listed them.
        Waits.until("the ads' pictures", () -> PreferenceUtils.getString("save_ads_filename", "", context)
                .equals("//name=chasse.gif//name=carte.gif"), 10000);
        // The file is named after the last segment of the ad's img path and holds exactly the
        // bytes served.
        assertEquals(GIF.length, new File(main.getFilesDir(), "chasse.gif").length());

        // every third start, the dashboard counts the view of the home screen's ad and shows it full screen
        PreferenceUtils.saveInt("LAST_SHOW_AD_NO", 3, context);
        // A second start of the main screen reads the counter set to 3 and launches the ad screen.
        Intent show = shadowOf(Robolectric.setupActivity(MainActivity.class)).getNextStartedActivity();
        assertEquals(AdActivity.class.getName(), show.getComponent().getClassName());
        Waits.until("the view counted", () -> stub.server().count("GET", "distributors/stats/ads") == 1, 5000);
        // The query names the home screen ad's id, 3, and a count of one view.
        assertEquals("ads=3&view=1", stub.server().last("GET", "distributors/stats/ads").query);
        // The -1 default tells an absent counter apart from one reset to 0 after the view is
        // reported.
        Waits.until("the counter reset", () -> PreferenceUtils.getInt("nb_view_for_ad_3", -1, context) == 0, 5000);

        // Built from the launching intent, so the ad screen gets the extras the dashboard passed.
        AdActivity shown = Robolectric.buildActivity(AdActivity.class, show).setup().get();
        assertNotNull(((ImageView) shown.findViewById(R.id.adImage)).getDrawable());

        shown.findViewById(R.id.adImage).performClick();
        Intent link = shadowOf(shown).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("https://boutique.example/", link.getDataString());
        // A tap opens the ad's url with ACTION_VIEW and finishes the ad screen, so closing the
        // browser does not return to it.
        assertTrue(shown.isFinishing());
    }

    @Test
    public void aPictureOfAnAdNoLongerServedIsDropped() throws Exception {
        // A picture left from an ad listed in the saved names but absent from the next server
        // answer.
        File old = new File(context.getFilesDir(), "ancienne.gif");
        Files.write(old.toPath(), GIF);
        PreferenceUtils.saveString("save_ads_filename", "//name=ancienne.gif", context);
        stub.server().seed("GET", "v2/distributors/ads", 200,
                "{\"ads\": {\"live\": [{\"id\": 5, \"img\": \"/uploads/ads/live.gif\", \"duration\": 4}]}}");
        // Only the listed ad's picture is seeded, by its exact path.
        stub.server().seedBytes("GET", "uploads/ads/live.gif", "image/gif", GIF);

        Robolectric.setupActivity(MainActivity.class);

        // Once the saved names are replaced by the served list alone, the leftover file is gone:
        // pictures are pruned to what the server serves.
        Waits.until("the served ad's picture", () -> PreferenceUtils.getString("save_ads_filename", "", context)
                .equals("//name=live.gif"), 10000);
        assertFalse(old.exists());
    }

    @Test
    public void theInterstitialClosesAfterItsDisplayTimeOrOnItsButtonAndItsTapOpensTheCampaign() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        showInterstitial(main, 4);
        // At three seconds of a four-second display the interstitial is still on the back stack.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(2, main.getSupportFragmentManager().getBackStackEntryCount());
        // The fourth second pops it, leaving only the dashboard entry.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(1, main.getSupportFragmentManager().getBackStackEntryCount());

        // A display time of 0 does not pop it on the first idle (showInterstitial asserts two
        // entries), so the close button has to do it.
        showInterstitial(main, 0);
        main.findViewById(R.id.btnClose).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, main.getSupportFragmentManager().getBackStackEntryCount());

        showInterstitial(main, 0);
        // The tap opens the page fixed for TYPE_WEWANTU, not one taken from the ad, and pops the
        // interstitial too.
        main.findViewById(R.id.adImage).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent page = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals(AppInterticeAdFragment.LINK_WEWANTU, page.getDataString());
        assertEquals(1, main.getSupportFragmentManager().getBackStackEntryCount());
    }

    // over the dashboard, the first entry of the back stack
    private void showInterstitial(MainActivity main, int seconds) {
        // Committed on the fragment manager MainActivity uses for its screens, in content_frame,
        // so the back-stack count tells whether it is still shown.
        main.getSupportFragmentManager().beginTransaction().addToBackStack("AppInterticeAdFragment")
                .add(R.id.content_frame, AppInterticeAdFragment.getInstance("", "/uploads/ads/chasse.gif", seconds,
                        AppInterticeAdFragment.TYPE_WEWANTU), "AppInterticeAdFragment").commit();
        // Running the main looper applies the commit before the count is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, main.getSupportFragmentManager().getBackStackEntryCount());
    }
}
