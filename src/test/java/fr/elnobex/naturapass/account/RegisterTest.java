/*
 * Walks account creation from the register button of the login screen. pick, fill and type drive
 * the form, and sendRefusedThenAccepted submits it twice against a server that refuses the first
 * POST and accepts the next. The avatar test goes through AvatarActivity, started for a result
 * whose answer is fed back. The gallery test returns a JPEG file as the picked image, so the POST
 * carries a file part. The field-check test shows the checks coming in order, the
 * register_cicilite choice, then the e-mail, then the image, with no request sent.
 */
package fr.elnobex.naturapass.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.AvatarActivity;
import fr.elnobex.naturapass.activity.LoginActivity;
import fr.elnobex.naturapass.activity.MainActivity;
import fr.elnobex.naturapass.activity.RegisterActivity;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.testing.StubServerRule;
import fr.elnobex.naturapass.testing.Waits;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.server.StubServer;

/** Creating an account, opened from the login screen: the form, its checks and the avatar. */
@RunWith(RobolectricTestRunner.class)
public class RegisterTest {

    @Rule
    public StubServerRule stub = new StubServerRule();

    private final Context context = RuntimeEnvironment.getApplication();
    private StubServer server;
    private RegisterActivity register;

    @Before
    public void openFromLogin() {
        server = stub.server();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.login_register_btn).performClick();
        // Each test starts from a RegisterActivity built with the intent the login screen started.
        register = Robolectric.buildActivity(RegisterActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
    }

    /** Taps a row of the list dialog the screen just opened. */
    private static void pick(int position) {
        // The latest dialog is the one the last click opened, and it must contain a view with id
        // listview.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView list = dialog.findViewById(R.id.listview);
        // A fresh row view from the adapter is passed with the position as both position and id,
        // so the item listener runs as a real tap would. Position 1, for example, arrives as 1 and
        // id 1.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    private void fill(String email) {
        // The selector's row 1 is what the avatar test later expects as courtesy 1 in the request
        // body.
        register.findViewById(R.id.reg_sex_select).performClick();
        pick(1);
        type(R.id.reg_prenom_etxt, "Jean");
        type(R.id.reg_name_etxt, "Dupont");
        type(R.id.reg_email_etxt, email);
        type(R.id.reg_zipcode_etxt, "33000");
        type(R.id.reg_password_etxt, "secret");
    }

    private void type(int id, String text) {
        ((EditText) register.findViewById(id)).setText(text);
    }

    /**
     * Reads the latest alert dialog's message; if no alert has been shown yet, this throws a
     * NullPointerException.
     */
    private static String alert() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /** Sends the form: refused with the server's message, which shows, then sent again and accepted. */
    private void sendRefusedThenAccepted() {
        String refusal = "L'adresse jean@chasse.fr est prise";
        // seedOnce serves the first POST to users with the 400, and the lasting seed answers every
        // later one with 200, so exactly two posts are counted below.
        server.seedOnce("POST", "users", 400, refusal);
        server.seed("POST", "users", 200, "{\"user_id\":\"12\"}");
        // After the account is accepted, the screen signs in through users/login and stores the
        // sid from this answer.
        server.seed("GET", "users/login", 200, "{\"user\":{\"id\":\"12\",\"sid\":\"new-s3ss10n\"}}");
        register.findViewById(R.id.reg_suivant_btn).performClick();
        // The refusal body shows as a toast, and the wait matches its exact text before the form
        // is sent again.
        Waits.until("the server's message", () -> refusal.equals(ShadowToast.getTextOfLatestToast()), 10000);
        register.findViewById(R.id.reg_suivant_btn).performClick();
        Waits.until("the main screen", register::isFinishing, 10000);
        assertEquals(2, server.count("POST", "users"));
    }

    @Test
    public void theAccountGoesOutWithTheChosenAvatarThenSignsIn() throws Exception {
        // the photo: "choose an avatar", then the fifth one
        register.findViewById(R.id.reg_image_imgview).performClick();
        pick(0);
        // The avatar picker is started for a result, so its intent is taken from the for-result
        // list.
        ShadowActivity.IntentForResult forAvatar = shadowOf(register).getNextStartedActivityForResult();
        AvatarActivity avatars = Robolectric.buildActivity(AvatarActivity.class, forAvatar.intent).setup().get();
        GridView grid = avatars.findViewById(R.id.avatar_gridView);
        // Grid position 4 is the fifth avatar, and the body later reports avatar 5, one above the
        // position.
        grid.getAdapter().getView(4, null, grid).performClick();
        // Hands AvatarActivity's result code and intent back to the register screen, as a finished
        // picker would.
        shadowOf(register).receiveResult(forAvatar.intent, shadowOf(avatars).getResultCode(), shadowOf(avatars).getResultIntent());

        fill("jean@chasse.fr");
        sendRefusedThenAccepted();

        // The last POST is the accepted second one, so its body shows what a resent form carries.
        JSONObject user = new JSONObject(server.last("POST", "users").body).getJSONObject("user");
        assertEquals("jean@chasse.fr", user.getString("email"));
        assertEquals("Jean", user.getString("firstname"));
        assertEquals("Dupont", user.getString("lastname"));
        assertEquals("33000", user.getString("zipcode"));
        assertEquals(1, user.getInt("courtesy"));
        assertEquals(5, user.getInt("avatar"));
        // The password goes out as encryptPassword gives it for password_key followed by the plain
        // password, just as in the sign-in query.
        assertEquals(LoginActivity.encryptPassword(register.getString(R.string.password_key) + "secret"), user.getString("password"));
        Intent next = shadowOf(register).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("new-s3ss10n", PreferenceManager.getSessionID(context));
    }

    @Test
    public void aPhotoFromTheGalleryGoesAgainWhenTheFirstTryIsRefused() throws Exception {
        // Storage permissions are granted so the picked file can be read from the cache directory.
        shadowOf((Application) context).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File photo = new File(context.getCacheDir(), "jean.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // A 40x30 JPEG at quality 90 is written to disk so the picked URI points at a real,
            // readable image.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        register.findViewById(R.id.reg_image_imgview).performClick();
        // Row 2 of the photo dialog opens the gallery, checked through the ACTION_PICK action of
        // the started intent.
        pick(2);
        Intent gallery = shadowOf(register).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, gallery.getAction());
        // Answers the pick with RESULT_OK and the file's URI as data, as a gallery would.
        shadowOf(register).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));

        fill("jean@chasse.fr");
        sendRefusedThenAccepted();
        // The accepted, second POST must still hold the user[photo][file] part, so the photo was
        // sent again after the refusal.
        assertTrue(server.last("POST", "users").body.contains("name=\"user[photo][file]\"; filename=\""));
    }

    @Test
    public void theFieldChecksShowTheirMessages() {
        // With the form still empty, the first check to fire is the one for register_cicilite.
        register.findViewById(R.id.reg_suivant_btn).performClick();
        assertEquals(register.getString(R.string.observation_require, register.getString(R.string.register_cicilite)), alert());

        fill("jean.chasse.fr");
        register.findViewById(R.id.reg_suivant_btn).performClick();
        assertEquals(register.getString(R.string.enter_valid_email), alert());

        type(R.id.reg_email_etxt, "jean@chasse.fr");
        register.findViewById(R.id.reg_suivant_btn).performClick();
        assertEquals(register.getString(R.string.image_empty), alert());
        // None of the three failed checks reached the server.
        assertTrue(server.requests().isEmpty());
    }
}
