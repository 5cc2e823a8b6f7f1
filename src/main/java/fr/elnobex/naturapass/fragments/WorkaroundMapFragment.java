/*
 * Wraps the Google map fragment so that each touch down and lift on the map is reported to a
 * registered listener before the map handles it. onCreateView lays a transparent full-size
 * TouchableWrapper over the map view, and its dispatchTouchEvent calls mListener on ACTION_DOWN
 * and ACTION_UP only. The listener is called without a null check, so setListener must run before
 * the map can be touched.
 */
package fr.elnobex.naturapass.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.maps.SupportMapFragment;

public class WorkaroundMapFragment extends SupportMapFragment {

    public interface OnTouchListener {
        public abstract void onTouch();
    }

    private OnTouchListener mListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = super.onCreateView(inflater, container, savedInstanceState);

        TouchableWrapper frameLayout = new TouchableWrapper(getActivity());
        frameLayout.setBackgroundColor(getResources().getColor(android.R.color.transparent));
        ((ViewGroup) layout).addView(frameLayout,
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        return layout;
    }

    public void setListener(OnTouchListener listener) {
        mListener = listener;
    }

    public class TouchableWrapper extends FrameLayout {

        public TouchableWrapper(Context context) {
            super(context);
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    mListener.onTouch();
                    break;
                case MotionEvent.ACTION_UP:
                    mListener.onTouch();
                    break;
                default:
                    break;
            }
            // Returning super's result, false for this childless layout, lets each touch fall
            // through to the map view beneath.
            return super.dispatchTouchEvent(event);
        }

    }

}
