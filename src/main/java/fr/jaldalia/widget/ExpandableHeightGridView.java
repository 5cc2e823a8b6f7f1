/*
 * Lets a GridView sit inside a scrolling parent. While expanded, it measures with a near-unbounded
 * AT_MOST height so all its rows are laid out, and the parent does the scrolling.
 */
package fr.jaldalia.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * A GridView for use inside a scrolling parent: once expanded it measures to the height of all
 * its rows of cells, so the parent scrolls the whole grid.
 */
public class ExpandableHeightGridView extends GridView {

    /**
     * False by default, so the grid measures as a normal GridView.
     */
    private boolean expanded;

    public ExpandableHeightGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
        // requestLayout makes the new mode take effect on the next measure pass.
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (expanded) {
            // Integer.MAX_VALUE >> 2 is the largest size that fits the 30 size bits of a
            // MeasureSpec; the top two bits hold the mode.
            super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
