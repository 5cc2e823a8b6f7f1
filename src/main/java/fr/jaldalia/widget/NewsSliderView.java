/*
 * Builds one news page for an image slider. Each getView call inflates a fresh layout and fills
 * its four texts from the fields and the base class's description. It then hands the photo view to
 * the base class to load the page's image.
 */
package fr.jaldalia.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.daimajia.slider.library.SliderTypes.BaseSliderView;

import fr.elnobex.naturapass.R;

/**
 * A page of the news slider: the news photo, its title, date, text and the site it links to.
 */
public class NewsSliderView extends BaseSliderView {

    /**
     * These are set through the setters before the slider asks for the view; any left unset show
     * as empty text.
     */
    private String mTitle, mTime, mLink;

    public NewsSliderView(Context context) {
        super(context);
    }

    public void setmTitle(String title) {
        mTitle = title;
    }

    public void setmTime(String time) {
        mTime = time;
    }

    public void setLink(String link) {
        mLink = link;
    }

    @Override
    public View getView() {
        View v = LayoutInflater.from(getContext()).inflate(R.layout.news_slider_view, null);
        ((TextView) v.findViewById(R.id.news_title)).setText(mTitle);
        ((TextView) v.findViewById(R.id.news_time)).setText(mTime);
        ((TextView) v.findViewById(R.id.news_description)).setText(getDescription());
        ((TextView) v.findViewById(R.id.news_link)).setText(mLink);
        bindEventAndShow(v, (ImageView) v.findViewById(R.id.news_image));
        return v;
    }
}
