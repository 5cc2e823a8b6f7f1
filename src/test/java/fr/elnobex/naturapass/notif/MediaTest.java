/*
 * Opens the full-screen media screens with the extras the walls put in their intents and checks
 * what they show and request. The photo screen receives the publication's resize url, asks for the
 * original size first and falls back to the resize url when that fails, while showing the author
 * and date passed to it. The video screen plays the "url" extra, offers replay on completion and
 * on a player error shows a toast and finishes. The game fair screen returns RESULT_OK on a tap
 * when online, and offline shows a toast and closes by itself after a delay.
 */
package fr.elnobex.naturapass.notif;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import android.widget.VideoView;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.GameFairActivity;
import fr.elnobex.naturapass.activity.VideoActivity;
import fr.elnobex.naturapass.activity.ViewPhotoActivity;
import fr.elnobex.naturapass.services.BaseWebService;
import fr.elnobex.naturapass.testing.StubServerRule;
import fr.elnobex.naturapass.testing.Waits;

import java.time.Duration;
import java.util.Base64;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

/**
 * The media screens: a photo and a video full screen as the walls open them, and the game fair
 * screen.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaTest {

    /**
     * Picture bytes the stub serves for a photo; their content is not checked.
     */
    private static final byte[] GIF = Base64.getDecoder().decode("R0lGODlhAQABAIAAAAAAAP///yH5BAEAAAAALAAAAAABAAEAAAIBRAA7");

    @Rule
    public StubServerRule stub = new StubServerRule();

    @Test
    public void aPhotoOpensFullScreenInItsBigSizeWithItsAuthor() {
        // Only the original size is seeded, while openPhoto passes the resize url, so this request
        // shows the screen swaps "resize" for "original" in the path.
        stub.server().seedBytes("GET", "uploads/publications/original/p1.jpg", "image/gif", GIF);
        ViewPhotoActivity photo = openPhoto("p1.jpg");

        Waits.until("the big picture", () -> stub.server().count("GET", "uploads/publications/original/p1.jpg") == 1, 5000);
        // Author and date come straight from the intent extras, without a request.
        assertEquals("Jean Martin", ((TextView) photo.findViewById(R.id.dialog_username_tv)).getText().toString());
        assertEquals("12/10/2024", ((TextView) photo.findViewById(R.id.dialog_date_tv)).getText().toString());
        // The top right view closes the screen.
        photo.findViewById(R.id.top_right).performClick();
        assertTrue(photo.isFinishing());
    }

    @Test
    public void withoutItsBigSizeThePhotoShowsTheSizeItWasSent() {
        // Here only the resize size is seeded, so the request for the original fails.
        stub.server().seedBytes("GET", "uploads/publications/resize/p2.jpg", "image/gif", GIF);
        openPhoto("p2.jpg");

        Waits.until("the picture as sent", () -> stub.server().count("GET", "uploads/publications/resize/p2.jpg") == 1, 5000);
        // The original was still asked for at least once before the screen fell back to the url it
        // was given.
        assertTrue(stub.server().count("GET", "uploads/publications/original/p2.jpg") > 0);
    }

    @Test
    public void aVideoPlaysFullScreenAndCanBeReplayed() {
        String url = BaseWebService.getBaseImageUrl() + "/uploads/publications/mp4/v1.mp4";
        VideoActivity video = Robolectric.buildActivity(VideoActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), VideoActivity.class).putExtra("url", url)).setup().get();
        ShadowVideoView player = shadowOf((VideoView) video.findViewById(R.id.myvideoview));
        // The path is taken unchanged from the "url" extra.
        assertEquals(url, player.getVideoPath());

        // The shadow never prepares by itself, so the test calls the listener; preparing starts
        // playback.
        player.getOnPreparedListener().onPrepared(new MediaPlayer());
        assertEquals(ShadowVideoView.START, player.getCurrentVideoState());
        View replay = video.findViewById(R.id.replay_button);
        assertEquals(View.GONE, replay.getVisibility());
        // Completion is what reveals the replay button; a null player is enough for the listener.
        player.getOnCompletionListener().onCompletion(null);
        assertEquals(View.VISIBLE, replay.getVisibility());
        // Replay hides the button again and restarts playback.
        replay.performClick();
        assertEquals(View.GONE, replay.getVisibility());
        assertEquals(ShadowVideoView.START, player.getCurrentVideoState());

        // Any player error ends the screen after a toast of the common request error text.
        player.getOnErrorListener().onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        assertEquals(video.getString(R.string.common_request_error), ShadowToast.getTextOfLatestToast());
        assertTrue(video.isFinishing());
    }

    @Test
    public void theGameFairTakesATapOnlineAndEndsByItself() {
        GameFairActivity fair = Robolectric.setupActivity(GameFairActivity.class);
        // Online, a tap on the second picture sets RESULT_OK and finishes the screen.
        fair.findViewById(R.id.rl_pic2).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(fair).getResultCode());
        assertTrue(fair.isFinishing());

        GameFairActivity offline = Robolectric.setupActivity(GameFairActivity.class);
        // A null active network makes the connectivity check report no connection.
        shadowOf((ConnectivityManager) offline.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        offline.findViewById(R.id.rl_pic1).performClick();
        assertEquals(offline.getString(R.string.no_internet), ShadowToast.getTextOfLatestToast());
        // Offline, the tap only shows the no_internet toast and the screen stays open.
        assertFalse(offline.isFinishing());
        // After 25 seconds of main looper time the screen finishes with no tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(25));
        assertTrue(offline.isFinishing());
    }

    /** As a wall opens a publication's photo. */
    private ViewPhotoActivity openPhoto(String name) {
        // Urls are built on the app's image base so that the requests reach the stub server that
        // counts them.
        String base = BaseWebService.getBaseImageUrl();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ViewPhotoActivity.class)
                .putExtra("postImgUrl", base + "/uploads/publications/resize/" + name)
                .putExtra("profileImgUrl", base + "/uploads/users/jean.jpg")
                .putExtra("fullName", "Jean Martin")
                .putExtra("createdDate", "12/10/2024");
        return Robolectric.buildActivity(ViewPhotoActivity.class, intent).setup().get();
    }
}
