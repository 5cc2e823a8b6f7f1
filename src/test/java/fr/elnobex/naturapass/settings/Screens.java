/*
 * Brings MainActivity up as a signed-in user and drives it the way touches would. Every action
 * idles the main looper afterwards, so work it posted has run before a test asserts. shown then
 * waits for the fragment in content_frame, since screens can change later still.
 */
package fr.elnobex.naturapass.settings;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.ListView;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.MainActivity;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.common.Utils;
import fr.elnobex.naturapass.database.CacheDatabaseHelper;
import fr.elnobex.naturapass.testing.Waits;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The settings as a user reaches them: signed in, MainActivity's menu entry, then touches. */
final class Screens {
    private Screens() {
    }

    /** The application of the running test. */
    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    static MainActivity openSettings() {
        MainActivity activity = signedIn();
        click(activity, R.id.setting_layout);
        return activity;
    }

    /** MainActivity, signed in, on the screen of that entry of the side menu's list. */
    static MainActivity open(int entry) {
        MainActivity activity = signedIn();
        ListView menu = activity.findViewById(R.id.left_drawer);
        menu.performItemClick(null, entry, entry);
        idle();
        return activity;
    }

    private static MainActivity signedIn() {
        // Drops the static database helper a previous test left, so this test does not reuse it
        // with another application.
        CacheDatabaseHelper.instance = null;
        // A session id and a user id in the preferences are what make the activity start signed
        // in.
        PreferenceManager.setSessionID("s3ss10n", context());
        PreferenceManager.setUserId("7", context());
        return Robolectric.setupActivity(MainActivity.class);
    }

    /** A json file the screens keep for the user ({} when there is none). */
    static JSONObject cached(String name) {
        try {
            String json = Utils.loadJsonFile(context(), name);
            // An empty file, or none, reads as {}. JSON that fails to parse fails the test.
            return new JSONObject(json.isEmpty() ? "{}" : json);
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
    }

    /** A field of a multipart form as the server got it, or null. */
    static String field(String body, String name) {
        // Matches a part header's name, the blank line, and the value up to the end of its line,
        // with CRLF or LF. The name is quoted because names like weapon[name] hold brackets. For
        // name="dog[sex]" followed by a blank line and 0, this gives 0.
        Matcher value = Pattern.compile("name=\"" + Pattern.quote(name) + "\"\r?\n\r?\n(.*?)\r?\n").matcher(body);
        // Only the first part of that name counts. It gives null when there is none, which tests
        // use to show a field was not sent.
        return value.find() ? value.group(1) : null;
    }

    /** Says yes to the question asked last. */
    static void confirm() {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void click(MainActivity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    /** The screen shown, once it is of that class. */
    static <T extends Fragment> T shown(MainActivity activity, Class<T> type) {
        // Polls until the fragment in content_frame is of the class, then returns it, so a slow
        // transaction does not fail a test at once.
        Waits.until(type.getSimpleName(), () -> type.isInstance(activity.getSupportFragmentManager().findFragmentById(R.id.content_frame)), 5000);
        return type.cast(activity.getSupportFragmentManager().findFragmentById(R.id.content_frame));
    }
}
