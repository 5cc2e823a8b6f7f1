/*
 * Stacks a header, the refreshable view and a footer in a vertical LinearLayout. Negative padding
 * hides the two rows, and scrolling this layout brings them into view. onInterceptTouchEvent and
 * onTouchEvent both pass the distance moved to startDragIfPulled, which starts a drag only past
 * the touch slop and at an end that may be pulled. While dragging, the scroll follows the finger
 * at half speed, up to one row. On release, a full row starts the refresh and a shorter pull
 * springs back; mRefreshing refuses all touches until onRefreshComplete.
 */
package fr.elnobex.naturapass.pulltorefresh;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * A refreshable view (list, grid or scroll view) with a loading row above and below it, out of
 * sight. Dragging the content past its top (or its bottom) pulls a loading row into view; letting
 * go once the row is fully shown starts a refresh and calls the listener, and
 * {@link #onRefreshComplete()} puts the rows away again. The {@link Mode} says which ends may be
 * pulled. Children given in a layout go into the refreshable view.
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

    /** Which ends of the content can be pulled to refresh. */
    public enum Mode {
        DISABLED, PULL_FROM_START, PULL_FROM_END, BOTH;

        boolean permitsPullFromStart() {
            return this == PULL_FROM_START || this == BOTH;
        }

        boolean permitsPullFromEnd() {
            return this == PULL_FROM_END || this == BOTH;
        }
    }

    /** Called when a pull from either end starts a refresh. */
    public interface OnRefreshListener<V extends View> {
        void onRefresh(PullToRefreshBase<V> refreshView);
    }

    /** Called with the end that was pulled: down from the start or up from the end. */
    public interface OnRefreshListener2<V extends View> {
        void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

        void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
    }

    /** The labels of every loading row at once. */
    public class LoadingLayoutProxy {
        public void setLastUpdatedLabel(CharSequence label) {
            // Reaches every row made by createLoadingLayout, header and footer alike.
            for (LoadingLayout layout : mLoadingLayouts) {
                layout.setSubLabel(label);
            }
        }
    }

    /** Pulled distance per pixel the finger moved. */
    private static final float FRICTION = 2f;

    private final T mRefreshableView;
    private final LoadingLayout mHeaderLayout;
    private final LoadingLayout mFooterLayout;
    /**
     * Filled by createLoadingLayout during construction; onReset and the label proxy loop over it.
     */
    private final List<LoadingLayout> mLoadingLayouts = new ArrayList<>();
    /**
     * Height of each loading row and also the full pull distance: 60 dp, for example 120 px at
     * density 2.
     */
    private final int mRowHeight;
    private final int mTouchSlop;
    private final Paint mIndicatorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * False while the constructor adds the built-in children, so addView lets those through to
     * this layout itself.
     */
    private boolean mInitialised;

    private Mode mMode = Mode.PULL_FROM_START;
    private boolean mShowIndicator = true;
    private OnRefreshListener<T> mOnRefreshListener;
    private OnRefreshListener2<T> mOnRefreshListener2;

    private boolean mRefreshing;
    private boolean mBeingDragged;
    private boolean mPullingFromStart;
    /**
     * The Y of the last ACTION_DOWN; moves are measured from it, not from the previous event.
     */
    private float mInitialY;

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mRowHeight = Math.round(60 * getResources().getDisplayMetrics().density);
        mIndicatorPaint.setColor(Color.GRAY);

        mHeaderLayout = createLoadingLayout(context);
        // Created between the two rows so the child order is header, content, footer.
        mRefreshableView = createRefreshableView(context, attrs);
        mFooterLayout = createLoadingLayout(context);
        super.addView(mHeaderLayout, -1, new LayoutParams(LayoutParams.MATCH_PARENT, mRowHeight));
        // A height of 0 with weight 1 lets the content take all the space the two rows leave.
        super.addView(mRefreshableView, -1, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
        super.addView(mFooterLayout, -1, new LayoutParams(LayoutParams.MATCH_PARENT, mRowHeight));
        // The negative padding keeps both rows just outside the visible area.
        setPadding(0, -mRowHeight, 0, -mRowHeight);
        // From here on, addView sends children to the refreshable view.
        mInitialised = true;
    }

    /** Makes the view that scrolls and refreshes; attrs are the ones of this view's layout. */
    protected abstract T createRefreshableView(Context context, AttributeSet attrs);

    /** A loading row, whose sub label follows {@link LoadingLayoutProxy#setLastUpdatedLabel}. */
    protected final LoadingLayout createLoadingLayout(Context context) {
        LoadingLayout layout = new LoadingLayout(context);
        // Registered here so that onReset and the label proxy reach the row.
        mLoadingLayouts.add(layout);
        return layout;
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        // Example: children declared in a layout file are added after the constructor, so they
        // land in the refreshable view; a content view that is not a ViewGroup throws.
        if (!mInitialised) {
            super.addView(child, index, params);
        } else if (mRefreshableView instanceof ViewGroup) {
            ((ViewGroup) mRefreshableView).addView(child, index, params);
        } else {
            throw new UnsupportedOperationException("The refreshable view holds no child views");
        }
    }

    public final T getRefreshableView() {
        return mRefreshableView;
    }

    public final void setMode(Mode mode) {
        mMode = mode;
        // Redraws so the arrows match the new mode.
        invalidate();
    }

    public final void setShowIndicator(boolean showIndicator) {
        mShowIndicator = showIndicator;
        invalidate();
    }

    public final void setOnRefreshListener(OnRefreshListener<T> listener) {
        mOnRefreshListener = listener;
        // Only one kind of listener is kept; setting one clears the other, so startRefresh calls
        // at most one.
        mOnRefreshListener2 = null;
    }

    public final void setOnRefreshListener(OnRefreshListener2<T> listener) {
        mOnRefreshListener2 = listener;
        mOnRefreshListener = null;
    }

    public final LoadingLayoutProxy getLoadingLayoutProxy() {
        // A new proxy on each call; every proxy acts on the same rows.
        return new LoadingLayoutProxy();
    }

    /** Ends the refresh: the loading rows go back out of sight and pulling is possible again. */
    public final void onRefreshComplete() {
        // Clearing mRefreshing lets both touch handlers accept events again.
        mRefreshing = false;
        mBeingDragged = false;
        onReset();
    }

    protected boolean isReadyForPullStart() {
        // canScrollVertically(-1) being false means the content is at its top; isReadyForPullEnd
        // does the same check for the bottom.
        return !mRefreshableView.canScrollVertically(-1);
    }

    protected boolean isReadyForPullEnd() {
        return !mRefreshableView.canScrollVertically(1);
    }

    /** Shows the refreshing state; fromStart tells which end was pulled. */
    protected void onRefreshing(boolean fromStart) {
        (fromStart ? mHeaderLayout : mFooterLayout).refreshing();
        // Scrolls exactly one row so the refreshing row stays fully shown: a negative value shows
        // the header, a positive one the footer.
        scrollTo(0, fromStart ? -mRowHeight : mRowHeight);
    }

    /** Back to the resting state after a refresh or an aborted pull. */
    protected void onReset() {
        // At scroll 0 the negative padding hides both rows again.
        scrollTo(0, 0);
        for (LoadingLayout layout : mLoadingLayouts) {
            layout.reset();
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // While disabled or refreshing nothing is intercepted, so the content scrolls normally.
        if (mMode == Mode.DISABLED || mRefreshing) {
            return false;
        }
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            mInitialY = event.getY();
            // Each new gesture starts without a drag.
            mBeingDragged = false;
        } else if (action == MotionEvent.ACTION_MOVE && !mBeingDragged) {
            startDragIfPulled(event.getY() - mInitialY);
        }
        // Returning true takes the rest of the gesture away from the content once a pull has
        // begun.
        return mBeingDragged;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mMode == Mode.DISABLED || mRefreshing) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mInitialY = event.getY();
                // Claims the down event only when some end could be pulled now, so later moves
                // come to this handler.
                return (mMode.permitsPullFromStart() && isReadyForPullStart())
                        || (mMode.permitsPullFromEnd() && isReadyForPullEnd());
            case MotionEvent.ACTION_MOVE:
                float moved = event.getY() - mInitialY;
                if (!mBeingDragged) {
                    startDragIfPulled(moved);
                }
                if (mBeingDragged) {
                    // Example: a 300 px move with FRICTION 2 pulls 150 px, which is capped at
                    // mRowHeight; with a 120 px row the label then shows the release text.
                    int pulled = Math.min(mRowHeight, Math.round(Math.abs(moved) / FRICTION));
                    // A negative scroll brings the header down into view; a positive one brings
                    // the footer up.
                    scrollTo(0, mPullingFromStart ? -pulled : pulled);
                    (mPullingFromStart ? mHeaderLayout : mFooterLayout).pulled(pulled >= mRowHeight);
                    return true;
                }
                return false;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mBeingDragged) {
                    mBeingDragged = false;
                    // Only a fully shown row starts a refresh; any shorter pull springs back
                    // through onReset.
                    if (Math.abs(getScrollY()) >= mRowHeight) {
                        startRefresh();
                    } else {
                        onReset();
                    }
                    return true;
                }
                return false;
            default:
                return false;
        }
    }

    private void startDragIfPulled(float moved) {
        // Moves within the touch slop don't count, so taps and small jitters still reach the
        // content.
        if (Math.abs(moved) <= mTouchSlop) {
            return;
        }
        // A positive move is downward and pulls the header; a negative one pulls the footer. A
        // move toward an end that is not allowed or not reached leaves the drag unstarted, and the
        // next move tries again.
        if (moved > 0 && mMode.permitsPullFromStart() && isReadyForPullStart()) {
            mPullingFromStart = true;
            mBeingDragged = true;
        } else if (moved < 0 && mMode.permitsPullFromEnd() && isReadyForPullEnd()) {
            mPullingFromStart = false;
            mBeingDragged = true;
        }
    }

    private void startRefresh() {
        // Set before the listener is called, so touches are refused until the listener's side ends
        // with onRefreshComplete.
        mRefreshing = true;
        onRefreshing(mPullingFromStart);
        if (mOnRefreshListener != null) {
            mOnRefreshListener.onRefresh(this);
        } else if (mOnRefreshListener2 != null) {
            if (mPullingFromStart) {
                mOnRefreshListener2.onPullDownToRefresh(this);
            } else {
                mOnRefreshListener2.onPullUpToRefresh(this);
            }
        }
    }

    /** Draws a small arrow at an end that can be pulled right now, when indicators are shown. */
    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // No arrow is drawn while a refresh or a drag already shows a row.
        if (!mShowIndicator || mRefreshing || mBeingDragged) {
            return;
        }
        // The arrow is a fifth of a row in size, and its right edge sits one size in from the
        // view's right side.
        float size = mRowHeight / 5f;
        float right = getWidth() - size;
        if (mMode.permitsPullFromStart() && isReadyForPullStart()) {
            drawArrow(canvas, right, mRefreshableView.getTop() + size, size);
        }
        if (mMode.permitsPullFromEnd() && isReadyForPullEnd()) {
            // A negative size mirrors the triangle: its point goes above baseY and it lies to the
            // right of the given x, so the bottom arrow points up.
            drawArrow(canvas, right, mRefreshableView.getBottom() - size, -size);
        }
    }

    private void drawArrow(Canvas canvas, float tipX, float baseY, float size) {
        // With a positive size, the base runs from tipX minus size to tipX along baseY, and the
        // point is size below the base's middle.
        Path arrow = new Path();
        arrow.moveTo(tipX - size, baseY);
        arrow.lineTo(tipX, baseY);
        arrow.lineTo(tipX - size / 2, baseY + size);
        arrow.close();
        canvas.drawPath(arrow, mIndicatorPaint);
    }
}
