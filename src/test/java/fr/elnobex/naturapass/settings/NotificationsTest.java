/*
 * Robolectric tests that drive the notification and blacklist settings screens of MainActivity
 * against the stub HTTP server of the rule. Each test seeds the answers first, because the screens
 * fetch their settings as they open. It then opens a screen through the Screens helpers and waits
 * on a list adapter, a cached JSON file or a preference until the answer has been applied. Finally
 * it touches a switch or a row and checks the request sent, what was stored and what the widget
 * shows. openKind, openBlacklist, blacklistOpenedAgain and openEMailSettings hold the navigation
 * that several tests share.
 */
package fr.elnobex.naturapass.settings;

import static fr.elnobex.naturapass.settings.Screens.context;
import static fr.elnobex.naturapass.settings.Screens.cached;
import static fr.elnobex.naturapass.settings.Screens.click;
import static fr.elnobex.naturapass.settings.Screens.confirm;
import static fr.elnobex.naturapass.settings.Screens.idle;
import static fr.elnobex.naturapass.settings.Screens.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.kyleduo.switchbutton.SwitchButton;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.MainActivity;
import fr.elnobex.naturapass.common.PreferenceUtils;
import fr.elnobex.naturapass.fragments.mur.SettingBlacklistFragment;
import fr.elnobex.naturapass.fragments.mur.SettingEmailFragment;
import fr.elnobex.naturapass.fragments.mur.SettingFragment;
import fr.elnobex.naturapass.fragments.mur.SettingPublicationFragment;
import fr.elnobex.naturapass.fragments.parametres.ParamEmailFragment;
import fr.elnobex.naturapass.fragments.parametres.ParamPhoneFragment;
import fr.elnobex.naturapass.fragments.parametres.ParamPublicationFragment;
import fr.elnobex.naturapass.testing.StubServerRule;
import fr.elnobex.naturapass.testing.Waits;

import java.util.concurrent.ThreadPoolExecutor;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Notifications by e-mail and on the phone, kind by kind (groups, hunts...); the blacklist. */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {

    /**
     * Each test gets its own stub server, so seeds made in one test are not seen by another.
     */
    @Rule
    public StubServerRule stub = new StubServerRule();

    /**
     * The first %s is the key of the array ("emails" or "notifications"), the next two are the ids
     * of the two rows of type 101. With "emails", 4, 5 it gives rows 4 (wanted 1), 5 (wanted 0)
     * and 9 (type 102). The group screens are expected to list only the first two.
     */
    private static final String BY_KIND = "{\"%s\": ["
            + "{\"id\": %s, \"label\": \"Nouvelle publication dans le groupe Les Bécasses\", \"wanted\": 1, \"type\": 101},"
            + "{\"id\": %s, \"label\": \"Nouveau message dans le groupe Les Bécasses\", \"wanted\": 0, \"type\": 101},"
            + "{\"id\": 9, \"label\": \"Invitation à une chasse\", \"wanted\": 1, \"type\": 102}]}";

    /**
     * A null convertView makes the adapter build a new view from its current data. A switch's
     * state read from it therefore shows the adapter's data, not a view kept from before.
     */
    private static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    /** A tab of notifications, once it kept the server's settings, then the row of one kind. */
    private static ListView openKind(int tab, String cacheFile, int kind, Class<? extends Fragment> screen) {
        // The tab must store the server's answer in cacheFile before the kind is clicked, so the
        // kind screen is opened only once that settings file holds something.
        MainActivity activity = Screens.openSettings();
        click(activity, tab);
        Waits.until("the settings by kind", () -> cached(cacheFile).length() > 0, 5000);
        click(activity, kind);
        shown(activity, screen);
        return activity.findViewById(R.id.lst_setting);
    }

    @Test
    public void eMailNotificationsOfTheGroupsAreShownAndOneIsTurnedOff() throws Exception {
        // Row 0 is id 4 with wanted 1, so turning it off is expected as PUT
        // v1/users/4/emails/0/wanted. The path carries the id and the new value.
        stub.server().seed("GET", "v2/user/profile/email/parametersbygroup", 200, String.format(BY_KIND, "emails", 4, 5));
        stub.server().seed("PUT", "v1/users/4/emails/0/wanted", 200, "{\"success\": true}");
        ListView list = openKind(R.id.btn_param_email, "email_setting_value", R.id.noti_groupe_layout, ParamEmailFragment.class);
        assertEquals(2, list.getAdapter().getCount());
        View first = row(list, 0);
        assertEquals("Nouvelle publication dans le groupe Les Bécasses", ((TextView) first.findViewById(R.id.text)).getText().toString());
        SwitchButton wanted = first.findViewById(R.id.switch_btn);
        assertTrue(wanted.isChecked());
        assertFalse(((SwitchButton) row(list, 1).findViewById(R.id.switch_btn)).isChecked());

        wanted.performClick();
        Waits.until("the change sent", () -> stub.server().count("PUT", "v1/users/4/emails/0/wanted") == 1, 5000);
        // After the request, entry 0 of the cached "emails" array must hold wanted 0, so the
        // change is also kept on the device.
        Waits.until("the change kept", () -> cached("email_setting_value").optJSONArray("emails").optJSONObject(0).optInt("wanted") == 0, 5000);
    }

    @Test
    public void aPhoneNotificationTheServerRefusesShowsItsMessageAndStaysAsItWas() throws Exception {
        // The ids here are strings, and replace turns both rows of type 101 into type 103, which
        // the discussion screen lists. Row 1 is "group.message" with wanted 0, so touching it asks
        // for wanted 1.
        stub.server().seed("GET", "v2/user/profile/notification/parametersbygroup", 200,
                String.format(BY_KIND, "notifications", "\"group.publication\"", "\"group.message\"").replace("101", "103"));
        // The refusal is a 400 whose body is plain text rather than JSON.
        stub.server().seed("PUT", "v1/users/group.message/notifications/1/wanted", 400, "Paramètre inconnu");
        ListView list = openKind(R.id.btn_param_smartphones, "phone_setting", R.id.noti_discussion_layout, ParamPhoneFragment.class);
        ((SwitchButton) row(list, 1).findViewById(R.id.switch_btn)).performClick();

        // The toast shows the body of the refusal as is.
        Waits.until("the refusal", () -> "Paramètre inconnu".equals(ShadowToast.getTextOfLatestToast()), 5000);
        // The row is built again, so this reads the adapter's data: the switch went back to off,
        // and the cache at the next line still holds 0.
        assertFalse(((SwitchButton) row(list, 1).findViewById(R.id.switch_btn)).isChecked());
        assertEquals(0, cached("phone_setting").getJSONArray("notifications").getJSONObject(1).getInt("wanted"));
    }

    @Test
    public void theBlacklistShowsTheLockedPeopleAndOneIsTakenOff() throws Exception {
        stub.server().seed("GET", "v2/user/lock", 200, "{\"locked\": ["
                + "{\"id\": 21, \"fullname\": \"Paul Martin\", \"usertag\": \"paul\"},"
                + "{\"id\": 22, \"fullname\": \"Luc Bernard\", \"usertag\": \"luc\"}]}");
        stub.server().seed("DELETE", "v2/users/21/lock", 200, "{}");
        ListView list = openBlacklist(Screens.openSettings());
        Waits.until("the locked people", () -> list.getAdapter().getCount() == 2, 5000);
        // The locked ids are kept as one string of bracketed ids in list order: 21 and 22 give
        // "[21][22]".
        assertEquals("[21][22]", PreferenceUtils.getString("cache_blacklist_id", "", context()));

        // Row 0 is Paul (id 21), and confirm answers the dialog that asks before DELETE
        // v2/users/21/lock.
        row(list, 0).findViewById(R.id.rl_delete).performClick();
        confirm();
        Waits.until("Paul taken off", () -> list.getAdapter().getCount() == 1, 5000);
        assertEquals("Luc Bernard", ((TextView) row(list, 0).findViewById(R.id.title)).getText().toString());
        // Only Luc's id is left in the string once Paul's removal has been applied.
        assertEquals("[22]", PreferenceUtils.getString("cache_blacklist_id", "", context()));
    }

    @Test
    public void someoneUnblockedOnTheWebSiteIsNoLongerHeldAsBlocked() throws Exception {
        // An empty "locked" array on the second load empties both the list and the stored ids, so
        // the earlier [21] is not kept.
        assertEquals(0, blacklistOpenedAgain(200, "{\"locked\": []}").getAdapter().getCount());
        assertEquals("", PreferenceUtils.getString("cache_blacklist_id", "", context()));
    }

    @Test
    public void theBlacklistTheServerFailsToGiveKeepsTheLockedPeopleShown() throws Exception {
        // A 500 with an empty body on the second load leaves Paul from the first load on screen.
        ListView list = blacklistOpenedAgain(500, "");
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Paul Martin", ((TextView) row(list, 0).findViewById(R.id.title)).getText().toString());
    }

    /** The blacklist opened with Paul locked, then opened again once the server answers so. */
    private ListView blacklistOpenedAgain(int status, String answer) {
        // First load: Paul locked, waited for until the list shows him.
        stub.server().seed("GET", "v2/user/lock", 200, "{\"locked\": [{\"id\": 21, \"fullname\": \"Paul Martin\", \"usertag\": \"paul\"}]}");
        MainActivity activity = Screens.openSettings();
        ListView list = openBlacklist(activity);
        Waits.until("Paul locked", () -> list.getAdapter().getCount() == 1, 5000);
        // Leaving the blacklist means the next openBlacklist builds the screen again and sends a
        // second GET.
        activity.onBackPressed();
        idle();

        // The new seed must be in place before the second open, whose GET is expected to get this
        // status and answer.
        stub.server().seed("GET", "v2/user/lock", status, answer);
        ListView shownAgain = openBlacklist(activity);
        // Two GETs alone could be counted before the answer is handled. Waiting for the AsyncTask
        // pool and the main looper to be idle lets the answer reach the list before the caller
        // reads it.
        Waits.until("the list again", () -> stub.server().count("GET", "v2/user/lock") == 2
                && ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() == 0 && shadowOf(Looper.getMainLooper()).isIdle(), 5000);
        return shownAgain;
    }

    /** The wall's settings, from the settings' menu, then its blacklist. */
    private static ListView openBlacklist(MainActivity activity) {
        // The wall's settings are opened from the settings' menu; item 1 of their list is the
        // blacklist.
        click(activity, R.id.btn_param_mur);
        shown(activity, ParamPublicationFragment.class);
        ((ListView) activity.findViewById(R.id.lst_setting)).performItemClick(null, 1, 1);
        // idle runs the pending main-looper work, such as the fragment change, before the screen
        // is checked.
        idle();
        shown(activity, SettingBlacklistFragment.class);
        return activity.findViewById(R.id.lst_blacklist);
    }

    @Test
    public void whetherFriendsSeeOnesPublicationsIsReadFromTheServerAndChanged() throws Exception {
        // The friends setting is fetched when the settings open. The PUT answer is an empty
        // object.
        stub.server().seed("GET", "v2/user/parameters/friends", 200, "{\"friend\": true}");
        stub.server().seed("PUT", "v2/user/parameters/friends", 200, "{}");
        MainActivity activity = Screens.openSettings();
        // The default is false, so the wait passes only once true has been stored from the
        // server's answer.
        Waits.until("the setting read", () -> PreferenceUtils.getBoolean(PreferenceUtils.ST_PUB_VISIBLE_FRIEND, false, context()), 5000);
        click(activity, R.id.btn_param_mur);
        ListView menu = activity.findViewById(R.id.lst_setting);
        // Item 0 of the wall's settings menu opens the publications' visibility screen.
        menu.performItemClick(null, 0, 0);
        idle();
        shown(activity, SettingPublicationFragment.class);
        SwitchButton visible = activity.findViewById(R.id.switch_btn);
        assertTrue(visible.isChecked());

        visible.performClick();
        // The default is true here, so the wait passes only once false has actually been stored.
        Waits.until("the change kept", () -> !PreferenceUtils.getBoolean(PreferenceUtils.ST_PUB_VISIBLE_FRIEND, true, context()), 5000);
        assertFalse(new JSONObject(stub.server().last("PUT", "v2/user/parameters/friends").body).getBoolean("friend"));
    }

    @Test
    public void anEMailNotificationTheServerRefusesIsSentOnceAndStaysAsItWas() throws Exception {
        // This list is read from v2/user/profile/email/parameters, not the by-group path. Its one
        // row (id 6, wanted 0) is turned on, so the PUT path ends in 1/wanted.
        stub.server().seed("GET", "v2/user/profile/email/parameters", 200, "{\"emails\": [{\"id\": 6, \"label\": \"Résumé de la semaine\", \"wanted\": 0}]}");
        stub.server().seed("PUT", "v1/users/6/emails/1/wanted", 400, "Paramètre inconnu");
        ListView list = openEMailSettings();
        Waits.until("the server's settings", () -> list.getAdapter().getCount() == 1, 5000);
        ((SwitchButton) row(list, 0).findViewById(R.id.switch_btn)).performClick();

        Waits.until("the refusal", () -> "Paramètre inconnu".equals(ShadowToast.getTextOfLatestToast()), 5000);
        // Waiting for the pool and the looper to be idle lets any further request be sent before
        // the count below is taken.
        Waits.until("the requests done", () -> ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() == 0
                && shadowOf(Looper.getMainLooper()).isIdle(), 5000);
        assertEquals(1, stub.server().count("PUT", "v1/users/6/emails/"));
        assertFalse(((SwitchButton) row(list, 0).findViewById(R.id.switch_btn)).isChecked());
    }

    @Test
    public void theWallsSettingsTabShowsTheAppsEMailNotificationsAndSendsAChange() throws Exception {
        // Two rows: id 1 on and id 6 off. Row 1 is the one turned on.
        stub.server().seed("GET", "v2/user/profile/email/parameters", 200, "{\"emails\": ["
                + "{\"id\": 1, \"label\": \"Nouvelle demande d'ami\", \"wanted\": 1}, {\"id\": 6, \"label\": \"Résumé de la semaine\", \"wanted\": 0}]}");
        stub.server().seed("PUT", "v1/users/6/emails/1/wanted", 200, "{\"success\": true}");
        ListView list = openEMailSettings();
        Waits.until("the server's settings", () -> list.getAdapter().getCount() == 2, 5000);
        assertEquals("Résumé de la semaine", ((TextView) row(list, 1).findViewById(R.id.text)).getText().toString());

        ((SwitchButton) row(list, 1).findViewById(R.id.switch_btn)).performClick();
        // Entry 1 of the cached "emails" array must go to 1. This screen keeps its values in the
        // same email_setting_value file as the tab by group.
        Waits.until("the change kept", () -> cached("email_setting_value").optJSONArray("emails").optJSONObject(1).optInt("wanted") == 1, 5000);
        assertEquals(1, stub.server().count("PUT", "v1/users/6/emails/1/wanted"));
    }

    /** The wall's settings tab, its e-mail notifications. */
    private ListView openEMailSettings() {
        // This path starts from the wall itself, not from the settings' menu: its settings button,
        // then item 1 of that list.
        MainActivity activity = Screens.open(MainActivity.MENU_MUR);
        click(activity, R.id.btn_setting);
        shown(activity, SettingFragment.class);
        ((ListView) activity.findViewById(R.id.lst_setting)).performItemClick(null, 1, 1);
        idle();
        shown(activity, SettingEmailFragment.class);
        return activity.findViewById(R.id.lst_email_setting);
    }
}
