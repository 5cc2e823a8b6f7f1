/*
 * Robolectric tests that drive the discussion screens against a stub server. Each test seeds
 * canned JSON answers for the paths the app requests, opens screens through the helpers and waits
 * until the expected text shows. message() builds every server message, so conversation ids,
 * owners and texts in seeds and assertions must agree with it. openDiscussions seeds and opens the
 * conversation list, openPaulsConversation builds on it to enter conversation 11, and
 * reopenFailing makes a reload answer 500 to check that screens keep what they showed. Assertions
 * also read back what the app sent, through the server's last request bodies and request counts.
 */
package fr.elnobex.naturapass.friends;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.common.PreferenceUtils;
import fr.elnobex.naturapass.fragments.discussion.AmisChatFragment;
import fr.elnobex.naturapass.fragments.discussion.ChatFragment;
import fr.elnobex.naturapass.fragments.discussion.DiscussionDetailFragment;
import fr.elnobex.naturapass.fragments.discussion.DiscussionFragment;
import fr.elnobex.naturapass.pulltorefresh.PullToRefreshListView;
import fr.elnobex.naturapass.testing.Waits;

import java.util.concurrent.ThreadPoolExecutor;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.server.StubServer;

/**
 * The discussions from the side menu: the conversations, one conversation's messages and a reply,
 * messages arriving through the chat relay, a new message to friends, reading and the unread count.
 */
@RunWith(RobolectricTestRunner.class)
public class DiscussionsTest extends Screen {

    /**
     * The conversation list path, five each of conversations, hunts and groups from offset 0,
     * seeded by openDiscussions.
     */
    private static final String CONVERSATIONS = "v2/user/allconversations?limit=5&offset=0&limit_hunt=5&offset_hunt=0&limit_group=5&offset_group=0";
    /**
     * Indexed by user id: 1 is the user, 5 Paul and 6 Zoe; the empty entries only fill the other
     * indexes.
     */
    private static final String[] NAMES = {"", "Moi", "", "", "", "Paul", "Zoe"};

    /** A message as the server sends it: by owner (1 is the user) in a conversation with Paul or Zoe, on that day of November. */
    private static String message(int id, int conversation, int owner, String text, int day, int unread) {
        // The other participant is Paul (5) when the user wrote the message, else the writer. So
        // message(100, 11, 1, ...) and message(101, 11, 5, ...) both describe conversation 11 with
        // Paul.
        int other = owner == 1 ? 5 : owner;
        // The day is added to 10, so day 5 gives the 15th. The text goes in unescaped, so a
        // backslash or quote in it must already be JSON-escaped, as
        // aMessageWithABackslashShowsAsWritten does.
        return "{\"messageId\":" + id + ",\"content\":\"" + text + "\",\"created\":\"2026-11-" + (10 + day) + "T08:00:00+0100\","
                + "\"unreadCount\":" + unread + ",\"owner\":{\"id\":" + owner + ",\"firstname\":\"" + NAMES[owner] + "\",\"fullname\":\"" + NAMES[owner] + "\"},"
                + "\"conversation\":{\"id\":" + conversation + ",\"participants\":[{\"id\":" + other + ",\"fullname\":\"" + NAMES[other] + "\"}]}}";
    }

    private StubServer server() {
        return stub.server();
    }

    /** The discussions: Paul's conversation 11, unread, above Zoe's 12. */
    private void openDiscussions() {
        // Paul's message carries unreadCount 1 and Zoe's 0; the list is then recognised by Paul's
        // text only.
        server().seed("GET", CONVERSATIONS, 200, "{\"messages\":[" + message(101, 11, 5, "Tu viens samedi ?", 5, 1) + ","
                + message(201, 12, 6, "Merci pour hier", 2, 0) + "]}");
        open(R.id.chat_layout);
        shown(DiscussionFragment.class);
        Waits.until("the conversations", () -> shows(R.id.discussion, "Tu viens samedi ?"), 5000);
    }

    /** Opens Paul's conversation from the list; its messages come from the server. */
    private void openPaulsConversation() {
        // Seeded before the list opens, so the answer is in place when the row click loads it.
        // Messages 100 and 101 come oldest first, both with unreadCount 0.
        server().seed("GET", "v1/conversation/messages?conversationId=11&reverse=1&offset=0", 200, "{\"messages\":["
                + message(100, 11, 1, "On chasse ensemble ?", 4, 0) + "," + message(101, 11, 5, "Tu viens samedi ?", 5, 0) + "]}");
        // Answers the read mark that opening the conversation sends;
        // readingAConversationMarksItReadAndTheUnreadCountGoesDown checks its body.
        server().seed("PUT", "v1/read/message", 200, "{\"readCount\":1}");
        openDiscussions();
        // the list's pull header, the section title, then Paul's conversation
        ((PullToRefreshListView) view(R.id.discussion)).getRefreshableView().performItemClick(null, 2, 2);
        shown(ChatFragment.class);
        Waits.until("the messages", () -> shows(R.id.discussionListView, "On chasse ensemble ?"), 5000);
    }

    /** Back to the discussions, the next load of that path failing, then the list's row at that position again. */
    private void reopenFailing(String path, int position) {
        activity.onBackPressed();
        shown(DiscussionFragment.class);
        Waits.until("the conversations", () -> shows(R.id.discussion, "Tu viens samedi ?"), 5000);
        // The path must carry a query: requests are counted by the part before '?', for example
        // v1/conversation/messages.
        String withoutQuery = path.substring(0, path.indexOf('?'));
        // Counting before the click lets the wait tell the new, failing load from earlier ones.
        int loads = server().count("GET", withoutQuery);
        server().seed("GET", path, 500, "{}");
        ((PullToRefreshListView) view(R.id.discussion)).getRefreshableView().performItemClick(null, position, position);
        // Also waiting for AsyncTask's pool to have no active task lets the app finish handling
        // the 500 before the caller checks the screen.
        Waits.until("the failed load", () -> server().count("GET", withoutQuery) > loads
                && ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() == 0, 5000);
    }

    /**
     * Fills the message box and taps send, as the user would.
     */
    private void write(String text) {
        ((EditText) view(R.id.comment_ediitext)).setText(text);
        view(R.id.envoyer_tv).performClick();
    }

    @Test
    public void aConversationsMessagesAndAReply() throws Exception {
        // The reply's answer is seeded first; it is message 102 in conversation 11, written by the
        // user.
        server().seed("POST", "v1/messages", 200, "{\"message\":" + message(102, 11, 1, "Oui, a 6h", 6, 0) + "}");
        openPaulsConversation();
        assertTrue(shows(R.id.discussionListView, "Tu viens samedi ?"));

        write("Oui, a 6h");
        Waits.until("the reply", () -> shows(R.id.discussionListView, "Oui, a 6h"), 5000);
        // The body sent is read back: it must name conversation 11, and its content is compared
        // after trim, so surrounding whitespace does not fail the test.
        JSONObject sent = new JSONObject(server().last("POST", "v1/messages").body).getJSONObject("message");
        assertEquals(11, sent.getInt("conversationId"));
        assertEquals("Oui, a 6h", sent.getString("content").trim());
    }

    @Test
    public void aConversationsMessagesStayShownWhenTheirReloadFails() {
        openPaulsConversation();
        // Position 2 is Paul's conversation again, the same row openPaulsConversation clicked.
        reopenFailing("v1/conversation/messages?conversationId=11&reverse=1&offset=0", 2);
        shown(ChatFragment.class);
        assertTrue(shows(R.id.discussionListView, "On chasse ensemble ?"));
    }

    @Test
    public void allDiscussionsStayShownWhenTheirReloadFails() {
        // The all-discussions screen loads ten conversations from offset 0 through this path;
        // Paul's is the only one seeded.
        server().seed("GET", "v2/user/conversations?limit=10&offset=0", 200, "{\"messages\":[" + message(101, 11, 5, "Tu viens samedi ?", 5, 1) + "]}");
        openDiscussions();
        // the pull header, the section title, Paul's and Zoe's conversations, then "all discussions"
        ((PullToRefreshListView) view(R.id.discussion)).getRefreshableView().performItemClick(null, 4, 4);
        shown(DiscussionDetailFragment.class);
        Waits.until("all discussions", () -> shows(R.id.discussion, "Tu viens samedi ?"), 5000);

        // Position 4 reopens all discussions, this time with its load answered by a 500.
        reopenFailing("v2/user/conversations?limit=10&offset=0", 4);
        shown(DiscussionDetailFragment.class);
        assertTrue(shows(R.id.discussion, "Tu viens samedi ?"));
    }

    @Test
    public void aMessageOfTheRelayShowsAtOnceUnlessItIsOfAnotherConversation() {
        openPaulsConversation();
        // Waits for the join the app emits to the relay for conversation 11, so the incoming
        // messages below are sent to a room it is in.
        Waits.until("joined to the conversation's room", () -> server().events().stream().anyMatch(e ->
                e.name.equals("npevent-chat-message:join") && e.data.asText().equals("conversation11")), 5000);

        // Both messages go to room conversation11, but only the one whose conversation id is 11
        // must show; this first one carries conversation 12.
        server().emitToRoom("conversation11", "npevent-chat-message:incoming", message(301, 12, 6, "Autre discussion", 6, 1));
        server().emitToRoom("conversation11", "npevent-chat-message:incoming", message(302, 11, 5, "Rendez-vous au pont", 7, 1));
        Waits.until("Paul's new message", () -> shows(R.id.discussionListView, "Rendez-vous au pont"), 5000);
        assertFalse(shows(R.id.discussionListView, "Autre discussion"));
    }

    @Test
    public void aMessageWithABackslashShowsAsWritten() {
        openPaulsConversation();
        server().emitToRoom("conversation11", "npevent-chat-message:incoming", message(303, 11, 5, "Photos dans C:\\\\users\\\\paul", 7, 1));
        Waits.until("Paul's message as written", () -> shows(R.id.discussionListView, "Photos dans C:\\users\\paul"), 5000);
    }

    @Test
    public void readingAConversationMarksItReadAndTheUnreadCountGoesDown() throws Exception {
        openPaulsConversation();

        // The stored unread count starts from Paul's unread conversation. The default of -1 keeps
        // a missing preference from passing as 0.
        Waits.until("read", () -> PreferenceUtils.getInt(PreferenceUtils.DISCUSSION_NOTIFY_COUNT, -1, context) == 0, 5000);
        // Exactly one read mark is sent, and it names conversation 11.
        assertEquals(1, server().count("PUT", "v1/read/message"));
        assertEquals(11, new JSONObject(server().last("PUT", "v1/read/message").body).getJSONObject("conversation").getInt("id"));
    }

    /** Picks those friends (rows of the new message's list) and goes on to write to them. */
    private void newMessageTo(int... rows) {
        view(R.id.btn_add_new_chat).performClick();
        shown(AmisChatFragment.class);
        Waits.until("my friends", () -> shows(R.id.lst_amis_chat, "Paul Dupont"), 5000);
        // Rows are children of the friends RecyclerView, so only rows laid out on screen can be
        // picked.
        for (int row : rows)
            ((RecyclerView) view(R.id.lst_amis_chat)).getChildAt(row).performClick();
        view(R.id.btn_suivant).performClick();
        shown(ChatFragment.class);
    }

    @Test
    public void aNewMessageToSeveralFriends() throws Exception {
        // Three friends are seeded, but only Paul (row 0) and Zoe (row 1) are picked.
        server().seed("GET", "v2/users/1/friends", 200, "{\"friends\":[{\"id\":5,\"fullname\":\"Paul Dupont\",\"usertag\":\"paul\"},"
                + "{\"id\":6,\"fullname\":\"Zoe Durand\",\"usertag\":\"zoe\"},{\"id\":7,\"fullname\":\"Luc Martin\",\"usertag\":\"luc\"}]}");
        // The new message is answered as conversation 13, whose messages the chat then loads from
        // the next seed.
        server().seed("POST", "v1/messages", 200, "{\"message\":" + message(401, 13, 1, "Battue dimanche", 8, 0) + "}");
        server().seed("GET", "v1/conversation/messages?conversationId=13&reverse=1&offset=0", 200, "{\"messages\":["
                + message(401, 13, 1, "Battue dimanche", 8, 0) + "]}");
        openDiscussions();

        newMessageTo(0, 1);
        write("Battue dimanche");
        Waits.until("the message", () -> shows(R.id.discussionListView, "Battue dimanche"), 5000);
        // pendingParticipants holds the picked friends in row order, ids 5 then 6.
        JSONArray to = new JSONObject(server().last("POST", "v1/messages").body).getJSONObject("message").getJSONArray("pendingParticipants");
        assertEquals(2, to.length());
        assertEquals(5, to.getJSONObject(0).getInt("id"));
        assertEquals(6, to.getJSONObject(1).getInt("id"));
    }

    @Test
    public void aNewMessageToOneFriendShowsTheEarlierMessagesWithHim() {
        // Only Paul is a friend here. Conversation 11's messages were seeded by
        // openPaulsConversation, so writing to him alone must show them again.
        server().seed("GET", "v2/users/1/friends", 200, "{\"friends\":[{\"id\":5,\"fullname\":\"Paul Dupont\",\"usertag\":\"paul\"}]}");
        openPaulsConversation();
        activity.onBackPressed();
        shown(DiscussionFragment.class);

        newMessageTo(0);
        Waits.until("the earlier messages", () -> shows(R.id.discussionListView, "On chasse ensemble ?"), 5000);
    }
}
