/*
 * Shows picked type-32 card values as coloured name tokens in a token autocomplete field.
 * Subclasses pick only the token colour, through the protected constructor. The static tokenView
 * builds the token view for this class and for ContactsCompletionView, each passing its own
 * colour.
 */
package fr.jaldalia.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.tokenautocomplete.TokenCompleteTextView;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.fragments.pubication.Type32Value;

/**
 * The field of a card value picked several times over from a list (type 32): each picked
 * {@link Type32Value} shows as a token of its name. Only options of the list become tokens;
 * typed text that matches none is dropped.
 */
public class CardCompletionView extends TokenCompleteTextView<Type32Value> {

    /**
     * A colour resource id, resolved each time a token is built.
     */
    private final int tokenColorRes;

    public CardCompletionView(Context context, AttributeSet attrs) {
        // The default token colour is publication_color.
        this(context, attrs, R.color.publication_color);
    }

    /** tokenColorRes is the colour of the tokens' background. */
    protected CardCompletionView(Context context, AttributeSet attrs, int tokenColorRes) {
        super(context, attrs);
        this.tokenColorRes = tokenColorRes;
    }

    @Override
    protected View getViewForObject(Type32Value object) {
        // The token shows only the value's name.
        return tokenView(getContext(), object.getName(), tokenColorRes);
    }

    @Override
    protected Type32Value defaultObject(String completionText) {
        return null;
    }

    /** A token: the text in white on a rounded patch of the given colour. */
    static TextView tokenView(Context context, String text, int colorRes) {
        TextView token = new TextView(context);
        token.setText(text);
        token.setTextColor(Color.WHITE);
        // 4dp in pixels. At density 2.0 the padding is 8px vertically and 16px horizontally, and
        // the corner radius is 24px.
        int padding = Math.round(4 * context.getResources().getDisplayMetrics().density);
        token.setPadding(2 * padding, padding, 2 * padding, padding);
        GradientDrawable background = new GradientDrawable();
        // ContextCompat resolves the colour resource in a way that also works on older platform
        // versions.
        background.setColor(ContextCompat.getColor(context, colorRes));
        background.setCornerRadius(3 * padding);
        token.setBackground(background);
        return token;
    }
}
