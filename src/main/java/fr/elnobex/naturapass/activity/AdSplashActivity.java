/*
 * Full-screen interstitial whose image is fetched from the network by Universal Image Loader
 * rather than read from local storage. onCreate reads the link, image path, display time and type
 * from the intent. It schedules one timer task that finishes the activity on the UI thread, and
 * wires the close button and the image tap. onStop cancels the timer and onDestroy cancels the
 * task.
 */
package fr.elnobex.naturapass.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.services.BaseWebService;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Interstitial that closes itself after the ad's display time and opens the ad's link when tapped.
 */
public final class AdSplashActivity extends Activity {

    public static String LINK_PARTNER = "";
    public static String LINK_WEWANTU = "https://boutique.example/content/7-crowdfunding?from=Android&clic=interstice";
    /**
     * Ad type labels; the TYPE extra is read into mType as a string here, whereas AdActivity reads
     * it as an int.
     */
    public static String TYPE_PARTNER = "Partner";
    public static String TYPE_WEWANTU = "WeWantYou";

    private Timer mTimer = null;
    /**
     * Fires on the Timer thread and posts goToNextActivity to the UI thread, where finish must
     * run.
     */
    private TimerTask mTimerTask = new TimerTask() {
        @Override
        public void run() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    goToNextActivity();
                }
            });
        }
    };

    private String mSplashLink = "";
    private String mSplashImageUrl = "";
    private int mDelayTime = 5;
    private String mType = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.app_intertice_ad_fragment);

        Intent intent = getIntent();
        if(intent != null) {
            mSplashLink = intent.getStringExtra("LINK"); // For App link
            // The URL extra is a path appended to the web service's base image URL.
            mSplashImageUrl = BaseWebService.getBaseImageUrl() + intent.getStringExtra("URL");
            mDelayTime = intent.getIntExtra("DISPLAYTIME", 0);
            mType = intent.getStringExtra("TYPE");
        }
        mTimer = new Timer();
        // Seconds to milliseconds: a display time of 5 gives 5000 ms; a missing extra gives 0, so
        // the activity finishes almost immediately.
        int mDelaySecondTime = mDelayTime *1000;
        mTimer.schedule(mTimerTask, mDelaySecondTime);

        findViewById(R.id.btnClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ImageView imageView = (ImageView) findViewById(R.id.adImage);
        // Universal Image Loader must be initialised before getInstance is used here. It loads
        // asynchronously, so the display countdown starts before the image appears.
        ImageLoader.getInstance().displayImage(mSplashImageUrl, imageView);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAdPage();
            }
        });
    }

    private void goToNextActivity() {
        finish();
    }

    private void showAdPage() {
        // A null or empty link makes the tap do nothing; otherwise the link opens in an external
        // viewer and the interstitial closes.
        if(!TextUtils.isEmpty(mSplashLink)) {
            Intent intent =  new Intent(Intent.ACTION_VIEW).setData(Uri.parse(mSplashLink));
            startActivity(intent);
            finish();
        }
    }

    @Override
    protected void onStop() {
        // Cancelling the timer drops the pending close task once the screen is hidden.
        if(mTimer != null) {
            mTimer.cancel();
        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        if(mTimerTask != null) {
            mTimerTask.cancel();
        }
        super.onDestroy();
    }
}
