/*
 * Wraps a ScrollView built from the layout attributes as the pullable view, with no adapter or
 * header handling of its own.
 */
package fr.elnobex.naturapass.pulltorefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/** A ScrollView to pull; the child given in the layout goes into the scroll view. */
public class PullToRefreshScrollView extends PullToRefreshBase<ScrollView> {

    public PullToRefreshScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected ScrollView createRefreshableView(Context context, AttributeSet attrs) {
        ScrollView scrollView = new ScrollView(context, attrs);
        // Same android.R.id.list id as the grid and list forms.
        scrollView.setId(android.R.id.list);
        return scrollView;
    }
}
