/*
 * Lets a ListView sit inside a scrolling parent. While expanded, it replaces the height spec with
 * an AT_MOST spec as large as a MeasureSpec can hold, so the list measures to the height of all
 * its rows.
 */
package fr.jaldalia.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * A ListView for use inside a scrolling parent: once expanded it measures to the height of all
 * its rows, so the parent scrolls the whole list instead of the list scrolling in a small window.
 */
public class ExpandableHeightListView extends ListView {

    /**
     * False until setExpanded(true), so the list measures normally.
     */
    private boolean expanded;

    public ExpandableHeightListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
        // Without this call, the change waits for some other layout pass.
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (expanded) {
            // The largest AT_MOST size makes the list measure every row it has.
            super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
        } else {
            // Collapsed, the parent's own height spec is used.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
