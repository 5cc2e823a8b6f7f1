/*
 * Fixes CardCompletionView's token colour to agenda_bg_top through its protected constructor;
 * tokens and completion work exactly as in the parent.
 */
package fr.jaldalia.widget;

import android.content.Context;
import android.util.AttributeSet;

import fr.elnobex.naturapass.R;

/** The type 32 card field of the live hunt forms, its tokens in that screen's colour. */
public class NewCardCompletionView extends CardCompletionView {

    public NewCardCompletionView(Context context, AttributeSet attrs) {
        super(context, attrs, R.color.agenda_bg_top);
    }
}
