/*
 * Adds nothing to the list it extends; it exists as its own type for use in layouts.
 */
package fr.jaldalia.widget;

import android.content.Context;
import android.util.AttributeSet;

/** The list of entities (federations) of the sentinelle screen, as tall as all its rows. */
public class NoScrollEntityListView extends NoScrollListView {

    public NoScrollEntityListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
