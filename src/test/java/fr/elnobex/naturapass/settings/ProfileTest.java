/*
 * Drives the settings screens for one's own profile through MainActivity against a stub server.
 * Each test seeds saved preferences and server answers first, then touches views and checks the
 * requests the server records. Form checks show as toasts and must leave the server untouched.
 * Accepted forms are awaited by request count, since the sending is not done when a click returns.
 * What the app keeps locally, such as the hashed password and the photo path, is read back from
 * PreferenceManager.
 */
package fr.elnobex.naturapass.settings;

import static fr.elnobex.naturapass.settings.Screens.context;
import static fr.elnobex.naturapass.settings.Screens.click;
import static fr.elnobex.naturapass.settings.Screens.shown;
import static fr.elnobex.naturapass.settings.Screens.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;

import android.widget.EditText;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.LoginActivity;
import fr.elnobex.naturapass.activity.MainActivity;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.fragments.parametres.MyProfileListFragment;
import fr.elnobex.naturapass.fragments.parametres.ParamProfileFragment;
import fr.elnobex.naturapass.fragments.parametres.ParamUpdateMyPasswordFragment;
import fr.elnobex.naturapass.fragments.parametres.ParamUpdateMyPhotoFragment;
import fr.elnobex.naturapass.fragments.parametres.ProfileAddCountryFragment;
import fr.elnobex.naturapass.fragments.parametres.ProfileCountryFragment;
import fr.elnobex.naturapass.fragments.parametres.ProfileHuntTypeFragment;
import fr.elnobex.naturapass.fragments.parametres.ProfileHuntTypeListFragment;
import fr.elnobex.naturapass.testing.StubServerRule;
import fr.elnobex.naturapass.testing.Waits;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** One's profile, photo and password; hunting countries, communes and types from lists. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    /**
     * Each test instance gets its own stub server. The answers seeded on it apply to the matching
     * method and path, and the requests it receives are counted and kept for the assertions.
     */
    @Rule
    public StubServerRule stub = new StubServerRule();

    @Test
    public void theProfileShowsWhatIsKnownAndSendsWhatIsChanged() throws Exception {
        // The saved names, email and courtesy fill the form. Only the first name is edited, so the
        // other fields must reach the server as they were saved.
        PreferenceManager.setFirstName("Jean", context());
        PreferenceManager.setLastName("Dupont", context());
        PreferenceManager.setEmail("jean@chasse.fr", context());
        PreferenceManager.setCourtesy("1", context());
        stub.server().seed("PUT", "users", 200, "{}");
        MainActivity activity = Screens.openSettings();

        click(activity, R.id.my_info_layout);
        ParamProfileFragment profile = shown(activity, ParamProfileFragment.class);
        EditText firstName = activity.findViewById(R.id.first_name_ediText);
        assertEquals("Jean", firstName.getText().toString());
        firstName.setText("Jeanne");
        click(activity, R.id.btn_suivant);

        // The request goes out after the click returns, so the test polls the server's count
        // instead of checking at once. A count of exactly one means the form was sent once.
        Waits.until("the profile sent", () -> stub.server().count("PUT", "users") == 1, 5000);
        // The body is JSON with its fields under a user object. Last name and courtesy were never
        // touched, so finding them shows the form sends all of its fields, not only the changed
        // one.
        JSONObject user = new JSONObject(stub.server().last("PUT", "users").body).getJSONObject("user");
        assertEquals("Jeanne", user.getString("firstname"));
        assertEquals("Dupont", user.getString("lastname"));
        assertEquals("1", user.getString("courtesy"));
    }

    @Test
    public void anExpiredSessionSignsInAgainAndSendsTheProfileAsEdited() throws Exception {
        PreferenceManager.setFirstName("Jean", context());
        PreferenceManager.setLastName("Dupont", context());
        PreferenceManager.setEmail("jean@chasse.fr", context());
        PreferenceManager.setCourtesy("1", context());
        // A saved login with a user name and password is what the app can sign in again with once
        // the server refuses the session.
        PreferenceManager.saveLogin(true, context());
        PreferenceManager.setLoginUserName("jean@chasse.fr", context());
        PreferenceManager.setLoginPassword("h4sh", context());
        // The sign-in answer carries the sid n3w. The retried request must use it as its cookie in
        // place of the session set by Screens.signedIn.
        stub.server().seed("GET", "users/login", 200, "{\"user\": {\"id\": \"7\", \"sid\": \"n3w\", \"firstname\": \"Jean\"}}");
        // The first PUT gets 401 and later ones get 200, so a count of two below means one refusal
        // followed by one retry.
        stub.server().seedOnce("PUT", "users", 401, "{}");
        stub.server().seed("PUT", "users", 200, "{}");
        MainActivity activity = Screens.openSettings();
        click(activity, R.id.my_info_layout);
        shown(activity, ParamProfileFragment.class);
        ((EditText) activity.findViewById(R.id.first_name_ediText)).setText("Jeanne");
        click(activity, R.id.btn_suivant);

        Waits.until("the profile sent again", () -> stub.server().count("PUT", "users") == 2, 5000);
        // Cookie and body are both read from the last PUT, the retry. It must carry the new
        // session and still hold the first name typed before the refusal.
        assertEquals("PHPSESSID=n3w", stub.server().last("PUT", "users").cookie);
        assertEquals("Jeanne", new JSONObject(stub.server().last("PUT", "users").body).getJSONObject("user").getString("firstname"));
    }

    @Test
    public void theFieldsTheFormsCheckShowTheirMessage() {
        // Only first name and courtesy are saved, so the empty last name and email make the
        // profile form refuse with the enter_all_fields toast.
        PreferenceManager.setFirstName("Jean", context());
        PreferenceManager.setCourtesy("1", context());
        MainActivity activity = Screens.openSettings();
        click(activity, R.id.my_info_layout);
        shown(activity, ParamProfileFragment.class);
        click(activity, R.id.btn_suivant);
        assertEquals(context().getString(R.string.enter_all_fields), ShadowToast.getTextOfLatestToast());

        // Back returns to the profile list, where the password entry is.
        activity.onBackPressed();
        idle();
        click(activity, R.id.my_password_layout);
        shown(activity, ParamUpdateMyPasswordFragment.class);
        ((EditText) activity.findViewById(R.id.et_password)).setText("sanglier");
        // Only the password is filled and the confirmation is missing, so the same message shows.
        click(activity, R.id.btn_suivant);
        assertEquals(context().getString(R.string.enter_all_fields), ShadowToast.getTextOfLatestToast());
        ((EditText) activity.findViewById(R.id.et_password_confirm)).setText("sangliers");
        // sanglier and sangliers differ by one letter, which is enough for the mismatch message.
        click(activity, R.id.btn_suivant);
        assertEquals(context().getString(R.string.param_password_mismatch), ShadowToast.getTextOfLatestToast());
        // None of the three refusals may send anything.
        assertEquals(0, stub.server().count("PUT", "users"));
    }

    @Test
    public void aNewPasswordTypedTwiceIsSentHashedAndSignsInFromNowOn() throws Exception {
        stub.server().seed("PUT", "users", 200, "{}");
        MainActivity activity = Screens.openSettings();
        click(activity, R.id.my_password_layout);
        shown(activity, ParamUpdateMyPasswordFragment.class);
        ((EditText) activity.findViewById(R.id.et_password)).setText("sanglier");
        ((EditText) activity.findViewById(R.id.et_password_confirm)).setText("sanglier");
        click(activity, R.id.btn_suivant);

        Waits.until("the password sent", () -> stub.server().count("PUT", "users") == 1, 5000);
        // The expected value is encryptPassword over the password_key string followed by the plain
        // password, so the server never receives sanglier itself.
        String hash = LoginActivity.encryptPassword(context().getString(R.string.password_key) + "sanglier");
        assertEquals(hash, new JSONObject(stub.server().last("PUT", "users").body).getJSONObject("user").getString("password"));
        // After the server's answer the form gives way to the profile list.
        Waits.until("the profile list again", () -> activity.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof MyProfileListFragment, 5000);
        // The saved login password becomes that same hash, so a later automatic sign-in sends the
        // new password.
        assertEquals(hash, PreferenceManager.getLoginPassword(context()));
    }

    @Test
    public void aPhotoPickedInTheGalleryBecomesTheProfilePhoto() throws Exception {
        // Only the file's name matters below: it must appear as the filename of the multipart
        // part.
        File photo = new File(context().getCacheDir(), "jean.jpg");
        Files.write(photo.toPath(), "jpeg".getBytes(StandardCharsets.UTF_8));
        stub.server().seed("POST", "users/photos", 200, "{\"user\": {\"id\": 7, \"photo\": \"/uploads/users/jean.jpg\"}}");
        MainActivity activity = Screens.openSettings();
        click(activity, R.id.my_photo_layout);
        shown(activity, ParamUpdateMyPhotoFragment.class);
        click(activity, R.id.insert_photo);
        // The second entry of the chooser dialog is the gallery; the next lines check this by the
        // ACTION_PICK intent it starts.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        idle();

        Intent pick = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // The pick is answered as a gallery would, with the file's Uri as data, and the upload
        // starts from that result.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        // The path the server gives back under user.photo is what is kept as the profile photo, so
        // this wait ends only once that answer was handled.
        Waits.until("the photo kept", () -> "/uploads/users/jean.jpg".equals(PreferenceManager.getProfilePhoto(context())), 5000);
        // The upload is multipart, with the file under the field user[photo][file] and its own
        // name.
        assertTrue(stub.server().last("POST", "users/photos").body.contains("name=\"user[photo][file]\"; filename=\"jean.jpg\""));
        assertEquals(context().getString(R.string.photo_upload_success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void huntingCountriesAndHuntTypesAreChosenInTheServersLists() throws Exception {
        // These are the profile's own countries, only France at first.
        stub.server().seed("GET", "v2/user/profile/huntlocation/country", 200, "{\"countries\": [{\"id\": 1, \"name\": \"France\"}]}");
        // The full list marks with added which countries the profile already has: 1 shows checked,
        // 0 unchecked.
        stub.server().seed("GET", "v2/user/profile/huntlocation/countries", 200, "{\"countries\": ["
                + "{\"id\": 1, \"name\": \"France\", \"added\": 1}, {\"id\": 2, \"name\": \"Espagne\", \"added\": 0}]}");
        // The id in the add path is the country's, 2 for Espagne, not the user's 7.
        stub.server().seed("POST", "v2/users/2/profile/huntlocation/country", 200, "{}");
        stub.server().seed("GET", "v2/user/profile/hunttypes/practiced", 200, "{\"hunttypes\": [{\"id\": 4, \"name\": \"Battue\", \"added\": 1}]}");
        stub.server().seed("DELETE", "v2/users/4/profile/hunttype/practiced", 200, "{}");
        MainActivity activity = Screens.openSettings();
        click(activity, R.id.my_hunt_country_layout);
        shown(activity, ProfileCountryFragment.class);
        ListView mine = activity.findViewById(R.id.lst_pub_favoris);
        Waits.until("the profile's countries", () -> mine.getAdapter().getCount() == 1, 5000);

        click(activity, R.id.add_city);
        shown(activity, ProfileAddCountryFragment.class);
        ListView countries = activity.findViewById(R.id.lst_choice);
        Waits.until("the countries", () -> countries.getAdapter().getCount() == 2, 5000);
        assertTrue(countries.isItemChecked(0));
        assertFalse(countries.isItemChecked(1));
        // Touching the unchecked Espagne row adds that country with one POST.
        countries.performItemClick(null, 1, 1);
        Waits.until("Espagne added", () -> stub.server().count("POST", "v2/users/2/profile/huntlocation/country") == 1, 5000);

        // This is reseeded before going back, because the country screen reads its list again when
        // shown and must now find both countries.
        stub.server().seed("GET", "v2/user/profile/huntlocation/country", 200,
                "{\"countries\": [{\"id\": 1, \"name\": \"France\"}, {\"id\": 2, \"name\": \"Espagne\"}]}");
        activity.onBackPressed();
        idle();
        shown(activity, ProfileCountryFragment.class);
        ListView mineAgain = activity.findViewById(R.id.lst_pub_favoris);
        Waits.until("the profile's countries again", () -> mineAgain.getAdapter().getCount() == 2, 5000);

        activity.onBackPressed();
        idle();
        click(activity, R.id.my_hunt_type_layout);
        shown(activity, ProfileHuntTypeListFragment.class);
        // On the hunt type list this view id opens the practiced types.
        click(activity, R.id.my_info_layout);
        shown(activity, ProfileHuntTypeFragment.class);
        ListView types = activity.findViewById(R.id.lst_choice);
        Waits.until("the hunt types", () -> types.getAdapter().getCount() == 1 && types.isItemChecked(0), 5000);
        // Touching a checked type removes it. The DELETE path carries the type's id, 4, and the
        // row ends unchecked.
        types.performItemClick(null, 0, 0);
        Waits.until("Battue taken away", () -> stub.server().count("DELETE", "v2/users/4/profile/hunttype/practiced") == 1, 5000);
        assertFalse(types.isItemChecked(0));
    }
}
