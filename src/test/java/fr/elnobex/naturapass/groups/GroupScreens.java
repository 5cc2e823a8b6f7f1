package fr.elnobex.naturapass.groups;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.MainActivity;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.testing.StubServerRule;
import fr.elnobex.naturapass.testing.Waits;

import org.junit.Before;
import org.junit.Rule;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import stubs.server.StubServer;

/**
 * The main screen of a signed-in user (id 7) and the groups screens opened in its content frame
 * as the screen before them opens them (the groups list that opens them all waits for the wall
 * and map parts).
 */
abstract class GroupScreens {

    @Rule
    public StubServerRule stub = new StubServerRule();

    protected StubServer server;
    protected MainActivity activity;

    @Before
    public void signedIn() {
        Context context = RuntimeEnvironment.getApplication();
        PreferenceManager.setSessionID("s3ss10n", context);
        PreferenceManager.setUserId("7", context);
        server = stub.server();
        activity = Robolectric.setupActivity(MainActivity.class);
    }

    static <T extends Fragment> T open(MainActivity activity, T fragment, Bundle args) {
        fragment.setArguments(args);
        activity.getSupportFragmentManager().beginTransaction()
                .replace(R.id.content_frame, fragment, fragment.getClass().getSimpleName()).addToBackStack(null).commit();
        idle();
        return fragment;
    }

    static Fragment current(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    static <V extends View> V view(MainActivity activity, int id) {
        return current(activity).getView().findViewById(id);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void click(MainActivity activity, int id) {
        view(activity, id).performClick();
        idle();
    }

    /** The row of that position, the list laid out on a phone-sized screen. */
    static View row(ListView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        return list.getChildAt(position + list.getHeaderViewsCount());
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    static void waitForRows(ListView list, int rows) {
        Waits.until(rows + " rows", () -> list.getAdapter() != null
                && list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount() == rows, 10000);
    }

    /** Waits for the screen's loading (its progress dialog) to end. */
    static void loaded() {
        Waits.until("the loading", () -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog)
                || !ShadowDialog.getLatestDialog().isShowing(), 10000);
    }

    /** The message of the alert the screen shows next; it is answered with its positive button. */
    static String answerAlert() {
        Waits.until("an alert", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog)
                && ShadowAlertDialog.getLatestAlertDialog().isShowing(), 10000);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        String message = String.valueOf(shadowOf(alert).getMessage());
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        return message;
    }
}
