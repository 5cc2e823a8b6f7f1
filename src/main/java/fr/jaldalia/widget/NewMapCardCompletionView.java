/*
 * Fixes CardCompletionView's token colour to map_top_bar_bg through its protected constructor;
 * tokens and completion stay the parent's.
 */
package fr.jaldalia.widget;

import android.content.Context;
import android.util.AttributeSet;

import fr.elnobex.naturapass.R;

/** The type 32 card field of the map forms of the live hunt, its tokens in that screen's colour. */
public class NewMapCardCompletionView extends CardCompletionView {

    public NewMapCardCompletionView(Context context, AttributeSet attrs) {
        super(context, attrs, R.color.map_top_bar_bg);
    }
}
