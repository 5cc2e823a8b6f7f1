/*
 * Covers invitations from both sides. One side is the user answering invitations received. The
 * other is the admin of Battue du Grand Bois, hunt 11, inviting friends, a group's members or
 * people outside the app by email, and accepting requests to join. Built on HuntTest, each test
 * adds hunt.json and invitations.json to the seeds and acts through the screens. It then checks
 * the alerts shown, the notification counter in preferences, and the request paths and bodies the
 * stub server recorded. inviteToBattue is the shared route to the admin's invitation screen.
 */
package fr.elnobex.naturapass.hunts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.widget.EditText;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.common.PreferenceUtils;
import fr.elnobex.naturapass.fragments.chasses.ChasseAcceptInviteFragment;
import fr.elnobex.naturapass.fragments.chasses.ChasseInvitationFragment;
import fr.elnobex.naturapass.fragments.chasses.ChasseInviteAmisFragment;
import fr.elnobex.naturapass.fragments.chasses.ChasseInviteGroupFragment;
import fr.elnobex.naturapass.fragments.chasses.ChasseInviteNonMemberFragment;
import fr.elnobex.naturapass.fragments.chasses.ChasseInviteNonNatiz;
import fr.elnobex.naturapass.fragments.chasses.ChasseMembersManagement;
import fr.elnobex.naturapass.fragments.chasses.LoungeRequestFragment;
import fr.elnobex.naturapass.fragments.chasses.MesParticipateFragment;
import fr.elnobex.naturapass.testing.Waits;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The invitations received (accepted, refused), and the admin's invitations and requests to join. */
@RunWith(RobolectricTestRunner.class)
public class HuntInvitationsTest extends HuntTest {

    @Before
    public void invitationSeeds() throws Exception {
        server.seedJson("hunts/hunt.json");
        server.seedJson("hunts/invitations.json");
    }

    /** The invitation screen of the hunt the user administers, from its members screen. */
    private void inviteToBattue() {
        enter("Battue du Grand Bois");
        tap(R.id.btn_chasse_member);
        waitFor(ChasseMembersManagement.class);
        tap(R.id.invite_layout);
        waitFor(ChasseInvitationFragment.class);
    }

    @Test
    public void anInvitationRefusedLeavesTheListOneAcceptedAsksMyParticipation() {
        tap(R.id.btn_chasse_invite);
        waitFor(ChasseAcceptInviteFragment.class);
        // Three invitations are seeded. Waiting for all three keeps the row checks from running
        // early.
        Waits.until("the invitations", () -> texts(R.id.chassename_tv).size() == 3, 10000);
        // The third row's button reads annuler_caps, while the first two read amis_refuser.
        assertEquals(Arrays.asList(activity.getString(R.string.amis_refuser), activity.getString(R.string.amis_refuser),
                activity.getString(R.string.annuler_caps)), texts(R.id.tv_refuser));

        // Refusing Faisans de Noël removes it from the list, which the next wait counts.
        row(R.id.chassename_tv, "Faisans de Noël").findViewById(R.id.rl_refuser).performClick();
        Waits.until("the refusal", () -> texts(R.id.chassename_tv).size() == 2, 10000);
        assertEquals(1, server.count("DELETE", "lounges/7/joins/32"));
        // The notification counter ends at 2, matching the two invitations left after the refusal.
        assertEquals(2, PreferenceUtils.getInt(PreferenceUtils.CHASSE_NOTIFY_COUNT, 0, context));

        // Accepting Palombe au col leads on to MesParticipateFragment instead of staying on the
        // list.
        row(R.id.chassename_tv, "Palombe au col").findViewById(R.id.rl_valider).performClick();
        waitFor(MesParticipateFragment.class);
        assertEquals(1, server.count("PUT", "lounges/31/users/7/join"));
    }

    @Test
    public void anAdminInvitesAFriendWhoIsNotYetInTheHunt() throws Exception {
        inviteToBattue();
        // waitForLoading lets the invitation screen finish loading before an entry is tapped.
        waitForLoading();

        tap(R.id.amis_layout);
        waitFor(ChasseInviteAmisFragment.class);
        Waits.until("the friends", () -> !texts(R.id.username_tv).isEmpty(), 10000);
        // Only Luc Petit is listed, the one friend not yet in the hunt.
        assertEquals(Arrays.asList("Luc Petit"), texts(R.id.username_tv));

        row(R.id.username_tv, "Luc Petit").findViewById(R.id.check_box).performClick();
        tap(R.id.btn_suivant);
        // The alert expected when exactly one person is invited.
        String sent = activity.getString(R.string.sent_invite_1_person);
        Waits.until("the invitation sent", () -> sent.equals(lastAlert()), 10000);

        JSONObject body = new JSONObject(server.last("POST", "lounges/11/joins/multiples").body);
        // The ids are nested under lounge.subscribers. Luc Petit is sent as id 5.
        assertEquals("[5]", body.getJSONObject("lounge").getJSONArray("subscribers").toString());
    }

    @Test
    public void anAdminInvitesTheMembersOfOneOfHisGroups() {
        inviteToBattue();
        waitForLoading();
        tap(R.id.mes_group_layout);
        waitFor(ChasseInviteGroupFragment.class);
        Waits.until("my groups", () -> texts(R.id.grpName_tv).contains("Les amis du bois"), 10000);

        // Tapping send_invite_layout on the group's row sends the invitation at once, with no
        // confirm step.
        row(R.id.grpName_tv, "Les amis du bois").findViewById(R.id.send_invite_layout).performClick();
        String sent = activity.getString(R.string.send_invite_group_success);
        Waits.until("the group invited", () -> sent.equals(lastAlert()), 10000);

        // The group invited is sent as id 3 in the path.
        assertEquals(1, server.count("POST", "lounges/11/invites/3/groups"));
    }

    @Test
    public void peopleOutsideTheAppAreInvitedByEmailOnceEveryFieldIsFilled() throws Exception {
        inviteToBattue();
        tap(R.id.invite_non_member_layout);
        waitFor(ChasseInviteNonNatiz.class);
        tap(R.id.amis_layout);
        ChasseInviteNonMemberFragment email = waitFor(ChasseInviteNonMemberFragment.class);

        ((EditText) email.getView().findViewById(R.id.emails_edt)).setText("pierre@exemple.fr");
        tap(R.id.layout_send);
        // The alert is checked at once, without polling, because the refusal is shown as a direct
        // result of the tap.
        assertEquals(activity.getString(R.string.enter_all_fields), lastAlert());
        assertEquals(0, server.count("POST", "lounges/11/invites/mail"));

        ((EditText) email.getView().findViewById(R.id.message_edt)).setText("Viens chasser samedi");
        tap(R.id.layout_send);
        String bravo = activity.getString(R.string.invitation_bravo);
        Waits.until("the invitation sent", () -> bravo.equals(lastAlert()), 10000);

        JSONObject body = new JSONObject(server.last("POST", "lounges/11/invites/mail").body);
        // The to and body fields carry the address and the message exactly as typed.
        assertEquals("pierre@exemple.fr", body.getString("to"));
        assertEquals("Viens chasser samedi", body.getString("body"));
    }

    @Test
    public void anAdminAcceptsAllTheRequestsToJoin() {
        enter("Battue du Grand Bois");
        tap(R.id.btn_chasse_member);
        waitFor(ChasseMembersManagement.class);
        // waiting_layout opens the requests to join hunt 11.
        tap(R.id.waiting_layout);
        assertNotNull(waitFor(LoungeRequestFragment.class));
        Waits.until("the requests", () -> texts(R.id.user_name_tv).size() == 2, 10000);

        // One tap accepts both requests and sends one PUT per user.
        tap(R.id.layout_tout_accepter);
        // The wait ends on user 15's PUT, and by then user 14's PUT is also expected to have been
        // sent.
        Waits.until("both accepted", () -> server.count("PUT", "lounges/11/users/15/join") == 1, 10000);

        assertEquals(1, server.count("PUT", "lounges/11/users/14/join"));
    }
}
