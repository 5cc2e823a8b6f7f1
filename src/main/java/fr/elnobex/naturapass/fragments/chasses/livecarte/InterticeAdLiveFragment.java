/*
 * An interstitial ad screen in the live flow. It goes back on its own two seconds after its view
 * is created, or earlier when the close button is tapped. Taps on the ad image are caught and do
 * nothing.
 */
package fr.elnobex.naturapass.fragments.chasses.livecarte;

import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import fr.elnobex.naturapass.R;

public class InterticeAdLiveFragment extends BaseSignalerQuoiFragment {

    /**
     * The handler is created in onCreateView, so it stays null if no view was ever made. The null
     * check in onDestroyView relies on this.
     */
    private Handler mHandler = null;

    private Runnable mTimerTask = new Runnable() {
        @Override
        public void run() {
            onBackPress();
        }
    };

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.intertice_ad_fragment, container, false);
        view.findViewById(R.id.btnClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPress();
            }
        });

        view.findViewById(R.id.adImage).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        mHandler = new Handler();
        // After 2000 ms the task calls onBackPress, unless onDestroyView has removed it first.
        mHandler.postDelayed(mTimerTask, 2000);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (mHandler != null) {
            // Removing the pending task stops a late onBackPress after the view is gone, for
            // example when the user closes the ad within the two seconds.
            mHandler.removeCallbacks(mTimerTask);
        }
    }
}
