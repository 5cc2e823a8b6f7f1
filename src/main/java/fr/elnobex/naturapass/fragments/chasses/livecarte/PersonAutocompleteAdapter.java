/*
 * A SimpleAdapter for person autocomplete rows. The parent binds the data, then each row gets an
 * italic title, and the divider line is hidden on the last row only.
 */
package fr.elnobex.naturapass.fragments.chasses.livecarte;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import fr.elnobex.naturapass.R;

import java.util.List;
import java.util.Map;

public class PersonAutocompleteAdapter extends SimpleAdapter {
    
    private Typeface helevita_italic;
    
    public PersonAutocompleteAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
        super(context, data, resource, from, to);
        // The italic font is loaded from assets once per adapter instead of once per row.
        helevita_italic = Typeface.createFromAsset(context.getAssets(), "HelveticaNeueIt.ttf");
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        TextView titre = (TextView) view.findViewById(R.id.title);
        View line = view.findViewById(R.id.line);
        
        titre.setTypeface(helevita_italic);
        // The line is reset to visible first, because a recycled row that was last in the list may
        // still have it hidden. For example, with 3 items only position 2 hides it.
        line.setVisibility(View.VISIBLE);
        if (position == getCount() - 1) {
            line.setVisibility(View.GONE);
        }
        return view;
    }

    @Override
    public int getCount() {
        return super.getCount();
    }
}
