/*
 * Shows a full-screen ad image built from fragment arguments, closes it by button, by timer or
 * after the image is tapped, and opens a web page on tap. getInstance packs the values and
 * onCreateView reads them back, loads the image and wires both taps. A Handler posts the same
 * close as the button once the display time passes, and onDestroyView cancels that post.
 */
package fr.elnobex.naturapass.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.fragments.chasses.livecarte.BaseSignalerQuoiFragment;
import fr.elnobex.naturapass.services.BaseWebService;

public class AppInterticeAdFragment extends BaseSignalerQuoiFragment {

    public static String LINK_PARTNER = "";
    public static String LINK_WEWANTU = "http://support-campaign.example/";
    public static String TYPE_PARTNER = "Partner";
    public static String TYPE_WEWANTU = "WeWantYou";

    private Handler mHandler = null;
    private String mSplashLink = "http://support-campaign.example/";
    private String mSplashImageUrl = "";
    private int mDelayTime = 5;
    private String mType = "";

    /**
     * Posted by mHandler after the display time and closes the ad exactly as the close button
     * does.
     */
    private Runnable mTimerTask = new Runnable() {
        @Override
        public void run() {
           onBackPress();
        }

    };

    /**
     * Stores the values under the keys that onCreateView reads; displaytime is in seconds, not
     * milliseconds.
     */
    public static AppInterticeAdFragment getInstance(String link, String url, int displaytime, String type) {
        Bundle bundle = new Bundle();
        bundle.putString("LINK", link);
        bundle.putString("URL", url);
        bundle.putInt("DISPLAYTIME", displaytime);
        bundle.putString("TYPE", type);
        AppInterticeAdFragment fragment = new AppInterticeAdFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.app_intertice_ad_fragment, container, false);

        View closeImage = view.findViewById(R.id.btnClose);
        closeImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPress();
            }
        });

        // Without arguments the field defaults stand, so the delay stays 5 seconds and the timer
        // still runs.
        if (getArguments()!=null) {
            mSplashLink = getArguments().getString("LINK","");
            mSplashImageUrl = BaseWebService.getBaseImageUrl() + getArguments().getString("URL","");
            mDelayTime = getArguments().getInt("DISPLAYTIME", 0);
            mType = getArguments().getString("TYPE", "");
        }

        ImageView splashImage = view.findViewById(R.id.adImage);
        imageLoader.displayImage(mSplashImageUrl, splashImage);
        splashImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showAdPage();
            }
        });

        // Auto-close only when the ad is shown for at least three seconds
        int delayTime = mDelayTime * 1000;
        // For example DISPLAYTIME 2 gives 2000 ms, so no handler is created and the ad stays until
        // closed; DISPLAYTIME 3 gives 3000 ms and closes the ad after three seconds.
        if (delayTime >= 3000) {
            mHandler = new Handler();
            mHandler.postDelayed(mTimerTask, delayTime);
        }

        return view;
    }

    /**
     * Hands LINK_WEWANTU to whatever app handles ACTION_VIEW, then closes the ad; if LINK_WEWANTU
     * is empty, a tap does nothing.
     */
    private void showAdPage() {
        String urlLink = "";
        if(!TextUtils.isEmpty(LINK_WEWANTU)){
            urlLink = LINK_WEWANTU;
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(urlLink)));
            onBackPress();
        }
    }

    @Override
    public void onStop() {
        super.onStop();

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // mHandler stays null when the display time was under three seconds, so there is then
        // nothing to cancel.
        if (mHandler != null) {
            mHandler.removeCallbacks(mTimerTask);
        }
    }
}
