/*
 * Wraps the map's view in a FrameLayout that intercepts nothing itself. On each touch-down it asks
 * every parent above it not to intercept the gesture, so a scrolling form around the map cannot
 * steal drags that start on it.
 */
package fr.jaldalia.widget;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.maps.SupportMapFragment;

/**
 * A map fragment for use inside a scrolling form: a finger put down on the map keeps the
 * scrolling parents from taking the gesture, so the map pans instead of the form scrolling.
 */
public class CustomMapFragment extends SupportMapFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The holder is passed to super as the container, so the map's view is laid out against
        // it.
        TouchHolder holder = new TouchHolder(inflater.getContext());
        // The map's own view is the holder's only child.
        holder.addView(super.onCreateView(inflater, holder, savedInstanceState));
        return holder;
    }

    /** Asks its parents not to intercept a gesture that starts on it (until the gesture ends). */
    private static class TouchHolder extends FrameLayout {

        TouchHolder(Context context) {
            super(context);
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent event) {
            // Only on ACTION_DOWN. requestDisallowInterceptTouchEvent climbs the whole parent
            // chain, and the framework clears the flag when the gesture ends, so each new gesture
            // asks again.
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN && getParent() != null) {
                getParent().requestDisallowInterceptTouchEvent(true);
            }
            return super.dispatchTouchEvent(event);
        }
    }
}
