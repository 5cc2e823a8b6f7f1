/*
 * Opens EditCardValueFragment directly on MainActivity for a card built in the test and drives its
 * validate button. Each test first validates the untouched value and expects the required-value
 * toast while the screen stays. It then sets a value and checks that value was written back into
 * the same card object.
 */
package fr.elnobex.naturapass.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.Spinner;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.MainActivity;
import fr.elnobex.naturapass.bean.CardContent;
import fr.elnobex.naturapass.bean.ObservationCardDetail;
import fr.elnobex.naturapass.bean.PublicationFavorite;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.common.PreferenceUtils;
import fr.elnobex.naturapass.fragments.chasses.livecarte.EditCardValueFragment;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The rules of a report's card values, as a favourite's card is edited on a live hunt
 * (EditCardValueFragment): a required card takes no empty value, and what is validated goes back
 * to the card.
 */
@RunWith(RobolectricTestRunner.class)
public class CardValueRulesTest {

    private MainActivity activity;

    @Before
    public void mainScreen() {
        // Only a session id is set before MainActivity starts; the activity hosts the fragment
        // under test.
        PreferenceManager.setSessionID("s3ss10n", RuntimeEnvironment.getApplication());
        activity = Robolectric.setupActivity(MainActivity.class);
    }

    @Test
    public void aRequiredNumberIsRefusedAtZeroAndKeptOnceCounted() {
        ObservationCardDetail card = card(10, "Nombre d'animaux", 1);
        EditCardValueFragment screen = open(card);

        screen.getView().findViewById(R.id.btn_suivant).performClick();
        assertEquals(activity.getString(R.string.observation_require, "Nombre d'animaux"), ShadowToast.getTextOfLatestToast());
        // assertSame shows the refused validation left the same screen in place.
        assertSame(screen, current());

        // Starting from the zero that was just refused, two ups and one down give 0, 1, 2, 1, so
        // the count validated is 1.
        screen.getView().findViewById(R.id.arrow_up_int).performClick();
        screen.getView().findViewById(R.id.arrow_up_int).performClick();
        screen.getView().findViewById(R.id.arrow_down_int).performClick();
        screen.getView().findViewById(R.id.btn_suivant).performClick();
        // Idling lets the fragment's removal finish before isAdded is checked.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, card.valueInt);
        // Validating the value also sets the fav_card_change preference.
        assertTrue(PreferenceUtils.getBoolean("fav_card_change", false, activity));
        assertFalse(screen.isAdded());
    }

    @Test
    public void aRequiredChoiceTakesOneOfItsContentsNotThePrompt() {
        ObservationCardDetail card = card(30, "Sexe", 1);
        card.contents = new ArrayList<>(Arrays.asList(new CardContent(1, "Mâle"), new CardContent(2, "Femelle")));
        EditCardValueFragment screen = open(card);
        // The spinner's id is built from the card's type, 30 here.
        Spinner choice = screen.getView().findViewById(R.id.spinner_30);
        // With nothing chosen, the spinner shows the prompt string as its selected item.
        assertEquals(activity.getString(R.string.choise_type), choice.getSelectedItem());

        screen.getView().findViewById(R.id.btn_suivant).performClick();
        assertEquals(activity.getString(R.string.observation_require, "Sexe"), ShadowToast.getTextOfLatestToast());

        // Position 0 is the prompt and the contents follow in order, so 1 is the first content and
        // 2 is the second.
        choice.setSelection(2);
        shadowOf(Looper.getMainLooper()).idle();
        screen.getView().findViewById(R.id.btn_suivant).performClick();
        // The chosen content's text is written to valueText.
        assertEquals("Femelle", card.valueText);
    }

    /**
     * required is an int flag; the tests pass 1.
     */
    private ObservationCardDetail card(int type, String name, int required) {
        ObservationCardDetail card = new ObservationCardDetail();
        card.type = type;
        card.name = name;
        card.required = required;
        return card;
    }

    private EditCardValueFragment open(ObservationCardDetail card) {
        // The fragment replaces content_frame on the back stack under its own tag; idling the
        // looper commits it so its view exists before the test reads it.
        EditCardValueFragment screen = EditCardValueFragment.getInstance(new PublicationFavorite(), card, 109);
        activity.getSupportFragmentManager().beginTransaction().addToBackStack(null)
                .replace(R.id.content_frame, screen, "EditCardValueFragment").commit();
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    private Object current() {
        // The fragment that fills content_frame at the time of the call.
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }
}
