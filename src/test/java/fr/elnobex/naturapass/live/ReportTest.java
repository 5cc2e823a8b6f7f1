/*
 * Reports a boar seen from the live map of hunt 12 and checks, field by field, the publication the
 * server receives and where it then appears. categoriesHuntAndPlace must run before the live
 * opens: it keeps the categories, stores hunt 12 locally and sets the phone's place and the
 * geocoded address. The test then goes through report type, animal, the card's form, the report
 * text and sharing, and sends. The server's later answers are seeded with the boar just before
 * sending, so the map and the wall can show it after the reload. texts and categoriesHuntAndPlace
 * are package-visible for reuse.
 */
package fr.elnobex.naturapass.live;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.database.HuntDB;
import fr.elnobex.naturapass.fragments.chasses.livecarte.CreatePublicationFragment;
import fr.elnobex.naturapass.fragments.chasses.livecarte.FormFragment;
import fr.elnobex.naturapass.fragments.chasses.livecarte.HMapFragment;
import fr.elnobex.naturapass.fragments.chasses.livecarte.LiveMurFragment;
import fr.elnobex.naturapass.fragments.chasses.livecarte.SelectAnimalTypeFragment;
import fr.elnobex.naturapass.fragments.chasses.livecarte.SelectReportTypeFragment;
import fr.elnobex.naturapass.fragments.chasses.livecarte.ShareFragment;
import fr.elnobex.naturapass.pulltorefresh.PullToRefreshListView;
import fr.elnobex.naturapass.testing.Categories;
import fr.elnobex.naturapass.testing.Waits;

import fr.jaldalia.widget.NewCardCompletionView;
import fr.jaldalia.widget.NewMultiSelectionSpinner;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** An observation reported from the live map reaches the server as its form built it. */
@RunWith(RobolectricTestRunner.class)
public class ReportTest extends LiveTest {

    @Test
    public void aBoarSeenIsReportedWithItsFormAndShared() throws Exception {
        categoriesHuntAndPlace(this);
        // what the server holds once it has the report
        String boar = "{\"type\": \"publication\", \"id\": 302, \"content\": \"Compagnie vers la plaine\", \"owner\": {\"id\": \"7\", \"firstname\": \"Jean\", \"lastname\": \"Martin\"},"
                + " \"geolocation\": {\"latitude\": \"47.52\", \"longitude\": \"1.53\"}, \"sharing\": {\"share\": 1}}";
        // The POST answer echoes back the report as stored, with id 302.
        server.seed("POST", "publications", 200, "{\"publication\": " + boar + "}");

        openLive();
        tap(R.id.btn_live_report);
        pick(waitFor(SelectReportTypeFragment.class), 1); // ANIMAL VU
        pick(waitFor(SelectAnimalTypeFragment.class), 0); // Sanglier

        FormFragment form = waitFor(FormFragment.class);
        LinearLayout rows = form.getView().findViewById(R.id.lst_category);
        // The card's rows are built after the form opens, so their number is polled before any
        // field is touched.
        Waits.until("the card's rows", () -> rows.getChildCount() == 5, 10000);
        tap(R.id.arrow_up_int);
        // Two taps on the up arrow raise the counter field twice.
        tap(R.id.arrow_up_int);
        tap(R.id.spinner_31);
        // Runs the click's posted work so the list dialog of sexes exists before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog sexes = ShadowAlertDialog.getLatestAlertDialog();
        // Picks the second entry of the sex list.
        sexes.getListView().performItemClick(null, 1, 1);
        sexes.dismiss();
        NewCardCompletionView age = form.getView().findViewById(R.id.completionvalue_32);
        age.requestFocus();
        // Typing "adu" filters the age suggestions down to one, which is then picked from the
        // dropdown.
        age.getText().append("adu");
        Waits.until("the suggestions", () -> age.getAdapter().getCount() == 1, 5000);
        age.showDropDown();
        // The dropdown is shown through posted work, which idling runs before a row is selected.
        shadowOf(Looper.getMainLooper()).idle();
        age.setListSelection(0);
        age.performCompletion();
        ListView behaviours = form.getView().findViewById(R.id.lst_value40);
        behaviours.getAdapter().getView(0, null, behaviours).findViewById(R.id.title).performClick();
        // Picking two behaviours sends two attachments with the same label, 14, one per value.
        behaviours.getAdapter().getView(1, null, behaviours).findViewById(R.id.title).performClick();
        tap(R.id.value21);
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // Sets the hour field to 10:30, which the report sends as the string "10:30" under label
        // 15.
        time.updateTime(10, 30);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Sending the form leads on to the report screen.
        tap(R.id.button_envoyer);

        CreatePublicationFragment report = waitFor(CreatePublicationFragment.class);
        ((EditText) report.getView().findViewById(R.id.et_content_value)).setText("Compagnie vers la plaine");
        tap(R.id.rl_share);
        ShareFragment share = waitFor(ShareFragment.class);
        ListView huntsAndGroups = share.getView().findViewById(R.id.listGroup);
        Waits.until("my hunts to share with", () -> huntsAndGroups.getAdapter().getCount() == 2, 10000);
        // Chooses sharing with friends, which the publication sends as share 1.
        tap(R.id.amis_layout);
        tap(R.id.button_envoyer);
        waitFor(CreatePublicationFragment.class);
        // Seeded before the send, because sending leads back to the live map, whose reloads must
        // return the new report.
        server.seed("GET", "v2/hunts/12/publication/discussion", 200, "[" + boar + "]");
        server.seed("GET", "v2/hunts/12/publications", 200, "{\"publications\": [" + boar + "]}");
        tap(R.id.button_envoyer);

        Waits.until("the report sent", () -> server.count("POST", "publications") == 1, 10000);
        JSONObject sent = new JSONObject(server.last("POST", "publications").body).getJSONObject("publication");
        // The whole observation is compared as a string, so the order of its attachments and keys
        // counts as well as their values; category 135 follows from the report type and animal
        // picked.
        assertEquals("{\"attachments\":[{\"label\":11,\"value\":2},{\"label\":12,\"value\":122},{\"label\":13,\"value\":132},{\"label\":14,\"value\":141},{\"label\":14,\"value\":142},{\"label\":15,\"value\":\"10:30\"}],\"category\":135,\"specific\":0}",
                sent.getJSONObject("observation").toString());
        assertEquals("Compagnie vers la plaine", sent.getString("content"));
        // The hunt id goes out as the string "12".
        assertEquals("12", sent.getString("hunts"));
        assertEquals("1", sent.getJSONObject("sharing").getString("share"));
        // Latitude and longitude come from the last known location set in categoriesHuntAndPlace,
        // the address from the seeded geocode answer.
        assertEquals("47.52 1.53 Bois du Val", sent.getJSONObject("geolocation").getString("latitude") + " "
                + sent.getJSONObject("geolocation").getString("longitude") + " " + sent.getJSONObject("geolocation").getString("address"));

        HMapFragment live = waitFor(HMapFragment.class);
        GoogleMap map = LiveMapTest.map(live);
        // The report's marker is titled with my name, user 7 of LiveTest, and carries its content
        // as snippet.
        Waits.until("the report on the map", () -> LiveMapTest.markers(map).contains("Jean Martin 47.52,1.53 Compagnie vers la plaine"), 10000);
        tap(R.id.btn_mur);
        LiveMurFragment wall = waitFor(LiveMurFragment.class);
        ListView posts = ((PullToRefreshListView) wall.getView().findViewById(R.id.listView)).getRefreshableView();
        Waits.until("the report on the wall", () -> texts(posts, R.id.desc_tv).contains("Compagnie vers la plaine"), 10000);
    }

    /** The categories and cards kept from the server's answer at the start, my hunts kept as their screen shows them; where the phone is. */
    static void categoriesHuntAndPlace(LiveTest test) {
        Categories.kept();
        test.activity.findViewById(R.id.chasse_layout).performClick();
        // Opening my hunts stores them locally, and a row for hunt 12 in HuntDB shows the store is
        // done.
        Waits.until("my hunts kept", () -> HuntDB.getInstance().get(12) != null, 10000);
        // where the phone is
        shadowOf(test.context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(47.52);
        here.setLongitude(1.53);
        shadowOf((LocationManager) test.context.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        // Every geocode request gets "Bois du Val" as its address.
        test.server.seed("GET", "maps/api/geocode/json", 200, "{\"results\": [{\"formatted_address\": \"Bois du Val\"}]}");
    }

    /** The texts of the views of that id in the list's rows. */
    static List<String> texts(ListView list, int id) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Rows without a view of that id, such as the pull-to-refresh header, give null and
            // are skipped.
            TextView text = list.getAdapter().getView(i, null, list).findViewById(id);
            if (text != null)
                texts.add(text.getText().toString());
        }
        return texts;
    }

    private void pick(android.support.v4.app.Fragment screen, int position) {
        GridView grid = screen.getView().findViewById(R.id.gridView);
        // Item view, position and id are passed together, with the id equal to the position, as a
        // real tap on the grid would.
        grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position);
    }
}
