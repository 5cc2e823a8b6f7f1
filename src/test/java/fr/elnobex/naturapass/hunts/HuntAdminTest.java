/*
 * Takes the admin of hunt 11 through naming and banning members, its settings and notifications,
 * and deleting or closing it. Hunt and admin replies are seeded on top of the shared ones. manage
 * opens the admins or the banned list from the members screen and waits for its two members, and
 * check toggles one member's box by name. Each test ends by counting the requests the stub server
 * received for the action.
 */
package fr.elnobex.naturapass.hunts;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.database.HuntDB;
import fr.elnobex.naturapass.fragments.chasses.AgendaNotificationFragment;
import fr.elnobex.naturapass.fragments.chasses.ChasseAdminBannirManagement;
import fr.elnobex.naturapass.fragments.chasses.ChasseCommonSettings;
import fr.elnobex.naturapass.fragments.chasses.ChasseMembersManagement;
import fr.elnobex.naturapass.fragments.chasses.ChasseSettings;
import fr.elnobex.naturapass.fragments.chasses.ChassseInfoFragment;
import fr.elnobex.naturapass.fragments.groups.GroupCommonSettingEmail;
import fr.elnobex.naturapass.testing.Waits;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The admin of a hunt names admins, bans, sets its notifications and deletes it. */
@RunWith(RobolectricTestRunner.class)
public class HuntAdminTest extends HuntTest {

    @Before
    public void adminSeeds() throws Exception {
        // JUnit runs a superclass's @Before methods before a subclass's, so these seeds are added
        // after the base class's own.
        server.seedJson("hunts/hunt.json");
        server.seedJson("hunts/admin.json");
    }

    /** The admins (true) or the banned (false) of hunt 11, from its members screen. */
    private void manage(boolean admins) {
        enter("Battue du Grand Bois");
        tap(R.id.btn_chasse_member);
        waitFor(ChasseMembersManagement.class);
        tap(admins ? R.id.admin_layout : R.id.bannir_layout);
        waitFor(ChasseAdminBannirManagement.class);
        // Both lists show the same two members, so two names is the sign that either list has
        // loaded.
        Waits.until("the members", () -> texts(R.id.user_name_tv).size() == 2, 10000);
    }

    private void check(String name) {
        row(R.id.user_name_tv, name).findViewById(R.id.check_box).performClick();
    }

    @Test
    public void anAdminNamesAnotherAdminButCannotLeaveTheHuntWithoutOne() {
        manage(true);

        // The first member is the only admin, and unchecking them would leave the hunt with none,
        // so the app refuses and sends nothing.
        check("Jean Martin");
        tap(R.id.btn_suivant);
        String refusal = activity.getString(R.string.cannot_delete_unique_admin);
        Waits.until("the refusal", () -> refusal.equals(lastAlert()), 10000);
        assertEquals(0, server.count("PUT", "lounges/11/subscribers/"));

        // Checking the first member again and then the other gives two admins, which sends one PUT
        // naming subscriber 8.
        check("Jean Martin");
        check("Anne Leroy");
        tap(R.id.btn_suivant);
        waitFor(ChasseMembersManagement.class);
        assertEquals(1, server.count("PUT", "lounges/11/subscribers/8/admin"));
    }

    @Test
    public void anAdminBansAParticipant() {
        manage(false);

        // Banning the checked member sends one DELETE of a join, counted below.
        check("Anne Leroy");
        tap(R.id.btn_suivant);
        waitFor(ChasseMembersManagement.class);

        assertEquals(1, server.count("DELETE", "lounges/8/joins/11"));
    }

    @Test
    public void theHuntsSettingsShowItsInfoAndChangeItsNotifications() {
        enter("Battue du Grand Bois");
        tap(R.id.btn_inside_chasse_setting);
        waitFor(ChasseSettings.class);
        tap(R.id.info_layout);
        ChassseInfoFragment info = waitFor(ChassseInfoFragment.class);
        assertEquals("Battue du Grand Bois", ((TextView) info.getView().findViewById(R.id.user_name_tv)).getText().toString());

        activity.onBackPressed();
        waitFor(ChasseSettings.class);
        tap(R.id.notification_layout);
        TextView mobile = waitFor(AgendaNotificationFragment.class).getView().findViewById(R.id.mobile_value);
        // The seeded settings start with mobile notifications off.
        Waits.until("the settings", () -> "Désactivées".equals(mobile.getText().toString()), 10000);

        // Position 1 of the choice dialog's list is the option after which the label reads
        // Activées; picking it sends one PUT of the setting for hunt 11.
        tap(R.id.select_mobile_value);
        ((android.support.v7.app.AlertDialog) ShadowAlertDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        Waits.until("the new setting", () -> "Activées".equals(mobile.getText().toString()), 10000);
        assertEquals(1, server.count("PUT", "v1/users/lounge.publication.new/notifications/1/wanteds/11/object"));
    }

    @Test
    public void theSettingsTabOfTheHuntsLeadsToTheNotificationSettings() {
        tap(R.id.btn_chasse_setting);
        ChasseCommonSettings settings = waitFor(ChasseCommonSettings.class);

        // The first child of the email row holds its label.
        assertEquals(activity.getString(R.string.pub_setting_email),
                ((TextView) ((ViewGroup) settings.getView().findViewById(R.id.email_layout)).getChildAt(0)).getText().toString());
        tap(R.id.email_layout);
        waitFor(GroupCommonSettingEmail.class);
    }

    @Test
    public void anAdminDeletesAHuntFromMyHunts() {
        shownRow(R.id.chassename_tv, "Battue du Grand Bois").findViewById(R.id.rl_setting_button).performClick();
        // The row's setting button opens a popup, and the latest popup Robolectric recorded holds
        // the delete entry.
        PopupWindow popup = shadowOf(context).getLatestPopupWindow();
        // Delete is tapped, and the dialog's positive button confirms it before any request.
        popup.getContentView().findViewById(R.id.rl_supprimer).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Of the two hunts listed, only the other one remains.
        Waits.until("the hunt deleted", () -> texts(R.id.chassename_tv).size() == 1, 10000);

        assertEquals(1, server.count("DELETE", "lounges/11"));
        assertEquals(Arrays.asList("Chevreuil au Val"), texts(R.id.chassename_tv));
    }

    @Test
    public void anAdminClosesAHuntFromItsInfoAndItIsNoLongerKept() {
        // Waiting until hunt 11 is stored first means the null check at the end proves the close
        // removed it, not that it was never kept.
        Waits.until("my hunts kept", () -> HuntDB.getInstance().get(11) != null, 10000);
        enter("Battue du Grand Bois");
        tap(R.id.btn_inside_chasse_setting);
        waitFor(ChasseSettings.class);
        tap(R.id.info_layout);
        waitFor(ChassseInfoFragment.class);

        // Closing asks for confirmation too; the dialog's positive button sends the DELETE counted
        // below.
        tap(R.id.close_group_layout);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Waits.until("the hunt no longer kept", () -> HuntDB.getInstance().get(11) == null, 10000);

        assertEquals(1, server.count("DELETE", "lounges/11"));
    }
}
