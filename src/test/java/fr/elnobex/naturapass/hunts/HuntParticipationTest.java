/*
 * Covers my participation answer for hunt 12, sent as a PUT to ANSWER, and an admin's change of a
 * participant's answer in hunt 11. answerForChevreuil taps the participation icon on the hunt's
 * row in my hunts, then one option. Each test seeds the replies first, including failing ones
 * served once, then counts or reads the requests. Going back to my hunts reloads the list, so the
 * owning-hunts reply is seeded with the new answer beforehand.
 */
package fr.elnobex.naturapass.hunts;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import android.widget.ImageView;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.common.Utils;
import fr.elnobex.naturapass.fragments.chasses.ChasseMembersManagement;
import fr.elnobex.naturapass.fragments.chasses.MesChasseFragment;
import fr.elnobex.naturapass.fragments.chasses.MesParticipateFragment;
import fr.elnobex.naturapass.fragments.chasses.ModificationParticipateStep1;
import fr.elnobex.naturapass.fragments.chasses.ModificationParticipateStep2;
import fr.elnobex.naturapass.pulltorefresh.PullToRefreshListView;
import fr.elnobex.naturapass.testing.Waits;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** My answer to a hunt, and an admin's change of a participant's answer. */
@RunWith(RobolectricTestRunner.class)
public class HuntParticipationTest extends HuntTest {

    /**
     * Subscriber 7 is the signed-in user, whose id the owning-hunts replies below also carry.
     */
    private static final String ANSWER = "lounges/12/subscribers/7/participation";

    private void answerForChevreuil(int answer) {
        row(R.id.chassename_tv, "Chevreuil au Val").findViewById(R.id.participation_image).performClick();
        waitFor(MesParticipateFragment.class);
        tap(answer);
    }

    @Test
    public void myAnswerIsSentAndShownInMyHunts() throws Exception {
        server.seed("PUT", ANSWER, 200, "{}");

        answerForChevreuil(R.id.participate_layout);
        Waits.until("the answer sent", () -> server.count("PUT", ANSWER) == 1, 10000);
        // This is seeded before going back, so the reloaded list carries participation 1 and the
        // row's icon can change.
        server.seed("GET", "lounges/owning", 200, "{\"lounges\":[{\"id\":12,\"name\":\"Chevreuil au Val\","
                + "\"connected\":{\"user\":{\"id\":\"7\"},\"access\":2,\"participation\":1}}]}");
        activity.onBackPressed();
        waitFor(MesChasseFragment.class);

        // The participate option is sent as participation 1.
        assertEquals(1, new JSONObject(server.last("PUT", ANSWER).body).getInt("participation"));
        Waits.until("the new icon", () -> shadowOf(((ImageView) row(R.id.chassename_tv, "Chevreuil au Val")
                .findViewById(R.id.participation_image)).getDrawable()).getCreatedFromResId() == R.drawable.ic_participate, 10000);
    }

    @Test
    public void myAnswerShowsWhenTheServerAnswersWhileTheCachedHuntsAreBeingShown() throws Exception {
        server.seed("PUT", ANSWER, 200, "{}");
        answerForChevreuil(R.id.participate_layout);
        Waits.until("the answer sent", () -> server.count("PUT", ANSWER) == 1, 10000);
        String answered = "{\"lounges\":[{\"id\":12,\"name\":\"Chevreuil au Val\","
                + "\"connected\":{\"user\":{\"id\":\"7\"},\"access\":2,\"participation\":1}}]}";
        server.seed("GET", "lounges/owning", 200, answered);
        // a slow network: the server's hunts are read while the cached hunts are being shown
        stub.answerWhileShowing(() -> {
            activity.onBackPressed();
            // Running the pending transactions makes the back navigation take effect inside this
            // block, so the list of cached hunts exists when the second supplier reads its
            // adapter. The last check holds once the cache file equals the new reply.
            activity.getSupportFragmentManager().executePendingTransactions();
        }, () -> ((PullToRefreshListView) shown().getView().findViewById(R.id.listView)).getRefreshableView().getAdapter(),
                () -> answered.equals(Utils.loadJsonFile(context, "mes_chasse_cache_file.json")));

        Waits.until("the new icon", () -> shadowOf(((ImageView) row(R.id.chassename_tv, "Chevreuil au Val")
                .findViewById(R.id.participation_image)).getDrawable()).getCreatedFromResId() == R.drawable.ic_participate, 10000);
    }

    @Test
    public void anAnswerTheServerFailedToTakeIsSentAgainWhenGivenAgain() {
        // The first PUT is answered 500 and later ones 200, so only a second tap can succeed.
        server.seedOnce("PUT", ANSWER, 500, "{}");
        server.seed("PUT", ANSWER, 200, "{}");

        answerForChevreuil(R.id.participate_layout);
        Waits.until("the answer failed", () -> server.count("PUT", ANSWER) == 1, 10000);
        // The failed send is let finish before the second tap; a count of two then shows the
        // answer is sent again, not dropped.
        waitForLoading();
        tap(R.id.participate_layout);

        Waits.until("the answer sent again", () -> server.count("PUT", ANSWER) == 2, 10000);
    }

    @Test
    public void anExpiredSessionSignsInAgainAndSendsTheAnswerOnce() {
        // Saved login details let the app sign in again when the session expires.
        PreferenceManager.saveLogin(true, context);
        PreferenceManager.setLoginUserName("jean@chasse.fr", context);
        PreferenceManager.setLoginPassword("h4sh", context);
        server.seed("GET", "users/login", 200, "{\"user\":{\"id\":\"7\",\"sid\":\"n3w\"}}");
        // One 401 marks the session as expired; the login reply gives a new session id, and the
        // retried PUT gets 200.
        server.seedOnce("PUT", ANSWER, 401, "{}");
        server.seed("PUT", ANSWER, 200, "{}");

        answerForChevreuil(R.id.non_participate_layout);
        Waits.until("the answer sent again", () -> server.count("PUT", ANSWER) == 2, 10000);

        // The new session id replaces the stored one and goes out as the PHPSESSID cookie of the
        // retried PUT.
        assertEquals("n3w", PreferenceManager.getSessionID(context));
        assertEquals("PHPSESSID=n3w", server.last("PUT", ANSWER).cookie);
        // Only the first 37 characters are compared, exactly the expected text's length, so
        // parameters after the password are not checked; the login's @ must arrive percent-encoded
        // as %40.
        assertEquals("email=jean%40chasse.fr&password=h4sh&", server.last("GET", "users/login").query.substring(0, 37));
    }

    @Test
    public void anAdminChangesAParticipantsAnswerWithAComment() throws Exception {
        server.seedJson("hunts/hunt.json");
        server.seed("PUT", "v2/hunts/11/subscribers/8/participationcomment", 200, "{}");
        enter("Battue du Grand Bois");
        tap(R.id.btn_chasse_member);
        waitFor(ChasseMembersManagement.class);
        Waits.until("the participants", () -> texts(R.id.user_name_tv).contains("Anne Leroy"), 10000);

        // Tapping a participant opens the two steps of changing their answer: the choice, then the
        // comment.
        tapRow(R.id.user_name_tv, "Anne Leroy");
        waitFor(ModificationParticipateStep1.class);
        tap(R.id.participate_layout);
        ModificationParticipateStep2 comment = waitFor(ModificationParticipateStep2.class);
        ((EditText) comment.getView().findViewById(R.id.comment_tv)).setText("Poste 4");
        tap(R.id.btn_suivant);
        waitFor(ChasseMembersManagement.class);

        JSONObject sent = new JSONObject(server.last("PUT", "v2/hunts/11/subscribers/8/participationcomment").body);
        // The admin's choice goes as participation 1, with the comment as content, in one PUT.
        assertEquals(1, sent.getInt("participation"));
        assertEquals("Poste 4", sent.getString("content"));
        // A second GET of the subscribers shows the list is reloaded on returning.
        Waits.until("the participants again", () -> server.count("GET", "v2/hunts/11/subscribers") >= 2, 10000);
    }
}
