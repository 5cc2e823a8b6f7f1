/*
 * Passes publication_color as the text colour of the closed spinner; picking and joining work
 * exactly as in MultiSelectionSpinner.
 */
package fr.jaldalia.widget;

import android.content.Context;
import android.util.AttributeSet;

import fr.elnobex.naturapass.R;

/** The multi-selection spinner of the publication forms of the live hunt (publication colour). */
public class NewPubMultiSelectionSpinner extends MultiSelectionSpinner {

    public NewPubMultiSelectionSpinner(Context context, AttributeSet attrs) {
        super(context, attrs, R.color.publication_color);
    }
}
