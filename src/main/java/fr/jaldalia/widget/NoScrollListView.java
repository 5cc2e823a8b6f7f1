/*
 * Turns the expanding list on at construction, so instances inflated from layouts measure to their
 * full height from the start.
 */
package fr.jaldalia.widget;

import android.content.Context;
import android.util.AttributeSet;

/** A list that never scrolls itself: always as tall as all its rows, inside a scrolling screen. */
public class NoScrollListView extends ExpandableHeightListView {

    public NoScrollListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setExpanded(true);
    }
}
