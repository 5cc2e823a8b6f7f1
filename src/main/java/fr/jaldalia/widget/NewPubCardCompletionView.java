/*
 * Passes publication_color, the same colour CardCompletionView uses by default, so its tokens look
 * like the parent's.
 */
package fr.jaldalia.widget;

import android.content.Context;
import android.util.AttributeSet;

import fr.elnobex.naturapass.R;

/** The type 32 card field of the publication forms of the live hunt, its tokens in that screen's colour. */
public class NewPubCardCompletionView extends CardCompletionView {

    public NewPubCardCompletionView(Context context, AttributeSet attrs) {
        super(context, attrs, R.color.publication_color);
    }
}
