/*
 * Drives the Sentinelle screen of MainActivity against a stub server. Setup signs in with a name
 * and email, seeds the federations fixture and opens the screen from the dashboard tile, so every
 * test starts there. The tests then open a federation, search, join and leave its groups, and
 * follow the store tile. They also send a message to the team, including a resend after the
 * session expires. Requests are checked through the stub server's counts and last bodies, and
 * answers through the list rows, dialogs and toasts.
 */
package fr.elnobex.naturapass.notif;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.MainActivity;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.fragments.sentinelles.SentinelleAdFragment;
import fr.elnobex.naturapass.testing.StubServerRule;
import fr.elnobex.naturapass.testing.Waits;

import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Sentinelle: its presentation lists the federations the server holds, a federation's groups can
 * be searched and joined, the team can be written to, and the tiles lead to the store page.
 */
@RunWith(RobolectricTestRunner.class)
public class SentinelleTest {

    @Rule
    public StubServerRule stub = new StubServerRule();

    private final Application context = RuntimeEnvironment.getApplication();
    private MainActivity activity;

    @Before
    public void signedInTheDashboardsSentinelleTileOpensItsScreen() throws Exception {
        PreferenceManager.setSessionID("s3ss10n", context);
        PreferenceManager.setUserId("7", context);
        // First name and email are stored here so the contact form can be checked for them later.
        PreferenceManager.setFirstName("Jean", context);
        PreferenceManager.setLastName("Martin", context);
        PreferenceManager.setEmail("jean@chasse.fr", context);
        stub.server().seed("GET", "entities", 200,
                IOUtils.toString(getClass().getResourceAsStream("/notif/entities.json"), StandardCharsets.UTF_8));
        activity = Robolectric.setupActivity(MainActivity.class);
        // Opening the screen through the dashboard tile also checks that the tile leads there.
        activity.findViewById(R.id.sentinelles_ad).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof SentinelleAdFragment);
    }

    @Test
    public void aFederationsGroupsAreSearchedAndJoined() {
        ListView federations = activity.findViewById(R.id.lv_np_fede);
        // The fixture holds one federation.
        Waits.until("the federations", () -> federations.getChildCount() == 1, 5000);
        View federation = federations.getChildAt(0);
        assertEquals("Fédération du Loiret", text(federation, R.id.tv_entity_name));

        federation.findViewById(R.id.rootlayout).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView groups = activity.findViewById(R.id.tousListView);
        // The federation has two groups: the first is offered to join, and the second is already
        // accessible.
        Waits.until("the groups", () -> groups.getChildCount() == 2, 5000);
        assertEquals("Battue des Bois", text(groups.getChildAt(0), R.id.loungename_tv));
        assertEquals(activity.getString(R.string.join_group2), text(groups.getChildAt(0), R.id.rejoin_tv));
        assertEquals(View.VISIBLE, groups.getChildAt(1).findViewById(R.id.access_group_layout).getVisibility());

        ((EditText) activity.findViewById(R.id.search_editext)).setText("priv");
        // The adapter count, not the child count, shows the filtered result; "priv" leaves one
        // group.
        Waits.until("the search", () -> groups.getAdapter().getCount() == 1, 5000);
        ((EditText) activity.findViewById(R.id.search_editext)).setText("");
        // Clearing the search brings both groups back.
        Waits.until("all groups", () -> groups.getChildCount() == 2, 5000);

        // 7 matches the user id set in setup, and 40 is the first group; the answer's access value
        // is what the row shows as joined.
        stub.server().seed("POST", "groups/7/joins/40", 200, "{\"access\": 2}");
        groups.getChildAt(0).findViewById(R.id.join_group_layout).performClick();
        Waits.until("the joined group", () -> groups.getChildAt(0).findViewById(R.id.access_group_layout).getVisibility() == View.VISIBLE, 5000);
        assertEquals(1, stub.server().count("POST", "groups/7/joins/40"));
        // The confirmation dialog names the joined group.
        assertEquals(activity.getString(R.string.join_public_group_confirm_msg, "Battue des Bois"),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void aMemberLeavesAFederationsGroupWhichIsThenOfferedToJoin() {
        ListView federations = activity.findViewById(R.id.lv_np_fede);
        Waits.until("the federations", () -> federations.getChildCount() == 1, 5000);
        federations.getChildAt(0).findViewById(R.id.rootlayout).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView groups = activity.findViewById(R.id.tousListView);
        Waits.until("the groups", () -> groups.getChildCount() == 2, 5000);

        // 41 is the second group, the one already accessible.
        stub.server().seed("DELETE", "groups/7/joinnews/41", 200, "{}");
        groups.getChildAt(1).findViewById(R.id.quit_group).performClick();
        // After leaving, the row switches back to the join offer, with the access layout gone and
        // the join label restored.
        Waits.until("the group left", () -> groups.getChildAt(1).findViewById(R.id.join_group_layout).getVisibility() == View.VISIBLE, 5000);
        assertEquals(1, stub.server().count("DELETE", "groups/7/joinnews/41"));
        assertEquals(View.GONE, groups.getChildAt(1).findViewById(R.id.access_group_layout).getVisibility());
        assertEquals(activity.getString(R.string.join_group2), text(groups.getChildAt(1), R.id.rejoin_tv));
    }

    @Test
    public void aFederationWithoutGroupsIsSearchedWithoutACrash() {
        // Replacing the seed before reopening the screen makes it fetch a federation with an empty
        // group list.
        stub.server().seed("GET", "entities", 200, "{\"entities\": [{\"id\": 2, \"name\": \"Fédération du Cher\", \"groups\": []}]}");
        // Goes back to the dashboard so the tile can open the screen again and load the new seed.
        activity.getSupportFragmentManager().popBackStackImmediate();
        activity.findViewById(R.id.sentinelles_ad).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView federations = activity.findViewById(R.id.lv_np_fede);
        // Waiting for this name makes sure the list shows the new seed and not the Loiret fixture
        // left from setup.
        Waits.until("the federation", () -> federations.getChildCount() == 1
                && "Fédération du Cher".equals(text(federations.getChildAt(0), R.id.tv_entity_name)), 5000);

        federations.getChildAt(0).findViewById(R.id.rootlayout).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) activity.findViewById(R.id.search_editext)).setText("battue");
        // The search on an empty group list runs and leaves no rows; the check is made right after
        // the text is set, with no wait.
        assertEquals(0, ((ListView) activity.findViewById(R.id.tousListView)).getAdapter().getCount());
    }

    @Test
    public void theTeamGetsTheMessageWrittenAndTheTilesOpenTheStorePage() throws Exception {
        Waits.until("the presentation", () -> activity.findViewById(R.id.ad_layout).getVisibility() == View.VISIBLE, 5000);
        // This tile opens the store through a market URI.
        activity.findViewById(R.id.ll_5).performClick();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=fr.jaldalia.vigifaune", store.getDataString());

        activity.findViewById(R.id.contact_sent).performClick();
        Waits.until("the contact form", () -> activity.findViewById(R.id.button_send) != null, 5000);
        // The form is filled in from the name and email stored in setup.
        assertEquals("Jean", ((TextView) activity.findViewById(R.id.tv_fname)).getText().toString());
        assertEquals("jean@chasse.fr", ((TextView) activity.findViewById(R.id.tv_email)).getText().toString());

        activity.findViewById(R.id.button_send).performClick();
        Waits.until("the empty text refused", () -> "Le texte est vide".equals(ShadowToast.getTextOfLatestToast()), 5000);
        // The empty message is refused with a toast, and no request reaches the server.
        assertNull(stub.server().last("POST", "v1/users/contacts/sentinelles"));

        stub.server().seed("POST", "v1/users/contacts/sentinelles", 200, "{}");
        ((EditText) activity.findViewById(R.id.et_message)).setText("Un sanglier blessé route de Meung");
        activity.findViewById(R.id.button_send).performClick();
        String sentMessage = activity.getString(R.string.sended_message_sent);
        Waits.until("the message sent", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && sentMessage.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())), 5000);
        // The text typed is sent as the body of the email object.
        JSONObject sent = new JSONObject(stub.server().last("POST", "v1/users/contacts/sentinelles").body);
        assertEquals("Un sanglier blessé route de Meung", sent.getJSONObject("email").getString("body"));
    }

    @Test
    public void anExpiredSessionSignsInAgainAndSendsTheMessageToTheTeam() {
        // A saved login with a stored name and password lets the app sign in again without the
        // user.
        PreferenceManager.saveLogin(true, context);
        PreferenceManager.setLoginUserName("jean@chasse.fr", context);
        PreferenceManager.setLoginPassword("h4sh", context);
        // The new session id returned here is what the resent request must carry.
        stub.server().seed("GET", "users/login", 200, "{\"user\": {\"id\": \"7\", \"sid\": \"n3w\", \"firstname\": \"Jean\"}}");
        // The test relies on the one-time 401 answering the first send and the lasting 200
        // answering the retry.
        stub.server().seedOnce("POST", "v1/users/contacts/sentinelles", 401, "{}");
        stub.server().seed("POST", "v1/users/contacts/sentinelles", 200, "{}");
        activity.findViewById(R.id.contact_sent).performClick();
        Waits.until("the contact form", () -> activity.findViewById(R.id.button_send) != null, 5000);
        ((EditText) activity.findViewById(R.id.et_message)).setText("Un sanglier blessé route de Meung");
        activity.findViewById(R.id.button_send).performClick();

        // Two sends are counted: the rejected one and the one made after signing in again.
        Waits.until("the message sent again", () -> stub.server().count("POST", "v1/users/contacts/sentinelles") == 2, 5000);
        // The retry carries the session id from the new login as its cookie.
        assertEquals("PHPSESSID=n3w", stub.server().last("POST", "v1/users/contacts/sentinelles").cookie);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
