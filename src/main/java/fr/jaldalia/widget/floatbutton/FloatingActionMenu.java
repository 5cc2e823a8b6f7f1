/*
 * A view group that stacks action buttons in a column above its own menu button at the bottom
 * right, each with an optional label to its left. Inflated children become the action buttons, and
 * onFinishInflate then adds labels and the menu button after them; actionButtons relies on that
 * child order. Opening and closing only fade buttons and labels, while measure and layout always
 * reserve room for every non-GONE button, so the group's size does not change on open.
 */
package fr.jaldalia.widget.floatbutton;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A menu button (bottom right) that opens its child {@link FloatingActionButton}s, stacked above
 * it, each with its content description as a label beside it. Children set GONE stay out of the
 * menu. The listener hears every opening and closing.
 */
public class FloatingActionMenu extends ViewGroup {

    public interface OnMenuToggleListener {
        void onMenuToggle(boolean opened);
    }

    private static final long ANIMATION_MS = 200;

    private final int spacing;
    private final FloatingActionButton menuButton;
    /**
     * Keyed by action button. Buttons without a content description have no entry, so lookups can
     * return null, which show, hide, measure and layout all allow.
     */
    private final Map<View, TextView> labels = new HashMap<>();
    private boolean opened;
    /**
     * Used for taps on the menu button and touches outside; open and close called directly take
     * their own flag.
     */
    private boolean animated = true;
    private boolean closedOnTouchOutside;
    private OnMenuToggleListener toggleListener;

    public FloatingActionMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        spacing = Math.round(12 * getResources().getDisplayMetrics().density);
        menuButton = new FloatingActionButton(context);
        menuButton.setImageResource(android.R.drawable.ic_input_add);
        menuButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (opened) {
                    close(animated);
                } else {
                    open(animated);
                }
            }
        });
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        for (int i = 0; i < getChildCount(); i++) {
            final View button = getChildAt(i);
            // Visible buttons start INVISIBLE so the menu begins closed; GONE ones stay GONE and
            // so stay out of actionButtons.
            if (button.getVisibility() != GONE) {
                button.setVisibility(INVISIBLE);
            }
            if (!TextUtils.isEmpty(button.getContentDescription())) {
                labels.put(button, makeLabel(button));
            }
        }
        for (TextView label : labels.values()) {
            // Labels are added only after the loop, because adding children while indexing them
            // would change getChildCount and the indices.
            addView(label);
        }
        // The menu button goes last, so it is drawn above the other children.
        addView(menuButton);
    }

    private TextView makeLabel(final View button) {
        TextView label = new TextView(getContext());
        label.setText(button.getContentDescription());
        label.setTextColor(Color.WHITE);
        int padding = spacing / 2;
        label.setPadding(padding, padding / 2, padding, padding / 2);
        GradientDrawable background = new GradientDrawable();
        background.setColor(0xCC333333);
        background.setCornerRadius(padding);
        label.setBackground(background);
        label.setVisibility(INVISIBLE);
        label.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                button.performClick();
            }
        });
        return label;
    }

    public boolean isOpened() {
        return opened;
    }

    public void open(boolean animate) {
        // Opening an open menu returns at once, so the listener only hears real changes.
        if (opened) {
            return;
        }
        opened = true;
        for (View button : actionButtons()) {
            show(button, animate);
            show(labels.get(button), animate);
        }
        menuButton.setRotation(45);
        if (toggleListener != null) {
            toggleListener.onMenuToggle(true);
        }
    }

    public void close(boolean animate) {
        if (!opened) {
            return;
        }
        opened = false;
        for (View button : actionButtons()) {
            hide(button, animate);
            hide(labels.get(button), animate);
        }
        menuButton.setRotation(0);
        if (toggleListener != null) {
            toggleListener.onMenuToggle(false);
        }
    }

    /** Closes the menu and hides it whole, menu button included. */
    public void hideMenu(boolean animate) {
        close(animate);
        setVisibility(INVISIBLE);
    }

    public void hideMenuButton(boolean animate) {
        close(animate);
        menuButton.setVisibility(INVISIBLE);
    }

    public void showMenuButton(boolean animate) {
        show(menuButton, animate);
    }

    public void setMenuButtonColorNormal(int color) {
        menuButton.setColorNormal(color);
    }

    public void setMenuButtonColorPressed(int color) {
        menuButton.setColorPressed(color);
    }

    public void setOnMenuToggleListener(OnMenuToggleListener listener) {
        toggleListener = listener;
    }

    /** With true, a touch on the open menu's free space (not on a button) closes it. */
    public void setClosedOnTouchOutside(boolean close) {
        closedOnTouchOutside = close;
    }

    public void setAnimated(boolean animated) {
        this.animated = animated;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only touches that no child took reach this method. Returning false when the menu is
        // closed, or the option is off, lets those touches pass to the views behind.
        if (!closedOnTouchOutside || !opened) {
            return false;
        }
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            close(animated);
        }
        // Claiming the down event is what lets the up event arrive here; the menu closes when the
        // finger lifts, not when it touches.
        return true;
    }

    /** The menu's action buttons that are not GONE, bottom first. */
    private List<View> actionButtons() {
        List<View> buttons = new ArrayList<>();
        // Walks from the last child backwards, skipping the menu button and the labels, so the
        // last button inflated comes first and is placed lowest.
        for (int i = getChildCount() - 1; i >= 0; i--) {
            View child = getChildAt(i);
            if (child != menuButton && !labels.containsValue(child) && child.getVisibility() != GONE) {
                buttons.add(child);
            }
        }
        return buttons;
    }

    private void show(View view, boolean animate) {
        if (view == null) {
            return;
        }
        // Stops any fade still running on the view so it cannot work against this one.
        view.animate().cancel();
        view.setVisibility(VISIBLE);
        if (animate) {
            view.setAlpha(0f);
            view.animate().alpha(1f).setDuration(ANIMATION_MS);
        } else {
            // Needed because an earlier fade-out may have left alpha at 0.
            view.setAlpha(1f);
        }
    }

    private void hide(final View view, boolean animate) {
        if (view == null) {
            return;
        }
        view.animate().cancel();
        if (animate) {
            // The view stays visible while it fades and becomes INVISIBLE only when the fade ends.
            view.animate().alpha(0f).setDuration(ANIMATION_MS).withEndAction(new Runnable() {
                @Override
                public void run() {
                    view.setVisibility(INVISIBLE);
                }
            });
        } else {
            view.setVisibility(INVISIBLE);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        measureChildren(widthMeasureSpec, heightMeasureSpec);
        int width = menuButton.getMeasuredWidth();
        int height = menuButton.getMeasuredHeight();
        for (View button : actionButtons()) {
            TextView label = labels.get(button);
            int labelWidth = label == null ? 0 : label.getMeasuredWidth() + spacing;
            // Buttons are centred on the menu button's column, so the wider of the two sets that
            // column, and a label adds its own width plus spacing to the left.
            width = Math.max(width, Math.max(button.getMeasuredWidth(), menuButton.getMeasuredWidth()) + labelWidth);
            // For example, a 56 dp menu button and two 56 dp buttons with 12 dp spacing give 56 +
            // 2 × 68 = 192 dp of height before padding.
            height += button.getMeasuredHeight() + spacing;
        }
        width += getPaddingLeft() + getPaddingRight();
        height += getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Every button shares the vertical centre line of the menu button, which sits against the
        // right and bottom padding.
        int centerX = r - l - getPaddingRight() - menuButton.getMeasuredWidth() / 2;
        int bottom = b - t - getPaddingBottom();
        placeAt(menuButton, centerX, bottom);
        bottom -= menuButton.getMeasuredHeight() + spacing;
        for (View button : actionButtons()) {
            placeAt(button, centerX, bottom);
            TextView label = labels.get(button);
            if (label != null) {
                // The label's right edge ends one spacing to the left of the button.
                int labelRight = centerX - button.getMeasuredWidth() / 2 - spacing;
                // Centres the label on the button: with the button's bottom at 500, a 56 px button
                // and a 30 px label, the top is 457 and both centres fall at 472.
                int labelTop = bottom - (button.getMeasuredHeight() + label.getMeasuredHeight()) / 2;
                label.layout(labelRight - label.getMeasuredWidth(), labelTop, labelRight,
                        labelTop + label.getMeasuredHeight());
            }
            bottom -= button.getMeasuredHeight() + spacing;
        }
    }

    private static void placeAt(View view, int centerX, int bottom) {
        int left = centerX - view.getMeasuredWidth() / 2;
        view.layout(left, bottom - view.getMeasuredHeight(), left + view.getMeasuredWidth(), bottom);
    }
}
