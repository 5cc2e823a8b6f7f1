/*
 * Drives the hand-entry form for a participant without an account, using Robolectric against a
 * stub server. openForm seeds the hunt data and signs in. It then clicks through hunt 11's wall,
 * members, invitation and no-account screens down to the first form step. Each test fills that
 * step through fillIn, then checks what happened: the request the server recorded, the toast
 * shown, the fragment on screen and the member_chasse_refresh preference. A test that expects a
 * reply seeds it before the click that sends the request.
 */
package fr.elnobex.naturapass.huntcreate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.MainActivity;
import fr.elnobex.naturapass.common.PreferenceUtils;
import fr.elnobex.naturapass.fragments.chasses.ChasseInvitationFragment;
import fr.elnobex.naturapass.fragments.chasses.ChasseInviteNonNatiz;
import fr.elnobex.naturapass.fragments.chasses.ChasseMembersManagement;
import fr.elnobex.naturapass.fragments.chasses.ChasseMurFragment;
import fr.elnobex.naturapass.fragments.chasses.MesChasseFragment;
import fr.elnobex.naturapass.fragments.chasses.creator.CreateParticipantFictifStep1;
import fr.elnobex.naturapass.fragments.chasses.creator.CreateParticipantFictifStep2;
import fr.elnobex.naturapass.pulltorefresh.PullToRefreshListView;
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

/** A participant who has no account, put on hunt 11 by hand: his names, a comment, whether he comes. */
@RunWith(RobolectricTestRunner.class)
public class FictitiousParticipantTest {

    /**
     * JUnit makes a new test instance for each test, so each test gets a fresh rule and, through
     * it, its own stub server.
     */
    @Rule
    public StubServerRule stub = new StubServerRule();

    private StubServer server;
    private MainActivity main;
    /**
     * Root view of the first form step, set at the end of openForm. fillIn reads and types into
     * its fields.
     */
    private View form;

    /** The form, as the hunt's members screen opens it: invite, people without an account, by hand. */
    @Before
    public void openForm() throws Exception {
        server = stub.server();
        // These replies are seeded before any screen opens, so the hunt list and hunt 11's screens
        // find their data when they load.
        server.seedJson("hunts/lounges.json");
        server.seedJson("hunts/hunt.json");
        main = Screens.signedIn();
        Screens.menu(main, R.id.chasse_layout);
        // The list widget wraps a plain ListView. made asks that ListView's adapter for rows, so
        // the hunt can be found before its row is laid out.
        ListView hunts = ((PullToRefreshListView) Screens.waitFor(main, MesChasseFragment.class).getView().findViewById(R.id.listView)).getRefreshableView();
        // Tapping the hunt's name opens its wall. Each later step waits for the next fragment
        // before tapping into it.
        Screens.made(hunts, "Battue du Grand Bois").findViewById(R.id.chassename_tv).performClick();
        Screens.waitFor(main, ChasseMurFragment.class).getView().findViewById(R.id.btn_chasse_member).performClick();
        Screens.waitFor(main, ChasseMembersManagement.class).getView().findViewById(R.id.invite_layout).performClick();
        Screens.waitFor(main, ChasseInvitationFragment.class).getView().findViewById(R.id.invite_non_member_layout).performClick();
        // On the no-account screen, mes_group_layout is the entry that leads to the hand-entry
        // form, as the wait on CreateParticipantFictifStep1 shows.
        Screens.waitFor(main, ChasseInviteNonNatiz.class).getView().findViewById(R.id.mes_group_layout).performClick();
        form = Screens.waitFor(main, CreateParticipantFictifStep1.class).getView();
    }

    /**
     * Types the given first name with a fixed last name and comment, then taps next. It returns
     * the next button so a test can check that the button stayed unselected when the step refused
     * to go on.
     */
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
        // The reply must be in place before the answer is tapped, because that tap sends the POST
        // at once.
        server.seed("POST", "lounges/11/notmembers", 200, "{}");
        fillIn("Jean");

        View answer = Screens.waitFor(main, CreateParticipantFictifStep2.class).getView();
        // perhap_participate is the answer the test expects to arrive as participation 2 in the
        // body.
        answer.findViewById(R.id.perhap_participate).performClick();
        // Going back to the no-account screen shows that the form closed after the 200 reply.
        Screens.waitFor(main, ChasseInviteNonNatiz.class);

        // server.last gives the most recent POST to that path. Its body is parsed so each field
        // can be checked on its own.
        JSONObject sent = new JSONObject(server.last("POST", "lounges/11/notmembers").body);
        assertEquals(2, sent.getInt("participation"));
        assertEquals("Jean", sent.getString("firstname"));
        assertEquals("Dupont", sent.getString("lastname"));
        assertEquals("Tireur posté", sent.getString("publicComment"));
        // A success leaves member_chasse_refresh set to true. The refusal test below checks that
        // the flag stays false when the request fails.
        assertTrue(PreferenceUtils.getBoolean("member_chasse_refresh", false, main));
    }

    @Test
    public void withoutAFirstNameTheFormGoesNoFurther() {
        // A first name made only of spaces must be refused, just as an empty one would be.
        View next = fillIn("  ");

        // The next button stays unselected because the step did not accept the form.
        assertFalse(next.isSelected());
        // Runs the main looper's pending tasks, so a fragment change, had one been posted, would
        // be visible before the next check.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(Screens.shown(main) instanceof CreateParticipantFictifStep1);
    }

    @Test
    public void aRefusalIsShownAndTheAnswerScreenStays() {
        // A 400 reply with a plain-text body. The test expects that same text to appear as the
        // toast.
        server.seed("POST", "lounges/11/notmembers", 400, "Chasse introuvable");
        fillIn("Jean");

        View answer = Screens.waitFor(main, CreateParticipantFictifStep2.class).getView();
        // participate_layout is a different answer from the success test's, and it goes through
        // the same POST.
        answer.findViewById(R.id.participate_layout).performClick();
        // The toast appears only after the asynchronous reply arrives, so the test polls for up to
        // 5000 ms instead of checking at once.
        Waits.until("the refusal", () -> ShadowToast.getTextOfLatestToast() != null, 5000);

        assertEquals("Chasse introuvable", ShadowToast.getTextOfLatestToast());
        assertTrue(Screens.shown(main) instanceof CreateParticipantFictifStep2);
        // The request failed, so the refresh flag keeps its default of false.
        assertFalse(PreferenceUtils.getBoolean("member_chasse_refresh", false, main));
    }
}
