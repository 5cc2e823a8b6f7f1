/*
 * Robolectric tests of group creation, invitations and editing, using the stub server and screen
 * helpers of GroupScreens. Each test seeds answers, clicks through the fragments, then reads back
 * the request bodies, queries and counts the app produced. Creation goes from step 1 (name and
 * description) through publication rights, discussion rights and access, then to invitations and a
 * success screen. invitations() and edit() reach group 9's edit list from my groups and open one
 * of its items; field() pulls a value out of the multipart body of the creation request.
 */
package fr.elnobex.naturapass.groups;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.fragments.groups.CreateGroupFragmentStep1;
import fr.elnobex.naturapass.fragments.groups.CreateGroupOptionPostFragment;
import fr.elnobex.naturapass.fragments.groups.CreateGroupOptionTypeFragment;
import fr.elnobex.naturapass.fragments.groups.CreateGroupSuccess;
import fr.elnobex.naturapass.fragments.groups.EditGroupListFragment;
import fr.elnobex.naturapass.fragments.groups.InviteToGroupFragment;
import fr.elnobex.naturapass.pulltorefresh.PullToRefreshListView;
import fr.elnobex.naturapass.testing.Gestures;
import fr.elnobex.naturapass.testing.Waits;
import fr.jaldalia.widget.ContactsCompletionView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A group created through its steps and its invitations, and edited later. */
@RunWith(RobolectricTestRunner.class)
public class CreateGroupTest extends GroupScreens {

    /** The value of a field of the multipart form the app sent. */
    private static String field(String body, String name) {
        // Takes the text after the part's header and its blank line, up to the next CRLF. For
        // name="group[name]" followed by CRLF CRLF Battue du Jura CRLF, it gives Battue du Jura; a
        // value holding a CRLF is cut there.
        String head = "name=\"" + name + "\"\r\n\r\n";
        int start = body.indexOf(head) + head.length();
        return body.substring(start, body.indexOf("\r\n", start));
    }

    /** An item of my group 9's edit list, which its admin opens from my groups. */
    private void edit(int item) {
        // The edit list is opened from the admin button of the group's row only when it is not
        // already current, so several edit() calls in one test reuse it.
        if (!(current(activity) instanceof EditGroupListFragment))
            myGroup("Battue du Jura").findViewById(R.id.admin_group_layout).performClick();
        ListView items = shown(EditGroupListFragment.class).getView().findViewById(R.id.lst_setting);
        // Item positions as the tests use them: 1 opens CreateGroupOptionPostFragment, 3
        // CreateGroupOptionTypeFragment and 4 InviteToGroupFragment.
        items.performItemClick(null, item, item);
        idle();
    }

    /** The invitations of group 9, opened from its edit list. */
    private void invitations() {
        // Seeded with no subscribers and no friends, so the invitation screen loads empty; tests
        // that need people seed their own sources.
        server.seed("GET", "groups/9/subscribers/friend", 200, "{\"subscribers\":[],\"myfriends\":[]}");
        edit(4);
        shown(InviteToGroupFragment.class);
        loaded();
    }

    @Test
    public void createThroughTheStepsInvitingAFriendEndsOnSuccess() throws Exception {
        // Creation answers group 9, which the invitation requests that follow are addressed to.
        server.seed("POST", "groups", 200, "{\"group\":{\"id\":9,\"name\":\"Battue du Jura\",\"access\":1}}");
        server.seed("POST", "groups/9/joins/multiples", 200, "{}");
        click(activity, R.id.add_group);
        shown(CreateGroupFragmentStep1.class);

        ((EditText) view(activity, R.id.lounge_name_tv)).setText("Battue du Jura");
        ((EditText) view(activity, R.id.lounge_desc_tv)).setText("Les samedis");
        // Step 1 is done; each of the next two screens takes a publish choice and a read choice.
        click(activity, R.id.btn_suivant);
        click(activity, R.id.public_layout);               // all members publish
        click(activity, R.id.public_consulter_layout);     // and see the publications
        click(activity, R.id.btn_suivant);
        click(activity, R.id.publier_admin_layout);        // the admins only write in the discussion
        click(activity, R.id.public_consulter_layout);     // all members read it
        // The access step comes next; semi-private is sent as access 1 in the form.
        click(activity, R.id.btn_suivant);
        click(activity, R.id.access_semi_private_layout);
        // The friend list for invitations: user 7 is already a subscriber, and Paul, id "12", is
        // the friend to invite.
        server.seed("GET", "groups/9/subscribers/friend", 200, "{\"subscribers\":[{\"user\":{\"id\":\"7\"},\"access\":3}],"
                + "\"myfriends\":[{\"id\":\"12\",\"firstname\":\"Paul\",\"lastname\":\"Martin\",\"fullname\":\"Paul Martin\"}]}");
        click(activity, R.id.btn_suivant);
        loaded();
        assertTrue(current(activity) instanceof InviteToGroupFragment);

        // The creation goes as a multipart form. The four rights follow the clicks above: all
        // members publish and see publications (1, 1), and only admins write in the discussion
        // that all read (0, 1).
        String form = server.last("POST", "groups").body;
        assertEquals("Battue du Jura", field(form, "group[name]"));
        assertEquals("Les samedis", field(form, "group[description]"));
        assertEquals("1", field(form, "group[access]"));
        assertEquals("1", field(form, "group[allow_add]"));
        assertEquals("1", field(form, "group[allow_show]"));
        assertEquals("0", field(form, "group[allow_add_chat]"));
        assertEquals("1", field(form, "group[allow_show_chat]"));
        // Creation also sets the stored update flag for groups.
        assertTrue(PreferenceManager.isUpdateGroupes(activity));

        click(activity, R.id.amis_layout);
        ListView friends = view(activity, R.id.friends_listview);
        waitForRows(friends, 1);
        row(friends, 0).performClick();
        click(activity, R.id.layout_continue);
        assertEquals("1 invitation envoyée.", answerAlert());
        // Friend invitations send ids as numbers, [12], though the friend list gave "12" as a
        // string.
        assertEquals("{\"group\":{\"subscribers\":[12]}}", server.last("POST", "groups/9/joins/multiples").body);

        // Sending invitations stays on the invitation screen; only the next button moves on to
        // success.
        assertTrue(current(activity) instanceof InviteToGroupFragment);
        click(activity, R.id.btn_suivant);
        assertTrue(current(activity) instanceof CreateGroupSuccess);
        assertEquals("Votre groupe a été créé.", ((TextView) view(activity, R.id.intro_tv)).getText().toString());
    }

    @Test
    public void peopleOutsideTheAppAreInvitedByEmail() throws Exception {
        server.seed("POST", "groups/9/invites/mail", 200, "{}");
        invitations();
        click(activity, R.id.invite_non_member_layout);
        ContactsCompletionView receivers = view(activity, R.id.receiver_ediitext);
        // Typing waits until the completion view has an adapter, since completion works through
        // it.
        Waits.until("the contacts", () -> receivers.getAdapter() != null, 10000);

        // The address is typed and then completed into a receiver, which the request sends as to.
        receivers.getText().append("paul@chasse.fr");
        receivers.performCompletion();
        ((EditText) view(activity, R.id.message_edt)).setText("Rejoignez-nous");
        click(activity, R.id.layout_continue);

        assertEquals("Bravo, vos invitations ont été envoyées !", answerAlert());
        // The request nests the mail under email, with to and body exactly as typed.
        JSONObject email = new JSONObject(server.last("POST", "groups/9/invites/mail").body).getJSONObject("email");
        assertEquals("paul@chasse.fr", email.getString("to"));
        assertEquals("Rejoignez-nous", email.getString("body"));
    }

    @Test
    public void membersFoundBySearchAndMyGroupsAreInvited() {
        // Search results give the id as a string, and the joins request below sends it back as a
        // string, ["12"].
        server.seed("GET", "users/search", 200, "{\"users\":[{\"id\":\"12\",\"firstname\":\"Paul\",\"lastname\":\"Martin\",\"fullname\":\"Paul Martin\"}]}");
        server.seed("POST", "groups/9/joins/multiples", 200, "{}");
        // My owning group 3 is offered so it can be invited as a whole into group 9.
        server.seed("GET", "groups/owning", 200, "{\"groups\":[{\"id\":3,\"name\":\"Battue du Jura\",\"access\":2,\"nbSubscribers\":4}]}");
        server.seed("POST", "groups/9/invites/3/groups", 200, "{}");
        invitations();

        click(activity, R.id.invite_member_layout);
        EditText search = view(activity, R.id.search_editext);
        search.setText("Martin");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        ListView found = view(activity, R.id.friends_listview);
        waitForRows(found, 1);
        // The search sends the typed text with a page of ten from offset 0.
        assertEquals("q=Martin&limit=10&offset=0", server.last("GET", "users/search").query);
        row(found, 0).performClick();
        click(activity, R.id.layout_continue);
        assertEquals("1 invitation envoyée.", answerAlert());
        assertEquals("{\"group\":{\"subscribers\":[\"12\"]}}", server.last("POST", "groups/9/joins/multiples").body);

        click(activity, R.id.mes_group_layout);
        ListView groups = ((PullToRefreshListView) view(activity, R.id.tousListView)).getRefreshableView();
        waitForRows(groups, 1);
        assertEquals("limit=10&offset=0", server.last("GET", "groups/owning").query);
        // The send button inside the group's row invites that group: one POST to
        // groups/9/invites/3/groups.
        row(groups, 0).findViewById(R.id.send_invite_layout).performClick();
        assertEquals("Les invitations ont été envoyées aux groupes.", answerAlert());
        assertEquals(1, server.count("POST", "groups/9/invites/3/groups"));
    }

    @Test
    public void myGroupsNextPageStartsAfterEveryGroupReceivedTheEditedOneIncluded() {
        invitations();
        click(activity, R.id.mes_group_layout);
        PullToRefreshListView groups = view(activity, R.id.tousListView);
        waitForRows(groups.getRefreshableView(), 1);

        Gestures.pull(groups, 250, 20);
        // Waits for the third owning-groups request of the test, the one the pull triggers.
        Waits.until("the next page", () -> server.count("GET", "groups/owning") == 3, 10000);
        // Offset 2 is the count of groups already received, group 9 included, so the next page
        // does not repeat any of them.
        assertEquals("limit=10&offset=2", server.last("GET", "groups/owning").query);
    }

    @Test
    public void editingAGroupSendsItsNewAccessAndPublishingRights() throws Exception {
        // Access edits go as PUT groups/9; rights edits go as PUT v2/groups/9/allowaddshow.
        server.seed("PUT", "groups/9", 200, "{\"group\":{\"id\":9}}");
        server.seed("PUT", "v2/groups/9/allowaddshow", 200, "{\"success\":true}");
        edit(3);
        CreateGroupOptionTypeFragment type = shown(CreateGroupOptionTypeFragment.class);
        // The access screen opens with the group's current semi-private access checked, and its
        // button reads VALIDER rather than leading to a next step.
        assertEquals(View.VISIBLE, view(activity, R.id.access_semi_private_check).getVisibility());
        assertEquals("VALIDER", ((TextView) view(activity, R.id.txt_btn_suivant)).getText().toString());

        click(activity, R.id.access_public_layout);
        click(activity, R.id.btn_suivant);
        // Waits until the access screen is removed or being removed before reading the request.
        Waits.until("the access sent", () -> type.isRemoving() || !type.isAdded(), 10000);
        JSONObject sent = new JSONObject(server.last("PUT", "groups/9").body).getJSONObject("group");
        // Public access is sent as 2 (semi-private was 1 at creation), and the group's name goes
        // along unchanged.
        assertEquals(2, sent.getInt("access"));
        assertEquals("Battue du Jura", sent.getString("name"));
        // Editing access sets the stored flag for group info updates.
        assertTrue(PreferenceManager.isUpdateGroupInfo(activity));

        edit(1);
        CreateGroupOptionPostFragment post = shown(CreateGroupOptionPostFragment.class);
        // The current rights show members publishing; choosing admins only sends allow_add 0,
        // while allow_show stays 1.
        assertEquals(View.VISIBLE, view(activity, R.id.pubier_membres_check).getVisibility());
        click(activity, R.id.publier_admin_layout);
        click(activity, R.id.btn_suivant);
        Waits.until("the rights sent", () -> post.isRemoving() || !post.isAdded(), 10000);
        JSONObject rights = new JSONObject(server.last("PUT", "v2/groups/9/allowaddshow").body);
        assertEquals(0, rights.getInt("allow_add"));
        assertEquals(1, rights.getInt("allow_show"));
    }

    @Test
    public void aStepGoesOnOnlyWhenAllIsChosen() {
        click(activity, R.id.add_group);
        shown(CreateGroupFragmentStep1.class);
        ((EditText) view(activity, R.id.lounge_name_tv)).setText("Battue du Jura");
        click(activity, R.id.btn_suivant);
        // Step 1 refuses with an alert while the description is empty, and stays on the same
        // screen.
        assertEquals("Veuillez remplir tous les champs.", answerAlert());
        assertTrue(current(activity) instanceof CreateGroupFragmentStep1);

        ((EditText) view(activity, R.id.lounge_desc_tv)).setText("Les samedis");
        click(activity, R.id.btn_suivant);
        assertTrue(current(activity) instanceof CreateGroupOptionPostFragment);
        click(activity, R.id.public_layout);
        click(activity, R.id.btn_suivant);
        // The publication step needs both a publish choice and a read choice; with only the first,
        // it does not move on.
        assertTrue(current(activity) instanceof CreateGroupOptionPostFragment);
        click(activity, R.id.publier_consulter_admin_layout);
        click(activity, R.id.btn_suivant);
        // The next step is compared by simple class name only.
        assertEquals("CreateGroupOptionShowFragment", current(activity).getClass().getSimpleName());
    }
}
