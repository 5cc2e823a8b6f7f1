/*
 * Draws and measures spanned text with a given Typeface. Both overrides replace the paint's
 * typeface outright and never call super.
 */
package fr.jaldalia.widget;

import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.TypefaceSpan;

/**
 * A TypefaceSpan that draws and measures its text with the given Typeface (a font loaded from
 * assets) rather than a font family name.
 */
public class CustomTypefaceSpan extends TypefaceSpan {

    private final Typeface newType;

    public CustomTypefaceSpan(String family, Typeface type) {
        // The family name only satisfies TypefaceSpan's constructor; neither override reads it.
        super(family);
        newType = type;
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        // Replaces the typeface without calling super, so the family name plays no part here.
        ds.setTypeface(newType);
    }

    @Override
    public void updateMeasureState(TextPaint paint) {
        paint.setTypeface(newType);
    }
}
