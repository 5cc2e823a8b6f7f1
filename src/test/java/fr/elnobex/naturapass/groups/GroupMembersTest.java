/*
 * Checks the members screen from both sides. The admin of group 9 accepts one pending request and
 * refuses another, and the group object the screen holds ends with updated counts. A member of
 * group 5 sees the same requests without the buttons to answer them. Both tests seed the same
 * member list and read it through members once its three rows show.
 */
package fr.elnobex.naturapass.groups;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.bean.MesGroupItem;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.fragments.groups.GroupMembersManagement;
import fr.elnobex.naturapass.fragments.groups.GroupMurFragment;
import fr.elnobex.naturapass.fragments.groups.GroupSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The members of a group, where an admin answers those who asked to join. */
@RunWith(RobolectricTestRunner.class)
public class GroupMembersTest extends GroupScreens {

    /**
     * Access 3 shows as Administrateur and access 1 as En attente de validation, so users 12 and
     * 13 are the pending requests.
     */
    private static final String MEMBERS = "{\"subscribers\":["
            + "{\"user\":{\"id\":\"7\",\"fullname\":\"Jean Dupont\"},\"access\":3},"
            + "{\"user\":{\"id\":\"12\",\"fullname\":\"Paul Martin\"},\"access\":1},"
            + "{\"user\":{\"id\":\"13\",\"fullname\":\"Luc Morel\"},\"access\":1}]}";

    /** The members screen, its rows once shown. */
    private ListView members() {
        // Waits for all three subscribers before returning the list, so that callers can read any
        // row.
        ListView list = view(activity, R.id.friends_listview);
        waitForRows(list, 3);
        return list;
    }

    @Test
    public void anAdminAcceptsOneRequestAndRefusesAnother() throws Exception {
        server.seed("GET", "groups/9/subscribers", 200, MEMBERS);
        server.seed("PUT", "groups/9/users/12/join", 200, "{}");
        server.seed("DELETE", "groups/13/joins/9", 200, "{}");
        myGroup("Battue du Jura").findViewById(R.id.waiting_layout).performClick();
        // The group the screen was opened with is kept, so its counts can be checked after
        // answering.
        MesGroupItem group = shown(GroupMembersManagement.class).getArguments().getParcelable("groupObject");
        ListView list = members();
        assertEquals("Paul Martin", text(row(list, 1), R.id.user_name_tv));
        assertEquals("En attente de validation", text(row(list, 1), R.id.desc_tv));
        // The admin's own row has no accept button.
        assertEquals(View.GONE, row(list, 0).findViewById(R.id.rl_valider).getVisibility());

        // Accepting sends the PUT for user 12 and turns that row into a plain member.
        row(list, 1).findViewById(R.id.rl_valider).performClick();
        loaded();
        assertEquals("Membre", text(row(list, 1), R.id.desc_tv));
        assertEquals(View.GONE, row(list, 1).findViewById(R.id.rl_valider).getVisibility());

        row(list, 2).findViewById(R.id.rl_refuser).performClick();
        // Refusing user 13 removes the row, which leaves two.
        waitForRows(list, 2);
        assertEquals(1, server.count("PUT", "groups/9/users/12/join"));
        assertEquals(1, server.count("DELETE", "groups/13/joins/9"));
        // Both answers show on the same group object: none pending and two subscribers.
        assertEquals(0, group.getNbPending());
        assertEquals(2, group.getNbSubscribers());
        assertTrue(PreferenceManager.isUpdateGroupInfo(activity));
    }

    @Test
    public void aMemberSeesTheRequestsWithoutAnsweringThem() {
        server.seed("GET", "groups/5/subscribers", 200, MEMBERS);
        server.seed("GET", "v2/groups/5/publications", 200, "{\"publications\":[]}");
        myGroup("Chevreuils").findViewById(R.id.enter_group_layout).performClick();
        shown(GroupMurFragment.class);
        click(activity, R.id.btn_inside_group_setting);
        shown(GroupSettings.class);
        // A member is not offered the ban entry in the settings.
        assertEquals(View.GONE, view(activity, R.id.bannir_layout).getVisibility());
        click(activity, R.id.member_layout);
        shown(GroupMembersManagement.class);
        ListView list = members();
        assertEquals("Administrateur", text(row(list, 0), R.id.desc_tv));
        assertEquals("En attente de validation", text(row(list, 1), R.id.desc_tv));
        assertEquals(View.GONE, row(list, 1).findViewById(R.id.rl_valider).getVisibility());
        assertEquals(View.GONE, row(list, 1).findViewById(R.id.rl_refuser).getVisibility());
    }
}
