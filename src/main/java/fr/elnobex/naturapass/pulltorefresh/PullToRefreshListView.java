/*
 * Builds the inner ListView with a hidden loading row as its first header. It overrides the
 * refresh and reset steps, so a refresh from the start shows that row inside the list instead of
 * calling the base onRefreshing, and onReset hides the row again.
 */
package fr.elnobex.naturapass.pulltorefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * A ListView to pull. The list's first row is a header of its own holding a loading row, shown
 * while a refresh pulled from the start runs, so that it scrolls with the list; item positions
 * given to listeners therefore count that header (the first item is at position 1).
 */
public class PullToRefreshListView extends PullToRefreshBase<ListView> {

    /**
     * Created in createRefreshableView and kept GONE except between onRefreshing(true) and
     * onReset.
     */
    private LoadingLayout mListHeaderLayout;

    public PullToRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected ListView createRefreshableView(Context context, AttributeSet attrs) {
        ListView listView = new ListView(context, attrs);
        listView.setId(android.R.id.list);
        FrameLayout headerFrame = new FrameLayout(context);
        mListHeaderLayout = createLoadingLayout(context);
        mListHeaderLayout.setVisibility(View.GONE);
        // The row gets a fixed height of 60 dp in pixels: at density 2.0 that is 120 px.
        headerFrame.addView(mListHeaderLayout, FrameLayout.LayoutParams.MATCH_PARENT,
                Math.round(60 * getResources().getDisplayMetrics().density));
        // Added as not selectable, yet it still takes position 0 of the list.
        listView.addHeaderView(headerFrame, null, false);
        return listView;
    }

    public void setAdapter(ListAdapter adapter) {
        getRefreshableView().setAdapter(adapter);
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        getRefreshableView().setOnItemClickListener(listener);
    }

    @Override
    protected void onRefreshing(boolean fromStart) {
        if (fromStart) {
            mListHeaderLayout.setVisibility(View.VISIBLE);
            mListHeaderLayout.refreshing();
            // scrollTo resets this container's own scroll offset, and setSelection(0) brings the
            // header row to the top.
            scrollTo(0, 0);
            getRefreshableView().setSelection(0);
        } else {
            // A refresh from the end keeps the base behaviour.
            super.onRefreshing(false);
        }
    }

    @Override
    protected void onReset() {
        // Hidden before the base reset runs, so the row never stays visible after a refresh ends.
        mListHeaderLayout.setVisibility(View.GONE);
        super.onReset();
    }
}
