/*
 * Passes map_top_bar_bg as the text colour of the closed spinner; picking and joining work exactly
 * as in MultiSelectionSpinner.
 */
package fr.jaldalia.widget;

import android.content.Context;
import android.util.AttributeSet;

import fr.elnobex.naturapass.R;

/** The multi-selection spinner of the map forms of the live hunt (map colour). */
public class NewMapMultiSelectionSpinner extends MultiSelectionSpinner {

    public NewMapMultiSelectionSpinner(Context context, AttributeSet attrs) {
        super(context, attrs, R.color.map_top_bar_bg);
    }
}
