/*
 * Shows a list of CardContent items as rows with a checkbox image and an HTML-rendered name, and
 * keeps a multiple-choice answer in an ObservationCardDetail. A tap on a row's checkbox or title
 * flips that card's selected flag and updates the checkbox image. selectedValues then rebuilds
 * detail.valueText from the selected cards. The adapter works directly on the list it was given,
 * so selection is stored in the CardContent objects and survives row recycling. The from value
 * only picks the checkbox drawable.
 */
package fr.elnobex.naturapass.fragments.chasses.livecarte;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.bean.CardContent;
import fr.elnobex.naturapass.bean.ObservationCardDetail;
import fr.elnobex.naturapass.common.NPConstants;

import java.util.ArrayList;

public class Type40Adapter extends ArrayAdapter<CardContent> {

    /**
     * Holds child views for one row.
     */
    class ViewHolder {
        ImageView checkbox;
        TextView title;
    }

    private Context context;
    private ArrayList<CardContent> values;
    private Typeface helevita_regular;
    /**
     * Screen code passed by the caller. getView compares it with NPConstants.FROM_MUR and FROM_MAP
     * to choose the checkbox selector, and any other value gets the default selector.
     */
    private int from;
    /**
     * Receives the joined selection in valueText. It is written only when a row is tapped, so it
     * keeps whatever the caller set until the first tap.
     */
    private ObservationCardDetail detail;

    public Type40Adapter(Context context,
                                    ArrayList<CardContent> values,
                                    ObservationCardDetail detail,
                                    int from) {
        // Passing -1 as the layout id works because getView inflates its own row layout and never
        // falls back to ArrayAdapter's default view.
        super(context, -1, values);
        this.context = context;
        this.values = values;
        this.detail = detail;
        // The font is loaded once per adapter and applied to each newly inflated title, not on
        // every bind.
        helevita_regular = Typeface.createFromAsset(context.getAssets(),
                "HelveticaNeue-Roman.otf");
        this.from = from;

    }

    @Override
    public int getCount() {
        return values.size();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        // view holder pattern
        if (null == convertView) {

            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.card_with_checkbox_item,
                    parent, false);
            final ViewHolder holder = new ViewHolder();
            holder.checkbox = (ImageView) convertView.findViewById(R.id.checkbox);
            holder.title = (TextView) convertView.findViewById(R.id.title);
            holder.title.setTypeface(helevita_regular);
            // 100: publication screen, 105: map screen
            if(from == NPConstants.FROM_MUR)
                holder.checkbox.setBackgroundResource(R.drawable.checkpub_selector);
            else if(from == NPConstants.FROM_MAP)
                holder.checkbox.setBackgroundResource(R.drawable.checkbox_map_selector);
            else
                holder.checkbox.setBackgroundResource(R.drawable.checkbox_selector);
            convertView.setTag(holder);

        }


        // Rows are bound on every call, including recycled ones, so the text, checkbox state and
        // click listener below are all reset for the current position.
        final ViewHolder viewHolder = (ViewHolder) convertView.getTag();
        final CardContent card = values.get(position);
        if (null == card) {
            return convertView;
        }
        viewHolder.title.setText(Html.fromHtml(card.name));



        // The selected state is set in both branches because a recycled view may still show the
        // previous row's state.
        if(card.selected)
            viewHolder.checkbox.setSelected(true);
        else
            viewHolder.checkbox.setSelected(false);

        // A new listener is created on each bind so that it captures this position's card and
        // holder. Keeping the listener from a recycled view would toggle the card of the row it
        // was first bound to.
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(card.selected)
                {
                    card.selected = false;
                    viewHolder.checkbox.setSelected(false);
                }else
                {
                    card.selected = true;
                    viewHolder.checkbox.setSelected(true);
                }

                // Rebuilding from the whole list, rather than adding or removing one name, keeps
                // valueText in list order whatever order the taps came in.
                selectedValues();
            }
        };
        viewHolder.checkbox.setOnClickListener(onClickListener);
        viewHolder.title.setOnClickListener(onClickListener);

        return convertView;
    }

    /**
     * Joins the names of selected cards with ";" in list order and stores the result in
     * detail.valueText. For selected "A" and "C" it gives "A;C", and with no selection it gives
     * "".
     */
    public void selectedValues()
    {

        StringBuilder result = new StringBuilder();
        for(CardContent selectedCard : values)
        {
            if(selectedCard.selected)
            {
                result.append(selectedCard.name).append(";");
            }
        }
        String allTagsValue = result.toString();
        // This drops the trailing ";" that the loop leaves after the last name.
        if(!TextUtils.isEmpty(allTagsValue))
            allTagsValue = allTagsValue.substring(0, allTagsValue.length()-1);

        detail.valueText = allTagsValue;
    }

    /* (non-Javadoc)
     * @see android.widget.ArrayAdapter#getItem(int)
     */
    @Override
    public CardContent getItem(int position) {
        // Out-of-range positions return null instead of throwing.
        if (position >= 0 && position < values.size()) {
            return values.get(position);
        }

        return null;
    }


}
