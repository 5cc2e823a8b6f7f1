/*
 * Base class for the app's dialogs: loads shared typefaces from assets and builds avatar image
 * options at construction. Subclasses then call its helpers from onCreate to restyle the inflated
 * view tree and to size the window as a percentage of the screen. Other helpers show or hide one
 * shared progress dialog and show short toasts, and a static helper checks a runtime permission.
 */
package fr.elnobex.naturapass.dialogs;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.support.v4.app.ActivityCompat;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.MainActivity;
import fr.elnobex.naturapass.common.Logger;

public class BaseDialog extends Dialog {

    /**
     * These request codes are public so callers can use them for permission requests; nothing in
     * this class uses them itself.
     */
    public static final int PERMISSION_LOCATION_REQUEST_CODE = 1001;
    public static final int PERMISSION_LOCATION_BUTTON_REQUEST_CODE = 1007;
    public static final int PERMISSION_LOCATION_MAP_REQUEST_CODE = 1008;
    protected Context mContext;

    protected Typeface helevita_regular;
    protected Typeface helevita_bold;
    protected Typeface helevita_italic;
    protected Typeface lato_regular;
    protected ImageLoader imageLoader;
    protected ProgressDialog mProgressDialog;
    protected DisplayImageOptions avatarOptions;

    /**
     * Typefaces are created at construction so subclasses can apply them once their layout is
     * inflated; createFromAsset needs each named asset file to exist in the app.
     */
    public BaseDialog(Context context, int themeResId) {
        super(context, themeResId);
        this.mContext = context;

        helevita_regular = Typeface.createFromAsset(mContext.getAssets(),
                "HelveticaNeue-Roman.otf");

        helevita_bold = Typeface.createFromAsset(mContext.getAssets(),
                "helveticaneue-bold-webfont.ttf");
        helevita_italic = Typeface.createFromAsset(mContext.getAssets(),
                "HelveticaNeueIt.ttf");
        lato_regular = Typeface.createFromAsset(mContext.getAssets(),
                "Lato-Regular.ttf");

        // Avatars show profile_noimg_new while loading, for an empty URI and on failure, are
        // cached in memory and on disk, and are decoded as RGB_565 at the exact target size.
        avatarOptions = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.profile_noimg_new)
                .showImageForEmptyUri(R.drawable.profile_noimg_new).showImageOnFail(R.drawable.profile_noimg_new)
                .cacheInMemory(true).imageScaleType(ImageScaleType.EXACTLY).cacheOnDisk(true).considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565).build();

        imageLoader = ImageLoader.getInstance();
    }

    public BaseDialog(Context context) {
        super(context);
        this.mContext = context;

        helevita_regular = Typeface.createFromAsset(mContext.getAssets(),
                "HelveticaNeue-Roman.otf");
        helevita_bold = Typeface.createFromAsset(mContext.getAssets(),
                "helveticaneue-bold-webfont.ttf");
        helevita_italic = Typeface.createFromAsset(mContext.getAssets(),
                "HelveticaNeueIt.ttf");

        avatarOptions = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.profile_noimg_new)
                .showImageForEmptyUri(R.drawable.profile_noimg_new).showImageOnFail(R.drawable.profile_noimg_new)
                .cacheInMemory(true).imageScaleType(ImageScaleType.EXACTLY).cacheOnDisk(true).considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565).build();

        imageLoader = ImageLoader.getInstance();
    }

    /**
     * Walks the view tree depth-first, recursing into each ViewGroup's children in order and
     * giving each TextView helevita_regular; a view that is neither a ViewGroup nor a TextView is
     * left unchanged.
     */
    public void overrideFonts(final View v) {
        try {
            if (v instanceof ViewGroup) {
                ViewGroup vg = (ViewGroup) v;
                for (int i = 0; i < vg.getChildCount(); i++) {
                    View child = vg.getChildAt(i);
                    overrideFonts(child);
                }
            } else if (v instanceof TextView) {
                ((TextView) v).setTypeface(helevita_regular);
            } else if (v instanceof EditText) {
                ((EditText) v).setTypeface(helevita_regular);
            } else if (v instanceof Button) {
                ((Button) v).setTypeface(helevita_regular);
            }
        } catch (Exception e) {
            // Each recursive call has its own try, so an exception on one child is logged there
            // and its siblings are still processed.
            Logger.e(this.getClass().getName(), "", e);
        }

    }

    /**
     * Same depth-first walk as overrideFonts, applying helevita_bold instead.
     */
    public void overrideFontsBold(final View v) {

        try {
            if (v instanceof ViewGroup) {
                ViewGroup vg = (ViewGroup) v;
                for (int i = 0; i < vg.getChildCount(); i++) {
                    View child = vg.getChildAt(i);
                    overrideFontsBold(child);
                }
            } else if (v instanceof TextView) {
                ((TextView) v).setTypeface(helevita_bold);
            } else if (v instanceof EditText) {
                ((EditText) v).setTypeface(helevita_bold);
            } else if (v instanceof Button) {
                ((Button) v).setTypeface(helevita_bold);
            }
        } catch (Exception e) {
            Logger.e(this.getClass().getName(), "", e);
        }
    }

    // width and height are percentages of the screen; height 0 fills the screen, 1 wraps the content
    public void setSizeforDialog(int width, int height) {
        // mContext must be a MainActivity, because the screen size is read through its
        // WindowManager; any other context makes this cast throw ClassCastException.
        DisplayMetrics metrics = new DisplayMetrics();
        ((MainActivity) mContext).getWindowManager().getDefaultDisplay().getMetrics(metrics);

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        // Copying the current attributes first means only width and height change; the other
        // window settings stay as they are.
        lp.copyFrom(this.getWindow().getAttributes());

        // Multiplying before dividing keeps integer precision: on a 1080 px wide screen, width 90
        // gives 1080 * 90 / 100 = 972 px.
        int dialogWindowWidth = metrics.widthPixels * width / 100;
        int dialogWindowHeight = metrics.heightPixels * height / 100;

        lp.width = dialogWindowWidth;
        switch (height) {
            case 0:
                lp.height = WindowManager.LayoutParams.MATCH_PARENT;
                break;
            case 1:
                lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
                break;
            default:
                lp.height = dialogWindowHeight;
        }
        this.getWindow().setAttributes(lp);
    }

    /**
     * Creates one non-cancelable progress dialog on first use and reuses it afterwards.
     * setContentView runs after show, once the dialog has been created, so the custom layout
     * replaces the default content. Hiding dismisses only a dialog that is currently showing, so a
     * false call with nothing shown does nothing, and any exception is only logged.
     */
    public void showProgressDialog(boolean showProgressDialog) {
        try {
            if (showProgressDialog) {
                if (mProgressDialog == null) {
                    mProgressDialog = new ProgressDialog(mContext, R.style.DialogTransparent);
                    mProgressDialog.setCancelable(false);
                }

                mProgressDialog.show();
                mProgressDialog.setContentView(R.layout.progress_bar_layout);
            } else if (mProgressDialog != null && mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
        } catch (Exception e) {
            Logger.e(this.getClass().getName(), "", e);
        }
    }

    public void showToastNoNetwork() {
        Toast.makeText(mContext, R.string.no_internet, Toast.LENGTH_SHORT).show();
    }

    public void showToastMessage(String message) {
        Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Only checks the permission for the given context and never requests it; returns true when it
     * is granted, otherwise false.
     */
    public static boolean checkPermission(final Context context, String permission)
    {
        if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED  &&  ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
            return false;
        } else {
            return true;
        }
    }

}
