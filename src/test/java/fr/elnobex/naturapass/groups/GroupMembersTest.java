package fr.elnobex.naturapass.groups;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.bean.MesGroupItem;
import fr.elnobex.naturapass.common.DataParseUtils;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.fragments.groups.GroupMembersManagement;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 4: the members of a group, where an admin answers those who asked to join. */
@RunWith(RobolectricTestRunner.class)
public class GroupMembersTest extends GroupScreens {

    private static final String MEMBERS = "{\"subscribers\":["
            + "{\"user\":{\"id\":\"7\",\"fullname\":\"Jean Dupont\"},\"access\":3},"
            + "{\"user\":{\"id\":\"12\",\"fullname\":\"Paul Martin\"},\"access\":1},"
            + "{\"user\":{\"id\":\"13\",\"fullname\":\"Luc Morel\"},\"access\":1}]}";

    /** As the groups list opens it from a group's pending requests: id, group, admin or not. */
    private ListView members(int access, MesGroupItem group) {
        server.seed("GET", "groups/3/subscribers", 200, MEMBERS);
        Bundle args = new Bundle();
        args.putInt("groupID", 3);
        args.putString("from", "MesGroup");
        args.putBoolean("isAdmin", access == 3);
        args.putParcelable("groupObject", group);
        open(activity, new GroupMembersManagement(), args);
        ListView list = view(activity, R.id.friends_listview);
        waitForRows(list, 3);
        return list;
    }

    private static MesGroupItem group(int access) throws Exception {
        return DataParseUtils.parseGroupItem(new JSONObject("{\"id\":3,\"name\":\"Battue du Jura\",\"access\":1,\"nbSubscribers\":1,"
                + "\"nbPending\":2,\"connected\":{\"access\":" + access + "}}"));
    }

    @Test
    public void anAdminAcceptsOneRequestAndRefusesAnother() throws Exception {
        server.seed("PUT", "groups/3/users/12/join", 200, "{}");
        server.seed("DELETE", "groups/13/joins/3", 200, "{}");
        MesGroupItem group = group(3);
        ListView list = members(3, group);
        assertEquals("Paul Martin", text(row(list, 1), R.id.user_name_tv));
        assertEquals("En attente de validation", text(row(list, 1), R.id.desc_tv));
        assertEquals(View.GONE, row(list, 0).findViewById(R.id.rl_valider).getVisibility());

        row(list, 1).findViewById(R.id.rl_valider).performClick();
        loaded();
        assertEquals("Membre", text(row(list, 1), R.id.desc_tv));
        assertEquals(View.GONE, row(list, 1).findViewById(R.id.rl_valider).getVisibility());

        row(list, 2).findViewById(R.id.rl_refuser).performClick();
        waitForRows(list, 2);
        assertEquals(1, server.count("PUT", "groups/3/users/12/join"));
        assertEquals(1, server.count("DELETE", "groups/13/joins/3"));
        assertEquals(0, group.getNbPending());
        assertEquals(2, group.getNbSubscribers());
        assertTrue(PreferenceManager.isUpdateGroupInfo(activity));
    }

    @Test
    public void aMemberSeesTheRequestsWithoutAnsweringThem() throws Exception {
        ListView list = members(2, group(2));
        assertEquals("Administrateur", text(row(list, 0), R.id.desc_tv));
        assertEquals("En attente de validation", text(row(list, 1), R.id.desc_tv));
        assertEquals(View.GONE, row(list, 1).findViewById(R.id.rl_valider).getVisibility());
        assertEquals(View.GONE, row(list, 1).findViewById(R.id.rl_refuser).getVisibility());
    }
}
