/*
 * Shows one lounge's geolocated publications and drawn shapes on a Google map, reading both from
 * local databases for the visible area only. When the camera stops or the user swipes,
 * mUpDateMediaTimerTask is scheduled 2 s later and calls loadMapData. loadMapData saves the
 * visible bounds and starts GetMediaLocal, which hands post ids to the UI thread to become bitmap
 * markers and then starts GetShapeInBackground to draw shapes and their legends. mediaMapList and
 * shapes are filled on worker threads and guarded by their own monitors, while the marker maps are
 * touched only on the UI thread. Alongside this, the fragment uploads the user's position, can
 * rotate the camera with the compass sensor, applies the saved filter to queries, and reacts to a
 * socket event that changes publishing rights.
 */
package fr.elnobex.naturapass.fragments.chasses;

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
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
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

public class ChasseMapFragment extends BaseFragment implements View.OnClickListener, SensorEventListener, OnMapReadyCallback {

    /**
     * Debounce delay in milliseconds between a camera stop or swipe and the reload it schedules.
     * Each new trigger removes the pending run before posting again, so two camera stops 1.5 s
     * apart give one load, 2 s after the second stop.
     */
    public static final long DELAY_UPDATE = 2000L;
    public static final long FASTEST_INTERVAL = 1000L;
    private static final long UPDATE_INTERVAL = 1000 * 5;
    /**
     * Fragment tag used by readyToGo when it shows the Play services error dialog.
     */
    protected final String TAG_ERROR_DIALOG_FRAGMENT = "errorDialog";
    /**
     * Prefix of the snippet on shape legend markers. The marker click listener splits a snippet on
     * "|" and compares its first part with this value to tell shape legends from publication
     * markers.
     */
    private final String SHAPE_MARKER = "shape";
    /**
     * Publications currently known to the map, keyed by post id. GetMediaLocal writes it on a
     * worker thread and the UI thread reads it, so every access here synchronizes on the map
     * itself.
     */
    private HashMap<String, Publications> mediaMapList = new HashMap<String, Publications>();
    /**
     * Filter-triggered load kept so that a later filter change can cancel it before starting a new
     * one.
     */
    private GetMediaLocal getMediaLocalTask;
    private ImageView btn_refresh;
    private ImageView carte_ic_meteo;
    private ImageView iv_carte_ic_vent;
    private TextView tvfilter_detail;
    private TextView tvfilter_text_status;
    private View filter_status;
    private RelativeLayout bg_alpha;
    private View rootView;
    private TouchableWrapper mTouchView;
    private DisplayImageOptions options;
    private DisplayImageOptions markerEmpty;
    private ImageView ivMyLocation;
    /**
     * Latest fix from the map's location listener, copied into userLat/userLon both there and by
     * the geolocation upload task.
     */
    private double changedLat;
    private double changedLon;
    /**
     * Set by TouchableWrapper while a finger is down or dragging. mUpDateMediaTimerTask skips
     * loading while either flag is true.
     */
    private boolean mMapIsTouched = false;
    private boolean mMapIsMoving = false;
    private LinearLayout ll_scale_bar;
    private ProgressBar progressBar;
    /**
     * True while GetMediaLocal or GetShapeInBackground runs. The timer task starts no new load
     * while it is set, so overlapping triggers are dropped, not queued.
     */
    private boolean isLoading = false;
    /**
     * Forces the next camera idle to reload even when the zoom is unchanged. It is set by moves
     * that keep the zoom, such as recentring or jumping to a favourite address, and the timer task
     * clears it.
     */
    private boolean isForceLoadData = true;
    /**
     * Together with isLocationChanged, gates the upload task: a post happens once at start, then
     * after each new fix. Both flags are cleared only after the post succeeds.
     */
    private boolean isFirstTime = true;
    private boolean isLocationChanged = false;

    private PublicationDB db;

    /**
     * Two draggable markers carrying the radius label, placed north and south of the user on
     * mCircle's edge. They are held so each redraw can remove the previous pair.
     */
    private Marker mRadiusTop;
    private Marker mRadiusBottom;
    private Circle mCircle;
    /**
     * Tile overlays for the "geo", "pc" and "parc" tile providers. The flags tiling, parceling and
     * tilingParc record which of them are on the map, and code removes an overlay only when its
     * flag is set.
     */
    private TileOverlay mTileOverlay;
    private TileOverlay mTileOverlayPC;
    private TileOverlay mTileOverlayParc;

    private GoogleMap map;
    private Socket mSocket;
    private InputMethodManager imm;
    /**
     * Visible bounds, saved as strings by loadMapData and parsed again by both background tasks.
     * This way the shape query covers the same area as the publication load that started it.
     */
    private String sw_Lat, sw_Lng, ne_Lat, ne_Lng;
    private ImageView hybrid_map_button;
    /**
     * Centre of the radius circle, target of camera moves in the follow and compass modes, and the
     * position that is uploaded. It stays 0,0 until a location fix or a located recentre sets it.
     */
    private double userLat, userLon;
    private FloatingActionButton fabButtonSearch;
    private FloatingActionButton fabButtonPrinter;
    private FloatingActionButton fabButtonType;
    private FloatingActionButton fabButtonFavorite;
    private FloatingActionButton fabButtonMeteo;
    private FloatingActionButton fabButtonVent;
    private FloatingActionButton fabButtonCamera;
    private SwitchButton filter_enabled;
    private FloatingActionMenu fabMenu;
    private FloatingActionButton fabMenuButton;

    private FloatingActionButton fabActionGroup;
    private FloatingActionButton fabActionAgenda;
    private FloatingActionButton fabActionAmis;
    private FloatingActionButton fabActionDiscussion;
    private FloatingActionButton fabActionFavoritePlace;
    private FloatingActionMenu fabMenuMain;
    private android.support.design.widget.FloatingActionButton fabActionPublication;

    private String TAG = ChasseMapFragment.class.getName();
    /**
     * Initial camera centre chosen by setupMyLocation. multipleMarker also uses its latitude to
     * size the longitude tolerance.
     */
    private double currentlatitude, currentlongitude;
    /**
     * Touch start point and travel, measured by TouchableWrapper between finger down and finger
     * up.
     */
    private float deltaX = 0, deltaY = 0;
    private float startX, startY;
    /**
     * Handler holding the pending mUpDateMediaTimerTask. Callbacks are removed from the old
     * handler before a new one is created, so at most one reload stays pending.
     */
    private Handler mHandler = null;
    /**
     * Magnetic declination at the last fix. onSensorChanged adds it to the sensor azimuth so the
     * compass bearing is measured from true north.
     */
    private float mDeclination;
    private boolean isAdmin = false;
    /**
     * When false, GetMediaLocal loads without showing progressBar. TouchableWrapper sets it false
     * for medium swipes, and a geocoded search sets it back to true.
     */
    private boolean isNeedLoadingIndicator = true;
    LatLng latLng;
    private ImageView btn_zoom_in;
    private ImageView btn_zoom_out;

    private ImageView btn_search_address;
    private ImageView btn_favorite_address;
    private ImageView carte_ic_type_contenu;
    private String currentUserId = "";
    /**
     * zoomLevel is the camera zoom seen at the last idle. zoomLevelCompass follows it but the zoom
     * buttons change it at once, so compass updates and setUpLayer use the target zoom before the
     * animation ends.
     */
    private float zoomLevel = 18;
    private float zoomLevelCompass = 18;
    private SensorManager mSensorManager;
    /**
     * Cycled by the recentre button: normal, then my location once a position is found, then
     * compass, then back to normal. A drag of 30 px or more in either follow mode also returns to
     * normal.
     */
    private int viewMode = NPConstants.MAP_MODE_NORMAL;// 0: default, 1: my location, 2: compass
    private float[] mRotationMatrix = new float[16];
    /**
     * Publication markers keyed by post id, used on the UI thread only. generateMarkerOnMap
     * updates an existing entry's icon instead of adding a second marker for the same post.
     */
    private HashMap<String, Marker> markerList = new HashMap<String, Marker>();

    // map_shape
    private HashMap<Integer, Shape> shapes = new HashMap<Integer, Shape>();
    /**
     * Legend markers of shapes, keyed by the shape id written as a string. GetShapeInBackground
     * uses it to tell whether a shape is already on the map.
     */
    private HashMap<String, Marker> shapeMarkerList = new HashMap<String, Marker>();


    /**
     * Whether publication legends are drawn. It is true when the radius from Utils.getRadius is
     * 550 or less, and setUpMapMarker reads it when it builds each marker.
     */
    private boolean isShowLegend = true;

    private String search;
    /**
     * Active filter parts read by checkFilterStatus. filterCount counts category, time and
     * keyword, and chooses between the singular and plural status text.
     */
    private boolean isFilterQuoi;
    private boolean isFilterQuand;
    private int filterCount = 0;
    /**
     * Absorbs the first change callback of filter_enabled; updateFilterStatus explains when it is
     * cleared.
     */
    private boolean isFirstLoadButton = true;
    /**
     * Prevents a second filter dialog from opening while one is showing; the dismiss listener
     * clears it.
     */
    private boolean isShowDialogFragment = false;
    /**
     * Flags for the three tile overlays above; parceling starts from the MAP_PARACELING preference
     * in initMapView.
     */
    private boolean tiling = false;
    private boolean parceling = false;
    private boolean tilingParc = false;


    private ScaleBarView scaleBarView;

    /**
     * Debounced reload. It loads only when no touch or drag is under way, the fragment is attached
     * and no load is running; otherwise that trigger is dropped until the next camera stop or
     * swipe. It passes false to loadMapData, so drawn markers stay and only new or resized ones
     * are published.
     */
    private Runnable mUpDateMediaTimerTask = new Runnable() {
        @Override
        public void run() {
            if (!mMapIsMoving && !mMapIsTouched && isAdded() && !isLoading) {
                // Clearing the flag here means a forced reload happens once; later idles at the
                // same zoom no longer reload.
                if (isForceLoadData) {
                    isForceLoadData = false;
                }
                loadMapData(false);
            }
        }
    };

    public ChasseMapFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Removes a map fragment left from an earlier view before the layout is inflated again.
        SupportMapFragment f = ((SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.groupMapFragment));
        if (f != null) {
            mActivity.getSupportFragmentManager().beginTransaction().remove(f).commit();
        }

        db = PublicationDB.getInstance();
        // The sensor manager is kept for the compass mode; registerSensor and unregisterSensor use
        // it.
        mSensorManager = (SensorManager) mActivity.getSystemService(Context.SENSOR_SERVICE);

        rootView = inflater.inflate(R.layout.chasse_carte_fragment, container, false);

        ll_scale_bar = (LinearLayout) rootView.findViewById(R.id.ll_scale_bar);

        progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
        hybrid_map_button = (ImageView) rootView.findViewById(R.id.hybrid_map_button);
        ivMyLocation = (ImageView) rootView.findViewById(R.id.carte_ic_ressentrer);

        btn_refresh = (ImageView) rootView.findViewById(R.id.btn_refresh);
        btn_favorite_address = (ImageView) rootView.findViewById(R.id.btn_favorite_address);
        iv_carte_ic_vent = (ImageView) rootView.findViewById(R.id.carte_ic_vent);
        carte_ic_meteo = (ImageView) rootView.findViewById(R.id.carte_ic_meteo);
        btn_zoom_in = (ImageView) rootView.findViewById(R.id.btn_zoom_in);
        btn_zoom_out = (ImageView) rootView.findViewById(R.id.btn_zoom_out);

        imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

        btn_search_address = (ImageView) rootView.findViewById(R.id.btn_search_address);
        carte_ic_type_contenu = (ImageView) rootView.findViewById(R.id.carte_ic_type_contenu);

        // Map filter
        filter_enabled = (SwitchButton) rootView.findViewById(R.id.filter_enabled_agenda);
        tvfilter_detail = (TextView) rootView.findViewById(R.id.filter_detail);
        tvfilter_text_status = (TextView) rootView.findViewById(R.id.filter_text_status);
        filter_status = rootView.findViewById(R.id.filter_status);
        bg_alpha = (RelativeLayout) rootView.findViewById(R.id.bg_alpha);

        fabMenuButton = (FloatingActionButton) rootView.findViewById(R.id.menu_button);

        fabButtonSearch = (FloatingActionButton) rootView.findViewById(R.id.action_search);
        fabButtonPrinter = (FloatingActionButton) rootView.findViewById(R.id.action_print);
        fabButtonType = (FloatingActionButton) rootView.findViewById(R.id.action_map_type);
        fabButtonFavorite = (FloatingActionButton) rootView.findViewById(R.id.action_favorite);
        fabButtonMeteo = (FloatingActionButton) rootView.findViewById(R.id.action_meteo);
        fabButtonVent = (FloatingActionButton) rootView.findViewById(R.id.action_vent);
        fabButtonCamera = (FloatingActionButton) rootView.findViewById(R.id.action_camera);

        fabMenu = (FloatingActionMenu) rootView.findViewById(R.id.menu_float);

        // The secondary menu starts hidden behind fabMenuButton. The toggle listener restores that
        // state whenever the menu closes, including a close caused by an outside touch.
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
        fabMenuButton.setImageResource(R.drawable.map_ic_menu_agenda);
        fabMenu.setMenuButtonColorNormal(ContextCompat.getColor(mActivity, R.color.chasse_actionbar));
        fabMenu.setMenuButtonColorPressed(ContextCompat.getColor(mActivity, R.color.chasse_actionbar));

        fabButtonSearch.setOnClickListener(this);
        fabButtonType.setOnClickListener(this);
        fabButtonFavorite.setOnClickListener(this);
        fabButtonMeteo.setOnClickListener(this);
        fabButtonVent.setOnClickListener(this);

        // Switch button for the map filter
        filter_enabled.setVisibility(View.VISIBLE);
        // Turning the switch on opens the filter dialog. Turning it off saves the filter as
        // disabled and, only if a filter was active before, reloads with a reset so markers the
        // filter had hidden come back.
        filter_enabled.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Ignores the callback caused by the first programmatic setChecked, so restoring
                // the saved state neither opens the dialog nor reloads.
                if (!isFirstLoadButton) {
                    if (isChecked) {// turn on
                        showFilterDialogFragment();
                    } else {// turn off
                        boolean last_status = PreferenceUtils.getBoolean("agenda_filter_enable", false, mActivity);
                        PreferenceUtils.saveBoolean("agenda_filter_enable", false, mActivity);
                        isFilterOn = false;
                        updateFilterStatus(false);

                        if (last_status) { // filter was enabled before and is disabled now
                            // cancel(true) stops the previous task's progress updates from
                            // reaching the UI. The new task is created with reset, so it clears
                            // mediaMapList, shapes and the map before querying without the filter.
                            if (getMediaLocalTask != null)
                                getMediaLocalTask.cancel(true);
                            getMediaLocalTask = new GetMediaLocal(true);
                            getMediaLocalTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }
                    }
                } else {
                    isFirstLoadButton = false;
                }


            }
        });

        filter_status.setOnClickListener(this);

        // sub floating buttons of the main menu
        fabActionAmis = (FloatingActionButton) rootView.findViewById(R.id.action_amis);
        fabActionAgenda = (FloatingActionButton) rootView.findViewById(R.id.action_agenda);
        fabActionGroup = (FloatingActionButton) rootView.findViewById(R.id.action_groupe);
        fabActionDiscussion = (FloatingActionButton) rootView.findViewById(R.id.action_discussion);
        fabActionPublication = (android.support.design.widget.FloatingActionButton) rootView.findViewById(R.id.add_pub);
        fabActionFavoritePlace = (FloatingActionButton) rootView.findViewById(R.id.action_favorite_1);

        fabActionAmis.setOnClickListener(this);
        fabActionAgenda.setOnClickListener(this);
        fabActionGroup.setOnClickListener(this);
        fabActionDiscussion.setOnClickListener(this);
        fabActionPublication.setOnClickListener(this);
        fabActionFavoritePlace.setOnClickListener(this);

        fabMenuMain = (FloatingActionMenu) rootView.findViewById(R.id.menu_float_main);
        fabMenuMain.setMenuButtonColorNormal(ContextCompat.getColor(mActivity, R.color.chasse_actionbar));
        fabMenuMain.setMenuButtonColorPressed(ContextCompat.getColor(mActivity, R.color.chasse_actionbar));
        fabMenuMain.setOnMenuToggleListener(new FloatingActionMenu.OnMenuToggleListener() {
            @Override
            public void onMenuToggle(boolean opened) {
                fabMenuMain.setBackgroundColor(ContextCompat.getColor(mActivity, opened ? R.color.alpha_black_bg : android.R.color.transparent));
            }
        });
        // close the FloatingActionMenu when touching outside of it
        fabMenuMain.setClosedOnTouchOutside(true);
        fabMenuMain.setAnimated(true);

        // Options for marker pictos: cached in memory and on disk, decoded as RGB_565 and with no
        // placeholder images. A picto that fails to load leaves the default drawable already in
        // the marker.
        markerEmpty = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565).build();

        currentUserId = PreferenceManager.getUserId(mActivity);

        // The root view is wrapped so TouchableWrapper sees every touch before the map handles it.
        // This wrapper, not rootView, is what onCreateView returns.
        mTouchView = new TouchableWrapper(mActivity);

        mTouchView.addView(rootView);

        hybrid_map_button.setOnClickListener(this);
        btn_search_address.setOnClickListener(this);

        options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.avatar_circle).showImageForEmptyUri(R.drawable.avatar_circle)
                .showImageOnFail(R.drawable.avatar_circle).cacheInMemory(true).imageScaleType(ImageScaleType.EXACTLY).cacheOnDisk(true)
                .considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565).build();

        // Lounge data arrives through parseArguments' callback, and the map is requested only
        // inside it, so onMapReady and every load run with loungeID already set. Without arguments
        // the map is never requested.
        if (getArguments() != null) {
            isAdmin = getArguments().getBoolean("isAdmin");

            parseArguments(0, new GetObjectListener() {
                @Override
                public void onCompleted(String jsonString) {
                    if (jsonString != null)
                        parseObject(0, jsonString);
                    if (loungeObject != null) {
                        loungeID = loungeObject.getLoungeId();
                        // A subscriber access of 3 makes the user an admin here, replacing the
                        // isAdmin value read from the arguments.
                        isAdmin = loungeObject.getSubscriberAccess() == 3;

                        if (loungeObject.getAllowAdd() == 1 || isAdmin) {
                            fabActionPublication.setVisibility(View.GONE);
                        } else {
                            fabActionPublication.setVisibility(View.GONE);
                        }

                        // map filter
                        isFilterOn = PreferenceUtils.getBoolean("agenda_filter_enable", false, mActivity);
                        // Passing true rereads the filter preferences, recounts the active parts
                        // and sets the switch to match.
                        updateFilterStatus(isFilterOn);
                    }
                    getMapAsync();
                }

                @Override
                public void onFailed(String message) {

                }
            });
        }


        ivMyLocation.setOnClickListener(this);
        // The wind and weather dialogs use the camera centre. They need map to be set by
        // onMapReady before the buttons are pressed.
        iv_carte_ic_vent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                LatLng ll = map.getCameraPosition().target;
                VentDialog wind = new VentDialog(mActivity, ll.latitude, ll.longitude, NPConstants.FROM_CHASSE_MAP);
                wind.show();
            }
        });
        carte_ic_meteo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                LatLng ll = map.getCameraPosition().target;
                MeteoDialog weather = new MeteoDialog(mActivity, ll.latitude, ll.longitude, NPConstants.FROM_CHASSE_MAP);
                weather.show();
            }
        });
        btn_favorite_address.setOnClickListener(this);

        // Uses the parsed lounge's id when it is available and falls back to loungeID otherwise.
        if (loungeObject != null)
            handleInsideChasseHeaderBar(rootView, isAdmin, loungeObject.getLoungeId());
        else
            handleInsideChasseHeaderBar(rootView, isAdmin, loungeID);

        // Marks the map tab as the active one in the lounge header bar: active icon and action-bar
        // colour for the map, grey for the others.
        ic_chasse_mur.setImageResource(R.drawable.ic_chasse_mur_inactive);
        ic_chasse_map.setImageResource(R.drawable.ic_chasse_map_active);
        ic_chasse_chat.setImageResource(R.drawable.ic_chasse_chat_inactive);
        ic_chasse_member.setImageResource(R.drawable.ic_chasse_member_inactive);
        ic_chasse_info.setImageResource(R.drawable.ic_non_admin_info_inactive);
        ic_chasse_setting.setImageResource(R.drawable.ic_chasse_setting_inactive);

        tv_chasse_mur.setTextColor(ContextCompat.getColor(mActivity, R.color.grey));
        tv_chasse_map.setTextColor(ContextCompat.getColor(mActivity, R.color.chasse_actionbar));
        tv_chasse_chat.setTextColor(ContextCompat.getColor(mActivity, R.color.grey));
        tv_chasse_member.setTextColor(ContextCompat.getColor(mActivity, R.color.grey));
        tv_chasse_info.setTextColor(ContextCompat.getColor(mActivity, R.color.grey));
        tv_chasse_setting.setTextColor(ContextCompat.getColor(mActivity, R.color.grey));

        setupViews(rootView, true);

        overrideBoldFonts(fabMenuMain);

        btn_refresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                refreshData();
            }
        });

        // The socket listens for lounge permission changes for as long as this view exists;
        // onDestroyView releases it.
        initSocketIO();

        return mTouchView;
    }

    /**
     * Opens the filter dialog at most once at a time, seeded with the saved keyword. Applying a
     * filter saves the keyword and reloads with a reset.
     */
    private void showFilterDialogFragment() {
        if (!isShowDialogFragment) {
            isShowDialogFragment = true;
            search = PreferenceUtils.getString("agenda_filter_search_value", "", mActivity);
            FilterDialogFragment fd = new FilterDialogFragment(mActivity, new FilterDialogFragment.MapFilterListener() {
                @Override
                public void isFilterData(boolean isFilter, String search) {
                    // The keyword is saved whether or not a filter is applied. It only reaches the
                    // query when checkFilterStatus finds at least one active part.
                    ChasseMapFragment.this.search = search;
                    PreferenceUtils.saveString("agenda_filter_search_value", search, mActivity);
                    if (isFilter) {
                        updateFilterStatus(true);
                        if (getMediaLocalTask != null)
                            getMediaLocalTask.cancel(true);
                        getMediaLocalTask = new GetMediaLocal(true);
                        getMediaLocalTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                }
            }, R.style.CustomDialog, NPConstants.FROM_CHASSE_MAP, search);
            fd.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    isShowDialogFragment = false;
                    // Removes the tmp_ preferences the dialog uses while it is open. It then
                    // redraws the status from the current fields without rereading the saved
                    // filter.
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
            fd.show();
        }
    }

    /**
     * Counts active filter parts from the preferences. Example: category on, time off, keyword "x"
     * gives filterCount 2, isFilterOn true, and agenda_filter_enable saved as true.
     */
    private void checkFilterStatus() {
        filterCount = 0;
        isFilterQuoi = PreferenceUtils.getBoolean("agenda_filter_category_enabled", false, mActivity);
        isFilterQuand = PreferenceUtils.getBoolean("agenda_filter_quand", false, mActivity);
        search = PreferenceUtils.getString("agenda_filter_search_value", "", mActivity);

        if (isFilterQuoi)
            filterCount += 1;
        if (isFilterQuand)
            filterCount += 1;
        if (!TextUtils.isEmpty(search))
            filterCount += 1;
        isFilterOn = filterCount > 0;
        PreferenceUtils.saveBoolean("agenda_filter_enable", isFilterOn, mActivity);
    }

    /**
     * Sets the switch, the status text and the detail label from isFilterOn, isFilterQuoi,
     * isFilterQuand and search. Passing true first recounts them from the preferences.
     */
    private void updateFilterStatus(boolean isReCheckStatus) {
        if (isReCheckStatus)
            checkFilterStatus();

        tvfilter_detail.setTextColor(ContextCompat.getColor(mActivity, R.color.chasse_actionbar));

        boolean isEnable = filter_enabled.isChecked();
        if (isFilterOn) {
            filter_enabled.setChecked(true);
            // With two or more active parts the plural status string is shown, otherwise the
            // singular one.
            if (filterCount > 1) {
                tvfilter_text_status.setText(mActivity.getString(R.string.txt_map_filter_enabled_many));
            } else {
                tvfilter_text_status.setText(mActivity.getString(R.string.txt_map_filter_enabled));
            }

            // Builds the detail label from the active parts in a fixed order, joined by " ? ".
            // Example: category and keyword active gives "QUOI ? MOTS-CLES".
            String tmp = "";
            if (isFilterQuoi) {
                if (!TextUtils.isEmpty(tmp))
                    tmp += " ? ";
                tmp += "QUOI";
            }

            if (isFilterQuand) {
                if (!TextUtils.isEmpty(tmp))
                    tmp += " ? ";
                tmp += "QUAND";
            }

            if (!TextUtils.isEmpty(search)) {
                if (!TextUtils.isEmpty(tmp))
                    tmp += " ? ";
                tmp += "MOTS-CLES";
            }

            tvfilter_detail.setText(tmp);
            tvfilter_detail.setVisibility(View.VISIBLE);
        } else {
            filter_enabled.setChecked(false);
            tvfilter_text_status.setText(mActivity.getString(R.string.txt_map_filter_disabled));
            tvfilter_detail.setVisibility(View.GONE);
        }

        // If setChecked did not change the switch, no change callback fires to clear
        // isFirstLoadButton, so it is cleared here. When the state did change, the listener has
        // already handled that callback.
        if (isEnable == filter_enabled.isChecked())
            isFirstLoadButton = false;
    }

    /**
     * The child map fragment must exist when this runs; onMapReady continues the setup.
     */
    private void getMapAsync() {
        SupportMapFragment f = ((SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.groupMapFragment));
        f.getMapAsync(this);

    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Every map listener and the first camera move are installed by initMapView, after which
        // loads can start.
        map = googleMap;
        initMapView();
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.i(TAG, "call onResume");
        setToolbarColorTitle(R.color.chasse_actionbar, R.string.salon);

        // A favourite address chosen on another screen moves the camera and forces a reload at the
        // new place. The address is cleared afterwards so it is applied once, even when the map is
        // not ready.
        if (!TextUtils.isEmpty(mActivity.getmFavoriteLat()) && !TextUtils.isEmpty(mActivity.getmFavoriteLng())) {
            if (map != null)
                try {
                    double lat = Double.valueOf(mActivity.getmFavoriteLat());
                    double lon = Double.valueOf(mActivity.getmFavoriteLng());
                    LatLng ll = new LatLng(lat, lon);
                    isForceLoadData = true;
                    map.moveCamera(CameraUpdateFactory.newLatLngZoom(ll, zoomLevel));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            mActivity.setFavoriteAddress("", "");
        }

        // Only one of the added, deleted or edited cases is handled per resume; the added case is
        // checked first.
        if (PreferenceManager.isPostMessageAdded(mActivity)) {
            PreferenceManager.setPostMessageAdded(false, mActivity);
            updatePublicationLocally();
        } else if (!TextUtils.isEmpty(PreferenceUtils.getString("deleted_publication_id", null, mActivity))) {
            String pubID = PreferenceUtils.getString("deleted_publication_id", null, mActivity);
            try {
                synchronized (mediaMapList) {
                    if (mediaMapList.containsKey(pubID)) {
                        mediaMapList.remove(pubID);
                    }
                }
                if (markerList.containsKey(pubID)) {
                    Marker marker = markerList.get(pubID);
                    if (marker != null) {
                        marker.remove();
                    }
                    markerList.remove(pubID);
                }
                removePubFromCommonJsonCacheFile(getString(R.string.chasse_mur_cache_file, loungeID), pubID);
                PreferenceUtils.saveBoolean("delete_publication_on_map", true, mActivity);

            } catch (Exception e) {
                e.printStackTrace();
            }
            // Clearing the id makes sure the deletion is handled once.
            PreferenceUtils.saveString("deleted_publication_id", null, mActivity);
        } else if (PreferenceManager.isPostMessageEdited(mActivity)) {
            PreferenceManager.setPostMessageEdited(false, mActivity);
            String pubID = PreferenceUtils.getString("updated_publication_id", null, mActivity);
            // Without an id the whole visible area is reloaded with a reset. With an id, the
            // marker is rebuilt from the entry held in mediaMapList, but only if a marker for it
            // exists.
            if (TextUtils.isEmpty(pubID)) {
                loadMapData(true);
            } else {
                if (hasPublication(pubID)) {
                    Publications name = getPublication(pubID);
                    if (name != null) {
                        if (markerList.containsKey(pubID)) {
                            markerList.get(pubID).remove();
                            markerList.remove(pubID);
                            setUpMapMarker(name);
                        }
                    }
                }
                PreferenceUtils.saveString("updated_publication_id", null, mActivity);
            }
        }
        // onPause unregisters the rotation sensor, so compass mode needs it registered again here.
        if (viewMode == NPConstants.MAP_MODE_COMPASS) {
            registerSensor();
        }
    }

    /**
     * Configures the map once it is ready: saved base type, parcel overlay, UI settings and
     * listeners, the first camera move, and then the saved app map type. A SecurityException from
     * the location layer leads to a permission request.
     */
    private void initMapView() {
        try {
            // MAP_TYPE holds the app's type from MapTypeDialog and GOOGLE_MAP_TYPE the base Google
            // type; they are saved separately. On first run both fall back to satellite.
            int mapType = PreferenceUtils.getInt("MAP_TYPE", -1, mActivity);
            if (mapType == -1) {
                PreferenceUtils.saveInt("MAP_TYPE", MapTypeDialog.SATELLITE, mActivity);
                mapType = MapTypeDialog.SATELLITE;
            }
            int googleMapType = PreferenceUtils.getInt("GOOGLE_MAP_TYPE", GoogleMap.MAP_TYPE_SATELLITE, mActivity);
            // The parcel switch defaults to on and is copied into the static
            // MapTypeDialog.switchParcOn, which the dialog and setUpLayer read.
            parceling = PreferenceUtils.getBoolean("MAP_PARACELING", true, mActivity);
            MapTypeDialog.switchParcOn = parceling;

            map.setMapType(googleMapType);

            if (parceling) {
                mTileOverlayPC = map.addTileOverlay(new TileOverlayOptions().tileProvider(new CacheTileProviderFactory("pc", mActivity)));
            }

            // The 70 px top padding moves the map's controls and its camera centre area down by
            // that amount.
            map.setPadding(0, 70, 0, 0);

            map.getUiSettings().setZoomGesturesEnabled(true);
            map.getUiSettings().setZoomControlsEnabled(false);
            map.getUiSettings().setCompassEnabled(true);
            map.getUiSettings().setAllGesturesEnabled(true);
            map.getUiSettings().setRotateGesturesEnabled(true);
            map.getUiSettings().setTiltGesturesEnabled(true);
            map.getUiSettings().setMapToolbarEnabled(false);
            map.getUiSettings().setMyLocationButtonEnabled(false);

            // Throws SecurityException without location permission; the catch at the end of this
            // method then asks for it.
            map.setMyLocationEnabled(true);

            map.setOnMyLocationChangeListener(new GoogleMap.OnMyLocationChangeListener() {

                @Override
                public void onMyLocationChange(Location location) {
                    // Location callbacks can arrive after the fragment is detached, when views and
                    // preferences must not be used.
                    if (!isAdded())
                        return;
                    Log.d(TAG, "onLocationChanged ");
                    if (location != null) {
                        changedLat = location.getLatitude();
                        changedLon = location.getLongitude();

                        isLocationChanged = true;

                        // GeomagneticField needs position, altitude and time; its declination is
                        // what onSensorChanged adds to the azimuth.
                        GeomagneticField geomagneticField = new GeomagneticField(Double.valueOf(location.getLatitude()).floatValue(),
                                Double.valueOf(location.getLongitude()).floatValue(), Double.valueOf(location.getAltitude()).floatValue(),
                                System.currentTimeMillis());
                        mDeclination = geomagneticField.getDeclination();

                        // Measures the distance from the previously stored user position to the
                        // new fix. On the first fix after the saved-centre path, userLat/userLon
                        // are still 0,0, so the distance is thousands of km and an upload starts.
                        LatLng newPoint = new LatLng(userLat, userLon);
                        LatLng oldPoint = new LatLng(changedLat, changedLon);
                        double distance = SphericalUtil.computeDistanceBetween(newPoint, oldPoint);

                        Log.d(TAG, "onLocationChanged " + userLat + ", " + userLon + ", " + changedLat + ", " + changedLon + ", " + distance);

                        userLat = changedLat;
                        userLon = changedLon;

                        // The circle is redrawn at the new position only while the radius is under
                        // 200000. The legend flag is refreshed for the next markers built.
                        final long radius = Utils.getRadius(map);
                        isShowLegend = radius <= 550;

                        if (radius < 200000) {
                            drawCircleOnMap();
                        }

                        // Fixes closer than 15 m to the last position are not uploaded. Example:
                        // moving 10 m and then another 10 m uploads nothing, because the stored
                        // position moves with each fix.
                        if (distance >= 15) {
                            Log.d(TAG, "onLocationChanged update location to server");
                            new UpdateUserGeoLocationDoInBackround().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }
                    }
                }
            });

            btn_zoom_in.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    zoomControl(true);
                }
            });

            btn_zoom_out.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    zoomControl(false);
                }
            });

            setupMyLocation();
            map.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {

                @Override
                public void onCameraIdle() {
                    CameraPosition pos = map.getCameraPosition();
                    // Reloads only when the zoom changed or a reload was forced. Panning at the
                    // same zoom is picked up by TouchableWrapper's swipe check instead.
                    if (zoomLevel != pos.zoom || isForceLoadData) {
                        zoomLevel = pos.zoom;
                        zoomLevelCompass = zoomLevel;
                        Log.d(TAG, "onCameraChange >> " + "zoomLevel = " + zoomLevel);
                        long radius = Utils.getRadius(map);

                        // Only show scale below 200 km
                        isShowLegend = radius <= 550;
                        if (radius < 200000) {
                            // Reposts the debounced reload, so only the last camera stop within
                            // DELAY_UPDATE leads to a load.
                            if (mHandler != null) {
                                mHandler.removeCallbacks(mUpDateMediaTimerTask);
                            }
                            mHandler = new Handler();
                            mHandler.postDelayed(mUpDateMediaTimerTask, DELAY_UPDATE);

                            if (scaleBarView != null)
                                scaleBarView.setVisibility(View.VISIBLE);

                            drawCircleOnMap();
                        } else {
                            // Beyond the scale limit, the radius circle, its two label markers and
                            // the scale bar are removed and no reload is scheduled.
                            if (mRadiusTop != null) {
                                mRadiusTop.remove();
                                mRadiusTop = null;
                            }
                            if (mRadiusBottom != null) {
                                mRadiusBottom.remove();
                                mRadiusBottom = null;
                            }

                            if (scaleBarView != null)
                                scaleBarView.setVisibility(View.GONE);

                            if (mCircle != null) {
                                mCircle.remove();
                                mCircle = null;
                            }
                        }
                    }
                    // The parcel overlay is shown or hidden on every idle, even when nothing was
                    // reloaded, because it depends on zoomLevelCompass.
                    setUpLayer();
                }
            });
            initMapClickListener();
            // A long press opens a new publication at the camera target, only for admins or when
            // the lounge allows adding. The lounge id is saved as the target of that publication.
            map.setOnMapLongClickListener(new GoogleMap.OnMapLongClickListener() {
                @Override
                public void onMapLongClick(LatLng point) {
                    if ((loungeObject != null && loungeObject.getAllowAdd() == 1) || isAdmin) {
                        addNewPublicationOnMap(map.getCameraPosition().target.latitude, map.getCameraPosition().target.longitude,
                                NPConstants.FROM_CHASSE_MAP);
                        PreferenceUtils.saveString("publication_hunt_ids", String.valueOf(loungeID), mActivity);
                    }
                }
            });
            // Applies the app map type last, after the base type and overlays were set above, so
            // its overlays are added on top of that state.
            setupMapType(mapType);
        } catch (final SecurityException e) {
            showPermissionDialog(true);
        } catch (final Exception e1) {
            e1.printStackTrace();
        }
    }

    @Override
    public void setupMyLocation() throws SecurityException {
        super.setupMyLocation();
        // Last_Lat/Last_Lng are written by loadMapData with the camera centre, so reopening the
        // map returns to the last area that was loaded.
        if (PreferenceUtils.getString("Last_Lat", null, mActivity) != null && PreferenceUtils.getString("Last_Lng", null, mActivity) != null) {
            currentlatitude = Double.valueOf(PreferenceUtils.getString("Last_Lat", null, mActivity));
            currentlongitude = Double.valueOf(PreferenceUtils.getString("Last_Lng", null, mActivity));
        } else {
            map.setMyLocationEnabled(true);
            final Location location = Utils.getCurrentLocation(mActivity);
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
        Log.i("Latitude", "" + userLat);
        Log.i("Longitude", "" + userLon);
        LatLng ll = new LatLng(currentlatitude, currentlongitude);
        // isForceLoadData starts true, so the camera idle after this animation loads data even
        // though zoomLevel is already 18.
        map.animateCamera(CameraUpdateFactory.newLatLngZoom(ll, zoomLevel));
        zoomLevelCompass = zoomLevel;
    }

    private void showPermissionDialog(boolean isshowDialog) {
        // The request is made only when fine location is missing. The request code tells the
        // result handler whether it came from map setup or from the recentre button.
        if (!checkPermission(mActivity, "android.permission.ACCESS_FINE_LOCATION")) {
            ActivityCompat.requestPermissions(mActivity, new String[]{
                    "android.permission.ACCESS_COARSE_LOCATION",
                    "android.permission.ACCESS_FINE_LOCATION"
            }, isshowDialog ? BaseDialog.PERMISSION_LOCATION_MAP_REQUEST_CODE : BaseDialog.PERMISSION_LOCATION_BUTTON_REQUEST_CODE);
        }
    }

    /**
     * Returns true only when Play services are available. A recoverable error shows the service's
     * own dialog; any other error shows a message and leaves the screen.
     */
    protected boolean readyToGo() {
        int err = GooglePlayServicesUtil.isGooglePlayServicesAvailable(mActivity);
        if (err == ConnectionResult.SUCCESS) {
            return true;
        } else {
            if (GooglePlayServicesUtil.isUserRecoverableError(err)) {
                ChasseMapFragment.ErrorDialogFragment.newInstance(err).show(mActivity.getSupportFragmentManager(), TAG_ERROR_DIALOG_FRAGMENT);
            } else {
                Toast.makeText(mActivity, "No Maps", Toast.LENGTH_LONG).show();
                mActivity.onBackPressed();
            }
            return false;
        }

    }

    /**
     * Rounds zoomLevel down into marker size buckets. With true: 19.5 gives 18, 15.3 gives 14, and
     * 11 gives 0. With false only 18, 14 and 0 are possible.
     */
    private float getZoomLevel(boolean highlevel) {
        float zoom = 0f;
        if (highlevel) {
            if (zoomLevel >= 20) {
                zoom = 20f;
            } else if (zoomLevel >= 18) {
                zoom = 18f;
            } else if (zoomLevel >= 16) {
                zoom = 16f;
            } else if (zoomLevel >= 14) {
                zoom = 14f;
            } else if (zoomLevel >= 12) {
                zoom = 12f;
            } else {
                zoom = 0f;
            }
        } else {
            if (zoomLevel >= 18) {
                zoom = 18f;
            } else if (zoomLevel >= 14) {
                zoom = 14f;
            } else {
                zoom = 0f;
            }
        }
        return zoom;
    }

    /**
     * Builds a publication marker off-screen: its size comes from the publication's zoom bucket,
     * and its icon and text from the post type and ownership. A default icon is drawn first, and a
     * custom picto, if there is one, replaces it once loaded.
     */
    private void setUpMapMarker(Publications mediaPost) {
        if (!isAdded() || mediaPost == null)
            return;

        try {
            // Posts owned by the current user get the "my" icon variants; the comparison ignores
            // case.
            boolean isMine = mediaPost.getOwnerId().equalsIgnoreCase(currentUserId);

            final LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final View marker = inflater.inflate(R.layout.custom_marker_layout1, null);
            final ImageView map_image = (ImageView) marker.findViewById(R.id.image);
            final TextView tv_legend = (TextView) marker.findViewById(R.id.tv_legende);
            tv_legend.setVisibility(isShowLegend ? View.VISIBLE : View.GONE);

            final ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
                    android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
            // Coordinates are stored as strings. A value that does not parse throws, and the catch
            // below leaves that post without a marker.
            final LatLng markerLatLng = new LatLng(Double.parseDouble(mediaPost.getLati()), Double.parseDouble(mediaPost.getLongi()));

            final Resources mres = mActivity.getResources();
            int width;

            RelativeLayout.LayoutParams legendPostion = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // The zoom bucket chooses image width and legend text size. The legend starts half an
            // image width in and is offset by three fifths of it: with a width of 40 px, the
            // padding is 20 px and the margin 24 px.
            switch ((int) mediaPost.getZoomlevel()) {
                case 12:
                    width = mres.getDimensionPixelOffset(R.dimen.marker_width_heigh_16dp);
                    tv_legend.setTextSize(7);
                    tv_legend.setPadding(width / 2, 0, mres.getDimensionPixelOffset(R.dimen.dimen_five), 0);
                    legendPostion.setMargins((width * 3) / 5, mres.getDimensionPixelOffset(R.dimen.line), 0, 0);
                    break;
                case 14:
                    width = mres.getDimensionPixelOffset(R.dimen.marker_width_heigh_20dp);
                    tv_legend.setTextSize(8);
                    tv_legend.setPadding(width / 2, 0, mres.getDimensionPixelOffset(R.dimen.dimen_five), 0);
                    legendPostion.setMargins((width * 3) / 5, mres.getDimensionPixelOffset(R.dimen.line), 0, 0);
                    break;
                case 16:
                    width = mres.getDimensionPixelOffset(R.dimen.marker_width_heigh_24dp);
                    tv_legend.setTextSize(9);
                    tv_legend.setPadding(width / 2, 0, mres.getDimensionPixelOffset(R.dimen.dimen_five), 0);
                    legendPostion.setMargins((width * 3) / 5, mres.getDimensionPixelOffset(R.dimen.line), 0, 0);
                    break;
                case 18:
                    width = mres.getDimensionPixelOffset(R.dimen.marker_width_heigh_28dp);
                    tv_legend.setTextSize(10);
                    tv_legend.setPadding(width / 2, 0, mres.getDimensionPixelOffset(R.dimen.dimen_five), 0);
                    legendPostion.setMargins((width * 3) / 5, mres.getDimensionPixelOffset(R.dimen.line), 0, 0);
                    break;
                case 20:
                    width = mres.getDimensionPixelOffset(R.dimen.marker_width_heigh);
                    tv_legend.setTextSize(11);
                    tv_legend.setPadding(width / 2, 0, mres.getDimensionPixelOffset(R.dimen.dimen_five), 0);
                    legendPostion.setMargins((width * 3) / 5, mres.getDimensionPixelOffset(R.dimen.line), 0, 0);
                    break;
                default:
                    width = mres.getDimensionPixelOffset(R.dimen.marker_width_heigh_12dp);
                    tv_legend.setTextSize(6);
                    tv_legend.setPadding(width / 2, 0, mres.getDimensionPixelOffset(R.dimen.dimen_five), 0);

                    legendPostion.setMargins((width * 3) / 5, mres.getDimensionPixelOffset(R.dimen.line), 0, 0);

                    break;
            }
            map_image.setLayoutParams(new RelativeLayout.LayoutParams(width, width));
            tv_legend.setLayoutParams(legendPostion);

            // An empty legend hides the text even when isShowLegend is true.
            if (!TextUtils.isEmpty(mediaPost.getLegend())) {
                tv_legend.setText(mediaPost.getLegend());
            } else {
                tv_legend.setVisibility(View.GONE);
            }

            // A post without a media id is a text message. A media post whose type is neither
            // photo nor video gets no marker.
            if (mediaPost.getMediaId() != null) {
                if (mediaPost.getMediaType().equals(getString(R.string.photo_type))) {

                    map_image.setImageResource(isMine ? R.drawable.ic_my_photo_on_map : R.drawable.ic_photo_on_map);
                    generateMarkerOnMap(mediaPost, "photo", marker, markerLatLng, layoutParams, map_image);
                    // The picto loads asynchronously. When it finishes, the same view is redrawn
                    // with it and the existing marker's icon is replaced through markerList.
                    if (!TextUtils.isEmpty(mediaPost.getMarkerPicto())) {
                        imageLoader.loadImage(BaseWebService.getBaseImageUrl() + mediaPost.getMarkerPicto(), markerEmpty, new ImageLoadingListener() {

                            @Override
                            public void onLoadingStarted(String imageUri, View view) {
                            }

                            @Override
                            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                            }

                            @Override
                            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                // The post may have been removed by a reset load or a deletion
                                // while the image loaded; then no marker is recreated for it.
                                if (hasPublication(mediaPost.getPostId())) {
                                    map_image.setImageBitmap(loadedImage);
                                    generateMarkerOnMap(mediaPost, "photo", marker, markerLatLng, layoutParams, map_image);
                                }
                            }

                            @Override
                            public void onLoadingCancelled(String imageUri, View view) {
                            }
                        });
                    }
                } else if (mediaPost.getMediaType().equals(getString(R.string.video_type))) {
                    map_image.setImageResource(isMine ? R.drawable.ic_my_video_on_map : R.drawable.ic_video_on_map);
                    generateMarkerOnMap(mediaPost, "video", marker, markerLatLng, layoutParams, map_image);
                    if (!TextUtils.isEmpty(mediaPost.getMarkerPicto())) {
                        imageLoader.loadImage(BaseWebService.getBaseImageUrl() + mediaPost.getMarkerPicto(), markerEmpty, new ImageLoadingListener() {

                            @Override
                            public void onLoadingStarted(String imageUri, View view) {
                            }

                            @Override
                            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                            }

                            @Override
                            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                if (hasPublication(mediaPost.getPostId())) {
                                    map_image.setImageBitmap(loadedImage);
                                    generateMarkerOnMap(mediaPost, "video", marker, markerLatLng, layoutParams, map_image);
                                }
                            }

                            @Override
                            public void onLoadingCancelled(String imageUri, View view) {
                            }
                        });
                    }
                }
            } else {
                map_image.setImageResource(isMine ? R.drawable.ic_my_text_on_map : R.drawable.ic_text_on_map);
                generateMarkerOnMap(mediaPost, "message", marker, markerLatLng, layoutParams, map_image);
                if (!TextUtils.isEmpty(mediaPost.getMarkerPicto())) {
                    imageLoader.loadImage(BaseWebService.getBaseImageUrl() + mediaPost.getMarkerPicto(), markerEmpty, new ImageLoadingListener() {
                        @Override
                        public void onLoadingStarted(String imageUri, View view) {
                        }

                        @Override
                        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                        }

                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                            if (hasPublication(mediaPost.getPostId())) {
                                map_image.setImageBitmap(loadedImage);
                                generateMarkerOnMap(mediaPost, "message", marker, markerLatLng, layoutParams, map_image);
                            }
                        }

                        @Override
                        public void onLoadingCancelled(String imageUri, View view) {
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
     * Renders a detached view into a bitmap at its measured size. Returns null if memory runs out,
     * and callers skip the marker in that case.
     */
    public Bitmap createDrawableFromView(Context context, View view, ViewGroup.LayoutParams layout) {
        Bitmap bitmap = null;
        try {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            mActivity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            view.setLayoutParams(layout);

            // Raw pixel counts carry no MeasureSpec mode bits, so they act as UNSPECIFIED and the
            // view measures at its natural wrap-content size.
            view.measure(displayMetrics.widthPixels, displayMetrics.heightPixels);
            view.layout(0, 0, displayMetrics.widthPixels, displayMetrics.heightPixels);
            view.buildDrawingCache();
            bitmap = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);

            final Canvas canvas = new Canvas(bitmap);
            view.draw(canvas);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            freeMemory(true);
        }

        return bitmap;
    }

    /**
     * Turns the rendered view into a marker icon. An existing marker for the post gets the new
     * icon; otherwise a marker is added with a "type|postId" snippet and stored in markerList.
     */
    private void generateMarkerOnMap(Publications mediaPost, String strValueForSnippet, View marker, LatLng markerLatLng,
                                     ViewGroup.LayoutParams layoutParams, ImageView map_image) {
        Bitmap bitMapFinal = createDrawableFromView(mActivity, marker, layoutParams);
        if (bitMapFinal != null) {
            BitmapDescriptor mapMarker = BitmapDescriptorFactory.fromBitmap(bitMapFinal);
            // The anchor puts the image centre, not the legend, on the position. Example: an image
            // 40 px wide in a view 200 px wide gives 20 / 200 = 0.1. 0.2 is used if the view was
            // not measured.
            float mAnchor = 0.2f;
            if (marker.getMeasuredWidth() > 0) {
                mAnchor = ((float) map_image.getMeasuredWidth() / 2) / marker.getMeasuredWidth();
            }
            Marker name = markerList.get(mediaPost.getPostId());
            if (name != null) {
                // update the existing marker
                name.setIcon(mapMarker);
                name.setAnchor(mAnchor, 1f);
            } else {
                MarkerOptions markerOptions = new MarkerOptions().position(markerLatLng)
                        .snippet(strValueForSnippet + "|" + mediaPost.getPostId()).icon(mapMarker);
                markerOptions.anchor(mAnchor, 1f);
                Marker currentMarker = map.addMarker(markerOptions);
                markerList.put(mediaPost.getPostId(), currentMarker);
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        try {
            if (mHandler != null) {
                mHandler.removeCallbacks(mUpDateMediaTimerTask);
            }

            SupportMapFragment f = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.groupMapFragment);
            if (f != null) {
                mActivity.getSupportFragmentManager().beginTransaction().remove(f).commit();
            }
            destroySocketIO();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes the map fragment and asks it for its map again, storing the result in map. Nothing
     * else is set up on that map here.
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
     * Reads the camera centre and visible bounds, stores the bounds for both background tasks and
     * starts GetMediaLocal. map must already be set by onMapReady.
     */
    public void loadMapData(boolean isResetMap) {
        LatLng latlng = map.getCameraPosition().target;
        double lat = latlng.latitude;
        double lon = latlng.longitude;

        LatLngBounds bounds = map.getProjection().getVisibleRegion().latLngBounds;
        LatLng ne = bounds.northeast;
        LatLng sw = bounds.southwest;

        double lat1 = sw.latitude;
        double lon1 = sw.longitude;
        double lat2 = ne.latitude;
        double lon2 = ne.longitude;
        sw_Lat = Double.toString(lat1);
        sw_Lng = Double.toString(lon1);
        ne_Lat = Double.toString(lat2);
        ne_Lng = Double.toString(lon2);

        Log.d("Values", "" + sw_Lat + "---" + sw_Lng + "---" + ne_Lat + "---" + ne_Lng);
        // The centre is saved only while attached; setupMyLocation reads it as the next starting
        // point.
        if (mActivity != null && isAdded()) {
            PreferenceUtils.saveString("Last_Lat", "" + lat, getActivity());
            PreferenceUtils.saveString("Last_Lng", "" + lon, getActivity());
            new GetMediaLocal(isResetMap).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * hasPublication, getPublication and getShape lock the same monitors as the writers on worker
     * threads.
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
     * Loads publications for the stored bounds from the local database and sends each new or
     * resized one to the UI thread as a post id. When it finishes, it starts the shape load.
     */
    private class GetMediaLocal extends AsyncTask<Void, String, Void> {
        /**
         * Progress value that tells onProgressUpdate to clear the map instead of drawing a post.
         */
        private final String RESET_MAP = "-1";
        private boolean isResetMap = false;

        public GetMediaLocal(boolean isClearMap) {
            this.isResetMap = isClearMap;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // freeMemory(false) is called only when the radius is under 200000.
            if (Utils.getRadius(map) < 200000)
                freeMemory(false);

            isLoading = true;
            if (isNeedLoadingIndicator)
                progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                if (!isAdded()) {
                    return null;
                }
                getWebserviceDetails();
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

            // Shapes load only after publications, with the same stored bounds. After a reset they
            // are all redrawn, because the shape cache was emptied.
            new GetShapeInBackground().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        @Override
        protected void onProgressUpdate(String... updatevalues) {
            super.onProgressUpdate(updatevalues);

            String id = updatevalues[0];
            if (id.equalsIgnoreCase(RESET_MAP)) {
                // map.clear also removes the radius circle and its labels, so the circle is
                // redrawn straight after the marker maps are emptied.
                map.clear();
                markerList.clear();
                shapeMarkerList.clear();
                final long radius = Utils.getRadius(map);
                isShowLegend = radius <= 550;
                if (radius < 200000) {
                    drawCircleOnMap();
                }
            } else {
                Publications media = getPublication(id);
                setUpMapMarker(media);
            }
        }

        public void getWebserviceDetails() {
            try {

                // The publication and shape maps are cleared on the background thread before
                // RESET_MAP reaches the UI thread, which empties the marker lists after
                // map.clear(). Markers published after this point are drawn after map.clear().
                if (isResetMap) {
                    synchronized (mediaMapList) {
                        mediaMapList.clear();
                    }
                    synchronized (shapes) {
                        shapes.clear();
                    }

                    publishProgress(RESET_MAP);
                }

                // Publications are limited to this lounge through its id passed as a string.
                String liaison_id = "" + loungeID;

                String categorie = null;
                long dateStart = 0l;
                long dateEnd = 0l;
                // dateStart and dateEnd stay 0 when no time filter is active or the chosen value
                // sets none. Today, this month and the last 30 days set only a start.
                if (isFilterOn) {

                    if (isFilterQuoi) {
                        categorie = PreferenceUtils.getString("agenda_filter_category_value", null, mActivity);
                    }

                    if (isFilterQuand) {
                        // A missing time value gives -1, which matches no case, so both dates stay
                        // 0.
                        int value = PreferenceUtils.getInt("agenda_filter_time_value", -1, mActivity);
                        Calendar c = Calendar.getInstance();
                        c.setTimeZone(TimeZone.getTimeZone("Europe/Paris"));
                        switch (value) {
                            case NPConstants.FILTER_TIME_TODAY://AUJOURD'HUI
                                dateStart = DateUtils.getFranceTimeMillis(c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.MONTH), c.get(Calendar.YEAR), 0, 0, true);
                                break;
                            case NPConstants.FILTER_TIME_YESTERDAY://HIER
                                c.add(Calendar.DAY_OF_MONTH, -1);
                                dateStart = DateUtils.getFranceTimeMillis(c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.MONTH), c.get(Calendar.YEAR), 0, 0, true);
                                dateEnd = DateUtils.getFranceTimeMillis(c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.MONTH), c.get(Calendar.YEAR), 23, 59, true);
                                break;
                            case NPConstants.FILTER_TIME_THIS_MONTH://CE MOIS
                                dateStart = DateUtils.getFranceTimeMillis(1, c.get(Calendar.MONTH), c.get(Calendar.YEAR), 0, 0, true);
                                break;
                            // Example: in March, the calendar moves to February, lastDateMonth is
                            // 28 or 29, and the range runs from February 1 at 00:00 to the last
                            // day at 23:59.
                            case NPConstants.FILTER_TIME_LAST_MONTH://LE MOIS DERNIER
                                c.add(Calendar.MONTH, -1);
                                int lastDateMonth = c.getActualMaximum(Calendar.DAY_OF_MONTH);
                                dateStart = DateUtils.getFranceTimeMillis(1, c.get(Calendar.MONTH), c.get(Calendar.YEAR), 0, 0, true);
                                dateEnd = DateUtils.getFranceTimeMillis(lastDateMonth, c.get(Calendar.MONTH), c.get(Calendar.YEAR), 23, 59, true);
                                break;
                            case NPConstants.FILTER_TIME_THIS_SEASON://CETTE SAISON

                                dateStart = DateUtils.getStartThisSeason();
                                dateEnd = DateUtils.getEndThisSeason();

                                break;
                            case NPConstants.FILTER_TIME_LAST_SEASON://LA SAISON DERNIERE
                                dateStart = DateUtils.getStartLastSeason();
                                dateEnd = DateUtils.getEndLastSeason();

                                break;
                            // The saved value must be "start_end" in milliseconds. Without "_",
                            // substring throws and the outer catch ends the load with nothing
                            // added.
                            case NPConstants.FILTER_TIME_CUSTOMIZE://PERSONNALISER
                                String customize_value = PreferenceUtils.getString("agenda_filter_time_customize_value", "", mActivity);
                                if (!TextUtils.isEmpty(customize_value)) {
                                    int _pos = customize_value.indexOf("_");
                                    dateStart = Long.parseLong(customize_value.substring(0, _pos));
                                    dateEnd = Long.parseLong(customize_value.substring(_pos + 1, customize_value.length()));
                                }
                                break;
                            case NPConstants.FILTER_TIME_LAST_MONTH_30://30 jours dernier
                                // The start is midnight 30 days before today, with no end.
                                c.add(Calendar.DAY_OF_MONTH, -30);
                                dateStart = DateUtils.getFranceTimeMillis(c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.MONTH), c.get(Calendar.YEAR), 0, 0, true);
                                break;
                        }
                    }
                }

                // The publication query takes south and north latitudes first, then west and east
                // longitudes; the shape query uses a different order.
                ArrayList<CarteLocal> paginatedList = db.getAllPublicationsOnMapFilter(
                        Double.parseDouble(sw_Lat),
                        Double.parseDouble(ne_Lat),
                        Double.parseDouble(sw_Lng),
                        Double.parseDouble(ne_Lng),
                        false,
                        false,
                        categorie,
                        "",
                        liaison_id,
                        "",
                        isFilterOn ? search : "",
                        dateStart,
                        dateEnd);

                if (paginatedList != null && paginatedList.size() > 0) {

                    // One zoom bucket is used for the whole run, so every marker built by this
                    // load has the same size.
                    float zoomValue = getZoomLevel(true);

                    for (CarteLocal carteItem : paginatedList) {

                        Publications post_message = DataParseUtils.parsePublicationOnMap(carteItem);

                        if (post_message != null) {
                            // New posts are added to the cache and published. Known posts are
                            // republished only when their zoom bucket changed, which redraws the
                            // marker at the new size.
                            if (!hasPublication(post_message.getPostId())) {
                                // add new
                                post_message.setZoomlevel(zoomValue);
                                synchronized (mediaMapList) {
                                    mediaMapList.put(post_message.getPostId(), post_message);
                                }
                                publishProgress(post_message.getPostId());
                                try {
                                    // Published ids are spaced 80 ms apart so markers appear one
                                    // by one; 50 new posts therefore take at least 4 s.
                                    Thread.sleep(80);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            } else {// edit
                                Publications media = getPublication(post_message.getPostId());
                                if (media.getZoomlevel() != zoomValue) {
                                    media.setZoomlevel(zoomValue);
                                    publishProgress(media.getPostId());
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
     * A click first looks for other publications within about 10 m. If there are several, a list
     * is shown; otherwise the snippet decides between a shape description and the post detail
     * screen.
     */
    public void initMapClickListener() {
        map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                List<Publications> multiMarker = multipleMarker(Double.toString(marker.getPosition().latitude),
                        Double.toString(marker.getPosition().longitude));
                if (multiMarker.size() <= 1) {
                    if (marker.getSnippet() != null) {
                        // Snippets are "photo|id", "video|id", "message|id" or "shape|id"; a
                        // marker without both parts is not handled here.
                        String[] arrDetails = marker.getSnippet().split("\\|");// use |
                        if (arrDetails == null || arrDetails.length < 2)
                            return false;

                        if (arrDetails[0].equalsIgnoreCase(SHAPE_MARKER)) {
                            Logger.i(TAG, "shape");
                            // Shape ids are stored as ints, so the id part is parsed before the
                            // lookup.
                            Shape shape = getShape(Integer.parseInt(arrDetails[1]));

                            if (shape != null)
                                CommonMethods.showAlertMessage(mActivity, shape.getTitle(), shape.getDescription(), false);
                        } else {
                            Publications name = getPublication(arrDetails[1]);
                            PostDetaiFragment fragment = PostDetaiFragment.getInstance(name, null, loungeObject, NPConstants.FROM_CHASSE_MAP, false);

                            FragmentTransaction fragmentTransaction = mActivity.getSupportFragmentManager().beginTransaction();
                            fragmentTransaction.addToBackStack(null);
                            fragmentTransaction.add(R.id.content_frame, fragment, "DetailFragment").commit();
                        }
                    }
                } else {
                    showListMarker(multiMarker);
                }
                // Returning false keeps the map's default click behaviour, which centres on the
                // marker.
                return false;
            }
        });
    }

    private void doSearchLocation(String location) {
        new GeocoderTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{location});
    }

    /**
     * Geocodes a typed address off the UI thread, up to three matches, and moves the camera to the
     * first one. A reload is then scheduled with the spinner shown.
     */
    private class GeocoderTask extends AsyncTask<String, Void, List<Address>> {

        @Override
        protected List<Address> doInBackground(String... locationName) {
            // Creating an instance of Geocoder class
            Geocoder geocoder = new Geocoder(getActivity());
            List<Address> addresses = null;

            try {
                // Getting a maximum of 3 Address that matches the input text
                addresses = geocoder.getFromLocationName(locationName[0], 3);
            } catch (IOException e) {
                e.printStackTrace();
            }
            return addresses;
        }

        @Override
        protected void onPostExecute(List<Address> addresses) {

            // No match, or a geocoder I/O error which leaves the list null, shows the not-found
            // message and keeps the camera where it is.
            if (addresses == null || addresses.size() == 0) {
                Toast.makeText(ChasseMapFragment.this.mActivity, R.string.location_not_found, Toast.LENGTH_SHORT).show();
            } else {
                Address address = addresses.get(0);
                latLng = new LatLng(address.getLatitude(), address.getLongitude());
                map.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, zoomLevel));
                final long radius = Utils.getRadius(map);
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
     * A static nested class with its status in the arguments, so the framework can recreate the
     * dialog after a configuration change.
     */
    public static class ErrorDialogFragment extends DialogFragment {
        static final String ARG_STATUS = "status";

        static ChasseMapFragment.ErrorDialogFragment newInstance(int status) {
            Bundle args = new Bundle();
            args.putInt(ARG_STATUS, status);
            ChasseMapFragment.ErrorDialogFragment result = new ChasseMapFragment.ErrorDialogFragment();
            result.setArguments(args);
            return result;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            return (GooglePlayServicesUtil.getErrorDialog(getArguments().getInt(ARG_STATUS), getActivity(), 0));
        }
    }

    /**
     * Adds a publication created on another screen, stored as JSON under added_publications. It is
     * shown only when geolocated and linked to this lounge, and the local database is updated. The
     * stored JSON is cleared afterwards, even if parsing failed.
     */
    public void updatePublicationLocally() {
        String stringPublications = PreferenceUtils.getString("added_publications", null, getActivity());

        if (stringPublications != null) {
            try {
                JSONObject jsonObject = new JSONObject(stringPublications);
                Publications pu = DataParseUtils.parsePublication(jsonObject.getJSONObject("publication"));
                if (pu != null) {

                    // Only posts whose geolocation flag is the string "true" reach the map or the
                    // database.
                    if (pu.getGeoLoc().equalsIgnoreCase("true")) {

                        String[] hunt_ids = pu.getHuntIDs();
                        if (hunt_ids != null && hunt_ids.length > 0) {
                            if (new ArrayList<>(Arrays.asList(hunt_ids)).contains(String.valueOf(loungeID))) {
                                if (map != null) {
                                    // The raw camera zoom is stored, not a bucket: 15.3 is cast to
                                    // 15 in setUpMapMarker and gets the default size. The next
                                    // load finds 15.3 different from bucket 14 and republishes the
                                    // post at that size.
                                    pu.setZoomlevel(map.getCameraPosition().zoom);
                                }
                                synchronized (mediaMapList) {
                                    mediaMapList.put(pu.getPostId(), pu);
                                }
                                setUpMapMarker(pu);
                            }
                        }

                        // The server's "sqlite" rows are used when present; otherwise the parsed
                        // publication is written to the database directly.
                        if (jsonObject.has("sqlite")) {
                            CommonCacheDB.getInstance().updateAllPublicationsOnMap(jsonObject.getJSONArray("sqlite"), false);
                        } else {
                            addPublicationToDB(pu);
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
        ChasseMurFragment chasseMurFragment = (ChasseMurFragment) mActivity.getSupportFragmentManager().findFragmentByTag("ChasseMurFragment");
        if (chasseMurFragment == null) {
            Bundle bundle = new Bundle();
            bundle.putInt("chasseID", loungeObject.getLoungeId());
            bundle.putBoolean("isAdmin", isAdmin);
            FragmentTransaction fragmentTransaction = mActivity.getSupportFragmentManager().beginTransaction();
            ChasseMurFragment chasseMurFragment1 = new ChasseMurFragment();
            chasseMurFragment1.setArguments(bundle);
            fragmentTransaction.add(R.id.content_frame, chasseMurFragment1, "ChasseMurFragment");
            fragmentTransaction.addToBackStack(null);
            fragmentTransaction.commit();
        } else {
            onBackPress();
        }
    }

    @Override
    protected void showDiscussion() {
        Bundle bundle = new Bundle();
        bundle.putInt("chasseID", loungeID);
        bundle.putString("from", "GroupMur");
        bundle.putParcelable("chasseObject", loungeObject);
        bundle.putBoolean("isAdmin", isAdmin);
        bundle.putInt("TotalMyChasse", TotalMyChasse);
        FragmentTransaction fragmentTransaction = mActivity.getSupportFragmentManager().beginTransaction();
        ChasseDiscussionFragment chasseDiscussionFragment = new ChasseDiscussionFragment();
        chasseDiscussionFragment.setArguments(bundle);
        fragmentTransaction.replace(R.id.content_frame, chasseDiscussionFragment, "ChasseDiscussionFragment");
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    @Override
    protected void showInsideChasseSetting() {
        Bundle bundle = new Bundle();
        bundle.putInt("chasseID", loungeID);
        bundle.putString("from", "GroupMur");
        bundle.putParcelable("chasseObject", loungeObject);
        bundle.putBoolean("isAdmin", isAdmin);
        bundle.putInt("TotalMyChasse", TotalMyChasse);
        FragmentTransaction fragmentTransaction = mActivity.getSupportFragmentManager().beginTransaction();
        ChasseSettings chasseSettings = new ChasseSettings();
        chasseSettings.setArguments(bundle);
        fragmentTransaction.replace(R.id.content_frame, chasseSettings, "ChasseSettings");
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    @Override
    protected void showMembers() {
        Bundle bundle = new Bundle();
        bundle.putInt("chasseID", loungeID);
        bundle.putString("from", "GroupMur");
        bundle.putParcelable("chasseObject", loungeObject);
        bundle.putBoolean("isAdmin", isAdmin);
        bundle.putInt("TotalMyChasse", TotalMyChasse);
        FragmentTransaction fragmentTransaction = mActivity.getSupportFragmentManager().beginTransaction();
        // Admins get the member management screen, others the read-only information screen.
        if (isAdmin) {
            ChasseMembersManagement chasseMembersManagement = new ChasseMembersManagement();
            chasseMembersManagement.setArguments(bundle);
            fragmentTransaction.replace(R.id.content_frame, chasseMembersManagement, "ChasseMembersManagement");
            fragmentTransaction.addToBackStack(null);
            fragmentTransaction.commit();
        } else {
            ChasseNonAdminInfoFragment chasseNonAdminInfoFragment = new ChasseNonAdminInfoFragment();
            chasseNonAdminInfoFragment.setArguments(bundle);
            fragmentTransaction.replace(R.id.content_frame, chasseNonAdminInfoFragment, "ChasseNonAdminInfoFragment");
            fragmentTransaction.addToBackStack(null);
            fragmentTransaction.commit();
        }
    }

    /**
     * Recentres on the user when location is on and both permissions are granted. Otherwise it
     * offers the location settings or asks for the permissions.
     */
    public void showMyLocation() {
        if (map == null) {
            return;
        }

        final LocationManager locMan = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        if (locMan != null) {
            // With both providers off, the dialog's positive button opens the system location
            // settings.
            if (!locMan.isProviderEnabled(LocationManager.NETWORK_PROVIDER) && !locMan.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(getString(R.string.app_name));
                builder.setMessage(getString(R.string.settings_diabled)).setCancelable(false)
                        .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int id) {
                                final Intent intent = new Intent("android.settings.LOCATION_SOURCE_SETTINGS");
                                startActivity(intent);
                            }
                        });
                builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, @SuppressWarnings("unused") final int id) {
                        dialog.cancel();
                    }
                });
                builder.create().show();
            } else {
                if (map != null) {
                    if (checkPermission(mActivity, "android.permission.ACCESS_COARSE_LOCATION") && checkPermission(mActivity, "android.permission.ACCESS_FINE_LOCATION")) {
                        try {
                            setupMyLocationButton(false);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        showPermissionDialog(false);
                    }
                }
            }
        }
    }

    @Override
    public void setupMyLocationButton(boolean withAnimation) throws SecurityException {
        super.setupMyLocationButton(withAnimation);
        map.setMyLocationEnabled(true);
        // getMyLocation returns null until the location layer has a fix.
        Location location = map.getMyLocation();
        if (location == null) {
            location = Utils.getCurrentLocation(mActivity);
        }


        if (location != null) {
            userLat = location.getLatitude();
            userLon = location.getLongitude();
            currentlatitude = userLat;
            currentlongitude = userLon;
            LatLng ll = new LatLng(currentlatitude, currentlongitude);
            // The camera keeps its zoom here, so forcing is what makes the next idle load the new
            // area.
            isForceLoadData = true;
            Logger.d(TAG, "showMyLocation >> isForceLoadData = " + isForceLoadData);
            viewMode = NPConstants.MAP_MODE_MY_LOCATION;
            ivMyLocation.setImageResource(R.drawable.ic_my_location_hunt);
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(ll, zoomLevel));
        } else {
            showToast(mActivity.getString(R.string.cannot_get_location));
        }

    }

    /**
     * Handles clicks on the map controls and the floating buttons.
     */

    @Override
    public void onClick(View arg0) {
        switch (arg0.getId()) {
            case R.id.menu_button:
                // The secondary menu opens only when it is closed; the toggle listener hides it
                // again on close.
                if (!fabMenu.isOpened()) {
                    fabMenu.setVisibility(View.VISIBLE);
                    fabMenuButton.setVisibility(View.INVISIBLE);
                    fabMenu.open(true);
                    bg_alpha.setVisibility(View.VISIBLE);
                }
                break;
            case R.id.action_search:
                SearchAddressDialog addessDialog = new SearchAddressDialog(mActivity, NPConstants.FROM_CHASSE_MAP, new SearchAddressDialog.SearchAddressListener() {
                    @Override
                    public void onSearchAddress(String address) {
                        doSearchLocation(address);
                    }
                });
                addessDialog.show();
                fabMenu.close(true);
                break;
            case R.id.action_map_type:
                showMapType();
                fabMenu.close(true);
                break;
            case R.id.action_favorite:
                FragmentTransaction fragmentTransaction = mActivity.getSupportFragmentManager().beginTransaction();
                fragmentTransaction.setCustomAnimations(R.anim.slide_in, R.anim.slide_out);

                Bundle bundle = new Bundle();
                bundle.putBoolean("isSelectAddress", true);
                bundle.putInt("from", NPConstants.FROM_CHASSE_MAP);
                CarteAdressFavoriteFragment carteAdressFragment = new CarteAdressFavoriteFragment();
                carteAdressFragment.setArguments(bundle);
                fragmentTransaction.replace(R.id.content_frame, carteAdressFragment, "CarteAdressFavoriteFragment");
                fragmentTransaction.addToBackStack("CarteAdressFavoriteFragment");
                fragmentTransaction.commit();
                fabMenu.close(true);
                break;
            case R.id.action_meteo:
                LatLng target = map.getCameraPosition().target;
                MeteoDialog meteoDialog = new MeteoDialog(mActivity, target.latitude, target.longitude, NPConstants.FROM_CHASSE_MAP);
                meteoDialog.show();
                fabMenu.close(true);
                break;
            case R.id.action_vent:
                LatLng ventTarget = map.getCameraPosition().target;
                VentDialog ventDialog = new VentDialog(mActivity, ventTarget.latitude, ventTarget.longitude, NPConstants.FROM_CHASSE_MAP);
                ventDialog.show();
                fabMenu.close(true);
                break;
            case R.id.add_pub:
                // Without a ready map, the plain add-publication flow is used instead of one at
                // the camera centre.
                if (map != null) {
                    addNewPublicationOnMap(map.getCameraPosition().target.latitude, map.getCameraPosition().target.longitude,
                            NPConstants.FROM_CHASSE_MAP);
                } else {
                    addNewPublication(NPConstants.FROM_CHASSE_MAP);
                }
                PreferenceUtils.saveString("publication_hunt_ids", String.valueOf(loungeID), mActivity);
                break;
            case R.id.btn_favorite_address:
                fragmentTransaction = mActivity.getSupportFragmentManager().beginTransaction();
                fragmentTransaction.setCustomAnimations(R.anim.slide_in, R.anim.slide_out);
                bundle = new Bundle();
                bundle.putBoolean("isSelectAddress", true);
                bundle.putInt("from", NPConstants.FROM_CHASSE_MAP);
                carteAdressFragment = new CarteAdressFavoriteFragment();
                carteAdressFragment.setArguments(bundle);

                fragmentTransaction.replace(R.id.content_frame, carteAdressFragment, "CarteAdressFavoriteFragment");
                fragmentTransaction.addToBackStack("CarteAdressFavoriteFragment");
                fragmentTransaction.commit();
                break;
            case R.id.filter_status:
                try {
                    showFilterDialogFragment();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case R.id.hybrid_map_button:
                showMapType();
                break;

            // Advances viewMode. From normal it tries to recentre, which moves to my location only
            // when a position is found. My location moves to compass. Compass goes back to normal
            // with bearing and tilt reset at the user position.
            case R.id.carte_ic_ressentrer:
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
                    ivMyLocation.setImageResource(R.drawable.ic_compass_hunt);
                }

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

        }
    }

    /**
     * Moves the camera without animation to the user position with the given bearing, tilt and
     * zoom; compass updates use this overload.
     */
    private void updateCamera(double bearing, float tilt, float zoom) {
        Logger.i(TAG, "updateCamera");
        LatLng latLng = new LatLng(userLat, userLon);
        CameraPosition pos = CameraPosition.builder().target(latLng).bearing((float) bearing).tilt(tilt).zoom(zoom).build();
        map.moveCamera(CameraUpdateFactory.newCameraPosition(pos));
    }

    /**
     * Moves the camera without animation to the given point at zoomLevel; TouchableWrapper uses it
     * to flatten the view when leaving compass mode.
     */
    private void updateCamera(double lat, double lon, double bearing, float tilt) {
        Logger.i(TAG, "updateCamera");

        CameraPosition pos = CameraPosition.builder().target(new LatLng(lat, lon)).bearing((float) bearing).tilt(tilt).zoom(zoomLevel)
                .build();

        map.moveCamera(CameraUpdateFactory.newCameraPosition(pos));
    }

    /**
     * Zooms by one level, limited to 2 to 21 from zoomLevel. Example: at 14, zooming in animates
     * to 15 and zoomLevelCompass goes 14 to 15. The change crosses 14, so setupMapType(VALIDATE)
     * refreshes the parcel layer.
     */
    private void zoomControl(boolean isZoom) {
        if (map == null)
            return;

        float _zoom = zoomLevel;
        if (isZoom) {
            if (_zoom < 21) {
                zoomLevelCompass = zoomLevelCompass + 1;
                map.animateCamera(CameraUpdateFactory.zoomTo(_zoom + 1));
                if (zoomLevelCompass > 14 && _zoom <= 14) {
                    setupMapType(MapTypeDialog.VALIDATE);
                }
            }

        } else {
            if (_zoom > 2) {
                zoomLevelCompass = zoomLevelCompass - 1;
                map.animateCamera(CameraUpdateFactory.zoomTo(_zoom - 1));
                if (zoomLevelCompass <= 14 && _zoom > 14) {
                    setupMapType(MapTypeDialog.VALIDATE);
                }
            }
        }

    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * TYPE_ROTATION_VECTOR at UI rate drives compass mode; without that sensor nothing is
     * registered.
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
        unregisterSensor();
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_ROTATION_VECTOR) {
            SensorManager.getRotationMatrixFromVector(mRotationMatrix, event.values);
            float[] orientationVals = new float[3];
            SensorManager.getOrientation(mRotationMatrix, orientationVals);

            double azimuth = (Math.toDegrees(orientationVals[0]));
            azimuth += mDeclination;

            updateCamera(azimuth, 30, zoomLevelCompass);
        }
    }

    /**
     * Observes touches over the map without consuming them. It leaves follow modes after a real
     * drag and schedules a reload after a long enough swipe.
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
                    // In follow or compass mode, a drag of 30 px or more on either axis returns to
                    // normal mode. Leaving compass mode also stops the sensor and resets bearing
                    // and tilt at the current centre.
                    if ((viewMode == NPConstants.MAP_MODE_MY_LOCATION || viewMode == NPConstants.MAP_MODE_COMPASS) && mMapIsMoving && ((deltaX >= 30) || (deltaY >= 30))) {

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
                        // Outside follow modes, a swipe over 90 px across or 100 px down schedules
                        // a reload, if the radius is under the scale limit. Over 120 or 150 px the
                        // spinner is shown: 100 px across reloads silently, 130 px shows it.
                        boolean mMapIsMoved = (deltaX > 90) || (deltaY > 100);

                        Log.d(TAG, "MotionEvent.ACTION_UP  deltaX = " + deltaX + "  deltaY = " + deltaY + " mMapIsMoved = " + mMapIsMoved);

                        if ((mMapIsMoved) && Utils.getRadius(map) < 200000) {

                            isNeedLoadingIndicator = (deltaX > 120) || (deltaY > 150);

                            if (mHandler != null) {
                                mHandler.removeCallbacks(mUpDateMediaTimerTask);
                            }
                            mHandler = new Handler();
                            mHandler.postDelayed(mUpDateMediaTimerTask, DELAY_UPDATE);
                        }
                    }
                    mMapIsMoving = false;
                    break;
                default:
                    break;
            }
            // The event always continues to the map, so the map gestures still work.
            return super.dispatchTouchEvent(event);
        }
    }

    /**
     * With a connection, refreshes the local cache from the server and then reloads the visible
     * area with a reset.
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
     * Keeps fetching the PUBLICATION cache while a run reports 500 or more records. Example: runs
     * returning 500, 500 and 200 make three calls, then hide the spinner and reload with a reset.
     */
    public void getCachePublications(final Context context, final GetCacheDataInBackground.CacheDataType cacheDataType) {
        GetCacheDataInBackground getCacheDataInBackground = new GetCacheDataInBackground(context, cacheDataType, new GetCacheDataInBackground.GetDataListener() {
            @Override
            public void onCompleted(int recordCount, int totalPause) {

                if (recordCount >= 500) {
                    getCachePublications(context, GetCacheDataInBackground.CacheDataType.PUBLICATION);
                } else {
                    if (isAdded()) {
                        progressBar.setVisibility(View.GONE);
                        if (Utils.getRadius(map) < 200000) {
                            loadMapData(true);
                        }
                    }
                }
            }

            @Override
            public void onFailed(String messageError) {
                if (isAdded()) {
                    progressBar.setVisibility(View.GONE);
                    showToast(messageError);
                }
            }

        });
        getCacheDataInBackground.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Draw Circle and put marker top and bottom
     */
    private void drawCircleOnMap() {
        // Draws a white circle around the user with the current radius and a label marker at its
        // north and south edges. The scale bar view is created on first use and refreshed after
        // that.
        final long radius = Utils.getRadius(map);

        if (mCircle != null) {
            mCircle.remove();
            mCircle = null;
        }
        mCircle = map.addCircle(new CircleOptions().center(new LatLng(userLat, userLon)).radius(radius).strokeWidth(3).strokeColor(Color.WHITE)
                .fillColor(Color.TRANSPARENT));
        Bitmap b;
        // radius is a long, so radius / 1000 is integer division: 2500 gives " 2.0 km", and 800
        // gives " 800.0 m".
        if (radius > 1000) {
            b = Utils.makeBitmap(" " + (Math.floor(radius / 1000)) + " km", mActivity);
        } else {
            b = Utils.makeBitmap(" " + (Math.floor(radius)) + " m", mActivity);
        }
        if (mRadiusTop != null) {
            mRadiusTop.remove();
            mRadiusTop = null;
        }
        if (mRadiusBottom != null) {
            mRadiusBottom.remove();
            mRadiusBottom = null;
        }
        // destinationPoint with bearings 180 and 0 places the labels due south and due north of
        // the user at the radius distance.
        mRadiusBottom = map.addMarker(new MarkerOptions().position(Utils.destinationPoint(180, radius, userLat, userLon)).draggable(true)
                .icon(BitmapDescriptorFactory.fromBitmap(b)));

        mRadiusTop = map.addMarker(new MarkerOptions().position(Utils.destinationPoint(0, radius, userLat, userLon)).draggable(true)
                .icon(BitmapDescriptorFactory.fromBitmap(b)));

        if (scaleBarView == null) {
            scaleBarView = new ScaleBarView(mActivity, radius, map);
            ll_scale_bar.addView(scaleBarView);
        } else {
            scaleBarView.refresh(radius, map);
        }
    }

    /**
     * Uploads the user's position with the altitude from an elevation lookup and a city name, on a
     * worker thread. It posts only after a new fix or on the first run.
     */
    private class UpdateUserGeoLocationDoInBackround extends AsyncTask<Void, Void, Void> {

        private String height;

        public UpdateUserGeoLocationDoInBackround() {
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            try {
                // The stored position is refreshed from the latest fix before the request, in case
                // newer fixes arrived after this task was created.
                if (isLocationChanged) {
                    Log.d(TAG, "UpdateUserGeoLocationDoInBackround >> isLocationChanged " + userLat + ", " + userLon + ", " + changedLat + ", "
                            + changedLon);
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
        protected void onPreExecute() {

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
                // Get user location altitude.
                String path = "https://maps.googleapis.com/maps/api/elevation/json?locations=" + Double.toString(userLat) + ","
                        + Double.toString(userLon);
                // If the elevation request fails, height stays null. Code 1000 shows the response
                // content as a message.
                WebResponse webResponse = BaseWebService.getInstance().getOtherServer(path);
                if (webResponse.code == 200) {
                    JSONObject resultWs = new JSONObject(webResponse.content);
                    if (resultWs.has("status") && (resultWs.getString("status").equals("OK"))) {
                        JSONArray resultArr = resultWs.getJSONArray("results");
                        // When several results have an elevation, the last one is kept.
                        for (int i = 0; i < resultArr.length(); i++) {
                            if (resultArr.getJSONObject(i).has("elevation")) {
                                height = resultArr.getJSONObject(i).getString("elevation");
                            }
                        }
                    }
                } else if (webResponse.code == 1000) {
                    showToast(webResponse.content);
                }

                String url_updateRooms = getString(R.string.postUserGeolocationAction_url);
                // Body sent to the server: {"geolocation": {latitude, longitude, altitude,
                // address}}, with the coordinates as decimal strings.
                JSONObject object = new JSONObject();
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("latitude", Double.toString(userLat));
                jsonObject.put("longitude", Double.toString(userLon));
                // JSONObject.put with a null value removes the key, so a failed elevation lookup
                // leaves altitude out of the body.
                jsonObject.put("altitude", height);
                String address = CommonMethods.getCityName(mActivity, userLat, userLon);
                jsonObject.put("address", address);
                object.put("geolocation", jsonObject);
                BaseWebService.getInstance().post(url_updateRooms, object.toString());

                // The flags are cleared only after the post; an exception leaves them set so the
                // next task tries again.
                isFirstTime = false;
                isLocationChanged = false;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Draws a shape's geometry when asked and, if it has a title, a legend marker at its centre
     * with a "shape|id" snippet. Errors in one shape are caught so the others still draw.
     */
    private void drawShape(Shape shape, boolean isDrawShape) {
        if (shape != null && map != null) {
            try {
                if (isDrawShape) {
                    // Adding "73" before the six-digit colour makes an #AARRGGBB value, so fills
                    // are translucent while strokes use the opaque colour.
                    String strColor = "#73" + shape.getColor();
                    Log.d(TAG, "drawShape  color = " + strColor + " type = " + shape.getType());
                    if (shape.getType().equalsIgnoreCase(Shape.TYPE_POLYGON)) {
                        List<MapPoint> list = ((PolygonShape) shape).getPaths();
                        PolygonOptions op = new PolygonOptions();
                        for (MapPoint point : list) {
                            op.add(new LatLng(point.getLat(), point.getLng()));
                        }

                        op.fillColor(Color.parseColor(strColor));
                        op.strokeColor(Color.parseColor("#" + shape.getColor()));
                        op.strokeWidth(2);
                        map.addPolygon(op);
                    } else if (shape.getType().equalsIgnoreCase(Shape.TYPE_CIRCLE)) {
                        CircleOptions options = new CircleOptions();
                        options.center(new LatLng(((CircleShape) shape).getCenter().getLat(), ((CircleShape) shape).getCenter().getLng()));
                        options.radius(((CircleShape) shape).getRadius());
                        options.fillColor(Color.parseColor(strColor));
                        options.strokeColor(Color.parseColor("#" + shape.getColor()));
                        options.strokeWidth(2);
                        map.addCircle(options);
                    } else if (shape.getType().equalsIgnoreCase(Shape.TYPE_RECTANGLE)) {
                        List<MapPoint> list = ((RectangleShape) shape).getBounds();
                        PolygonOptions op = new PolygonOptions();
                        for (MapPoint point : list) {
                            op.add(new LatLng(point.getLat(), point.getLng()));
                        }

                        op.fillColor(Color.parseColor(strColor));
                        op.strokeColor(Color.parseColor("#" + shape.getColor()));
                        op.strokeWidth(2);
                        map.addPolygon(op);
                    } else if (shape.getType().equalsIgnoreCase(Shape.TYPE_POLYLINE)) {
                        PolylineOptions options = new PolylineOptions();
                        options.color(Color.parseColor("#" + shape.getColor()));
                        options.width(3);

                        List<MapPoint> listShapes = ((PolylineShape) shape).getPaths();
                        for (MapPoint point : listShapes) {
                            options.add(new LatLng(point.getLat(), point.getLng()));
                        }
                        map.addPolyline(options);
                    }
                }

                // Only titled shapes get a legend marker, so only they can be found later in
                // shapeMarkerList.
                if (!TextUtils.isEmpty(shape.getTitle())) {
                    final LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    final View markerView = inflater.inflate(R.layout.shape_legend_layout, null);
                    final TextView tv_legend = (TextView) markerView.findViewById(R.id.tv_legend);

                    final ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
                            android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
                    // The legend text size follows the current zoom bucket, from 6 at low zoom to
                    // 10 at bucket 20.
                    switch ((int) getZoomLevel(true)) {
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

                    MarkerOptions markerOptions = new MarkerOptions().position(new LatLng(shape.getLatCenter(), shape.getLngCenter()))
                            .snippet(SHAPE_MARKER + "|" + shape.getId())
                            .icon(BitmapDescriptorFactory.fromBitmap(createDrawableFromView(mActivity, markerView, layoutParams)));
                    Marker marker = map.addMarker(markerOptions);

                    // The marker is stored so a later zoom change can replace the legend without
                    // drawing the geometry again.
                    shapeMarkerList.put("" + shape.getId(), marker);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Loads this lounge's shapes for the stored bounds and sends new shapes, or titled shapes
     * whose zoom bucket changed, to the UI thread by id.
     */
    private class GetShapeInBackground extends AsyncTask<Void, Integer, Void> {

        public GetShapeInBackground() {

        }

        @Override
        protected void onPreExecute() {
            // Keeps isLoading set while shapes load, so the timer task does not start a new
            // publication load.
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
        protected void onProgressUpdate(Integer... updatevalues) {
            super.onProgressUpdate(updatevalues);

            // A shape emptied from the cache by a newer load of the map is not drawn.
            if (!isAdded() || isCancelled() || getShape(updatevalues[0]) == null) {
                return;
            }

            // A shape that already has a legend marker only gets that legend rebuilt at the new
            // size; its geometry stays on the map.
            boolean isDrawShape = true;

            int shape_id = getShape(updatevalues[0]).getId();
            if (shapeMarkerList.containsKey("" + shape_id)) {
                Marker marker = shapeMarkerList.get("" + shape_id);
                if (marker != null) {
                    marker.remove();
                    shapeMarkerList.remove("" + shape_id);
                    isDrawShape = false;
                }
            }

            drawShape(getShape(updatevalues[0]), isDrawShape);
        }

        public void getWebserviceDetails() {
            try {

                if (!isAdded()) {
                    return;
                }

                // The shape query takes south latitude, west longitude, north latitude, then east
                // longitude, unlike the publication query.
                ArrayList<Shape> paginatedList = ShapeDB.getInstance().getAllShapeOnMapFilter(
                        Double.parseDouble(sw_Lat),
                        Double.parseDouble(sw_Lng),
                        Double.parseDouble(ne_Lat),
                        Double.parseDouble(ne_Lng),
                        false,
                        false,
                        null,
                        "" + loungeID,
                        null);

                if (paginatedList != null && paginatedList.size() > 0) {
                    float zoomValue = getZoomLevel(true);
                    for (Shape shape : paginatedList) {
                        if (shape != null) { // add new
                            // Whether a shape is new is decided by shapes. A shape without a title
                            // never gets a legend marker, so it is only drawn when it is new.
                            if (getShape(shape.getId()) == null) {
                                // The shape stores its bucket, so the next load can tell whether
                                // its legend needs resizing.
                                shape.zoomLevel = zoomValue;
                                synchronized (shapes) {
                                    shapes.put(shape.getId(), shape);
                                }
                                publishProgress(shape.getId());

                                try {
                                    // Shape ids are spaced 50 ms apart so shapes are drawn one by
                                    // one on the UI thread.
                                    Thread.sleep(50);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                Shape temp = getShape(shape.getId());
                                // Example: a titled shape drawn at bucket 14 is republished when
                                // the next load runs at 16; an untitled one is left as it is.
                                if (temp.zoomLevel != zoomValue && !TextUtils.isEmpty(temp.getTitle())) {
                                    temp.zoomLevel = zoomValue;
                                    publishProgress(temp.getId());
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
     * Reuses the activity's socket when it has one. Otherwise it connects its own and marks it to
     * be disconnected in destroySocketIO. Then it listens for lounge permission changes.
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
        if (mSocket == null)
            return;

        mSocket.on("npevent-lounge:change-allow", onHuntChangedEvent);
    }

    public void destroySocketIO() {
        // The listener is always removed; the socket is disconnected only if this fragment created
        // it.
        if (mSocket == null)
            return;
        if (isNeedToReleaseSocket)
            mSocket.disconnect();
        mSocket.off("npevent-lounge:change-allow", onHuntChangedEvent);
    }

    private boolean isNeedToReleaseSocket = false;
    /**
     * Runs on the socket's thread. For this lounge and a non-admin user, it copies the four
     * permission flags into loungeObject, then shows or hides the publish button and rebuilds the
     * header on the UI thread.
     */
    private Emitter.Listener onHuntChangedEvent = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            try {
                JSONObject data;
                Object objectData = args[0];
                Log.i("npevent-lounge:change ", objectData.toString());

                if (objectData instanceof JSONObject) {
                    data = (JSONObject) objectData;
                    int id = data.getInt("id");
                    final int allow_add = data.getInt("allow_add");
                    int allow_show_chat = data.getInt("allow_show_chat");
                    int allow_show = data.getInt("allow_show");
                    int allow_add_chat = data.getInt("allow_add_chat");

                    if (id == loungeID && !isAdmin) {// admins ignore this message
                        // The lounge object is updated on the socket thread; only view changes are
                        // moved to the UI thread.
                        loungeObject.setAllowAdd(allow_add);
                        loungeObject.setAllowAddChat(allow_add_chat);
                        loungeObject.setAllowshow(allow_show);
                        loungeObject.setAllowshowChat(allow_show_chat);

                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (allow_add == 0) {
                                    fabActionPublication.setVisibility(View.GONE);
                                } else {
                                    fabActionPublication.setVisibility(View.VISIBLE);
                                }

                                handleInsideChasseHeaderBar(rootView, isAdmin, loungeID);
                            }
                        });
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * select map type
     */

    private void setupMapType(int mapType) {
        // The previous type is read before it is overwritten, so VALIDATE can put it back.
        int currentMapType = PreferenceUtils.getInt("MAP_TYPE", -1, mActivity);

        PreferenceUtils.saveInt("MAP_TYPE", mapType, mActivity);

        switch (mapType) {
            // VALIDATE only refreshes the parcel layer for the current zoom and restores the saved
            // type, leaving MAP_TYPE as it was.
            case MapTypeDialog.VALIDATE:
                setUpLayer();
                PreferenceUtils.saveInt("MAP_TYPE", currentMapType, mActivity);

                break;
            case MapTypeDialog.PLAN:

                if (map != null) {

                    // Google base types first remove any custom "geo" or "parc" tile overlay,
                    // because those replace the base map.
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
            case MapTypeDialog.SATELLITE:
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
            case MapTypeDialog.HYBRIDE:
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
            case MapTypeDialog.RELIEF:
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
            case MapTypeDialog.IGN:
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

                    // IGN uses no Google base map and draws "geo" tiles at z-index -1, below the
                    // "pc" parcel layer.
                    map.setMapType(GoogleMap.MAP_TYPE_NONE);
                    mTileOverlay = map.addTileOverlay(new TileOverlayOptions().tileProvider(new CacheTileProviderFactory("geo", mActivity)));
                    // set index for tiling under PC Layer
                    mTileOverlay.setZIndex(-1);

                    tiling = true;
                }
                break;
            case MapTypeDialog.PARCELLES:
                // PARCELLES removes the "pc" overlay as well and shows only "parc" tiles. Because
                // tilingParc is set, setUpLayer will not add "pc" back while it is active.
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

                    map.setMapType(GoogleMap.MAP_TYPE_NONE);
                    mTileOverlayParc = map.addTileOverlay(new TileOverlayOptions().tileProvider(new CacheTileProviderFactory("parc", mActivity)));
                    mTileOverlayParc.setZIndex(-1);
                    tilingParc = true;
                }
                break;
        }

        // The parcel switch is saved, not whether its overlay shows at this zoom or type, so the
        // next initMapView restores it.
        PreferenceUtils.saveBoolean("MAP_PARACELING", MapTypeDialog.switchParcOn, mActivity);
    }

    /**
     * Shows the "pc" parcel overlay only when the switch is on, zoomLevelCompass is above 14 and
     * no "parc" overlay is active. Otherwise it removes the overlay if present.
     */
    private void setUpLayer() {
        if (!MapTypeDialog.switchParcOn || zoomLevelCompass <= 14) {
            if (parceling) {
                mTileOverlayPC.remove();
                mTileOverlayPC.clearTileCache();
                parceling = false;
            }
        } else {
            if (MapTypeDialog.switchParcOn && !parceling && !tilingParc) {
                mTileOverlayPC = map.addTileOverlay(new TileOverlayOptions().tileProvider(new CacheTileProviderFactory("pc", mActivity)));
                parceling = true;
            }
        }
    }

    /**
     * Opens the type dialog with the current parcel switch and saved type; a selection is applied
     * through setupMapType.
     */
    private void showMapType() {
        new MapTypeDialog(mActivity, new MapTypeDialog.MapTypeListener() {
            @Override
            public void onSelected(int type) {
                setupMapType(type);
            }
        }, NPConstants.FROM_CHASSE_MAP, MapTypeDialog.switchParcOn, PreferenceUtils.getInt("MAP_TYPE", -1, mActivity)).show();
    }

    /**
     * Returns every cached publication within a small box around the clicked position. The box's
     * longitude width is scaled by the cosine of currentlatitude.
     */
    private List<Publications> multipleMarker(String lati, String longi) {
        Log.d("multiple marker", "begin");

        List<Publications> list = new ArrayList<Publications>();
        int i = 0;

        // longitude tolerance of about 10 m at the current latitude
        double latDif = (0.01 / (Math.cos(currentlatitude / 180 * Math.PI) * 111.32));

        // The latitude half-width is a fixed constant and does not depend on position.
        double ptLatMin = (Double.valueOf(lati) - 9.000900090009002E-5);
        double ptLatMax = (Double.valueOf(lati) + 9.000900090009002E-5);
        double ptLonMin = (Double.valueOf(longi) - latDif);
        double ptLonMax = (Double.valueOf(longi) + latDif);

        // The scan holds the cache lock so GetMediaLocal cannot add entries during it. A clicked
        // marker is found along with any others in the box.
        synchronized (mediaMapList) {
            for (Map.Entry<String, Publications> entry : mediaMapList.entrySet()) {

                if (Double.valueOf(entry.getValue().getLati()) <= ptLatMax && Double.valueOf(entry.getValue().getLati()) >= ptLatMin) // between min and max latitude
                    if (Double.valueOf(entry.getValue().getLongi()) <= ptLonMax && Double.valueOf(entry.getValue().getLongi()) >= ptLonMin) { // between min and max longitude
                        list.add(i, entry.getValue());
                        i++;
                    }
            }
        }
        Log.d("multiple marker", "end");
        return list;
    }

    /**
     * Shows the publications found near one click in a list dialog.
     */
    private void showListMarker(List<Publications> list) {
        Log.d("show list marker", "begin");
        ListMarkerDialog dialog = new ListMarkerDialog(mActivity, list);
        dialog.show();
    }
}
