/*
 * Shows one post's photo full screen, with the author's avatar, name and date taken from the
 * launching intent's extras. The photo URL is rewritten to point at the larger image by swapping a
 * "resize/" or "thumb/" segment for "original/". If that load fails, the URL as passed is loaded
 * once more. Avatar, name and date are each hidden when their extra is empty or the text "null".
 * Tapping the top-right area acts as the back button.
 */
package fr.elnobex.naturapass.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import fr.elnobex.naturapass.R;
import fr.jaldalia.widget.TouchImageView;

public class ViewPhotoActivity extends Activity {

    ImageLoader imageLoader = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Remove notification bar
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Window features must be requested before setContentView, otherwise Android throws, so
        // these two calls have to stay above the layout inflation.
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.post_fullscreen_layout);
        RelativeLayout topRight = (RelativeLayout)findViewById(R.id.top_right);

        TextView close_tv = (TextView) findViewById(R.id.close_tv);
        TextView dialog_username_tv = (TextView) findViewById(R.id.dialog_username_tv);
        TextView dialog_date_tv = (TextView) findViewById(R.id.dialog_date_tv);
        TouchImageView detail_image = (TouchImageView) findViewById(R.id.detail_image);
        ImageView dialog_profile_image = (ImageView) findViewById(R.id.dialog_profile_image);

        // Set font for TextView
        Typeface font_hn_b = Typeface.createFromAsset(this.getAssets(), "HelveticaNeue-Roman.otf");
        // The regular face is used for the close label and the date, and the bold face for the
        // user name.
        Typeface font_hnw_b = Typeface.createFromAsset(this.getAssets(), "helveticaneue-bold-webfont.ttf");
        close_tv.setTypeface(font_hn_b);
        dialog_username_tv.setTypeface(font_hnw_b);
        dialog_date_tv.setTypeface(font_hn_b);


        // Initialize imageloader to load image
        final DisplayImageOptions photo_options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.empty_photo)
                .showImageForEmptyUri(R.drawable.empty_photo)
                .showImageOnFail(R.drawable.empty_photo)
                .cacheInMemory(false)
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();

        // Unlike the photo options, the avatar is cached in memory and scaled exactly, and is
        // drawn with a corner radius of half the image dimension, so a square view shows a circle
        // (80px gives radius 40). The photo options cache only on disk and subsample by powers of
        // two, and both use RGB_565, which takes two bytes per pixel.
        DisplayImageOptions tmp_profileImageOption = new DisplayImageOptions.Builder()
                .displayer(new RoundedBitmapDisplayer((int) getResources().getDimension(R.dimen.mur_detail_post_image_wh)/2))
                .showImageOnLoading(R.drawable.avatar_circle)
                .showImageForEmptyUri(R.drawable.avatar_circle)
                .showImageOnFail(R.drawable.avatar_circle)
                .cacheInMemory(true)
                .imageScaleType(ImageScaleType.EXACTLY)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();


        final DisplayImageOptions profileImageOption = tmp_profileImageOption;

        imageLoader = ImageLoader.getInstance();

        // postImgUrl must be present, because it is dereferenced without a check; the other three
        // extras may be missing or empty.
        String profileImgUrl = getIntent().getExtras().getString("profileImgUrl");
        final String postImgUrl = getIntent().getExtras().getString("postImgUrl");
        String fullName = getIntent().getExtras().getString("fullName");
        String createdDate = getIntent().getExtras().getString("createdDate");

        // For example ".../resize/a.jpg" becomes ".../original/a.jpg". "resize/" is checked first,
        // and replace swaps every occurrence. A URL with neither segment is used unchanged.
        String BIG_IMAGE_CONST = "original/";
        String imageUrl = postImgUrl;
        if(postImgUrl.contains("resize/")) {
            imageUrl = postImgUrl.replace("resize/", BIG_IMAGE_CONST);
        } else if (postImgUrl.contains("thumb/")) {
            imageUrl = postImgUrl.replace("thumb/", BIG_IMAGE_CONST);
        }
        imageLoader.displayImage(imageUrl, detail_image, photo_options, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String s, View view) {

            }
            // The retry passes no listener, so a second failure stops there. When no rewrite
            // happened, the same URL is simply tried once more.
            @Override
            public void onLoadingFailed(String s, View view, FailReason failReason) {
                // When first failure, load small image again
                imageLoader.displayImage(postImgUrl, detail_image, photo_options);
            }

            @Override
            public void onLoadingComplete(String s, View view, Bitmap bitmap) {

            }

            @Override
            public void onLoadingCancelled(String s, View view) {

            }
        });

        // View.GONE rather than INVISIBLE lets the layout close the gap; the name and date below
        // follow the same empty-or-"null" rule.
        if(!TextUtils.isEmpty(profileImgUrl) && !profileImgUrl.equals("null")) {
            imageLoader.displayImage(profileImgUrl, dialog_profile_image, profileImageOption);
        } else {
            dialog_profile_image.setVisibility(View.GONE);
        }
        if(!TextUtils.isEmpty(fullName) && (!fullName.equals("null"))) {
            dialog_username_tv.setText(fullName);
        } else {
            dialog_username_tv.setVisibility(View.GONE);
        }

        if(!TextUtils.isEmpty(createdDate) && (!createdDate.equals("null"))) {
            dialog_date_tv.setText(createdDate);
        } else {
            dialog_date_tv.setVisibility(View.GONE);
        }

        // The whole top-right layout is the touch target, not just the close text; onBackPressed
        // finishes the activity by default.
        topRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
