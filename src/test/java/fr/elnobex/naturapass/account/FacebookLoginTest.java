package fr.elnobex.naturapass.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;

import com.facebook.login.LoginManager;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.LoginActivity;
import fr.elnobex.naturapass.activity.MainActivity;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.testing.StubServerRule;
import fr.elnobex.naturapass.testing.Waits;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.net.URI;

import stubs.server.StubServer;

/** Sign-in with Facebook through the sign-in stand-in, from the login screen. */
@RunWith(RobolectricTestRunner.class)
public class FacebookLoginTest {

    @Rule
    public StubServerRule stub = new StubServerRule();

    private final Context context = RuntimeEnvironment.getApplication();
    private StubServer server;
    private LoginActivity login;

    @Before
    public void openLogin() {
        server = stub.server();
        // The profile picture is fetched from Facebook's own host: the JVM's proxy setting sends it
        // to the stub server, as naturapass.server does for the app's own calls.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(URI.create(System.getProperty("naturapass.server")).getPort()));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    @After
    public void noProxy() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    @Test
    public void theAccountsEmailReachesTheServerThenTheMainScreenOpens() {
        LoginManager.setAccount("1001", "jean@chasse.fr", "Jean", "Dupont");
        server.seedBytes("GET", "1001/picture", "image/png", SplashTest.png());
        server.seed("POST", "facebook/users", 400, "Cet e-mail a déjà un compte");
        server.seed("PUT", "facebook/email", 200, "{\"success\":true}");

        login.findViewById(R.id.login_fb_btn_txt).performClick();
        Waits.until("the e-mail sent", () -> server.count("PUT", "facebook/email") > 0, 10000);
        // the server now knows the Facebook account
        server.seed("GET", "users/facebook/login", 200, "{\"user\":{\"id\":\"7\",\"sid\":\"fb-s3ss10n\"}}");
        Waits.until("the main screen", login::isFinishing, 10000);

        assertTrue(server.count("GET", "1001/picture") > 0);
        assertEquals("{\"user\":{\"fid\":\"1001\",\"email\":\"jean@chasse.fr\"}}", server.last("PUT", "facebook/email").body);
        assertTrue(server.last("GET", "users/facebook/login").query.startsWith("facebookid=1001&"));
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertEquals("fb-s3ss10n", PreferenceManager.getSessionID(context));
    }

    @Test
    public void aCancelledSignInLeavesTheLoginScreen() {
        LoginManager.setAccount(null, null, null, null);

        login.findViewById(R.id.login_fb_btn_txt).performClick();
        Waits.until("the message", () -> ShadowToast.getTextOfLatestToast() != null, 10000);

        assertEquals(login.getString(R.string.common_request_error), ShadowToast.getTextOfLatestToast());
        assertFalse(login.isFinishing());
        assertTrue(server.requests().isEmpty());
    }
}
