/*
 * Static helpers shared across the app, covering stream and file copying, JSON text stored under
 * the external cache directory, bitmap building, scaling and saving, map geometry, last known
 * location lookup, list height sizing and filtering observations by group. The only shared state
 * is ROOT_PATH, which starts under external storage and is replaced by createRootFolder. Per-user
 * JSON lives in a subfolder named by PreferenceManager.getUsertag, while the "common" variants and
 * deleteFile work in the cache root itself. Many methods catch exceptions and return a default
 * such as "", false or null instead of throwing.
 */
package fr.elnobex.naturapass.common;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.util.Base64;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.VisibleRegion;
import com.google.maps.android.SphericalUtil;

import fr.elnobex.naturapass.bean.Group;
import fr.elnobex.naturapass.bean.Observation;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;

public class Utils {

    private final static String ROOT_DIR = "naturapass";
    /**
     * ROOT_PATH is evaluated once, when the class loads, from the external storage directory plus
     * "/.naturapass". It is public and mutable, and createRootFolder overwrites it, so a reader
     * sees a different path depending on whether that method has run.
     */
    public static String ROOT_PATH = Environment.getExternalStorageDirectory() + "/." + ROOT_DIR;

    /**
     * Copies in 1024-byte chunks until read returns -1 and closes neither stream. Any exception
     * ends the copy silently, so the caller gets no signal that only part of the data was written.
     */
    public static void CopyStream(final InputStream is, final OutputStream os) {
        final int buffer_size = 1024;
        try {
            final byte[] bytes = new byte[buffer_size];
            for (; ; ) {
                final int count = is.read(bytes, 0, buffer_size);
                if (count == -1)
                    break;
                os.write(bytes, 0, count);
            }
        } catch (final Exception ex) {
        }
    }

    /**
     * Returns true on API level 11 and above.
     */
    public static boolean hasHoneycomb() {
        return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB;
    }

    /**
     * Returns true when the event's raw screen point lies outside v's on-screen rectangle, and
     * false for a null view. Both comparisons are strict, so a point exactly on an edge counts as
     * outside. For a view at left 100 with width 50, x = 100 and x = 150 are outside, while x =
     * 101 is inside.
     */
    public static boolean outSite(MotionEvent event, View v) {
        if (null != v) {
            final int left, top;
            final float x = event.getRawX();
            final float y = event.getRawY();
            final int[] locations = new int[2];
            v.getLocationOnScreen(locations);
            left = locations[0];
            top = locations[1];
            return !(((x > left) && (x < left + v.getWidth())) && ((y > top) && (y < top + v.getHeight())));
        } else {
            return false;
        }
    }

    /**
     * For each signing certificate of the named package, computes its SHA-1 digest ("SHA" is the
     * standard alias) and logs it Base64-encoded. Nothing is returned, and a missing package or
     * algorithm is ignored.
     */
    public static void getSHAKey(Context context) {
        PackageInfo info;
        try {
            info = context.getPackageManager().getPackageInfo("fr.elnobex.naturapass", PackageManager.GET_SIGNATURES);
            for (Signature signature : info.signatures) {
                MessageDigest md;
                md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                String KeyHash = new String(Base64.encodeToString(md.digest(), Base64.DEFAULT));
                Logger.d("KeyHash:", KeyHash);
            }
        } catch (PackageManager.NameNotFoundException e) {

        } catch (NoSuchAlgorithmException e) {

        }

    }

    /**
     * Reads the raw resource as UTF-8 text in 1024-char chunks. json is assigned only after the
     * loop finishes, so any failure logs the error and returns "" rather than a partial string.
     */
    public static String loadJsonFromResource(Context context, int idRessource) {
        String json = "";
        InputStream input = context.getResources().openRawResource(idRessource);
        Writer writer = new StringWriter();
        char[] buffer = new char[1024];
        try {
            Reader reader = new BufferedReader(new InputStreamReader(input, "UTF-8"));
            int n;
            while ((n = reader.read(buffer)) != -1) {
                writer.write(buffer, 0, n);
            }
            json = writer.toString();
            input.close();

        } catch (Exception e) {
            Logger.d("loadJsonFromResource", "", e);
        }
        return json;
    }

    /**
     * Methode to load json in a file
     *
     * @param name : name of the file
     * @return String
     */
    public static String loadJsonFile(Context context, String name) {
        String response = "";
        // Files live in a subfolder of the external cache named by the user tag, which keeps each
        // user's files apart. The folder is created even on a read, and "" is returned when the
        // file is missing or reading fails.
        String email = PreferenceManager.getUsertag(context);
        try {
            File dir = new File(context.getExternalCacheDir(), email);
            if (!dir.exists()) {
                dir.mkdirs();
            }
            File f = new File(dir, name);
            if (f.exists()) {
                // The single-argument FileUtils.readFileToString decodes with the platform default
                // charset.
                response = FileUtils.readFileToString(f);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return response;
    }

    /**
     * Methode to save json in a file
     *
     * @param context
     * @param name
     * @param json
     */
    public static void writeJsonfile(Context context, String name, String json) {
        String email = PreferenceManager.getUsertag(context);
        try {
            File dir = new File(context.getExternalCacheDir(), email);
            if (!dir.exists()) {
                dir.mkdirs();
            }
            File f = new File(dir, name);
            FileUtils.writeStringToFile(f, json);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Methode to load json in a file
     *
     * @param name : name of the file
     * @return String
     */
    public static String loadCommonJsonFile(Context context, String name) {
        String response = "";
        PreferenceManager.getUsertag(context);
        try {
            File f = new File(context.getExternalCacheDir(), name);
            if (f.exists()) {
                response = FileUtils.readFileToString(f);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return response;
    }

    /**
     * Methode to save json in a file
     *
     * @param context
     * @param name
     * @param json
     */
    public static void writeCommonJsonfile(Context context, String name, String json) {
        PreferenceManager.getUsertag(context);
        try {
            File f = new File(context.getExternalCacheDir(), name);
            FileUtils.writeStringToFile(f, json);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Methode to delete a file
     *
     * @param context
     * @param name
     */
    public static void deleteFile(Context context, String name) {
        File f = new File(context.getExternalCacheDir(), name);
        f.delete();
    }

    /**
     * Methode root folder
     *
     * @param context
     */
    public static boolean createRootFolder(Context context) {
        // Repoints ROOT_PATH to "<external cache>/docs". When getExternalCacheDir returns null,
        // getPath throws, the catch returns false and ROOT_PATH keeps its old value.
        try {
            ROOT_PATH = context.getExternalCacheDir().getPath() + "/docs";
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        File root = new File(ROOT_PATH);
        if (!root.exists()) {
            // mkdir creates only the final "docs" level and returns its result. When the folder
            // already exists the method returns true.
            return root.mkdir();
        }
        return true;
    }

    /**
     * Encodes as JPEG at quality 90 and overwrites any existing file at filePath. Errors are
     * printed, not thrown.
     */
    public static void saveBitmapToFile(Bitmap bitmap, String filePath) {
        File file = new File(filePath);
        FileOutputStream fos;
        try {
            fos = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
            fos.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * scall down a bitmap
     *
     * @param realImage
     * @param maxImageSize
     * @param filter
     * @return
     */
    public static Bitmap scaleDown(Bitmap realImage, float maxImageSize, boolean filter) {
        // Taking the smaller of the two ratios makes the longer side equal maxImageSize and keeps
        // the aspect ratio. A 2000x1000 image with max 500 gets ratio min(0.25, 0.5) = 0.25 and
        // becomes 500x250. A smaller image is enlarged instead: 100x50 gets ratio 5 and also
        // becomes 500x250.
        float ratio = Math.min(maxImageSize / realImage.getWidth(), maxImageSize / realImage.getHeight());
        int width = Math.round(ratio * realImage.getWidth());
        int height = Math.round(ratio * realImage.getHeight());
        Bitmap newBitmap = Bitmap.createScaledBitmap(realImage, width, height, filter);
        return newBitmap;
    }

    /**
     * copy file in a new file
     *
     * @param sourcePath
     * @param targetPath
     */
    public static boolean copyFile(String sourcePath, String targetPath) {

        try {

            // Returns true only once the file is copied: false when storage is not writable or the
            // source does not exist. The source is split at its last "/", so a path with no slash
            // throws and returns false.
            if (Environment.getExternalStorageDirectory().canWrite()) {
                int pos = sourcePath.toString().lastIndexOf("/");
                String parent = sourcePath.toString().substring(0, pos);
                String name = sourcePath.toString().substring(pos + 1, sourcePath.length());
                File currentFile = new File(parent, name);
                File newFile = new File(targetPath);
                if (currentFile.exists()) {
                    // FileUtils.copyFile replaces an existing target and creates the target's
                    // parent directory when it is absent.
                    FileUtils.copyFile(currentFile, newFile);
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     *
     * @param mContext
     * @return
     */
    public static String getApplicationVersionName(Context mContext) {
        // Reads versionName from this app's own package info and returns "" if the lookup throws.
        PackageManager packageManager = mContext.getPackageManager();
        String versionName = "";
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(mContext.getPackageName(), 0);
            versionName = packageInfo.versionName;
        } catch (Exception e) {

        }
        return versionName;
    }

    /**
     *  Method to write text over bitmap image
     *
     * @param text
     * @param context
     * @return
     */
    public static Bitmap makeBitmap(String text, Context context) {

        Bitmap bm = null;
        // 13 density-independent pixels converted to physical pixels. At density 2 this gives
        // TEXT_SIZE 26, a bitmap height of 36 and a baseline at y = 26.
        final int TEXT_SIZE = (int) (13 * context.getResources().getDisplayMetrics().density);

        Paint textPaint = new Paint();
        textPaint.setTextSize(TEXT_SIZE);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setColor(Color.WHITE);
        textPaint.setAntiAlias(true);

        Paint borderTextPaint = new Paint();
        borderTextPaint.setAntiAlias(true);
        borderTextPaint.setTextSize(TEXT_SIZE);
        borderTextPaint.setColor(Color.BLACK);
        borderTextPaint.setStyle(Paint.Style.STROKE);
        borderTextPaint.setStrokeWidth(4);

        // The width is measured with the fill paint, and 10 is added for 5 pixels of padding on
        // each side. That padding also leaves room for the 4-pixel stroke, which reaches about 2
        // pixels past the glyph edges.
        int width = (int) (textPaint.measureText(text) + 10);
        int height = TEXT_SIZE + 10;
        bm = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bm);
        c.drawColor(Color.TRANSPARENT);

        int xPos = 5;
        int yPos = TEXT_SIZE;
        // The black stroke is drawn first and the white fill over it, so the text shows as white
        // with a black outline. Swapping the two calls would let the stroke cover the fill.
        c.drawText(text, xPos, yPos, borderTextPaint);
        c.drawText(text, xPos, yPos, textPaint);
        return bm;

    }

    /**
     *
     * @param brngRad
     * @param d
     * @param lat
     * @param lon
     * @return
     */
    public static LatLng destinationPoint(double brngRad, double d, double lat, double lon) {
        //bearing
        brngRad = Math.toRadians(brngRad);

        //lat1,long1 converted to radians for trig functions
        lat = Math.toRadians(lat);
        // All three angular inputs arrive in degrees and are converted here, so a caller passes a
        // bearing such as 90 for due east.
        lon = Math.toRadians(lon);

        // d is a distance in meters, 6371000 is the earth radius
        double lat2 = Math.asin(Math.sin(lat) * Math.cos(d / 6371000) + Math.cos(lat) * Math.sin(d / 6371000) * Math.cos(brngRad));
        double lon2 = lon + Math.atan2(Math.sin(brngRad) * Math.sin(d / 6371000) * Math.cos(lat), Math.cos(d / 6371000) - Math.sin(lat) * Math.sin(lat2));

        return new LatLng(Math.toDegrees(lat2), Math.toDegrees(lon2));
    }

    /**
     * Method get  Current location connect to provider if necessary
     *
     * @param mContext
     * @return
     * @throws SecurityException
     */
    public static Location getLastKnownLocation(Context mContext) throws SecurityException {

        // Looks only at the fix each enabled provider has cached and never requests a new one.
        // Providers with no cached fix are skipped, and null is returned when none has one. A
        // smaller getAccuracy value means a tighter radius, so GPS at 20 m wins over network at
        // 500 m, and on a tie the first provider seen is kept. The provider name is logged even
        // when it is still "".
        LocationManager mLocationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        List<String> providers = mLocationManager.getProviders(true);
        Location bestLocation = null;
        String bestProvider = "";
        for (String provider : providers) {
            Location l = mLocationManager.getLastKnownLocation(provider);
            if (l == null) {
                continue;
            }
            if (bestLocation == null || l.getAccuracy() < bestLocation.getAccuracy()) {
                bestLocation = l;
                bestProvider = provider;
            }
        }
        Logger.d(mContext.getClass().getName(), "found best provider:" + bestProvider);
        if (bestLocation != null) {
            Logger.d(mContext.getClass().getName(), "found best last known location:" + bestLocation.getLatitude() + ", " + bestLocation.getLongitude());
        }
        return bestLocation;
    }

    /**
     * Method get current Location
     *
     * @param mContext
     * @return
     * @throws SecurityException
     */
    public static Location getCurrentLocation(Context mContext) throws SecurityException {
        Location currentLocation = null;
        try {
            // Takes the network provider's cached fix first and consults GPS only when network is
            // disabled or has no cached fix. No freshness or accuracy comparison is made.
            // SecurityException is rethrown so the caller handles a missing permission, while any
            // other failure is logged and null is returned.
            LocationManager mLocationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
            boolean isProviderGPSEnabled = mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            boolean isProviderNetworkEnabled = mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            if (isProviderGPSEnabled || isProviderNetworkEnabled) {

                if (isProviderNetworkEnabled) {
                    Log.d("Network", "Network");
                    if (mLocationManager != null) {
                        currentLocation = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                    }

                }
                if (isProviderGPSEnabled) {
                    if (null == currentLocation) {
                        Log.d("GPS Enabled", "GPS Enabled");
                        if (mLocationManager != null) {
                            currentLocation = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                        }
                    }


                }
            }
        } catch (SecurityException e) {
            throw e;
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("Error : Location", "Impossible to connect to LocationManager", e);
        }
        return currentLocation;
    }


    /**
     * Method get current map visible radius
     *
     * @param map
     * @return
     */
    public static long getRadius(GoogleMap map) {
        // nearLeft and nearRight are the bottom corners of the visible region, so the distance
        // between them is the map width along the bottom edge, in meters.
        VisibleRegion visibleRegion = map.getProjection().getVisibleRegion();
        LatLng nearLeft = visibleRegion.nearLeft;
        LatLng nearRight = visibleRegion.nearRight;
        double distanceWidth = SphericalUtil.computeDistanceBetween(nearLeft, nearRight);
        Logger.d("radius", distanceWidth + "");
        distanceWidth = distanceWidth / 2;
        // The half-width is scaled by a factor that shrinks as the view widens: 40% above 10 km,
        // 50% above 1 km, otherwise 65%. A 30 km width gives a half of 15000 and a result of 6000.
        // A 1000 m width gives a half of 500 and a result of 325.
        if (distanceWidth > 10000) {
            return Math.round((40 * distanceWidth) / 100);
        } else if (distanceWidth > 1000) {
            return Math.round((50 * distanceWidth) / 100);
        } else {
            return Math.round((65 * distanceWidth) / 100);
        }

    }

    /**
     * Method to create bitmap from view
     *
     * @param view
     * @return
     */
    public static Bitmap loadBitmapFromView(View view) {
        Bitmap returnedBitmap;
        try {
            // Uses the view's current size, so the view must already be laid out. A zero width or
            // height makes createBitmap throw, which the catch turns into null. The layout call
            // reapplies the existing bounds before drawing.
            returnedBitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(returnedBitmap);
            view.layout(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
            view.draw(canvas);

            return returnedBitmap;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     *
     * @param listView
     */
    public static void setListViewHeightBasedOnChildren(ListView listView) {
        // Sets the list to a fixed height that fits every row. Each row is built fresh through
        // getView with a null convertView and measured against at most the list's current width,
        // and the method returns early when there is no adapter.
        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter == null) {
            return;
        }
        int desiredWidth = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.AT_MOST);
        int totalHeight = 0;
        View view = null;
        for (int i = 0; i < listAdapter.getCount(); i++) {
            view = listAdapter.getView(i, null, listView);
            view.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);
            totalHeight += view.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // The divider count is one less than the row count. Three rows of 100 px with a 2 px
        // divider give 300 + 2 × 2 = 304.
        params.height = totalHeight + (listView.getDividerHeight() * (listAdapter.getCount() - 1));
        listView.setLayoutParams(params);
        listView.requestLayout();
    }

    /**
     * Method to filter all publication
     * Removes observations not shared with everybody whose groups contain none of my groups
     *
     * @param observations
     * @return
     */
    public static ArrayList<Observation> getCheckedObservation( ArrayList<Observation> observations) {
        // Filters the list in place and returns the same list object. An observation is removed
        // only when it is not shared with everybody, has a non-empty group list, and none of its
        // group ids is among the user's ids. A null or empty group list is kept. With my groups
        // {3}: an everybody observation stays, [1,2] is removed, [2,3] stays and null stays.
        if (null != observations && observations.size() > 0) {
            ArrayList<Integer> myGroupID = DataParseUtils.getIdofMyGroup();
            Observation observation;
            ArrayList<Group> groups;
            int i = 0;
            while (i < observations.size()) {
                observation = observations.get(i);
                groups = observation.listGroups;
                if (!observation.everybody) {
                    boolean canDelete = false;
                    if (groups != null && groups.size() > 0) {
                        for (Group g : groups) {
                            if (myGroupID.contains(g.id)) {
                                canDelete = false;
                                break;
                            } else {
                                canDelete = true;
                            }
                        }
                    }
                    if (canDelete) {
                        // On removal i is not advanced, because the next element shifts into index
                        // i. Incrementing here would skip that element.
                        observations.remove(i);
                    } else {
                        i++;
                    }
                } else {
                    i++;
                }
            }
        }
        return observations;
    }
}
