package fr.elnobex.naturapass.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.LoginActivity;
import fr.elnobex.naturapass.activity.MainActivity;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.testing.StubServerRule;
import fr.elnobex.naturapass.testing.Waits;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The main screen: its side menu and signing out.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Rule
    public StubServerRule stub = new StubServerRule();

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void signedIn() {
        PreferenceManager.setSessionID("s3ss10n", context);
        PreferenceManager.setDeviceToken("t0k3n", context);
    }

    @Test
    public void signOutFromTheMenuForgetsTheDeviceClearsTheSessionAndOpensSignIn() {
        stub.server().seed("DELETE", "users/android/devices/t0k3n", 200, "{}");
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);

        ListView menu = activity.findViewById(R.id.left_drawer);
        menu.performItemClick(null, MainActivity.MENU_DECONNEXION, MainActivity.MENU_DECONNEXION);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Waits.until("the sign-in screen", activity::isFinishing, 5000);

        assertEquals(1, stub.server().count("DELETE", "users/android/devices/t0k3n"));
        assertNull(PreferenceManager.getSessionID(context));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
    }
}
