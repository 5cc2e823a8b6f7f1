/*
 * Static helpers the screens call directly. Every alert and confirmation goes through the one
 * private show builder. Media files get a time-stamped name under Utils.ROOT_PATH, and bitmaps are
 * subsampled or cut to a circle. Places are reverse-geocoded into a city or an address line.
 * Nothing is kept between calls, and each method works only on its arguments and the Context
 * given. Dialogs must be shown from the UI thread, while Geocoder blocks until it answers.
 */
package fr.elnobex.naturapass.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.Patterns;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.bean.MapItem;
import fr.elnobex.naturapass.bean.Publications;

import org.apache.commons.lang.StringEscapeUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Dialogs, media files, bitmaps and geocoding shared by the screens.
 */
public class CommonMethods {

    /**
     * Largest photo or video accepted for upload, the same 100 MiB the document picker allows.
     */
    private static final long MAX_MEDIA_SIZE = 100 * 1024 * 1024;

    // ----------------------------------------------------------------- dialogs

    private static CharSequence text(Context context, int resId) {
        // A 0 resource id stands for "no text" and maps to null; show then leaves out the title,
        // or sets no message.
        return resId == 0 ? null : context.getString(resId);
    }

    private static void show(Context context, CharSequence title, CharSequence message, int positive,
                             DialogInterface.OnClickListener ok, int negative, DialogInterface.OnClickListener cancel) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // A null or empty title leaves the dialog without a title line rather than with a blank
        // one.
        if (!TextUtils.isEmpty(title))
            builder.setTitle(title);
        builder.setMessage(message);
        // Not cancelable, so neither back nor a tap outside closes it; the user has to press a
        // button, which runs its listener.
        builder.setCancelable(false);
        // A null listener still closes the dialog when pressed, as AlertDialog buttons always
        // dismiss.
        builder.setPositiveButton(positive, ok);
        // negative 0 gives an OK-only alert; the confirm helpers pass R.string.cancel or
        // R.string.no here.
        if (negative != 0)
            builder.setNegativeButton(negative, cancel);
        builder.show();
    }

    /**
     * With goBack, OK also leaves the current screen as the back key would.
     */
    private static DialogInterface.OnClickListener back(final Context context, final boolean goBack) {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Dismissed first so the dialog does not outlive a screen that onBackPressed may
                // close.
                dialog.dismiss();
                // A Context that is not an Activity can't go back, so goBack is then ignored and
                // OK only closes the dialog.
                if (goBack && context instanceof Activity)
                    ((Activity) context).onBackPressed();
            }
        };
    }

    public static void showAlert(Context context, String message) {
        show(context, context.getString(R.string.app_name), message, R.string.ok, back(context, false), 0, null);
    }

    public static void showAlertMessage(Context context, String title, String message, boolean goBack) {
        show(context, title, message, R.string.ok, back(context, goBack), 0, null);
    }

    public static void showAlertMessage(Context context, int title, int message, boolean goBack) {
        // The casts pick the String overload; text gives null for a 0 id, so a 0 title shows no
        // title.
        showAlertMessage(context, (String) text(context, title), (String) text(context, message), goBack);
    }

    public static void showAlertMessage(Context context, String title, String message, DialogInterface.OnClickListener ok) {
        show(context, title, message, R.string.ok, ok, 0, null);
    }

    public static void showAlertMessage(Context context, int title, int message, DialogInterface.OnClickListener ok) {
        show(context, text(context, title), text(context, message), R.string.ok, ok, 0, null);
    }

    public static void showAlertNoNetwork(Context context, boolean goBack) {
        showAlertMessage(context, R.string.no_internet, R.string.no_network_message, goBack);
    }

    public static void showToastNoNetwork(Context context) {
        Toast.makeText(context, R.string.no_internet, Toast.LENGTH_SHORT).show();
    }

    public static void showConfirmMessage(Context context, String title, String message, DialogInterface.OnClickListener ok) {
        // Cancel gets a null listener, so it only closes the dialog and ok is the only callback.
        show(context, title, message, R.string.ok, ok, R.string.cancel, null);
    }

    public static void showConfirmMessage(Context context, int title, String message, DialogInterface.OnClickListener ok) {
        show(context, text(context, title), message, R.string.ok, ok, R.string.cancel, null);
    }

    public static void showConfirmMessage(Context context, int title, int message, DialogInterface.OnClickListener ok) {
        show(context, text(context, title), text(context, message), R.string.ok, ok, R.string.cancel, null);
    }

    public static void showConfirmMessage(Context context, int title, int message, DialogInterface.OnClickListener ok,
                                          DialogInterface.OnClickListener cancel) {
        show(context, text(context, title), text(context, message), R.string.ok, ok, R.string.cancel, cancel);
    }

    public static void showConfirmMessageYesNo(Context context, String title, String message, DialogInterface.OnClickListener yes) {
        show(context, title, message, R.string.yes, yes, R.string.no, null);
    }

    /**
     * Undoes the Java escaping of a text sent by the app (EmojiTextUtils.encodeEmoji). A text that
     * was not escaped and holds a backslash and a u without four hex digits (a typed path, say)
     * makes unescapeJava throw; such a text is returned as it is.
     */
    public static String unescapeText(String text) {
        try {
            return StringEscapeUtils.unescapeJava(text);
        } catch (RuntimeException e) {
            return text;
        }
    }

    public static boolean validateEmail(String email) {
        // Null or empty fails at once; otherwise the whole text must match EMAIL_ADDRESS, so
        // surrounding spaces make it fail.
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    public static int getNotificationIcon() {
        return R.drawable.ic_notification;
    }

    // ----------------------------------------------------------------- media files

    private static String timeStamp() {
        // Locale.US keeps ASCII digits whatever the phone's language; two calls in the same second
        // give the same name.
        return new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
    }

    private static File newFile(String folder, String name) {
        File dir = new File(Utils.ROOT_PATH, folder);
        // The mkdirs result is ignored: it is false when the folder already exists, and if the
        // folder can't be made the File is still returned and only a later write fails.
        dir.mkdirs();
        return new File(dir, name);
    }

    public static File getOutputMediaFile() {
        return newFile("images", "IMG_" + timeStamp() + ".jpg");
    }

    public static File getVideoOutputMediaFile() {
        return newFile("videos", "VID_" + timeStamp() + ".mp4");
    }

    /**
     * Upload name of a picture, from the current time.
     */
    public static String getFileNameBaseOnTime() {
        return "IMG_" + timeStamp() + ".jpg";
    }

    /**
     * A content Uri the camera can write the file through (FileProvider of this package).
     */
    public static Uri getUriFromFile(Context context, File file) {
        // The authority must match the FileProvider declared for this package, and the file must
        // lie under one of its configured paths, or getUriForFile throws IllegalArgumentException.
        return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
    }

    /**
     * Local file path of a picked or captured media; null when the Uri can't be resolved.
     */
    public static String getPath(Uri uri, Context context) {
        if (uri == null)
            return null;
        // A file Uri already holds the path; anything else is looked up in the DATA column through
        // the content resolver.
        if ("file".equals(uri.getScheme()))
            return uri.getPath();
        String path = null;
        Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
        // A null cursor or an empty result leaves path null; an existing cursor is always closed.
        if (cursor != null) {
            if (cursor.moveToFirst())
                path = cursor.getString(0);
            cursor.close();
        }
        return path;
    }

    /**
     * False, with an alert, when the file is too large to be sent.
     */
    public static boolean checkMediaSizeBeforeUpload(Context context, String path) {
        // A size equal to the limit still passes; a missing file has length 0 and passes too.
        if (new File(path).length() <= MAX_MEDIA_SIZE)
            return true;
        showAlert(context, context.getString(R.string.media_too_large));
        return false;
    }

    // ----------------------------------------------------------------- bitmaps

    public static Bitmap decodeSampledBitmapFromFile(String path, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // This first pass reads only the size into outWidth and outHeight, without decoding
        // pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = 1;
        // Doubles the sample while the halved image still covers the request. For 4000x3000 with
        // 1000x700 it goes to 2, then 4 (1000x750), and stops because 500x375 is too small.
        while (options.outWidth / (options.inSampleSize * 2) >= reqWidth
                && options.outHeight / (options.inSampleSize * 2) >= reqHeight)
            options.inSampleSize *= 2;
        // Must be reset, or the second decode would again return no bitmap, only bounds.
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

    public static Bitmap getResizedBitmap(Bitmap bitmap, int newWidth, int newHeight) {
        return Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
    }

    /**
     * The largest centred disc of the bitmap, transparent outside.
     */
    public static Bitmap getCircularBitmap(Bitmap bitmap) {
        // The side is the shorter edge, e.g. 300x200 gives a 200x200 output.
        int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The disc is drawn first as a mask; with SRC_IN the bitmap then shows only where the disc
        // is.
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        // The offsets centre the bitmap: 300x200 is drawn at x -50, y 0, which cuts 50 px from
        // each side.
        canvas.drawBitmap(bitmap, (size - bitmap.getWidth()) / 2f, (size - bitmap.getHeight()) / 2f, paint);
        return output;
    }

    public static Bitmap addBorderToCircularBitmap(Bitmap bitmap, int borderWidth, int borderColor) {
        // Only the width is used, so the input is taken as square, as getCircularBitmap returns; a
        // 200 px disc with a 4 px border gives 208 px.
        int size = bitmap.getWidth() + borderWidth * 2;
        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        canvas.drawBitmap(bitmap, borderWidth, borderWidth, null);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(borderColor);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(borderWidth);
        // A stroke is centred on its path, so radius (208-4)/2 = 102 draws the ring from 100 to
        // 104 px out, exactly over the added border.
        canvas.drawCircle(size / 2f, size / 2f, (size - borderWidth) / 2f, paint);
        return output;
    }

    // ----------------------------------------------------------------- places

    private static Address address(Context context, double latitude, double longitude) {
        try {
            // Asks for one result; Geocoder blocks, and the IOException it throws when no answer
            // comes is turned into null.
            List<Address> addresses = new Geocoder(context, Locale.getDefault()).getFromLocation(latitude, longitude, 1);
            return addresses == null || addresses.isEmpty() ? null : addresses.get(0);
        } catch (Exception e) {
            Logger.e(CommonMethods.class.getName(), "geocoder", e);
            return null;
        }
    }

    public static String getCityName(Context context, double latitude, double longitude) {
        Address address = address(context, latitude, longitude);
        // No address or no locality gives "" instead of null.
        return address == null || address.getLocality() == null ? "" : address.getLocality();
    }

    public static String getCompleteAddressString(Context context, double latitude, double longitude) {
        Address address = address(context, latitude, longitude);
        StringBuilder text = new StringBuilder();
        // getMaxAddressLineIndex is -1 when there are no lines, so nothing is appended and "" is
        // returned, the same as for no address.
        for (int i = 0; address != null && i <= address.getMaxAddressLineIndex(); i++)
            text.append(i == 0 ? "" : ", ").append(address.getAddressLine(i));
        return text.toString();
    }

    /**
     * Bounds of the located publications among the items, the ones the map shows as markers;
     * null when none of them is located.
     */
    public static LatLngBounds mapBoundsForMapItems(List<MapItem> items) {
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        boolean located = false;
        for (MapItem item : items) {
            Publications pub = item.getPublications();
            // Only publication items with both coordinates present, and not the text "null", are
            // included; other item types are skipped.
            if (item.type == MapItem.TYPE_PUBLICATION && pub != null && pub.getLati() != null && !pub.getLati().equals("null")
                    && pub.getLongi() != null && !pub.getLongi().equals("null")) {
                builder.include(new LatLng(Double.parseDouble(pub.getLati()), Double.parseDouble(pub.getLongi())));
                located = true;
            }
        }
        // LatLngBounds.Builder.build throws when nothing was included, hence the flag and the
        // null.
        return located ? builder.build() : null;
    }
}
