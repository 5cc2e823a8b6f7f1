/*
 * Fourth step of creating or editing a hunt (lounge): the user moves a map to choose the meeting
 * point, optionally helped by place autocomplete, geocoded search or a favourite address, and then
 * publishes. The map centre, tracked in userLat and userLon by a camera listener, is the shared
 * state that every locating path feeds and that the publish task finally sends. Publishing runs
 * PostLoungeDoInBackround. When loungeID is positive it PUTs a JSON update built from
 * loungeObject. Otherwise it posts form fields taken from the fragment arguments, then moves back
 * twice or on to the invitation screen. Autocomplete chains PlacesTask into ParserTask into the
 * search field's adapter.
 */
package fr.elnobex.naturapass.fragments.chasses.creator;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import fr.elnobex.naturapass.NaturapassApplication;
import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.MaintenanceActivity;
import fr.elnobex.naturapass.bean.MesLounges;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.CommonMethods;
import fr.elnobex.naturapass.common.DataParseUtils;
import fr.elnobex.naturapass.common.DateUtils;
import fr.elnobex.naturapass.common.InternetConnection;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.NPConstants;
import fr.elnobex.naturapass.common.PlaceJSONParser;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.common.Utils;
import fr.elnobex.naturapass.database.CommonCacheDB;
import fr.elnobex.naturapass.dialogs.BaseDialog;
import fr.elnobex.naturapass.dialogs.MapTypeDialog;
import fr.elnobex.naturapass.fragments.BaseFragment;
import fr.elnobex.naturapass.fragments.carte.CarteAdressFavoriteFragment;
import fr.elnobex.naturapass.fragments.chasses.ChasseInvitationFragment;
import fr.elnobex.naturapass.services.BaseWebService;
import fr.jaldalia.widget.PlaceAutoCompleteTextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Relies on base-class members such as mActivity, loungeObject, loungeID, isUpdateChasse and
 * setupViews. Map-dependent handlers check map for null because the map only arrives later,
 * through an asynchronous callback.
 */
public class CreateChasseFragmentStep4 extends CreateChasseBaseFragment {

    private View rootView;
    private InputMethodManager imm;
    private ImageView btn_zoom_in, btn_zoom_out, ivMyLocation, imgsearch, hybrid_map_button, layout_address_favorite;
    private RelativeLayout layout_publier;
    private TextView return_tv;

    /**
     * Default hunt access level, replaced by the "access" argument. It is sent only when a new
     * hunt is created; an update sends loungeObject's access instead.
     */
    private int access = 2;
    /**
     * Text values from the earlier steps' arguments, used only in the create branch of the publish
     * task.
     */
    private String name = "", description = "", photo = "";
    private String meetDate = "", endDate = "";
    /**
     * Current camera zoom, starting at 17. The camera listener keeps it in sync, so the zoom
     * buttons and recentring both start from the zoom the user actually sees.
     */
    private float zoomLevel = 17;

    private PlaceAutoCompleteTextView search_editext;
    /**
     * Set only by GeocoderTask to the first geocoded match before the camera is moved there.
     */
    LatLng latLng;
    MarkerOptions markerOptions;
    /**
     * Each text change overwrites these references with a fresh task, so they always point at the
     * most recently started lookup.
     */
    private PlacesTask placesTask;
    private ParserTask parserTask;

    private GoogleMap map;

    /**
     * Meeting point that is sent to the server. setupMyLocation treats the pair 0,0 as "not chosen
     * yet", and after the map is ready every camera move overwrites both values with the map
     * centre.
     */
    private double userLat, userLon;

    /**
     * One entry of R.array.search_map_keys, picked at random each time the view is created.
     * PlacesTask appends it unchanged as the last query parameter of the autocomplete URL.
     */
    String key;

    /**
     * Permission flags, default 1 and replaced from the arguments. Like name and description, they
     * are only used when a new hunt is posted.
     */
    private int allow_add_pub = 1, allow_show_pub = 1,
            allow_add_discussion = 1, allow_show_discussion = 1;

    /**
     * Binds the views, reads the values from the previous steps, wires every click and text
     * listener and starts loading the map. The map itself is only usable once initMapView's
     * callback has run.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Inflated without a parent, so the layout's root layout parameters are resolved by
        // whatever container later holds it.
        rootView = inflater.inflate(R.layout.create_chasse_step4_layout, null);

        layout_publier = (RelativeLayout)rootView.findViewById(R.id.layout_continue);
        layout_address_favorite = (ImageView)rootView.findViewById(R.id.layout_address_favorite);

        search_editext = (PlaceAutoCompleteTextView)rootView.findViewById(R.id.search_editext);
        String[] stringArray = getResources().getStringArray(R.array.search_map_keys);
        Random rand = new Random();
        // nextInt(length) returns 0..length-1. With three entries, for example, each view gets
        // index 0, 1 or 2 with equal chance, so successive screens may use different values.
        int index = rand.nextInt(stringArray.length);
        key = stringArray[index];

        hybrid_map_button = (ImageView)rootView.findViewById(R.id.hybrid_map_button);
        imgsearch = (ImageView)rootView.findViewById(R.id.imgsearch);
        return_tv = (TextView)rootView.findViewById(R.id.return_tv);
        ivMyLocation = (ImageView)rootView.findViewById(R.id.carte_ic_ressentrer);
        btn_zoom_in = (ImageView)rootView.findViewById(R.id.btn_zoom_in);
        btn_zoom_out = (ImageView)rootView.findViewById(R.id.btn_zoom_out);

        layout_publier.setSelected(true);
        // Publishing needs connectivity. Without it only the no-network alert is shown and no
        // request is started.
        layout_publier.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if (InternetConnection.isConnected(mActivity))
                    new PostLoungeDoInBackround().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                else
                    CommonMethods.showAlertNoNetwork(mActivity, false);
            }
        });

        // Bundle.getString returns null and getInt returns 0 for absent keys. A bundle lacking
        // "allow_add_pub", for example, turns that flag from 1 into 0.
        if (getArguments() != null) {
            name = getArguments().getString("name");
            description = getArguments().getString("description");
            photo = getArguments().getString("photo");
            access = getArguments().getInt("access");
            meetDate = getArguments().getString("meetingDate");
            endDate = getArguments().getString("endDate");

            allow_add_pub = getArguments().getInt("allow_add_pub");
            allow_show_pub = getArguments().getInt("allow_show_pub");
            allow_add_discussion = getArguments().getInt("allow_add_discussion");
            allow_show_discussion = getArguments().getInt("allow_show_discussion");

            // A passed hunt object switches the screen to edit mode. Its id becomes loungeID,
            // which later selects the PUT branch when positive, and the bottom label reads
            // "valider".
            loungeObject = getArguments().getParcelable("chasseObject");
            if (loungeObject != null) {
                loungeID = loungeObject.getLoungeId();
                return_tv.setText(R.string.valider);
            }
        }

        // Recentres on the device location. If no provider is enabled, a dialog offers the system
        // location settings instead. If the map is not ready yet, the click does nothing.
        ivMyLocation.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                LocationManager manager = (LocationManager)mActivity.getSystemService(Context.LOCATION_SERVICE);
                if (manager != null) {
                    boolean gps_enabled = false;
                    boolean network_enabled = false;
                    gps_enabled = manager
                            .isProviderEnabled(LocationManager.NETWORK_PROVIDER);
                    network_enabled = manager
                            .isProviderEnabled(LocationManager.GPS_PROVIDER);
    
                    // Both provider flags are checked together, so the dialog appears only when
                    // neither provider is on.
                    if (!(network_enabled || gps_enabled)) {
    
                        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                        builder.setTitle(getString(R.string.app_name));
                        builder.setMessage(getString(R.string.settings_diabled))
    
                        .setCancelable(false)
                                .setPositiveButton(getString(R.string.ok),
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(
                                                    @SuppressWarnings("unused") final DialogInterface dialog,
                                                    @SuppressWarnings("unused") final int id) {
                                                // Opens the system screen where location sources can
                                                // be switched on; the dialog itself cannot be
                                                // cancelled by tapping outside.
                                                Intent in = new Intent(
                                                        Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                                startActivity(in);
                                            }
                                        });
                        builder.setNegativeButton(getString(R.string.cancel),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                            int which) {
                                        dialog.cancel();
                                    }
                                });
    
                        AlertDialog alert = builder.create();
                        alert.show();
                    }
                    else {
                        if (map != null) {
                            // Both coarse and fine permission must be granted; otherwise a
                            // permission request is raised instead of moving the camera.
                            if (BaseFragment.checkPermission(mActivity,
                                    Manifest.permission.ACCESS_COARSE_LOCATION)
                                    && BaseFragment
                                    .checkPermission(mActivity,
                                            Manifest.permission.ACCESS_FINE_LOCATION)) {
                                try {
                                    // getMyLocation is null until the map layer has a fix, in
                                    // which case the click has no visible effect.
                                    if (map.getMyLocation() != null) {
    
                                        // The camera keeps the current zoomLevel, so recentring
                                        // does not reset a zoom the user chose.
                                        LatLng latLng = new LatLng(map.getMyLocation()
                                                .getLatitude(), map.getMyLocation()
                                                .getLongitude());
                                        map.animateCamera(CameraUpdateFactory
                                                .newLatLngZoom(latLng, zoomLevel));
                                    }
                                }
                                catch (Exception exception) {
                                    Logger.d(getClass().getName(), "",
                                            exception);
                                }
                            }
                            else {
                                showPermissionDialog();
                            }
                        }
                    }
                }
            }
        });
        hybrid_map_button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The dialog reports one of four constants, each mapped to a GoogleMap type. Any
                // other value is ignored, and nothing changes if the map is still null.
                MapTypeDialog dialog = new MapTypeDialog(
                        mActivity,
                        new MapTypeDialog.MapTypeListener() {

                            @Override
                            public void onSelected(int value) {
                                switch (value) {
                                    case MapTypeDialog.PLAN:
                                        if (map != null) {
                                            map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                                        }

                                        break;
                                    case MapTypeDialog.SATELLITE:
                                        if (map != null) {
                                            map.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                                        }

                                        break;
                                    case MapTypeDialog.HYBRIDE:
                                        if (map != null) {
                                            map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                                        }
                                        break;

                                    case MapTypeDialog.RELIEF:
                                        if (map != null) {
                                            map.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
                                        }

                                        break;
                                    default:
                                        break;
                                }
                            }
                        }, NPConstants.FROM_CHASSE_MAP);
                dialog.show();
            }
        });

        // Called after the zoom buttons are bound, because the map-ready callback attaches their
        // listeners.
        initMapView();

        imm = (InputMethodManager)getActivity()
                .getSystemService(Context.INPUT_METHOD_SERVICE);

        // Suggestions are requested from the first typed character on.
        search_editext.setThreshold(1);
        search_editext.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the keyboard's search action is consumed; returning false lets other
                // actions keep their default behaviour.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    imm.hideSoftInputFromWindow(search_editext.getWindowToken(), 0);
                    doSearchLocation();
                    return true;
                }
                return false;
            }
        });

        imgsearch.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                imm.hideSoftInputFromWindow(search_editext.getWindowToken(), 0);
                doSearchLocation();
            }
        });

        // Every edit, including text set by choosing a suggestion, starts a new autocomplete
        // request.
        search_editext.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs on the thread pool, so several lookups for quickly typed characters can be
                // in flight at once, and whichever ParserTask finishes last sets the adapter.
                placesTask = new PlacesTask();
                placesTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, s.toString());
            }
        });

        // Choosing a suggestion does not use the suggestion's data directly; it geocodes whatever
        // text the field now holds.
        search_editext.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {

                imm.hideSoftInputFromWindow(search_editext.getWindowToken(), 0);
                doSearchLocation();
            }
        });

        // Opens the favourite-address list in selection mode. The chosen coordinates come back
        // through mActivity's favourite latitude and longitude, which onResume consumes.
        layout_address_favorite.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                FragmentTransaction transaction = mActivity.getSupportFragmentManager().beginTransaction();

                // Animation
                transaction.setCustomAnimations(R.anim.slide_in, R.anim.slide_out);

                Bundle bundle = new Bundle();
                bundle.putBoolean("isSelectAddress", true);
                bundle.putInt("from", NPConstants.FROM_CHASSE_MAP);
                CarteAdressFavoriteFragment carteAdressFavoriteFragment = new CarteAdressFavoriteFragment();
                carteAdressFavoriteFragment.setArguments(bundle);
                // Start a new fragment
                transaction.replace(R.id.content_frame, carteAdressFavoriteFragment, CarteAdressFavoriteFragment.class.getSimpleName());
                // Added to the back stack so returning pops back here and triggers onResume.
                transaction.addToBackStack(CarteAdressFavoriteFragment.class.getSimpleName());
                transaction.commit();
            }
        });

        // Passes whether this is an edit (positive loungeID) so the header can adapt.
        handleHeaderBotton(rootView, loungeID > 0);
        setupViews(rootView, true);
        return_tv.setTypeface(helevita_bold);
        return rootView;
    }

    /**
     * Applies a favourite address picked on the list screen exactly once.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (!TextUtils.isEmpty(mActivity.getmFavoriteLat()) && !TextUtils.isEmpty(mActivity.getmFavoriteLng())) {

            if (map != null) {

                try {
                    // Double.valueOf throws on non-numeric text; the catch then leaves the camera
                    // where it was.
                    userLat = Double.valueOf(mActivity.getmFavoriteLat());
                    userLon = Double.valueOf(mActivity.getmFavoriteLng());
                    LatLng latLng = new LatLng(userLat, userLon);
                    map.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, zoomLevel));

                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Cleared even when the map is still null, so a favourite that arrives before the map
            // is ready is dropped rather than applied later.
            mActivity.setFavoriteAddress("", "");
        }
    }

    /**
     * Removes the nested map fragment when the view goes away, so a later onCreateView starts with
     * a fresh map callback.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // remove the map fragment
        try {
            // The fragment is looked up in the child manager but removed through the activity's
            // manager; any exception from that mismatch is caught and only printed.
            SupportMapFragment supportMapFragment = (SupportMapFragment)(getChildFragmentManager()
                    .findFragmentById(R.id.groupMapFragment));
            if (supportMapFragment != null) {
                mActivity.getSupportFragmentManager().beginTransaction()
                        .remove(supportMapFragment).commit();
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Requests the GoogleMap asynchronously. Until onMapReady runs, map stays null and every map
     * action elsewhere is skipped.
     */
    private void initMapView() {
        // Getting reference to the map fragment

        SupportMapFragment mMapSupportMapFragment = ((SupportMapFragment)getChildFragmentManager().findFragmentById(R.id.groupMapFragment));

        if (mMapSupportMapFragment != null) {

            mMapSupportMapFragment.getMapAsync(new OnMapReadyCallback() {

                @Override
                public void onMapReady(GoogleMap googleMap) {
                    try {
                        map = googleMap;

                        // Hybrid is the initial type; the type dialog can change it later.
                        map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                        // The built-in location button and zoom controls are hidden because the
                        // layout provides its own recentre and zoom buttons.
                        map.getUiSettings().setMyLocationButtonEnabled(false);
                        map.getUiSettings().setZoomControlsEnabled(false);
                        map.getUiSettings().setZoomGesturesEnabled(true);
                        map.getUiSettings().setCompassEnabled(true);
                        map.getUiSettings().setAllGesturesEnabled(true);

                        // Throws SecurityException without location permission, which the catch
                        // below turns into a permission request.
                        map.setMyLocationEnabled(true);

                        // The zoom buttons get listeners only here, so taps before the map is
                        // ready do nothing.
                        btn_zoom_in.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                zoomControl(true);
                            }
                        });
                        btn_zoom_out.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                zoomControl(false);
                            }
                        });

                        // Centres the camera on the first meeting point, which the camera listener
                        // below then records.
                        setupMyLocation();

                        // Every camera move, whether by gesture, geocode, favourite or recentre,
                        // makes the new map centre the meeting point and records its zoom.
                        map.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {

                            @Override
                            public void onCameraChange(CameraPosition position) {
                                zoomLevel = position.zoom;
                                // Clears any overlays on each move, so no marker remains once the
                                // map is moved.
                                map.clear();
                                LatLng centreOfmap = position.target;
                                userLon = centreOfmap.longitude;
                                userLat = centreOfmap.latitude;

                            }
                        });

                    }
                    catch (SecurityException e) {
                        showPermissionDialog();
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Chooses the starting camera point in priority order. In edit mode it first takes the hunt's
     * saved meeting coordinates, then the application's current location, then the map's own fix,
     * then an approximate device location, and finally a fixed fallback coordinate.
     */
    @Override
    public void setupMyLocation() throws SecurityException {
        super.setupMyLocation();
        map.setMyLocationEnabled(true);

        // The saved meeting point is used only in edit mode and only while no point has been
        // chosen yet. For example, saved values "45.1" and "5.7" give userLat 45.1 and userLon
        // 5.7, and the block below is then skipped.
        if (loungeObject != null && userLat == 0 && userLon == 0) {
            try {

                if (!TextUtils.isEmpty(loungeObject.getMeetingLat()) && !TextUtils.isEmpty(loungeObject.getMeetingLon())) {
                    userLat = Double.valueOf(loungeObject.getMeetingLat());
                    userLon = Double.valueOf(loungeObject.getMeetingLon());
                }

            }
            catch (Exception e) {
                // A parse failure resets both values to 0 so that the location chain below still
                // runs.
                e.printStackTrace();
                userLat = 0;
                userLon = 0;
            }
        }

        // Without a hunt object this block always runs, so create mode starts from the device
        // location even if userLat and userLon were already set.
        if ((userLat == 0 && userLon == 0) || loungeObject == null) {
            Location currentLocationIndiateur = ((NaturapassApplication)mActivity.getApplicationContext()).getCurrentLocation();

            if (currentLocationIndiateur != null) {
                userLat = currentLocationIndiateur.getLatitude();
                userLon = currentLocationIndiateur.getLongitude();

            }
            else {
                // The map's own fix may still be null right after the layer is enabled, hence the
                // approximate fallback from Utils.
                Location location = map.getMyLocation(); // Usual GPS
                if (location == null)
                    location = Utils.getCurrentLocation(mActivity); // Get approx. location

                if (location != null) {
                    userLat = location.getLatitude();
                    userLon = location.getLongitude();
                }
                else {
                    // Used only when no location source returned anything.
                    userLat = 48.8588589;
                    userLon = 2.3470599;
                }
            }
        }

        Log.i("Latitude", userLat + "");
        Log.i("Longitude", userLon + "");

        LatLng latLng = new LatLng(userLat, userLon);
        // Animating here fires the camera listener, which re-stores the same centre and zoom.
        map.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, zoomLevel));
    }

    /**
     * Asks for both location permissions, but only when fine location is missing. The answer
     * arrives under BaseDialog.PERMISSION_LOCATION_MAP_REQUEST_CODE.
     */
    private void showPermissionDialog() {

        if (!checkPermission(mActivity, Manifest.permission.ACCESS_FINE_LOCATION)) {
            ActivityCompat.requestPermissions(mActivity,
                    new String[] {
                            Manifest.permission.ACCESS_COARSE_LOCATION,
                            Manifest.permission.ACCESS_FINE_LOCATION },
                    BaseDialog.PERMISSION_LOCATION_MAP_REQUEST_CODE);
        }
    }

    /**
     * Geocodes the trimmed field text in the background. An empty field is still sent, and no
     * result leads to the "location not found" toast.
     */
    private void doSearchLocation() {

        // Getting user input location
        String location = search_editext.getText().toString().trim();

        GeocoderTask geocoderTask = new GeocoderTask();
        geocoderTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, location);

    }

    private String downloadUrl(String strUrl) throws IOException {
        String data = "";
        InputStream iStream = null;
        HttpURLConnection urlConnection = null;
        try {
            URL url = new URL(strUrl);

            // Creating an http connection to communicate with url
            urlConnection = (HttpURLConnection)url.openConnection();

            // Connecting to url
            urlConnection.connect();

            // Reading data from url
            iStream = urlConnection.getInputStream();

            BufferedReader br = new BufferedReader(new InputStreamReader(
                    iStream));

            StringBuffer sb = new StringBuffer();

            String line = "";
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }

            data = sb.toString();

            br.close();

        }
        catch (Exception e) {
            Log.d("Exception", e.toString());
        }
        finally {
            if (iStream != null)
                iStream.close();
            if (urlConnection != null)
                urlConnection.disconnect();
        }
        return data;
    }

    /**
     * Asks the Places autocomplete service for suggestions for the typed text and hands the raw
     * JSON to a ParserTask. For "Lyon 3" the query is input=Lyon+3&types=geocode&sensor=false
     * followed by the chosen key parameter.
     */
    private class PlacesTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... place) {
            // For storing data from web service
            String data = "";

            // This local variable shadows the field of the same name, which is why the outer value
            // is reached through CreateChasseFragmentStep4.this.key.
            String key = "";

            try {
                // URLEncoder turns spaces into "+" and escapes reserved characters. If encoding
                // fails, the input parameter is left empty.
                key = "input=" + URLEncoder.encode(place[0], "utf-8");
            }
            catch (UnsupportedEncodingException e1) {
                e1.printStackTrace();
            }

            // place type to be searched
            String types = "types=geocode";

            // Sensor enabled
            String sensor = "sensor=false";

            // Building the parameters to the web service
            String parameters = key + "&" + types + "&" + sensor + "&" + CreateChasseFragmentStep4.this.key;

            // Output format
            String output = "json";

            // Building the url to the web service
            String url = "https://maps.googleapis.com/maps/api/place/autocomplete/"
                    + output + "?" + parameters;

            try {
                // Fetching the data from we service
                data = BaseWebService.getInstance().getOtherServer(url).content;
            }
            catch (Exception e) {
                Log.d("Background Task", e.toString());
            }
            return data;
        }

        @Override
        protected void onPostExecute(String result) {
            // Runs on the UI thread after each lookup and always starts a parse, even for an empty
            // reply.
            super.onPostExecute(result);
            // Creating ParserTask
            parserTask = new ParserTask();

            // Starting Parsing the JSON string returned by Web Service
            parserTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, result);
        }
    }

    /** A class to parse the autocomplete places in non-ui thread */
    private class ParserTask extends
            AsyncTask<String, Integer, List<HashMap<String, String>>> {

        JSONObject jObject;

        @Override
        protected List<HashMap<String, String>> doInBackground(String... jsonData) {

            // Stays null when the text is not valid JSON, which onPostExecute treats as "keep the
            // current suggestions".
            List<HashMap<String, String>> places = null;

            PlaceJSONParser placeJsonParser = new PlaceJSONParser();

            try {
                jObject = new JSONObject(jsonData[0]);

                // Getting the parsed data as a List construct
                places = placeJsonParser.parse(jObject);

            }
            catch (Exception e) {
                Log.d("Exception", e.toString());
            }
            return places;
        }

        @Override
        protected void onPostExecute(List<HashMap<String, String>> result) {

            // Each suggestion map's "description" value is shown in the single text view of the
            // built-in list row.
            String[] from = new String[] { "description" };
            int[] to = new int[] { android.R.id.text1 };

            // Creating a SimpleAdapter for the AutoCompleteTextView
            if (result != null) {
                // A new adapter replaces the previous one on every successful parse.
                SimpleAdapter adapter = new SimpleAdapter(getActivity(), result, android.R.layout.simple_list_item_1, from, to);

                // Setting the adapter
                search_editext.setAdapter(adapter);
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Turns free text into coordinates with the platform Geocoder and moves the camera to the
     * first of at most three matches.
     */
    private class GeocoderTask extends AsyncTask<String, Void, List<Address>> {

        @Override
        protected List<Address> doInBackground(String... locationName) {
            // Creating an instance of Geocoder class
            Geocoder geocoder = new Geocoder(getActivity());
            List<Address> addresses = null;

            try {
                // Getting a maximum of 3 Address that matches the input
                // text
                addresses = geocoder.getFromLocationName(locationName[0], 3);
            }
            catch (IOException e) {
                // Only IOException is caught; addresses then stays null and the user sees the
                // not-found toast.
                e.printStackTrace();
            }
            return addresses;
        }

        @Override
        protected void onPostExecute(List<Address> addresses) {

            // A null or empty result list shows a toast and leaves the camera where it is.
            if (addresses == null || addresses.size() == 0) {
                Toast.makeText(mActivity, R.string.location_not_found, Toast.LENGTH_SHORT).show();
                return;
            }

            // Geocoding can finish before the map is ready; the result is then ignored.
            if (map == null)
                return;

            // Clears all the existing markers on the map
            map.clear();

            // Taking the first matching address
            Address address = addresses.get(0);

            latLng = new LatLng(address.getLatitude(), address.getLongitude());

            // Locate the first location
            map.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 16));

        }
    }

    /**
     * Opens the invitation screen for the hunt just created, passing the id and object parsed from
     * the server reply.
     */
    private void showStep5() {

        Bundle bundle = new Bundle();
        bundle.putInt("chasseID", loungeID);// loungeID
        bundle.putParcelable("chasseObject", loungeObject);
        bundle.putString("from", "CreateChasseFragmentStep4");

        // Begin the transaction
        FragmentTransaction ft = mActivity.getSupportFragmentManager()
                .beginTransaction();

        ChasseInvitationFragment fragmentInviteToChasseFragment = new ChasseInvitationFragment();
        fragmentInviteToChasseFragment.setArguments(bundle);
        ft.replace(R.id.content_frame, fragmentInviteToChasseFragment, "InviteToChasseFragment");
        // A null back-stack name still lets the user pop back to this step.
        ft.addToBackStack(null);
        ft.commit();
    }

    /**
     * Publishes the hunt. The request runs off the UI thread, and the result handling and progress
     * dialog are handled on the UI thread afterwards.
     */
    private class PostLoungeDoInBackround extends AsyncTask<Void, String, Void> {

        JSONObject jsonObj, jsonObj1;
        WebResponse response, loginResponse;

        public PostLoungeDoInBackround() {

        }

        @Override
        protected void onPreExecute() {
            // A fresh response with default fields is set first, so runPostExecute has an object
            // to read even if the background work throws before any request.
            response = new WebResponse();
            showProgressDialog(true);
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {

                getWebserviceDetails();
            }
            catch (Exception e) {
                Logger.e(getClass().getName(), "", e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Skips navigation and dialog dismissal when the fragment is no longer attached,
            // avoiding transactions on a detached fragment.
            if (isAdded()) {
                runPostExecute();
                showProgressDialog(false);
            }
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
            if (values != null && values.length > 0) {
                showToast(values[0]);
            }
        }

        /**
         * Sends the create or update request and handles the server's status code. A 401 with
         * saved credentials logs in again and calls this method once more, which replaces response
         * with the retry's result.
         */
        public void getWebserviceDetails() {
            try {

                // Reverse-geocodes the meeting point. If no city name comes back, the search
                // field's text is used as the address.
                String city = CommonMethods.getCityName(mActivity, userLat, userLon);
                if (city == null || city.length() == 0)
                    city = search_editext.getText().toString().trim();

                // A positive loungeID means edit mode. The body is built from loungeObject, not
                // from this fragment's argument fields.
                if (loungeID > 0) // Update chasses
                {

                    isUpdateChasse = true;

                    String updateChasseUrl = getString(R.string.lounges_url)
                            + "/" + loungeID;

                    JSONObject rootObj = new JSONObject(); // Root
                    JSONObject objLounge = new JSONObject(); // Lounge
                    JSONObject ojbAddress = new JSONObject(); // Address

                    objLounge.put("name", loungeObject.getLoungeName()); // Name
                    objLounge.put("description", loungeObject.getDescription()); // Description
                    objLounge.put("geolocation", "1"); // Geolocation
                    objLounge.put("access", loungeObject.getAccess()); // Access

                    // Dates are parsed with sdf_input, reformatted with sdf_output and converted
                    // to France time. An unparsable date throws, aborting the request into the
                    // outer catch.
                    Date date = DateUtils.sdf_input
                            .parse(loungeObject.getMeetingDate()); // MeetingDate
                    String meetingDate = DateUtils.convertLocalToFranceTime(DateUtils.sdf_output.format(date));

                    Date dateEnd = DateUtils.sdf_input
                            .parse(loungeObject.getEndDate());
                    String endDate = DateUtils.convertLocalToFranceTime(DateUtils.sdf_output.format(dateEnd));
                    objLounge.put("meetingDate", meetingDate); // MeetingDate
                    objLounge.put("endDate", endDate); // EndDate
                    ojbAddress.put("address", city); // City
                    // Coordinates are sent as decimal strings, for example 48.5 becomes "48.5".
                    ojbAddress.put("latitude", userLat + ""); // Latitude
                    ojbAddress.put("longitude", userLon + ""); // Longitude

                    objLounge.put("meetingAddress", ojbAddress);

                    // allow_add
                    objLounge.put("allow_add", loungeObject.getAllowAdd() + "");
                    // allow_show
                    objLounge.put("allow_show", loungeObject.getAllowshow()
                            + "");
                    // allow_add_chat
                    objLounge.put("allow_add_chat", loungeObject.getAllowAddChat() + "");
                    // allow_show_chat
                    objLounge.put("allow_show_chat", loungeObject.getAllowshowChat() + "");

                    // Root
                    rootObj.put("lounge", objLounge);

                    // The whole JSON document under the "lounge" root is sent as the PUT body.
                    response = BaseWebService.getInstance()
                            .put(updateChasseUrl, rootObj.toString());
                }
                else // Create chasses
                {

                    isUpdateChasse = false;
                    // A LinkedHashMap keeps the fields in insertion order for the multipart post.
                    HashMap<String, String> webPostParamLounge = new LinkedHashMap<String, String>();
                    webPostParamLounge.put("lounge[name]", name);
                    webPostParamLounge.put("lounge[description]", description);
                    webPostParamLounge.put("lounge[geolocation]", "1");
                    webPostParamLounge.put("lounge[access]", access + "");
                    webPostParamLounge.put("lounge[meetingAddress][address]",
                            city);
                    webPostParamLounge.put(
                            "lounge[meetingAddress][latitude]", userLat + "");
                    webPostParamLounge
                            .put("lounge[meetingAddress][longitude]",
                                    userLon + "");
                    webPostParamLounge.put("lounge[meetingDate]", meetDate);
                    webPostParamLounge.put("lounge[endDate]", endDate);

                    webPostParamLounge.put("lounge[allow_add]", allow_add_pub
                            + "");
                    webPostParamLounge.put("lounge[allow_show]", allow_show_pub
                            + "");
                    webPostParamLounge.put("lounge[allow_add_chat]", allow_add_discussion
                            + "");
                    webPostParamLounge.put("lounge[allow_show_chat]", allow_show_discussion
                            + "");

                    // A photo is attached only when one was chosen. Its name is prefixed with a
                    // time-based file name and "--".
                    if (!TextUtils.isEmpty(photo))
                        webPostParamLounge
                                .put("lounge[photo][file]",
                                        CommonMethods.getFileNameBaseOnTime()
                                                + "--" + photo);

                    response = BaseWebService.getInstance().postFile(
                            "v2/huntnews",
                            webPostParamLounge);

                }
                // Only a 200 reply is parsed; the other codes are handled by the branches below.
                if (response.code == 200) {
                    // Parent JSONOBJECT
                    jsonObj = new JSONObject(response.content);

                    CommonCacheDB commonCacheDB = CommonCacheDB.getInstance();
                    if (isUpdateChasse) // Check update chasse
                    {
                        if (jsonObj.has("lounge")) {

                            MesLounges lounge = DataParseUtils
                                    .parseLounges(jsonObj
                                            .getJSONObject("lounge"));
                            // The update copies the server's version into the existing object, so
                            // screens that hold the same reference see the change.
                            loungeObject.copy(lounge);

                            PreferenceManager.setLoungeUpdated(true, mActivity);

                        }
                    }
                    else // Create new chasse
                    {

                        // Details for lounge
                        PreferenceManager.setLoungeCreated(true, mActivity);

                        if (jsonObj.has("hunt")) {

                            // For a creation, the "hunt" object replaces loungeObject, and its id
                            // becomes loungeID for the invitation step.
                            loungeObject = DataParseUtils.parseLounges(jsonObj.getJSONObject("hunt"));

                            if (loungeObject != null) {
                                loungeID = loungeObject.getLoungeId();
                            }
                        }
                    }

                    // Non-empty "sqlite" and "sqlite_agenda" arrays are both passed to
                    // updateAllHunt to refresh the local cache.
                    if (jsonObj.has("sqlite")) {

                        JSONArray jsonArray = jsonObj.getJSONArray("sqlite");
                        if (jsonArray != null && jsonArray.length() > 0) {
                            commonCacheDB.updateAllHunt(jsonArray);
                        }
                    }

                    if (jsonObj.has("sqlite_agenda")
                            && jsonObj.has("sqlite_agenda")) {

                        JSONArray jsonArray = jsonObj.getJSONArray("sqlite_agenda");
                        if (jsonArray != null && jsonArray.length() > 0) {
                            commonCacheDB.updateAllHunt(jsonArray);
                        }
                    }
                }
                else if (response.code == 503) {

                    mActivity.finish();
                    Intent intent = new Intent(mActivity,
                            MaintenanceActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                }
                else if (response.code == 401) {
                    // Without saved credentials, the session is cleared and the user is
                    // disconnected. deConnect runs on the UI thread because this code runs on a
                    // background thread.
                    if (!PreferenceManager.isSaveLogin(mActivity)) {
                        PreferenceManager.setSessionID(null, mActivity);
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mActivity.deConnect();
                            }
                        });
                    }
                    else {
                        // Logs in again either with the stored Facebook id or with the stored
                        // email and password, both URL-encoded, plus device details.
                        if (PreferenceManager.isFBLogin(mActivity)) {
                            String fbUrlSignUpAction = getString(R.string.getUserFacebookLoginAction_url)
                                    + "facebookid="
                                    + PreferenceManager
                                    .getFBUserId(mActivity)
                                    + "&device="
                                    + getString(R.string.android)
                                    + "&identifier="
                                    + PreferenceManager
                                    .getDeviceToken(mActivity)
                                    + "&authorized=1"
                                    + "&name="
                                    + PreferenceManager
                                    .getDeviceName(mActivity);

                            loginResponse = BaseWebService.getInstance()
                                    .getWithoutSession(fbUrlSignUpAction);

                        }
                        else {
                            String connectUrl = getString(R.string.login_url)
                                    + "email="
                                    + URLEncoder.encode(PreferenceManager
                                    .getLoginUserName(mActivity), "UTF-8")
                                    + "&password="
                                    + URLEncoder.encode(PreferenceManager
                                    .getLoginPassword(mActivity), "UTF-8")
                                    + "&device="
                                    + getString(R.string.android)
                                    + "&identifier="
                                    + PreferenceManager
                                    .getDeviceToken(mActivity)
                                    + "&authorized=1"
                                    + "&name="
                                    + PreferenceManager
                                    .getDeviceName(mActivity);

                            loginResponse = BaseWebService.getInstance()
                                    .getWithoutSession(connectUrl);

                        }

                        if (loginResponse.code == 503) {

                            mActivity.finish();
                            Intent intent = new Intent(
                                    mActivity,
                                    MaintenanceActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);

                        }
                        else if (loginResponse.code == 200) {
                            // A successful relogin stores the new profile data and repeats the
                            // whole request with the new session.
                            if (!TextUtils.isEmpty(loginResponse.content)) {
                                DataParseUtils.saveUserProfileData(loginResponse.content, mActivity);
                                getWebserviceDetails();
                            }
                        }
                        else if (loginResponse.code == 401
                                || loginResponse.code == 403
                                || loginResponse.code == 404) {
                            // A rejected relogin (401, 403 or 404) clears the session and
                            // disconnects, as in the no-saved-login case.
                            PreferenceManager.setSessionID(null,
                                    mActivity);
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mActivity.deConnect();
                                }
                            });
                        }
                        else {
                            // Any other relogin status just shows the server's text to the user.
                            showToast(loginResponse.content);
                        }
                    }
                }
                else {
                    showToast(response.content);
                }

            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Navigates only after a 200 reply, which may be the relogin retry's reply. An update pops
         * two back-stack entries, a creation opens the invitation step, and any other code leaves
         * the user on this screen.
         */
        public void runPostExecute() {
            try {
                if (response.code == 200) {
                    if (isUpdateChasse) {
                        onBackPress();
                        onBackPress();
                    }
                    else {
                        showStep5();
                    }
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Steps the camera zoom by one level from zoomLevel. Zooming in needs a level below 21 and
     * zooming out a level above 2, so 20 goes to 21 but a further tap at 21 does nothing.
     */
    private void zoomControl(boolean zoomIn) {
        if (map == null)
            return;

        if (zoomIn) {
            if (zoomLevel < 21)
                map.animateCamera(CameraUpdateFactory.zoomTo(zoomLevel + 1));
        }
        else {
            if (zoomLevel > 2)
                map.animateCamera(CameraUpdateFactory.zoomTo(zoomLevel - 1));
        }
    }
}
