/*
 * Drives MainActivity under Robolectric through the wall's publication steps against the stub
 * server from StubServerRule, then checks what the server received, how many rows the local
 * pending queue holds, and what the screens show. Each test starts from signedIn, which stores a
 * session in preferences, seeds the wall and categories, and waits until the wall lists
 * publications. The helpers always read the fragment in R.id.content_frame after running the main
 * looper, so each tap, type or pick acts on whichever step is shown at that moment. Requests are
 * checked through the stub server's per-route count and last body, and the queue through the
 * publications content provider.
 */
package fr.elnobex.naturapass.wall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.MainActivity;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.database.CacheDatabaseHelper;
import fr.elnobex.naturapass.database.DatabaseHelper;
import fr.elnobex.naturapass.dialogs.PendingPublicationDialog;
import fr.elnobex.naturapass.fragments.mur.MurFragment;
import fr.elnobex.naturapass.fragments.pubication.PublicationFragment;
import fr.elnobex.naturapass.fragments.pubication.ValidationFragment;
import fr.elnobex.naturapass.pulltorefresh.PullToRefreshListView;
import fr.elnobex.naturapass.syncadapter.provider.PublishcationEntry;
import fr.elnobex.naturapass.testing.Categories;
import fr.elnobex.naturapass.testing.StubServerRule;
import fr.elnobex.naturapass.testing.Waits;
import fr.jaldalia.widget.CardCompletionView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;

/**
 * Publishing from the wall through the publication's steps, and what an empty or an offline
 * publication becomes.
 */
@RunWith(RobolectricTestRunner.class)
public class PublishTest {

    @Rule
    public StubServerRule stub = new StubServerRule();

    /**
     * The Robolectric application that the activity also uses, so preference writes and content
     * resolver queries made here reach the state the app reads.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Kept beyond setup so the photo test can recreate the activity; that test then reassigns
     * activity to the new instance.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void signedIn() throws Exception {
        // The helpers are reset here as well, just before the activity built below opens the
        // databases.
        DatabaseHelper.instance = null;
        CacheDatabaseHelper.instance = null;
        // User id 7 matches c_user_id in the seeded group and favourite rows and the owner in the
        // first test's publication answer.
        PreferenceManager.setSessionID("s3ss10n", context);
        PreferenceManager.setEmail("jean@chasse.fr", context);
        PreferenceManager.setUserId("7", context);
        stub.server().seedJson("wall/wall.json");
        Categories.seed(stub.server());
        // setup() takes the activity through create, start and resume, so its menu can be used at
        // once.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        activity.selectMenuEntry(MainActivity.MENU_MUR);
        // the wall's publications read before a step replaces it: it keeps them when it shows again
        Waits.until("the wall", () -> shown() instanceof MurFragment && wall().getCount() > wall().getHeaderViewsCount() + wall().getFooterViewsCount(), 5000);
    }

    /**
     * The pull-to-refresh widget wraps the real ListView; that list's count includes header and
     * footer views, which is why signedIn compares against them and the first test reads the new
     * publication at position 1.
     */
    private ListView wall() {
        return ((PullToRefreshListView) shown().getView().findViewById(R.id.listView)).getRefreshableView();
    }

    /**
     * Idling the main looper first lets pending fragment transactions and posted work run; without
     * it the lookup could still return the previous step.
     */
    private Fragment shown() {
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /**
     * The idle after the click lets the step it triggers replace the fragment before the next
     * helper looks it up.
     */
    private void tap(int id) {
        shown().getView().findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * No idle here: the text is only read when a later tap moves on from this step.
     */
    private void type(int id, String text) {
        ((EditText) shown().getView().findViewById(id)).setText(text);
    }

    /**
     * Lists fill asynchronously, so this first waits until the list has more than position items,
     * e.g. pick(R.id.lst_setting, 4) waits for at least five. The row view is built fresh through
     * the adapter and passed with position as both position and id.
     */
    private void pick(int listId, int position) {
        Waits.until("the choices", () -> ((AdapterView<?>) shown().getView().findViewById(listId)).getCount() > position, 5000);
        AdapterView<?> list = shown().getView().findViewById(listId);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Counts rows in the publications content provider, projecting only _id; 0 means nothing is
     * waiting to be sent.
     */
    private int queued() {
        Cursor cursor = context.getContentResolver().query(PublishcationEntry.Entry.CONTENT_URI, new String[]{"_id"}, null, null, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    /**
     * A 40 by 30 JPEG at quality 90 in the cache directory; its name is what the first test
     * expects as the multipart filename, and each call overwrites it.
     */
    private File photo() throws Exception {
        File file = new File(context.getCacheDir(), "chevreuil.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    /** The publication located: placed on the map, up to the question whether a favourite fills it. */
    private void placeOnTheMap() {
        tap(R.id.btn_oui);
        // The map sits in the step's child fragment manager, not the activity's.
        SupportMapFragment map = (SupportMapFragment) shown().getChildFragmentManager().findFragmentById(R.id.map_container);
        // The point clicked gives the latitude 45.29 that the first test looks for in the sent
        // body.
        map.getMapAsync(googleMap -> googleMap.click(new LatLng(45.29, 5.76)));
        tap(R.id.btn_suivant);
        // The favourites question comes with a new step, so its btn_non appearing marks that the
        // located step has been left.
        Waits.until("the favourites question", () -> shown().getView().findViewById(R.id.btn_non) != null, 5000);
    }

    /** My favourites, kept from the server as their settings screen shows them; then a publication of the text, located, filled by the first. */
    private void publishWithMyFavourite(String content) {
        // Settings entry 4 opens the favourites screen, whose list should hold exactly the one
        // favourite seeded by the calling test.
        tap(R.id.btn_setting);
        pick(R.id.lst_setting, 4);
        Waits.until("my favourites", () -> ((AdapterView<?>) shown().getView().findViewById(R.id.lst_pub_favoris)).getCount() == 1, 5000);
        // Back to the wall before starting the publication that the favourite will fill.
        tap(R.id.btn_mur);

        tap(R.id.add_pub);
        type(R.id.et_content, content);
        tap(R.id.btn_suivant);
        placeOnTheMap();
        // Answers yes to the favourites question and picks the first favourite; callers go on from
        // the summary that favourite fills in.
        tap(R.id.btn_oui);
        pick(R.id.lst_address_favoris, 0);
    }

    @Test
    public void aPublicationGoesThroughItsStepsToTheServerAndShowsOnTheWall() throws Exception {
        // Storage permissions let the gallery path read the picked file.
        shadowOf((Application) context).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // the colours, which the colour step asks the cache sync for when it keeps none, and the groups I run
        stub.server().seed("PUT", "v2/user/sqliteex2", 200, "{\"sqlite\": {\"colors\": [\"INSERT INTO tb_color (c_id, c_name, c_color) VALUES (3, 'Rouge', 'FF0000')\"],"
                + " \"groups\": [\"INSERT INTO tb_group (c_id, c_user_id, c_name, c_admin) VALUES (21, 7, 'ACCA Nord', 1)\","
                + " \"INSERT INTO tb_group (c_id, c_user_id, c_name, c_admin) VALUES (22, 7, 'Battue Sud', 1)\"]}}");
        Categories.kept();
        // The geocoder's answer supplies the address the sent body is checked for.
        stub.server().seed("GET", "maps/api/geocode/json", 200, "{\"results\": [{\"formatted_address\": \"Col de Porte, Sarcenas\"}]}");
        // The answered content matches the typed text, so the wall later shows it under the
        // header.
        stub.server().seed("POST", "publications", 200, "{\"publication\": {\"id\": \"50\", \"content\": \"Chevreuil au gagnage\", \"owner\": {\"id\": \"7\"}}}");
        stub.server().seed("POST", "v2/publications/favorites", 200, "{}");

        tap(R.id.add_pub);
        type(R.id.et_content, "Chevreuil au gagnage");
        tap(R.id.rl_photo);
        // Item 1 of the photo dialog leads to a gallery pick, asserted below; item 0 is the
        // camera, used in the recreation test.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // Delivers the picked file's URI as the gallery would.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo())));
        tap(R.id.btn_suivant);

        placeOnTheMap();
        tap(R.id.btn_non);
        type(R.id.edit_legende, "Gagnage");
        tap(R.id.btn_suivant);
        // The colour cell gets both the grid's item click through pick and a click on a freshly
        // built view of cell 0; colour 3 is the only one seeded, so publicationcolor 3 is expected
        // in the body.
        pick(R.id.gridView1, 0);
        ((AdapterView<?>) shown().getView().findViewById(R.id.gridView1)).getAdapter().getView(0, null, null).performClick();
        tap(R.id.btn_suivant);

        tap(R.id.btn_oui);
        // The first observation, then the first entry at two successive levels of the tree; the
        // second pick runs on the list reloaded after the first.
        pick(R.id.lst_your_observation, 0);
        pick(R.id.lst_choix_spec_niv2, 0);
        pick(R.id.lst_choix_spec_niv2, 0);
        Waits.until("the card", () -> shown().getView().findViewById(R.id.arrow_up_int) != null, 5000);
        // Two taps raise the card's number; the body is later checked for value 2 at attachment 0.
        tap(R.id.arrow_up_int);
        tap(R.id.arrow_up_int);
        LinearLayout card = shown().getView().findViewById(R.id.lst_choix_spec_niv5);
        // The card has five rows; row 3 holds the behaviours list, and ticking its first two
        // entries is checked later as values 141 and 142 at attachments 3 and 4.
        Waits.until("the card's rows", () -> card.getChildCount() == 5, 5000);
        ListView behaviours = card.getChildAt(3).findViewById(R.id.lst_value40);
        behaviours.getAdapter().getView(0, null, behaviours).performClick();
        behaviours.getAdapter().getView(1, null, behaviours).performClick();
        tap(R.id.btn_suivant);

        tap(R.id.btn_oui);
        tap(R.id.amis_layout);
        ListView shareWith = shown().getView().findViewById(R.id.listGroup);
        // One heading plus the two groups seeded through the cache sync, 21 and 22; rows 1 and 2
        // tick both.
        Waits.until("my groups", () -> shareWith.getAdapter().getCount() == 3, 5000); // under their heading
        shareWith.getAdapter().getView(1, null, shareWith).findViewById(R.id.text_layout).performClick();
        shareWith.getAdapter().getView(2, null, shareWith).findViewById(R.id.text_layout).performClick();
        tap(R.id.btn_suivant);
        assertTrue(shown() instanceof ValidationFragment);
        // Both the posted-message flag and exactly one POST are needed, so neither a retry nor a
        // missing flag passes.
        Waits.until("the publication sent", () -> PreferenceManager.isPostMessageAdded(context) && stub.server().count("POST", "publications") == 1, 10000);
        // Sent directly, so nothing stays in the pending queue.
        assertEquals(0, queued());

        // A multipart body: each check pairs the end of a part's name with its value after the
        // blank line, e.g. share set to 1.
        String sent = stub.server().last("POST", "publications").body;
        for (String field : new String[]{"content]\"\r\n\r\nChevreuil au gagnage", "legend]\"\r\n\r\nGagnage", "publicationcolor]\"\r\n\r\n3",
                "[sharing][share]\"\r\n\r\n1", "[geolocation][latitude]\"\r\n\r\n45.29", "[geolocation][address]\"\r\n\r\nCol de Porte, Sarcenas",
                "[observation][attachments][0][value]\"\r\n\r\n2", "[observation][attachments][3][value]\"\r\n\r\n141",
                "[observation][attachments][4][value]\"\r\n\r\n142", "name=\"publication[media][file]\"; filename=\"chevreuil.jpg\""})
            assertTrue(field, sent.contains(field));

        tap(R.id.add_to_favoris);
        type(R.id.et_name, "Gagnage du col");
        // all groups unticked, then one ticked again
        tap(R.id.rl_group_all);
        ListView groups = shown().getView().findViewById(R.id.lst_group_value);
        groups.getAdapter().getView(1, null, groups).performClick();
        // Only row 1 was ticked again after all were unticked, so the saved favourite carries
        // group 22 alone, as asserted below.
        tap(R.id.btn_enregister);
        Waits.until("the favourite", () -> stub.server().count("POST", "v2/publications/favorites") == 1, 5000);
        // Unlike the publication, the favourite goes as a JSON object under favorite.
        JSONObject favourite = new JSONObject(stub.server().last("POST", "v2/publications/favorites").body).getJSONObject("favorite");
        assertEquals("Gagnage du col 22", favourite.getString("name") + " " + favourite.getString("groups"));

        // Saving the favourite returns to the validation step, whose next leads to the wall, where
        // position 1 shows the answered content.
        Waits.until("the validation", () -> shown() instanceof ValidationFragment, 5000);
        tap(R.id.btn_suivant);
        assertTrue(shown() instanceof MurFragment);
        ListView wall = wall();
        assertEquals("Chevreuil au gagnage", ((TextView) wall.getAdapter().getView(1, null, wall).findViewById(R.id.desc_tv)).getText().toString());
    }

    @Test
    public void aFavouritesCardEditedOnTheWayAndItsGroupAndHuntUntickedArePublishedAsChanged() throws Exception {
        Categories.kept();
        stub.server().seedJson("wall/favorite.json");
        stub.server().seed("POST", "publications", 200, "{\"publication\": {\"id\": \"52\", \"content\": \"Sangliers au col\"}}");
        publishWithMyFavourite("Sangliers au col");
        // its card changed on the way: both behaviours ticked on its row, its number raised on its fiche
        pick(R.id.lst_fiche_value, 3);
        ListView behaviours = shown().getView().findViewById(R.id.lst_value40);
        behaviours.getAdapter().getView(0, null, behaviours).performClick();
        behaviours.getAdapter().getView(1, null, behaviours).performClick();
        tap(R.id.btn_suivant);
        tap(R.id.rl_fiche);
        Waits.until("the fiche", () -> shown().getView().findViewById(R.id.arrow_up_int) != null, 5000);
        // One raise on the fiche; attachment 0 is then expected to carry 3.
        tap(R.id.arrow_up_int);
        tap(R.id.btn_suivant);
        tap(R.id.rl_partage);
        ListView sharing = shown().getView().findViewById(R.id.listGroup);
        // The favourite's group and hunt, each under its own header, make four rows; rows 1 and 3
        // are the two entries unticked.
        Waits.until("the favourite's group and hunt", () -> sharing.getCount() == 4, 5000); // each under its header
        for (int row : new int[]{1, 3})
            sharing.getAdapter().getView(row, null, sharing).findViewById(R.id.text_layout).performClick();
        tap(R.id.btn_suivant);
        tap(R.id.btn_enregister);

        Waits.until("the publication sent", () -> stub.server().count("POST", "publications") == 1, 10000);
        JSONObject sent = new JSONObject(stub.server().last("POST", "publications").body).getJSONObject("publication");
        // Both unticked, so groups and hunts go as empty arrays rather than the favourite's own.
        assertEquals("[] []", sent.getString("groups") + " " + sent.getString("hunts"));
        JSONArray card = sent.getJSONObject("observation").getJSONArray("attachments");
        assertEquals("3 141 142", card.getJSONObject(0).get("value") + " " + card.getJSONObject(3).get("value") + " " + card.getJSONObject(4).get("value"));
    }

    @Test
    public void aPhotoTakenWhileTheAppWasRecreatedIsKept() {
        shadowOf((Application) context).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        tap(R.id.add_pub);
        tap(R.id.rl_photo);
        // Item 0 of the photo dialog starts the camera, asserted to be an image capture.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent capture = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // the system takes the app down while the camera is open, and brings it back for the result
        activity = controller.recreate().get();
        // The result carries no data, so the publication step of the recreated activity must find
        // the photo without it; the media detail being visible proves the photo was kept.
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, null);

        assertEquals(View.VISIBLE, shown().getView().findViewById(R.id.rl_detail_media).getVisibility());
    }

    @Test
    public void anAgeTakenOffAFavouritesCardIsNotPublished() throws Exception {
        Categories.kept();
        stub.server().seedJson("wall/favorite.json");
        stub.server().seed("POST", "publications", 200, "{\"publication\": {\"id\": \"53\", \"content\": \"Sangliers au col\"}}");
        publishWithMyFavourite("Sangliers au col");
        // the age on its row chosen, then taken off again and its removal confirmed
        pick(R.id.lst_fiche_value, 2);
        // The age field of card row 2, a token completion view.
        CardCompletionView age = shown().getView().findViewById(R.id.completionvalue_32);
        age.requestFocus();
        // Typing filters the suggestions; the wait below expects exactly one match before it is
        // completed.
        age.getText().append("adu");
        Waits.until("the suggestions", () -> age.getAdapter().getCount() == 1, 5000);
        age.showDropDown();
        shadowOf(Looper.getMainLooper()).idle();
        age.setListSelection(0);
        age.performCompletion();
        // Removing the token asks for confirmation, accepted with the positive button.
        age.removeObject(age.getObjects().get(0));
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        tap(R.id.btn_suivant);
        tap(R.id.btn_enregister);

        Waits.until("the publication sent", () -> stub.server().count("POST", "publications") == 1, 10000);
        JSONArray card = new JSONObject(stub.server().last("POST", "publications").body).getJSONObject("publication").getJSONObject("observation").getJSONArray("attachments");
        // The age's attachment, label 13, is sent with an empty value instead of the one completed
        // and then removed.
        assertEquals("{\"label\":13,\"value\":\"\"}", card.getJSONObject(2).toString());
    }

    @Test
    public void aCategoryChosenAfterComingBackFromACardIsKeptWithItsPath() throws Exception {
        Categories.kept();
        stub.server().seed("POST", "publications", 200, "{\"publication\": {\"id\": \"54\", \"content\": \"Traces au col\"}}");
        tap(R.id.add_pub);
        type(R.id.et_content, "Traces au col");
        tap(R.id.btn_suivant);
        tap(R.id.btn_non);
        tap(R.id.btn_oui);
        pick(R.id.lst_your_observation, 0);
        // Animal vu, then Sanglier's card left: back where it was chosen, then up and Traces chosen instead
        pick(R.id.lst_choix_spec_niv2, 0);
        pick(R.id.lst_choix_spec_niv2, 0);
        // The first back returns to the list where Sanglier was chosen, asserted below; the second
        // goes up one more level, where index 1 is Traces.
        tap(R.id.btn_back);
        ListView choices = shown().getView().findViewById(R.id.lst_choix_spec_niv2);
        assertEquals("Sanglier", ((TextView) choices.getAdapter().getView(0, null, choices).findViewById(R.id.title)).getText().toString());
        tap(R.id.btn_back);
        pick(R.id.lst_choix_spec_niv2, 1);
        tap(R.id.btn_non);
        Waits.until("the publication sent", () -> stub.server().count("POST", "publications") == 1, 10000);
        tap(R.id.add_to_favoris);
        // The favourite form shows the category chosen last together with its parent as
        // Animaux/Traces.
        assertEquals("Animaux/Traces", ((TextView) shown().getView().findViewById(R.id.txt_precisions_value)).getText().toString());
    }

    @Test
    public void aPersonToShareWithIsFoundByANameOfTwoWords() {
        // Seeded under the query with the space written as %20, so the answer comes back only if
        // both words are sent encoded that way.
        stub.server().seed("GET", "users/search?q=Le%20Roux", 200, "{\"users\": [{\"id\": \"9\", \"fullname\": \"Anne Le Roux\"}]}");
        tap(R.id.add_pub);
        type(R.id.et_content, "Traces au col");
        tap(R.id.btn_suivant);
        tap(R.id.btn_non);
        tap(R.id.btn_non);
        tap(R.id.btn_oui);
        tap(R.id.other_people_layout);
        type(R.id.search_editext, "Le Roux");
        tap(R.id.imgsearch);
        AutoCompleteTextView search = shown().getView().findViewById(R.id.search_editext);
        Waits.until("the person found", () -> search.getAdapter() != null && search.getAdapter().getCount() == 1, 5000);
        // Each suggestion is a map whose description holds the full name.
        assertEquals("Anne Le Roux", ((Map<?, ?>) search.getAdapter().getItem(0)).get("description"));
    }

    @Test
    public void aFavouritesColourUntickedOnTheWayIsPublishedWithoutColour() throws Exception {
        stub.server().seed("PUT", "v2/user/sqliteex2", 200, "{\"versions\": [{\"version\": \"4\", \"sqlite\": [\"ALTER TABLE tb_favorite ADD COLUMN c_shareusers TEXT\"]}],"
                + " \"sqlite\": {\"colors\": [\"INSERT INTO tb_color (c_id, c_name, c_color) VALUES (3, 'Rouge', 'FF0000')\"],"
                + " \"favorites\": [\"INSERT INTO tb_favorite (c_id, c_user_id, c_name, c_legend, c_color, c_category, c_sharing, c_groups, c_hunts, c_tree,"
                + " c_card, c_animal, c_specific, c_attchments, c_default, c_shareusers) VALUES (9, 7, 'Rouge au col', 'Col', 3, 0, 1, '', '', '', 0, 0, 0, '', 0, '')\"]}}");
        stub.server().seed("POST", "publications", 200, "{\"publication\": {\"id\": \"53\", \"content\": \"Sans couleur\"}}");
        publishWithMyFavourite("Sans couleur");
        // its colour, shown ticked, unticked
        tap(R.id.rl_color);
        pick(R.id.gridView1, 0);
        ((AdapterView<?>) shown().getView().findViewById(R.id.gridView1)).getAdapter().getView(0, null, null).performClick();
        tap(R.id.btn_suivant);
        tap(R.id.btn_enregister);

        Waits.until("the publication sent", () -> stub.server().count("POST", "publications") == 1, 10000);
        assertEquals("", new JSONObject(stub.server().last("POST", "publications").body).getJSONObject("publication").getString("publicationcolor"));
    }

    @Test
    public void anEmptyPublicationIsRefused() {
        tap(R.id.add_pub);
        type(R.id.et_content, "   ");
        tap(R.id.btn_suivant);

        assertTrue(shown() instanceof PublicationFragment);
        assertEquals(context.getString(R.string.wall_empty_publication), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(0, queued());
    }

    @Test
    public void offlineAPublicationWaitsInThePendingQueueAndIsSentWhenTheNetworkIsBack() throws Exception {
        stub.server().seed("POST", "publications", 200, "{\"publication\": {\"id\": \"51\", \"content\": \"Hors ligne\"}}");
        // The active network is saved before being removed, so it can be put back later to bring
        // the app online again.
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        ShadowConnectivityManager network = shadowOf(connectivity);
        NetworkInfo connected = connectivity.getActiveNetworkInfo();
        // With no active network the app treats itself as offline, so publications go to the
        // pending queue instead of the server.
        network.setActiveNetworkInfo(null);

        // a photo without text, then a text
        shadowOf((Application) context).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        tap(R.id.add_pub);
        tap(R.id.rl_photo);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        // The same gallery path as the first test, here for a publication made of the photo alone.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo())));
        tap(R.id.btn_suivant);
        tap(R.id.btn_non);
        tap(R.id.btn_non);
        tap(R.id.btn_non);
        tap(R.id.btn_suivant);
        tap(R.id.add_pub);
        type(R.id.et_content, "Hors réseau");
        tap(R.id.btn_suivant);
        tap(R.id.btn_non);
        tap(R.id.btn_non);
        tap(R.id.btn_non);
        // The confirmation message says the publication waits for the network; two rows are then
        // queued, the photo and the text.
        assertEquals(context.getString(R.string.publish_without_network), ((TextView) shown().getView().findViewById(R.id.message_tv)).getText().toString());
        assertEquals(2, queued());

        // the dashboard counts them, and its pending dialog lists them while the network is away
        activity.selectMenuEntry(MainActivity.MENU_DASHBOARD);
        // The dashboard's counter is filled asynchronously, hence the wait for it to show 2.
        Waits.until("the count", () -> "2".equals(((TextView) activity.findViewById(R.id.publication_pending_number)).getText().toString()), 5000);
        activity.findViewById(R.id.number_publication_pending).performClick();
        PendingPublicationDialog dialog = (PendingPublicationDialog) ShadowDialog.getLatestDialog();
        RecyclerView rows = dialog.findViewById(R.id.lst_pending);
        // The dialog's RecyclerView is measured and laid out by hand at 400 by 400 so that its
        // rows exist as children; the same is repeated after the delete.
        rows.measure(0, 0);
        rows.layout(0, 0, 400, 400);
        // the photo dropped, the text's row is bound again in the row the photo left
        rows.getChildAt(0).findViewById(R.id.deleteContent).performClick();
        rows.measure(0, 0);
        rows.layout(0, 0, 400, 400);
        TextView second = rows.getChildAt(0).findViewById(R.id.publicationsTitle);
        assertEquals("Hors réseau " + View.VISIBLE, second.getText() + " " + second.getVisibility());
        assertEquals(context.getString(R.string.publish_without_network), ((TextView) dialog.findViewById(R.id.tv_status)).getText().toString());
        // Nothing reached the server while offline.
        assertEquals(0, stub.server().count("POST", "publications"));

        network.setActiveNetworkInfo(connected);
        // Putting the network back alone changes nothing; the connectivity broadcast is what the
        // app reacts to, and the idle delivers it.
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        // The dialog's status switches to the upload message as the queue starts sending.
        assertEquals(context.getString(R.string.upload_in_progress_alert), ((TextView) dialog.findViewById(R.id.tv_status)).getText().toString());
        Waits.until("the publication sent", () -> queued() == 0, 10000);
        // the server gets the text as the app keeps it, escaped
        assertEquals("Hors r\\u00E9seau", new JSONObject(stub.server().last("POST", "publications").body).getJSONObject("publication").getString("content"));
        // Both the dialog's rows and the dashboard's sync module must clear once the queue has
        // been sent.
        Waits.until("the dialog and the dashboard emptied", () -> rows.getAdapter().getItemCount() == 0
                && activity.findViewById(R.id.module_synch_publication).getVisibility() == View.GONE, 10000);
    }
}
