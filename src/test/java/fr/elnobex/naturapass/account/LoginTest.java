/*
 * Covers the e-mail sign-in of LoginActivity against a seeded users/login answer: success, a
 * refusal, an empty field and a 503. Each test gets a fresh server from the rule and a fresh login
 * screen from openLogin. signIn fills both fields and clicks, and the tests then wait either for
 * the screen to finish or for the error text to show. Success and 503 both finish the screen and
 * are told apart only by the activity started next.
 */
package fr.elnobex.naturapass.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.LoginActivity;
import fr.elnobex.naturapass.activity.MainActivity;
import fr.elnobex.naturapass.activity.MaintenanceActivity;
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
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.server.StubServer;

/** Sign-in with e-mail and password on the login screen, and the maintenance screen it may lead to. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Rule
    public StubServerRule stub = new StubServerRule();

    private final Context context = RuntimeEnvironment.getApplication();
    private StubServer server;
    private LoginActivity login;

    @Before
    public void openLogin() {
        server = stub.server();
        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    /**
     * Both fields are set even when empty, so the screen's own check decides whether a request
     * goes out.
     */
    private void signIn(String email, String password) {
        ((EditText) login.findViewById(R.id.login_username_etxt)).setText(email);
        ((EditText) login.findViewById(R.id.login_password_etxt)).setText(password);
        login.findViewById(R.id.login_connection_btn).performClick();
    }

    @Test
    public void signInStoresTheSessionAndOpensTheMainScreen() {
        // The answer carries only id, sid and firstname, and the sid is what must end up stored.
        server.seed("GET", "users/login", 200, "{\"user\":{\"id\":\"7\",\"sid\":\"s3ss10n\",\"firstname\":\"Jean\"}}");

        signIn("jean@chasse.fr", "secret");
        Waits.until("the main screen", login::isFinishing, 10000);

        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("s3ss10n", PreferenceManager.getSessionID(context));
        // The query must start with the URL-encoded e-mail, where @ becomes %40, then the password
        // as encryptPassword gives it for the password_key string followed by the plain password,
        // then device=android. Anything after that is left unchecked.
        String query = server.last("GET", "users/login").query;
        assertTrue(query, query.startsWith("email=jean%40chasse.fr&password="
                + LoginActivity.encryptPassword(login.getString(R.string.password_key) + "secret") + "&device=android"));
    }

    @Test
    public void aWrongPasswordShowsTheServersRefusal() {
        // With a 400, the plain-text body itself is what the error view must show.
        server.seed("GET", "users/login", 400, "Mot de passe incorrect");

        signIn("jean@chasse.fr", "wrong");
        TextView error = login.findViewById(R.id.error_alert_text);
        Waits.until("the refusal", () -> error.getVisibility() == View.VISIBLE, 10000);

        assertEquals("Mot de passe incorrect", error.getText().toString());
        // A refused sign-in stores no session, so the session ID stays null.
        assertNull(PreferenceManager.getSessionID(context));
        assertFalse(login.isFinishing());
    }

    @Test
    public void anEmptyFieldIsCaughtBeforeAnyRequest() {
        // An empty password is caught locally: the enter_all_fields message appears in an alert
        // dialog and the server records no request.
        signIn("jean@chasse.fr", "");

        assertEquals(login.getString(R.string.enter_all_fields), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertTrue(server.requests().isEmpty());
    }

    @Test
    public void aServerInMaintenanceOpensTheMaintenanceScreen() {
        // Status 503 alone sends the screen to maintenance.
        server.seed("GET", "users/login", 503, "{}");

        signIn("jean@chasse.fr", "secret");
        Waits.until("the maintenance screen", login::isFinishing, 10000);

        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(MaintenanceActivity.class.getName(), next.getComponent().getClassName());
        // Builds the maintenance screen from the started intent to check that its first text is
        // the expected resource string.
        MaintenanceActivity maintenance = Robolectric.buildActivity(MaintenanceActivity.class, next).setup().get();
        assertEquals(login.getString(R.string.acc_maintenance_text1),
                ((TextView) maintenance.findViewById(R.id.maintenance_text1)).getText().toString());
    }
}
