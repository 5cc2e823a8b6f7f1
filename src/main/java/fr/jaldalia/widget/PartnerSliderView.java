/*
 * Builds one partners page for an image slider from two links and two drawable ids fixed at
 * construction. Each getView call inflates a new layout and sets up both logos through the same
 * method, so the two halves always behave alike.
 */
package fr.jaldalia.widget;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.daimajia.slider.library.SliderTypes.BaseSliderView;

import fr.elnobex.naturapass.R;

/**
 * A page of the partners slider: two partner logos side by side, each opening its site.
 */
public class PartnerSliderView extends BaseSliderView {

    private final String link1, link2;
    private final int logo1, logo2;

    public PartnerSliderView(Context context, String link1, String link2, int logo1, int logo2) {
        super(context);
        this.link1 = link1;
        this.link2 = link2;
        this.logo1 = logo1;
        this.logo2 = logo2;
    }

    @Override
    public View getView() {
        View v = LayoutInflater.from(getContext()).inflate(R.layout.partner_slider_view, null);
        showPartner((ImageView) v.findViewById(R.id.partner_logo1), logo1, link1);
        showPartner((ImageView) v.findViewById(R.id.partner_logo2), logo2, link2);
        return v;
    }

    /**
     * Shows the drawable in the logo and makes a tap open the link with whatever app handles a
     * view intent. With no such app the exception is only printed and the tap does nothing.
     */
    private void showPartner(ImageView logo, int image, final String link) {
        logo.setImageResource(image);
        logo.setOnClickListener(view -> {
            try {
                getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
        });
    }
}
