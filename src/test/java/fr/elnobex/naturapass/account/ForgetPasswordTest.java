/*
 * Reaches ForgetPasswordActivity as a user would, by clicking the link on a LoginActivity and
 * building the intent it started. It then submits an e-mail against a seeded users/password/reset
 * answer. send is the shared step, and the tests differ only in the status seeded and in the
 * outcome they wait for: on 200 the after-sent layout shows, on 404 the server's text appears as a
 * toast.
 */
package fr.elnobex.naturapass.account;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.ForgetPasswordActivity;
import fr.elnobex.naturapass.activity.LoginActivity;
import fr.elnobex.naturapass.testing.StubServerRule;
import fr.elnobex.naturapass.testing.Waits;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubs.server.StubServer;

/** The forgotten password, opened from the login screen: the e-mail goes out, the answer shows. */
@RunWith(RobolectricTestRunner.class)
public class ForgetPasswordTest {

    @Rule
    public StubServerRule stub = new StubServerRule();

    private StubServer server;
    private ForgetPasswordActivity screen;

    @Before
    public void openFromLogin() {
        server = stub.server();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.forget_password_tv).performClick();
        // Building from the started intent passes along whatever extras the login screen put in
        // it.
        Intent next = shadowOf(login).getNextStartedActivity();
        screen = Robolectric.buildActivity(ForgetPasswordActivity.class, next).setup().get();
    }

    private void send(String email) {
        EditText field = screen.findViewById(R.id.username_editxt);
        // Steps run in a user's order: tap the field, focus it, type, then press send.
        field.performClick();
        shadowOf(screen).setCurrentFocus(field); // Robolectric's activity reports the focus it is told
        field.setText(email);
        screen.findViewById(R.id.publier_tv).performClick();
    }

    @Test
    public void theEmailIsSentAndTheConfirmationShows() {
        server.seed("PUT", "users/password/reset", 200, "{\"success\":true}");

        send("jean@chasse.fr");
        View sent = screen.findViewById(R.id.after_email_sent_layout);
        // sent is captured once so the lambda can poll its visibility for up to 10 s.
        Waits.until("the confirmation", () -> sent.getVisibility() == View.VISIBLE, 10000);

        assertEquals(View.GONE, screen.findViewById(R.id.before_email_sent_layout).getVisibility());
        // The request body must be exactly this JSON object with the single email key.
        assertEquals("{\"email\":\"jean@chasse.fr\"}", server.last("PUT", "users/password/reset").body);
    }

    @Test
    public void theServersRefusalShows() {
        server.seed("PUT", "users/password/reset", 404, "Aucun compte pour cet e-mail");

        send("inconnu@chasse.fr");
        Waits.until("the refusal", () -> "Aucun compte pour cet e-mail".equals(ShadowToast.getTextOfLatestToast()), 10000);

        // After a refusal the form stays on screen, so the address can be corrected and sent
        // again.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.before_email_sent_layout).getVisibility());
    }
}
