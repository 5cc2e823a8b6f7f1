/*
 * Shows a full-screen animated GIF ad that was saved earlier in the app's files directory, then
 * closes itself. onCreate reads the link, image path, display time and type from the launching
 * intent. It then schedules two tasks on one Timer: one finishes the activity after the display
 * time, the other reveals the close button after three seconds. Both tasks switch back to the UI
 * thread before touching views. Tapping the image opens the ad link, when there is one. onStop
 * cancels the timer and onDestroy cancels both tasks.
 */
package fr.elnobex.naturapass.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.common.AdsLoader;
import fr.elnobex.naturapass.services.BaseWebService;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

public class AdActivity extends AppCompatActivity {

    /**
     * Stays hidden until mTimerTaskShowClose fires and showClose makes it visible.
     */
    private RelativeLayout btnClose;

    private Timer mTimer = null;
    /**
     * Runs on the Timer's own thread, so it posts goToNextActivity to the UI thread. A TimerTask
     * can be scheduled only once, so each activity instance owns its own task objects.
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

    /**
     * Fires three seconds after onCreate and posts showClose to the UI thread, because views may
     * only be changed there.
     */
    private TimerTask mTimerTaskShowClose = new TimerTask() {
        @Override
        public void run() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showClose();
                }
            });
        }
    };

    private String mSplashLink = "";
    private String mSplashImageUrl = "";
    /**
     * Display time in seconds; when an intent is present it is replaced by the DISPLAYTIME extra,
     * which is 0 if the extra is absent.
     */
    private int mDelayTime = 5;
    private int mType = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_ad);

        Intent intent = getIntent();

        if(intent != null) {
            mSplashLink = intent.getStringExtra("LINK"); // For App link
            mSplashImageUrl = BaseWebService.getBaseImageUrl() + intent.getStringExtra("URLIMAGE");
            mDelayTime = intent.getIntExtra("DISPLAYTIME", 0);
            mType = intent.getIntExtra("TYPE", 0);
        }

        btnClose = (RelativeLayout) findViewById(R.id.btnClose);
        // Seconds to milliseconds: a DISPLAYTIME of 5 gives 5000 ms, and a missing extra gives 0,
        // so the ad closes almost at once.
        int mDelaySecondTime = mDelayTime *1000;
        mTimer = new Timer();
        // Both tasks share mTimer, so cancelling it in onStop drops whichever of them has not
        // fired yet.
        mTimer.schedule(mTimerTask, mDelaySecondTime);
        mTimer.schedule(mTimerTaskShowClose, 3 *1000);

        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        final GifImageView imageView = (GifImageView) findViewById(R.id.adImage);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAdPage();
            }
        });
        try {
            // The local file name comes from AdsLoader.getNameFromUrl applied to the full image
            // URL. If that file is missing or unreadable, the IOException is caught, the image
            // stays empty, and the timers still run.
            pl.droidsonroids.gif.GifDrawable gifFromFile = new GifDrawable(getFilesDir() + "/" + new AdsLoader(this).getNameFromUrl(mSplashImageUrl));
            imageView.setImageDrawable(gifFromFile);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void goToNextActivity() {
        finish();
    }

    private void showClose() {
        btnClose.setVisibility(View.VISIBLE);
    }

    // Show Interest Web Site
    private void showAdPage() {
        // With a null or empty link, taps on the image are ignored; otherwise ACTION_VIEW opens
        // the URI and the ad closes.
        if(!TextUtils.isEmpty(mSplashLink)) {
            Intent intent =  new Intent(Intent.ACTION_VIEW).setData(Uri.parse(mSplashLink));
            startActivity(intent);
            finish();
        }
    }

    @Override
    protected void onStop() {
        // Stops the pending close and show-close tasks once the screen is no longer visible.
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
        if(mTimerTaskShowClose != null) {
            mTimerTaskShowClose.cancel();
        }
        super.onDestroy();
    }
}
