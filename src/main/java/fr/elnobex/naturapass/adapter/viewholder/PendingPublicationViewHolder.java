/*
 * Holds one pending-publication row, inflated through the static create factory. Binding fills the
 * title, legend and formatted date. It shows the go-to-marker button only when both coordinates
 * are present.
 */
package fr.elnobex.naturapass.adapter.viewholder;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.bean.Publications;
import fr.elnobex.naturapass.common.DateUtils;

import java.util.Date;

import org.apache.commons.lang.StringEscapeUtils;

public class PendingPublicationViewHolder extends RecyclerView.ViewHolder {


    /**
     * Private, so rows are only built through create, which inflates the right layout.
     */
    private PendingPublicationViewHolder(@NonNull View itemView) {
        super(itemView);
    }


    public void bindPendingPublication(Publications publications) {
        // Hidden views are made visible again here, so a recycled row that once lacked a title
        // shows its own; the text is stored escaped and shown unescaped, as the wall does.
        if(!TextUtils.isEmpty(publications.getContent())) {
            ((TextView)itemView.findViewById(R.id.publicationsTitle)).setText(StringEscapeUtils.unescapeJava(publications.getContent()));
            itemView.findViewById(R.id.publicationsTitle).setVisibility(View.VISIBLE);
        } else {
            ((TextView)itemView.findViewById(R.id.publicationsTitle)).setVisibility(View.GONE);
        }
        // The legend is shown as stored, without the unescaping applied to the title.
        if(!TextUtils.isEmpty(publications.getLegend())) {
            ((TextView)itemView.findViewById(R.id.publicationLegend)).setText(publications.getLegend());
            itemView.findViewById(R.id.publicationLegend).setVisibility(View.VISIBLE);
        } else {
            ((TextView)itemView.findViewById(R.id.publicationLegend)).setVisibility(View.GONE);
        }

        ((TextView)itemView.findViewById(R.id.publicationDate)).setText(parseDate(publications.getCreated()));

        // Both longitude and latitude must be non-empty. If either is missing, the button is
        // hidden, so no marker navigation is offered.
        if(!TextUtils.isEmpty(publications.getLongi()) && !TextUtils.isEmpty(publications.getLati())) {
            itemView.findViewById(R.id.publicationGoToMarker).setVisibility(View.VISIBLE);
        } else {
            itemView.findViewById(R.id.publicationGoToMarker).setVisibility(View.GONE);
        }

    }

    /**
     * Parses with DateUtils.sdf_input and reformats with sdf_output. Empty input, the text "null",
     * or any parse exception all yield "", so the date view is left blank.
     */
    private String parseDate(String reponse) {
        try
        {
            if(!TextUtils.isEmpty(reponse) && !reponse.equals("null")) {
                Date date = DateUtils.sdf_input.parse(reponse);
                return DateUtils.sdf_output.format(date);
            }
        }
        catch (Exception e)
        {
            return "";
        }
        return "";
    }

    /**
     * The view is inflated with attachToRoot false, because RecyclerView attaches rows itself.
     */
    public static PendingPublicationViewHolder create(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.pending_publication_view_holder, parent, false);
        return new PendingPublicationViewHolder(view);
    }
}
