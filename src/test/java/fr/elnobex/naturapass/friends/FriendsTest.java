/*
 * Drives the friends screens through Screen, seeding the stub server for each request and checking
 * both what the screens show and what reached the server. Every test starts at the friends menu
 * entry, which opens on the e-mail invitation. Search, friend requests and the friends list are
 * reached from that screen's buttons. Dialogs are read through ShadowAlertDialog and toasts
 * through ShadowToast. Contacts serves a fixed table of e-mail contacts under the contacts
 * authority so the invitation has contacts to list. Asynchronous loading is awaited with
 * Waits.until, each wait bounded at five seconds.
 */
package fr.elnobex.naturapass.friends;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.fragments.FriendMurFragment;
import fr.elnobex.naturapass.fragments.amis.AmisAcceptInvitationFragment;
import fr.elnobex.naturapass.fragments.amis.AmisInviteByEmailFragment;
import fr.elnobex.naturapass.fragments.amis.AmisInviteEmailSuccess;
import fr.elnobex.naturapass.fragments.amis.AmisInvitePrepareEmailFragment;
import fr.elnobex.naturapass.fragments.amis.AmisSearchFragment;
import fr.elnobex.naturapass.testing.Waits;
import fr.jaldalia.widget.ContactsCompletionView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The friends screens from the side menu: search people and ask them as friends, answer the
 * friend requests, invite people by e-mail, my friends and a friend's wall.
 */
@RunWith(RobolectricTestRunner.class)
public class FriendsTest extends Screen {

    private void openFriends() {
        // Every test passes through the invitation by e-mail, where the friends menu entry lands.
        open(R.id.amis_layout);
        shown(AmisInvitePrepareEmailFragment.class);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    /** The message shown, once the progress dialog has gone. */
    private AlertDialog alert() {
        // A ProgressDialog is an AlertDialog too, so the latest dialog only counts once it is not
        // the progress dialog shown while the request runs.
        Waits.until("a message", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog), 5000);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** The friends' search screen, the text typed and searched. */
    private void searchPeople(String typed) {
        openFriends();
        view(R.id.btn_amis_search).performClick();
        shown(AmisSearchFragment.class);
        EditText search = (EditText) view(R.id.search_editext);
        search.setText(typed);
        // The search is triggered through the keyboard's search action, as a user would trigger it
        // from the field.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    @Test
    public void searchPeopleAndAskOneAsAFriend() throws Exception {
        // Paul has state "0" and Anne state "2", which the add button checks below tell apart.
        // Paul's mutualFriends of 3 becomes the label "3 amis en commun".
        stub.server().seed("GET", "users/search?q=Dupont", 200, "{\"total\":2,\"term\":\"Dupont\",\"users\":["
                + "{\"id\":5,\"fullname\":\"Paul Dupont\",\"firstname\":\"Paul\",\"lastname\":\"Dupont\",\"usertag\":\"paul\",\"state\":\"0\",\"profilepicture\":\"/p5.jpg\",\"mutualFriends\":3},"
                + "{\"id\":6,\"fullname\":\"Anne Dupont\",\"firstname\":\"Anne\",\"lastname\":\"Dupont\",\"usertag\":\"anne\",\"state\":\"2\",\"profilepicture\":\"/p6.jpg\",\"mutualFriends\":0}]}");
        stub.server().seed("POST", "users/5/friendships/ask", 200, "{}");
        searchPeople("Dupont");
        Waits.until("the people found", () -> shows(R.id.search_friends_listview, "Paul Dupont"), 5000);

        View paul = row(R.id.search_friends_listview, "Paul Dupont");
        assertEquals("3 amis en commun", ((TextView) paul.findViewById(R.id.friends_count_tv)).getText().toString());
        // State "2" hides the add button.
        assertEquals(View.GONE, row(R.id.search_friends_listview, "Anne Dupont").findViewById(R.id.adduser).getVisibility());
        paul.findViewById(R.id.adduser).performClick();
        // The confirmation shows once the request has been answered, so the POST is recorded by
        // then.
        AlertDialog sent = alert();

        // The friendship request carries type "1".
        assertEquals("1", new JSONObject(stub.server().last("POST", "users/5/friendships/ask").body).getString("type"));
        sent.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After the confirmation is closed with OK, Paul's row no longer has the add button.
        assertEquals(View.GONE, row(R.id.search_friends_listview, "Paul Dupont").findViewById(R.id.adduser).getVisibility());
    }

    @Test
    public void aNameOfTwoWordsIsSearchedAsTyped() {
        // Seeded with %20, so this answer is found only if the search encodes the space that way.
        stub.server().seed("GET", "users/search?q=Le%20Roux", 200, "{\"total\":1,\"term\":\"Le Roux\",\"users\":["
                + "{\"id\":9,\"fullname\":\"Anne Le Roux\",\"firstname\":\"Anne\",\"lastname\":\"Le Roux\",\"usertag\":\"anne\",\"state\":\"0\",\"profilepicture\":\"/p9.jpg\",\"mutualFriends\":0}]}");
        searchPeople("Le Roux");
        Waits.until("the person found", () -> shows(R.id.search_friends_listview, "Anne Le Roux"), 5000);
    }

    @Test
    public void friendRequestsAreAcceptedOrRefusedAndTheCountFollows() {
        // Two requests are waiting, which the count shows as 2.
        stub.server().seed("GET", "users/waiting", 200, "{\"users\":["
                + "{\"id\":7,\"fullname\":\"Luc Martin\",\"firstname\":\"Luc\",\"lastname\":\"Martin\",\"profilepicture\":\"/p7.jpg\"},"
                + "{\"id\":8,\"fullname\":\"Eve Roux\",\"firstname\":\"Eve\",\"lastname\":\"Roux\",\"profilepicture\":\"/p8.jpg\"}]}");
        // Accepting uses PUT on the confirm path, and refusing uses DELETE on the v2 friendship
        // path.
        stub.server().seed("PUT", "users/7/friendships/confirm", 200, "{}");
        stub.server().seed("DELETE", "v2/users/8/friendship", 200, "{}");
        openFriends();

        view(R.id.btn_amis_accept).performClick();
        shown(AmisAcceptInvitationFragment.class);
        Waits.until("the requests", () -> shows(R.id.amis_request_count, "2"), 5000);
        row(R.id.friends_listview, "Luc Martin").findViewById(R.id.accepter_tv).performClick();
        // Each answer lowers the count by one: 2, then 1 after Luc, then hidden after Eve.
        Waits.until("Luc accepted", () -> shows(R.id.amis_request_count, "1"), 5000);
        row(R.id.friends_listview, "Eve Roux").findViewById(R.id.refuser_tv).performClick();
        // With no request left, the empty message shows.
        Waits.until("Eve refused", () -> view(R.id.no_data_tv).getVisibility() == View.VISIBLE, 5000);

        // Exactly one request was sent per answer.
        assertEquals(1, stub.server().count("PUT", "users/7/friendships/confirm"));
        assertEquals(1, stub.server().count("DELETE", "v2/users/8/friendship"));
        assertEquals(View.GONE, view(R.id.amis_request_count).getVisibility());
        assertEquals(0, ((ListView) view(R.id.friends_listview)).getCount());
    }

    /** The device's e-mail contacts as ContactsContract serves them: one row per name and address. */
    public static class Contacts extends ContentProvider {
        /**
         * One contact per row, in this order: name, then address.
         */
        static final String[][] ROWS = {{"Marie Blanc", "marie@exemple.fr"}, {"Jean Noir", "jean@exemple.fr"}};

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // The columns are exactly those asked for, in the caller's order.
            MatrixCursor cursor = new MatrixCursor(projection);
            for (int i = 0; i < ROWS.length; i++) {
                Object[] row = new Object[projection.length];
                for (int c = 0; c < projection.length; c++) {
                    // Name and address fill their columns and the photo is null. Any other column,
                    // such as _id, gets the row's 1-based number, so Jean's is 2.
                    row[c] = projection[c].equals(Email.DISPLAY_NAME) ? ROWS[i][0] : projection[c].equals(Email.DATA) ? ROWS[i][1]
                            : projection[c].equals(Email.PHOTO_THUMBNAIL_URI) ? null : i + 1;
                }
                cursor.addRow(row);
            }
            // Selection, arguments and sort order are ignored, so every query gets both rows.
            return cursor;
        }

        @Override
        public boolean onCreate() {
            // Nothing to set up, because the rows are static.
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        /**
         * Only query answers. The other operations change nothing.
         */
        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** Opens the invitation by e-mail on the device's contacts, picks Marie, types bob's address and a message. */
    private void pickReceivers() {
        // The permission is granted and the provider registered before the friends screen opens,
        // because that screen lists the contacts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        // Registered under the contacts authority so that ContactsContract queries reach Contacts.
        Robolectric.buildContentProvider(Contacts.class).create(ContactsContract.AUTHORITY);
        openFriends();
        Waits.until("the contacts", () -> shows(R.id.contacts_listview, "Marie Blanc"), 5000);
        // Clicking Marie's row makes her the first receiver.
        row(R.id.contacts_listview, "Marie Blanc").performClick();
        ContactsCompletionView receivers = (ContactsCompletionView) view(R.id.receiver_ediitext);
        receivers.append("bob@exemple.fr");
        // The comma is added only once no contact is offered for the typed address. The comma then
        // ends that address as a receiver.
        Waits.until("no contact offered", () -> receivers.getAdapter().getCount() == 0, 5000);
        receivers.append(",");
        // The next button is selected once receivers are given.
        assertTrue(view(R.id.btn_suivant).isSelected());
        view(R.id.btn_suivant).performClick();
        // After the first next, the contacts list counts two rows. The second next moves on to the
        // message.
        assertEquals(2, ((ListView) view(R.id.contacts_listview)).getCount());
        view(R.id.btn_suivant).performClick();
        shown(AmisInviteByEmailFragment.class);
        ((EditText) view(R.id.invite_text_ediitext)).setText("Rejoins-nous !");
    }

    @Test
    public void inviteContactsAndTypedAddressesByEmail() throws Exception {
        stub.server().seed("POST", "users/invitations", 200, "{\"success\":true}");
        pickReceivers();

        view(R.id.btn_suivant).performClick();
        shown(AmisInviteEmailSuccess.class);
        JSONObject sent = new JSONObject(stub.server().last("POST", "users/invitations").body);
        // Receivers are joined with ";" in the order they were given, the contact first and then
        // the typed address.
        assertEquals("marie@exemple.fr;bob@exemple.fr", sent.getString("emails"));
        assertEquals("Rejoins-nous !", sent.getString("body"));
    }

    @Test
    public void anAddressTheServerRefusesShowsItsMessage() {
        // The answer is plain text, not JSON, with status 400.
        stub.server().seed("POST", "users/invitations", 400, "Adresse refusée : bob@exemple.fr");
        pickReceivers();

        view(R.id.btn_suivant).performClick();
        Waits.until("the message", () -> ShadowToast.getTextOfLatestToast() != null, 5000);
        // The server's text reaches the toast unchanged, and the screen stays on the message.
        assertEquals("Adresse refusée : bob@exemple.fr", ShadowToast.getTextOfLatestToast());
        shown(AmisInviteByEmailFragment.class);
    }

    @Test
    public void myFriendsSortedAndFilteredThenAFriendsWall() {
        // Zoe is served before Paul.
        stub.server().seed("GET", "v2/users/1/friends", 200, "{\"friends\":["
                + "{\"id\":6,\"fullname\":\"Zoe Durand\",\"firstname\":\"Zoe\",\"lastname\":\"Durand\",\"usertag\":\"zoe\"},"
                + "{\"id\":5,\"fullname\":\"Paul Dupont\",\"firstname\":\"Paul\",\"lastname\":\"Dupont\",\"usertag\":\"paul\"}]}");
        // Paul's profile has 12 friends, 3 in common and friendship state "2".
        stub.server().seed("GET", "v2/users/5", 200, "{\"user\":{\"friends\":12,\"fullname\":\"Paul Dupont\","
                + "\"parameters\":{\"friend\":true},\"relation\":{\"mutualFriends\":3,\"friendship\":{\"state\":\"2\"}}}}");
        stub.server().seed("GET", "v2/publications/5/user?limit=10&offset=0", 200, "{\"publications\":[{\"id\":40,"
                + "\"content\":\"Belle matinée au poste\",\"created\":\"2026-11-02T08:15:00+0100\",\"sharing\":{\"share\":\"1\"},"
                + "\"owner\":{\"id\":5,\"firstname\":\"Paul\",\"lastname\":\"Dupont\"}}]}");
        openFriends();

        view(R.id.btn_amis_list).performClick();
        // amis_count may not exist until the list screen is shown, hence the null check.
        Waits.until("my friends", () -> view(R.id.amis_count) != null && shows(R.id.amis_count, "Amis (2)"), 5000);
        ListView friends = (ListView) view(R.id.lst_amis);
        // Paul's row comes first although Zoe was served first: the list is sorted, and Paul comes
        // before Zoe by first name or by last name.
        assertEquals("Paul Dupont", ((TextView) friends.getChildAt(0).findViewById(R.id.title)).getText().toString());
        ((EditText) view(R.id.search_editext)).setText("zo");
        Waits.until("the filter", () -> friends.getCount() == 1, 5000);
        ((EditText) view(R.id.search_editext)).setText("");
        Waits.until("no filter", () -> friends.getCount() == 2, 5000);

        row(R.id.lst_amis, "Paul Dupont").findViewById(R.id.title).performClick();
        shown(FriendMurFragment.class);
        // The wall's header comes from the profile, so its 12 friends read as "12 amis".
        Waits.until("the profile", () -> shows(R.id.total_friend_tv, "12 amis"), 5000);
        assertEquals("3 amis en commun", text(R.id.mutual_friend_tv));
        // For this friend, the request button reads as the message string.
        assertEquals(context.getString(R.string.message), text(R.id.request_tv));
        // The publication comes from the first page of Paul's publications, 10 from offset 0.
        Waits.until("the publication", () -> shows(R.id.listView, "Belle matinée au poste"), 5000);
    }
}
