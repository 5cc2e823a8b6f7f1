/*
 * Records a GPS route for one user's agenda recording as a background Android service.
 * onStartCommand reads the agenda and user ids and the time window from the intent, adds a
 * RECORDING entry in RecordingDB, and requests fused location updates if Play services and a
 * location permission are available. mLocationCallback handles each fix: it reloads the recording,
 * stores a point in RouteTracingDB when the fix lies at least a rounded meter from the last stored
 * point, sometimes after an asynchronous elevation lookup, and broadcasts ACTION locally. The
 * service stops itself when the recording is missing, STOPED or past its end time.
 */
package fr.elnobex.naturapass.services;

import android.Manifest;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.AsyncTask;
import android.os.IBinder;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.SettingsClient;

import fr.elnobex.naturapass.bean.GeoTracing;
import fr.elnobex.naturapass.bean.LiveRecording;
import fr.elnobex.naturapass.common.ConnectivityUtils;
import fr.elnobex.naturapass.common.PreferenceUtils;
import fr.elnobex.naturapass.common.task.GetElevationFromGeoTask;
import fr.elnobex.naturapass.database.RecordingDB;
import fr.elnobex.naturapass.database.RouteTracingDB;

import java.util.Calendar;

public class RouteTracingService extends Service {
    private static final String TAG = RouteTracingService.class.getSimpleName();

    public static int SERVICE_ID = 10001;
    /**
     * Action of the local broadcast sent after each accepted point; its RESULT_CODE extra is
     * "LOCAL".
     */
    public static final String ACTION = "com." + "RouteService";

    /**
     * Extra keys read by onStartCommand; missing extras default to 0.
     */
    public static String AGENDA_ID_KEY = "AGENDA_ID_KEY";
    public static String USER_ID_KEY = "USER_ID_KEY";
    public static String START_TIME_KEY = "START_TIME_KEY";
    public static String END_TIME_KEY = "END_TIME_KEY";

    /**
     * Latitude, longitude and timestamp of the point being saved; the callback sets them and the
     * elevation listener reads them later, so they must not change while a lookup is pending.
     */
    private double latitudeValue = 0.0;
    private double longitudeValue = 0.0;

    /**
     * Last parsed elevation, reset to 0.0 after use or on a parse error.
     */
    private double altitule = 0.0;

    private long startTimeInMilliSeconds = 0L;

    /**
     * Interval in milliseconds between location updates when the "running_inbackground" preference
     * is false.
     */
    private static final long UPDATE_INTERVAL = 5000;

    /**
     * Interval in milliseconds used while that preference is true.
     */
    private static final long UPDATE_INTERVAL_BACKGROUND = 10000;

    /**
     * Minimum gap between elevation lookups; elevations are looked up no more than once a minute.
     */
    private static final long UPDATE_ELEVATION = 60000; // 1mn

    /**
     * Interval currently set on mLocationRequest, compared on each fix so the request is changed
     * only when the preference flips.
     */
    private long currentUpdateTime = UPDATE_INTERVAL;

    private LocationRequest mLocationRequest;

    private RouteTracingDB db;

    private int agendaId = 0;
    private int userId = 0;

    private LiveRecording liveRecording = null;

    /**
     * Time of the last elevation lookup; starting at 0 makes the first accepted point request an
     * elevation.
     */
    private long lastTimeUPdateAlt = 0L;

    /**
     * True while an elevation task is pending; no new point is accepted until its listener runs.
     */
    private boolean lockUpdateGeo = false;

    public RouteTracingService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "Current time " + startTimeInMilliSeconds);
        Log.d(TAG, "Service is running");
        db = RouteTracingDB.getInstance();
    }


    /**
     * Returns START_STICKY, so the system may restart the service; with a null intent no recording
     * is added and the current ids are reused.
     */
    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        if (intent != null) {
            try {
                agendaId = intent.getIntExtra(AGENDA_ID_KEY, 0);
                userId = intent.getIntExtra(USER_ID_KEY, 0);
                long startTime = intent.getLongExtra(START_TIME_KEY, 0L);
                long endTime = intent.getLongExtra(END_TIME_KEY, 0L);

                Log.d(TAG, "agendaId = " + agendaId);
                Log.d(TAG, "userId = " + userId);

                // Each start with an intent adds a recording with status RECORDING for this user and
                // agenda, then reloads it; any failure is only logged, and liveRecording may stay
                // null.
                RecordingDB.getInstance().add(userId, agendaId, startTime, endTime, RecordingDB.RECORDING);
                liveRecording = RecordingDB.getInstance().getRecordingById(userId, agendaId);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Without Play services or any location permission the service stops at once instead of
        // waiting for fixes.
        if (isPlayServicesAvailable() && isHasPermissionLocation()) {
            startLocationUpdates();
        } else {
            Log.d(TAG, "onStartCommand ==> " + "show Device does not support Google Play services");
            stopSelf();
        }
        return START_STICKY;
    }


    @Override
    public void onDestroy() {
        stopLocationUpdates();
        super.onDestroy();

        Log.d(TAG, "Service stop");
    }

    @Override
    @Nullable
    public IBinder onBind(Intent i) {
        return null;
    }

    private boolean isPlayServicesAvailable() {
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS;
    }

    private boolean isHasPermissionLocation() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Chooses the interval from the preference, builds a high-accuracy request and registers
     * mLocationCallback on the calling thread's looper.
     */
    protected void startLocationUpdates() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            return;

        Log.d(TAG, "startLocationUpdates");

        // currentUpdateTime is only raised here; the callback later switches it back when the
        // preference changes.
        if (PreferenceUtils.getBoolean("running_inbackground", false, this)) {
            currentUpdateTime = UPDATE_INTERVAL_BACKGROUND;
        }

        mLocationRequest = new LocationRequest();
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        mLocationRequest.setInterval(currentUpdateTime);

// Create LocationSettingsRequest object using location request
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
        builder.addLocationRequest(mLocationRequest);
        LocationSettingsRequest locationSettingsRequest = builder.build();

// Check whether location settings are satisfied
        SettingsClient settingsClient = LocationServices.getSettingsClient(this);
        settingsClient.checkLocationSettings(locationSettingsRequest);

        LocationServices.getFusedLocationProviderClient(this).requestLocationUpdates(mLocationRequest, mLocationCallback,
                      /* Looper */Looper.myLooper());

    }

    /**
     * May run twice on a stop, once from the callback and again from onDestroy after stopSelf.
     */
    protected void stopLocationUpdates() {
        Log.d(TAG, "stopLocationUpdates");
        LocationServices.getFusedLocationProviderClient(this).removeLocationUpdates(mLocationCallback);
    }

    private LocationCallback mLocationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult locationResult) {
            super.onLocationResult(locationResult);

            final Location currentlocation = locationResult.getLastLocation();
            Log.d(TAG, "currentLocation " + currentlocation);

            // Reloaded on every fix so a status or end time changed elsewhere takes effect here.
            liveRecording = RecordingDB.getInstance().getRecordingById(userId, agendaId);
            Log.d(TAG, "liveRecording.status = " + (liveRecording != null ? liveRecording.status : null));
            // Points are recorded only while the recording exists and has status RECORDING; the stop
            // checks below still run when the fix is null.
            if (currentlocation != null && liveRecording != null && liveRecording.status == RecordingDB.RECORDING) {

                // The interval is rewritten only when it differs from currentUpdateTime, e.g. from
                // 5000 to 10000 once the app reports running in the background.
                if (PreferenceUtils.getBoolean("running_inbackground", false, RouteTracingService.this)) {
                    if (currentUpdateTime != UPDATE_INTERVAL_BACKGROUND) {
                        currentUpdateTime = UPDATE_INTERVAL_BACKGROUND;
                        mLocationRequest.setInterval(currentUpdateTime);
                        Log.d(TAG, "currentLocation:update: " + currentUpdateTime);
                    }
                } else {
                    if (currentUpdateTime != UPDATE_INTERVAL) {
                        currentUpdateTime = UPDATE_INTERVAL;
                        mLocationRequest.setInterval(currentUpdateTime);
                        Log.d(TAG, "currentLocation:update: " + currentUpdateTime);
                    }
                }

                // Stays 0.0 when nothing is stored yet; the null check below then accepts the
                // first fix.
                double distance = 0.0;
                final GeoTracing lastGeoTracing = db.getLastLocation();

                if (lastGeoTracing != null) {
                    // A provider-less Location built only to feed getDistance.
                    Location oldLocation = new Location("");
                    oldLocation.setLongitude(lastGeoTracing.longtitude);
                    oldLocation.setLatitude(lastGeoTracing .latitude);

                    distance = getDistance(currentlocation, oldLocation);
                    Log.d(TAG, "distance " + distance);

                }


                // Because getDistance rounds, a move of 0.4 m gives 0 and is skipped, while 0.5 m
                // rounds to 1 and is stored.
                if (!lockUpdateGeo && (distance >= 1 || lastGeoTracing == null)) {

                    startTimeInMilliSeconds = System.currentTimeMillis();
                    latitudeValue = currentlocation.getLatitude();
                    longitudeValue = currentlocation.getLongitude();

                    // E.g. last lookup at 100000 ms and now 150000 ms: 50000 < 60000, so the point
                    // is stored at once with elevation 0.0.
                    boolean updateElevation = (startTimeInMilliSeconds - lastTimeUPdateAlt >=  UPDATE_ELEVATION);

                    if (updateElevation) {
                        if (ConnectivityUtils.isConnected(getApplicationContext())) {

                            // The lock is taken before the task starts so later fixes cannot
                            // overwrite the shared coordinates the listener will store.
                            lockUpdateGeo = true;
                            lastTimeUPdateAlt = startTimeInMilliSeconds;

                            GetElevationFromGeoTask.GetListener listenerElevation = new GetElevationFromGeoTask.GetListener() {
                                @Override
                                public void finish(String result) {
                                    // The lock is released first, even when the result is empty;
                                    // an empty result stores no point for this fix.
                                    lockUpdateGeo = false;

                                    if (!TextUtils.isEmpty(result)) {
                                        try {
                                            altitule = Double.parseDouble(result);

                                            // Non-positive elevations are stored as 0.0, so 0.0
                                            // serves for both unknown and sea level.
                                            if (altitule > 0.0) {
                                                db.add(liveRecording.id, startTimeInMilliSeconds, latitudeValue, longitudeValue, altitule);

                                                altitule = 0.0;
                                            } else {
                                                db.add(liveRecording.id, startTimeInMilliSeconds, latitudeValue, longitudeValue, 0.0);
                                            }

                                        } catch (Exception e) {
                                            altitule = 0.0;
                                        }
                                    }
                                }
                            };

                            new GetElevationFromGeoTask(getApplicationContext(), latitudeValue, longitudeValue, listenerElevation).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        } else {
                            // Offline, the point is stored without elevation and lastTimeUPdateAlt
                            // is not advanced, so the next accepted point tries the lookup again.
                            db.add(liveRecording.id, startTimeInMilliSeconds, latitudeValue, longitudeValue, 0.0);
                        }
                    } else {
                        db.add(liveRecording.id, startTimeInMilliSeconds, latitudeValue, longitudeValue, 0.0);
                    }

                    // In the elevation branch this broadcast goes out before the listener stores
                    // the point.
                    Intent intent = new Intent(ACTION);
                    intent.putExtra("RESULT_CODE", "LOCAL");

                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);

                }
            }

            // These checks run on every callback, even when the fix was null or the point was
            // skipped.
            if (liveRecording != null) {
                if (liveRecording.status == RecordingDB.STOPED) {
                    stopLocationUpdates();

                    stopService();
                } else {
                    long currentTime = Calendar.getInstance().getTimeInMillis();
                    // Once the recording's end time is reached it is marked STOPED and tracing
                    // stops, so a sticky restart will not resume it.
                    if (liveRecording.endTime <= currentTime) {
                        // Status is updated by agenda id alone, while the recording was loaded by
                        // user and agenda.
                        RecordingDB.getInstance().updateStatus(agendaId, RecordingDB.STOPED);

                        stopLocationUpdates();

                        stopService();
                    }
                }
            } else {
                // A missing recording, e.g. when the add in onStartCommand failed, ends tracing.
                stopLocationUpdates();

                stopService();
            }
        }

        @Override
        public void onLocationAvailability(LocationAvailability locationAvailability) {
            super.onLocationAvailability(locationAvailability);
        }
    };

    /**
     * stopSelf leads to onDestroy, which removes the location callback again.
     */
    private void stopService() {
        Log.d(TAG, "stopService");
        stopSelf();
    }

    /**
     * Haversine great-circle distance on a sphere of radius 6371000 m, rounded to whole meters but
     * returned as a double. E.g. two points 0.001° of latitude apart on the same meridian give c =
     * 1.745e-5 rad, so 111.19 m, returned as 111.0.
     */
    public static double getDistance(Location StartP, Location EndP) {
        int RADIUS = 6371000; // Earth's radius in Meters
        double lat1 = StartP.getLatitude();
        double lat2 = EndP.getLatitude();
        double lon1 = StartP.getLongitude();
        double lon2 = EndP.getLongitude();
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        // c is the central angle in radians between the two points.
        double c = 2 * Math.asin(Math.sqrt(a));
        double valueResult = RADIUS * c;
        long meter = Math.round(valueResult);
        return meter;
    }


}
