/*
 * Shows publication markers over a live camera preview, placed using the device orientation read
 * from the accelerometer and magnetometer. The map bounds, current location and optional lounge
 * object come from intent extras, from saved state, or from the ARViewData held by the
 * application. loadPoint queries PublicationDB on a worker thread for publications inside the
 * latitude/longitude box and builds the shared DataView. onSensorChanged writes azimuth, pitch and
 * roll into static fields, which RadarMarkerView.onDraw passes to DataView for drawing.
 * RouteBroadCastReceiver recentres the box on the latest traced position. onResume starts sensors,
 * the receiver and loading, and onPause undoes them and stores the state back in the application.
 */
package fr.elnobex.naturapass.fragments.carte.livecamera;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.Camera;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.Size;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.SphericalUtil;

import fr.elnobex.naturapass.NaturapassApplication;
import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.bean.ARViewData;
import fr.elnobex.naturapass.bean.CarteLocal;
import fr.elnobex.naturapass.bean.GeoTracing;
import fr.elnobex.naturapass.bean.MesLounges;
import fr.elnobex.naturapass.bean.Publications;
import fr.elnobex.naturapass.common.DataParseUtils;
import fr.elnobex.naturapass.common.DateUtils;
import fr.elnobex.naturapass.common.PreferenceUtils;
import fr.elnobex.naturapass.database.PublicationDB;
import fr.elnobex.naturapass.database.RouteTracingDB;
import fr.elnobex.naturapass.services.RouteTracingService;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.TimeZone;

public class ARView extends Activity implements SensorEventListener {
    /**
     * Distance in metres from the traced position to each side of the square search box built in
     * the receiver.
     */
    private static final int RADIUS = 2000;

    private SensorManager sensorMgr;
    private List<Sensor> sensors;
    private Sensor sensorGrav;
    private Sensor sensorMag;
    private PowerManager.WakeLock mWakeLock;

    /**
     * Top overlay holding the close button; it is also given to RadarMarkerView, which hands it to
     * DataView.init.
     */
    public RelativeLayout upperLayerLayout;
    /**
     * Static copy of this activity, set in onCreate before the dimension lookups and later used
     * for toasts and resource access.
     */
    private static Context _context;
    // Layers
    private RadarMarkerView radarMarkerView;
    private CameraView cameraView;

    private LatLng southwest;
    private LatLng northeast;
    /**
     * Placeholder until onCreate or the receiver replaces it; a source without a location can
     * leave it null, which loadPoint checks before querying.
     */
    public Location currentLocation = new Location("provider");
    private MesLounges lounges;
    /**
     * Reassigned from the loadPoint worker thread and from the receiver on each reload.
     */
    public ArrayList<Publications> listPubs = new ArrayList<>();

    private PublicationDB db;

    // sensor data
    boolean isInited = false;

    /**
     * Low-pass smoothed sensor vectors; each stays null until its sensor has reported once, and
     * the rotation is not computed until both are set.
     */
    protected float[] gravSensorVals;
    protected float[] magSensorVals;
    /**
     * Each new sample moves the smoothed value a quarter of the way toward it, e.g. previous 10
     * and new 14 give 10 + 0.25 * 4 = 11.
     */
    static final float ALPHA = 0.25f; // low-pass filter smoothing factor

    // compute rotation matrix
    private float[] RTmp = new float[9];
    private float[] Rot = new float[9];
    private float[] I = new float[9];

    public int screenWidth;
    public int screenHeight;

    /**
     * Shared with RadarMarkerView.onDraw; both are created by loadPoint's worker thread or by the
     * receiver, whichever runs first.
     */
    static PaintUtils paintScreen;
    static DataView dataView;

    /**
     * Set by CameraView.surfaceCreated and passed to DataView.init on the first draw.
     */
    public android.hardware.Camera camera;

    /**
     * Raw copies of the latest readings; the orientation is computed from the smoothed arrays, not
     * from these.
     */
    private float[] grav = new float[3];
    private float[] mag = new float[3];
    private float[] results = new float[3];

    public double longitude;
    public DisplayMetrics displayMetrics;
    public String provider;

    // pitch, roll and yaw values
    public static float azimuth = 0;
    /**
     * Angles in degrees read by the draw pass: azimuth is shifted into 0 to 360 and pitch into 0
     * to 180.
     */
    public static float pitch = 0;
    public static float roll = 0;

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("southwest", southwest);
        outState.putParcelable("northeast", northeast);
        outState.putParcelable("currentLocation", currentLocation);
        outState.putParcelable("chasseObject", lounges);
        super.onSaveInstanceState(outState);
    }

    @SuppressLint("InvalidWakeLockTag")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Intent extras take precedence over saved state, and the application's ARViewData is used
        // only when neither exists, so a recreated activity still started with extras reloads the
        // extras' values.
        super.onCreate(savedInstanceState);

        // get service for route tracing
        startService(new Intent(this, RouteTracingService.class));

        // Created here but registered only in onResume and unregistered in onPause.
        routeReceiver = new RouteBroadCastReceiver();

        db = PublicationDB.getInstance();
        Bundle b = getIntent().getExtras();
        if (b != null) {
            southwest = (LatLng) b.getParcelable("southwest");
            northeast = (LatLng) b.getParcelable("northeast");
            currentLocation = b.getParcelable("currentLocation");
            lounges = b.getParcelable("chasseObject");
        } else if (savedInstanceState != null) {
            southwest = (LatLng) savedInstanceState.getParcelable("southwest");
            northeast = (LatLng) savedInstanceState.getParcelable("northeast");
            currentLocation = savedInstanceState.getParcelable("currentLocation");
            lounges = savedInstanceState.getParcelable("chasseObject");
        } else {
            NaturapassApplication naturapassApplication = (NaturapassApplication) getApplicationContext();
            ARViewData arViewData = naturapassApplication.getArViewData();
            if (arViewData != null) {
                southwest = arViewData.southwest;
                northeast = arViewData.northeast;
                currentLocation = arViewData.currentLocation;
                lounges = arViewData.mesLounges;
            }
        }

        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // Keeps the screen bright while the view is open; initSensor acquires it and onPause
        // releases it.
        this.mWakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "");

        // full screen window
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        screenHeight = displayMetrics.heightPixels;
        // Also used as the preview size when choosing a camera resolution fails.
        screenWidth = displayMetrics.widthPixels;
        // create a new relative layout
        upperLayerLayout = new RelativeLayout(this);
        RelativeLayout.LayoutParams relativeParams =
                new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        upperLayerLayout.setLayoutParams(relativeParams);
        upperLayerLayout.setBackgroundColor(Color.TRANSPARENT);

        _context = this;
        ImageView ivClose = new ImageView(this);
        ivClose.setImageResource(R.drawable.camera_live_ic_close);
        // The close button is a square whose side comes from a dimension resource, placed at the
        // bottom-left with equal left and bottom margins.
        int wCloseImg = (int) _context.getResources().getDimension(R.dimen.geo_margin_top);
        RelativeLayout.LayoutParams closeLayoutParams = new RelativeLayout.LayoutParams(wCloseImg, wCloseImg);
        closeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);

        closeLayoutParams.leftMargin = (int) _context.getResources().getDimension(R.dimen.dimen_fifteen);
        closeLayoutParams.bottomMargin = (int) _context.getResources().getDimension(R.dimen.dimen_fifteen);

        ivClose.setLayoutParams(closeLayoutParams);
        ivClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        upperLayerLayout.addView(ivClose);

        // Stacking order: the camera preview is the content view, the marker view is drawn above
        // it, and the overlay with the close button is on top.
        cameraView = new CameraView(this);
        radarMarkerView = new RadarMarkerView(this, displayMetrics, upperLayerLayout);

        displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);


        // turn off the window's title bar
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        FrameLayout fm = new FrameLayout(this);
        RelativeLayout relativeLayoutBG = new RelativeLayout(this);

        RelativeLayout.LayoutParams relativeBGParams =
                new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        relativeLayoutBG.setBackgroundColor(Color.BLACK);
        relativeLayoutBG.setLayoutParams(relativeBGParams);
        fm.addView(relativeLayoutBG);
        // setContentView must come before addContentView so the two overlays are layered above the
        // preview.
        setContentView(cameraView);

        addContentView(radarMarkerView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        addContentView(upperLayerLayout, relativeParams);

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // onPause nulls sensorMgr, so sensors are registered again only if they were released;
        // points are reloaded from the fields already held.
        if (sensorMgr == null) {
            initSensor();
        }
        loadPoint();
    }

    /**
     * Created inside loadPoint on the calling thread, so runnables posted to it run on that
     * thread's looper (the UI thread when called from onResume).
     */
    private Handler handler;

    /**
     * Runs the database query on a new thread. When location and bounds are present it refreshes
     * listPubs and, the first time only, builds the DataView and painter. Otherwise it shows a
     * toast. The isInited flag keeps later calls from rebuilding the DataView; those calls only
     * replace listPubs.
     */
    private void loadPoint() {
        handler = new Handler();
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                if (currentLocation != null && southwest != null && northeast != null) {
                    listPubs = getListPubs();
                    if (!isInited) {
                        dataView = new DataView(ARView.this, lounges);
                        dataView.updatePosition(listPubs, currentLocation);

                        paintScreen = new PaintUtils();
                        ARView.this.isInited = true;
                    }
                    // The touch listener is installed 500 ms later on the handler's thread,
                    // because views may only be changed from the thread that created them.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            cameraView.setOnTouchListener(new View.OnTouchListener() {
                                @Override
                                public boolean onTouch(View v, MotionEvent event) {

                                    if (dataView != null) {
                                        // A marker is hit when its point lies inside the 100-pixel
                                        // square to the right of and below the touch, e.g. touch
                                        // (200,300) and marker (250,350): 200 < 250 < 300 and 300
                                        // <= 350 < 400.
                                        for (int i = 0; i < dataView.coordinateArray.length; i++) {
                                            if ((int) event.getX() < dataView.coordinateArray[i][0] &&
                                                    (int) event.getX() + 100 > dataView.coordinateArray[i][0] &&
                                                    (int) event.getY() <= dataView.coordinateArray[i][1] &&
                                                    (int) event.getY() + 100 > dataView.coordinateArray[i][1]) {
                                                // touch hit a marker
                                                return false;
                                            }
                                        }
                                    }

                                    // Returning true consumes the touch; a hit returns false so
                                    // the event goes on to the view's own handling.
                                    return true;
                                }

                            });

                        }
                    }, 500);
                } else {
                    // toasts must be shown from the UI thread
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(_context, R.string.cannot_get_location, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        });
        thread.start();
    }

    public int convertToPix(int unit) {
        int x = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, _context.getResources().getDisplayMetrics());
        return x;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The lock was acquired in initSensor during onResume, so it is held here.
        this.mWakeLock.release();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(routeReceiver);
        sensorMgr.unregisterListener(this, sensorGrav);
        sensorMgr.unregisterListener(this, sensorMag);
        sensorMgr = null;

        NaturapassApplication naturapassApplication = (NaturapassApplication) getApplicationContext();

        ARViewData arViewData = naturapassApplication.getArViewData();
        if (arViewData == null) {
            arViewData = new ARViewData();
        }
        arViewData.currentLocation = this.currentLocation;
        arViewData.northeast = this.northeast;
        arViewData.southwest = this.southwest;
        arViewData.mesLounges = this.lounges;

        naturapassApplication.setArViewData(arViewData);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Only local broadcasts with this action reach the receiver.
        IntentFilter intentFilterDownload = new IntentFilter("com.RouteService");
        LocalBroadcastManager.getInstance(this).registerReceiver(routeReceiver, intentFilterDownload);
        initSensor();
        loadPoint();
    }

    private void initSensor() {
        // Wake locks are reference counted by default, so checking isHeld keeps a second
        // initSensor call, e.g. from onNewIntent, from stacking another acquire.
        if (!this.mWakeLock.isHeld()) {
            this.mWakeLock.acquire();
        }
        sensorMgr = (SensorManager) getSystemService(SENSOR_SERVICE);
        // Uses the first sensor of each type; with none found the field keeps its previous value.
        sensors = sensorMgr.getSensorList(Sensor.TYPE_ACCELEROMETER);
        if (sensors.size() > 0) {
            sensorGrav = sensors.get(0);
        }
        sensors = sensorMgr.getSensorList(Sensor.TYPE_MAGNETIC_FIELD);
        if (sensors.size() > 0) {
            sensorMag = sensors.get(0);
        }
        sensorMgr.registerListener(ARView.this, sensorGrav, SensorManager.SENSOR_DELAY_NORMAL);
        sensorMgr.registerListener(ARView.this, sensorMag, SensorManager.SENSOR_DELAY_NORMAL);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            // Cloning keeps the stored smoothed array separate from the event's buffer, since
            // lowPass returns its input as the state on the first call.
            gravSensorVals = lowPass(event.values.clone(), gravSensorVals);
            grav[0] = event.values[0];
            grav[1] = event.values[1];
            grav[2] = event.values[2];
        } else if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
            magSensorVals = lowPass(event.values.clone(), magSensorVals);
            mag[0] = event.values[0];
            mag[1] = event.values[1];
            mag[2] = event.values[2];
        }

        // Compute rotation matrix
        // get the inclination matrix (I) and rotation matrix (R)

        if (gravSensorVals != null && magSensorVals != null) {
            SensorManager.getRotationMatrix(RTmp, I, gravSensorVals, magSensorVals);

            // Remapping with AXIS_MINUS_Z makes the angles follow the direction the back of the
            // device faces, as the camera does; the X axis is used for a 90-degree display
            // rotation and the Y axis otherwise.
            if (Compatibility.getRotation(this) == Surface.ROTATION_90) {
                SensorManager.remapCoordinateSystem(RTmp, SensorManager.AXIS_X, SensorManager.AXIS_MINUS_Z, Rot);
            } else {
                SensorManager.remapCoordinateSystem(RTmp, SensorManager.AXIS_Y, SensorManager.AXIS_MINUS_Z, Rot);
            }
            SensorManager.getOrientation(Rot, results);

            // getOrientation gives radians in -π to π; adding 180 degrees maps azimuth to 0 to
            // 360, e.g. π/2 gives 90 + 180 = 270, and a stored 268 gives a delta of 2, so nothing
            // updates.
            double azimuthDelta = (results[0] * 180.0f) / Math.PI + 180.0 - (double) azimuth;
            if (azimuthDelta >= 5 || azimuthDelta <= -5) {
                azimuth = (float) ((results[0] * 180.0f) / Math.PI + 180.0);
                pitch = (float) ((results[1] * 180.0f) / Math.PI + 90.0);
                roll = (float) ((results[2] * 180.0f) / Math.PI);
                // postInvalidate schedules onDraw, which reads the static angles just written.
                radarMarkerView.postInvalidate();
            }
        }
    }

    /**
     * Exponential smoothing in place: the first call returns the input array itself as the initial
     * state, and later calls move each element of output by ALPHA toward input.
     */
    protected float[] lowPass(float[] input, float[] output) {
        if (output == null) {
            return input;
        }
        for (int i = 0; i < input.length; i++) {
            output[i] = output[i] + ALPHA * (input[i] - output[i]);
        }

        return output;
    }

    /**
     * Turns a comma-separated list of entries into a comma-separated list of the text before each
     * entry's first underscore, e.g. "12_a,7_b" gives "12,7". Null or empty input gives "". Each
     * entry must contain an underscore, or substring throws StringIndexOutOfBoundsException.
     */
    public String getIds(String data) {
        if (!TextUtils.isEmpty(data)) {
            String ids = "";
            String[] values = data.split(",");
            if (values.length > 0) {
                for (int i = 0; i < values.length; i++) {
                    String id = values[i].substring(0, values[i].indexOf("_"));
                    if (i < values.length - 1) {
                        ids += id + ",";
                    } else {
                        ids += id;
                    }
                }
            }
            return ids;
        }
        return "";
    }

    /**
     * Queries publications inside the southwest/northeast box and parses each row into a
     * Publications object, skipping rows that parse to null. With a lounge object the plain query
     * is used. Otherwise the saved map filters decide between the plain and the filtered query.
     * Both bounds must be non-null.
     */
    private ArrayList<Publications> getListPubs() {
        ArrayList<Publications> listPublications = new ArrayList<>();
        ArrayList<CarteLocal> publicationListInfos = null;

        // The box is passed as minimum latitude, maximum latitude, minimum longitude, maximum
        // longitude.
        double A2x = southwest.latitude;
        double A2y = southwest.longitude;
        double B2x = northeast.latitude;
        double B2y = northeast.longitude;

        // With a lounge object the user's saved map filters are not applied at all.
        if (lounges != null) {
            publicationListInfos = db.getAllPublicationsOnMap(A2x, B2x,
                    A2y, B2y, "");
        } else {
            final boolean isFilterCategory = PreferenceUtils.getBoolean(
                    "filter_category_enabled", false, ARView.this);
            final boolean isFilterValue = PreferenceUtils.getBoolean(
                    "filter_value", false, ARView.this);
            final boolean isFilterQuand = PreferenceUtils.getBoolean(
                    "filter_quand", false, ARView.this);
            // The saved filters apply only while the map's filter switch is on, as on the map.
            if (PreferenceUtils.getBoolean("filter_enable", false, ARView.this) && (isFilterCategory || isFilterQuand || isFilterValue)) {
                // Values left null mean that filter was not selected; the share flags stay false.
                String groupFilterValue = null, categoryValue = null, filterHuntValue = null, filterPersonValue = null;
                boolean filterDisplayShareMoi = false, filterDisplayShareFriends = false;
                if (isFilterValue) {
                    groupFilterValue = PreferenceUtils.getString("group_filter_value", null, ARView.this);
                    groupFilterValue = getIds(groupFilterValue);

                    filterHuntValue = PreferenceUtils.getString("hunt_filter_value", null, ARView.this);
                    filterHuntValue = getIds(filterHuntValue);

                    filterPersonValue = PreferenceUtils.getString("person_filter_value", null, ARView.this);
                    filterPersonValue = getIds(filterPersonValue);

                    filterDisplayShareMoi = PreferenceUtils.getBoolean("moi_displayshare", false, ARView.this);
                    filterDisplayShareFriends = PreferenceUtils.getBoolean("amis_displayshare", false, ARView.this);

                    // With the value filter on and nothing selected in the group, hunt, person or
                    // share options, no publication can match, so the empty list is returned
                    // without querying the database.
                    if (TextUtils.isEmpty(groupFilterValue) && (!filterDisplayShareFriends && !filterDisplayShareMoi && TextUtils.isEmpty(filterHuntValue) && TextUtils.isEmpty(filterPersonValue))) {
                        return listPublications;
                    }

                }

                if (isFilterCategory) {
                    categoryValue = PreferenceUtils.getString("filter_map_category_value", null, ARView.this);
                }

                // A bound left at 0 is one the chosen period does not set, e.g. "today" and "this
                // month" set only a start.
                long timeCustomizeStart = 0;
                long timeCustomizeEnd = 0;
                if (isFilterQuand) {
                    // The default of -1 matches no case, so both bounds stay 0.
                    int filterTimeValue = PreferenceUtils.getInt("filter_time_value", -1, ARView.this);
                    Calendar calendar = Calendar.getInstance();
                    // Day, month and year are read in the Paris time zone; Calendar.MONTH is
                    // zero-based and is passed to DateUtils as read.
                    calendar.setTimeZone(TimeZone.getTimeZone("Europe/Paris"));
                    switch (filterTimeValue) {
                        case 0: { // today
                            int current_month = calendar.get(Calendar.MONTH);
                            int current_year = calendar.get(Calendar.YEAR);
                            int current_day = calendar.get(Calendar.DAY_OF_MONTH);
                            timeCustomizeStart = DateUtils.getFranceTimeMillis(current_day, current_month, current_year, 0, 0, true);
                            break;
                        }
                        case 1: { // yesterday
                            // Calendar.add rolls over month and year, so the first day of a month
                            // yields the last day of the previous month.
                            calendar.add(Calendar.DAY_OF_MONTH, -1);
                            int current_month = calendar.get(Calendar.MONTH);
                            int current_year = calendar.get(Calendar.YEAR);
                            int current_day = calendar.get(Calendar.DAY_OF_MONTH);
                            timeCustomizeStart = DateUtils.getFranceTimeMillis(current_day, current_month, current_year, 0, 0, true);
                            timeCustomizeEnd = DateUtils.getFranceTimeMillis(current_day, current_month, current_year, 23, 59, true);
                            break;
                        }
                        case 2: { // this month
                            int current_month = calendar.get(Calendar.MONTH);
                            int current_year = calendar.get(Calendar.YEAR);
                            timeCustomizeStart = DateUtils.getFranceTimeMillis(1, current_month, current_year, 0, 0, true);
                            break;
                        }
                        case 3: { // last month
                            calendar.add(Calendar.MONTH, -1);
                            // Read after moving back one month, so this is the length of last
                            // month, e.g. 29 for February in a leap year.
                            int numberDaysInMonth = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
                            int current_month = calendar.get(Calendar.MONTH);
                            int current_year = calendar.get(Calendar.YEAR);
                            timeCustomizeStart = DateUtils.getFranceTimeMillis(1, current_month, current_year, 0, 0, true);
                            timeCustomizeEnd = DateUtils.getFranceTimeMillis(numberDaysInMonth, current_month, current_year, 23, 59, true);
                            break;
                        }
                        case 7: { // last 30 days
                            // Goes back 30 calendar days and uses the start of that day; no end
                            // bound is set.
                            calendar.add(Calendar.DAY_OF_MONTH, -30);
                            int current_month = calendar.get(Calendar.MONTH);
                            int current_year = calendar.get(Calendar.YEAR);
                            int current_day = calendar.get(Calendar.DAY_OF_MONTH);
                            timeCustomizeStart = DateUtils.getFranceTimeMillis(current_day, current_month, current_year, 0, 0, true);
                            break;
                        }
                        case 4: { // this season
                            timeCustomizeStart = DateUtils.getStartThisSeason();
                            timeCustomizeEnd = DateUtils.getEndThisSeason();
                            break;
                        }
                        case 5: { // last season
                            timeCustomizeStart = DateUtils.getStartLastSeason();
                            timeCustomizeEnd = DateUtils.getEndLastSeason();
                            break;
                        }
                        case 6: { // custom range "start_end"
                            // Expected form is two millisecond values joined by an underscore,
                            // e.g. "1000_2000" gives start 1000 and end 2000. An empty value
                            // leaves both at 0. A value without an underscore makes substring
                            // throw, and non-numeric parts throw NumberFormatException.
                            String filterCustomizeTimeValue = PreferenceUtils.getString("filter_time_customize_value", "", ARView.this);
                            if (!TextUtils.isEmpty(filterCustomizeTimeValue)) {
                                int index = filterCustomizeTimeValue.indexOf("_");
                                timeCustomizeStart = Long.parseLong(filterCustomizeTimeValue.substring(0, index));
                                timeCustomizeEnd = Long.parseLong(filterCustomizeTimeValue.substring(index + 1, filterCustomizeTimeValue.length()));
                            }

                            break;
                        }
                    }
                }

                publicationListInfos = db.getAllPublicationsOnMapFilter(A2x, B2x, A2y, B2y, filterDisplayShareMoi, filterDisplayShareFriends, categoryValue, groupFilterValue, filterHuntValue, filterPersonValue, "", timeCustomizeStart, timeCustomizeEnd);
            } else {
                publicationListInfos = db.getAllPublicationsOnMap(A2x, B2x, A2y, B2y, "");
            }
        }

        // A null or empty result yields an empty list, not null.
        if (publicationListInfos != null && publicationListInfos.size() > 0) {
            for (int i = 0; i < publicationListInfos.size(); i++) {
                Publications object = DataParseUtils
                        .parsePublicationOnMap(publicationListInfos.get(i));
                if (object != null) {
                    listPublications.add(object);
                }
            }
        }

        return listPublications;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    // ////////////////////////////////////////////////////////////////////////////////////////////////
    //
    // CLASSE THAT PAINT THE RADAR MARKER
    //
    // ////////////////////////////////////////////////////////////////////////////////////////////////

    class RadarMarkerView extends View {

        /**
         * The cast requires the context to be an ARView, which is the only caller shown.
         */
        ARView arView;
        DisplayMetrics dm;
        RelativeLayout upperLayoutView = null;

        public RadarMarkerView(Context context, DisplayMetrics displayMetrics, RelativeLayout uperLayout) {
            super(context);
            arView = (ARView) context;
            dm = displayMetrics;
            upperLayoutView = uperLayout;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            paintScreen.setWidth(canvas.getWidth());
            paintScreen.setHeight(canvas.getHeight());

            paintScreen.setCanvas(canvas);

            if (dataView != null) {
                if (!dataView.isInited()) {
                    if (!dataView.isDoingInitData) {
                        dataView.init(paintScreen.getWidth(), paintScreen.getHeight(), arView.camera, dm, upperLayoutView);
                    }

                } else {
                    dataView.draw(paintScreen, azimuth, pitch, roll);
                }
            }
        }
    }

    // ////////////////////////////////////////////////////////////////////////////////////////////////
    //
    // CLASSE THAT PAINT THE CAMERA IMAGE
    //
    // ////////////////////////////////////////////////////////////////////////////////////////////////

    class CameraView extends SurfaceView implements SurfaceHolder.Callback {
        /**
         * The holder's callbacks drive the camera lifecycle: surfaceCreated opens it,
         * surfaceChanged sets the size and starts the preview, and surfaceDestroyed releases it.
         */
        SurfaceHolder holder;
        android.hardware.Camera camera;
        ARView arView;

        public CameraView(Context context) {
            super(context);
            arView = (ARView) context;

            holder = getHolder();
            holder.addCallback(this);
            // Camera preview surfaces on older Android versions need push buffers; newer versions
            // set this type on their own.
            holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            try {
                Parameters params = camera.getParameters();
                try {
                    List<Size> resolutionList = Compatibility.getSupportedPreviewSizes(params);

                    for (Size size : resolutionList) {
                        // The Size objects in the list are changed in place, so the same list must
                        // not be read as real sizes afterwards.
                        size.width -= width;
                        size.height -= height;
                    }
                    Collections.sort(resolutionList, new ResolutionsOrder());
                            params.setPreviewSize(width + resolutionList.get(resolutionList.size() - 1).width, height + resolutionList.get(resolutionList.size() - 1).height);
                } catch (Exception e) {
                            params.setPreviewSize(arView.screenWidth, arView.screenHeight);
                }

                // Any failure here or in getParameters is caught and printed; the preview then
                // does not start.
                camera.setParameters(params);
                camera.startPreview();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            // Releases a camera left from an earlier surface before opening, since the hardware
            // camera can be held only once. Camera.open() opens the first back-facing camera, and
            // the result is shared with the activity for DataView.init. On failure the half-opened
            // camera is stopped and released, and errors from cleanup are ignored.
            try {
                if (camera != null) {
                    try {
                        camera.stopPreview();
                    } catch (Exception e) {
                    }
                    try {
                        camera.release();
                    } catch (Exception e) {
                    }

                    camera = null;
                }

                camera = android.hardware.Camera.open();
                arView.camera = camera;
                camera.setPreviewDisplay(holder);
            } catch (Exception e) {
                try {
                    if (camera != null) {
                        try {
                            camera.stopPreview();
                        } catch (Exception ex) {
                        }
                        try {
                            camera.release();
                        } catch (Exception ex) {
                        }

                        camera = null;
                    }
                } catch (Exception ex) {
                }
            }

        }

        @Override
        public void surfaceDestroyed(SurfaceHolder arg0) {
            try {
                if (camera != null) {
                    try {
                        camera.stopPreview();
                    } catch (Exception e) {
                    }
                    try {
                        camera.release();
                    } catch (Exception e) {
                    }

                    camera = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    class ResolutionsOrder implements Comparator<Camera.Size> {
        @Override
        public int compare(Size a, Size b) {
            // Orders sizes ascending by width + height, the value surfaceChanged uses to pick the
            // largest.
            return Float.compare(a.width + a.height, b.width + b.height);
        }
    }

    private RouteBroadCastReceiver routeReceiver;

    /**
     * Handles broadcasts whose RESULT_CODE is "LOCAL" by recentring on the last location stored by
     * route tracing. It rebuilds the search box and reloads publications on the receiving thread,
     * then refreshes or creates the DataView. A toast shows the new coordinates. Nothing changes
     * when no traced location exists.
     */
    private class RouteBroadCastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getExtras().getString("RESULT_CODE").equals("LOCAL")) {

                // The corners lie on the diagonal, so the distance is multiplied by √2: 2000 ×
                // 1.414 ≈ 2828 m, about 2000 m south and 2000 m west for the southwest corner.
                double radius = RADIUS * Math.sqrt(2);

                GeoTracing geoTracing = RouteTracingDB.getInstance().getLastLocation();
                LatLng target = null;
                if (geoTracing != null) {
                    target = new LatLng(geoTracing.latitude, geoTracing.longtitude);

                    currentLocation = new Location("gps");
                    currentLocation.setLatitude(target.latitude);
                    currentLocation.setLongitude(target.longitude);

                    // Headings are in degrees clockwise from north: 225 points southwest and 45
                    // points northeast.
                    southwest = SphericalUtil.computeOffset(target, radius, 225);
                    northeast = SphericalUtil.computeOffset(target, radius, 45);

                    listPubs = getListPubs();
                    if (!isInited) {
                        //init
                        dataView = new DataView(ARView.this, lounges);
                        dataView.updatePosition(listPubs, currentLocation);
                        paintScreen = new PaintUtils();
                        isInited = true;
                    } else {
                        // Clearing the flag makes the next loadPoint build a fresh DataView;
                        // meanwhile the existing one gets the new list and is redrawn.
                        isInited = false;
                        dataView.updatePosition(listPubs, currentLocation);
                        radarMarkerView.invalidate();
                    }

                    Toast.makeText(ARView.this, "Location:" + target.latitude + ", " + target.longitude, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

}
