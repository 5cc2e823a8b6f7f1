/*
 * These Robolectric tests cover my groups list, the list of all groups and the invitations screen,
 * each against the stub server behind GroupScreens' activity. Each test seeds the answers it needs
 * before the click that asks for them. It then waits for list rows and checks the rows' texts, the
 * visibility of their views and the requests the server recorded. Joining is checked through the
 * alert text and the row's new label. Invitations and requests are accepted or refused until the
 * empty view shows.
 */
package fr.elnobex.naturapass.groups;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.common.PreferenceUtils;
import fr.elnobex.naturapass.fragments.groups.GroupAcceptInviteFragment;
import fr.elnobex.naturapass.fragments.groups.GroupMurFragment;
import fr.elnobex.naturapass.fragments.groups.TousLesGroupFragment;
import fr.elnobex.naturapass.pulltorefresh.PullToRefreshListView;
import fr.elnobex.naturapass.testing.Waits;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** My groups and all groups as the server holds them, joining one or asking to, answering invitations and requests. */
@RunWith(RobolectricTestRunner.class)
public class JoinGroupsTest extends GroupScreens {

    /**
     * These are the two groups of the all-groups list: id 3 with access 2 and id 4 with access 1.
     * The rows are expected to show access 2 as "Public" and access 1 as "Semi-privé".
     */
    private static final String GROUPS = "{\"groups\":["
            + "{\"id\":3,\"name\":\"Battue du Jura\",\"access\":2,\"description\":\"Les samedis\",\"nbSubscribers\":4},"
            + "{\"id\":4,\"name\":\"Sangliers de l'Ain\",\"access\":1,\"nbSubscribers\":1}]}";

    @Test
    public void myGroupsListWhatTheServerHoldsWithTheAdminsOptions() {
        // The test body opens nothing, so the request checked is the first page that my groups
        // asked for as it opened.
        assertEquals("limit=10&offset=0", server.last("GET", "groups/owning").query);
        View admin = myGroup("Battue du Jura");
        assertEquals("Semi-privé", text(admin, R.id.share_tv));
        assertEquals(View.VISIBLE, admin.findViewById(R.id.admin_top_layout).getVisibility());
        assertEquals("2 personnes en attente", text(admin, R.id.waiting_tv));
        View member = myGroup("Chevreuils");
        assertEquals("Public", text(member, R.id.share_tv));
        assertEquals("4 membres", text(member, R.id.members_tv));
        assertEquals(View.GONE, member.findViewById(R.id.admin_top_layout).getVisibility());
        assertEquals(View.VISIBLE, member.findViewById(R.id.access1_layout).getVisibility());
    }

    @Test
    public void aSearchOfMyGroupsKeepsAllMyGroupsForTheNextOfflineOpening() {
        searchChevreuilsInMyGroups();

        // With no active network the app sees itself offline. Reopening my groups must then show
        // both groups it kept, not the single search result.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        activity.findViewById(R.id.group_layout).performClick();
        idle();
        waitForRows(myGroups(), 2);
    }

    @Test
    public void aSearchOfMyGroupsIsCancelledAndAllMyGroupsShowAgain() {
        EditText search = searchChevreuilsInMyGroups();

        // Cancelling empties the field and reloads my groups. The last query is then the plain
        // first page, without a filter.
        click(activity, R.id.cancel_tv);
        assertEquals("", search.getText().toString());
        waitForRows(myGroups(), 2);
        assertEquals("limit=10&offset=0", server.last("GET", "groups/owning").query);
    }

    /** My groups searched for "Chevreuils", which the server finds alone; the search field. */
    private EditText searchChevreuilsInMyGroups() {
        // The search's request carries the filter in its query, and the answer holds only
        // Chevreuils, so the list drops to one row.
        server.seed("GET", "groups/owning?limit=10&offset=0&filter=Chevreuils", 200, "{\"groups\":[{\"id\":5,\"name\":\"Chevreuils\",\"access\":2}]}");
        EditText search = view(activity, R.id.search_editext);
        search.setText("Chevreuils");
        // The field is made the activity's focus before the search action is fired on it, as a
        // keyboard would.
        shadowOf(activity).setCurrentFocus(search);
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitForRows(myGroups(), 1);
        return search;
    }

    private ListView allGroups() {
        // The seed comes before the click, so the first load of the all-groups list receives both
        // groups.
        server.seed("GET", "groups", 200, GROUPS);
        click(activity, R.id.btn_search_group);
        shown(TousLesGroupFragment.class);
        ListView list = ((PullToRefreshListView) view(activity, R.id.tousListView)).getRefreshableView();
        waitForRows(list, 2);
        return list;
    }

    @Test
    public void allGroupsListWhatTheServerHoldsAndAPublicOneIsJoinedAtOnce() {
        // The join answer's access 2 makes the join immediate: the row turns to "Inscrit" and the
        // groups are flagged for an update.
        server.seed("POST", "groups/7/joins/3", 200, "{\"access\":2}");
        ListView list = allGroups();

        assertEquals("limit=10&offset=0", server.last("GET", "groups").query);
        assertEquals("Battue du Jura", text(row(list, 0), R.id.loungename_tv));
        assertEquals("Public", text(row(list, 0), R.id.share_tv));
        assertEquals("Semi-privé", text(row(list, 1), R.id.share_tv));
        assertEquals("Rejoindre", text(row(list, 0), R.id.rejoin_tv));

        row(list, 0).findViewById(R.id.join_group_layout).performClick();
        assertEquals("Vous avez rejoint le groupe Battue du Jura.", answerAlert());
        assertEquals(1, server.count("POST", "groups/7/joins/3"));
        assertEquals("Inscrit", text(row(list, 0), R.id.rejoin_tv));
        assertTrue(PreferenceManager.isUpdateGroupes(activity));
    }

    @Test
    public void aSemiPrivateGroupTakesARequestForItsAdmins() {
        // An answer with access 1 means a request was sent instead of a join, and the row turns to
        // "Demandé".
        server.seed("POST", "groups/7/joins/4", 200, "{\"access\":1}");
        ListView list = allGroups();
        // The semi-private row greys its members' block.
        assertEquals(View.VISIBLE, row(list, 1).findViewById(R.id.grey_members_layout).getVisibility());

        row(list, 1).findViewById(R.id.join_group_layout).performClick();
        assertEquals("Votre demande a été envoyée aux administrateurs du groupe.", answerAlert());
        assertEquals("Demandé", text(row(list, 1), R.id.rejoin_tv));
    }

    @Test
    public void aSearchIsCancelledAndAllGroupsShowAgain() {
        ListView list = allGroups();
        TextView search = view(activity, R.id.search_editext);
        // The text is typed but no search is fired. Cancelling empties the field, and both groups
        // remain.
        search.setText("Jura");
        click(activity, R.id.cancel_tv);
        assertEquals("", search.getText().toString());
        waitForRows(list, 2);
    }

    private ListView invitations(String json, int rows) {
        // The caller's JSON is seeded before the click, and the count waited for includes the
        // screen's section header row.
        server.seed("GET", "v2/group/invitation", 200, json);
        click(activity, R.id.btn_invite_group);
        shown(GroupAcceptInviteFragment.class);
        ListView list = view(activity, R.id.listView);
        waitForRows(list, rows);
        return list;
    }

    @Test
    public void anInvitationIsAcceptedAnotherRefused() {
        server.seed("PUT", "groups/5/users/7/join", 200, "{}");
        server.seed("DELETE", "v1/groups/7/joins/6", 200, "{}");
        // Two invitations give three rows: the header "Demandes en attente" at 0, then one row per
        // group. The request count badge shows 2.
        ListView list = invitations("{\"access\":[{\"id\":5,\"name\":\"Chevreuils\",\"access\":0,\"nbSubscribers\":2,\"connected\":{\"access\":0}},"
                + "{\"id\":6,\"name\":\"Bécasses\",\"access\":0,\"connected\":{\"access\":0}}]}", 3);
        assertEquals("Demandes en attente", text(row(list, 0), R.id.text));
        assertEquals("2", ((TextView) view(activity, R.id.group_request_count)).getText().toString());

        row(list, 1).findViewById(R.id.rl_valider).performClick();
        // Accepting an invitation opens that group's wall, so the test waits for GroupMurFragment.
        Waits.until("the group accepted opens", () -> current(activity) instanceof GroupMurFragment, 10000);
        assertEquals(1, server.count("PUT", "groups/5/users/7/join"));
        // The answer is reseeded before going back, because the invitations screen asks the server
        // again as it returns. Only the refused group remains, so there are two rows.
        server.seed("GET", "v2/group/invitation", 200, "{\"access\":[{\"id\":6,\"name\":\"Bécasses\",\"access\":0,\"connected\":{\"access\":0}}]}");
        activity.onBackPressed();
        idle();
        list = view(activity, R.id.listView);
        waitForRows(list, 2);
        assertEquals("Bécasses", text(row(list, 1), R.id.user_name_tv));

        row(list, 1).findViewById(R.id.rl_refuser).performClick();
        // Refusing the last invitation leaves no rows and shows rl_no_data. The group notification
        // count is then stored as 0, not left at its -1 default.
        Waits.until("no invitation left", () -> view(activity, R.id.rl_no_data).getVisibility() == View.VISIBLE, 10000);
        assertEquals(1, server.count("DELETE", "v1/groups/7/joins/6"));
        assertEquals(0, PreferenceUtils.getInt(PreferenceUtils.GROUP_NOTIFY_COUNT, -1, activity));
    }

    @Test
    public void aRequestToJoinMyGroupIsValidatedAnotherRefused() {
        server.seed("PUT", "groups/3/users/12/join", 200, "{}");
        server.seed("DELETE", "groups/13/joins/3", 200, "{}");
        // The validations JSON gives a header "En attente de validation" and one row for each of
        // the two requests to join group 3.
        ListView list = invitations("{\"validations\":["
                + "{\"user\":{\"id\":\"12\",\"fullname\":\"Paul Martin\"},\"group\":{\"id\":\"3\",\"name\":\"Battue du Jura\",\"access\":1}},"
                + "{\"user\":{\"id\":\"13\",\"fullname\":\"Luc Morel\"},\"group\":{\"id\":\"3\",\"name\":\"Battue du Jura\",\"access\":1}}]}", 3);
        assertEquals("En attente de validation", text(row(list, 0), R.id.text));
        assertEquals("Paul Martin", text(row(list, 1), R.id.user_name_tv));
        assertEquals("Battue du Jura", text(row(list, 1), R.id.tv_group_title));

        row(list, 1).findViewById(R.id.rl_valider).performClick();
        // Validating the first request leaves the header and the other request, and refusing that
        // one empties the list.
        waitForRows(list, 2);
        row(list, 1).findViewById(R.id.rl_refuser).performClick();
        Waits.until("no request left", () -> view(activity, R.id.rl_no_data).getVisibility() == View.VISIBLE, 10000);

        assertEquals(1, server.count("PUT", "groups/3/users/12/join"));
        assertEquals(1, server.count("DELETE", "groups/13/joins/3"));
        // Answering requests sets the "refresh_group_data" flag.
        assertTrue(PreferenceUtils.getBoolean("refresh_group_data", false, activity));
    }
}
