/*
 * Robolectric tests of the weapons, dogs and papers settings, run against the rule's stub HTTP
 * server and a content provider that stands for the device's media. DeviceMedia, registered under
 * the "media" authority, lists a photo and a PDF written to the cache directory, and the album
 * screen shows them at positions 0 and 1. Tests seed the server, open a settings entry, fill or
 * edit a form and pick media. They then check the multipart bodies, the request counts, the toasts
 * and the screen shown afterwards. The helpers chain in a fixed order: editWithTheDevicesMedia
 * opens the entry, waits for its single row and picks "edit" through chooseInMenu, then
 * pickInAlbum. The two sendWith… helpers build on that and serve the tests for both weapons and
 * dogs.
 */
package fr.elnobex.naturapass.settings;

import static fr.elnobex.naturapass.settings.Screens.click;
import static fr.elnobex.naturapass.settings.Screens.confirm;
import static fr.elnobex.naturapass.settings.Screens.context;
import static fr.elnobex.naturapass.settings.Screens.field;
import static fr.elnobex.naturapass.settings.Screens.idle;
import static fr.elnobex.naturapass.settings.Screens.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.common.Utils;
import fr.elnobex.naturapass.activity.MainActivity;
import fr.elnobex.naturapass.activity.ViewPhotoActivity;
import fr.elnobex.naturapass.database.DogBreedDB;
import fr.elnobex.naturapass.database.DogTypeDB;
import fr.elnobex.naturapass.database.WeaponBrandDB;
import fr.elnobex.naturapass.database.WeaponCalibreDB;
import fr.elnobex.naturapass.fragments.parametres.ParamAddDogFragment;
import fr.elnobex.naturapass.fragments.parametres.ParamAddPaperFragment;
import fr.elnobex.naturapass.fragments.parametres.ParamAddWeaponFragment;
import fr.elnobex.naturapass.fragments.parametres.ParamDogsFragment;
import fr.elnobex.naturapass.fragments.parametres.ParamPaperFragment;
import fr.elnobex.naturapass.fragments.parametres.ParamViewDogFragment;
import fr.elnobex.naturapass.fragments.parametres.ParamViewPaperFragment;
import fr.elnobex.naturapass.fragments.parametres.ParamWeaponFragment;
import fr.elnobex.naturapass.fragments.parametres.WeaponAlbumFragment;
import fr.elnobex.naturapass.pulltorefresh.PullToRefreshGridView;
import fr.elnobex.naturapass.testing.StubServerRule;
import fr.elnobex.naturapass.testing.Waits;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.server.StubServer;

/** Weapons (brands, calibres, an album of photos and PDFs), dogs and papers. */
@RunWith(RobolectricTestRunner.class)
public class WeaponsDogsPapersTest {

    /**
     * Each test gets its own stub server; answers are seeded before the screen that sends the
     * request is opened.
     */
    @Rule
    public StubServerRule stub = new StubServerRule();

    /** The device's media the album lists: a photo and a PDF. */
    public static class DeviceMedia extends ContentProvider {
        static File photo, pdf;

        @Override
        public boolean onCreate() {
            // Returning true marks the provider as loaded.
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // Uri, selection, args and sortOrder are ignored, so every query gets the same two
            // rows. The cursor takes the caller's projection, and MatrixCursor.addRow throws if
            // the six values do not match the number of columns. The photo comes first and the PDF
            // second, which is the order the tests' album positions 0 and 1 rely on.
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[]{"41", photo.getPath(), "1700000000", "1", "image/jpeg", "chevreuil"});
            cursor.addRow(new Object[]{"42", pdf.getPath(), "1700000001", "0", "application/pdf", "permis"});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            // The remaining operations return null or zero and change nothing.
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * The content is written as UTF-8 into the app's cache directory. Files.write replaces a file
     * already there, so each test can write the same names again.
     */
    private static File file(String name, String content) throws Exception {
        File file = new File(context().getCacheDir(), name);
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    @Test
    public void aWeaponWithItsBrandCalibreAndAlbumDocumentsReachesTheServerAsEnteredThenIsChanged() throws Exception {
        DeviceMedia.photo = file("chevreuil.jpg", "photo");
        DeviceMedia.pdf = file("permis.pdf", "%PDF-1.4");
        // Registering under "media" makes the album's queries reach DeviceMedia, which is why
        // photo and pdf are set just before.
        Robolectric.setupContentProvider(DeviceMedia.class, "media");
        // The answer holds SQL inserts that fill the local brand and calibre tables: Browning 31
        // and Beretta 32, calibres '12' (21) and '20' (22).
        stub.server().seed("PUT", "v2/user/sqliteex2", 200, "{\"sqlite\": {"
                + "\"brands\": [\"INSERT INTO tb_weapon_brand (c_id, c_name) VALUES (31, 'Browning'), (32, 'Beretta')\"],"
                + "\"calibres\": [\"INSERT INTO tb_weapon_calibre (c_id, c_name) VALUES (21, '12'), (22, '20')\"]}}");
        stub.server().seed("GET", "v2/user/profile/weapons", 200, "{\"weapons\": []}");
        // The same weapon is both the creation answer and, later, the listed weapon. Its id 31 is
        // the one the upload and edit paths are built with.
        String weapon = "{\"id\": 31, \"name\": \"Superposé\", \"type\": 1, \"medias\": [],"
                + " \"calibre\": {\"id\": 22, \"name\": \"20\"}, \"brand\": {\"id\": 32, \"name\": \"Beretta\"}}";
        stub.server().seed("POST", "v2/users/profiles/weapons", 200, "{\"weapon\": " + weapon + "}");
        stub.server().seed("POST", "v2/users/31/profiles/addpicweapons/media", 200,
                "{\"weapon\": {\"medias\": {\"lastpic\": {\"id\": 90, \"type\": 100, \"path\": \"/uploads/weapons/chevreuil.jpg\"}}}}");
        MainActivity activity = Screens.openSettings();
        click(activity, R.id.my_weapon_layout);
        shown(activity, ParamWeaponFragment.class);
        // the calibres are kept after the brands, by the same task
        Waits.until("the brands and calibres kept", () -> WeaponBrandDB.getInstance().get().size() == 2
                && WeaponCalibreDB.getInstance().get().size() == 2, 5000);

        // Spinner position 2 is expected to send type "1", calibre "22" (the second calibre) and
        // brand "32" (the second brand). Later, position 1 sends calibre "21".
        click(activity, R.id.btn_add_new_weapon);
        shown(activity, ParamAddWeaponFragment.class);
        ((EditText) activity.findViewById(R.id.et_name_weapon)).setText("Superposé");
        ((Spinner) activity.findViewById(R.id.spinner_type_arme)).setSelection(2);
        ((Spinner) activity.findViewById(R.id.spinner_calibre)).setSelection(2);
        ((Spinner) activity.findViewById(R.id.spinner_brand)).setSelection(2);
        // idle lets the spinners' selection changes be handled before the form is used.
        idle();
        click(activity, R.id.insert_button);
        // In the choice dialog, item 1 opens the album of the device's media.
        Dialog choice = ShadowDialog.getLatestDialog();
        ((ListView) choice.findViewById(R.id.listview)).performItemClick(null, 1, 1);
        idle();
        shown(activity, WeaponAlbumFragment.class);
        GridView album = ((PullToRefreshGridView) activity.findViewById(R.id.gv_album)).getRefreshableView();
        // The album fills from DeviceMedia, so the count reaches 2 once the query has been read.
        Waits.until("the device's media", () -> album.getAdapter().getCount() == 2, 5000);
        album.getAdapter().getView(0, null, album).performClick();
        album.getAdapter().getView(1, null, album).performClick();
        // Confirming the album returns to the form with both picks as its documents.
        click(activity, R.id.btn_suivant);
        shown(activity, ParamAddWeaponFragment.class);
        ListView documents = activity.findViewById(R.id.lst_documents);
        assertEquals(2, documents.getAdapter().getCount());
        assertEquals("permis.pdf", ((TextView) documents.getAdapter().getView(1, null, documents).findViewById(R.id.title)).getText().toString());

        // The list is read again after the send, so this answer is seeded before the send for the
        // new weapon to be listed.
        stub.server().seed("GET", "v2/user/profile/weapons", 200, "{\"weapons\": [" + weapon + "]}");
        click(activity, R.id.btn_suivant);
        // The two uploads go to the id taken from the creation answer, so they can only follow the
        // weapon's POST.
        Waits.until("the documents sent", () -> stub.server().count("POST", "v2/users/31/profiles/addpicweapons/media") == 2, 5000);
        // field reads one named part of a request body; a missing part gives null.
        String sent = stub.server().last("POST", "v2/users/profiles/weapons").body;
        assertEquals("Superposé", field(sent, "weapon[name]"));
        assertEquals("1", field(sent, "weapon[type]"));
        assertEquals("22", field(sent, "weapon[calibre]"));
        assertEquals("32", field(sent, "weapon[brand]"));
        String uploads = "";
        // Every upload body is joined, so both file names are found whatever the order of the two
        // uploads.
        for (StubServer.Request upload : stub.server().requests())
            uploads += upload.path.endsWith("addpicweapons/media") ? upload.body : "";
        assertTrue(uploads.contains("filename=\"chevreuil.jpg\"") && uploads.contains("filename=\"permis.pdf\""));
        // After the send the form closes back to the weapons list, which is filled by the answer
        // seeded above.
        shown(activity, ParamWeaponFragment.class);
        ListView weapons = activity.findViewById(R.id.lst_vos_armes);
        Waits.until("the weapon listed", () -> weapons.getAdapter().getCount() == 1, 5000);

        // changed: the form shows its calibre and brand, and sends the calibre chosen instead
        chooseInMenu(weapons, 0, R.id.rl_modifier);
        // The edit form preselects position 2 for both calibre 22 and brand 32, matching the
        // positions used when the weapon was created.
        shown(activity, ParamAddWeaponFragment.class);
        Spinner calibre = activity.findViewById(R.id.spinner_calibre);
        assertEquals(2, calibre.getSelectedItemPosition());
        assertEquals(2, ((Spinner) activity.findViewById(R.id.spinner_brand)).getSelectedItemPosition());
        calibre.setSelection(1);
        idle();
        // An edit is sent to a path with the weapon's id (weapons/media), not to the creation
        // path.
        click(activity, R.id.btn_suivant);
        Waits.until("the change sent", () -> stub.server().count("POST", "v2/users/31/profiles/weapons/media") == 1, 5000);
        String changed = stub.server().last("POST", "v2/users/31/profiles/weapons/media").body;
        assertEquals("21", field(changed, "weapon[calibre]"));
        assertEquals("32", field(changed, "weapon[brand]"));
    }

    @Test
    public void aDocumentTakenOffInTheAlbumLeavesTheWeaponsDocuments() throws Exception {
        DeviceMedia.photo = file("chevreuil.jpg", "photo");
        DeviceMedia.pdf = file("permis.pdf", "%PDF-1.4");
        Robolectric.setupContentProvider(DeviceMedia.class, "media");
        MainActivity activity = Screens.openSettings();
        click(activity, R.id.my_weapon_layout);
        click(activity, R.id.btn_add_new_weapon);
        shown(activity, ParamAddWeaponFragment.class);
        // The first visit picks both files. In the second visit only the PDF at position 1 is
        // touched, which takes it off the picks, so one document is left.
        pickInAlbum(activity, ParamAddWeaponFragment.class, 0, 1);
        pickInAlbum(activity, ParamAddWeaponFragment.class, 1);
        ListView documents = activity.findViewById(R.id.lst_documents);
        assertEquals(1, documents.getAdapter().getCount());
        assertEquals("chevreuil.jpg", ((TextView) documents.getAdapter().getView(0, null, documents).findViewById(R.id.title)).getText().toString());
    }

    @Test
    public void aWeaponsDocumentTheServerRefusesIsToldAndTheFormClosesOnceTheOtherIsSent() throws Exception {
        // The listed weapon has id 31 and no media, so the documents picked are new and go to its
        // addpicweapons path.
        stub.server().seed("GET", "v2/user/profile/weapons", 200, "{\"weapons\": [{\"id\": 31, \"name\": \"Superposé\", \"type\": 1, \"medias\": []}]}");
        sendWithOneOfTwoDocumentsRefused(R.id.my_weapon_layout, ParamAddWeaponFragment.class, "v2/users/31/profiles/addpicweapons/media", ParamWeaponFragment.class);
    }

    @Test
    public void aWeaponsNewPhotoTheServerRefusesIsToldAndTheFormClosesOnceItsDocumentsAreSent() throws Exception {
        stub.server().seed("GET", "v2/user/profile/weapons", 200, "{\"weapons\": [{\"id\": 31, \"name\": \"Superposé\", \"type\": 1, \"medias\": []}]}");
        sendWithTheNewPhotoRefused(R.id.my_weapon_layout, ParamAddWeaponFragment.class, "v2/users/31/profiles/addpicweapons/media",
                "v2/users/31/profiles/weapons/media", ParamWeaponFragment.class);
    }

    /** Sends the edit form of the only one listed behind that entry, its two new documents sent, its new photo refused; the list is shown again. */
    private void sendWithTheNewPhotoRefused(int entry, Class<? extends Fragment> form, String upload, String edit, Class<? extends Fragment> list) throws Exception {
        // Documents are accepted and the edit with the new photo is refused with an empty body.
        // The form is still expected to close, with the generic request error shown.
        stub.server().seed("POST", upload, 200, "{}");
        stub.server().seed("POST", edit, 400, "");
        MainActivity activity = editWithTheDevicesMedia(entry, form);
        pickPhotoInGallery(activity);
        click(activity, R.id.btn_suivant);
        shown(activity, list);
        // The refused edit is sent once, not again.
        assertEquals(1, stub.server().count("POST", edit));
        assertEquals(context().getString(R.string.common_request_error), ShadowToast.getTextOfLatestToast());
    }

    /** Sends the edit form of the only one listed behind that entry, the first of its two new documents refused; the list is shown again. */
    private void sendWithOneOfTwoDocumentsRefused(int entry, Class<? extends Fragment> form, String upload, Class<? extends Fragment> list) throws Exception {
        // seedOnce answers only the first upload with 400; the 200 seeded after it serves the
        // upload that follows. A count of 2 shows the second document was still sent after the
        // refusal.
        stub.server().seedOnce("POST", upload, 400, "");
        stub.server().seed("POST", upload, 200, "{}");
        MainActivity activity = editWithTheDevicesMedia(entry, form);
        click(activity, R.id.btn_suivant);
        shown(activity, list);
        assertEquals(2, stub.server().count("POST", upload));
        assertEquals(context().getString(R.string.common_request_error), ShadowToast.getTextOfLatestToast());
    }

    /** Opens the form's album, touches the given files and confirms. */
    private static void pickInAlbum(MainActivity activity, Class<? extends Fragment> form, int... files) {
        // Item 1 of the insert dialog opens the album, as in the first weapon test.
        click(activity, R.id.insert_button);
        ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listview)).performItemClick(null, 1, 1);
        idle();
        shown(activity, WeaponAlbumFragment.class);
        GridView album = ((PullToRefreshGridView) activity.findViewById(R.id.gv_album)).getRefreshableView();
        Waits.until("the device's media", () -> album.getAdapter().getCount() == 2, 5000);
        // Positions are album rows: 0 the photo, 1 the PDF. Touching a picked one again takes it
        // off.
        for (int file : files)
            album.getAdapter().getView(file, null, album).performClick();
        // The album is confirmed even when no file was touched, and the form must be shown again
        // afterwards.
        click(activity, R.id.btn_suivant);
        shown(activity, form);
    }

    /** The edit form of the only weapon or dog listed behind that settings entry, the device's photo and PDF picked in its album. */
    private static MainActivity editWithTheDevicesMedia(int entry, Class<? extends Fragment> form) throws Exception {
        // Rewritten each time, because the provider's query reads these paths when the album
        // opens.
        DeviceMedia.photo = file("chevreuil.jpg", "photo");
        DeviceMedia.pdf = file("permis.pdf", "%PDF-1.4");
        Robolectric.setupContentProvider(DeviceMedia.class, "media");
        MainActivity activity = Screens.openSettings();
        click(activity, entry);
        // Weapons and dogs use the same list id, so one helper serves both entries. The caller's
        // seed must answer exactly one row.
        ListView list = activity.findViewById(R.id.lst_vos_armes);
        Waits.until("the one listed", () -> list.getAdapter().getCount() == 1, 5000);
        chooseInMenu(list, 0, R.id.rl_modifier);
        shown(activity, form);
        pickInAlbum(activity, form, 0, 1);
        return activity;
    }

    /** Picks the device's photo in the gallery as the form's photo. */
    private static void pickPhotoInGallery(MainActivity activity) {
        // Item 1 of the photo dialog starts an activity for a result. Taking it with
        // getNextStartedActivityForResult and answering with RESULT_OK and the photo's file URI
        // stands in for the gallery. DeviceMedia.photo must already be set.
        click(activity, R.id.insert_photo);
        ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listview)).performItemClick(null, 1, 1);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(DeviceMedia.photo)));
        idle();
    }

    /** Touches a row (the papers' rows take the touch themselves), then an entry of its menu. */
    private static void chooseInMenu(ListView list, int position, int entry) {
        // Each touch opens a menu dialog, and the entry is read from the latest dialog.
        touch(list, position);
        ShadowDialog.getLatestDialog().findViewById(entry).performClick();
        idle();
    }

    private static void touch(ListView list, int position) {
        // View.performClick returns true only when the view has a click listener. Rows that handle
        // the touch themselves need nothing more; the others are passed to the list's item click.
        if (!list.getAdapter().getView(position, null, list).performClick())
            list.performItemClick(null, position, position);
        idle();
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void aDogIsSeenAndOneIsAddedWithTheBreedAndTypeChosen() throws Exception {
        // Breeds Épagneul breton (5) and Setter anglais (6), type Chien d'arrêt (3). The doubled
        // quote is SQL's escape for a single quote inside a string.
        stub.server().seed("PUT", "v2/user/sqliteex2", 200, "{\"sqlite\": {"
                + "\"breeds\": [\"INSERT INTO tb_dog_breed (c_id, c_name) VALUES (5, 'Épagneul breton'), (6, 'Setter anglais')\"],"
                + "\"types\": [\"INSERT INTO tb_dog_type (c_id, c_name) VALUES (3, 'Chien d''arrêt')\"]}}");
        stub.server().seed("GET", "v2/user/profile/dogs", 200, "{\"dogs\": [{\"id\": 12, \"name\": \"Ruby\", \"sex\": 1,"
                + " \"breed\": {\"id\": 5, \"name\": \"Épagneul breton\"}, \"type\": {\"id\": 3, \"name\": \"Chien d'arrêt\"},"
                + " \"medias\": [{\"id\": 70, \"type\": 100, \"path\": \"/uploads/dogs/ruby.jpg\"}]}]}");
        // The dog's media path is served as raw JPEG bytes for the view screen's image.
        stub.server().seedBytes("GET", "uploads/dogs/ruby.jpg", "image/jpeg", "jpeg".getBytes(StandardCharsets.UTF_8));
        stub.server().seed("POST", "v2/users/profiles/dogs", 200, "{\"dog\": {\"id\": 13, \"name\": \"Vasco\"}}");
        MainActivity activity = Screens.openSettings();
        click(activity, R.id.my_vos_chiens_layout);
        shown(activity, ParamDogsFragment.class);
        ListView list = activity.findViewById(R.id.lst_vos_armes);
        Waits.until("the dogs", () -> list.getAdapter().getCount() == 1, 5000);
        // the types are kept after the breeds, by the same task
        Waits.until("the breeds and types kept", () -> DogBreedDB.getInstance().get().size() == 2
                && DogTypeDB.getInstance().get().size() == 1, 5000);

        chooseInMenu(list, 0, R.id.rl_voir);
        shown(activity, ParamViewDogFragment.class);
        assertEquals("Ruby", text(activity, R.id.edit_title_tv));
        assertEquals("Épagneul breton", text(activity, R.id.breed_value));
        // Sex 1 in the answer is shown as "Femelle".
        assertEquals("Femelle", text(activity, R.id.sex_value));
        GridView documents = activity.findViewById(R.id.lst_documents);
        documents.getAdapter().getView(0, null, documents).findViewById(R.id.grid_item_image).performClick();
        // peek leaves the started intent in place, so the next line can take it.
        Waits.until("the photo shown", () -> shadowOf(activity).peekNextStartedActivity() != null, 5000);
        Intent photo = shadowOf(activity).getNextStartedActivity();
        assertEquals(ViewPhotoActivity.class.getName(), photo.getComponent().getClassName());
        // The viewer is given a URL ending in /images/ruby.jpeg, not the /uploads/dogs/ruby.jpg
        // path from the answer.
        assertTrue(photo.getStringExtra("postImgUrl").endsWith("/images/ruby.jpeg"));
        activity.onBackPressed();
        idle();

        shown(activity, ParamDogsFragment.class);
        click(activity, R.id.btn_add_new_weapon);
        shown(activity, ParamAddDogFragment.class);
        ((EditText) activity.findViewById(R.id.et_name_weapon)).setText("Vasco");
        ((Spinner) activity.findViewById(R.id.spinner_breed_dog)).setSelection(2);
        ((Spinner) activity.findViewById(R.id.spinner_type_dog)).setSelection(1);
        ((Spinner) activity.findViewById(R.id.spinner_sex_dog)).setSelection(1);
        idle();
        click(activity, R.id.btn_suivant);
        Waits.until("the dog sent", () -> stub.server().count("POST", "v2/users/profiles/dogs") == 1, 5000);
        String sent = stub.server().last("POST", "v2/users/profiles/dogs").body;
        assertEquals("Vasco", field(sent, "dog[name]"));
        assertEquals("6", field(sent, "dog[breed]"));
        assertEquals("3", field(sent, "dog[type]"));
        assertEquals("0", field(sent, "dog[sex]"));
    }

    @Test
    public void aDogTheServerRefusesLeavesTheFormFreeToTouch() throws Exception {
        // Only the name is filled in. The refusal is a 400 with an empty body.
        stub.server().seed("POST", "v2/users/profiles/dogs", 400, "");
        MainActivity activity = Screens.openSettings();
        click(activity, R.id.my_vos_chiens_layout);
        click(activity, R.id.btn_add_new_weapon);
        shown(activity, ParamAddDogFragment.class);
        ((EditText) activity.findViewById(R.id.et_name_weapon)).setText("Vasco");
        click(activity, R.id.btn_suivant);
        // The pool and the main looper must both be idle so the refusal has been handled before
        // the dialog and the screen are checked.
        Waits.until("the refusal", () -> stub.server().count("POST", "v2/users/profiles/dogs") == 1
                && ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() == 0 && shadowOf(Looper.getMainLooper()).isIdle(), 5000);
        // The latest dialog is the progress dialog of the send. It must be closed, and the add
        // form must still be shown.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog);
        assertFalse(progress.isShowing());
        shown(activity, ParamAddDogFragment.class);
    }

    @Test
    public void aDogsDocumentNotYetSentIsTakenOffAndItsNewPhotoIsSentWithTheOther() throws Exception {
        stub.server().seed("GET", "v2/user/profile/dogs", 200, "{\"dogs\": [{\"id\": 12, \"name\": \"Ruby\", \"medias\": []}]}");
        stub.server().seed("POST", "v2/users/12/profiles/addpicdogs/media", 200, "{}");
        stub.server().seed("POST", "v2/users/12/profiles/dogs/media", 200, "{\"dog\": {\"id\": 12, \"name\": \"Ruby\"}}");
        MainActivity activity = editWithTheDevicesMedia(R.id.my_vos_chiens_layout, ParamAddDogFragment.class);
        ListView documents = activity.findViewById(R.id.lst_documents);
        // The PDF at row 1 is taken off before any send, so only the photo is uploaded to
        // addpicdogs.
        documents.getAdapter().getView(1, null, documents).findViewById(R.id.rl_delete).performClick();
        idle();
        assertEquals(1, documents.getAdapter().getCount());

        // The new photo goes with the edit request as the dog[photo][file] part, not as a document
        // upload.
        pickPhotoInGallery(activity);
        click(activity, R.id.btn_suivant);
        shown(activity, ParamDogsFragment.class);
        assertEquals(1, stub.server().count("POST", "v2/users/12/profiles/addpicdogs/media"));
        assertEquals(1, stub.server().count("POST", "v2/users/12/profiles/dogs/media"));
        assertTrue(stub.server().last("POST", "v2/users/12/profiles/dogs/media").body.contains("name=\"dog[photo][file]\"; filename=\"chevreuil.jpg\""));
    }

    @Test
    public void aDogsNewPhotoTheServerRefusesIsToldAndTheFormClosesOnceItsDocumentsAreSent() throws Exception {
        stub.server().seed("GET", "v2/user/profile/dogs", 200, "{\"dogs\": [{\"id\": 12, \"name\": \"Ruby\", \"medias\": []}]}");
        sendWithTheNewPhotoRefused(R.id.my_vos_chiens_layout, ParamAddDogFragment.class, "v2/users/12/profiles/addpicdogs/media",
                "v2/users/12/profiles/dogs/media", ParamDogsFragment.class);
    }

    @Test
    public void aDogsDocumentTheServerRefusesIsToldAndTheFormClosesOnceTheOtherIsSent() throws Exception {
        stub.server().seed("GET", "v2/user/profile/dogs", 200, "{\"dogs\": [{\"id\": 12, \"name\": \"Ruby\", \"medias\": []}]}");
        sendWithOneOfTwoDocumentsRefused(R.id.my_vos_chiens_layout, ParamAddDogFragment.class, "v2/users/12/profiles/addpicdogs/media", ParamDogsFragment.class);
    }

    @Test
    public void aPaperIsSeenRenamedAndOneDeletedButOneTheServerKeepsCannotBeDeleted() throws Exception {
        // Paper 51 (type 2, not deletable, with a title) and paper 52 (type 0, deletable). The
        // view shows the title in upper case and the text as the type's value.
        stub.server().seed("GET", "v2/user/profile/papers", 200, "{\"papers\": ["
                + "{\"id\": 51, \"name\": \"Permis de chasser\", \"title\": \"Validation\", \"text\": \"2025-2026\", \"type\": 2, \"deletable\": 0},"
                + "{\"id\": 52, \"name\": \"Assurance\", \"text\": \"Contrat 1234\", \"type\": 0, \"deletable\": 1}]}");
        stub.server().seed("POST", "v2/users/51/profiles/papers/media", 200,
                "{\"paper\": {\"id\": 51, \"name\": \"Permis de chasser 2026\", \"text\": \"2025-2026\", \"type\": 2, \"deletable\": 0}}");
        stub.server().seed("DELETE", "v2/users/52/profile/paper", 200, "{}");
        MainActivity activity = Screens.openSettings();
        click(activity, R.id.my_papiers_layout);
        shown(activity, ParamPaperFragment.class);
        ListView papers = activity.findViewById(R.id.lst_vos_armes);
        Waits.until("the papers", () -> papers.getAdapter().getCount() == 2, 5000);

        chooseInMenu(papers, 0, R.id.rl_voir);
        shown(activity, ParamViewPaperFragment.class);
        assertEquals("VALIDATION", text(activity, R.id.tv_description_title));
        assertEquals("2025-2026", text(activity, R.id.type_value));
        activity.onBackPressed();
        idle();
        // The delete entry of a paper with deletable 0 is hidden. The menu is dismissed so it is
        // not left open under the next one.
        touch(papers, 0);
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.rl_supprimer).getVisibility());
        ShadowDialog.getLatestDialog().dismiss();

        // a paper of type 2 keeps its text but is renamed
        chooseInMenu(papers, 0, R.id.rl_modifier);
        shown(activity, ParamAddPaperFragment.class);
        ((EditText) activity.findViewById(R.id.et_name_pager)).setText("Permis de chasser 2026");
        // a photo begun with the camera, then given up, is not sent
        click(activity, R.id.insert_photo);
        ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listview)).performItemClick(null, 0, 0);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        idle();
        click(activity, R.id.btn_suivant);
        Waits.until("the change sent", () -> stub.server().count("POST", "v2/users/51/profiles/papers/media") == 1, 5000);
        assertEquals("Permis de chasser 2026", field(stub.server().last("POST", "v2/users/51/profiles/papers/media").body, "paper[name]"));
        // No photo part is in the body, so the cancelled camera added nothing.
        assertNull(field(stub.server().last("POST", "v2/users/51/profiles/papers/media").body, "paper[medias][1000][file]"));

        shown(activity, ParamPaperFragment.class);
        ListView shownAgain = activity.findViewById(R.id.lst_vos_armes);
        // the list read again from the server before one is deleted, else that late answer brings it back
        Waits.until("the papers again", () -> stub.server().count("GET", "v2/user/profile/papers") > 1
                && ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() == 0 && shadowOf(Looper.getMainLooper()).isIdle(), 5000);
        // Both papers are still listed after the rename, so the second read of the list has been
        // applied.
        assertEquals(2, shownAgain.getAdapter().getCount());
        // Row 1 is paper 52, the deletable one; confirm answers the dialog before the DELETE.
        chooseInMenu(shownAgain, 1, R.id.rl_supprimer);
        confirm();
        Waits.until("the paper deleted", () -> shownAgain.getAdapter().getCount() == 1, 5000);
        assertEquals(1, stub.server().count("DELETE", "v2/users/52/profile/paper"));
    }

    @Test
    public void aPaperNoLongerOnTheServerIsNoLongerListed() throws Exception {
        stub.server().seed("GET", "v2/user/profile/papers", 200, "{\"papers\": ["
                + "{\"id\": 52, \"name\": \"Assurance\", \"text\": \"Contrat 1234\", \"type\": 0, \"deletable\": 1}]}");
        MainActivity activity = Screens.openSettings();
        click(activity, R.id.my_papiers_layout);
        shown(activity, ParamPaperFragment.class);
        ListView papers = activity.findViewById(R.id.lst_vos_armes);
        Waits.until("the paper", () -> papers.getAdapter().getCount() == 1, 5000);
        // Going back lets the next click build the papers screen again and fetch the list a second
        // time.
        activity.onBackPressed();
        idle();

        // deleted elsewhere (on the web site): the server has no paper left
        stub.server().seed("GET", "v2/user/profile/papers", 200, "{\"papers\": []}");
        click(activity, R.id.my_papiers_layout);
        shown(activity, ParamPaperFragment.class);
        ListView shownAgain = activity.findViewById(R.id.lst_vos_armes);
        // Two GETs, with the pool and the main looper idle, mean the empty answer has been handled
        // before the list and cache are read.
        Waits.until("the papers again", () -> stub.server().count("GET", "v2/user/profile/papers") == 2
                && ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() == 0 && shadowOf(Looper.getMainLooper()).isIdle(), 5000);
        assertEquals(0, shownAgain.getAdapter().getCount());
        // The cache file is overwritten with the empty list, so the paper from the first load is
        // not kept on the device.
        assertEquals("[]", Utils.loadJsonFile(context(), ParamPaperFragment.FILE_CACHE));
    }
}
