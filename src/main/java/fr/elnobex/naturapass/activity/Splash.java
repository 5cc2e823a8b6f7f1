/*
 * Launch screen that records the device name, keeps any push-notification extras, and refreshes
 * the cached interstitial ad in the background at most once a day while online. After a two-second
 * pause a worker thread routes the user: to the dashboard when a session ID is stored, otherwise
 * to login. It then starts the first-run tutorial and the cached ad after that screen, in that
 * order. The background download and the ad display share only the JSON file in the external cache
 * directory and the stored cache timestamp.
 */
package fr.elnobex.naturapass.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.akexorcist.roundcornerprogressbar.TextRoundCornerProgressBar;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.InternetConnection;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.common.PreferenceUtils;
import fr.elnobex.naturapass.common.Utils;
import fr.elnobex.naturapass.services.BaseWebService;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;

public class Splash extends Activity {

    private Thread mSplashThread;
    boolean finishCacheSmallData = false;
    boolean finishCacheShapes = false;
    boolean finishCacheDistributor = false;
    boolean finishFriends = false;
    String pushType;
    Splash splash = this;
    Activity activity;
    Context context;
    TextView tvcontent;
    /**
     * Post identifier taken from push extras in goToDashboard.
     */
    String postId;
    TextRoundCornerProgressBar progressBar;
    RelativeLayout rlProgress;
    TextView loadingpercent;

    /**
     * Relative path of the ad endpoint, which is called without a session.
     */
    private final String CON_ADS_URL = "users/interstice";
    private final String cacheJsonFileName = "cachedAdJson.json";
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms, the minimum age before the cached ad is refreshed.
     */
    private final long DAY_IN_MILSECOND = 24 * 60 * 60 * 1000;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.splash);

        context = this;
        activity = this;

        PreferenceManager.setDeviceName(getDeviceName(), context);

        // Extras are null on a normal launch; pushType then stays null and goToDashboard forwards
        // nothing.
        if (getIntent().getExtras() != null)
            pushType = getIntent()
                    .getExtras()
                    .getString("type");

        // The refresh runs alongside the two-second wait. showCachedAd reads whichever file is on
        // disk when the wait ends: the new one if the download finished in time, otherwise the
        // previous one.
        updateAdDaily();


        // The thread to wait for splash screen events
        mSplashThread = new Thread() {
            @Override
            public void run() {
                try {
                    // wait needs the monitor of the object it is called on, here the thread
                    // itself. Nothing in this class notifies it, so it acts as a two-second pause,
                    // and an interruption only cuts the pause short before navigation continues.
                    synchronized (this) {
                        // Wait given period of time
                        wait(2000);
                    }
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }

                // A stored session ID counts as logged in; the login branch also finishes the
                // splash.
                if (PreferenceManager.getSessionID(getApplicationContext()) != null) {
                    goToDashboard();
                } else {
                    Intent intent = new Intent(activity, LoginActivity.class);
                    startActivity(intent);
                    finish();
                }

                // Over the next screen: the tutorial on the first start only, and the cached ad
                if (!PreferenceManager.getAppOpened(getApplicationContext())) {
                    PreferenceManager.setAppOpened(true, getApplicationContext());
                    startActivity(new Intent(activity, TutorialActivity.class));
                }
                showCachedAd();

            }
        };
        mSplashThread.start();

    }

    /**
     * Example: brand "abc" with model "X1" gives "Abc X1", and brand "abc" with model "abc X1"
     * gives "Abc X1" without repeating the brand. The prefix test is case-sensitive, so brand
     * "abc" with model "Abc X1" gives "Abc Abc X1".
     */
    public String getDeviceName() {
        String manufacturer = Build.BRAND;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    /**
     * Null or empty input gives an empty string. Otherwise only the first character is upper-cased
     * and the rest is kept, e.g. "xyz" becomes "Xyz".
     */
    private String capitalize(String s) {
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }

    private void updateAdDaily() {
        if (!InternetConnection.isConnected(this)) {
            return;
        }

        //to update the ad data
        long adCacheDate = PreferenceUtils.getLong("AD_CACHE_DATE", 0, this);

        // Example: if the ad was cached at time T, the next download starts on the first online
        // launch after T + 86,400,000 ms.
        if ((adCacheDate + DAY_IN_MILSECOND) < System.currentTimeMillis()) {
            DownloadTask downloadTask = new DownloadTask();
            // The thread-pool executor lets the task run in parallel instead of queuing behind
            // other AsyncTasks on the default serial executor.
            downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Only the background step is overridden, so nothing is reported back to the UI thread.
     */
    private class DownloadTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... voids) {
            downloadAndCacheJson();
            return null;
        }
    }


    private void downloadAndCacheJson() {
        try {
            // Make the API call
            WebResponse webResponse = BaseWebService.getInstance().getWithoutSession(CON_ADS_URL);
            // Only HTTP 200 replies are cached. Any other code leaves the old file and timestamp
            // in place, so the next launch retries.
            if (webResponse.code == 200) {
                String jsonString = webResponse.content;
                JSONObject jsonObject = new JSONObject(jsonString);

                //to store in image cache
                String imageUrl = BaseWebService.getBaseImageUrl() + jsonObject.getString("url");
                DisplayImageOptions options = new DisplayImageOptions.Builder()
                        .cacheInMemory(true)
                        .resetViewBeforeLoading(true)
                        .cacheOnDisk(true)
                        .considerExifParams(true)
                        .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                        .bitmapConfig(Bitmap.Config.RGB_565).build();

                ImageLoader imageLoader = ImageLoader.getInstance();
                // The image loader is a shared singleton that must be initialised before use, so
                // default settings are applied only when nothing has initialised it yet.
                if (!imageLoader.isInited()) {
                    ImageLoaderConfiguration config = ImageLoaderConfiguration.createDefault(this);
                    imageLoader.init(config);
                }
                // loadImage is asynchronous and the listener ignores every outcome, so this call
                // only warms the memory and disk caches. The timestamp below is saved without
                // waiting for the image.
                imageLoader.loadImage(imageUrl, options, new ImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String s, View view) {
                    }

                    @Override
                    public void onLoadingCancelled(String s, View view) {
                    }

                    @Override
                    public void onLoadingFailed(String s, View view, FailReason failReason) {
                    }

                    @Override
                    public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                    }
                });



                //write the json to a cache file
                File cacheFile = new File(getExternalCacheDir(), cacheJsonFileName);

                // The whole file is rewritten with the parsed object's text, which showCachedAd
                // reads back later.
                FileUtils.writeStringToFile(cacheFile, jsonObject.toString());


                //save the updated cache date
                PreferenceUtils.saveLong("AD_CACHE_DATE", System.currentTimeMillis(), this);

            }
        } catch (Exception e) {
            // A parse error, missing key or I/O failure is logged and skips the timestamp update,
            // so a failed refresh is retried on the next launch.
            e.printStackTrace();
        }

    }



    /**
     * Opens AdSplashActivity with the ad's link, its relative image url and its display time, but
     * only when the cached "enable" flag is true. A missing file, malformed JSON or missing key
     * lands in the catch, and no ad is shown.
     */
    private void showCachedAd() {
        try {
            File cacheFile = new File(getExternalCacheDir(), cacheJsonFileName);
            JSONObject ad = new JSONObject(readIn(new FileInputStream(cacheFile)));
            if (ad.getBoolean("enable")) {
                Intent intent = new Intent(activity, AdSplashActivity.class);
                intent.putExtra("LINK", ad.getString("link"));
                intent.putExtra("URL", ad.getString("url"));
                intent.putExtra("DISPLAYTIME", ad.getInt("displaytime"));
                startActivity(intent);
            }
        } catch (Exception e) {
            // no ad cached yet
        }
    }

    /**
     * Joins the lines without their line breaks, which JSON parsing tolerates. After an
     * IOException it returns whatever was read so far, possibly empty, and that then makes the
     * caller's JSON parse fail.
     */
    private static String readIn(InputStream ips) {
        StringBuilder lsb = new StringBuilder();
        BufferedReader reader;
        try {
            reader = new BufferedReader(new InputStreamReader(ips), 1000);
            String line;
            while ((line = reader.readLine()) != null) {
                lsb.append(line);
            }
            ips.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return lsb.toString();
    }


    /**
     * Always opens MainActivity and finishes the splash; push extras are forwarded only when the
     * launch carried a non-empty type.
     */
    private void goToDashboard() {
        Intent intent = new Intent(activity, MainActivity.class);
        if (!TextUtils.isEmpty(pushType)) {
            // Non-null here, since pushType can only have been set from these extras.
            Bundle extras = getIntent().getExtras();
            System.out.println("type " + extras.get("type"));
            System.out.println("message " + extras.get("message"));
            System.out.println("object_id " + extras.get("object_id"));
            System.out.println("publication_id " + extras.get("publication_id"));
            System.out.println("notification_id " + extras.get("notification_id"));
            System.out.println("content " + extras.get("content"));
            System.out.println("user " + extras.get("user"));
            System.out.println("live " + extras.get("live"));

            intent.putExtra("type", pushType);
            // postId defaults to object_id. For new lounge or group publications, publication_id
            // replaces it when present. Type comparisons ignore case.
            if (extras.containsKey("object_id"))
                postId = extras.getString("object_id");
            if (pushType.equalsIgnoreCase("lounge.publication.new")
                    || pushType.equalsIgnoreCase("group.publication.new")) {
                if (extras.containsKey("publication_id"))
                    postId = extras.getString("publication_id");
            }
            if (!TextUtils.isEmpty(postId))
                intent.putExtra("postId", postId);
            if (extras.containsKey("message")) {
                intent.putExtra("message", extras.getString("message"));
            }
            if (extras.containsKey("live"))
                intent.putExtra("liveId", extras.getString("live"));
            if (extras.containsKey("notification_id")) {
                String notificationID = extras.getString("notification_id");
                // A notification ID that is not a decimal integer is logged and left out of the
                // intent instead of aborting the launch.
                try {
                    intent.putExtra("notificationID", Integer.valueOf(notificationID).intValue());

                } catch (NumberFormatException nfe) {
                    nfe.printStackTrace();
                }
            }
            if (extras.containsKey("content"))
                intent.putExtra("content", extras.getString("content"));
            // The user payload is forwarded only for confirmed-friendship pushes.
            if (pushType.equalsIgnoreCase("user.friendship.confirmed")) {
                if (extras.containsKey("user"))
                    intent.putExtra("userInfo", extras.getString("user"));
            }
        }
        startActivity(intent);
        finish();
    }

    protected void writeJsonfile(String filename, String content) {
        // Delegates to Utils.writeJsonfile with this activity as the context.
        Utils.writeJsonfile(this, filename, content);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * The empty body with no super call makes Back do nothing while the splash waits.
     */
    @Override
    public void onBackPressed() {
    }


}
