/*
 * Robolectric tests of a group's notification settings, bans, leaving and deletion, using the stub
 * server and group screens of GroupScreens. Tests open a group from my groups by name and go
 * through its settings or row buttons. They answer a dialog or act on a list, then check request
 * counts and what my groups or the local group table hold afterwards. choose() picks an item in
 * the latest list dialog, which both notification settings use.
 */
package fr.elnobex.naturapass.groups;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.support.v7.app.AlertDialog;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.database.GroupDB;
import fr.elnobex.naturapass.fragments.groups.GroupAdminBannirManagement;
import fr.elnobex.naturapass.fragments.groups.GroupInfoFragment;
import fr.elnobex.naturapass.fragments.groups.GroupMurFragment;
import fr.elnobex.naturapass.fragments.groups.GroupNotificationFragment;
import fr.elnobex.naturapass.fragments.groups.GroupSettings;
import fr.elnobex.naturapass.testing.Waits;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** A group's e-mail and phone notification settings, banning members, deleting or leaving a group. */
@RunWith(RobolectricTestRunner.class)
public class GroupAdminTest extends GroupScreens {

    /** That choice of the list the screen shows. */
    private static void choose(int item) {
        // Takes the latest dialog shown, so it must be called right after the click that opens the
        // list.
        ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // The row view is built from the adapter, so the click carries a real item view, as a user
        // tap would.
        choices.performItemClick(choices.getAdapter().getView(item, null, choices), item, item);
        idle();
    }

    @Test
    public void theGroupsEmailAndPhoneNotificationsAreChanged() throws Exception {
        // Group data from a JSON fixture, with e-mails set to once a day, as the wait below
        // expects.
        server.seedJson("groups/group.json");
        server.seed("PUT", "groups/5/subscribers/1/mailable", 200, "{\"success\":true}");
        // The phone setting is a PUT on the user, whatever the id; the check further down counts
        // requests under v1/users/ and expects exactly one.
        server.seed("PUT", "v1/users/*", 200, "{\"success\":true}");
        myGroup("Chevreuils").findViewById(R.id.enter_group_layout).performClick();
        shown(GroupMurFragment.class);
        click(activity, R.id.btn_inside_group_setting);
        shown(GroupSettings.class);
        click(activity, R.id.notification_layout);
        shown(GroupNotificationFragment.class);
        Waits.until("the group's settings", () -> "Chaque jour".equals(((TextView) view(activity, R.id.email_value)).getText().toString()), 10000);

        click(activity, R.id.select_email_value);
        // the server's two choices, none left over from the app's own three
        assertEquals(2, ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter().getCount());
        // Item 0 is Jamais for e-mails and Désactivées for the phone, as the waits check.
        choose(0);
        Waits.until("the e-mails set", () -> "Jamais".equals(((TextView) view(activity, R.id.email_value)).getText().toString()), 10000);
        assertEquals(1, server.count("PUT", "groups/5/subscribers/1/mailable"));

        click(activity, R.id.select_mobile_value);
        choose(0);
        Waits.until("the phone set", () -> "Désactivées".equals(((TextView) view(activity, R.id.mobile_value)).getText().toString()), 10000);
        assertEquals(1, server.count("PUT", "v1/users/"));
    }

    @Test
    public void aMemberLeavesTheGroup() {
        // The path seeded for leaving Chevreuils, counted once below.
        server.seed("DELETE", "groups/7/joinnews/5", 200, "{}");
        myGroup("Chevreuils").findViewById(R.id.leave_group_layout).performClick();
        idle();
        // Confirming the alert leaves the group, so my groups keeps only Battue du Jura.
        assertEquals("Voulez-vous vraiment quitter Chevreuils ?", answerAlert());
        waitForRows(myGroups(), 1);
        assertEquals(1, server.count("DELETE", "groups/7/joinnews/5"));
        assertEquals("Battue du Jura", text(row(myGroups(), 0), R.id.user_name_tv));
    }

    @Test
    public void anAdminBansOneMemberAndLiftsTheBanOfAnother() {
        server.seed("GET", "v2/groups/9/publications", 200, "{\"publications\":[]}");
        // Three subscribers: 7 with access 3, and Paul 12 and Luc 13 with access 2. The ban list
        // shows all three, with Paul in row 1.
        server.seed("GET", "groups/9/subscribers", 200, "{\"subscribers\":["
                + "{\"user\":{\"id\":\"7\",\"fullname\":\"Jean Dupont\"},\"access\":3},"
                + "{\"user\":{\"id\":\"12\",\"fullname\":\"Paul Martin\"},\"access\":2},"
                + "{\"user\":{\"id\":\"13\",\"fullname\":\"Luc Morel\"},\"access\":2}]}");
        // Any group delete answers 200, so the count of deletes under groups/ below would also
        // catch a stray ban.
        server.seed("DELETE", "groups/*", 200, "{}");
        myGroup("Battue du Jura").findViewById(R.id.enter_group_layout).performClick();
        shown(GroupMurFragment.class);
        loaded();
        click(activity, R.id.btn_inside_group_setting);
        shown(GroupSettings.class);
        click(activity, R.id.bannir_layout);
        shown(GroupAdminBannirManagement.class);
        assertEquals("Membres bannis du groupe", ((TextView) view(activity, R.id.etape_title_tv)).getText().toString());
        ListView list = view(activity, R.id.friends_listview);
        waitForRows(list, 3);
        assertEquals("Paul Martin", text(row(list, 1), R.id.user_name_tv));

        // Paul's box is clicked once and Luc's twice, so only Paul ends selected.
        row(list, 1).findViewById(R.id.check_box).performClick();
        row(list, 2).findViewById(R.id.check_box).performClick();
        row(list, 2).findViewById(R.id.check_box).performClick();
        assertTrue(row(list, 1).findViewById(R.id.check_box).isSelected());
        assertFalse(row(list, 2).findViewById(R.id.check_box).isSelected());
        click(activity, R.id.btn_suivant);
        shown(GroupSettings.class);
        // Validation bans Paul alone: one delete of his join to group 9, and no other delete under
        // groups/.
        assertEquals(1, server.count("DELETE", "groups/12/joins/9"));
        assertEquals(1, server.count("DELETE", "groups/"));
    }

    @Test
    public void anAdminDeletesTheGroupFromMyGroups() {
        server.seed("DELETE", "groups/9", 200, "{}");
        // The row's settings button opens a popup whose delete item asks for confirmation.
        myGroup("Battue du Jura").findViewById(R.id.rl_setting_button).performClick();
        PopupWindow popup = shadowOf(activity.getApplication()).getLatestPopupWindow();
        popup.getContentView().findViewById(R.id.rl_supprimer).performClick();
        idle();
        assertEquals("Voulez-vous vraiment supprimer Battue du Jura ?", answerAlert());
        // After confirming, my groups keeps Chevreuils alone.
        waitForRows(myGroups(), 1);
        assertEquals(1, server.count("DELETE", "groups/9"));
        assertEquals("Chevreuils", text(row(myGroups(), 0), R.id.user_name_tv));
    }

    @Test
    public void anAdminDeletesTheGroupFromItsInfoAndItIsNoLongerKept() {
        server.seed("GET", "v2/groups/9/publications", 200, "{\"publications\":[]}");
        server.seed("DELETE", "groups/9", 200, "{}");
        myGroup("Battue du Jura").findViewById(R.id.enter_group_layout).performClick();
        shown(GroupMurFragment.class);
        loaded();
        // the group as the local tables hold it once synchronised
        GroupDB.getInstance().add(current(activity).getArguments().getParcelable("groupObject"));
        click(activity, R.id.btn_inside_group_setting);
        shown(GroupSettings.class);
        click(activity, R.id.info_layout);
        shown(GroupInfoFragment.class);

        // Closing from the info screen asks for confirmation, deletes the group on the server and
        // removes it locally, so GroupDB no longer returns group 9.
        click(activity, R.id.close_group_layout);
        assertEquals("Voulez-vous vraiment supprimer Battue du Jura ?", answerAlert());
        shown(GroupSettings.class);
        assertEquals(1, server.count("DELETE", "groups/9"));
        assertNull(GroupDB.getInstance().get(9));
    }
}
