/*
 * Decides the text written into the search field when a suggestion is picked.
 */
package fr.jaldalia.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AutoCompleteTextView;

import java.util.Map;

/**
 * A search field whose suggestions are maps (places, people) with their shown text under
 * "description": picking one puts that text in the field.
 */
public class PlaceAutoCompleteTextView extends AutoCompleteTextView {

    public PlaceAutoCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected CharSequence convertSelectionToString(Object selectedItem) {
        // A map without a description entry, or with a null one, empties the field; any item that
        // is not a map falls back to the default conversion.
        if (selectedItem instanceof Map) {
            Object description = ((Map<?, ?>) selectedItem).get("description");
            return description == null ? "" : description.toString();
        }
        return super.convertSelectionToString(selectedItem);
    }
}
