/*
 * Drives the Facebook button of LoginActivity against a stub server, with LoginManager.setAccount
 * choosing the account the sign-in returns. The rule gives each test its own server, and openLogin
 * grants storage permissions and builds a fresh login screen. Each test seeds the server's
 * answers, clicks, waits on request counts or on the screen finishing, then checks the recorded
 * requests, the started activity and the stored session.
 */
package fr.elnobex.naturapass.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.widget.EditText;

import com.facebook.login.LoginManager;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.LoginActivity;
import fr.elnobex.naturapass.activity.MainActivity;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.testing.StubServerRule;
import fr.elnobex.naturapass.testing.Waits;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubs.server.StubServer;

/** Sign-in with Facebook through the sign-in stand-in, from the login screen. */
@RunWith(RobolectricTestRunner.class)
public class FacebookLoginTest {

    /**
     * JUnit requires a rule field to be public.
     */
    @Rule
    public StubServerRule stub = new StubServerRule();

    private final Context context = RuntimeEnvironment.getApplication();
    private StubServer server;
    private LoginActivity login;

    @Before
    public void openLogin() {
        server = stub.server();
        // Permissions are granted before setup, so the activity already holds them when it starts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    @Test
    public void theAccountsEmailReachesTheServerThenTheMainScreenOpens() {
        // The account id 1001 reappears in the picture path, in the fid of the e-mail body and in
        // the facebookid query prefix.
        LoginManager.setAccount("1001", "jean@chasse.fr", "Jean", "Dupont");
        server.seedBytes("GET", "1001/picture", "image/png", SplashTest.png());
        // Answering account creation with 400 sends the flow to the e-mail step, which the test
        // then expects as a PUT to facebook/email.
        server.seed("POST", "facebook/users", 400, "Cet e-mail a déjà un compte");
        server.seed("PUT", "facebook/email", 200, "{\"success\":true}");

        login.findViewById(R.id.login_fb_btn_txt).performClick();
        // The Facebook login answer is seeded only after this PUT has arrived.
        Waits.until("the e-mail sent", () -> server.count("PUT", "facebook/email") > 0, 10000);
        // the server now knows the Facebook account
        server.seed("GET", "users/facebook/login", 200, "{\"user\":{\"id\":\"7\",\"sid\":\"fb-s3ss10n\"}}");
        Waits.until("the main screen", login::isFinishing, 10000);

        // the profile picture, asked at Facebook's address, comes from the stub server
        assertTrue(server.count("GET", "1001/picture") > 0);
        assertEquals("{\"user\":{\"fid\":\"1001\",\"email\":\"jean@chasse.fr\"}}", server.last("PUT", "facebook/email").body);
        // Only the query prefix is checked; any parameters after facebookid are left free.
        assertTrue(server.last("GET", "users/facebook/login").query.startsWith("facebookid=1001&"));
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        // The session saved is the sid from the seeded Facebook login answer.
        assertEquals("fb-s3ss10n", PreferenceManager.getSessionID(context));
    }

    @Test
    public void anExpiredSessionIsRenewedWithTheFacebookId() {
        // an earlier e-mail sign-in with "stay connected" keeps the login
        server.seed("GET", "users/login", 200, "{\"user\":{\"id\":\"7\",\"sid\":\"s3ss10n\"}}");
        // The box's tag holds "false" while unchecked. Clicking only in that case turns "stay
        // connected" on, where an unconditional click could turn it off.
        if ("false".equals(login.findViewById(R.id.check_box).getTag()))
            login.findViewById(R.id.check_box).performClick();
        ((EditText) login.findViewById(R.id.login_username_etxt)).setText("jean@chasse.fr");
        ((EditText) login.findViewById(R.id.login_password_etxt)).setText("secret");
        login.findViewById(R.id.login_connection_btn).performClick();
        Waits.until("the e-mail sign-in", login::isFinishing, 10000);
        // A fresh login screen, built after the first one finished, stands for the app being
        // opened again.
        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        LoginManager.setAccount("1001", "jean@chasse.fr", "Jean", "Dupont");
        server.seed("GET", "users/facebook/login", 200, "{\"user\":{\"id\":\"7\",\"sid\":\"fb-s3ss10n\"}}");
        // A 401 on the dashboard makes the main screen renew the session, which the test sees as a
        // second users/facebook/login request.
        server.seed("GET", "v2/user/dashboard", 401, "{}");

        login.findViewById(R.id.login_fb_btn_txt).performClick();
        Waits.until("the main screen", login::isFinishing, 10000);
        // Builds MainActivity from the intent the login screen started, so its own requests, the
        // dashboard among them, go out.
        Robolectric.buildActivity(MainActivity.class, shadowOf(login).getNextStartedActivity()).setup();
        Waits.until("the session renewed", () -> server.count("GET", "users/facebook/login") >= 2, 10000);

        assertTrue(server.last("GET", "users/facebook/login").query.startsWith("facebookid=1001&"));
    }

    @Test
    public void aCancelledSignInLeavesTheLoginScreen() {
        // An all-null account ends in the common request error toast, with the screen left open.
        LoginManager.setAccount(null, null, null, null);

        login.findViewById(R.id.login_fb_btn_txt).performClick();
        Waits.until("the message", () -> ShadowToast.getTextOfLatestToast() != null, 10000);

        assertEquals(login.getString(R.string.common_request_error), ShadowToast.getTextOfLatestToast());
        assertFalse(login.isFinishing());
        // The cancelled sign-in sent nothing at all to the server.
        assertTrue(server.requests().isEmpty());
    }
}
