/*
 * Builds one slider page for a MesLounges hunt: the name, the meeting-to-end hours and the meeting
 * address. The hunt and listener have to be set before the slider asks for the view. The hours go
 * through hour(), which parses the server's date-time text and formats just the time.
 */
package fr.jaldalia.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.daimajia.slider.library.SliderTypes.BaseSliderView;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.bean.MesLounges;
import fr.elnobex.naturapass.common.DateUtils;

/**
 * A page of the live hunts slider: the hunt's name, its hours and meeting place; a tap runs the
 * listener set on it.
 */
public class LiveSliderView extends BaseSliderView {

    /**
     * Must be set before getView, which reads it without a null check.
     */
    private MesLounges live;
    private View.OnClickListener clickListener;

    public LiveSliderView(Context context) {
        super(context);
    }

    public void setLive(MesLounges live) {
        this.live = live;
    }

    public void setClickListener(View.OnClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public View getView() {
        // A fresh view is inflated on every call, with no parent.
        View v = LayoutInflater.from(getContext()).inflate(R.layout.live_slider_view, null);
        ((TextView) v.findViewById(R.id.live_name)).setText(live.getLoungeName());
        ((TextView) v.findViewById(R.id.live_hours)).setText(getContext().getString(R.string.live_hours,
                hour(live.getMeetingDate()), hour(live.getEndDate())));
        ((TextView) v.findViewById(R.id.live_address)).setText(live.getMeetingAddress());
        // The listener is the one set at the time getView runs; a later setClickListener does not
        // reach views already built.
        v.setOnClickListener(clickListener);
        return v;
    }

    private static String hour(String date) {
        // The "yyyy-MM-dd'T'HH:mm:ssZZZZ" text is parsed to a long and reformatted as "HH'h'mm",
        // so a time part of 07:30:00 shows as "07h30".
        return DateUtils.longToStringDateTime("HH'h'mm", DateUtils.dateTimeStringToLong("yyyy-MM-dd'T'HH:mm:ssZZZZ", date));
    }
}
