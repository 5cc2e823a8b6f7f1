/*
 * These tests drive the hunt form from a signed-in MainActivity built by Screens, with their own
 * StubServerRule seeded from huntcreate/create.json before each test. The form and its searches
 * post delayed work, so the main looper is advanced by hand through wait and idle, and Waits.until
 * polls for requests, dialogs and toasts. A new hunt is checked by reading fields out of the
 * multipart body of POST v2/huntnews. An edited hunt is checked through the JSON body of PUT
 * lounges/42. Expected dates come from france(), which turns the local time picked in the dialogs
 * into Paris time.
 */
package fr.elnobex.naturapass.huntcreate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.MainActivity;
import fr.elnobex.naturapass.bean.AddressFavorite;
import fr.elnobex.naturapass.common.Utils;
import fr.elnobex.naturapass.database.AddressDB;
import fr.elnobex.naturapass.fragments.carte.CarteAdressFavoriteFragment;
import fr.elnobex.naturapass.fragments.chasses.EditChasseMainFragment;
import fr.elnobex.naturapass.fragments.chasses.MesChasseFragment;
import fr.elnobex.naturapass.fragments.chasses.creator.ComingAgendaAlertDialog;
import fr.elnobex.naturapass.fragments.chasses.creator.CreateChasseFragment;
import fr.elnobex.naturapass.fragments.chasses.creator.CreateChasseFragmentStep2;
import fr.elnobex.naturapass.fragments.chasses.creator.CreateChasseFragmentStep3;
import fr.elnobex.naturapass.fragments.chasses.creator.CreateChasseFragmentStep4;
import fr.elnobex.naturapass.fragments.groups.GroupAgendaFragment;
import fr.elnobex.naturapass.fragments.groups.GroupMurFragment;
import fr.elnobex.naturapass.fragments.groups.MesGroupFragment;
import fr.elnobex.naturapass.pulltorefresh.PullToRefreshListView;
import fr.elnobex.naturapass.testing.StubServerRule;
import fr.elnobex.naturapass.testing.Waits;

import java.time.Duration;
import java.util.Calendar;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.server.StubServer;

/**
 * A hunt's form (CreateChasseFragment), as the dashboard's shortcut opens it: a new hunt sent with
 * its name, date, guests, place, rights and access, then in my hunts; a hunt from a group's agenda
 * with the group's members and categories; an existing hunt changed from its edit screen; the
 * checks before sending; the big map.
 */
@RunWith(RobolectricTestRunner.class)
public class CreateHuntTest {

    /**
     * The rule supplies a stub server for each test, and seed() reads that server from it before
     * signing in.
     */
    @Rule
    public StubServerRule stub = new StubServerRule();

    private StubServer server;
    private MainActivity main;
    private View form;

    @Before
    public void seed() throws Exception {
        server = stub.server();
        server.seedJson("huntcreate/create.json");
        // Signing in follows the seeding, so the main screen's first requests already find
        // create.json's answers.
        main = Screens.signedIn();
    }

    /** The form, as the dashboard's shortcut opens it over my hunts; it opens its parts one after the other (60, 100, 100 and 500 ms). */
    private void openForm() {
        // The header opens the shortcuts, and start_live opens the form over my hunts.
        main.findViewById(R.id.shortcut_header_rl).performClick();
        main.findViewById(R.id.shortcut_start_live).performClick();
        form = Screens.waitFor(main, CreateChasseFragment.class).getView();
        // One second covers the form's delays, which add up to 60 + 100 + 100 + 500 = 760 ms.
        wait(1000);
    }

    private static void wait(int ms) {
        // This advances the main looper's clock by ms, running every task that falls due within
        // it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Typing pauses a second before the search starts (a real half second and the handler's second). */
    private static void type(EditText field, String text) throws InterruptedException {
        field.setText(text);
        // 600 ms of real time clears the half second with some margin, then wait runs the
        // handler's second.
        Thread.sleep(600);
        wait(1000);
    }

    private static void pickSuggestion(String text) {
        AtomicReference<PopupWindow> popup = new AtomicReference<>();
        // The latest popup window is polled for up to eight seconds until it is showing and holds
        // the text.
        Waits.until("the suggestions", () -> {
            popup.set(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow());
            return popup.get() != null && popup.get().isShowing() && Screens.find(popup.get().getContentView(), text) != null;
        }, 8000);
        // The matching text view sits two levels under the ListView, inside its row.
        ListView list = (ListView) Screens.withText(popup.get().getContentView(), text).getParent().getParent();
        View row = Screens.row(list, text);
        // The click passes the row's child index, as a tap on that visible row would.
        list.performItemClick(row, list.indexOfChild(row), 0);
    }

    private void pickDate(int field, Calendar day, int hour, int minute) {
        form.findViewById(field).performClick();
        // The date dialog is filled and confirmed, and idle lets the time dialog that follows it
        // open before that one is read as the latest.
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(hour, minute);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Calendar inDays(int days) {
        // This keeps the current time of day; pickDate uses only its year, month and day.
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, days);
        return day;
    }

    private String text(int id) {
        return ((TextView) form.findViewById(id)).getText().toString();
    }

    private void send() {
        form.findViewById(R.id.button_envoyer).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** One field of the multipart form the hunt was sent in. */
    private String sent(String name) {
        // The last POST to v2/huntnews holds the form's parts, and the assertion names the field
        // when its part is missing.
        String body = server.last("POST", "v2/huntnews").body;
        int start = body.indexOf("name=\"" + name + "\"");
        assertTrue(name + " not sent", start >= 0);
        // The part's headers end at the first blank line, and + 4 skips its "\r\n\r\n". The value
        // runs to the next CRLF, so only the value's first line is returned.
        start = body.indexOf("\r\n\r\n", start) + 4;
        return body.substring(start, body.indexOf("\r\n", start));
    }

    @Test
    public void aNewHuntReachesTheServerAsTheFormBuiltItAndLeadsToMyHunts() throws Exception {
        openForm();
        ((EditText) form.findViewById(R.id.chasse_name_tv)).setText("Battue du lundi");
        Calendar tomorrow = inDays(1);
        // Start and end fall on the same day, from 8:00 to 18:30.
        pickDate(R.id.date_debut_layout, tomorrow, 8, 0);
        pickDate(R.id.date_fin_layout, tomorrow, 18, 30);

        form.findViewById(R.id.rl_inviter_top).performClick();
        type(form.findViewById(R.id.et_search), "Dupont");
        pickSuggestion("Pierre Dupont");
        // Picking the one suggestion counts one guest.
        assertEquals("1 personne(s) invitée(s)", text(R.id.tv_chasse_inviter_value));

        form.findViewById(R.id.rl_address_top).performClick();
        type(form.findViewById(R.id.et_search_address), "Chamb");
        pickSuggestion("Chambord, France");
        wait(100);
        // The place's map is the groupMapFragment inside the fragment now shown.
        GoogleMap map = map((SupportMapFragment) Screens.shown(main).getChildFragmentManager().findFragmentById(R.id.groupMapFragment));
        // The camera must move to the place picked, and the test compares its latitude with 47.616
        // exactly.
        Waits.until("the place on the map", () -> map.getCameraPosition().target.latitude == 47.616, 5000);
        assertEquals("Chambord, France", text(R.id.tv_chasse_address_value));

        form.findViewById(R.id.rl_right_top).performClick();
        // Ticking publier_admin gives the mixed rights value checked below, and the private access
        // is sent as "0".
        form.findViewById(R.id.check_publier_admin).performClick();
        form.findViewById(R.id.rl_access_top).performClick();
        form.findViewById(R.id.rl_access_private).performClick();
        assertEquals(main.getString(R.string.agenda_righ_value_mix), text(R.id.tv_right_value));
        send();

        // A successful send opens ComingAgendaAlertDialog, and the fields are read only once it
        // shows.
        Waits.until("the upcoming hunt's dialog", () -> ShadowDialog.getLatestDialog() instanceof ComingAgendaAlertDialog, 8000);
        assertEquals("Battue du lundi", sent("lounge[name]"));
        assertEquals(france(tomorrow, 8, 0), sent("lounge[meetingDate]"));
        assertEquals(france(tomorrow, 18, 30), sent("lounge[endDate]"));
        assertEquals("47.616", sent("lounge[meetingAddress][latitude]"));
        assertEquals("1.517", sent("lounge[meetingAddress][longitude]"));
        assertEquals("0", sent("lounge[access]"));
        assertEquals("0", sent("lounge[allow_add]"));
        assertEquals("1", sent("lounge[allow_show]"));
        assertEquals("5", sent("lounge[invitePersons]"));

        // My hunts are seeded before the dialog's button opens them, so they list the new hunt.
        server.seed("GET", "lounges/owning", 200, "{\"lounges\":[{\"id\":42,\"name\":\"Battue du lundi\",\"connected\":{\"access\":3}}]}");
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_monagenda).performClick();
        ListView hunts = ((PullToRefreshListView) Screens.waitFor(main, MesChasseFragment.class).getView().findViewById(R.id.listView)).getRefreshableView();
        Screens.made(hunts, "Battue du lundi");
        assertEquals(2, main.getSupportFragmentManager().getBackStackEntryCount()); // the hunts the shortcut put under the form
    }

    /** The date and time in Paris of that local time (the server's dates are Paris times; the day may differ). */
    private static String france(Calendar day, int hour, int minute) {
        // The calendar is cloned so the caller's day is not changed.
        Calendar local = (Calendar) day.clone();
        local.set(Calendar.HOUR_OF_DAY, hour);
        local.set(Calendar.MINUTE, minute);
        Calendar paris = Calendar.getInstance(java.util.TimeZone.getTimeZone("Europe/Paris"));
        // The same instant is read in the Europe/Paris zone and formatted as dd-MM-yyyy HH:mm. For
        // example, 08:00 in a zone one hour behind Paris gives 09:00.
        paris.setTimeInMillis(local.getTimeInMillis());
        return String.format("%1$td-%1$tm-%1$tY %1$tH:%1$tM", paris);
    }

    @Test
    public void anExistingHuntOpensWithItsValuesAndSendsTheChange() throws Exception {
        // The edit screen's info entry opens the same form, filled with the hunt's values.
        Screens.editHunt(main, server, "Battue du lundi").getView().findViewById(R.id.info_layout).performClick();
        form = Screens.waitFor(main, CreateChasseFragment.class).getView();
        wait(1000);
        // The place is filled in later than the other fields, so the test waits for a non-empty
        // address before reading.
        Waits.until("its place", () -> text(R.id.tv_chasse_address_value).length() > 0, 5000);

        assertEquals("Battue du lundi", text(R.id.chasse_name_tv));
        // In edit mode the send button takes the edit label.
        assertEquals(main.getString(R.string.chasse_edit_button_2), text(R.id.tv_envoyer));
        assertEquals(main.getString(R.string.public_str), text(R.id.tv_chasse_access_value));
        assertEquals(main.getString(R.string.agenda_righ_value_mix), text(R.id.tv_right_value));
        assertEquals("Chambord, France", text(R.id.tv_chasse_address_value));

        ((EditText) form.findViewById(R.id.chasse_name_tv)).setText("Battue du mardi");
        pickDate(R.id.date_debut_layout, inDays(2), 7, 30);
        send();

        // An edit returns to the edit screen and goes out as PUT lounges/42; no POST to
        // v2/huntnews is made.
        Screens.waitFor(main, EditChasseMainFragment.class);
        JSONObject lounge = new JSONObject(server.last("PUT", "lounges/42").body).getJSONObject("lounge");
        assertEquals("Battue du mardi", lounge.getString("name"));
        // The public access shown as public_str is sent as 2.
        assertEquals(2, lounge.getInt("access"));
        assertEquals("0", lounge.getString("allow_add"));
        assertEquals("0", lounge.getString("allow_show_chat"));
        assertEquals("Chambord", lounge.getJSONObject("meetingAddress").getString("address")); // the geocoder's locality
        assertEquals(0, server.count("POST", "v2/huntnews"));
    }

    @Test
    public void anInfoChangeKeepsTheHuntsDescription() throws Exception {
        Screens.editHunt(main, server, "Battue du lundi").getView().findViewById(R.id.info_layout).performClick();
        form = Screens.waitFor(main, CreateChasseFragment.class).getView();
        wait(1000);
        // Only the start date changes, so the description that the form never showed must still be
        // sent.
        pickDate(R.id.date_debut_layout, inDays(2), 7, 30);
        send();

        Waits.until("the change sent", () -> server.count("PUT", "lounges/42") > 0, 8000);
        JSONObject lounge = new JSONObject(server.last("PUT", "lounges/42").body).getJSONObject("lounge");
        assertEquals("Rendez-vous au pavillon", lounge.getString("description")); // in huntcreate/edit.json
    }

    @Test
    public void aFavouriteAddressPickedForThePlaceIsSent() throws Exception {
        // Fields are set directly on the entity; latitude and longitude are strings.
        AddressFavorite cabane = new AddressFavorite(); // kept by an earlier sync of my addresses
        cabane.id = 3;
        cabane.title = "Cabane";
        cabane.latitude = "45.25";
        cabane.longitude = "5.75";
        AddressDB.getInstance().add(cabane);
        Screens.editHunt(main, server, "Battue du lundi").getView().findViewById(R.id.geo_layout).performClick();
        // The path goes from the place step to the favourites list, and then back to the place
        // step once a favourite is picked.
        Screens.waitFor(main, CreateChasseFragmentStep3.class).getView().findViewById(R.id.layout_continue).performClick();
        Screens.waitFor(main, CreateChasseFragmentStep4.class).getView().findViewById(R.id.layout_address_favorite).performClick();
        ListView addresses = Screens.waitFor(main, CarteAdressFavoriteFragment.class).getView().findViewById(R.id.lst_address_favoris);
        Screens.made(addresses, "Cabane");
        // Position 0 is the only favourite, Cabane; a null view is enough for the list's item
        // listener.
        addresses.performItemClick(null, 0, 0);
        View place = Screens.waitFor(main, CreateChasseFragmentStep4.class).getView();
        // After the place step settles, continuing sends the PUT with the favourite's coordinates
        // as stored.
        wait(1000);
        place.findViewById(R.id.layout_continue).performClick();

        Waits.until("the change sent", () -> server.count("PUT", "lounges/42") > 0, 8000);
        JSONObject address = new JSONObject(server.last("PUT", "lounges/42").body).getJSONObject("lounge").getJSONObject("meetingAddress");
        assertEquals("45.25", address.getString("latitude"));
        assertEquals("5.75", address.getString("longitude"));
    }

    @Test
    public void anAccessChangedSendsTheHuntsDatesInParisTime() throws Exception {
        Screens.editHunt(main, server, "Battue du lundi").getView().findViewById(R.id.access_layout).performClick();
        // Picking public on the access step sends the change at once, with no further button.
        Screens.waitFor(main, CreateChasseFragmentStep2.class).getView().findViewById(R.id.public_layout).performClick();

        Waits.until("the change sent", () -> server.count("PUT", "lounges/42") > 0, 8000);
        JSONObject lounge = new JSONObject(server.last("PUT", "lounges/42").body).getJSONObject("lounge");
        // The expected strings are in Paris time, in the same dd-MM-yyyy HH:mm form that france()
        // builds.
        assertEquals("14-12-2026 07:30", lounge.getString("meetingDate")); // 2026-12-14T07:30:00+0100 in huntcreate/edit.json
        assertEquals("14-12-2026 18:00", lounge.getString("endDate"));
    }

    @Test
    public void aHuntFromAGroupsAgendaInvitesItsMembersAndTakesItsCategories() throws Exception {
        // The * makes this answer serve every query of my groups.
        server.seed("GET", "groups/owning*", 200, "{\"groups\":[{\"id\":7,\"name\":\"ACCA Nord\",\"nbSubscribers\":2,\"connected\":{\"access\":3}}]}");
        server.seed("GET", "groups/7/subscribers", 200, "{\"subscribers\":[{\"user\":{\"id\":\"5\",\"fullname\":\"Pierre Dupont\"}},"
                + "{\"user\":{\"id\":\"6\",\"fullname\":\"Paul Martin\"}}]}");
        // the categories the server answered as the main screen started (huntcreate/create.json)
        Waits.until("the categories kept", () -> Utils.loadCommonJsonFile(main, "new_tree").contains("Postes ACCA"), 10000);
        // the groups I run, which the form asks the cache sync for when it keeps none
        server.seed("PUT", "v2/user/sqliteex2", 200, "{\"sqlite\": {\"groups\": [\"INSERT INTO tb_group (c_id, c_user_id, c_name, c_access, c_admin, c_nb_member)"
                + " VALUES (7, 7, 'ACCA Nord', 2, 1, 2)\"]}}");
        Screens.menu(main, R.id.group_layout);
        ListView myGroups = ((PullToRefreshListView) Screens.waitFor(main, MesGroupFragment.class).getView().findViewById(R.id.listView)).getRefreshableView();
        Screens.made(myGroups, "ACCA Nord").findViewById(R.id.user_name_tv).performClick();
        Screens.waitFor(main, GroupMurFragment.class).getView().findViewById(R.id.btn_group_agenda).performClick();
        Screens.waitFor(main, GroupAgendaFragment.class).getView().findViewById(R.id.btn_add_new_chasse).performClick();
        form = Screens.waitFor(main, CreateChasseFragment.class).getView();
        wait(1000);
        Spinner groupsIRun = form.findViewById(R.id.spinner);
        Waits.until("the groups kept", () -> groupsIRun.getCount() == 2, 10000);
        pickDate(R.id.date_debut_layout, inDays(1), 8, 0);

        form.findViewById(R.id.rl_import_top).performClick();
        wait(100);
        // Selecting the group loads its categories into the tree below.
        groupsIRun.setSelection(1);
        wait(100);
        ViewGroup tree = form.findViewById(R.id.category);
        Waits.until("the categories", () -> Screens.find(tree, "Animaux") != null, 5000);
        assertEquals(null, Screens.find(tree, "Postes du voisin")); // kept for a group I do not run
        ((View) Screens.withText(tree, "Postes ACCA").getParent()).findViewById(R.id.node_selector).performClick();

        form.findViewById(R.id.rl_inviter_top).performClick();
        form.findViewById(R.id.rl_search_member_group).performClick();
        Dialog groups = ShadowDialog.getLatestDialog();
        // The dialog's decor view is searched because the groups and members load into the dialog
        // after it opens.
        View window = groups.getWindow().getDecorView();
        Waits.until("my groups", () -> Screens.find(window, "ACCA Nord") != null, 5000);
        // top_layout opens the group's members. select_all selects them, and annuler_layout closes
        // the dialog while the selection still counts as two guests.
        groups.findViewById(R.id.top_layout).performClick();
        Waits.until("its members", () -> Screens.find(window, "Paul Martin") != null, 5000);
        groups.findViewById(R.id.select_all).performClick();
        groups.findViewById(R.id.annuler_layout).performClick();
        assertEquals("2 personne(s) invitée(s)", text(R.id.tv_chasse_inviter_value));
        send();

        Waits.until("the upcoming hunt's dialog", () -> ShadowDialog.getLatestDialog() instanceof ComingAgendaAlertDialog, 8000);
        // The guests' ids go out joined by a comma, and the group and the category as single array
        // fields.
        assertEquals("5,6", sent("lounge[invitePersons]"));
        assertEquals("7", sent("groups[]"));
        assertEquals("3", sent("categories[]"));
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_monagenda).performClick();
        Screens.waitFor(main, MesChasseFragment.class);
        assertEquals(2, main.getSupportFragmentManager().getBackStackEntryCount()); // my hunts, over the dashboard
    }

    @Test
    public void withoutANameTheHuntTakesTheNameOfItsDate() throws Exception {
        openForm();
        pickDate(R.id.date_debut_layout, inDays(1), 9, 5);
        send();

        Waits.until("the hunt sent", () -> server.count("POST", "v2/huntnews") > 0, 8000);
        // Without a name, chasse_hint is filled with the day as dd-MM-yyyy and the local time,
        // here "09:05". This is the local time, not Paris time.
        assertEquals(main.getString(R.string.chasse_hint, String.format("%1$td-%1$tm-%1$tY", inDays(1)) + " 09:05"), sent("lounge[name]"));
    }

    @Test
    public void aHuntSentAgainAfterAFailureKeepsItsTimes() throws Exception {
        // seedOnce answers only the first POST with 500; the resend is answered by the default
        // seed.
        server.seedOnce("POST", "v2/huntnews", 500, "{}");
        openForm();
        Calendar tomorrow = inDays(1);
        pickDate(R.id.date_debut_layout, tomorrow, 8, 0);
        send();
        // The failure shows the internal_server_error toast, and the form stays open for a second
        // send.
        Waits.until("the failure", () -> main.getString(R.string.internal_server_error).equals(ShadowToast.getTextOfLatestToast()), 8000);
        send();

        Waits.until("the hunt sent again", () -> server.count("POST", "v2/huntnews") == 2, 8000);
        // The resent meetingDate must equal a single conversion of 08:00 to Paris time.
        assertEquals(france(tomorrow, 8, 0), sent("lounge[meetingDate]"));
    }

    @Test
    public void aPlaceWhoseAddressHasNoCommaShowsItWhole() throws Exception {
        EditChasseMainFragment edit = Screens.editHunt(main, server, "Battue du lundi");
        // The geocoder's answer is reseeded after the edit screen opens and before the form looks
        // the place up. Its formatted address has no comma.
        server.seed("GET", "maps/api/geocode/json?latlng=*", 200, "{\"results\": [{\"formatted_address\": \"Chambord\","
                + " \"address_components\": [{\"long_name\": \"Chambord\", \"types\": [\"locality\"]}]}]}");
        edit.getView().findViewById(R.id.info_layout).performClick();
        form = Screens.waitFor(main, CreateChasseFragment.class).getView();
        wait(1000);

        Waits.until("its place", () -> text(R.id.tv_chasse_address_value).length() > 0, 5000);
        assertEquals("Chambord", text(R.id.tv_chasse_address_value));
    }

    @Test
    public void anEndAlreadyPastIsRefused() {
        openForm();
        // An end at today's 00:00 has already passed when the test runs, so the send is refused
        // with end_time_error before any request.
        pickDate(R.id.date_fin_layout, inDays(0), 0, 0);
        send();

        assertEquals(main.getString(R.string.end_time_error), ShadowToast.getTextOfLatestToast());
        assertEquals(0, server.count("POST", "v2/huntnews"));
    }

    @Test
    public void anAccessClearedAsksForEveryField() {
        openForm();
        form.findViewById(R.id.rl_access_top).performClick();
        // Clicking the access already chosen clears it and leaves the access value empty.
        form.findViewById(R.id.rl_access_semi_private).performClick(); // the access chosen by default, cleared
        assertEquals("", text(R.id.tv_chasse_access_value));
        send();

        // An empty access stops the send with an alert asking for every field, and nothing is
        // posted.
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.enter_all_fields), shadowOf(alert).getMessage().toString());
        assertEquals(0, server.count("POST", "v2/huntnews"));
    }

    @Test
    public void theBigMapGivesItsCentreAndZoomBackToTheForm() {
        openForm();
        form.findViewById(R.id.rl_address_top).performClick();
        form.findViewById(R.id.rl_show_map).performClick();
        wait(100);

        // The big map is a DialogFragment found by its "dialog" tag.
        DialogFragment big = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("dialog");
        GoogleMap bigMap = map((SupportMapFragment) big.getChildFragmentManager().findFragmentById(R.id.big_map_frame));
        bigMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(45.5, 3.25), 12));
        wait(100);
        big.getView().findViewById(R.id.rl_close_big_map).performClick();
        // Closing waits 1.5 s for the form's map to take the big map's camera.
        wait(1500);

        CameraPosition camera = map((SupportMapFragment) Screens.shown(main).getChildFragmentManager().findFragmentById(R.id.groupMapFragment)).getCameraPosition();
        assertEquals(new LatLng(45.5, 3.25), camera.target);
        // The target and the zoom of 12 must come back unchanged.
        assertEquals(12f, camera.zoom, 0);
    }

    private static GoogleMap map(SupportMapFragment fragment) {
        AtomicReference<GoogleMap> map = new AtomicReference<>();
        // The map arrives through a callback, so it is awaited for up to five seconds before being
        // returned.
        fragment.getMapAsync(map::set);
        Waits.until("the map", () -> map.get() != null, 5000);
        return map.get();
    }
}
