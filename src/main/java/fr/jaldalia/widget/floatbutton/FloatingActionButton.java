/*
 * A round image button drawn on an oval background that changes colour while pressed. Both colours
 * start as the theme's accent, or a fixed fallback when the theme has none. So there is no pressed
 * change until a different pressed colour is set, and each setter rebuilds the background.
 */
package fr.jaldalia.widget.floatbutton;

import android.content.Context;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ImageButton;

import fr.elnobex.naturapass.R;

/**
 * A round button showing its icon (android:src), 56dp across unless the layout gives a size,
 * in the theme's accent colour. Inside a {@link FloatingActionMenu} it is one of the menu's
 * actions.
 */
public class FloatingActionButton extends ImageButton {

    private final int size;
    private int colorNormal;
    private int colorPressed;

    public FloatingActionButton(Context context) {
        this(context, null);
    }

    public FloatingActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        // This is 56 dp in pixels. It is used only as the wanted size in onMeasure, where an exact
        // size from the layout overrides it and an at-most size caps it.
        size = Math.round(56 * density);
        setScaleType(ScaleType.CENTER);
        setElevation(4 * density);
        TypedValue accent = new TypedValue();
        int color = context.getTheme().resolveAttribute(R.attr.colorAccent, accent, true) ? accent.data : 0xFF607D8B;
        colorNormal = color;
        colorPressed = color;
        updateBackground();
    }

    void setColorNormal(int color) {
        colorNormal = color;
        updateBackground();
    }

    void setColorPressed(int color) {
        colorPressed = color;
        updateBackground();
    }

    private void updateBackground() {
        // The pressed state is added before the empty state set because a state list uses its
        // first matching entry, and the empty set matches every state.
        StateListDrawable background = new StateListDrawable();
        background.addState(new int[]{android.R.attr.state_pressed}, circle(colorPressed));
        background.addState(new int[0], circle(colorNormal));
        setBackground(background);
    }

    private static ShapeDrawable circle(int color) {
        ShapeDrawable circle = new ShapeDrawable(new OvalShape());
        circle.getPaint().setColor(color);
        return circle;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
    }
}
