/*
 * Passes agenda_bg_top as the text colour of the closed spinner; picking and joining work exactly
 * as in MultiSelectionSpinner.
 */
package fr.jaldalia.widget;

import android.content.Context;
import android.util.AttributeSet;

import fr.elnobex.naturapass.R;

/** The multi-selection spinner of the live hunt forms (agenda colour). */
public class NewMultiSelectionSpinner extends MultiSelectionSpinner {

    public NewMultiSelectionSpinner(Context context, AttributeSet attrs) {
        super(context, attrs, R.color.agenda_bg_top);
    }
}
