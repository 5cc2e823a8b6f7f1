/*
 * Drives MultiSelectionSpinner through its choice dialog and checks what its listener reports
 * after each tap and what the spinner then shows.
 */
package fr.elnobex.naturapass.widget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import fr.jaldalia.widget.MultiSelectionSpinner;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MultiSelectionSpinnerTest {

    @Test
    public void reportsWhatWasPickedJoinedBySemicolons() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final MultiSelectionSpinner spinner = new MultiSelectionSpinner(activity, null);
        final List<String> reported = new ArrayList<>();
        spinner.setItems(Arrays.asList("Oak", "Pine", "Ash"), new MultiSelectionSpinner.DialogListener() {
            @Override
            public void onClick(boolean isChecked) {
                // Records the tapped item's new state with the picks joined at that moment.
                reported.add(isChecked + " " + spinner.getSelectedItemsAsStringNotSpace());
            }
        });
        // A stored value restores its picks; names not in the list are dropped.
        spinner.setSelection("Ash;Elm".split(";"));
        // Elm is not among the items, so only Ash stays picked.
        assertEquals("Ash", spinner.getSelectedItemsAsStringNotSpace());

        spinner.performClick();
        // Lets the dialog opened by the click show before it is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Position 0 ticks Oak, which is joined ahead of Ash in item order: reported as true
        // Oak;Ash.
        dialog.getListView().performItemClick(null, 0, 0);
        // Position 2 unticks Ash, leaving Oak alone: reported as false Oak.
        dialog.getListView().performItemClick(null, 2, 2);

        assertEquals(Arrays.asList("true Oak;Ash", "false Oak"), reported);
        // The spinner shows the picks.
        assertEquals("Oak", spinner.getAdapter().getItem(0));
    }
}
