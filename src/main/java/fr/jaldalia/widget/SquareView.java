/*
 * Passes the width spec as both specs to the default measure, so the height is resolved from the
 * same constraint as the width.
 */
package fr.jaldalia.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/** A plain view (a colour swatch) whose height always equals its width. */
public class SquareView extends View {

    public SquareView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }
}
