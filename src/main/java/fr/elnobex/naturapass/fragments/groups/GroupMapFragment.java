/*
 * Shows one group's publications and shapes on a Google map and keeps them in step with the
 * camera. Camera-idle, drag and address-search events schedule a debounced reload. loadMapData
 * saves the visible bounds and starts GetMediaLocal, which reads publications from the local
 * database, passes each post id to setUpMapMarker on the UI thread, and then chains
 * GetShapeInBackground for the group's shapes. mediaMapList and shapes are shared with those
 * background threads, and every access synchronizes on the map itself. Filters, map type, compass
 * mode and a socket listener change what is loaded and how the map is drawn.
 */
package fr.elnobex.naturapass.fragments.groups;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.android.gms.maps.model.VisibleRegion;
import com.google.maps.android.SphericalUtil;
import com.kyleduo.switchbutton.SwitchButton;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.bean.CarteLocal;
import fr.elnobex.naturapass.bean.CircleShape;
import fr.elnobex.naturapass.bean.MapPoint;
import fr.elnobex.naturapass.bean.PolygonShape;
import fr.elnobex.naturapass.bean.PolylineShape;
import fr.elnobex.naturapass.bean.Publications;
import fr.elnobex.naturapass.bean.RectangleShape;
import fr.elnobex.naturapass.bean.Shape;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.CommonMethods;
import fr.elnobex.naturapass.common.ConnectivityUtils;
import fr.elnobex.naturapass.common.DataParseUtils;
import fr.elnobex.naturapass.common.DateUtils;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.NPConstants;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.common.PreferenceUtils;
import fr.elnobex.naturapass.common.Utils;
import fr.elnobex.naturapass.common.task.GetCacheDataInBackground;
import fr.elnobex.naturapass.database.CommonCacheDB;
import fr.elnobex.naturapass.database.PublicationDB;
import fr.elnobex.naturapass.database.ShapeDB;
import fr.elnobex.naturapass.dialogs.BaseDialog;
import fr.elnobex.naturapass.dialogs.FilterDialogFragment;
import fr.elnobex.naturapass.dialogs.ListMarkerDialog;
import fr.elnobex.naturapass.dialogs.MapTypeDialog;
import fr.elnobex.naturapass.dialogs.MeteoDialog;
import fr.elnobex.naturapass.dialogs.SearchAddressDialog;
import fr.elnobex.naturapass.dialogs.VentDialog;
import fr.elnobex.naturapass.fragments.BaseFragment;
import fr.elnobex.naturapass.fragments.PostDetaiFragment;
import fr.elnobex.naturapass.fragments.carte.CacheTileProviderFactory;
import fr.elnobex.naturapass.fragments.carte.CarteAdressFavoriteFragment;
import fr.elnobex.naturapass.services.BaseWebService;
import fr.jaldalia.widget.ScaleBarView;
import fr.jaldalia.widget.floatbutton.FloatingActionButton;
import fr.jaldalia.widget.floatbutton.FloatingActionMenu;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One fragment acts as the view, the click handler, the rotation-sensor listener and the map-ready
 * callback. The view it returns is a TouchableWrapper around the inflated layout, so every touch
 * passes through its dispatchTouchEvent before it reaches the map.
 */
public class GroupMapFragment extends BaseFragment implements OnClickListener, SensorEventListener, OnMapReadyCallback {
    protected final String TAG_ERROR_DIALOG_FRAGMENT = "errorDialog";

    /**
     * Keeps the Play Services status in its argument bundle rather than in a field, so a recreated
     * dialog fragment still finds it. onCreateDialog reads the status back and asks
     * GooglePlayServicesUtil for the matching error dialog.
     */
    public static class ErrorDialogFragment extends DialogFragment {
        static final String ARG_STATUS = "status";

        static ErrorDialogFragment newInstance(int status) {
            Bundle args = new Bundle();
            args.putInt(ARG_STATUS, status);
            ErrorDialogFragment fragment = new ErrorDialogFragment();
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            int errorCode = getArguments().getInt(ARG_STATUS);
            return GooglePlayServicesUtil.getErrorDialog(errorCode, getActivity(), 0);
        }
    }


    private View rootView;
    private RelativeLayout bg_alpha;
    private ScaleBarView scaleBarView;
    /**
     * Publications known to the map, keyed by post id. Background loads write it and the UI thread
     * reads it, so every access synchronizes on the map. The presence of a key decides whether a
     * load treats a publication as new or only rescales its marker. A pictogram that arrives after
     * the key has gone is dropped.
     */
    private HashMap<String, Publications> mediaMapList = new HashMap<String, Publications>();
    /**
     * Set by TouchableWrapper while a finger is down and while it moves. The reload task skips its
     * run while either flag is true, so nothing reloads in the middle of a gesture.
     */
    private boolean mMapIsTouched = false;
    private boolean mMapIsMoving = false;
    /**
     * True from a load task's onPreExecute until its onPostExecute or onCancelled. The reload
     * timer task does nothing while it is true.
     */
    private boolean isLoading = false;
    /**
     * Makes the next camera-idle event reload even when the zoom is unchanged. Programmatic camera
     * moves set it, and the timer task clears it when it runs.
     */
    private boolean isForceLoadData = true;
    /**
     * Gate for UpdateUserGeoLocationDoInBackround. It posts when the location has changed or, on
     * its first run, before any post has completed. Both flags are cleared after a post.
     */
    private boolean isFirstTime = true;
    private boolean isLocationChanged = false;
    private ImageView hybrid_map_button;
    private ImageView btn_search_address;
    private ImageView btn_favorite_address;
    private ImageView btn_refresh;
    private ImageView ivMyLocation;
    private ImageView iv_carte_ic_vent;
    private ImageView carte_ic_meteo;
    private ImageView btn_zoom_in;
    private ImageView btn_zoom_out;
    private ImageView carte_ic_type_contenu;
    private LinearLayout ll_scale_bar;
    private ProgressBar progressBar;
    /**
     * Visible bounds that loadMapData stores as strings. Both background loads parse them back, so
     * loadMapData must have run first. Before that they are null, and the tasks' queries throw
     * into their catch blocks and load nothing.
     */
    private String sw_Lat, sw_Lng, ne_Lat, ne_Lng;
    private String TAG = GroupMapFragment.class.getName();
    private GoogleMap map;
    private TouchableWrapper mTouchView;// Map touch overlay
    /**
     * Touch-down position, and the absolute pixel distance to the touch-up position.
     * TouchableWrapper uses them to tell a drag from a tap.
     */
    private float startX = 0f;
    private float startY = 0f;
    private float deltaX = 0f;
    private float deltaY = 0f;
    /**
     * Posts mUpDateMediaTimerTask after DELAY_UPDATE. Every scheduler removes the pending run
     * first, so a burst of events yields a single reload.
     */
    private Handler mHandler = null;
    private boolean isAdmin = false;
    private int mFilterOption = 3;
    /**
     * Whether GetMediaLocal shows the progress bar. TouchableWrapper clears it for short drags, so
     * small pans reload quietly.
     */
    private boolean isNeedLoadingIndicator = true;

    /**
     * Image-loader options for marker pictograms: cached in memory and on disk, downsampled by a
     * power of two, and decoded as RGB_565.
     */
    private DisplayImageOptions markerEmpty;
    private String currentUserId = "";

    // for my location
    private double userLat;
    /**
     * Together with userLat above, holds the last device position. The radius circle is centred
     * here, the compass camera targets it, and the geolocation post sends it. Both stay 0 until a
     * fix or the device location sets them.
     */
    private double userLon;
    /**
     * Map centre, used as the start position and as the reference latitude in multipleMarker.
     * loadMapData overwrites it with the camera target on every load.
     */
    private double currentlatitude;
    private double currentlongitude;
    private SensorManager mSensorManager;
    /**
     * Magnetic declination in degrees, taken from the latest location fix. It is added to the
     * sensor azimuth so that the compass camera bears against true north rather than magnetic
     * north.
     */
    private float mDeclination;
    /**
     * Holds only loads started by the filter controls, so that a new filter load can cancel the
     * previous one. Loads started through loadMapData are not stored here.
     */
    private GetMediaLocal getMediaLocalTask;

    /**
     * Cycles from NORMAL to MY_LOCATION through setupMyLocationButton, then to COMPASS on the next
     * tap of the location button, then back to NORMAL on another tap or on a drag.
     */
    private int viewMode = NPConstants.MAP_MODE_NORMAL;
    /**
     * Camera zoom recorded on camera idle, starting at 18. Programmatic moves use it, and it picks
     * the marker size buckets. zoomLevelCompass starts equal, is moved by the zoom buttons ahead
     * of the animation, and drives the compass zoom and the parcel-layer threshold.
     */
    private float zoomLevel = 18;
    private float zoomLevelCompass = 18;
    /**
     * A 4x4 buffer filled from each rotation-vector event. getRotationMatrixFromVector accepts an
     * array of 9 or 16 elements.
     */
    private float mRotationMatrix[] = new float[16];

    /**
     * Publication markers keyed by post id, the same keys as mediaMapList. A reset empties it
     * together with map.clear().
     */
    private HashMap<String, Marker> markerList = new HashMap<String, Marker>();
    /**
     * Loaded shapes keyed by shape id, shared with GetShapeInBackground and synchronized on
     * itself.
     */
    private HashMap<Integer, Shape> shapes = new HashMap<Integer, Shape>(); // shape id = shape
    /**
     * Title markers of shapes, keyed by the shape id as a string. A shape's geometry is not stored
     * anywhere and only goes away through map.clear().
     */
    private HashMap<String, Marker> shapeMarkerList = new HashMap<String, Marker>(); // shape id + marker

    /**
     * Type part of a shape title marker's snippet, written as "shape|<id>". The click handler
     * splits snippets on the bar and uses this value to tell shapes from publications, whose
     * snippets start with photo, video or message.
     */
    private final String SHAPE_MARKER = "shape";
    /**
     * Whether new publication markers show their legend. It is set to radius <= 550 on camera
     * idle, on location change and on a map reset.
     */
    private boolean isShowLegend = true;

    private PublicationDB db;
    LatLng latLng;

    private FloatingActionButton fabMenuButton;
    private FloatingActionButton fabButtonSearch;
    private FloatingActionButton fabButtonPrinter;
    private FloatingActionButton fabButtonType;
    private FloatingActionButton fabButtonFavorite;
    private FloatingActionButton fabButtonMeteo;
    private FloatingActionButton fabButtonVent;
    private FloatingActionButton fabButtonCamera;
    private FloatingActionMenu fabMenu;

    private SwitchButton filter_enabled;
    private TextView tvfilter_detail;
    private TextView tvfilter_text_status;
    private View filter_status;

    private FloatingActionButton fabActionAmis;
    private FloatingActionButton fabActionAgenda;
    private FloatingActionButton fabActionGroup;
    private FloatingActionButton fabActionDiscussion;
    private android.support.design.widget.FloatingActionButton fabActionPublication;
    private FloatingActionButton fabActionFavoritePlace;
    private FloatingActionMenu fabMenuMain;
    /**
     * Number of active filter parts (category, time, keywords), from 0 to 3, recomputed by
     * checkFilterStatus.
     */
    private int filterCount = 0;
    /**
     * Swallows one switch change, so that a programmatic setChecked from updateFilterStatus is not
     * handled as a user toggle.
     */
    private boolean isFirstLoadButton = true;
    private String search;

    private boolean isFilterQuoi;
    private boolean isFilterQuand;
    /**
     * Prevents a second filter dialog while one is already open. The dialog's dismiss listener
     * resets it.
     */
    private boolean isShowDialogFragment = false;
    /**
     * Which tile overlays are active. tiling is the "geo" base layer, parceling is the "pc"
     * overlay and tilingParc is the "parc" base layer. Each matching overlay field is assigned
     * whenever its flag is turned on, and the flag is cleared when the overlay is removed.
     */
    private boolean tiling = false, parceling = false, tilingParc = false;
    private TileOverlay mTileOverlay, mTileOverlayPC, mTileOverlayParc;

    private InputMethodManager imm;

    /**
     * Radius circle around the user, with its distance labels at the north and south edges.
     * drawCircleOnMap rebuilds all three, and camera idle removes them once the radius limit is
     * exceeded.
     */
    private Circle mCircle;
    private Marker mRadiusBottom;
    private Marker mRadiusTop;

    /**
     * Debounced reload, posted DELAY_UPDATE after camera idle, a drag or a search. It gives up
     * silently while the map is touched, moving or loading, so a skipped run is retried only by
     * the next trigger. It loads without a reset: existing markers stay, and only new or rescaled
     * publications are published.
     */
    private Runnable mUpDateMediaTimerTask = new Runnable() {
        public void run() {
            if (!mMapIsMoving && !mMapIsTouched && isAdded() && !isLoading) {
                // Clearing the flag here means a forced camera move causes only one reload, even
                // if the zoom never changes.
                if (isForceLoadData) {
                    isForceLoadData = false;
                }
                loadMapData(false);
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A map fragment already registered under this id is removed before the layout is inflated
        // again.
        SupportMapFragment f = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.groupMapFragment);
        if (f != null) {
            mActivity.getSupportFragmentManager().beginTransaction().remove(f).commit();
        }
        rootView = inflater.inflate(R.layout.group_carte_fragment, container, false);
        db = PublicationDB.getInstance();
        mSensorManager = (SensorManager) mActivity.getSystemService(Context.SENSOR_SERVICE);
        imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

        progressBar = rootView.findViewById(R.id.progressBar);
        hybrid_map_button = rootView.findViewById(R.id.hybrid_map_button);
        ivMyLocation = rootView.findViewById(R.id.carte_ic_ressentrer);
        btn_search_address = rootView.findViewById(R.id.btn_search_address);
        btn_search_address.setImageResource(R.drawable.group_search_address_selector);
        btn_refresh = rootView.findViewById(R.id.btn_refresh);
        btn_refresh.setImageResource(R.drawable.btn_refresh_map_group);
        btn_favorite_address = rootView.findViewById(R.id.btn_favorite_address);
        btn_favorite_address.setImageResource(R.drawable.ic_favorite_map_group);
        iv_carte_ic_vent = rootView.findViewById(R.id.carte_ic_vent);
        carte_ic_meteo = rootView.findViewById(R.id.carte_ic_meteo);
        btn_zoom_in = rootView.findViewById(R.id.btn_zoom_in);
        btn_zoom_out = rootView.findViewById(R.id.btn_zoom_out);
        carte_ic_type_contenu = rootView.findViewById(R.id.carte_ic_type_contenu);
        ll_scale_bar = rootView.findViewById(R.id.ll_scale_bar);

        filter_enabled = rootView.findViewById(R.id.filter_enabled_group);
        tvfilter_detail = rootView.findViewById(R.id.filter_detail);
        tvfilter_text_status = rootView.findViewById(R.id.filter_text_status);
        filter_status = rootView.findViewById(R.id.filter_status);

        bg_alpha = rootView.findViewById(R.id.bg_alpha);

        fabMenuButton = rootView.findViewById(R.id.menu_button);
        fabButtonSearch = rootView.findViewById(R.id.action_search);
        fabButtonPrinter = rootView.findViewById(R.id.action_print);
        fabButtonType = rootView.findViewById(R.id.action_map_type);
        fabButtonFavorite = rootView.findViewById(R.id.action_favorite);
        fabButtonMeteo = rootView.findViewById(R.id.action_meteo);
        fabButtonVent = rootView.findViewById(R.id.action_vent);
        fabButtonCamera = rootView.findViewById(R.id.action_camera);
        fabMenu = rootView.findViewById(R.id.menu_float);
        // The action menu starts hidden behind its own button. The menu_button click shows it with
        // the dim background, and closing hides both again.
        fabMenu.setVisibility(View.INVISIBLE);
        bg_alpha.setVisibility(View.GONE);
        fabMenu.setOnMenuToggleListener(new FloatingActionMenu.OnMenuToggleListener() {
            @Override
            public void onMenuToggle(boolean opened) {
                if (!opened) {
                    fabMenu.setVisibility(View.INVISIBLE);
                    fabMenuButton.setVisibility(View.VISIBLE);
                    bg_alpha.setVisibility(View.GONE);
                }
            }
        });
        fabMenu.setClosedOnTouchOutside(true);
        fabMenu.setAnimated(true);
        fabMenuButton.setOnClickListener(this);
        fabMenuButton.setImageResource(R.drawable.map_ic_menu_group);
        fabMenu.setMenuButtonColorNormal(ContextCompat.getColor(mActivity, R.color.group_actionbar));
        fabMenu.setMenuButtonColorPressed(ContextCompat.getColor(mActivity, R.color.group_actionbar));
        fabButtonSearch.setOnClickListener(this);
        fabButtonType.setOnClickListener(this);
        fabButtonFavorite.setOnClickListener(this);
        fabButtonMeteo.setOnClickListener(this);
        fabButtonVent.setOnClickListener(this);

        filter_enabled.setVisibility(View.VISIBLE);
        // The first change after creation is ignored through isFirstLoadButton. Turning the switch
        // off saves group_filter_enable as false and reloads with a reset only if filtering was on
        // before, after cancelling a running filter load. Turning it on opens the filter dialog,
        // which decides whether filtering actually starts.
        filter_enabled.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (!isFirstLoadButton) {
                    if (!isChecked) {
                        boolean isFirst = PreferenceUtils.getBoolean("group_filter_enable", false, mActivity);
                        PreferenceUtils.saveBoolean("group_filter_enable", false, mActivity);
                        isFilterOn = false;
                        updateFilterStatus(false);
                        if (isFirst) {
                            if (getMediaLocalTask != null) {
                                getMediaLocalTask.cancel(true);
                            }
                            getMediaLocalTask = new GetMediaLocal(true);
                            getMediaLocalTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }
                    } else {
                        showFilterDialogFragment();
                    }
                } else {
                    isFirstLoadButton = false;
                }
            }
        });
        filter_status.setOnClickListener(this);

        fabActionAmis = rootView.findViewById(R.id.action_amis);
        fabActionAgenda = rootView.findViewById(R.id.action_agenda);
        fabActionGroup = rootView.findViewById(R.id.action_groupe);
        fabActionDiscussion = rootView.findViewById(R.id.action_discussion);
        fabActionPublication = rootView.findViewById(R.id.add_pub);
        fabActionFavoritePlace = rootView.findViewById(R.id.action_favorite_1);
        fabActionAmis.setOnClickListener(this);
        fabActionAgenda.setOnClickListener(this);
        fabActionGroup.setOnClickListener(this);
        fabActionDiscussion.setOnClickListener(this);
        fabActionPublication.setOnClickListener(this);
        fabActionFavoritePlace.setOnClickListener(this);
        fabMenuMain = rootView.findViewById(R.id.menu_float_main);
        fabMenuMain.setMenuButtonColorNormal(ContextCompat.getColor(mActivity, R.color.group_actionbar));
        fabMenuMain.setMenuButtonColorPressed(ContextCompat.getColor(mActivity, R.color.group_actionbar));

        fabMenuMain.setOnMenuToggleListener(new FloatingActionMenu.OnMenuToggleListener() {
            @Override
            public void onMenuToggle(boolean opened) {
                if (opened) {
                    fabMenuMain.setBackgroundColor(ContextCompat.getColor(mActivity, R.color.alpha_menu_bg));
                } else {
                    fabMenuMain.setBackgroundColor(ContextCompat.getColor(mActivity, android.R.color.transparent));
                }
            }
        });
        fabMenuMain.setClosedOnTouchOutside(true);
        fabMenuMain.setAnimated(true);

        // wraps the view to track touches on the map
        mTouchView = new TouchableWrapper(mActivity);
        // The wrapper is what onCreateView returns, so touch tracking happens ahead of the map's
        // own gesture handling.
        mTouchView.addView(rootView);
        markerEmpty = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true)
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT).considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565).build();
        currentUserId = PreferenceManager.getUserId(mActivity);
        iv_carte_ic_vent.setOnClickListener(new OnClickListener() {
            // map stays null until onMapReady, so the wind and weather buttons depend on it having
            // run. Both dialogs use the camera target, not the device position.
            @Override
            public void onClick(View arg0) {
                LatLng target = map.getCameraPosition().target;
                VentDialog dialog = new VentDialog(mActivity, target.latitude, target.longitude, NPConstants.FROM_GROUP_MAP);
                dialog.show();
            }
        });
        carte_ic_meteo.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                LatLng target = map.getCameraPosition().target;
                new MeteoDialog(mActivity, target.latitude, target.longitude, NPConstants.FROM_GROUP_MAP).show();
            }
        });
        hybrid_map_button.setOnClickListener(this);
        btn_search_address.setOnClickListener(this);
        ivMyLocation.setOnClickListener(this);
        btn_refresh.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                refreshData();
            }
        });
        btn_favorite_address.setOnClickListener(this);

        // The map is requested only after parseArguments delivers the group. groupID and the saved
        // filter state are therefore set before onMapReady starts the first load. Without
        // arguments, getMapAsync is never called and map stays null.
        if (getArguments() != null) {
            isAdmin = getArguments().getBoolean("isAdmin");
            parseArguments(1, new GetObjectListener() {
                @Override
                public void onCompleted(String objectId) {

                    if (objectId != null) {
                        parseObject(1, objectId);
                    }
                    if (groupObject != null) {
                        groupID = groupObject.getGroupID();
                        if (groupObject.getAllowAdd() == 1 || isAdmin == true) {
                            fabActionPublication.setVisibility(View.GONE);
                        } else {
                            fabActionPublication.setVisibility(View.GONE);
                        }
                        // Restores the switch and labels from the saved filter state before any
                        // data is loaded.
                        isFilterOn = PreferenceUtils.getBoolean("group_filter_enable", false, mActivity);
                        updateFilterStatus(isFilterOn);
                    }
                    getMapAsync();
                }

                @Override
                public void onFailed(String errorCode) {
                }
            });
        }
        handleInsideGroupHeaderBar(rootView);
        setActiveInsideGroupBar(2);
        setupViews(rootView, true);

        overrideBoldFonts(fabMenuMain);
        carte_ic_type_contenu.setOnClickListener(this);
        return mTouchView;
    }

    /**
     * Opens the filter dialog, one at a time, with the saved keyword. Confirming stores the
     * keyword and, if filtering is on, recounts the filters and restarts a reset load. Dismissal,
     * whether confirmed or not, removes the dialog's tmp_ preferences and redraws the switch from
     * isFilterOn. An unconfirmed open therefore turns the switch back off.
     */
    private void showFilterDialogFragment() {
        if (!isShowDialogFragment) {
            isShowDialogFragment = true;
            search = PreferenceUtils.getString("group_filter_search_value", "", mActivity);
            FilterDialogFragment dialog = new FilterDialogFragment(mActivity, new FilterDialogFragment.MapFilterListener() {
                @Override
                public void isFilterData(boolean isFilter, String search_value) {
                    search = search_value;
                    PreferenceUtils.saveString("group_filter_search_value", search_value, mActivity);
                    if (isFilter) {
                        updateFilterStatus(true);
                        if (getMediaLocalTask != null) {
                            getMediaLocalTask.cancel(true);
                        }
                        getMediaLocalTask = new GetMediaLocal(true);
                        getMediaLocalTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                }
            }, R.style.CustomDialog, NPConstants.FROM_GROUP_MAP, search);
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    isShowDialogFragment = false;
                    // remove tmp filter
                    PreferenceUtils.remove("tmp_filter_value", mActivity);
                    PreferenceUtils.remove("tmp_moi_displayshare", mActivity);
                    PreferenceUtils.remove("tmp_amis_displayshare", mActivity);
                    PreferenceUtils.remove("tmp_person_filter_value", mActivity);
                    PreferenceUtils.remove("tmp_group_filter_value", mActivity);
                    PreferenceUtils.remove("tmp_hunt_filter_value", mActivity);
                    PreferenceUtils.remove("tmp_filter_category_enabled", mActivity);
                    PreferenceUtils.remove("tmp_filter_category_value", mActivity);
                    PreferenceUtils.remove("tmp_filter_quand", mActivity);
                    updateFilterStatus(false);
                }
            });
            dialog.show();
        }
    }

    /**
     * Recounts the active filter parts from preferences and saves the combined state. Example:
     * category on, time off and search "boar" give filterCount 2, isFilterOn true and the plural
     * status text. Everything off with an empty search gives 0 and also saves group_filter_enable
     * as false.
     */
    private void checkFilterStatus() {
        filterCount = 0;
        isFilterQuoi = PreferenceUtils.getBoolean("group_filter_category_enabled", false, mActivity);
        isFilterQuand = PreferenceUtils.getBoolean("group_filter_quand", false, mActivity);
        search = PreferenceUtils.getString("group_filter_search_value", "", mActivity);

        if (isFilterQuoi) {
            filterCount++;
        }
        if (isFilterQuand) {
            filterCount++;
        }
        if (!TextUtils.isEmpty(search)) {
            filterCount++;
        }
        isFilterOn = filterCount > 0;

        PreferenceUtils.saveBoolean("group_filter_enable", isFilterOn, mActivity);
    }

    /**
     * With isCheckFilter set, it first recounts from preferences; otherwise it redraws from the
     * current fields. setChecked re-enters the switch listener whenever it flips the state. When
     * the switch already shows the right state no callback comes, so isFirstLoadButton is cleared
     * here and the next real user toggle is not swallowed.
     */
    private void updateFilterStatus(boolean isCheckFilter) {
        if (isCheckFilter) {
            checkFilterStatus();
        }
        tvfilter_detail.setTextColor(ContextCompat.getColor(mActivity, R.color.group_actionbar));
        boolean isChecked = filter_enabled.isChecked();
        if (isFilterOn) {
            filter_enabled.setChecked(true);
            if (filterCount > 1) {
                tvfilter_text_status.setText(mActivity.getString(R.string.txt_map_filter_enabled_many));
            } else {
                tvfilter_text_status.setText(mActivity.getString(R.string.txt_map_filter_enabled));
            }
            // The detail label joins the active parts in the order QUOI, QUAND, MOTS-CLES, with
            // the separator only between parts. Example: category plus keywords gives "QUOI", then
            // the separator, then "MOTS-CLES".
            String text = "";
            if (isFilterQuoi) {
                if (TextUtils.isEmpty(text)) {
                    text += "QUOI";
                } else {
                    text += " ? QUOI";
                }
            }
            if (isFilterQuand) {
                if (TextUtils.isEmpty(text)) {
                    text += "QUAND";
                } else {
                    text += " ? QUAND";
                }
            }
            if (!TextUtils.isEmpty(search)) {
                if (TextUtils.isEmpty(text)) {
                    text += "MOTS-CLES";
                } else {
                    text += " ? MOTS-CLES";
                }
            }
            tvfilter_detail.setText(text);
            tvfilter_detail.setVisibility(View.VISIBLE);
        } else {
            filter_enabled.setChecked(false);
            tvfilter_text_status.setText(mActivity.getString(R.string.txt_map_filter_disabled));
            tvfilter_detail.setVisibility(View.GONE);
        }
        if (isChecked == filter_enabled.isChecked()) {
            isFirstLoadButton = false;
        }
    }

    private void getMapAsync() {
        // The child map fragment must be present under this id. Its callback is onMapReady, which
        // stores the map and runs initMapView.
        final SupportMapFragment fm = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.groupMapFragment);
        fm.getMapAsync(this);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        initMapView();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The socket listener is attached here and detached in onDestroyView, so it lives exactly
        // as long as the view.
        initSocketIO();
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.i(TAG, "call onResume");

        setToolbarColorTitle(R.color.group_actionbar, R.string.group);
        // moveCamera together with isForceLoadData makes the next camera idle reload around the
        // favourite. The address is cleared even when the map is not ready or parsing fails, so it
        // is used at most once.
        if (!TextUtils.isEmpty(mActivity.getmFavoriteLat()) && !TextUtils.isEmpty(mActivity.getmFavoriteLng())) {
            if (map != null) {
                try {
                    double latitude = Double.valueOf(mActivity.getmFavoriteLat());
                    double longitude = Double.valueOf(mActivity.getmFavoriteLng());
                    LatLng target = new LatLng(latitude, longitude);
                    isForceLoadData = true;
                    map.moveCamera(CameraUpdateFactory.newLatLngZoom(target, zoomLevel));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            mActivity.setFavoriteAddress("", "");
        }

        if (PreferenceManager.isPostMessageAdded(mActivity)) {
            PreferenceManager.setPostMessageAdded(false, mActivity);
            updatePublicationLocally();
        } else if (!TextUtils.isEmpty(PreferenceUtils.getString("deleted_publication_id", null, mActivity))) {
            String deletedID = PreferenceUtils.getString("deleted_publication_id", null, mActivity);
            try {
                synchronized (mediaMapList) {
                    if (mediaMapList.containsKey(deletedID)) {
                        mediaMapList.remove(deletedID);
                    }
                }
                if (markerList.containsKey(deletedID)) {
                    Marker marker = markerList.get(deletedID);
                    if (marker != null) {
                        marker.remove();
                    }
                    markerList.remove(deletedID);
                }
                removePubFromCommonJsonCacheFile(getString(R.string.group_mur_cache_file, groupID), deletedID);
                PreferenceUtils.saveBoolean("delete_publication_on_map", true, mActivity);
            } catch (Exception e) {
                e.printStackTrace();
            }
            PreferenceUtils.saveString("deleted_publication_id", null, mActivity);
        } else if (PreferenceManager.isPostMessageEdited(mActivity)) {
            PreferenceManager.setPostMessageEdited(false, mActivity);
            String updatedId = PreferenceUtils.getString("updated_publication_id", null, mActivity);
            if (TextUtils.isEmpty(updatedId)) {
                loadMapData(true);
            } else {
                if (hasPublication(updatedId)) {
                    Publications publications = getPublication(updatedId);
                    if (publications != null) {
                        if (markerList.containsKey(updatedId)) {
                            markerList.get(updatedId).remove();
                            markerList.remove(updatedId);
                            setUpMapMarker(publications);
                        }
                    }
                }
                PreferenceUtils.saveString("updated_publication_id", null, mActivity);
            }
        }
        if (viewMode == NPConstants.MAP_MODE_COMPASS) {
            registerSensor();
        }
    }

    /**
     * Runs for each delivered map. It restores the map type and the parcel overlay from
     * preferences, sets the UI controls and listeners, centres the camera and applies the stored
     * mode last. A SecurityException from enabling my-location leads to the permission request
     * instead.
     */
    private void initMapView() {
        try {
            // MAP_TYPE holds the chosen mode, defaulting to satellite and saved on first use.
            // GOOGLE_MAP_TYPE holds the underlying Google type separately, because the tile modes
            // switch Google's rendering to MAP_TYPE_NONE.
            int mapMode = PreferenceUtils.getInt("MAP_TYPE", -1, mActivity);
            if (mapMode == -1) {
                mapMode = MapTypeDialog.SATELLITE;
                PreferenceUtils.saveInt("MAP_TYPE", mapMode, mActivity);
            }
            int mapType = PreferenceUtils.getInt("GOOGLE_MAP_TYPE", GoogleMap.MAP_TYPE_SATELLITE, mActivity);
            // The parcel switch defaults to on. The "pc" overlay is added at once here, and
            // setUpLayer later removes it again at zoom 14 and below.
            parceling = PreferenceUtils.getBoolean("MAP_PARACELING", true, mActivity);
            MapTypeDialog.switchParcOn = parceling;
            map.setMapType(mapType);
            if (parceling) {
                mTileOverlayPC = map.addTileOverlay(new TileOverlayOptions().tileProvider(new CacheTileProviderFactory("pc", mActivity)));
            }

            map.getUiSettings().setMyLocationButtonEnabled(false);
            map.getUiSettings().setZoomControlsEnabled(false);
            map.getUiSettings().setCompassEnabled(true);
            map.getUiSettings().setAllGesturesEnabled(true);
            map.getUiSettings().setMapToolbarEnabled(false);
            map.setMyLocationEnabled(true);

            // This is the current user-reported location.
            map.setOnMyLocationChangeListener(new GoogleMap.OnMyLocationChangeListener() {
                @Override
                public void onMyLocationChange(Location location) {
                    if (!isAdded()) {
                        return;
                    }
                    Log.d(TAG, "onLocationChanged ");
                    if (location != null) {
                        changedLat = location.getLatitude();
                        changedLon = location.getLongitude();
                        isLocationChanged = true;
                        GeomagneticField geomagneticField = new GeomagneticField(Double
                                .valueOf(location.getLatitude()).floatValue(), Double
                                .valueOf(location.getLongitude()).floatValue(), Double
                                .valueOf(location.getAltitude()).floatValue(), System.currentTimeMillis());
                        mDeclination = geomagneticField.getDeclination();
                        double distance_change = SphericalUtil.computeDistanceBetween(new LatLng(userLat, userLon), new LatLng(changedLat, changedLon));
                        Log.d(TAG, "onLocationChanged " + userLat + ", " + userLon + ", " + changedLat + ", " + changedLon + ", " + distance_change);

                        userLat = changedLat;
                        userLon = changedLon;
                        // The radius from Utils.getRadius is used in metres, as
                        // CircleOptions.radius takes it. Above 550 new legends are hidden; from
                        // 200000 on, no circle is drawn.
                        long radius = Utils.getRadius(map);
                        isShowLegend = radius <= 550;
                        if (radius < 200000) {
                            drawCircleOnMap();
                        }
                        if (distance_change >= 15) {
                            Log.d(TAG, "onLocationChanged update location to server");
                            new UpdateUserGeoLocationDoInBackround().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }
                    }
                }
            });

            btn_zoom_in.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    zoomControl(true);
                }
            });
            btn_zoom_out.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    zoomControl(false);
                }
            });
            // Centres the camera before the idle listener is attached, so the first move is not
            // handled by onCameraIdle.
            setupMyLocation();

            map.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
                // Reacts only when the zoom changed or a reload was forced; pans at the same zoom
                // are caught by TouchableWrapper instead. Under the 200000 radius limit it
                // schedules the debounced reload and redraws the circle and the scale bar. Above
                // it, it removes the circle, both labels and the scale bar and loads nothing.
                // setUpLayer runs on every idle, so the parcel overlay follows zoomLevelCompass.
                @Override
                public void onCameraIdle() {
                    CameraPosition mCameraPosition = map.getCameraPosition();
                    if (zoomLevel != mCameraPosition.zoom || isForceLoadData) {
                        zoomLevel = mCameraPosition.zoom;
                        // Re-syncs the compass zoom with the real zoom, which undoes any drift
                        // from the zoom buttons.
                        zoomLevelCompass = zoomLevel;
                        Log.d(TAG, "onCameraChange >> zoomLevel = " + zoomLevel);
                        long radius = Utils.getRadius(map);
                        isShowLegend = radius <= 550;
                        if (radius < 200000) {
                            if (mHandler != null) {
                                mHandler.removeCallbacks(mUpDateMediaTimerTask);
                            }
                            mHandler = new Handler();
                            mHandler.postDelayed(mUpDateMediaTimerTask, DELAY_UPDATE);

                            if (scaleBarView != null) {
                                scaleBarView.setVisibility(View.VISIBLE);
                            }
                            drawCircleOnMap();
                        } else {
                            if (mRadiusTop != null) {
                                mRadiusTop.remove();
                                mRadiusTop = null;
                            }
                            if (mRadiusBottom != null) {
                                mRadiusBottom.remove();
                                mRadiusBottom = null;
                            }
                            if (scaleBarView != null) {
                                scaleBarView.setVisibility(View.GONE);
                            }
                            if (mCircle != null) {
                                mCircle.remove();
                                mCircle = null;
                            }
                        }
                    }
                    setUpLayer();
                }
            });
            initMapClickListener();

            // handle map long tap
            map.setOnMapLongClickListener(new GoogleMap.OnMapLongClickListener() {
                @Override
                public void onMapLongClick(LatLng arg0) {
                    if ((groupObject != null && groupObject.getAllowAdd() == 1) || isAdmin == true) {
                        addNewPublicationOnMap(map.getCameraPosition().target.latitude, map.getCameraPosition().target.longitude, NPConstants.FROM_GROUP_MAP);
                        PreferenceUtils.saveString("publication_group_ids", String.valueOf(groupID), mActivity);
                    }
                }
            });
            // The stored mode is applied last, so tile overlays are added after the map type and
            // listeners are in place.
            setupMapType(mapMode);
        } catch (SecurityException e) {
            showPermissionDialog(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setupMyLocation() throws SecurityException {
        super.setupMyLocation();
        if (PreferenceUtils.getString("Last_Lat", null, mActivity) != null && PreferenceUtils.getString("Last_Lng", null, mActivity) != null) {
            currentlatitude = Double.valueOf(PreferenceUtils.getString("Last_Lat", null, mActivity));
            currentlongitude = Double.valueOf(PreferenceUtils.getString("Last_Lng", null, mActivity));
        } else {
            map.setMyLocationEnabled(true);
            Location location = Utils.getCurrentLocation(mActivity);
            if (location != null) {
                userLat = location.getLatitude();
                userLon = location.getLongitude();
            }
            if (location != null) {
                currentlatitude = userLat;
                currentlongitude = userLon;
                PreferenceUtils.saveString("Last_Lat", "" + currentlatitude, mActivity);
                PreferenceUtils.saveString("Last_Lng", "" + currentlongitude, mActivity);
            } else {
                currentlatitude = 48.8588589;
                currentlongitude = 2.3470599;
            }
        }
        Log.i("Latitude", "" + currentlatitude);
        Log.i("Longitude", "" + currentlongitude);

        LatLng target = new LatLng(currentlatitude, currentlongitude);
        map.animateCamera(CameraUpdateFactory.newLatLngZoom(target, zoomLevel));
        zoomLevelCompass = zoomLevel;
    }

    private void showPermissionDialog(boolean isView) {
        if (checkPermission(mActivity, Manifest.permission.ACCESS_FINE_LOCATION)) {
        } else {
            // Both coarse and fine location are requested. The request code tells apart a request
            // from map setup and one from the my-location button.
            ActivityCompat.requestPermissions(mActivity, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION},
                    isView ? BaseDialog.PERMISSION_LOCATION_MAP_REQUEST_CODE : BaseDialog.PERMISSION_LOCATION_BUTTON_REQUEST_CODE);
        }
    }

    // Check if Google Play Services is installed on device
    protected boolean readyToGo() {
        // Returns true only for SUCCESS. A user-recoverable status shows the Play Services dialog;
        // any other status shows a toast and leaves the screen. Both of those return false.
        int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(mActivity);

        if (status == ConnectionResult.SUCCESS) {
            return true;
        } else if (GooglePlayServicesUtil.isUserRecoverableError(status)) {
            DialogFragment dialog = ErrorDialogFragment.newInstance(status);
            dialog.show(mActivity.getSupportFragmentManager(), TAG_ERROR_DIALOG_FRAGMENT);

        } else {
            Toast.makeText(mActivity, "No Maps", Toast.LENGTH_LONG).show();
            mActivity.onBackPressed();
        }

        return false;
    }

    /**
     * Rounds the camera zoom down to a size bucket: 20, 18, 16, 14, 12 or 0 for publications, and
     * 18, 14 or 0 otherwise. Example: zoom 17.3 gives 16 for publications and 14 otherwise, and
     * 11.9 gives 0 in both. setUpMapMarker and drawShape switch on these values, and 0 lands in
     * their default case.
     */
    private float getZoomLevel(boolean isPublication) {
        float zoom;
        if (isPublication) {
            if (zoomLevel >= 20) {
                zoom = 20;
            } else if (zoomLevel >= 18) {
                zoom = 18;
            } else if (zoomLevel >= 16) {
                zoom = 16;
            } else if (zoomLevel >= 14) {
                zoom = 14;
            } else if (zoomLevel >= 12) {
                zoom = 12;
            } else {
                zoom = 0;
            }
            return zoom;
        } else {
            if (zoomLevel >= 18) {
                zoom = 18;
            } else if (zoomLevel >= 14) {
                zoom = 14;
            } else {
                zoom = 0;
            }
        }

        return zoom;
    }

    /**
     * Builds a marker view sized by the publication's zoom bucket, renders it to a bitmap and adds
     * or updates the marker through generateMarkerOnMap. A type-specific default icon is drawn at
     * once. When the publication has a pictogram, the loaded image replaces that icon later, but
     * only while the publication is still in mediaMapList, so a reset in between does not bring it
     * back.
     */
    private void setUpMapMarker(final Publications mediaPost) {
        if (!isAdded() || mediaPost == null) {
            return;
        }
        try {
            // The owner id is compared without case; a match picks the "my" variants of the icons.
            final boolean myMarker = mediaPost.getOwnerId().equalsIgnoreCase(currentUserId);
            LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final View markerView = inflater.inflate(R.layout.custom_marker_layout1, null);
            final ImageView map_image = (ImageView) markerView.findViewById(R.id.image);
            final TextView tv_legend = (TextView) markerView.findViewById(R.id.tv_legende);
            tv_legend.setVisibility(isShowLegend ? View.VISIBLE : View.GONE);

            final ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            final LatLng markerLatLng = new LatLng(Double.parseDouble(mediaPost.getLati()), Double.parseDouble(mediaPost.getLongi()));

            Resources res = mActivity.getResources();
            int markerWidthHeigh;

            RelativeLayout.LayoutParams flp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // The stored bucket is cast to int, and each case pairs an icon size with a text size
            // one step apart. The legend is offset right by 3/5 of the icon size and padded left
            // by half of it. Example: a 60 px icon gives a 36 px margin and 30 px padding.
            int mapLevel = (int) mediaPost.getZoomlevel();
            switch (mapLevel) {
                case 12:
                    markerWidthHeigh = res.getDimensionPixelOffset(R.dimen.marker_width_heigh_16dp);
                    tv_legend.setTextSize(7);
                    tv_legend.setPadding(markerWidthHeigh / 2, 0, res.getDimensionPixelOffset(R.dimen.dimen_five), 0);
                    flp.setMargins(3 * markerWidthHeigh / 5, res.getDimensionPixelOffset(R.dimen.line), 0, 0);
                    break;
                case 14:
                    markerWidthHeigh = res.getDimensionPixelOffset(R.dimen.marker_width_heigh_20dp);
                    tv_legend.setTextSize(8);
                    tv_legend.setPadding(markerWidthHeigh / 2, 0, res.getDimensionPixelOffset(R.dimen.dimen_five), 0);
                    flp.setMargins(3 * markerWidthHeigh / 5, res.getDimensionPixelOffset(R.dimen.line), 0, 0);
                    break;
                case 16:
                    markerWidthHeigh = res.getDimensionPixelOffset(R.dimen.marker_width_heigh_24dp);
                    tv_legend.setTextSize(9);
                    tv_legend.setPadding(markerWidthHeigh / 2, 0, res.getDimensionPixelOffset(R.dimen.dimen_five), 0);
                    flp.setMargins(3 * markerWidthHeigh / 5, res.getDimensionPixelOffset(R.dimen.line), 0, 0);
                    break;
                case 18:
                    markerWidthHeigh = res.getDimensionPixelOffset(R.dimen.marker_width_heigh_28dp);
                    tv_legend.setTextSize(10);
                    tv_legend.setPadding(markerWidthHeigh / 2, 0, res.getDimensionPixelOffset(R.dimen.dimen_five), 0);
                    flp.setMargins(3 * markerWidthHeigh / 5, res.getDimensionPixelOffset(R.dimen.line), 0, 0);
                    break;
                case 20:
                    markerWidthHeigh = res.getDimensionPixelOffset(R.dimen.marker_width_heigh);
                    tv_legend.setTextSize(11);
                    tv_legend.setPadding(markerWidthHeigh / 2, 0, res.getDimensionPixelOffset(R.dimen.dimen_five), 0);
                    flp.setMargins(3 * markerWidthHeigh / 5, res.getDimensionPixelOffset(R.dimen.line), 0, 0);
                    break;
                default:
                    markerWidthHeigh = res.getDimensionPixelOffset(R.dimen.marker_width_heigh_12dp);
                    tv_legend.setTextSize(6);
                    tv_legend.setPadding(markerWidthHeigh / 2, 0, res.getDimensionPixelOffset(R.dimen.dimen_five), 0);
                    flp.setMargins(3 * markerWidthHeigh / 5, res.getDimensionPixelOffset(R.dimen.line), 0, 0);
                    break;
            }
            map_image.setLayoutParams(new RelativeLayout.LayoutParams(markerWidthHeigh, markerWidthHeigh));
            tv_legend.setLayoutParams(flp);
            // An empty legend hides the text view even when isShowLegend is true.
            if (!TextUtils.isEmpty(mediaPost.getLegend())) {
                tv_legend.setText(mediaPost.getLegend());
            } else {
                tv_legend.setVisibility(View.GONE);
            }
            // A media id means photo or video, chosen by comparing the type with string resources;
            // a type matching neither branch gets no marker. No media id means a text message.
            if (mediaPost.getMediaId() != null) {
                if (mediaPost.getMediaType().equals(getString(R.string.photo_type))) {
                    map_image.setImageResource(myMarker ? R.drawable.ic_my_photo_on_map : R.drawable.ic_photo_on_map);
                    generateMarkerOnMap(mediaPost, "photo", markerView, markerLatLng, params, map_image);
                    if (!TextUtils.isEmpty(mediaPost.getMarkerPicto())) {
                        imageLoader.loadImage(BaseWebService.getBaseImageUrl() + mediaPost.getMarkerPicto(), markerEmpty, new ImageLoadingListener() {
                            @Override
                            public void onLoadingStarted(String s, View view) {
                            }

                            @Override
                            public void onLoadingFailed(String s, View view, FailReason failReason) {
                            }

                            @Override
                            public void onLoadingComplete(String s, View view, Bitmap loadedImage) {
                                if (hasPublication(mediaPost.getPostId())) {
                                    map_image.setImageBitmap(loadedImage);
                                    generateMarkerOnMap(mediaPost, "photo", markerView, markerLatLng, params, map_image);
                                }
                            }

                            @Override
                            public void onLoadingCancelled(String s, View view) {
                            }
                        });
                    }
                } else if (mediaPost.getMediaType().equals(getString(R.string.video_type))) {
                    map_image.setImageResource(myMarker ? R.drawable.ic_my_video_on_map : R.drawable.ic_video_on_map);
                    generateMarkerOnMap(mediaPost, "video", markerView, markerLatLng, params, map_image);
                    if (!TextUtils.isEmpty(mediaPost.getMarkerPicto())) {
                        imageLoader.loadImage(BaseWebService.getBaseImageUrl() + mediaPost.getMarkerPicto(), markerEmpty, new ImageLoadingListener() {
                            @Override
                            public void onLoadingStarted(String s, View view) {
                            }

                            @Override
                            public void onLoadingFailed(String s, View view, FailReason failReason) {
                            }

                            @Override
                            public void onLoadingComplete(String s, View view, Bitmap loadedImage) {
                                if (hasPublication(mediaPost.getPostId())) {
                                    map_image.setImageBitmap(loadedImage);
                                    generateMarkerOnMap(mediaPost, "video", markerView, markerLatLng, params, map_image);
                                }
                            }

                            @Override
                            public void onLoadingCancelled(String s, View view) {
                            }
                        });
                    }
                }
            } else {
                map_image.setImageResource(myMarker ? R.drawable.ic_my_text_on_map : R.drawable.ic_text_on_map);
                generateMarkerOnMap(mediaPost, "message", markerView, markerLatLng, params, map_image);
                if (!TextUtils.isEmpty(mediaPost.getMarkerPicto())) {
                    imageLoader.loadImage(BaseWebService.getBaseImageUrl() + mediaPost.getMarkerPicto(), markerEmpty, new ImageLoadingListener() {
                        @Override
                        public void onLoadingStarted(String s, View view) {
                        }

                        @Override
                        public void onLoadingFailed(String s, View view, FailReason failReason) {
                        }

                        @Override
                        public void onLoadingComplete(String s, View view, Bitmap loadedImage) {
                            if (hasPublication(mediaPost.getPostId())) {
                                map_image.setImageBitmap(loadedImage);
                                generateMarkerOnMap(mediaPost, "message", markerView, markerLatLng, params, map_image);
                            }
                        }

                        @Override
                        public void onLoadingCancelled(String s, View view) {
                        }
                    });
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            freeMemory(true);
        }
    }

    /**
     * Lays the view out against the display size, draws it into an ARGB_8888 bitmap of its
     * measured size and returns that bitmap. On OutOfMemoryError it frees memory and returns null.
     */
    public Bitmap createDrawableFromView(Context context, View view, ViewGroup.LayoutParams params) {
        try {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            mActivity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            view.setLayoutParams(params);
            view.measure(displayMetrics.widthPixels, displayMetrics.heightPixels);
            view.layout(0, 0, displayMetrics.widthPixels, displayMetrics.heightPixels);
            view.buildDrawingCache();
            Bitmap bitmap = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            view.draw(canvas);
            return bitmap;
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            freeMemory(true);
            return null;
        }
    }

    /**
     * Reuses the marker already stored for the post id, swapping only its icon and anchor, so the
     * pictogram callback and zoom rescaling never create a duplicate. The horizontal anchor is the
     * icon's centre as a fraction of the whole view width, so the icon rather than the legend sits
     * on the point. Example: a 60 px icon in a 200 px view gives 0.15. A vertical anchor of 1 puts
     * the bottom edge on the point. With no bitmap, nothing changes.
     */
    private void generateMarkerOnMap(Publications mediaPost, String type, View markerView, LatLng markerLatLng, ViewGroup.LayoutParams params, ImageView map_image) {
        Bitmap bitmap = createDrawableFromView(mActivity, markerView, params);
        if (bitmap != null) {
            BitmapDescriptor icon = BitmapDescriptorFactory.fromBitmap(bitmap);
            float anchor = 0.2f;
            if (markerView.getMeasuredWidth() > 0) {
                anchor = ((map_image.getMeasuredWidth() / 2f) / markerView.getMeasuredWidth());
            }
            Marker marker = this.markerList.get(mediaPost.getPostId());
            if (marker != null) {
                marker.setIcon(icon);
                marker.setAnchor(anchor, 1);
            } else {
                // The snippet carries "type|postId" for the marker click handler.
                String snippet = type + "|" + mediaPost.getPostId();
                MarkerOptions markerOpt = new MarkerOptions().position(markerLatLng).snippet(snippet).icon(icon);

                markerOpt.anchor(anchor, 1);
                marker = map.addMarker(markerOpt);

                this.markerList.put(mediaPost.getPostId(), marker);
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        destroySocketIO();
        try {
            if (mHandler != null) {
                mHandler.removeCallbacks(mUpDateMediaTimerTask);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            SupportMapFragment f = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.groupMapFragment);
            if (f != null) {
                mActivity.getSupportFragmentManager().beginTransaction().remove(f).commit();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes the map fragment, then still asks it for its map and replaces map with whatever it
     * delivers.
     */
    public void clearMapInstance() {
        try {
            SupportMapFragment f = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.groupMapFragment);
            if (f != null) {
                mActivity.getSupportFragmentManager().beginTransaction().remove(f).commit();
                f.getMapAsync(new OnMapReadyCallback() {
                    @Override
                    public void onMapReady(GoogleMap googleMap) {
                        map = googleMap;
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Needs a ready map. It takes a snapshot of the camera target and visible bounds into the
     * fields the background tasks read, saves the centre as Last_Lat/Last_Lng for the next start,
     * and starts a GetMediaLocal. With isNeedReset true, all markers and shapes are cleared before
     * loading. With false, new publications are only added and existing ones rescaled.
     */
    public void loadMapData(boolean isNeedReset) {
        LatLng pos = map.getCameraPosition().target;
        currentlatitude = pos.latitude;
        currentlongitude = pos.longitude;
        VisibleRegion region = map.getProjection().getVisibleRegion();
        LatLngBounds bounds = region.latLngBounds;
        LatLng ne = bounds.northeast;
        LatLng sw = bounds.southwest;
        double nellt = ne.latitude;
        double swlat = sw.latitude;
        double swlon = sw.longitude;
        double nelon = ne.longitude;
        sw_Lat = Double.toString(swlat);
        sw_Lng = Double.toString(swlon);
        ne_Lat = Double.toString(nellt);
        ne_Lng = Double.toString(nelon);

        Log.d("Values", Double.toString(swlat) + "---" + Double.toString(swlon) + "---" + Double.toString(nellt) + "---"
                + Double.toString(nelon));
        if (mActivity == null || !isAdded()) {
            return;
        }
        PreferenceUtils.saveString("Last_Lat", "" + currentlatitude, getActivity());
        PreferenceUtils.saveString("Last_Lng", "" + currentlongitude, getActivity());
        new GetMediaLocal(isNeedReset).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * A tap first collects the publications in a small box around the marker's position; more than
     * one opens the list dialog. Otherwise the snippet decides: "shape|id" shows the shape's title
     * and description, and any other type opens the post details for that id. Markers without a
     * snippet, such as the radius labels, get no handling here. Returning false also lets the map
     * run its default marker-click behaviour.
     */
    public void initMapClickListener() {
        map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker arg0) {
                List<Publications> mediaMultiple = multipleMarker("" + arg0.getPosition().latitude, "" + arg0.getPosition().longitude);
                if (mediaMultiple.size() <= 1) {
                    String snippet = arg0.getSnippet();
                    if (snippet != null) {
                        // split takes a regex, so the bar is escaped. A snippet without a bar
                        // returns false early.
                        String[] parts = snippet.split("\\|");
                        if (parts != null && parts.length >= 2) {
                            String type = parts[0];
                            String id = parts[1];
                            if (type.equalsIgnoreCase(SHAPE_MARKER)) {
                                Logger.i(TAG, "shape");
                                Shape mShape = getShape(Integer.parseInt(id));
                                if (mShape != null) {
                                    CommonMethods.showAlertMessage(mActivity, mShape.getTitle(), mShape.getDescription(), false);
                                }
                            } else {
                                PostDetaiFragment postDetaiFragment = PostDetaiFragment.getInstance(getPublication(id), groupObject, null, NPConstants.FROM_GROUP_MAP, false);
                                FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
                                ft.addToBackStack(null);
                                ft.add(R.id.content_frame, postDetaiFragment, "DetailFragment").commit();
                            }
                        } else {
                            return false;
                        }
                    }
                } else {
                    showListMarker(mediaMultiple);
                }

                return false;
            }
        });
    }

    @Override
    public void onClick(View v) {
        FragmentManager manager = mActivity.getSupportFragmentManager();
        FragmentTransaction ft = manager.beginTransaction();
        Bundle bundle;
        switch (v.getId()) {
            case R.id.action_search:
                // The chosen address is geocoded off the UI thread by GeocoderTask.
                new SearchAddressDialog(mActivity, NPConstants.FROM_GROUP_MAP, new SearchAddressDialog.SearchAddressListener() {
                    @Override
                    public void onSearchAddress(String address) {
                        doSearchLocation(address);
                    }
                }).show();
                fabMenu.close(true);
                break;
            case R.id.action_vent:
                LatLng vent = map.getCameraPosition().target;
                VentDialog ventDialog = new VentDialog(mActivity, vent.latitude, vent.longitude, NPConstants.FROM_GROUP_MAP);
                ventDialog.show();
                fabMenu.close(true);
                break;
            case R.id.action_favorite:
                // Opens the favourite addresses in selection mode. onResume then moves the camera
                // to any favourite address set on the activity.
                ft.setCustomAnimations(R.anim.slide_in, R.anim.slide_out);
                bundle = new Bundle();
                bundle.putBoolean("isSelectAddress", true);
                bundle.putInt("from", NPConstants.FROM_GROUP_MAP);
                CarteAdressFavoriteFragment carteAdressFavoriteFragment = new CarteAdressFavoriteFragment();
                carteAdressFavoriteFragment.setArguments(bundle);
                ft.replace(R.id.content_frame, carteAdressFavoriteFragment, "CarteAdressFavoriteFragment");
                ft.addToBackStack("CarteAdressFavoriteFragment");
                ft.commit();
                fabMenu.close(true);
                break;
            case R.id.hybrid_map_button:
                showMapType();
                break;

            case R.id.action_map_type:
                showMapType();
                fabMenu.close(true);
                break;

            case R.id.action_agenda:
                addAgenda(fabMenuMain);
                break;

            case R.id.action_amis:
                addAmis(fabMenuMain);
                break;

            case R.id.action_groupe:
                addGroup(fabMenuMain);
                break;

            case R.id.action_discussion:
                addDiscussion();
                break;

            case R.id.action_favorite_1:
                addFavoritePlace(fabMenuMain);
                break;

            case R.id.btn_favorite_address:
                ft.setCustomAnimations(R.anim.slide_in, R.anim.slide_out);
                bundle = new Bundle();
                bundle.putBoolean("isSelectAddress", true);
                bundle.putInt("from", NPConstants.FROM_GROUP_MAP);
                CarteAdressFavoriteFragment carteAdresseFave = new CarteAdressFavoriteFragment();
                carteAdresseFave.setArguments(bundle);
                ft.replace(R.id.content_frame, carteAdresseFave, "CarteAdressFavoriteFragment");
                ft.addToBackStack("CarteAdressFavoriteFragment");
                ft.commit();
                break;
            case R.id.add_pub:
                // A ready map places the new publication at the camera target; otherwise the plain
                // flow is used. Either way, the group id is saved under publication_group_ids.
                if (map != null) {
                    addNewPublicationOnMap(map.getCameraPosition().target.latitude, map.getCameraPosition().target.longitude, NPConstants.FROM_GROUP_MAP);
                } else {
                    addNewPublication(NPConstants.FROM_GROUP_MAP);
                }
                PreferenceUtils.saveString("publication_group_ids", String.valueOf(groupID), mActivity);
                break;
            case R.id.carte_ic_ressentrer:
                // The location button steps through the view modes. Compass goes back to normal
                // with bearing and tilt reset around the user. Normal tries to centre on the user.
                // My-location turns on the compass.
                if (viewMode == NPConstants.MAP_MODE_COMPASS) {
                    unregisterSensor();
                    viewMode = NPConstants.MAP_MODE_NORMAL;
                    ivMyLocation.setImageResource(R.drawable.carte_ic_ressentrer);
                    updateCamera(0, 0, zoomLevel);
                } else if (viewMode == NPConstants.MAP_MODE_NORMAL) {
                    showMyLocation();
                } else if (viewMode == NPConstants.MAP_MODE_MY_LOCATION) {
                    registerSensor();
                    viewMode = NPConstants.MAP_MODE_COMPASS;
                    ivMyLocation.setImageResource(R.drawable.ic_compass_group);
                }
                break;
            case R.id.menu_button:
                // Shows the action menu in place of its button, together with the dim background.
                // The menu's toggle listener reverses this when it closes.
                if (!fabMenu.isOpened()) {
                    fabMenu.setVisibility(View.VISIBLE);
                    fabMenuButton.setVisibility(View.INVISIBLE);
                    fabMenu.open(true);
                    bg_alpha.setVisibility(View.VISIBLE);
                }
                break;
            case R.id.action_meteo:
                LatLng target = map.getCameraPosition().target;
                MeteoDialog mMeteoDialog = new MeteoDialog(mActivity, target.latitude, target.longitude, NPConstants.FROM_GROUP_MAP);
                mMeteoDialog.show();
                fabMenu.close(true);
                break;
            case R.id.filter_status:
                try {
                    showFilterDialogFragment();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;

            default:
                break;
        }
    }

    private void doSearchLocation(String address) {
        new GeocoderTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, address);
    }

    /**
     * Reads the publication that another screen stored under added_publications. It is marked on
     * the map only if it is geolocated and its group ids include this group. It is then written to
     * the local cache, from the "sqlite" array when present or else from the parsed publication.
     * The stored value is cleared afterwards, even after a failure.
     */
    public void updatePublicationLocally() {
        String publicationInfo = PreferenceUtils.getString("added_publications", null, getActivity());
        if (publicationInfo != null) {
            try {
                JSONObject obj = new JSONObject(publicationInfo);
                Publications publications = DataParseUtils.parsePublication(obj.getJSONObject("publication"));
                if (publications != null) {
                    // add on map
                    if (publications.getGeoLoc().equalsIgnoreCase("true")) {
                        String[] groupIDs = publications.getGroupIDs();
                        if (groupIDs != null && groupIDs.length > 0) {// add to group
                            List<String> groupList = new ArrayList<>(Arrays.asList(groupIDs));
                            if (groupList.contains(String.valueOf(groupID))) {
                                if (map != null) {
                                    // The raw camera zoom is stored here, and setUpMapMarker casts
                                    // it to int. Example: 16.4 becomes 16 and uses that size case,
                                    // while 15.7 becomes 15 and falls to the default size.
                                    publications.setZoomlevel(map.getCameraPosition().zoom);
                                }
                                synchronized (mediaMapList) {
                                    mediaMapList.put(publications.getPostId(), publications);
                                }
                                setUpMapMarker(publications);
                            }
                        }
                        if (obj.has("sqlite")) {
                            JSONArray publicationArray = obj.getJSONArray("sqlite");
                            CommonCacheDB.getInstance().updateAllPublicationsOnMap(publicationArray, false);
                        } else {
                            addPublicationToDB(publications);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            PreferenceUtils.saveString("added_publications", null, getActivity());
        }
    }

    @Override
    protected void showMurTab() {
        GroupMurFragment murFragment = (GroupMurFragment) mActivity.getSupportFragmentManager().findFragmentByTag("GroupMurFragment");
        if (murFragment != null) {
            onBackPress();
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putInt("groupID", groupID);
        bundle.putString("from", "GroupChatFragment");
        bundle.putBoolean("isAdmin", isAdmin);
        bundle.putParcelable("groupObject", groupObject);

        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        murFragment = new GroupMurFragment();
        murFragment.setArguments(bundle);
        ft.replace(R.id.content_frame, murFragment, "GroupMurFragment");
        ft.addToBackStack(null);
        ft.commit();
    }

    @Override
    protected void showAgendaTab() {
        Bundle bundle = new Bundle();
        bundle.putInt("groupID", groupID);
        bundle.putString("from", "GroupMur");
        bundle.putParcelable("groupObject", groupObject);
        bundle.putBoolean("isAdmin", isAdmin);

        FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
        GroupAgendaFragment agendaFragment = new GroupAgendaFragment();
        agendaFragment.setArguments(bundle);
        ft.replace(R.id.content_frame, agendaFragment, "GroupAgendaFragment");
        ft.addToBackStack("GroupAgendaFragment");
        ft.commit();
    }

    @Override
    protected void showInsideGroupSetting() {
        Bundle bundle = new Bundle();
        bundle.putInt("groupID", groupID);
        bundle.putString("from", "GroupMur");
        bundle.putParcelable("groupObject", groupObject);
        bundle.putBoolean("isAdmin", isAdmin);
        bundle.putInt("TotalGroup", TotalMyGroup);
        FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
        GroupSettings groupSettings = new GroupSettings();
        groupSettings.setArguments(bundle);
        ft.replace(R.id.content_frame, groupSettings, "GroupSettings");
        ft.addToBackStack(null);
        ft.commit();
    }

    @Override
    protected void showGroupChat() {
        super.showGroupChat();
        Bundle bundle = new Bundle();
        bundle.putInt("groupID", groupID);
        bundle.putString("from", "GroupMur");
        bundle.putParcelable("groupObject", groupObject);
        bundle.putBoolean("isAdmin", isAdmin);
        FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
        GroupChatFragment groupChatFragment = new GroupChatFragment();
        groupChatFragment.setArguments(bundle);
        ft.replace(R.id.content_frame, groupChatFragment, "GroupChatFragment");
        ft.addToBackStack(null);
        ft.commit();
    }

    /**
     * With no location provider enabled, it offers to open the system location settings. Missing
     * permissions lead to a request with the button request code. Otherwise the map is centred on
     * the user only when it already has a my-location fix.
     */
    public void showMyLocation() {
        if (map == null) {
            return;
        }
        LocationManager service = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        if (service == null) {
            return;
        }
        boolean enabled = service.isProviderEnabled(LocationManager.NETWORK_PROVIDER) || service.isProviderEnabled(LocationManager.GPS_PROVIDER);

        if (!enabled) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

            alertDialogBuilder.setTitle(getString(R.string.app_name));
            alertDialogBuilder.setMessage(getString(R.string.settings_diabled)).setCancelable(false)
                    .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            Intent myIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            startActivity(myIntent);
                        }
                    });
            alertDialogBuilder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();
        } else {
            if (map != null) {
                if (!checkPermission(mActivity, Manifest.permission.ACCESS_COARSE_LOCATION)
                        || !checkPermission(mActivity, Manifest.permission.ACCESS_FINE_LOCATION)) {
                    showPermissionDialog(false);
                } else {
                    try {
                        if (map.getMyLocation() != null) {
                            setupMyLocationButton(false);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    @Override
    public void setupMyLocationButton(boolean isLoadCurPostOnMap) throws SecurityException {
        super.setupMyLocationButton(isLoadCurPostOnMap);
        map.setMyLocationEnabled(true);
        if (map.getMyLocation() != null) {
            userLat = map.getMyLocation().getLatitude();
            userLon = map.getMyLocation().getLongitude();
            currentlatitude = userLat;
            currentlongitude = userLon;
            LatLng target = new LatLng(currentlatitude, currentlongitude);
            isForceLoadData = true;
            Logger.d(TAG, "showMyLocation >> isForceLoadData = " + isForceLoadData);
            viewMode = NPConstants.MAP_MODE_MY_LOCATION;
            ivMyLocation.setImageResource(R.drawable.ic_my_location_group);
            map.animateCamera(CameraUpdateFactory.newLatLngZoom(target, zoomLevel));
        } else {
            showToast(mActivity.getString(R.string.cannot_get_location));
        }
    }

    /**
     * Centres on the user with the given bearing, tilt and zoom; the compass updates and the
     * return to normal mode use this.
     */
    private void updateCamera(double rotation, float tilt, float zoom) {
        Logger.i(TAG, "updateCamera");
        CameraPosition pos = CameraPosition.builder().target(new LatLng(userLat, userLon)).bearing((float) rotation).tilt(tilt).zoom(zoom).build();
        map.moveCamera(CameraUpdateFactory.newCameraPosition(pos));
    }

    /**
     * Moves to any point with the given bearing and tilt at the current zoomLevel; it clears
     * bearing and tilt when a drag leaves compass mode.
     */
    private void updateCamera(double lat, double lon, double rotation, float tilt) {
        Logger.i(TAG, "updateCamera");
        CameraPosition pos = CameraPosition.builder().target(new LatLng(lat, lon)).bearing((float) rotation).tilt(tilt).zoom(zoomLevel).build();
        map.moveCamera(CameraUpdateFactory.newCameraPosition(pos));
    }

    /**
     * Steps zoom by one within 2 to 21 and moves zoomLevelCompass ahead of the animation. When
     * that step crosses 14, VALIDATE re-runs setUpLayer at once. Example: at zoom 14, zoom in sets
     * the compass zoom to 15, which adds the "pc" overlay if the parcel switch is on.
     */
    private void zoomControl(boolean isIn) {
        if (map == null) {
            return;
        }

        float currentZoomLevel = zoomLevel;
        if (isIn) {
            if (currentZoomLevel < 21) {
                zoomLevelCompass += 1;
                map.animateCamera(CameraUpdateFactory.zoomTo(currentZoomLevel + 1));
                if (zoomLevelCompass > 14 && currentZoomLevel <= 14) {
                    setupMapType(MapTypeDialog.VALIDATE);
                }
            }

        } else {
            if (currentZoomLevel > 2) {
                zoomLevelCompass -= 1;
                map.animateCamera(CameraUpdateFactory.zoomTo(currentZoomLevel - 1));
                if (zoomLevelCompass <= 14 && currentZoomLevel > 14) {
                    setupMapType(MapTypeDialog.VALIDATE);
                }
            }
        }
    }

    /**
     * Listens to the rotation-vector sensor at UI rate. onPause unregisters it and onResume
     * registers it again in compass mode.
     */
    private void registerSensor() {
        Logger.d("", "registerSensor()");
        if (mSensorManager != null) {
            mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR), SensorManager.SENSOR_DELAY_UI);
        }
    }

    private void unregisterSensor() {
        if (mSensorManager != null) {
            mSensorManager.unregisterListener(this);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // to stop the listener and save battery
        unregisterSensor();
    }

    /**
     * Azimuth from getOrientation is in radians. It is turned into degrees, corrected by the
     * declination and used as the camera bearing with a 30 degree tilt. Example: 0.5 rad is about
     * 28.6 degrees, and with a declination of 1.2 the bearing is about 29.8.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_ROTATION_VECTOR) {
            SensorManager.getRotationMatrixFromVector(mRotationMatrix, event.values);
            float[] sensorData = new float[3];
            SensorManager.getOrientation(mRotationMatrix, sensorData);
            double res = (Math.toDegrees(sensorData[0])) + mDeclination;
            updateCamera(res, 30, zoomLevelCompass);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor arg0, int arg1) {
    }

    /**
     * Offline, it only shows a toast. Online, it shows the progress bar and refreshes the local
     * cache before reloading.
     */
    private void refreshData() {
        if (ConnectivityUtils.isConnected(mActivity)) {
            progressBar.setVisibility(View.VISIBLE);
            getCachePublications(mActivity, GetCacheDataInBackground.CacheDataType.PUBLICATION_SHAPE);
        } else {
            showToast(R.string.no_internet);
        }
    }

    /**
     * Fetches server data into the local cache in the background. While onCompleted reports a
     * count of 500 or more, it fetches again as PUBLICATION. A smaller count ends the chain, hides
     * the progress bar and, when zoomed in enough, reloads the map with a reset. A failure hides
     * the bar and shows the error code.
     */
    public void getCachePublications(final Context context, GetCacheDataInBackground.CacheDataType cacheDataType) {
        GetCacheDataInBackground getCacheDataInBackground = new GetCacheDataInBackground(context, cacheDataType, new GetCacheDataInBackground.GetDataListener() {
            @Override
            public void onCompleted(int count, int totalPages) {
                if (count >= 500) {
                    getCachePublications(context, GetCacheDataInBackground.CacheDataType.PUBLICATION);
                } else {
                    if (!isAdded()) {
                        return;
                    }
                    progressBar.setVisibility(View.GONE);
                    long radius = Utils.getRadius(map);
                    if (radius < 200000) {
                        loadMapData(true);
                    }
                }
            }

            @Override
            public void onFailed(String errorCode) {
                if (!isAdded()) {
                    return;
                }
                progressBar.setVisibility(View.GONE);
                showToast(errorCode);
            }
        });
        getCacheDataInBackground.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Watches touches on the whole layout without consuming them, and every event still goes to
     * super. It drives the gesture flags, the reload after a drag, and leaving my-location or
     * compass mode.
     */
    private class TouchableWrapper extends FrameLayout {
        public TouchableWrapper(Context context) {
            super(context);
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    mMapIsTouched = true;
                    startX = event.getX();
                    startY = event.getY();
                    break;
                case MotionEvent.ACTION_MOVE:
                    mMapIsMoving = true;
                    break;
                case MotionEvent.ACTION_UP:
                    mMapIsTouched = false;
                    deltaX = Math.abs(event.getX() - startX);
                    deltaY = Math.abs(event.getY() - startY);
                    // In my-location or compass mode, a real drag of 30 px or more on either axis
                    // drops back to normal mode. The compass also stops, and the camera flattens
                    // around the current target.
                    if ((viewMode == NPConstants.MAP_MODE_MY_LOCATION || viewMode == NPConstants.MAP_MODE_COMPASS) && mMapIsMoving && (deltaX >= 30 || deltaY >= 30)) {
                        Logger.d(TAG, "MotionEvent.ACTION_UP  deltaX = " + deltaX + "  deltaY = " + deltaY + " viewMode = " + viewMode);
                        mMapIsMoving = false;
                        Logger.i(TAG, "updateCamera");
                        if (viewMode == NPConstants.MAP_MODE_COMPASS) {
                            unregisterSensor();
                            updateCamera(map.getCameraPosition().target.latitude, map.getCameraPosition().target.longitude, 0, 0);
                        }
                        viewMode = NPConstants.MAP_MODE_NORMAL;
                        ivMyLocation.setImageResource(R.drawable.carte_ic_ressentrer);
                    } else {
                        // Elsewhere, a drag must exceed 90 px across or 100 px down to reload.
                        // Example: 100 px across reloads quietly, 130 px reloads with the progress
                        // bar, and 80 by 90 px does nothing.
                        boolean mMapIsMoved = (deltaX > 90 || deltaY > 100);
                        Log.d(TAG, "MotionEvent.ACTION_UP  deltaX = " + deltaX + "  deltaY = " + deltaY + " mMapIsMoved = " + mMapIsMoved);
                        if (mMapIsMoved) {
                            if ((Utils.getRadius(map) < 200000)) {
                                if (deltaX > 120 || deltaY > 150) {
                                    isNeedLoadingIndicator = true;
                                } else {
                                    isNeedLoadingIndicator = false;
                                }
                                if (mHandler != null) {
                                    mHandler.removeCallbacks(mUpDateMediaTimerTask);
                                }
                                mHandler = new Handler();
                                mHandler.postDelayed(mUpDateMediaTimerTask, DELAY_UPDATE);
                            }
                        }
                    }
                    mMapIsMoving = false;
                    break;
            }
            return super.dispatchTouchEvent(event);
        }
    }

    /**
     * Collects cached publications inside a box around the given point. The longitude half-width
     * grows with latitude as radius/1000/(111.32*cos(lat)), using the map centre's latitude.
     * Example: at latitude 0 it is about 8.98e-05 degrees, and at latitude 60 about 1.80e-04. The
     * latitude half-width is fixed.
     */
    private List<Publications> multipleMarker(String lat, String lon) {
        Log.d("multiple marker", "begin");
        List<Publications> medias = new ArrayList<Publications>();
        int compt = 0;
        double radius = 10;

        double lat2 = Double.valueOf(lat);
        double long2 = Double.valueOf(lon);

        double space_rangelat = 9.000900090009002e-05;
        double space_rangelon = (radius / 1000) / (111.32 * Math.cos(currentlatitude / 180 * Math.PI));

        double lat_min = lat2 - space_rangelat;
        double lat_max = lat2 + space_rangelat;
        double lon_min = long2 - space_rangelon;
        double lon_max = long2 + space_rangelon;

        synchronized (mediaMapList) {
            for (Map.Entry<String, Publications> entry : mediaMapList.entrySet()) {
                if (Double.valueOf(entry.getValue().getLati()) <= lat_max && Double.valueOf(entry.getValue().getLati()) >= lat_min) {
                    if (Double.valueOf(entry.getValue().getLongi()) <= lon_max && Double.valueOf(entry.getValue().getLongi()) >= lon_min) {
                        // compt always equals the list size here, so each match is appended.
                        medias.add(compt, entry.getValue());
                        compt++;
                    }
                }
            }
        }
        Log.d("multiple marker", "end");
        return medias;
    }

    private void showListMarker(List<Publications> list) {
        Log.d("show list marker", "begin");
        new ListMarkerDialog(mActivity, list).show();
    }

    /**
     * These accessors take the lock for single lookups. Callers that check and then get can still
     * see the entry change in between.
     */
    private boolean hasPublication(String id) {
        synchronized (mediaMapList) {
            return mediaMapList.containsKey(id);
        }
    }

    private Publications getPublication(String id) {
        synchronized (mediaMapList) {
            return mediaMapList.get(id);
        }
    }

    private Shape getShape(int id) {
        synchronized (shapes) {
            return shapes.get(id);
        }
    }

    /**
     * Loads publications for the bounds saved by loadMapData and, with a reset, empties the map
     * first. Each post id is published so that its marker is built on the UI thread. When it
     * finishes, it starts GetShapeInBackground for the same bounds.
     */
    private class GetMediaLocal extends AsyncTask<Void, String, Void> {
        /**
         * A progress value equal to RESET_MAP is the reset signal, not a post id.
         */
        private final String RESET_MAP = "-1";
        private boolean isResetMap = false;

        public GetMediaLocal(boolean isResetMap) {
            this.isResetMap = isResetMap;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            isLoading = true;
            if (isNeedLoadingIndicator) {
                progressBar.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                if (isAdded()) {
                    getWebserviceDetails();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onCancelled() {
            isLoading = false;
            progressBar.setVisibility(View.GONE);
        }

        @Override
        protected void onPostExecute(Void result) {
            if (!isAdded()) {
                return;
            }
            progressBar.setVisibility(View.GONE);
            isLoading = false;
            new GetShapeInBackground().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        /**
         * map.clear() removes every marker, shape, circle and tile overlay. The active tile
         * overlays are therefore added again here, and the radius circle is redrawn.
         */
        @Override
        protected void onProgressUpdate(String... progress) {
            super.onProgressUpdate(progress);
            String publicationID = progress[0];
            if (publicationID.equalsIgnoreCase(RESET_MAP)) {
                map.clear();
                markerList.clear();
                shapeMarkerList.clear();
                if (tiling) {
                    mTileOverlay = map.addTileOverlay(new TileOverlayOptions().tileProvider(new CacheTileProviderFactory("geo", mActivity)));
                    mTileOverlay.setZIndex(-1);
                }
                if (tilingParc) {
                    mTileOverlayParc = map.addTileOverlay(new TileOverlayOptions().tileProvider(new CacheTileProviderFactory("parc", mActivity)));
                    mTileOverlayParc.setZIndex(-1);
                }
                if (parceling) {
                    mTileOverlayPC = map.addTileOverlay(new TileOverlayOptions().tileProvider(new CacheTileProviderFactory("pc", mActivity)));
                }
                long radius = Utils.getRadius(map);
                isShowLegend = radius <= 550;
                if (radius < 200000) {
                    drawCircleOnMap();
                }
                return;
            }
            // Any other progress value is a post id, which is looked up and marked.
            Publications medias = getPublication(publicationID);
            setUpMapMarker(medias);
        }

        public void getWebserviceDetails() {
            try {
                // Heavy code update lists of publications
                if (isResetMap) {
                    // The publication and shape maps are cleared on the background thread before
                    // RESET_MAP reaches the UI thread. onProgressUpdate then calls map.clear(),
                    // empties the marker lists and redraws the tile overlays and radius circle.
                    // Markers published after this point rebuild from empty lists.
                    synchronized (mediaMapList) {
                        mediaMapList.clear();
                    }
                    synchronized (shapes) {
                        shapes.clear();
                    }
                    publishProgress(RESET_MAP);
                }

                // A group filter on groupID with an empty user id. The keyword is passed only
                // while filtering is on.
                String grID = "" + groupID;
                String userID = "";
                String filter = null;
                long startTime = 0, endTime = 0;
                boolean isRequestLocation = false, isRequestListLocationIDs = false;

                if (isFilterOn) {
                    if (isFilterQuoi) {
                        filter = PreferenceUtils.getString("group_filter_category_value", null, mActivity);
                    }
                    // Each time option sets a start and, for closed periods, an end, both in epoch
                    // milliseconds, using a calendar in the Europe/Paris zone. Today, this month
                    // and the last 30 days leave endTime at 0. An unknown option leaves both at 0.
                    if (isFilterQuand) {
                        //quand
                        int time = PreferenceUtils.getInt("group_filter_time_value", -1, mActivity);
                        Calendar calendar = Calendar.getInstance();
                        calendar.setTimeZone(TimeZone.getTimeZone("Europe/Paris"));
                        switch (time) {
                            case NPConstants.FILTER_TIME_TODAY: // ajd
                                startTime = DateUtils.getFranceTimeMillis(calendar.get(Calendar.DAY_OF_MONTH), calendar.get(Calendar.MONTH), calendar.get(Calendar.YEAR),
                                        0, 0, true);
                                break;
                            case NPConstants.FILTER_TIME_YESTERDAY: //hier
                                calendar.add(Calendar.DATE, -1);
                                startTime = DateUtils.getFranceTimeMillis(calendar.get(Calendar.DAY_OF_MONTH), calendar.get(Calendar.MONTH),
                                        calendar.get(Calendar.YEAR), 0, 0, true);
                                endTime = DateUtils.getFranceTimeMillis(calendar.get(Calendar.DAY_OF_MONTH), calendar.get(Calendar.MONTH),
                                        calendar.get(Calendar.YEAR), 23, 59, true);
                                break;
                            case NPConstants.FILTER_TIME_THIS_MONTH: // mois present
                                startTime = DateUtils.getFranceTimeMillis(1, calendar.get(Calendar.MONTH), calendar.get(Calendar.YEAR), 0,
                                        0, true);
                                break;
                            case NPConstants.FILTER_TIME_LAST_MONTH: // mois prec
                                calendar.add(Calendar.MONTH, -1);
                                // Taken after stepping back one month, so it is the length of the
                                // previous month, for example 29 for February of a leap year.
                                int dayOfMonth = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
                                startTime = DateUtils.getFranceTimeMillis(1, calendar.get(Calendar.MONTH), calendar.get(Calendar.YEAR), 0, 0, true);
                                endTime = DateUtils.getFranceTimeMillis(dayOfMonth, calendar.get(Calendar.MONTH), calendar.get(Calendar.YEAR), 23, 59,
                                        true);
                                break;
                            case NPConstants.FILTER_TIME_THIS_SEASON: // saison en cours
                                startTime = DateUtils.getStartThisSeason();
                                endTime = DateUtils.getEndThisSeason();
                                break;
                            case NPConstants.FILTER_TIME_LAST_SEASON: // saison prec
                                startTime = DateUtils.getStartLastSeason();
                                endTime = DateUtils.getEndLastSeason();
                                break;
                            case NPConstants.FILTER_TIME_CUSTOMIZE:
                                /// custom time
                                String value = PreferenceUtils.getString("group_filter_time_customize_value", "", mActivity);
                                if (!TextUtils.isEmpty(value)) {
                                    int index = value.indexOf("_");
                                    startTime = Long.parseLong(value.substring(0, index));
                                    endTime = Long.parseLong(value.substring(index + 1, value.length()));
                                }
                                break;
                            case NPConstants.FILTER_TIME_LAST_MONTH_30: // 30days
                                calendar.add(Calendar.DATE, -30);
                                startTime = DateUtils.getFranceTimeMillis(calendar.get(Calendar.DAY_OF_MONTH), calendar.get(Calendar.MONTH),
                                        calendar.get(Calendar.YEAR), 0, 0, true);

                                break;
                            default:
                                startTime = 0;
                                endTime = 0;
                                break;
                        }
                    }
                }


                ArrayList<CarteLocal> mediaList = db.getAllPublicationsOnMapFilter(Double.parseDouble(sw_Lat), Double.parseDouble(ne_Lat), Double
                        .parseDouble(sw_Lng), Double.parseDouble(ne_Lng), isRequestLocation, isRequestListLocationIDs, filter, grID, userID, "", isFilterOn ? search : "", startTime, endTime);

                if (mediaList != null && mediaList.size() > 0) {
                    // The bucket is computed once per load, so every marker from this load gets
                    // the same size.
                    float zoomLevel = getZoomLevel(true);
                    for (CarteLocal media : mediaList) {
                        Publications mediaObject = DataParseUtils.parsePublicationOnMap(media);
                        if (mediaObject != null) {
                            // A new post is cached and published with an 80 ms pause before the
                            // next. A known post is republished, with a 60 ms pause, only when its
                            // bucket changed, which rescales the existing marker.
                            if (!hasPublication(mediaObject.getPostId())) {
                                mediaObject.setZoomlevel(zoomLevel);
                                synchronized (mediaMapList) {
                                    mediaMapList.put(mediaObject.getPostId(), mediaObject);
                                }
                                publishProgress(mediaObject.getPostId());
                                try {
                                    Thread.sleep(80);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                // just change marker zoom level
                                Publications medias = getPublication(mediaObject.getPostId());
                                if (medias.getZoomlevel() != zoomLevel) {
                                    medias.setZoomlevel(zoomLevel);
                                    publishProgress(medias.getPostId());
                                    try {
                                        Thread.sleep(60);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                Logger.e(TAG, "", e);
            }
        }
    }

    /**
     * Redraws the radius circle around the user with the current radius, and two labels at its
     * south and north edges. Example: a radius of 2500 gives " 2.0 km", because the long division
     * gives 2 before the floor; 800 gives " 800.0 m".
     */
    private void drawCircleOnMap() {
        long radius = Utils.getRadius(map);
        if (mCircle != null) {
            mCircle.remove();
            mCircle = null;
        }
        CircleOptions options = new CircleOptions().center(new LatLng(userLat, userLon));
        options.radius(radius).strokeWidth(3).strokeColor(Color.WHITE).fillColor(Color.TRANSPARENT);
        mCircle = map.addCircle(options);

        String text = " " + (radius > 1000 ? Math.floor(radius / 1000) + " km" : Math.floor(radius) + " m");
        Bitmap bitmap = Utils.makeBitmap(text, mActivity);
        if (mRadiusTop != null) {
            mRadiusTop.remove();
            mRadiusTop = null;
        }
        if (mRadiusBottom != null) {
            mRadiusBottom.remove();
            mRadiusBottom = null;
        }
        mRadiusBottom = map.addMarker(new MarkerOptions().position(Utils.destinationPoint(180, radius, userLat, userLon)).draggable(true).
                icon(BitmapDescriptorFactory.fromBitmap(bitmap)));

        mRadiusTop = map.addMarker(new MarkerOptions().position(Utils.destinationPoint(0, radius, userLat, userLon)).draggable(true).
                icon(BitmapDescriptorFactory.fromBitmap(bitmap)));

        // The scale bar view is created once and only refreshed afterwards.
        if (scaleBarView == null) {
            scaleBarView = new ScaleBarView(mActivity, radius, map);
            ll_scale_bar.addView(scaleBarView);
        } else {
            scaleBarView.refresh(radius, map);
        }
    }

    /**
     * Loads the group's shapes for the bounds saved by loadMapData. New shapes are drawn, and
     * titled shapes whose bucket changed get their title marker rebuilt. It holds isLoading like
     * GetMediaLocal.
     */
    private class GetShapeInBackground extends AsyncTask<Void, Integer, Void> {

        public GetShapeInBackground() {
        }

        @Override
        protected void onPreExecute() {
            isLoading = true;
        }

        @Override
        protected Void doInBackground(Void... params) {
            if (isAdded()) {
                getWebserviceDetails();
            }
            return null;
        }

        @Override
        protected void onCancelled() {
            isLoading = false;
            progressBar.setVisibility(View.GONE);
        }

        @Override
        protected void onPostExecute(Void result) {
            if (!isAdded()) {
                return;
            }
            progressBar.setVisibility(View.GONE);
            isLoading = false;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
            // A shape emptied from the cache by a newer load of the map is not drawn.
            if (!isAdded() || isCancelled() || getShape(progress[0]) == null) {
                return;
            }
            // isAddedNew false means the shape's geometry is already on the map: only its old
            // title marker is removed and redrawn.
            boolean isAddedNew = true;
            // progress[0] is a shape id that was put into shapes just before publishProgress. The
            // entry is read back here on the UI thread, where the check above has found it.
            int id = getShape(progress[0]).getId();
            if (shapeMarkerList.containsKey("" + id)) {
                Marker marker = shapeMarkerList.get("" + id);
                if (marker != null) {
                    marker.remove();
                    shapeMarkerList.remove("" + id);
                    isAddedNew = false;
                }
            }
            drawShape(getShape(progress[0]), isAddedNew);
        }

        public void getWebserviceDetails() {
            try {
                if (!isAdded()) {
                    return;
                }
                boolean isRequestLocation = false, isRequestListLocationIDs = false;
                // The query filters by the bounds and the group id and does not use the
                // publication filters.
                ArrayList<Shape> shapeList = ShapeDB.getInstance().getAllShapeOnMapFilter(Double.parseDouble(sw_Lat), Double.parseDouble(sw_Lng),
                        Double.parseDouble(ne_Lat), Double.parseDouble(ne_Lng), isRequestLocation, isRequestListLocationIDs, "" + groupID, null, null);
                if (shapeList != null && shapeList.size() > 0) {
                    float zoomLevel = getZoomLevel(true);
                    for (Shape shape : shapeList) {
                        if (shape != null) {
                            // Whether a shape is new is decided by shapes. A shape without a title
                            // never gets a marker, so it is only drawn when it is new.
                            if (getShape(shape.getId()) == null) {
                                shape.zoomLevel = zoomLevel;
                                synchronized (shapes) {
                                    shapes.put(shape.getId(), shape);
                                }
                                publishProgress(shape.getId());
                                try {
                                    Thread.sleep(50);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                // just change marker zoom level
                                Shape mShape = getShape(shape.getId());
                                if (mShape.zoomLevel != zoomLevel && !TextUtils.isEmpty(mShape.getTitle())) {
                                    mShape.zoomLevel = zoomLevel;
                                    publishProgress(mShape.getId());
                                    try {
                                        Thread.sleep(50);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                Logger.e(TAG, "", e);
            }
        }
    }

    /**
     * With isAdd, it draws the geometry for polygon, circle, rectangle or polyline, and an unknown
     * type draws nothing. Every call for a titled shape adds a title marker at the shape's centre
     * and stores it in shapeMarkerList. Its text size is one step smaller than the publication
     * legend for the same bucket.
     */
    private void drawShape(Shape shape, boolean isAdd) {
        if (shape != null && map != null) {
            try {
                if (isAdd) {
                    // Prefixing the colour's hex with an alpha byte makes the fill partly
                    // transparent, while the stroke uses the plain colour.
                    String color = "#73" + shape.getColor();
                    Log.d(TAG, "drawShape  color = " + color + " type = " + shape.getType());

                    if (shape.getType().equalsIgnoreCase(Shape.TYPE_POLYGON)) {
                        PolygonOptions optionsPolygon = new PolygonOptions();
                        for (MapPoint point : ((PolygonShape) shape).getPaths()) {
                            optionsPolygon.add(new LatLng(point.getLat(), point.getLng()));
                        }
                        optionsPolygon.fillColor(Color.parseColor(color));
                        optionsPolygon.strokeColor(Color.parseColor("#" + shape.getColor()));
                        optionsPolygon.strokeWidth(2);
                        map.addPolygon(optionsPolygon);
                    } else if (shape.getType().equalsIgnoreCase(Shape.TYPE_CIRCLE)) {
                        CircleOptions optionsCircle = new CircleOptions();
                        optionsCircle.center(new LatLng(((CircleShape) shape).getCenter().getLat(), ((CircleShape) shape).getCenter().getLng()));

                        optionsCircle.radius(((CircleShape) shape).getRadius());
                        optionsCircle.fillColor(Color.parseColor(color));
                        optionsCircle.strokeColor(Color.parseColor("#" + shape.getColor()));
                        optionsCircle.strokeWidth(2);

                        map.addCircle(optionsCircle);
                    } else if (shape.getType().equalsIgnoreCase(Shape.TYPE_RECTANGLE)) {
                        PolygonOptions polygonOptions = new PolygonOptions();

                        for (MapPoint point : ((RectangleShape) shape).getBounds()) {
                            polygonOptions.add(new LatLng(point.getLat(), point.getLng()));
                        }
                        polygonOptions.fillColor(Color.parseColor(color));
                        polygonOptions.strokeColor(Color.parseColor("#" + shape.getColor()));
                        polygonOptions.strokeWidth(2);
                        map.addPolygon(polygonOptions);
                    } else if (shape.getType().equalsIgnoreCase(Shape.TYPE_POLYLINE)) {
                        PolylineOptions polylineOptions = new PolylineOptions();
                        polylineOptions.color(Color.parseColor("#" + shape.getColor()));
                        polylineOptions.width(3);

                        for (MapPoint point : ((PolylineShape) shape).getPaths()) {
                            polylineOptions.add(new LatLng(point.getLat(), point.getLng()));
                        }
                        map.addPolyline(polylineOptions);
                    }
                }

                if (!TextUtils.isEmpty(shape.getTitle())) {
                    LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    final View markerView = inflater.inflate(R.layout.shape_legend_layout, null);
                    final TextView tv_legend = (TextView) markerView.findViewById(R.id.tv_legend);
                    final ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams
                            .WRAP_CONTENT);
                    int mapLevel = (int) getZoomLevel(true);
                    switch (mapLevel) {
                        case 12:
                            tv_legend.setTextSize(6);
                            break;
                        case 14:
                            tv_legend.setTextSize(7);
                            break;
                        case 16:
                            tv_legend.setTextSize(8);
                            break;
                        case 18:
                            tv_legend.setTextSize(9);
                            break;
                        case 20:
                            tv_legend.setTextSize(10);
                            break;
                        default:
                            tv_legend.setTextSize(6);
                            break;
                    }
                    tv_legend.setText(shape.getTitle());
                    String snippet = SHAPE_MARKER + "|" + shape.getId();
                    MarkerOptions markerOpt = new MarkerOptions().position(new LatLng(shape.getLatCenter(), shape.getLngCenter())).snippet(snippet).icon
                            (BitmapDescriptorFactory.fromBitmap(createDrawableFromView(mActivity, markerView, params)));
                    Marker marker = map.addMarker(markerOpt);
                    shapeMarkerList.put("" + shape.getId(), marker);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Applies a map mode chosen in the dialog or by the zoom buttons. Base modes remove the tile
     * layers and set the Google type, which is saved in GOOGLE_MAP_TYPE. The IGN and PARCELLES
     * modes hide Google's own tiles and add their own base layer below the markers.
     */
    private void setupMapType(int mapMode) {
        int markerType = PreferenceUtils.getInt("MAP_TYPE", -1, mActivity);
        // VALIDATE is not a real mode: it only re-runs setUpLayer and then writes the previous
        // MAP_TYPE back, so the stored choice is unchanged.
        PreferenceUtils.saveInt("MAP_TYPE", mapMode, mActivity);
        switch (mapMode) {
            case MapTypeDialog.VALIDATE: // auto
                setUpLayer();
                PreferenceUtils.saveInt("MAP_TYPE", markerType, mActivity);
                break;
            case MapTypeDialog.PLAN: // google map
                if (map != null) {
                    if (tiling) {
                        mTileOverlay.remove();
                        mTileOverlay.clearTileCache();
                        tiling = false;
                    }
                    if (tilingParc) {
                        mTileOverlayParc.remove();
                        mTileOverlayParc.clearTileCache();
                        tilingParc = false;
                    }
                    setUpLayer();
                    PreferenceUtils.saveInt("GOOGLE_MAP_TYPE", GoogleMap.MAP_TYPE_NORMAL, mActivity);
                    map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                }
                break;
            case MapTypeDialog.SATELLITE: // satellite
                if (map != null) {
                    if (tiling) {
                        mTileOverlay.remove();
                        mTileOverlay.clearTileCache();
                        tiling = false;
                    }
                    if (tilingParc) {
                        mTileOverlayParc.remove();
                        mTileOverlayParc.clearTileCache();
                        tilingParc = false;
                    }
                    setUpLayer();
                    PreferenceUtils.saveInt("GOOGLE_MAP_TYPE", GoogleMap.MAP_TYPE_SATELLITE, mActivity);
                    map.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                }
                break;
            case MapTypeDialog.HYBRIDE: // hybrid
                if (map != null) {
                    if (tiling) {
                        mTileOverlay.remove();
                        mTileOverlay.clearTileCache();
                        tiling = false;
                    }
                    if (tilingParc) {
                        mTileOverlayParc.remove();
                        mTileOverlayParc.clearTileCache();
                        tilingParc = false;
                    }
                    setUpLayer();
                    PreferenceUtils.saveInt("GOOGLE_MAP_TYPE", GoogleMap.MAP_TYPE_HYBRID, mActivity);
                    map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                }
                break;
            case MapTypeDialog.RELIEF: // terrain
                if (map != null) {
                    if (tiling) {
                        mTileOverlay.remove();
                        mTileOverlay.clearTileCache();
                        tiling = false;
                    }
                    if (tilingParc) {
                        mTileOverlayParc.remove();
                        mTileOverlayParc.clearTileCache();
                        tilingParc = false;
                    }
                    setUpLayer();
                    PreferenceUtils.saveInt("GOOGLE_MAP_TYPE", GoogleMap.MAP_TYPE_TERRAIN, mActivity);
                    map.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
                }
                break;
            case MapTypeDialog.IGN: // naturapass
                if (map != null) {
                    if (tiling) {
                        mTileOverlay.remove();
                        mTileOverlay.clearTileCache();
                        tiling = false;
                    }
                    if (tilingParc) {
                        mTileOverlayParc.remove();
                        mTileOverlayParc.clearTileCache();
                        tilingParc = false;
                    }
                    setUpLayer();
                    map.setMapType(GoogleMap.MAP_TYPE_NONE); // avoid google render map tile
                    mTileOverlay = map.addTileOverlay(new TileOverlayOptions().tileProvider(new CacheTileProviderFactory("geo", mActivity)));
                    mTileOverlay.setZIndex(-1);
                    tiling = true;
                }
                break;
            case MapTypeDialog.PARCELLES: //parcelle
                // The parcel base layer also drops the "pc" overlay and does not call setUpLayer,
                // so the two are not shown together.
                if (map != null) {
                    if (tiling) {
                        mTileOverlay.remove();
                        mTileOverlay.clearTileCache();
                        tiling = false;
                    }
                    if (parceling) {
                        mTileOverlayPC.remove();
                        mTileOverlayPC.clearTileCache();
                        parceling = false;
                    }
                    if (tilingParc) {
                        mTileOverlayParc.remove();
                        mTileOverlayParc.clearTileCache();
                        tilingParc = false;
                    }
                    map.setMapType(GoogleMap.MAP_TYPE_NONE); // avoid google render map tile
                    mTileOverlayParc = map.addTileOverlay(new TileOverlayOptions().tileProvider(new CacheTileProviderFactory("parc", mActivity)));
                    mTileOverlayParc.setZIndex(-1);
                    tilingParc = true;
                }
                break;
            default:
                break;
        }
        // The parcel switch is always persisted, not whether the "pc" overlay shows at this zoom
        // or type, so initMapView restores it on the next start.
        PreferenceUtils.saveBoolean("MAP_PARACELING", MapTypeDialog.switchParcOn, mActivity);
    }

    /**
     * Shows the "pc" overlay only while the parcel switch is on and zoomLevelCompass is above 14,
     * and no parcel overlay or "parc" base layer is already active. Example: at zoom 15 with the
     * switch on it is added, and at zoom 14 it is removed.
     */
    private void setUpLayer() {
        if (MapTypeDialog.switchParcOn && !(zoomLevelCompass <= 14)) {
            if (MapTypeDialog.switchParcOn && !parceling && !tilingParc) {
                mTileOverlayPC = map.addTileOverlay(new TileOverlayOptions().tileProvider(new CacheTileProviderFactory("pc", mActivity)));
                parceling = true;
            }
        } else {
            if (parceling) {
                mTileOverlayPC.remove();
                mTileOverlayPC.clearTileCache();
                parceling = false;
            }
        }
    }

    /**
     * Opens the map-type dialog with the current parcel switch and stored mode, and passes the
     * choice on to setupMapType.
     */
    private void showMapType() {
        MapTypeDialog mapTypeDialog;
        try {
            mapTypeDialog = new MapTypeDialog(mActivity, new MapTypeDialog.MapTypeListener() {
                @Override
                public void onSelected(int type) {
                    setupMapType(type);
                }
            }, NPConstants.FROM_GROUP_MAP, MapTypeDialog.switchParcOn, PreferenceUtils.getInt("MAP_TYPE", -1, mActivity));
            mapTypeDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Geocodes the search text off the UI thread with up to three results and moves the camera to
     * the first. An error or an empty result shows "location not found". A successful move
     * schedules the debounced reload with the progress bar.
     */
    private class GeocoderTask extends AsyncTask<String, Void, List<Address>> {
        @Override
        protected List<Address> doInBackground(String... locationName) {
            List<Address> addresses = null;
            Geocoder geocoder = new Geocoder(getActivity());
            try {
                addresses = geocoder.getFromLocationName(locationName[0], 3);
            } catch (IOException e) {
                e.printStackTrace();
            }
            return addresses;
        }

        @Override
        protected void onPostExecute(List<Address> addresses) {
            if (addresses == null || addresses.size() == 0) {
                Toast.makeText(mActivity, R.string.location_not_found, Toast.LENGTH_SHORT).show();
            } else {
                Address address = addresses.get(0);
                latLng = new LatLng(address.getLatitude(), address.getLongitude());
                map.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, zoomLevel));
                long radius = Utils.getRadius(map);
                if (radius < 200000) {
                    isNeedLoadingIndicator = true;
                    if (mHandler != null) {
                        mHandler.removeCallbacks(mUpDateMediaTimerTask);
                    }
                    mHandler = new Handler();
                    mHandler.postDelayed(mUpDateMediaTimerTask, DELAY_UPDATE);
                }
            }
        }
    }

    /**
     * Position from the latest location fix. The geolocation task copies it into userLat/userLon
     * before posting.
     */
    private double changedLat;
    private double changedLon;

    /**
     * Posts the user's position to the server. It first looks up the elevation for the position,
     * then sends latitude, longitude, altitude and city name as "geolocation". It posts only when
     * the location changed or when no post has happened yet.
     */
    private class UpdateUserGeoLocationDoInBackround extends AsyncTask<Void, Void, Void> {
        private String height;

        public UpdateUserGeoLocationDoInBackround() {
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                if (isLocationChanged) {
                    Log.d(TAG, "UpdateUserGeoLocationDoInBackround >> isLocationChanged " + userLat + ", " + userLon + ", " + changedLat + ", " + changedLon);
                    userLat = changedLat;
                    userLon = changedLon;
                    getWebserviceDetails();
                } else if (isFirstTime) {
                    Log.d(TAG, "UpdateUserGeoLocationDoInBackround >> isFirstTime ");
                    getWebserviceDetails();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            runPostExecute();
        }

        public void runPostExecute() {

        }

        public void getWebserviceDetails() {
            try {
                if (!isAdded()) {
                    return;
                }
                // Keeps the last elevation found in the results. If none is found, height stays
                // null, and put with null leaves "altitude" out of the JSON.
                String url1 = "https://maps.googleapis.com/maps/api/elevation/json?locations=" + Double.toString(userLat) + "," + Double.toString(userLon);
                WebResponse response = BaseWebService.getInstance().getOtherServer(url1);
                if (response.code == 200) {
                    JSONObject obj = new JSONObject(response.content);
                    if (obj.has("status") && obj.getString("status").equals("OK")) {
                        JSONArray results_array = obj.getJSONArray("results");
                        for (int i = 0; i < results_array.length(); i++) {
                            if (results_array.getJSONObject(i).has("elevation")) {
                                this.height = results_array.getJSONObject(i).getString("elevation");
                            }
                        }
                    }
                } else if (response.code == 1000) {
                    showToast(response.content);
                }

                // update user geolocation
                String url = getString(R.string.postUserGeolocationAction_url);

                JSONObject jsonObject = new JSONObject();
                JSONObject jsonObjectPos = new JSONObject();

                jsonObjectPos.put("latitude", Double.toString(userLat));
                jsonObjectPos.put("longitude", Double.toString(userLon));
                jsonObjectPos.put("altitude", height);
                jsonObjectPos.put("address", CommonMethods.getCityName(mActivity, userLat, userLon));

                jsonObject.put("geolocation", jsonObjectPos);
                BaseWebService.getInstance().post(url, jsonObject.toString());
                // Clearing both flags after the post means the next post needs a new fix that is
                // at least 15 m away.
                isFirstTime = false;
                isLocationChanged = false;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Debounce delay in milliseconds between the last camera or touch event and the reload.
     */
    public static final long DELAY_UPDATE = 2000;
    public static final long FASTEST_INTERVAL = 1000;
    private static final long UPDATE_INTERVAL = 5000;

    /**
     * Reuses the activity's socket when it has one. Otherwise it opens its own connection and
     * marks it to be disconnected in destroySocketIO. Then it listens for group permission
     * changes.
     */
    public void initSocketIO() {
        mSocket = mActivity.getSocketIO();
        if (mSocket == null) {
            try {
                mSocket = IO.socket(BaseWebService.getBaseChatUrl());
                isNeedToReleaseSocket = true;
                mSocket.connect();
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }
        }
        if (mSocket == null) {
            return;
        }
        mSocket.on("npevent-group:change-allow", onGroupChangedEvent);
    }

    /**
     * Disconnects only a socket this fragment opened itself, and removes the listener in either
     * case.
     */
    public void destroySocketIO() {
        if (mSocket == null) {
            return;
        }
        if (isNeedToReleaseSocket) {
            mSocket.disconnect();
        }
        mSocket.off("npevent-group:change-allow", onGroupChangedEvent);
    }

    private Socket mSocket;
    private boolean isNeedToReleaseSocket = false;

    /**
     * Runs on the socket's thread. For this group and a non-admin user, it copies the new add and
     * show permissions into groupObject and redraws the group header on the UI thread. A payload
     * that is not a JSONObject or lacks a field is ignored.
     */
    private Emitter.Listener onGroupChangedEvent = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            try {
                Object obj = args[0];
                Log.i("npevent-group:change ", obj.toString());
                if (obj instanceof JSONObject) {
                    JSONObject object = (JSONObject) obj;
                    int groupId = object.getInt("id");
                    int allowAdd = object.getInt("allow_add");
                    int allowShowChat = object.getInt("allow_show_chat");
                    int allowShow = object.getInt("allow_show");
                    int isAddChat = object.getInt("allow_add_chat");

                    if (groupId == groupID && isAdmin == false) {
                        groupObject.setAllowAdd(allowAdd);
                        groupObject.setAllowAddChat(isAddChat);
                        groupObject.setAllowshow(allowShow);
                        groupObject.setAllowshowChat(allowShowChat);

                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                handleInsideGroupHeaderBar(rootView);
                            }
                        });
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

}
