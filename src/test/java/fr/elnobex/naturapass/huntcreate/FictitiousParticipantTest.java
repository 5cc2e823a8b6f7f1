package fr.elnobex.naturapass.huntcreate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.MainActivity;
import fr.elnobex.naturapass.common.PreferenceUtils;
import fr.elnobex.naturapass.fragments.DashboardFragment;
import fr.elnobex.naturapass.fragments.chasses.creator.CreateParticipantFictifStep1;
import fr.elnobex.naturapass.fragments.chasses.creator.CreateParticipantFictifStep2;
import fr.elnobex.naturapass.testing.StubServerRule;
import fr.elnobex.naturapass.testing.Waits;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubs.server.StubServer;

/** A participant who has no account, put on hunt 42 by hand: his names, a comment, whether he comes. */
@RunWith(RobolectricTestRunner.class)
public class FictitiousParticipantTest {

    @Rule
    public StubServerRule stub = new StubServerRule();

    private StubServer server;
    private MainActivity main;
    private View form;

    /** The form, as the hunt's page of people without an account opens it. */
    @Before
    public void openForm() {
        server = stub.server();
        main = Screens.signedIn();
        Bundle args = new Bundle();
        args.putInt("chasseID", 42);
        CreateParticipantFictifStep1 step = new CreateParticipantFictifStep1();
        step.setArguments(args);
        Screens.open(main, step, "CreateParticipantFictifStep1");
        form = step.getView();
    }

    private View fillIn(String firstname) {
        ((EditText) form.findViewById(R.id.prename_tv)).setText(firstname);
        ((EditText) form.findViewById(R.id.name_tv)).setText("Dupont");
        ((EditText) form.findViewById(R.id.message_edt)).setText("Tireur posté");
        View next = form.findViewById(R.id.btn_suivant);
        next.performClick();
        return next;
    }

    @Test
    public void theParticipantIsSentWithHisAnswerAndTheFormCloses() throws Exception {
        server.seed("POST", "lounges/42/notmembers", 200, "{}");
        fillIn("Jean");

        View answer = Screens.waitFor(main, CreateParticipantFictifStep2.class).getView();
        answer.findViewById(R.id.perhap_participate).performClick();
        Waits.until("the form to close", () -> Screens.shown(main) instanceof DashboardFragment, 5000);

        JSONObject sent = new JSONObject(server.last("POST", "lounges/42/notmembers").body);
        assertEquals(2, sent.getInt("participation"));
        assertEquals("Jean", sent.getString("firstname"));
        assertEquals("Dupont", sent.getString("lastname"));
        assertEquals("Tireur posté", sent.getString("publicComment"));
        assertTrue(PreferenceUtils.getBoolean("member_chasse_refresh", false, main));
    }

    @Test
    public void withoutAFirstNameTheFormGoesNoFurther() {
        View next = fillIn("  ");

        assertFalse(next.isSelected());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(Screens.shown(main) instanceof CreateParticipantFictifStep1);
    }

    @Test
    public void aRefusalIsShownAndTheAnswerScreenStays() {
        server.seed("POST", "lounges/42/notmembers", 400, "Chasse introuvable");
        fillIn("Jean");

        View answer = Screens.waitFor(main, CreateParticipantFictifStep2.class).getView();
        answer.findViewById(R.id.participate_layout).performClick();
        Waits.until("the refusal", () -> ShadowToast.getTextOfLatestToast() != null, 5000);

        assertEquals("Chasse introuvable", ShadowToast.getTextOfLatestToast());
        assertTrue(Screens.shown(main) instanceof CreateParticipantFictifStep2);
        assertFalse(PreferenceUtils.getBoolean("member_chasse_refresh", false, main));
    }
}
