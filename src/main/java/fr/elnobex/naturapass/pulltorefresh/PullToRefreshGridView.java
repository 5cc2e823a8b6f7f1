/*
 * Wraps a GridView built from the layout's own attributes as the pullable view that
 * PullToRefreshBase manages, and passes the adapter and the item click listener straight to that
 * inner grid.
 */
package fr.elnobex.naturapass.pulltorefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListAdapter;

/** A GridView to pull; the layout's grid attributes (columns, spacing) go to the grid. */
public class PullToRefreshGridView extends PullToRefreshBase<GridView> {

    public PullToRefreshGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected GridView createRefreshableView(Context context, AttributeSet attrs) {
        GridView gridView = new GridView(context, attrs);
        // Each pullable view in this package takes android.R.id.list, so the inner view answers to
        // one id whatever its kind.
        gridView.setId(android.R.id.list);
        return gridView;
    }

    public void setAdapter(ListAdapter adapter) {
        getRefreshableView().setAdapter(adapter);
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        getRefreshableView().setOnItemClickListener(listener);
    }
}
