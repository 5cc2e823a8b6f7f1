/*
 * Shows the main map screen. Once the Google map is ready, it restores the saved map type and tile
 * overlays, centres the camera and installs the camera, touch, marker and sensor listeners. A
 * settled zoom change or a large touch drag schedules a GetMediaLocal task after DELAY_UPDATE.
 * That task reads the publications and agenda entries inside the visible bounds from local
 * databases, caches them and hands each id back to the UI thread, which builds a marker; when it
 * ends it starts GetDistributorDoInBackground and GetShapeInBackground under the same filter
 * rules. The item caches mediaMapList, distributorList and shapes are written by those background
 * threads and read through synchronized accessors, while the marker and polygon maps are changed
 * from UI-thread callbacks. Separate modes place a fixed pin for a new publication or favourite,
 * or collect pins into a polygon that saveShape stores through dialogs and CreateShapeTask;
 * printing runs a print-mode load whose end snapshots the map.
 */
package fr.elnobex.naturapass.fragments.carte;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.TileOverlay;
import com.kyleduo.switchbutton.SwitchButton;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import fr.elnobex.naturapass.NaturapassApplication;
import fr.elnobex.naturapass.bean.Distributor;
import fr.elnobex.naturapass.bean.MapColorItem;
import fr.elnobex.naturapass.bean.Observation;
import fr.elnobex.naturapass.bean.Publications;
import fr.elnobex.naturapass.bean.Shape;
import fr.elnobex.naturapass.common.InternetConnection;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.PreferenceUtils;
import fr.elnobex.naturapass.common.Utils;
import fr.elnobex.naturapass.common.task.GetCacheDataInBackground;
import fr.elnobex.naturapass.database.HuntDB;
import fr.elnobex.naturapass.database.PublicationDB;
import fr.elnobex.naturapass.fragments.BaseFragment;
import fr.jaldalia.widget.ScaleBarView;
import fr.jaldalia.widget.floatbutton.FloatingActionButton;
import fr.jaldalia.widget.floatbutton.FloatingActionMenu;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.RequiresApi;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.maps.SupportMapFragment;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.common.DataParseUtils;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.common.RecyclerViewClickItemHandler;
import fr.elnobex.naturapass.fragments.carte.livecamera.RecyclerViewAdapter;
import android.annotation.TargetApi;
import android.hardware.GeomagneticField;
import android.support.v4.app.ActivityCompat;
import android.util.DisplayMetrics;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.maps.android.SphericalUtil;
import fr.elnobex.naturapass.activity.AdActivity;
import fr.elnobex.naturapass.bean.AdItem;
import fr.elnobex.naturapass.common.AdsLoader;
import fr.elnobex.naturapass.common.task.SetStatsDoInBackground;
import fr.elnobex.naturapass.dialogs.BaseDialog;
import fr.elnobex.naturapass.dialogs.FilterDialogFragment;
import fr.elnobex.naturapass.dialogs.MapTypeDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.support.v4.app.FragmentTransaction;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import fr.elnobex.naturapass.common.CommonMethods;
import fr.elnobex.naturapass.common.NPConstants;
import fr.elnobex.naturapass.dialogs.MeteoDialog;
import fr.elnobex.naturapass.dialogs.MultipleFilterDialog;
import fr.elnobex.naturapass.dialogs.VentDialog;
import fr.elnobex.naturapass.services.BaseWebService;
import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Canvas;
import android.graphics.Color;
import android.location.LocationManager;
import android.provider.Settings;
import android.view.Gravity;
import android.widget.ArrayAdapter;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.MarkerOptions;
import com.orhanobut.dialogplus.DialogPlus;
import fr.elnobex.naturapass.bean.MapPoint;
import fr.elnobex.naturapass.bean.MesLounges;
import fr.elnobex.naturapass.bean.PolygonShape;
import fr.elnobex.naturapass.common.ConnectivityUtils;
import fr.elnobex.naturapass.common.task.DeleteShapeTask;
import fr.elnobex.naturapass.database.CommonCacheDB;
import fr.elnobex.naturapass.database.ShapeDB;
import fr.elnobex.naturapass.fragments.PostDetaiFragment;
import fr.elnobex.naturapass.fragments.chasses.ChasseNonAdminInfoFragment;
import org.json.JSONObject;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import fr.elnobex.naturapass.bean.CircleShape;
import fr.elnobex.naturapass.bean.PolylineShape;
import fr.elnobex.naturapass.bean.RectangleShape;
import fr.elnobex.naturapass.dialogs.ListMarkerDialog;
import fr.elnobex.naturapass.fragments.carte.livecamera.ARView;
import java.util.Map;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.support.v4.print.PrintHelper;
import android.text.Html;
import android.widget.Toast;
import fr.elnobex.naturapass.common.task.CreateShapeTask;
import fr.elnobex.naturapass.dialogs.ExplainDialog;
import fr.elnobex.naturapass.dialogs.SearchAddressDialog;
import fr.elnobex.naturapass.dialogs.SettingsDialogFragment;
import java.io.IOException;
import org.json.JSONArray;
import android.view.MotionEvent;
import fr.elnobex.naturapass.bean.DistributorBrand;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.database.DistributorDB;
import android.content.ContentResolver;
import android.database.Cursor;
import android.graphics.Paint;
import fr.elnobex.naturapass.common.DateUtils;
import fr.elnobex.naturapass.syncadapter.provider.PublishcationEntry;
import java.util.Iterator;
import org.json.JSONException;
import fr.elnobex.naturapass.bean.CarteLocal;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * Map
 * 
 */
public class MapFragment extends BaseFragment implements OnMapReadyCallback,
        View.OnClickListener, SensorEventListener {


    /**
     * Built in initMapClickListener. It inflates one info-window view when created and refills
     * that same view for every distributor marker the user opens.
     */
    private CustomInfoWindowAdapter infoWindowAdapter;
    /**
     * Application object. Its current-screen value switches the fragment into favourite-placing
     * mode on creation, routes the save and delete buttons, and picks the favourite return point
     * in setupMyLocation.
     */
    NaturapassApplication na ;


    private TextView tvfilter_detail;
    private TextView tvfilter_text_status;
    private TextView filter_active_label;


    /**
     * Keyword part of the custom filter, read from "tmp_filter_search_value". A non-empty value
     * counts as one active filter in checkFilterStatus and is passed to the filtered publication
     * query.
     */
    private String search;


    private TextView map_animaux;
    private TextView map_armory;
    private TextView map_habitats;
    private TextView map_events;
    private TextView map_all;
    private TextView map_equipements;
    private TextView map_veterinary;

    private RelativeLayout btn_menu;
    private LinearLayout btn_recenter;
    private ImageView btn_zoom_in;
    private ImageView btn_zoom_out;
    private ImageView carte_ic_type_contenu;
    private LinearLayout discussion_layout;
    private LinearLayout draw_layout;
    private RelativeLayout drawadd;
    private RelativeLayout drawback;
    private FloatingActionButton fabActionAgenda;
    private FloatingActionButton fabActionAmis;
    private FloatingActionButton fabActionDiscussion;
    private FloatingActionButton fabActionFavorite;
    private FloatingActionButton fabActionFavoritePlace;
    private FloatingActionButton fabActionGroup;
    private FloatingActionButton fabActionPublication;
    private FloatingActionButton fabButtonCamera;
    private FloatingActionButton fabButtonFavorite;
    private FloatingActionButton fabButtonMeteo;
    private FloatingActionButton fabButtonPrinter;
    private FloatingActionButton fabButtonSearch;
    private FloatingActionButton fabButtonType;
    private FloatingActionButton fabButtonVent;
    private FloatingActionMenu fabMenu;
    private FloatingActionButton fabMenuButton;
    private FloatingActionMenu fabMenuMain;
    private RecyclerView filterView;
    private SwitchButton filter_enabled;
    private View filter_status;
    private ImageView focus_marker;
    /**
     * Flipped by showFavoriteMarkerMode, so each call either enters or leaves the
     * favourite-placing mode.
     */
    private boolean isAddingFavorite;
    private ImageView ivFilterAmis;
    private ImageView ivFilterFriend;
    private ImageView ivMonStatut;
    private ImageView ivMyLocation;
    private ImageView iv_toolbar_close;
    private ImageView iv_toolbar_open;
    /**
     * Camera centre at the last load or recentring. It is written by loadMapData, the network
     * receiver, setupMyLocation and setupMyLocationButton, and saved by showFavoriteDialog as the
     * point to come back to.
     */
    private double latitude;
    private LinearLayout ll_scale_bar;
    private double longitude;
    /**
     * White radius circle around the user's position. drawCircleOnMap replaces it on each call,
     * and the camera-idle listener removes it when the visible radius reaches 200 km.
     */
    private Circle mCircle;
    /**
     * Radius labels on the due-south and due-north edges of the circle; they are recreated
     * together with the circle.
     */
    private Marker mRadiusBottom;
    private Marker mRadiusTop;
    /**
     * Returned by onCreateView in place of the inflated layout, so every touch on the screen
     * passes through its dispatchTouchEvent before the map receives it.
     */
    private TouchableWrapper mTouchView;
    /**
     * Created on the first filter change. changeSelectedFilter removes the pending mUpDateDataTask
     * and posts it again, so quick successive filter taps trigger one reload, one second after the
     * last tap.
     */
    private Handler mUpdateDataHandler;
    private GoogleMap map;
    private LinearLayout maptype_layout;
    private RelativeLayout menu_delete;
    private RelativeLayout menu_save;
    private LinearLayout meteo_layout;
    private RelativeLayout place_marker;
    private TextView place_marker_label;
    /**
     * The polygon being drawn in draw mode. drawPolygon removes it and adds a fresh one from the
     * current points on every change.
     */
    private Polygon polygon;
    private ProgressBar progressBar;
    private ImageView publication_pin;
    RecyclerView.Adapter recyclerViewAdapter;
    private RelativeLayout rl_favorite;
    private RelativeLayout rl_filter;
    private RelativeLayout rl_print;
    private RelativeLayout rl_reload;
    private RelativeLayout rl_search;
    private RelativeLayout showSettings;
    /**
     * Marker whose info window was requested last. GetDistributorBrandLogos hides and re-shows its
     * window so that newly loaded logos appear.
     */
    private Marker showingDistributor;
    private TextView title;
    private RelativeLayout toolbar;
    private RelativeLayout toolbar_close;
    private TextView tvMinZoom;
    private TextView tvNoFilterSelected;
    private TextView tv_envoyer;
    private LinearLayout vent_layout;
    private RelativeLayout warning_filter;
    /**
     * Loaded publications, keyed by post id, and agenda entries, keyed by "AGENDA_TYPE" plus the
     * agenda id. Background tasks write this map, so each access in this class is wrapped in
     * synchronized on the map itself.
     */
    private HashMap<String, Publications> mediaMapList = new HashMap<>();
    /**
     * Distributors already handled, keyed by their id as a string. A hit makes
     * GetDistributorDoInBackground skip re-parsing brands and redraw only when the zoom bucket
     * changed.
     */
    private HashMap<String, Distributor> distributorList = new HashMap<>();
    private HashMap<String, Publications> agendaMapList = new HashMap<>();
    private boolean isDestroyed = false;
    /**
     * Markers drawn for mediaMapList entries, under the same keys. A key present here makes
     * generateMarkerOnMap update the existing marker's icon instead of adding a second marker.
     */
    private HashMap<String, Marker> markerList = new HashMap<>();
    /**
     * Distributor markers keyed by distributor id. They are reused in onProgressUpdate when a
     * distributor is redrawn for a new zoom bucket.
     */
    private HashMap<String, Marker> distributorMarkerList = new HashMap<>();
    /**
     * Title legend markers of shapes, keyed by shape id. Together with shapePoligonList it tells
     * GetShapeInBackground which shapes are already on the map.
     */
    private HashMap<String, Marker> shapeMarkerList = new HashMap<>();
    /**
     * Clickable polygon shapes keyed by shape id. Used to toggle their clickability in draw mode
     * and to remove them when a shape is edited or deleted.
     */
    private HashMap<String, Polygon> shapePoligonList = new HashMap<>();
    /**
     * Set by TouchableWrapper while a finger is down. mUpDateMediaTimerTask skips loading while
     * this flag, mMapIsMoving or isLoading is true, and the camera-move listener hides the toolbar
     * only while it is set.
     */
    private boolean mMapIsTouched = false;
    private boolean mMapIsMoving = false;
    /**
     * True from a loading task's start until its end or cancellation. It stops the timed reload
     * and the network receiver from starting overlapping loads.
     */
    private boolean isLoading = false;

    /**
     * Makes the next camera-idle event schedule a reload even when the zoom did not change. It is
     * set at start and after jumping to a favourite or to the user's location, and cleared once
     * the deferred reload runs.
     */
    private boolean isForceLoadData = true;
    private String TAG = MapFragment.class.getName();

    //Touch effect
    private float startX = 0, startY = 0;
    /**
     * Absolute finger travel in pixels between ACTION_DOWN and ACTION_UP. TouchableWrapper
     * compares it with its 30, 90/100 and 110/150 thresholds.
     */
    private float deltaX = 0, deltaY = 0;

    private Location currentLocation;
    private Handler mHandler = null;
    /**
     * These values match the first "|"-separated field of the marker snippets that the marker
     * click handler and the info-window adapter compare against.
     */
    private final String DISTRIBUTOR_MARKER = "distributor";
    private final String SHAPE_MARKER = "shape";
    private final String AGENDA_MARKER = "agenda";
    /**
     * Device position, used as the circle centre and as the camera target in compass mode.
     * menu_save also overwrites it with the camera centre.
     */
    private double userLat;
    private double userLon;
    /**
     * Set when a distributor marker is tapped, so the following getInfoContents call starts one
     * logo load. It is cleared once that load starts, so later rebuilds of the same window do not
     * restart it.
     */
    private boolean isFirstShowDistributor = false;
    /**
     * Decides whether a load shows the progress bar. A touch drag sets it true only past 110 px
     * horizontally or 150 px vertically, and a geocoded search sets it true.
     */
    private boolean isNeedLoadingIndicator = true;
    /**
     * Last settled camera zoom, starting at 18. Camera moves reuse it, and getZoomLevel buckets it
     * to size markers and legends.
     */
    private float zoomLevel = 18;


    /**
     * The network receiver acts only while this flag is true, and clears it when it does.
     */
    private boolean isPenddingFilter = false;
    // the who, what and when filters, as the filter dialog saved them
    private boolean isFilterQui, isFilterQuoi, isFilterQuand;
    /**
     * Id of the signed-in user. It is compared with each publication's owner to choose the "my
     * post" icons, and set as owner of queued local publications.
     */
    private String currentUserId = "";
    private boolean isTriggerMyPosition = false;
    /**
     * One of MAP_MODE_NORMAL, MAP_MODE_MY_LOCATION or MAP_MODE_COMPASS. It decides the recentre
     * button's visibility, whether the sensor is registered on resume, and what a touch drag does
     * in TouchableWrapper.
     */
    private int viewMode = NPConstants.MAP_MODE_NORMAL;

    /**
     * Both option sets cache in memory and on disk and decode as RGB_565. markerEmpty is used for
     * publication pictograms; optionEmpty for distributor logos and thumbnails.
     */
    private DisplayImageOptions markerEmpty;
    private DisplayImageOptions optionEmpty;

    /**
     * Each value is the index of its name in listFilterNameInitialState; for example
     * FILTER_HABITATS = 3 is "Habitats". The chosen value is saved under "master_filter".
     */
    public static final int FILTER_ALL = 0;
    public static final int FILTER_ANIMAUX = 2;
    public static final int FILTER_EQUIP = 1;
    public static final int FILTER_HABITATS = 3;
    public static final int FILTER_ARMORY = 4;
    public static final int FILTER_EVENTS = 5;
    public static final int FILTER_CUSTOM = 6;

    /**
     * Milliseconds between a settled camera or a drag release and the reload. Each new trigger
     * removes the pending reload and posts it again, so the wait restarts.
     */
    public static final long DELAY_UPDATE = 2000;


    /**
     * Tile overlays for the "geo", "pc" and "parc" sources. Each is live only while its flag
     * (tiling, parceling, tilingParc) is true, and the map.clear of a reset load forces them to be
     * added again.
     */
    private TileOverlay mTileOverlay;
    private TileOverlay mTileOverlayPC;
    private TileOverlay mTileOverlayParc;
    private SensorManager mSensorManager;
    /**
     * Magnetic declination in degrees at the last location fix. It is added to the sensor azimuth
     * to get a bearing from true north.
     */
    private float mDeclination;
    /**
     * Sixteen entries hold a 4x4 matrix, a size that SensorManager.getRotationMatrixFromVector and
     * getOrientation both accept.
     */
    private float[] mRotationMatrix = new float[16];
    /**
     * Zoom used for compass mode and for the parcel overlay threshold. zoomControl steps it before
     * the camera settles, so it can lead zoomLevel by one step.
     */
    private float zoomLevelCompass = 18;
    /**
     * Visible-region corners of the last load, stored as strings. Each background task parses them
     * back for its bounding-box query, and saveShape stores them as the shape's bounds.
     */
    private String sw_Lat, sw_Lng, ne_Lat, ne_Lng;

    /**
     * Shapes loaded for the visible area, keyed by shape id. GetShapeInBackground writes it and a
     * reset load empties it.
     */
    private HashMap<Integer, Shape> shapes = new HashMap<>();


    /**
     * Keeps a second filter dialog from opening while one is showing; the dialog's dismiss
     * listener clears it.
     */
    private boolean isShowDialogFragment;

    private PublicationDB db;
    private HuntDB huntDB;

    private InputMethodManager imm;
    /**
     * Position from the latest location callback, held before it is copied into userLat and
     * userLon.
     */
    private double changedLat, changedLon;


    /**
     * When false, drawCircleOnMap returns at once. The adding, drawing and print modes turn it
     * off.
     */
    private boolean drawCircle = true;

    /**
     * Handles on the running tasks, so that a newer request can cancel the older one before
     * starting.
     */
    private GetMediaLocal getMediaLocalTask = null;
    private GetCacheDataInBackground refreshTask = null;
    private GetDistributorDoInBackground getDistributorDoInBackground = null;
    private GetShapeInBackground getShapeInBackground = null;


    // "geo" tile overlay shown
    private boolean tiling = false;
    // paranceling
    private boolean parceling = false;
    // "parc" tile overlay shown
    private boolean tilingParc = false;
    /**
     * True when the visible radius is at most 550 m. New publication markers show their legend
     * text only then.
     */
    private boolean isShowLegend = true;



    // VRMODE
    private boolean isOnVRMode = false;

    /**
     * Swallows one check-change event of filter_enabled caused by the code itself. It is cleared
     * by that event, by updateFilterStatus when the state did not change, and after each completed
     * load.
     */
    private boolean isFirstLoadButton = true;

    private static final long UPDATE_INTERVAL = 5 * 1000;
    public static final long FASTEST_INTERVAL = 1000;

    /**
     * Number of active custom filter parts (who, what, when, keyword), from 0 to 4. Above 1, the
     * plural status text is shown.
     */
    private int filterCount = 0;

    /**
     * Created on the first circle draw and added to ll_scale_bar. It is refreshed with each new
     * radius and drawn into printed snapshots.
     */
    private ScaleBarView scaleBarView;

    /**
     * Draw-mode pins and their points, kept in parallel. Each pin's tag holds its current point,
     * so updateMarkerLocation can find that point's index in points after a drag.
     */
    private List<Marker> markerListPoligon = new ArrayList<>();
    private List<LatLng> points = new ArrayList<>();

    /**
     * Colour, type, sharing and title chosen for the shape being drawn. Draw mode resets its
     * colour to "000000", and the save dialogs replace it.
     */
    private MapColorItem mapColorItem = new MapColorItem();

    private boolean isDrawPoligon = false;
    private boolean isAddingPub = false;
    /**
     * Shape being edited. Its polygon is taken off the map and its points are copied into points;
     * cancelling redraws it, and saving updates it instead of adding a new one.
     */
    private Shape editItem = null;



    /**
     * Selected preset filter chip, restored from "master_filter". It decides which publications,
     * distributors and shapes load while the custom filter is off.
     */
    private int masterFilter = FILTER_ALL;

    /**
     * Set by the caller before the fragment opens. fromSentinelle changes the analytics event and
     * the origin given to a new publication; the two shortcut flags open the adding or draw mode
     * in onMapReady.
     */
    public boolean fromSentinelle = false;
    public boolean fromShortcutDashboardPoint = false;
    public boolean fromShortcutDashboardDraw = false;

    /**
     * Current display order of the filter chips, shared by reference with the RecyclerViewAdapter,
     * so in-place swaps show after notifyDataSetChanged. listFilterNameInitialState keeps the
     * original order, used to translate positions back to FILTER constants.
     */
    String[] listFilterName = new String[]{"Tout", "\u00e9quipements", "Animaux", "Habitats", "Armureries",
            "\u00e9v\u00e8nements", "Mon Filtre"};
    String[] listFilterNameInitialState = new String[]{"Tout", "\u00e9quipements", "Animaux", "Habitats", "Armureries",
            "\u00e9v\u00e8nements", "Mon Filtre"};

    /**
     * toolbarOpen tracks whether the top bar is shown. touchingScreen is true from a camera move
     * until the camera idles, which keeps the delayed runnable from re-showing the bar during a
     * gesture.
     */
    private boolean toolbarOpen = true;
    private boolean touchingScreen = true;
    private boolean globalFilterActive = false;


    //Show/Hide top bar
    final Handler handler = new Handler();
    /**
     * Posted 10 seconds after each camera idle and removed on each camera move, so the top bar
     * comes back only after the map has stayed still that long.
     */
    final Runnable runnable = () -> {
        if (!touchingScreen) {
            toolbar.setVisibility(View.VISIBLE);
            toolbar_close.setVisibility(View.GONE);

            // withEndAction needs API level 16, so older devices get no slide-in animation.
            if (Build.VERSION.SDK_INT >= 16)
                toolbar.animate().translationY(0).setInterpolator(new DecelerateInterpolator()).withEndAction(() -> {
                    // The filter warning is shown again only for the custom filter while it is on,
                    // matching where checkFilterStatus shows it.
                    if (isFilterOn && masterFilter == MapFragment.FILTER_CUSTOM) {
                        warning_filter.setVisibility(View.VISIBLE);
                    }
                    btn_recenter.animate().translationY(0).setInterpolator(new AccelerateInterpolator(1.0f)).start();
                }).start();

            toolbarOpen = true;
        }
    };

    /**
     * Observation category tree from the "new_tree" cache. GetMediaLocal walks it to turn a queued
     * publication's category id into a readable path.
     */
    ArrayList<Observation> observationsArborescence = new ArrayList<>();



    /**
     * Full reload: isRefresh true empties the caches and clears the map before loading.
     */
    private Runnable mUpDateDataTask = () -> {
        getMediaLocalTask = new GetMediaLocal(true, false);
        getMediaLocalTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    };
    /**
     * Deferred load posted by the camera-idle listener, the touch wrapper and the geocoder. If a
     * touch, a move or a load is in progress when it runs, it does nothing, and the next trigger
     * posts it again.
     */
    private Runnable mUpDateMediaTimerTask = () -> {
        Logger.i("mUpDateMediaTimerTask ",
                "isForceLoadData = " + isForceLoadData + " mMapIsMoving= " + mMapIsMoving + " isLoading = "
                        + isLoading + " mMapIsTouched =" + mMapIsTouched);
        if (!mMapIsMoving && !mMapIsTouched && isAdded() && !isLoading) {
            if (isForceLoadData) {
                isForceLoadData = false;
            }
            // isFirstLoad false keeps the caches, so only new items, and items whose zoom bucket
            // changed, get markers.
            loadMapData(false);
        }
    };
    // Reloads the shapes of the visible region once the connection comes back
    private BroadcastReceiver networkStateChange = new BroadcastReceiver() {
        // Reloads only shapes. It acts only when the connectivity action arrives, the visible
        // radius is under 200 km, the device is connected and isPenddingFilter is set.
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!"android.net.conn.CONNECTIVITY_CHANGE".equalsIgnoreCase(intent.getAction())) {
                return;
            }
            if (Utils.getRadius(map) < 200000.0F && InternetConnection.isConnected(context)
                    && isPenddingFilter) {
                isPenddingFilter = false;
                // isLoading is set before the task starts so that the timed reload cannot overlap
                // it; the shape task clears it in onPostExecute or onCancelled.
                if (!isLoading) {
                    isLoading = true;
                    LatLng target = map.getCameraPosition().target;
                    LatLngBounds latLngBounds = map.getProjection().getVisibleRegion().latLngBounds;
                    LatLng northeast = latLngBounds.northeast;
                    LatLng southwest = latLngBounds.southwest;
                    double swLat = southwest.latitude;
                    double swLng = southwest.longitude;
                    double neLat = northeast.latitude;
                    double neLng = northeast.longitude;
                    sw_Lat = Double.toString(swLat);
                    sw_Lng = Double.toString(swLng);
                    ne_Lat = Double.toString(neLat);
                    ne_Lng = Double.toString(neLng);
                    latitude = target.latitude;
                    longitude = target.longitude;
                    // The centre is saved under "Last_Lat" and "Last_Lng", the same keys
                    // loadMapData writes.
                    PreferenceUtils.saveString("Last_Lat", "" + latitude,
                            getActivity());
                    PreferenceUtils.saveString("Last_Lng", "" + longitude,
                            getActivity());
                    new GetShapeInBackground(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates the layout, restores the saved chip order and filter switch, and wires the
        // buttons to onClick. The result is wrapped in TouchableWrapper so touches can be observed
        // before the map gets them.
        View root = inflater.inflate(R.layout.map_fragment, container, false);

        // Read before the chip list is reordered, because the reordering below depends on it.
        masterFilter = PreferenceUtils.getInt("master_filter", FILTER_ALL, mActivity);
        btn_recenter = (LinearLayout) root.findViewById(R.id.btn_recenter);
        mSensorManager = (SensorManager) mActivity.getSystemService(Context.SENSOR_SERVICE);
        progressBar = (ProgressBar) root.findViewById(R.id.progressBar);
        map_all = (TextView) root.findViewById(R.id.map_all);
        map_armory = (TextView) root.findViewById(R.id.map_armory);
        map_veterinary = (TextView) root.findViewById(R.id.map_veterinary);
        map_events = (TextView) root.findViewById(R.id.map_events);
        map_animaux = (TextView) root.findViewById(R.id.map_animaux);
        map_equipements = (TextView) root.findViewById(R.id.map_equipements);
        map_habitats = (TextView) root.findViewById(R.id.map_habitats);
        iv_toolbar_close = (ImageView) root.findViewById(R.id.iv_toolbar_close);
        iv_toolbar_open = (ImageView) root.findViewById(R.id.iv_toolbar_open);
        toolbar = (RelativeLayout) root.findViewById(R.id.toolbar);
        toolbar_close = (RelativeLayout) root.findViewById(R.id.toolbar_close);
        toolbar.setVisibility(View.VISIBLE);
        toolbar_close.setVisibility(View.GONE);
        draw_layout = (LinearLayout) root.findViewById(R.id.draw_layout);
        rl_print = (RelativeLayout) root.findViewById(R.id.rl_print);
        rl_favorite = (RelativeLayout) root.findViewById(R.id.rl_favorite);
        rl_search = (RelativeLayout) root.findViewById(R.id.rl_search);
        rl_filter = (RelativeLayout) root.findViewById(R.id.rl_filter);
        rl_reload = (RelativeLayout) root.findViewById(R.id.rl_reload);
        showSettings = (RelativeLayout) root.findViewById(R.id.show_settings);
        maptype_layout = (LinearLayout) root.findViewById(R.id.maptype_layout);
        meteo_layout = (LinearLayout) root.findViewById(R.id.meteo_layout);
        vent_layout = (LinearLayout) root.findViewById(R.id.vent_layout);
        discussion_layout = (LinearLayout) root.findViewById(R.id.discussion_layout);
        title = (TextView) root.findViewById(R.id.title);
        focus_marker = (ImageView) root.findViewById(R.id.focus_marker);
        filter_enabled = (SwitchButton) root.findViewById(R.id.filter_enabled);
        tvfilter_detail = (TextView) root.findViewById(R.id.filter_detail);
        tvfilter_text_status = (TextView) root.findViewById(R.id.filter_text_status);
        filter_status = root.findViewById(R.id.filter_status);
        tv_envoyer = (TextView) root.findViewById(R.id.tv_envoyer);
        publication_pin = (ImageView) root.findViewById(R.id.publication_pin);
        place_marker_label = (TextView) root.findViewById(R.id.place_marker_label);
        filter_active_label = (TextView) root.findViewById(R.id.active_filter_label);
        drawadd = (RelativeLayout) root.findViewById(R.id.add_draw_marker);
        drawback = (RelativeLayout) root.findViewById(R.id.remove_draw_marker);
        drawback.setVisibility(View.GONE);
        drawadd.setVisibility(View.GONE);
        fabMenuButton = (FloatingActionButton) root.findViewById(R.id.menu_button);
        fabButtonSearch = (FloatingActionButton) root.findViewById(R.id.action_search);
        fabButtonPrinter = (FloatingActionButton) root.findViewById(R.id.action_print);
        fabButtonType = (FloatingActionButton) root.findViewById(R.id.action_map_type);
        fabButtonFavorite = (FloatingActionButton) root.findViewById(R.id.action_favorite);
        fabButtonMeteo = (FloatingActionButton) root.findViewById(R.id.action_meteo);
        fabButtonVent = (FloatingActionButton) root.findViewById(R.id.action_vent);
        fabButtonCamera = (FloatingActionButton) root.findViewById(R.id.action_camera);
        fabMenu = (FloatingActionMenu) root.findViewById(R.id.menu_float);
        place_marker = (RelativeLayout) root.findViewById(R.id.place_marker);
        place_marker.setVisibility(View.GONE);
        warning_filter = (RelativeLayout) root.findViewById(R.id.active_filter_warning);
        warning_filter.setVisibility(View.GONE);
        fabMenu.setVisibility(View.INVISIBLE);
        fabButtonCamera.setVisibility(View.GONE);

        filterView = (RecyclerView) root.findViewById(R.id.filter_list_view);
        LinearLayoutManager HorizontalLayout
                = new LinearLayoutManager(
                mActivity,
                LinearLayoutManager.HORIZONTAL,
                false);
        filterView.setLayoutManager(HorizontalLayout);
        // The adapter receives listFilterName itself, so the swaps made by placeItemSelectedFirst
        // change what it shows.
        recyclerViewAdapter = new RecyclerViewAdapter(mActivity, listFilterName);
        filterView.setAdapter(recyclerViewAdapter);

        RecyclerViewClickItemHandler.addTo(filterView, R.id.filter_list_view).setOnItemClickListener(new RecyclerViewClickItemHandler.OnItemClickListener() {
            @Override
            @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
            public void onItemClicked(RecyclerView recyclerView, int position, View v) {
                // Turns the tapped adapter position into the chip's index in the original order,
                // which is its FILTER constant; with "Habitats" moved to the front, position 0
                // gives 3.
                int positionReelle = getRealPositionFromInitialArray(position);

                // The original order is restored before the chosen chip moves to the front.
                // Picking "Habitats" (3) therefore yields Habitats, Tout, équipements, Animaux,
                // Armureries, évènements, Mon Filtre.
                System.arraycopy(listFilterNameInitialState, 0, listFilterName, 0, listFilterNameInitialState.length);

                // position 6 opens the filter dialog instead of selecting a filter
                if (positionReelle != 6) {
                    // Choosing a preset turns the custom filter off in memory only; the
                    // "filter_enable" preference and the switch are not touched here.
                    isFilterOn = false;
                    recyclerView.smoothScrollToPosition(0);
                    placeItemSelectedFirst(positionReelle);
                    // Saves the preset, cancels running load tasks, and schedules a full reload
                    // one second later.
                    changeSelectedFilter(positionReelle, true);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    adapter.notifyDataSetChanged();
                } else {
                    showFilterDialogFragment();
                }
                // Reads the first visible chip's title only for the debug log.
                RelativeLayout itemLayout = (RelativeLayout) recyclerView.getChildAt(0);
                TextView tvTitle = (TextView) itemLayout.getChildAt(0);
                Log.d("TAGITDOWN", tvTitle.getText().toString());
            }
        });

        // In-memory state of the custom filter, read from its preference and then adjusted below
        // according to the restored preset.
        isFilterOn = PreferenceUtils.getBoolean("filter_enable", false, mActivity);
        // On a fresh view the chip list is still in original order, so getCurrentPosition returns
        // masterFilter itself, and a non-zero result means a preset other than "Tout" was saved. A
        // saved 6 restores the custom filter with its warning; a saved 3 restores Habitats with
        // the custom filter off. Both paths schedule a reload through changeSelectedFilter.
        if (masterFilter == FILTER_CUSTOM && getCurrentPosition(masterFilter) != 0) {
            filterView.smoothScrollToPosition(0);
            isFilterOn = true;
            placeItemSelectedFirst(masterFilter);
            changeSelectedFilter(masterFilter, true);
            RecyclerView.Adapter adapter = filterView.getAdapter();
            adapter.notifyDataSetChanged();
            warning_filter.setVisibility(View.VISIBLE);
        } else if (getCurrentPosition(masterFilter) != 0) {
            filterView.smoothScrollToPosition(0);
            isFilterOn = false;
            placeItemSelectedFirst(masterFilter);
            changeSelectedFilter(masterFilter, true);
            RecyclerView.Adapter adapter = filterView.getAdapter();
            adapter.notifyDataSetChanged();
            warning_filter.setVisibility(View.GONE);
        }
        // Any saved preset other than "Tout" marks the global filter as active.
        if (masterFilter != FILTER_ALL) {
            globalFilterActive = true;
        }
        // Only switching the filter off acts here; turning it on goes through the filter dialog.
        // While isFirstLoadButton is armed, the change event is swallowed instead.
        filter_enabled.setOnCheckedChangeListener((button, checked) -> {
            if (!isFirstLoadButton) {
                if(!checked) {
                    // The preference is read before it is overwritten, so the reload below runs
                    // only when the filter really was on.
                    boolean beforeTurnOff = PreferenceUtils.getBoolean("filter_enable", false, mActivity);
                    PreferenceUtils.saveBoolean("filter_enable", false, mActivity);
                    isFilterOn = false;

                    updateFilterStatus(false);
                    tvNoFilterSelected.setVisibility(View.GONE);

                    if (beforeTurnOff) {
                        if (getMediaLocalTask != null) {
                            getMediaLocalTask.cancel(true);
                        }
                        // A reset load redraws the map without the custom filter, now that
                        // isFilterOn is false.
                        getMediaLocalTask = new GetMediaLocal(true, false);
                        getMediaLocalTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                }
            } else {
                // Consumes the event raised by the code's own setChecked, so it is not taken as a
                // user toggle.
                isFirstLoadButton = false;
            }
        });

        fabActionAmis = (FloatingActionButton) root.findViewById(R.id.action_amis);
        fabActionAgenda = (FloatingActionButton) root.findViewById(R.id.action_agenda);
        fabActionGroup = (FloatingActionButton) root.findViewById(R.id.action_groupe);
        fabActionDiscussion = (FloatingActionButton) root.findViewById(R.id.action_discussion);
        fabActionFavorite = (FloatingActionButton) root.findViewById(R.id.action_favorite);
        fabActionPublication = (FloatingActionButton) root.findViewById(R.id.action_publication);
        fabActionFavoritePlace = (FloatingActionButton) root.findViewById(R.id.action_favorite_1);
        menu_save = (RelativeLayout) root.findViewById(R.id.menu_save);
        menu_delete = (RelativeLayout) root.findViewById(R.id.menu_delete);

        menu_save.setOnClickListener(this);
        menu_delete.setOnClickListener(this);
        fabActionAmis.setOnClickListener(this);
        fabActionAgenda.setOnClickListener(this);
        fabActionGroup.setOnClickListener(this);
        fabActionDiscussion.setOnClickListener(this);
        fabActionFavorite.setOnClickListener(this);
        discussion_layout.setOnClickListener(this);
        fabActionFavoritePlace.setOnClickListener(this);

        fabMenuMain = (FloatingActionMenu) root.findViewById(R.id.menu_map);
        fabMenuMain.setMenuButtonColorNormal(ContextCompat.getColor(mActivity, R.color.map_actionbar));
        fabMenuMain.setMenuButtonColorPressed(ContextCompat.getColor(mActivity, R.color.map_actionbar));
        // Opening the main action menu closes the tool menu, so only one menu is open at a time.
        fabMenuMain.setOnMenuToggleListener(new FloatingActionMenu.OnMenuToggleListener() {
            @Override
            public void onMenuToggle(boolean opened) {
                if (opened) {
                    fabMenu.close(false);
                }
            }
        });

        fabMenu.setClosedOnTouchOutside(true);
        fabMenu.setAnimated(true);
        menu_delete.setVisibility(View.GONE);
        menu_save.setVisibility(View.GONE);
        btn_menu = (RelativeLayout) root.findViewById(R.id.rl_menu);
        // Used to tell the user's own publications from others when picking marker icons.
        currentUserId = PreferenceManager.getUserId(mActivity);
        db = PublicationDB.getInstance();
        huntDB = HuntDB.getInstance();
        imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

        ivMyLocation = (ImageView) root.findViewById(R.id.carte_ic_ressentrer);
        ivFilterFriend = (ImageView) root.findViewById(R.id.carte_ic_filtre_les_participants);
        ivFilterAmis = (ImageView) root.findViewById(R.id.carte_ic_filtre_partage);
        ivMonStatut = (ImageView) root.findViewById(R.id.carte_ic_mon_statut);
        carte_ic_type_contenu = (ImageView) root.findViewById(R.id.carte_ic_type_contenu);
        ll_scale_bar = (LinearLayout) root.findViewById(R.id.ll_scale_bar);
        btn_zoom_in = (ImageView) root.findViewById(R.id.btn_zoom_in);
        btn_zoom_out = (ImageView) root.findViewById(R.id.btn_zoom_out);
        tvNoFilterSelected = (TextView) root.findViewById(R.id.no_filter_selected);
        tvMinZoom = (TextView) root.findViewById(R.id.min_zoom);
        tvMinZoom.setVisibility(View.GONE);
        tvNoFilterSelected.setVisibility(View.GONE);

        filter_status.setOnClickListener(this);
        fabButtonSearch.setOnClickListener(this);
        fabButtonPrinter.setOnClickListener(this);
        fabButtonType.setOnClickListener(this);
        fabButtonFavorite.setOnClickListener(this);
        fabButtonMeteo.setOnClickListener(this);
        fabButtonVent.setOnClickListener(this);
        fabMenuButton.setOnClickListener(this);
        fabButtonCamera.setOnClickListener(this);
        // When the tool menu closes, it hides itself and shows its trigger button again; the
        // menu_button case in onClick does the reverse.
        fabMenu.setOnMenuToggleListener(new FloatingActionMenu.OnMenuToggleListener() {
            @Override
            public void onMenuToggle(boolean opened) {
                if (!opened) {
                    fabMenu.setVisibility(View.INVISIBLE);
                    fabMenuButton.setVisibility(View.VISIBLE);
                }
            }
        });

        fabMenu.setClosedOnTouchOutside(true);
        fabMenu.setAnimated(true);

        ivMonStatut.setOnClickListener(this);
        ivMyLocation.setOnClickListener(this);
        ivFilterFriend.setOnClickListener(this);
        ivFilterAmis.setOnClickListener(this);
        carte_ic_type_contenu.setOnClickListener(this);
        meteo_layout.setOnClickListener(this);
        vent_layout.setOnClickListener(this);
        maptype_layout.setOnClickListener(this);
        rl_print.setOnClickListener(this);
        rl_favorite.setOnClickListener(this);
        rl_search.setOnClickListener(this);
        rl_filter.setOnClickListener(this);
        rl_reload.setOnClickListener(this);
        showSettings.setOnClickListener(this);
        draw_layout.setOnClickListener(this);

        iv_toolbar_open.setOnClickListener(this);
        iv_toolbar_close.setOnClickListener(this);
        map_all.setOnClickListener(this);
        map_armory.setOnClickListener(this);
        map_veterinary.setOnClickListener(this);
        map_events.setOnClickListener(this);
        map_animaux.setOnClickListener(this);
        map_equipements.setOnClickListener(this);
        map_habitats.setOnClickListener(this);
        btn_recenter.setOnClickListener(this);

        // Every touch reaches the map through this wrapper, which tracks drags to schedule reloads
        // and to leave location-follow mode.
        mTouchView = new TouchableWrapper(mActivity);
        mTouchView.addView(root);

        // Built with the same settings as markerEmpty; used for synchronous logo and thumbnail
        // loads in the distributor tasks.
        optionEmpty = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();

        markerEmpty = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();

        setupViews(root, false);

        if (fromSentinelle) {
            FlurryAgent.logEvent("MapSentinelle", true);
        } else {
            FlurryAgent.logEvent(MapFragment.class.getName(), true);
        }

        // When the custom filter is on, its parts are recounted from preferences before the switch
        // and labels are set.
        updateFilterStatus(isFilterOn);

        title.setTypeface(helevita_bold);
        map_all.setTypeface(helevita_bold);
        map_armory.setTypeface(helevita_bold);
        map_veterinary.setTypeface(helevita_bold);
        map_events.setTypeface(helevita_bold);
        map_animaux.setTypeface(helevita_bold);
        map_equipements.setTypeface(helevita_bold);
        map_habitats.setTypeface(helevita_bold);

        na = ((NaturapassApplication) mActivity.getApplicationContext());
        // Coming back from the favourite screen reopens the favourite pin mode.
        if (na.getCurrentScreen() == NPConstants.FROM_MAP_FAVORITE) {
            showFavoriteMarkerMode();
        }

        // The tree is parsed once here, for building the observation paths of queued publications.
        String observationTree = loadCommonJsonFile("new_tree");
        observationsArborescence = DataParseUtils.getAllObservation(observationTree);

        SupportMapFragment supportMapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.mapFragment);
        // refreshData runs only when the child map fragment is already in place; offline, it only
        // shows a message.
        if (supportMapFragment != null) {
            refreshData();
        }
        return mTouchView;
    }

    // Moves the entry at pos to the front of the list, keeping the order of the others
    private void placeItemSelectedFirst(int pos) {
        if (pos != 0) {
            // Moves the entry at pos down to index 0 by adjacent swaps, keeping the others in
            // order. pos 4 on Tout, équipements, Animaux, Habitats, Armureries gives Armureries,
            // Tout, équipements, Animaux, Habitats; pos 0 leaves the list unchanged.
            for (int x = pos; x > 0; x--) {
                int y = x - 1;
                String tmpString = listFilterName[x];
                listFilterName[x] = listFilterName[y];
                listFilterName[y] = tmpString;
            }
        }
    }

    private int getRealPositionFromInitialArray(int adapterPos) {
        // Finds the original index of the name shown at adapterPos; returns 0 when no name
        // matches.
        int initialPos = 0;
        for (int x = 0; x < listFilterNameInitialState.length; x++) {
            if (listFilterNameInitialState[x].equals(listFilterName[adapterPos])) {
                initialPos = x;
            }
        }
        return initialPos;
    }

    private int getCurrentPosition(int masterFilter) {
        // Inverse of getRealPositionFromInitialArray: the index in the displayed list where the
        // FILTER constant's name now sits, or 0 when it is not found.
        int initialPos = 0;
        for (int x = 0; x < listFilterName.length; x++) {
            if (listFilterName[x].equals(listFilterNameInitialState[masterFilter])) {
                initialPos = x;
            }
        }
        return initialPos;
    }

    private void checkFilterStatus() {
        // Recounts the active custom filter parts from preferences, sets isFilterOn from the count
        // and saves it, and shows the warning banner only when the filter is on. With "who" on
        // plus a keyword, filterCount is 2.
        filterCount = 0;

        isFilterQui = PreferenceUtils.getBoolean("filter_value", false, mActivity);
        isFilterQuoi = PreferenceUtils.getBoolean("filter_category_enabled", false, mActivity);
        isFilterQuand = PreferenceUtils.getBoolean("filter_quand", false, mActivity);
        search = PreferenceUtils.getString("tmp_filter_search_value", "", mActivity);

        if (isFilterQui) {
            filterCount++;
        }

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

        if (isFilterOn) {
            warning_filter.setVisibility(View.VISIBLE);
        } else {
            warning_filter.setVisibility(View.GONE);
        }

        PreferenceUtils.saveBoolean("filter_enable", isFilterOn, mActivity);
    }
    private void updateFilterStatus(boolean isCheckStatus) {
        // Recounts from preferences only when asked; otherwise it shows the current isFilterOn and
        // counts.
        if (isCheckStatus) {
            checkFilterStatus();
        }
        boolean isPreviousStatus = filter_enabled.isChecked();

        if (isFilterOn) {
            // setChecked can fire the switch listener. The listener ignores "on", and an armed
            // isFirstLoadButton swallows an "off".
            filter_enabled.setChecked(true);

            if (filterCount > 1) {
                tvfilter_text_status.setText(mActivity.getString(R.string.txt_map_filter_enabled_many));
            } else {
                tvfilter_text_status.setText(mActivity.getString(R.string.txt_map_filter_enabled));
            }

            // Builds the label from the active parts in the fixed order who, what, when, keywords,
            // with a separator before each part after the first; "what" alone gives "QUOI".
            String value = "";
            if (isFilterQui) {
                value += "QUI";
            }
            if (isFilterQuoi) {
                if (TextUtils.isEmpty(value)) {
                    value += "QUOI";
                } else {
                    value += " ? QUOI";
                }
            }
            if (isFilterQuand) {
                if (TextUtils.isEmpty(value)) {
                    value += "QUAND";
                } else {
                    value += " ? QUAND";
                }
            }
            if (!TextUtils.isEmpty(search)) {
                if (TextUtils.isEmpty(value)) {
                    value += "MOTS-CLES";
                } else {
                    value += " ? MOTS-CLES";
                }
            }
            tvfilter_detail.setText(value);
            tvfilter_detail.setVisibility(View.VISIBLE);
        } else {
            filter_enabled.setChecked(false);
            tvfilter_text_status.setText(mActivity.getString(R.string.txt_map_filter_disabled));
            tvfilter_detail.setVisibility(View.GONE);
        }

        // Clearing the flag when the state did not change keeps it from swallowing the user's next
        // real toggle.
        if (isPreviousStatus == filter_enabled.isChecked()) {
            // Do not allow onCheckedChanged event
            isFirstLoadButton = false;
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Stores the map and, on API 16 and up, configures it. The dashboard shortcut flags then
        // open the pin mode or the draw mode directly.
        map = googleMap;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            initMapView();
        }
        if (fromShortcutDashboardPoint) {
            showAddMarkerMode();
        } else if (fromShortcutDashboardDraw) {
            showDrawMode();
        }
        Logger.d(TAG, "onMapReady ");

    }
    private void showAdSplashscreen() {
        // show an ad on every third map opening
        int noMapOpen = PreferenceUtils.getInt("LAST_SHOW_AD_NO_MAP", 1, mActivity);
        Log.d("lastShowAdnumbermap", noMapOpen+"");
        // A stored count of 3 shows an ad and saves 4. With the default of 1, the first ad appears
        // on the third opening. The same type 2 is passed to AdsLoader and to AdActivity.
        if( noMapOpen%3==0 ) {
            AdItem adsPartners = new AdsLoader(mActivity).getRandomAdForType(2);

            if( !TextUtils.isEmpty( adsPartners.getImage() ) ) {

                // The per-ad view count is increased and sent with the ad id to the statistics
                // task before the ad screen opens.
                int viewCount = PreferenceUtils.getInt("nb_view_for_ad_" + adsPartners.getId(), 0, mActivity) + 1;
                PreferenceUtils.saveInt("nb_view_for_ad_" + adsPartners.getId(), viewCount,mActivity);

                new SetStatsDoInBackground(mActivity, viewCount, adsPartners.getId()).execute();

                Intent startAdIntent = new Intent(mActivity,AdActivity.class);
                startAdIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startAdIntent.putExtra("LINK", adsPartners.getUrl());
                startAdIntent.putExtra("URLIMAGE", adsPartners.getImage());
                startAdIntent.putExtra("DISPLAYTIME", adsPartners.getDuration());
                startAdIntent.putExtra("TYPE", 2);

                startActivity(startAdIntent);
            }
        }

        // The counter grows on every opening, whether or not an ad was shown.
        PreferenceUtils.saveInt("LAST_SHOW_AD_NO_MAP", noMapOpen+1,mActivity);
    }
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // onMapReady runs later, through the getMapAsync call below.
        showAdSplashscreen();
        btn_menu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mActivity.openDrawer();
            }
        });
        DisplayMetrics dm = new DisplayMetrics();
        mActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);

        ((SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.mapFragment)).getMapAsync(this);

    }

    @Override
    public void onResume() {
        super.onResume();
        
        // Reapplies the saved preset without reloading and refreshes the filter icons. It then
        // handles at most one change left by another screen: an added, a deleted or an edited
        // publication.
        changeSelectedFilter(masterFilter,false);
        isFilterQui = PreferenceUtils.getBoolean("filter_value", false, mActivity);

        if (isFilterQui) {
            ivFilterAmis.setImageResource(R.drawable.carte_ic_type_contenu_on);
        } else {
            ivFilterAmis.setImageResource(R.drawable.carte_ic_type_contenu);
        }
        isFilterQuoi = PreferenceUtils.getBoolean("filter_category_enabled", false, mActivity);

        if (isFilterQuoi) {
            carte_ic_type_contenu.setImageResource(R.drawable.carte_filtre_repere_on);
        } else {
            carte_ic_type_contenu.setImageResource(R.drawable.carte_filtre_repere);
        }
        Logger.d(TAG, "onResume ");

        // An added publication's JSON, left in preferences, is turned into a marker by
        // updatePublicationLocally.
        if (PreferenceManager.isPostMessageAdded(mActivity)) {
            PreferenceManager.setPostMessageAdded(false, mActivity);
            updatePublicationLocally();
        }
        else if (!TextUtils.isEmpty(PreferenceUtils.getString("deleted_publication_id", null, mActivity))) {
            // For a deleted publication, its cache entry and marker are removed, then the id
            // preference is cleared so this runs only once.
            String publicationId = PreferenceUtils.getString("deleted_publication_id", null, mActivity);
            try {
                synchronized (mediaMapList) {
                    mediaMapList.remove(publicationId);
                }
                if (markerList.containsKey(publicationId)) {

                    Marker m = markerList.get(publicationId);
                    if (m != null) {
                        m.remove();
                    }
                    markerList.remove(publicationId);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            PreferenceUtils.saveString("deleted_publication_id", null, mActivity);
        }
        else if (PreferenceManager.isPostMessageEdited(mActivity)) {
            PreferenceManager.setPostMessageEdited(false, mActivity);
            String publicationId = PreferenceUtils.getString("updated_publication_id", null, mActivity);

            // Without the edited publication's id, the whole map reloads with a reset.
            if (TextUtils.isEmpty(publicationId)) {
                loadMapData(true);
            } else {
                if (hasPublication(publicationId)) {
                    Publications item = getPublication(publicationId);
                    if (item != null) {
                        if (markerList.containsKey(publicationId)) {
                            Marker m = markerList.get(publicationId);
                            m.remove();
                            markerList.remove(publicationId);
                            // The marker is removed and rebuilt from the cached item. Nothing
                            // happens when the publication is not cached or has no marker.
                            setUpMapMarker(item, false);
                        }
                    }
                }
                PreferenceUtils.saveString("updated_publication_id", null, mActivity);
            }
        }

        // onPause unregisters the sensor, so compass mode needs it registered again.
        if (viewMode == NPConstants.MAP_MODE_COMPASS) {
            registerSensor();
        }

    }
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
    private void initMapView() {
        try {
            // On first run, both the saved dialog type and the Google map type default to hybrid.
            int savedMapType = PreferenceUtils.getInt("MAP_TYPE", -1, mActivity);
            if (savedMapType == -1) {
                PreferenceUtils.saveInt("MAP_TYPE", MapTypeDialog.HYBRIDE, mActivity);
                savedMapType = MapTypeDialog.HYBRIDE;
            }
            int googleMapType = PreferenceUtils.getInt("GOOGLE_MAP_TYPE", GoogleMap.MAP_TYPE_HYBRID, mActivity);
            // The parcel switch defaults to on. It is copied into MapTypeDialog.switchParcOn,
            // which setUpLayer and the map type dialog read.
            parceling = PreferenceUtils.getBoolean("MAP_PARACELING", true, mActivity);

            MapTypeDialog.switchParcOn = parceling;

            map.setMapType(googleMapType);
            if (parceling) {
                mTileOverlayPC = map.addTileOverlay(new TileOverlayOptions().tileProvider(new CacheTileProviderFactory("pc", mActivity)));
            }
            // A top padding of 70 pixels keeps the map's own controls below the toolbar.
            map.setPadding(0, 70, 0, 0);
            map.getUiSettings().setZoomControlsEnabled(false);
            map.getUiSettings().setCompassEnabled(true);
            map.getUiSettings().setMyLocationButtonEnabled(false);
            map.getUiSettings().setAllGesturesEnabled(true);
            map.getUiSettings().setRotateGesturesEnabled(true);
            map.getUiSettings().setTiltGesturesEnabled(true);
            map.getUiSettings().setMapToolbarEnabled(false);
            // Throws SecurityException when location permission is missing; the catch below turns
            // that into a permission request.
            map.setMyLocationEnabled(true);

            map.setOnMyLocationChangeListener(new GoogleMap.OnMyLocationChangeListener() {

                @Override
                public void onMyLocationChange(Location location) {

                    // Location callbacks can still arrive after onDestroyView; they are dropped
                    // then.
                    if (isDestroyed) return;

                    Logger.d(TAG, "onLocationChanged ");
                    if (location != null) {

                        changedLat = location.getLatitude();
                        changedLon = location.getLongitude();

                        // Declination depends on position, altitude and time, so it is recomputed
                        // on every fix for the compass bearing.
                        GeomagneticField geomagneticField = new GeomagneticField(
                                Double.valueOf(location.getLatitude()).floatValue(),
                                Double.valueOf(location.getLongitude()).floatValue(),
                                Double.valueOf(location.getAltitude()).floatValue(),
                                System.currentTimeMillis());
                        mDeclination = geomagneticField.getDeclination();

                        // The distance moved is only logged.
                        double distanceChanged = SphericalUtil.computeDistanceBetween(new LatLng(userLat, userLon), new LatLng(changedLat, changedLon));
                        Logger.d(TAG, "onLocationChanged " + userLat + ", " + userLon + ", " + changedLat + ", " + changedLon + ", " + distanceChanged);
                        userLat = changedLat;
                        userLon = changedLon;

                        // The circle follows the user on each fix, sized to the current visible
                        // radius, with the same 550 m legend limit and 200 km limit as the
                        // camera-idle listener.
                        long radius = Utils.getRadius(map);
                        isShowLegend = radius <= 550f;
                        if (radius < 200000f) {
                            drawCircleOnMap(radius);
                        }
                    }
                }
            });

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

            setupMyLocation();
            // Runs when the camera settles. A zoom change or a forced load schedules a debounced
            // reload and redraws the circle; a pan without a zoom change is left to the touch
            // wrapper. It also reapplies the parcel layer and restarts the 10-second toolbar
            // timer.
            map.setOnCameraIdleListener(() -> {
                touchingScreen = false;
                Logger.d(TAG, "onCameraChange >> current zoomLevel = " + zoomLevel + " isForceLoadData =" + isForceLoadData);
                CameraPosition cameraPosition = map.getCameraPosition();
                // zoomLevel is updated only here, so it holds the last settled zoom;
                // zoomLevelCompass is synced to it.
                if (zoomLevel != cameraPosition.zoom || isForceLoadData) {
                    zoomLevel = cameraPosition.zoom;
                    zoomLevelCompass = zoomLevel;

                    long radius = Utils.getRadius(map);
                    isShowLegend = radius <= 550f;
                    System.out.println("Radius: " + radius + " ,Zoom:" + cameraPosition.zoom);
                    // Beyond 200 km of visible radius nothing loads: the minimum-zoom message
                    // shows, and the circle and its labels are removed.
                    if (radius < 200000f) {
                        if (mHandler != null) {
                            mHandler.removeCallbacks(mUpDateMediaTimerTask);
                        }
                        mHandler = new Handler();
                        mHandler.postDelayed(mUpDateMediaTimerTask, DELAY_UPDATE);
                        tvMinZoom.setVisibility(View.GONE);
                        if (scaleBarView != null) {
                            scaleBarView.setVisibility(View.VISIBLE);
                        }
                        drawCircleOnMap(radius);
                    } else {
                        tvMinZoom.setVisibility(View.VISIBLE);
                        if (mRadiusTop != null) {
                            mRadiusTop.remove();
                            mRadiusTop = null;
                        }
                        if (mRadiusBottom != null) {
                            mRadiusBottom.remove();
                            mRadiusBottom = null;
                        }
                        if (mCircle != null) {
                            mCircle.remove();
                            mCircle = null;
                        }
                    }
                } else {
                    // Consumes the flag set by a drag that left location-follow mode.
                    if (isTriggerMyPosition) {
                        Logger.d(TAG, "onCameraChange >> no zoom change");
                        isTriggerMyPosition = false;
                    }
                }
                setUpLayer();

                handler.postDelayed(runnable, 10000);
            });

            // Runs during every camera move. It cancels the pending toolbar return and, only when
            // the move comes from a finger, slides the toolbar up.
            map.setOnCameraMoveListener(() -> {
                touchingScreen = true;
                handler.removeCallbacks(runnable);
                Log.d("counterMovement",""+mMapIsTouched+"mMapIsTouched");
                Log.d("counterMovement",""+toolbarOpen+"ToolbarOpen");
                mActivity.getSupportActionBar();
                if (toolbarOpen&&mMapIsTouched) {
                    toolbar.animate().translationY(-toolbar.getHeight()).setInterpolator(new AccelerateInterpolator(1)).withEndAction(() -> {
                        toolbar.setVisibility(View.GONE);
                        btn_recenter.animate().translationY(0).setInterpolator(new AccelerateInterpolator(1)).start();
                        toolbar_close.setVisibility(View.VISIBLE);
                        warning_filter.setVisibility(View.GONE);
                    }).start();
                    toolbarOpen = false;
                }
            });

            initMapClickListener();
            // Outside draw mode, a long press starts a new publication at the pressed point.
            map.setOnMapLongClickListener(latlng -> {
                if (isDrawPoligon) {
                    return;
                }
                // start a new publication at the pressed location
                mActivity.setTargetLocation(latlng);
                addNewPublication(NPConstants.FROM_MAP);
            });

            // Reapplies the saved overlay type, which also removes overlays that do not match it.
            setupMapType(savedMapType);
        } catch (SecurityException e) {
                showPermissionDialog(true);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void setupMyLocation() throws SecurityException {
        // Chooses the starting centre. A favourite address handed over by the activity wins and is
        // consumed. Otherwise the device location is used, or central Paris when there is none; a
        // saved pin point then overrides it, and after that the point saved before opening the
        // favourites screen.
        super.setupMyLocation();
        Logger.d(TAG, "setupMyLocation ");
        map.setMyLocationEnabled(true);
        Location loc = map.getMyLocation();
        // Falls back to Utils.getCurrentLocation when the map has no fix yet.
        if (loc == null) {
            loc = Utils.getCurrentLocation(mActivity);
        }
        if (loc != null) {
            currentLocation = loc;
            userLat = loc.getLatitude();
            userLon = loc.getLongitude();
        }

        // The favourite address is cleared after use, so it applies to one opening only.
        if (!TextUtils.isEmpty(mActivity.getmFavoriteLat()) && !TextUtils.isEmpty(mActivity.getmFavoriteLng())) {
            try {
                latitude = Double.valueOf(mActivity.getmFavoriteLat());
                longitude = Double.valueOf(mActivity.getmFavoriteLng());
                isForceLoadData = true;
                mActivity.setFavoriteAddress("", "");
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {

            if (loc != null) {
                latitude = userLat;
                longitude = userLon;
                PreferenceUtils.saveString("Last_Lat", "" + latitude, mActivity);
                PreferenceUtils.saveString("Last_Lng", "" + longitude, mActivity);
            } else {
                // default to the center of Paris.
                latitude = 48.8588589;
                longitude = 2.3470599;
            }

            // A pin point saved by menu_save overrides the device location as the starting centre.
            if (PreferenceUtils.getString("Point_Last_Lat", null, this.mActivity) != null && PreferenceUtils.getString("Point_Last_Lng", null, mActivity) != null) {
                latitude = Double.valueOf(PreferenceUtils.getString("Point_Last_Lat", null, this.mActivity));
                longitude = Double.valueOf(PreferenceUtils.getString("Point_Last_Lng", null, this.mActivity));
            }

            // Center on the last favorite location when coming from that screen
            if(na.getCurrentScreen() == NPConstants.FROM_MAP_FAVORITE) {
                latitude = Double.parseDouble( PreferenceUtils.getString("last_lat_for_favorite", Double.toString(latitude), mActivity));
                longitude = Double.parseDouble( PreferenceUtils.getString("last_lng_for_favorite", Double.toString(longitude), mActivity) );
            }
        }

        // Exact equality with the device position means the camera follows the user, so the
        // recentre button is hidden; any other centre shows it.
        if (latitude == userLat && longitude == userLon) {
            viewMode = NPConstants.MAP_MODE_MY_LOCATION;
            btn_recenter.setVisibility(View.GONE);
        } else {
            viewMode = NPConstants.MAP_MODE_NORMAL;
            btn_recenter.setVisibility(View.VISIBLE);
        }
        Logger.i(TAG, "Latitude = " + latitude);
        Logger.i(TAG, "Longitude = " + longitude);

        LatLng latlng = new LatLng(latitude, longitude);
        // Animates to the centre at the current zoom, which is 18 on first run.
        CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(latlng, zoomLevel);
        map.animateCamera(cameraUpdate);
        zoomLevelCompass = zoomLevel;
    }
    private void showPermissionDialog(boolean showRequestDialog) {

        // Requests both location permissions. The request code tells whether the map setup or the
        // location button asked.
        if (!checkPermission(mActivity, "android.permission.ACCESS_FINE_LOCATION")) {
            String[] permissions = {"android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_FINE_LOCATION"};
            ActivityCompat.requestPermissions(mActivity, permissions, showRequestDialog ? BaseDialog.PERMISSION_LOCATION_MAP_REQUEST_CODE : BaseDialog.PERMISSION_LOCATION_BUTTON_REQUEST_CODE);
        }
    }
    public void showFilterDialogFragment(){
        // Shows the custom filter chip first and saves it as the preset before the dialog opens.
        System.arraycopy(listFilterNameInitialState,0,listFilterName,0,listFilterNameInitialState.length);
        filterView.smoothScrollToPosition(0);
        placeItemSelectedFirst(FILTER_CUSTOM);
        PreferenceUtils.saveInt("master_filter",FILTER_CUSTOM,mActivity);
        filterView.getAdapter().notifyDataSetChanged();

        // Only one dialog opens at a time. It starts from the saved keyword and turns the custom
        // filter on in memory.
        if (!isShowDialogFragment) {
            isShowDialogFragment = true;
            globalFilterActive = true;
            isFilterOn = true;
            search = PreferenceUtils.getString("tmp_filter_search_value", "", mActivity);
            // The callback stores the keyword. When it reports a change, the filter is recounted
            // and a reset load starts with the new filter.
            FilterDialogFragment fde = new FilterDialogFragment(mActivity, (isChange, searchPreview) -> {
                search = searchPreview;

                PreferenceUtils.saveString("tmp_filter_search_value", search, mActivity);
                if (isChange) {
                    updateFilterStatus(true);
                    tvNoFilterSelected.setVisibility(View.GONE);

                    if (getMediaLocalTask != null) {
                        getMediaLocalTask.cancel(true);
                    }
                    getMediaLocalTask = new GetMediaLocal(true,false);
                    getMediaLocalTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                }
            },R.style.CustomDialog,NPConstants.FROM_MAP,search);
           // On dismiss, the temporary "tmp_" filter keys the dialog used are removed, and the
           // switch and labels are refreshed without a recount.
           fde.setOnDismissListener(dialogInterface -> {
                isShowDialogFragment = false;
                PreferenceUtils.remove("tmp_filter_value", mActivity);
                PreferenceUtils.remove("tmp_moi_displayshare", mActivity);
                PreferenceUtils.remove("tmp_amis_displayshare", mActivity);
                PreferenceUtils.remove("tmp_person_filter_value", mActivity);
                PreferenceUtils.remove("tmp_group_filter_value", mActivity);
                PreferenceUtils.remove("tmp_hunt_filter_value", mActivity);
                PreferenceUtils.remove("tmp_filter_category_enabled", mActivity);
                PreferenceUtils.remove("tmp_filter_category_value", mActivity);
                PreferenceUtils.remove("tmp_filter_category_value", mActivity);
                PreferenceUtils.remove("tmp_filter_quand", mActivity);
                updateFilterStatus(false);
            });
           fde.show();

        }

    }

    private LatLng computeCentroid(List<LatLng> points) {
        // Plain average of the vertex coordinates: (0,0), (0,2), (2,0) gives (0.667, 0.667). With
        // no points n is 0, and the double divisions give NaN.
        double latitude = 0;
        double longitude = 0;
        int n = points.size();

        for (LatLng point : points) {
            latitude += point.latitude;
            longitude += point.longitude;
        }

        return new LatLng(latitude / n, longitude / n);
    }

    public void changeSelectedFilter(int filterId, boolean isUpdate) {
        // Always saves the preset. With isUpdate, it also cancels running distributor, shape and
        // publication tasks and schedules a full reset reload one second later, restarting the
        // wait on each call.
        masterFilter = filterId;
        PreferenceUtils.saveInt("master_filter", masterFilter, mActivity);
        if (isUpdate) {
            if (getDistributorDoInBackground != null) {
                getDistributorDoInBackground.cancel(true);
            }

            if (getShapeInBackground != null) {
                getShapeInBackground.cancel(true);
            }

            if (getMediaLocalTask != null) {
                getMediaLocalTask.cancel(true);
            }
            if (mUpdateDataHandler == null) {
                mUpdateDataHandler = new Handler();
            } else {
                mUpdateDataHandler.removeCallbacks(mUpDateDataTask);
            }
            mUpdateDataHandler.postDelayed(mUpDateDataTask, 1000);
        }
    }

    private void showPopUpIfMultipleFilterSelected(int filterId, boolean isUpdate) {
        // With the custom filter on, the user is asked whether the preset should replace it;
        // otherwise the preset applies at once.
        if (isFilterOn) {
            MultipleFilterDialog myDiag = new MultipleFilterDialog(mActivity,
                    dialogWasConfirmed -> setCorrectFilter(dialogWasConfirmed, filterId, isUpdate));
            myDiag.show();
        } else {
            changeSelectedFilter(filterId, isUpdate);
        }
    }

    private void setCorrectFilter(boolean dialogWasConfirmed, int filterId, boolean isUpdate) {
        // If confirmed, the preset replaces the custom filter. If declined, the custom filter is
        // reselected and its chip moves to the front.
        if (dialogWasConfirmed) {
            changeSelectedFilter(filterId, isUpdate);

            globalFilterActive = true;
            isFilterOn = false;
        } else {
            changeSelectedFilter(FILTER_CUSTOM, isUpdate);
            filterView.smoothScrollToPosition(0);
            placeItemSelectedFirst(FILTER_CUSTOM);
            RecyclerView.Adapter adapter = filterView.getAdapter();
            adapter.notifyDataSetChanged();

            globalFilterActive = false;
            isFilterOn = true;
        }
    }

    @TargetApi(android.os.Build.VERSION_CODES.JELLY_BEAN)
    @RequiresApi(api = android.os.Build.VERSION_CODES.JELLY_BEAN)
    @Override
    public void onClick(View v) {
        // The transaction is used only by the favourites case.
        FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();

        switch (v.getId()) {
            case R.id.carte_ic_ressentrer:
                // The location icon toggles between following the user and compass mode. Leaving
                // compass mode resets bearing and tilt to 0 around the user. In normal mode this
                // icon does nothing; btn_recenter handles that case.
                if (viewMode == NPConstants.MAP_MODE_COMPASS) {
                    unregisterSensor();

                    viewMode = NPConstants.MAP_MODE_MY_LOCATION;
                    ivMyLocation.setImageResource(R.drawable.ic_live_gps_normal);
                    updateCamera(0, 0, zoomLevel);
                } else if (viewMode == NPConstants.MAP_MODE_MY_LOCATION) {
                    registerSensor();

                    viewMode = NPConstants.MAP_MODE_COMPASS;
                    ivMyLocation.setImageResource(R.drawable.ic_map_gps_compass);
                }
                break;
            case R.id.carte_ic_mon_statut:
                MapStatutDialog myDiag = new MapStatutDialog(mActivity, state -> {

                });
                myDiag.show();
                break;
            case R.id.carte_ic_filtre_les_participants:
                FilterParticipantsDialog filter = new FilterParticipantsDialog(mActivity);
                filter.show();
                break;
            case R.id.iv_toolbar_close:
                // Slides the toolbar up by its height, then hides it and shows the small reopen
                // bar.
                toolbar.animate().translationY(-toolbar.getHeight())
                        .setInterpolator(new AccelerateInterpolator(1f))
                        .withEndAction(() -> {
                                toolbar.setVisibility(View.GONE);
                                btn_recenter.animate()
                                        .translationY(0f)
                                        .setInterpolator(new AccelerateInterpolator(1f)).start();

                                toolbar_close.setVisibility(View.VISIBLE);
                                warning_filter.setVisibility(View.GONE);
                        }).start();
                toolbarOpen = false;
                break;
            case R.id.iv_toolbar_open:
                toolbar.setVisibility(View.VISIBLE);

                toolbar_close.setVisibility(View.GONE);
                toolbar.animate().translationY(0.0f)
                        .setInterpolator(new AccelerateInterpolator(1f))
                        .withEndAction(() -> btn_recenter.animate()
                                .translationY(0f)
                                .setInterpolator(new AccelerateInterpolator(1f))
                                .start())
                        .start();
                toolbarOpen = true;
                break;
            case R.id.rl_favorite:
                showFavoriteDialog(ft);
                break;
            case R.id.rl_filter:
                showFilterDialogFragment();
                break;
            case R.id.rl_search:
                showSearchDialog();
                break;
            case R.id.rl_print:
                showPrintMapDialog();
                break;
            // Cancels the active mode. In publication mode it leaves that mode. In draw mode it
            // removes the pins, puts back the shape being edited (its polygon was removed when
            // editing started) and leaves draw mode. On the favourite screen it returns to the map
            // screen and leaves favourite mode.
            case R.id.menu_delete:
                if (isAddingPub && na.getCurrentScreen() != NPConstants.FROM_MAP_FAVORITE) {
                    showAddMarkerMode();
                } else if (na.getCurrentScreen() != NPConstants.FROM_MAP_FAVORITE) {
                    if (points.size() > 0) {
                        for (int i = 0; i < markerListPoligon.size(); i++) {
                            markerListPoligon.get(i).remove();
                        }

                        markerListPoligon.clear();
                        points.clear();

                        drawPolygon(points);
                    }

                    if (editItem != null) {
                        drawShape(editItem, true);
                        editItem = null;
                    }

                    showDrawMode();
                } else {
                    na.setCurrentScreen(NPConstants.FROM_MAP);
                    showFavoriteMarkerMode();
                }
                break;
            case R.id.menu_save:
                // The camera centre, which the fixed pin marks, becomes the target location. It is
                // also saved as the "Point_Last" point that setupMyLocation starts from next time.
                double centerLat = map.getCameraPosition().target.latitude;
                double centerLon = map.getCameraPosition().target.longitude;
                userLat = centerLat;
                userLon = centerLon;
                PreferenceUtils.saveString("Point_Last_Lat", "" + centerLat, mActivity);
                PreferenceUtils.saveString("Point_Last_Lng", "" + centerLon, mActivity);
                mActivity.setTargetLocation(new LatLng(centerLat, centerLon));

                // The mode decides the action: a new publication, saving the drawn shape, or a new
                // favourite place.
                if (isAddingPub && na.getCurrentScreen() != NPConstants.FROM_MAP_FAVORITE) {
                    isAddingPub = false;

                    Log.d("UserPosition", centerLat + " : " + centerLon);

                    if (fromSentinelle) {
                        addNewPublication(NPConstants.FROM_SENTINELLE);
                    } else {
                        addNewPublication(NPConstants.FROM_MAP);
                    }
                } else if (na.getCurrentScreen() != NPConstants.FROM_MAP_FAVORITE) {
                    saveShape();
                } else {
                    addNewFavoritePlace();
                }
                break;
            case R.id.action_agenda:
                addAgenda(fabMenuMain);
                break;
            case R.id.action_groupe:
                addGroup(fabMenuMain);
                break;
            case R.id.action_amis:
                addAmis(fabMenuMain);
                break;
            case R.id.action_favorite_1:
                addFavoritePlace(fabMenuMain);
                break;
            case R.id.map_events:
                // Tapping the preset that is already selected does nothing.
                if (masterFilter != FILTER_EVENTS) {
                    showPopUpIfMultipleFilterSelected(FILTER_EVENTS, true);
                }
                break;
            case R.id.map_animaux:
                if (masterFilter != FILTER_ANIMAUX) {
                    showPopUpIfMultipleFilterSelected(FILTER_ANIMAUX, true);
                }
                break;
            case R.id.map_habitats:
                if (masterFilter != FILTER_HABITATS) {
                    showPopUpIfMultipleFilterSelected(FILTER_HABITATS, true);
                }
                break;
            case R.id.map_equipements:

                if (masterFilter != FILTER_EQUIP) {
                    showPopUpIfMultipleFilterSelected(FILTER_EQUIP, true);
                }
                break;
            case R.id.map_armory:
                if (masterFilter != FILTER_ARMORY) {
                    showPopUpIfMultipleFilterSelected(FILTER_ARMORY, true);
                }
                break;
            case R.id.map_all:
                if (masterFilter != FILTER_ALL) {
                    showPopUpIfMultipleFilterSelected(FILTER_ALL, true);
                }
                break;
            case R.id.rl_reload:
                // The first three reloads ask for confirmation, counted in "refresh_count"; from
                // the fourth on, the map reloads directly.
                int refreshCount = PreferenceUtils.getInt("refresh_count", 0, mActivity);
                if (refreshCount <3) {
                    CommonMethods.showConfirmMessageYesNo(mActivity, mActivity.getString(R.string.refresh_map_dialog_title), mActivity.getString(R.string.refresh_map_dialog_content),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    MapFragment.this.refreshData();
                                }
                            });
                    PreferenceUtils.saveInt("refresh_count", refreshCount+1, mActivity);
                } else {
                    refreshData();
                }
                break;
            case R.id.btn_recenter:
                // Recentring moves the camera to the user only in normal mode.
                if (viewMode == NPConstants.MAP_MODE_NORMAL) {
                    showMyLocation(false);
                }
                break;
            case R.id.show_settings:
                showSettingsDialogFragment();
                break;

            case R.id.action_discussion:
                addDiscussion();
                break;

            case R.id.action_camera:
                // In normal mode the camera first centres on the user with the VR flag set; in the
                // other modes the AR view opens directly.
                fabMenu.hideMenu(false);
                if (viewMode == NPConstants.MAP_MODE_NORMAL) {
                    showMyLocation(true);
                } else {
                    showVRMode();
                }
                break;

            case R.id.discussion_layout:
                showAddMarkerMode();
                break;

            case R.id.draw_layout:
                showDrawMode();
                break;

            case R.id.maptype_layout:
                showMapType();
                break;

            case R.id.meteo_layout:
                // The weather and wind dialogs use the camera centre, not the device position.
                LatLng latLng = map.getCameraPosition().target;
                MeteoDialog meteoDialog = new MeteoDialog(mActivity, latLng.latitude, latLng.longitude, NPConstants.FROM_MAP);
                meteoDialog.show();
                break;

            case R.id.vent_layout:
                LatLng latLng1 = map.getCameraPosition().target;
                VentDialog ventDialog = new VentDialog(mActivity, latLng1.latitude, latLng1.longitude, NPConstants.FROM_MAP);
                ventDialog.show();
                break;

            case R.id.menu_button:
                // Shows the tool menu in place of its trigger button.
                if (!fabMenu.isOpened()) {
                    fabMenu.setVisibility(View.VISIBLE);
                    fabMenuButton.setVisibility(View.INVISIBLE);
                    fabMenu.open(true);
                }
                break;
        }
    }

    private void disableDrawMode() {
        // Empties the pins and the preview polygon, then toggles draw mode; this relies on draw
        // mode being on.
        editItem = null;
        if (points.size() > 0) {
            for (int i = 0; i < markerListPoligon.size(); i++) {
                markerListPoligon.get(i).remove();
            }

            markerListPoligon.clear();
            points.clear();

            drawPolygon(points);
        }
        showDrawMode();
    }

    private float getZoomLevel(boolean isPrintMode) {
        // Buckets the settled zoom into sizes the marker layouts know. Print mode maps 20 and up
        // to 20, 17 to under 20 to 18, 15 to under 17 to 16, 13 to under 15 to 14, and 11 to under
        // 13 to 12. The other mode maps 17 and up to 18, and 13 to under 17 to 14. Anything lower
        // gives 0; 16.4 gives 16 in print mode and 14 otherwise.
        if (isPrintMode) {
            if (zoomLevel >= 20) {
                return 20.0f;
            } else if (zoomLevel >= 17) {
                return 18.0f;
            } else if (zoomLevel >= 15) {
                return 16.0f;
            } else if (zoomLevel >= 13) {
                return 14.0f;
            } else if (zoomLevel >= 11) {
                return 12.0f;
            }
        } else {
            if (zoomLevel >= 17) {
                return 18.0f;
            } else if (zoomLevel >= 13) {
                return 14.0f;
            }
        }

        return 0.0f;
    }

    private void setUpMapMarker(Publications mediaPost, boolean isPrintMode) {

        // Does nothing when the fragment is detached or the post is missing, as when a reset
        // emptied the cache before the progress message arrived.
        if (!isAdded() || mediaPost == null) {
            System.out.println("Mediapost null");
            return;
        }
        try {
            // The owner is compared with the current user ignoring case, to pick the "my post"
            // icons.
            boolean isMyPost = mediaPost.getOwnerId().equalsIgnoreCase(currentUserId);

            System.out.println("setUpMapMarker post Id " + mediaPost.getPostId() + " legend " + mediaPost.getLegend());

            // Print mode uses its own layout and keeps that layout's sizes instead of zoom-based
            // ones.
            int resource = R.layout.custom_marker_layout1;
            if (isPrintMode) {
                resource = R.layout.custom_marker_layout_print;
            }

            LayoutInflater inflater = (LayoutInflater) mActivity
                    .getSystemService(android.content.Context.LAYOUT_INFLATER_SERVICE);
            final View marker = inflater.inflate(resource, null);

            final ImageView map_image = (ImageView) marker.findViewById(R.id.image);

            final TextView legendView = (TextView) marker.findViewById(R.id.tv_legende);
            legendView.setVisibility(isShowLegend ? View.VISIBLE : View.GONE);

            ViewGroup.LayoutParams markerParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);

            // Coordinates are parsed from strings. A bad value throws, the catch below handles it,
            // and no marker is added.
            final LatLng markerLatLng = new LatLng(Double.parseDouble(mediaPost.getLati()),
                    Double.parseDouble(mediaPost.getLongi()));

            if (!isPrintMode) {
                // Marker and legend size follow the zoom level stored with the publication
                Resources resources = mActivity.getResources();
                RelativeLayout.LayoutParams legendParams = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                int markerSize;
                float textSize;
                // The post's zoom is a getZoomLevel(true) bucket, so only 12, 14, 16, 18 and 20
                // get dedicated sizes; 0 and any other value get the smallest. A zoom of 16 gives
                // a 24dp image and a 16sp legend.
                switch ((int) mediaPost.getZoomlevel()) {
                    case 12:
                        markerSize = resources.getDimensionPixelOffset(R.dimen.marker_width_heigh_16dp);
                        textSize = 10.0f;
                        break;
                    case 14:
                        markerSize = resources.getDimensionPixelOffset(R.dimen.marker_width_heigh_20dp);
                        textSize = 12.0f;
                        break;
                    case 16:
                        markerSize = resources.getDimensionPixelOffset(R.dimen.marker_width_heigh_24dp);
                        textSize = 16.0f;
                        break;
                    case 18:
                        markerSize = resources.getDimensionPixelOffset(R.dimen.marker_width_heigh_28dp);
                        textSize = 18.0f;
                        break;
                    case 20:
                        markerSize = resources.getDimensionPixelOffset(R.dimen.marker_width_heigh);
                        textSize = 20.0f;
                        break;
                    default:
                        markerSize = resources.getDimensionPixelOffset(R.dimen.marker_width_heigh_12dp);
                        textSize = 6.0f;
                        break;
                }
                legendView.setTextSize(textSize);
                // The legend text starts half a marker width in, and the legend is offset three
                // fifths of the marker width to the right. A 40 px marker gives 20 px of padding
                // and a 24 px margin.
                legendView.setPadding(markerSize / 2, 0, resources.getDimensionPixelOffset(R.dimen.dimen_five), 0);
                legendParams.setMargins(markerSize * 3 / 5, resources.getDimensionPixelOffset(R.dimen.line), 0, 0);
                map_image.setLayoutParams(new RelativeLayout.LayoutParams(markerSize, markerSize));
                legendView.setLayoutParams(legendParams);
            }

            if (!TextUtils.isEmpty(mediaPost.getLegend())) {
                legendView.setText(mediaPost.getLegend());
            } else {
                legendView.setVisibility(View.GONE);
            }

            // The type decides the default icon and the snippet type. For photos, videos and
            // messages, the user's own posts get a different icon.
            if (mediaPost.getMediaType().equals(getString(R.string.photo_type))) {
                map_image.setImageResource(isMyPost ? R.drawable.ic_my_photo_on_map
                        : R.drawable.ic_photo_on_map);
                // The marker is placed with the default icon first, so the post is visible while
                // its pictogram downloads.
                generateMarkerOnMap(mediaPost, "photo", marker, markerLatLng, markerParams,
                        map_image);

                if (!TextUtils.isEmpty(mediaPost.getMarkerPicto())) {

                    imageLoader.loadImage(BaseWebService.getBaseImageUrl() + mediaPost.getMarkerPicto(),
                            markerEmpty, new ImageLoadingListener() {
                                @Override
                                public void onLoadingStarted(String imageUri, View view) {

                                }

                                @Override
                                public void onLoadingFailed(String imageUri, View view,
                                                            FailReason failReason) {

                                }

                                @Override
                                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                    // The pictogram replaces the icon of the same marker only if
                                    // the post is still cached; a reset since the request has
                                    // dropped it otherwise.
                                    if (hasPublication(mediaPost.getPostId())) {
                                        map_image.setImageBitmap(loadedImage);
                                        generateMarkerOnMap(mediaPost, "photo", marker, markerLatLng,
                                                markerParams, map_image);
                                    }
                                }

                                @Override
                                public void onLoadingCancelled(String imageUri, View view) {

                                }
                            });
                }
            } else if (mediaPost.getMediaType().equals(getString(R.string.video_type))) {
                map_image.setImageResource(isMyPost ? R.drawable.ic_my_video_on_map
                        : R.drawable.ic_video_on_map);
                generateMarkerOnMap(mediaPost, "video", marker, markerLatLng, markerParams,
                        map_image);

                if (!TextUtils.isEmpty(mediaPost.getMarkerPicto())) {

                    imageLoader.loadImage(BaseWebService.getBaseImageUrl() + mediaPost.getMarkerPicto(),
                            markerEmpty, new ImageLoadingListener() {
                                @Override
                                public void onLoadingStarted(String imageUri, View view) {

                                }

                                @Override
                                public void onLoadingFailed(String imageUri, View view,
                                                            FailReason failReason) {

                                }

                                @Override
                                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                    if (hasPublication(mediaPost.getPostId())) {
                                        map_image.setImageBitmap(loadedImage);
                                        generateMarkerOnMap(mediaPost, "video", marker, markerLatLng,
                                                markerParams, map_image);
                                    }
                                }

                                @Override
                                public void onLoadingCancelled(String imageUri, View view) {

                                }
                            });
                }
            } else if (mediaPost.getMediaType().equals("AGENDA_TYPE")) {
                map_image.setImageResource(R.drawable.ic_agenda_on_map);
                generateMarkerOnMap(mediaPost, "agenda", marker, markerLatLng, markerParams,
                        map_image);
            } else {
                // Any type other than photo, video or agenda is shown as a message.
                map_image.setImageResource(
                        isMyPost ? R.drawable.maps_and_location : R.drawable.ic_text_on_map);
                generateMarkerOnMap(mediaPost, "message", marker, markerLatLng, markerParams,
                        map_image);

                if (!TextUtils.isEmpty(mediaPost.getMarkerPicto())) {

                    imageLoader.loadImage(BaseWebService.getBaseImageUrl() + mediaPost.getMarkerPicto(),
                            markerEmpty, new ImageLoadingListener() {
                                @Override
                                public void onLoadingStarted(String imageUri, View view) {

                                }

                                @Override
                                public void onLoadingFailed(String imageUri, View view,
                                                            FailReason failReason) {

                                }

                                @Override
                                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                    if (hasPublication(mediaPost.getPostId())) {
                                        map_image.setImageBitmap(loadedImage);
                                        generateMarkerOnMap(mediaPost, "message", marker, markerLatLng,
                                                markerParams, map_image);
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

    public Bitmap createDrawableFromView(Context context, View view, ViewGroup.LayoutParams params) {
        // Renders a detached view to a bitmap. The raw pixel sizes are passed as measure specs
        // with zero mode bits, which is UNSPECIFIED, so the view measures at its preferred size
        // and the bitmap takes that size. Returns null after running out of memory.
        try {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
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

    private void generateMarkerOnMap(Publications mediaPost, String fine, View viewRoot, LatLng publicationCoord, ViewGroup.LayoutParams lpRoot, ImageView vMarkerImage) {
        // Anchors the marker at its bottom edge, horizontally under the centre of the icon image;
        // a 40 px image in a 200 px wide view gives 0.1. If the view's measured width is 0, the
        // anchor stays 0.2.
        Bitmap bmp = createDrawableFromView(mActivity, viewRoot, lpRoot);
        float xAnchor = 0.2f;
        if (bmp != null) {
            BitmapDescriptor icon = BitmapDescriptorFactory.fromBitmap(bmp);
            if (viewRoot.getMeasuredWidth() > 0) {
                xAnchor = (vMarkerImage.getMeasuredWidth() / 2.f) / viewRoot.getMeasuredWidth();
            }
            // Agenda markers are keyed with the "AGENDA_TYPE" prefix, matching mediaMapList, so
            // they do not clash with publication ids.
            if (mediaPost.getMediaType().contains("AGENDA_TYPE")) {
                String markerId = "AGENDA_TYPE" + mediaPost.getPostId();
                Marker publicationMarker = markerList.get(markerId);
                if (publicationMarker != null) {
                    publicationMarker.setIcon(icon);
                    publicationMarker.setAnchor(xAnchor, 1);
                } else {
                    // The snippet, "type|key", is how the marker click handler finds the item
                    // again.
                    MarkerOptions markerOptions = new MarkerOptions().position(publicationCoord).snippet(fine + "|" + markerId).icon(icon);
                    markerOptions.anchor(xAnchor, 1);
                    Marker newMarker = map.addMarker(markerOptions);
                    markerList.put(markerId, newMarker);
                }
            } else {
                Marker publicationMarker = markerList.get(mediaPost.getPostId());
                if (publicationMarker != null) {
                    publicationMarker.setIcon(icon);
                    publicationMarker.setAnchor(xAnchor, 1);
                } else {
                    MarkerOptions markerOptions = new MarkerOptions().position(publicationCoord).snippet(fine + "|" + mediaPost.getPostId()).icon(icon);
                    markerOptions.anchor(xAnchor, 1);
                    Marker newMarker = map.addMarker(markerOptions);
                    markerList.put(mediaPost.getPostId(), newMarker);
                }
            }
        }
    }

    @Override
    public void onDestroyView() {
        // isDestroyed silences late location callbacks and distributor work. The load tasks and
        // the pending timed reload are stopped, and the analytics event opened in onCreateView is
        // closed.
        super.onDestroyView();
        isDestroyed = true;
        if (refreshTask != null) {
            refreshTask.cancel(true);
        }

        if (getMediaLocalTask != null)
            getMediaLocalTask.cancel(true);

        if (mHandler != null) mHandler.removeCallbacks(mUpDateMediaTimerTask);

        if (fromSentinelle)
            FlurryAgent.endTimedEvent("MapSentinelle");
        else
            FlurryAgent.endTimedEvent(MapFragment.class.getName());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Removes the child map fragment through the activity's fragment manager.
     */
    public void clearMapInstance() {
        try {
            @SuppressWarnings("ConstantConditions") SupportMapFragment f = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.mapFragment);
            if (f != null) {
                (getActivity()).getSupportFragmentManager().beginTransaction().remove(f).commit();
                // Requests the map from the removed fragment again and stores it in map.
                f.getMapAsync(map -> this.map = map);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Load Data on Map
     */
    public void loadMapData(final boolean isFirstLoad) {
        // Reads the visible bounds and centre and saves the centre, then cancels any running
        // publication task and starts a new one. isFirstLoad true empties the caches and clears
        // the map first. The map must already be ready.
        Logger.d(TAG, "loadMapData ");
        CameraPosition cPos = map.getCameraPosition();
        LatLng center = cPos.target;
        LatLngBounds curScreen = map.getProjection().getVisibleRegion().latLngBounds;
        LatLng nebound = curScreen.northeast;
        LatLng swbound = curScreen.southwest;
        double southLatitude = swbound.latitude;
        double southLongitude = swbound.longitude;
        double northLatitude = nebound.latitude;
        double northLongitude = nebound.longitude;

        // Get latitude and longitude
        sw_Lat = Double.toString(southLatitude);
        sw_Lng = Double.toString(southLongitude);
        ne_Lat = Double.toString(northLatitude);
        ne_Lng = Double.toString(northLongitude);

        latitude = center.latitude;
        longitude = center.longitude;

        Logger.d("Values", "" + southLatitude + "---" + southLongitude + "---" + northLatitude + "---" + northLongitude + " isFirstLoad = " + isFirstLoad);

        // The bounds are already stored; a detached fragment stops here, before touching
        // preferences.
        if (getActivity() == null || !isAdded()) return;
        // Save last position
        PreferenceUtils.saveString("Last_Lat", "" + latitude, mActivity);
        PreferenceUtils.saveString("Last_Lng", "" + longitude, mActivity);

        // Refresh distributors
        if (getMediaLocalTask != null) {
            // cancel(false) lets the old task's background work finish, but its result goes to
            // onCancelled, which clears isLoading.
            getMediaLocalTask.cancel(false);
        }
        getMediaLocalTask = new GetMediaLocal(isFirstLoad, false);
        getMediaLocalTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public static LatLng getCenterOfPolygon(List<LatLng> polygon) {
        // Same vertex average as computeCentroid; an empty list gives NaN.
        double[] centroid = {0.0, 0.0};
        for (int i = 0; i < polygon.size(); i++) {
            centroid[0] += polygon.get(i).latitude;
            centroid[1] += polygon.get(i).longitude;
        }

        int totalPoints = polygon.size();
        centroid[0] = centroid[0] / totalPoints;
        centroid[1] = centroid[1] / totalPoints;

        return new LatLng(centroid[0], centroid[1]);
    }

    /**
     * The ids of a saved "who" selection: "12_a,7_b" gives "12,7", the part of each entry before
     * its first underscore.
     */
    private String getIds(String data) {
        // Every entry needs an underscore; without one, indexOf returns -1 and substring throws.
        if (TextUtils.isEmpty(data))
            return "";
        List<String> ids = new ArrayList<>();
        for (String value : data.split(","))
            ids.add(value.substring(0, value.indexOf("_")));
        return TextUtils.join(",", ids);
    }

    public void initMapClickListener() {
        // The adapter fills distributor info windows; other markers get the default window.
        infoWindowAdapter = new CustomInfoWindowAdapter();
        map.setInfoWindowAdapter(infoWindowAdapter);

        map.setOnPolygonClickListener(new GoogleMap.OnPolygonClickListener() {
            @Override
            public void onPolygonClick(Polygon polygon) {
                // The tag is the shape id set by drawShape; taps are ignored while drawing.
                if (isDrawPoligon) return;
                String id = polygon.getTag().toString();
                if (!TextUtils.isEmpty(id)) showEditDialog(id);
            }
        });
        map.setOnMarkerClickListener(marker -> {
            // In draw mode, tapping any marker adds a new draggable pin at that marker's exact
            // position, so vertices can snap to existing points. Returning true suppresses the
            // default marker behaviour.
            if (isDrawPoligon) {
                BitmapDescriptor icon = BitmapDescriptorFactory.fromBitmap(getBitmapFromDrawable(mActivity, R.drawable.red_pin));

                Marker mParcelMarker;
                MarkerOptions options = new MarkerOptions().position(marker.getPosition()).icon(icon).draggable(true);
                mParcelMarker = map.addMarker(options);
                mParcelMarker.setTag(marker.getPosition());
                markerListPoligon.add(mParcelMarker);

                points.add(marker.getPosition());
                drawPolygon(points);
                return true;
            }

            // Get other markers at the same position with clicked marker
            String lat = Double.toString(marker.getPosition().latitude);
            // Publications within about 10 m of the tapped marker are gathered; when there is more
            // than one, a list opens instead of a single detail.
            String lng = Double.toString(marker.getPosition().longitude);
            List<Publications> multipleMarkerToShow = multipleMarker(lat, lng);

            // Show a list when more than 1 marker is at this position
            if (multipleMarkerToShow.size() > 1) {
                showListMarker(multipleMarkerToShow);
                // Returning false lets the map apply its default behaviour to the tapped marker.
                return false;
            }

            if (marker.getSnippet() != null) {
                String elementInfoArray[] = marker.getSnippet().split("\\|");
                // Snippets have the form "type|key"; anything with fewer fields is ignored.
                if (elementInfoArray == null || elementInfoArray.length < 2) return false;
                if (elementInfoArray[0].equalsIgnoreCase("distributor")) {
                    Logger.i(TAG, "distributor");
                    // A distributor tap only arms the logo load; CustomInfoWindowAdapter builds
                    // the info window itself.
                    isFirstShowDistributor = true;
                } else if (elementInfoArray[0].equalsIgnoreCase("shape")) {
                    Logger.i(TAG, "shape clicked Id " + elementInfoArray[1]);
                    String id = elementInfoArray[1];
                    if (!TextUtils.isEmpty(id))
                        showEditDialog(id);
                } else if (elementInfoArray[0].equalsIgnoreCase("agenda")) {
                    Logger.i(TAG, "agenda clicked Id " + elementInfoArray[1]);

                    // The snippet key, "AGENDA_TYPE" plus the id, finds the cached agenda
                    // publication. Its post id is then used as the agenda id in HuntDB.
                    Publications agendaItem = getPublication(elementInfoArray[1]);
                    MesLounges agenda = huntDB.getAgenda(Integer.parseInt(agendaItem.getPostId()));
                    if (agenda != null) {
                        Bundle b = new Bundle();
                        b.putInt("chasseID", agenda.getLoungeId());
                        b.putInt("from", NPConstants.FROM_MAP);
                        b.putParcelable("chasseObject", agenda);
                        b.putBoolean("isAdmin", agenda.getIsAdmin() == 1);


                        FragmentTransaction transaction = mActivity.getSupportFragmentManager().beginTransaction();
                        ((NaturapassApplication) mActivity.getApplicationContext()).setCurrentScreen(NPConstants.FROM_MAP);
                        ChasseNonAdminInfoFragment chasseNonAdminInfoFragment = new ChasseNonAdminInfoFragment();
                        chasseNonAdminInfoFragment.setArguments(b);
                        transaction.replace(R.id.content_frame, chasseNonAdminInfoFragment, "ChasseNonAdminInfoFragment");
                        transaction.addToBackStack(null);
                        transaction.commit();
                    }


                    System.out.println("show agenda info here");
                } else {
                    // Any other type opens the post detail over the map, kept on the back stack.
                    Logger.i(TAG, "Clicked publication Id:" + elementInfoArray[1]);
                    PostDetaiFragment instance = PostDetaiFragment.getInstance(getPublication(elementInfoArray[1]), null, null, NPConstants.FROM_MAP, false);
                    FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                    transaction.addToBackStack(null);
                    transaction.add(R.id.content_frame, instance, "DetailFragment").commit();
                }
            }


            return false;
        });

    }

    private void showEditDialog(String id) {
        // Only the shape's owner gets the edit menu. The camera moves to the shape centre, the
        // menu opens after 200 ms, and the chosen action runs 200 ms after the menu closes.
        Shape shape = ShapeDB.getInstance().getShape(Integer.parseInt(id));
        if (shape != null && shape.getOwnerId() == PreferenceManager.getIntegerUserId(mActivity)) {
            LatLng latLng = new LatLng(shape.getLatCenter(), shape.getLngCenter());

            map.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, zoomLevel));
            new Handler().postDelayed(() ->
                            DialogPlus.newDialog(mActivity).setAdapter(new ArrayAdapter<>(mActivity, android.R.layout.simple_list_item_1,
                                            new String[]{"Modifier", "Supprimer"}))
                                    .setCancelable(true).setGravity(Gravity.CENTER)
                                    .setOnItemClickListener((plus, o, view, i) -> {
                                        plus.dismiss();
                                        new Handler().postDelayed(() -> {
                                            switch (i) {
                                                case 0: {
                                                    // Editing copies the polygon's vertices into points,
                                                    // removes its drawn polygon and legend, and opens
                                                    // draw mode with those points. The cast assumes a
                                                    // polygon shape, the only kind drawShape makes
                                                    // clickable.
                                                    Polygon mExistingParcel = shapePoligonList.get(id);
                                                    if (mExistingParcel != null) {
                                                        points.clear();
                                                        editItem = ShapeDB.getInstance().getShape(Integer.parseInt(id));
                                                        for (int j = 0; j < ((PolygonShape) editItem).getPaths().size(); j++) {
                                                            MapPoint mapPoint = ((PolygonShape) editItem).getPaths().get(j);
                                                            points.add(new LatLng(mapPoint.getLat(), mapPoint.getLng()));
                                                        }
                                                        mExistingParcel.remove();
                                                        shapePoligonList.remove(id);
                                                        Marker mExistingParcelMarker = shapeMarkerList.get(id);
                                                        if (mExistingParcelMarker != null) {
                                                            mExistingParcelMarker.remove();
                                                            shapeMarkerList.remove(id);
                                                        }
                                                    }
                                                    showDrawMode();
                                                }
                                                break;
                                                case 1:
                                                    // Deleting needs a connection. The map objects and
                                                    // the local row are removed only after
                                                    // DeleteShapeTask reports success.
                                                    if (ConnectivityUtils.isConnected(mActivity)) {
                                                        new DeleteShapeTask(mActivity, id, state -> {
                                                            if (state) {
                                                                Polygon mExistingParcel = shapePoligonList.get(id);
                                                                if (mExistingParcel != null) {
                                                                    mExistingParcel.remove();
                                                                    shapePoligonList.remove(id);
                                                                    Marker mExistingParcelMarker = shapeMarkerList.get(id);
                                                                    if (mExistingParcelMarker != null) {
                                                                        mExistingParcelMarker.remove();
                                                                        shapeMarkerList.remove(id);
                                                                    }
                                                                    ShapeDB.getInstance().delete(Integer.parseInt(id));
                                                                }
                                                            }
                                                        }).execute();
                                                    } else {
                                                        showToastNoNetwork();
                                                    }
                                                    break;
                                            }
                                        }, 200);

                                    }).setContentWidth(ViewGroup.LayoutParams.WRAP_CONTENT).create().show(), 200);
        }
    }

    public void updatePublicationLocally() {
        // Consumes the "added_publications" JSON left by the publish screen. A geolocated post is
        // cached, drawn and written to the local database; the preference is cleared whether or
        // not parsing succeeded.
        String savedPost = PreferenceUtils.getString("added_publications", null, getActivity());
        if (savedPost != null) {
            try {
                JSONObject cacheJSon = new JSONObject(savedPost);
                Publications publications = DataParseUtils.parsePublication(cacheJSon.getJSONObject("publication"));
                if (publications != null && publications.getGeoLoc().equalsIgnoreCase("true")) {
                    // Keep the current zoom level with the publication
                    if (map != null) {
                        // The post keeps the current camera zoom, which setUpMapMarker uses to
                        // size its marker.
                        publications.setZoomlevel(map.getCameraPosition().zoom);
                    }
                    synchronized (mediaMapList) {
                        mediaMapList.put(publications.getPostId(), publications);
                    }
                    setUpMapMarker(publications, false);
                    // When the JSON carries a "sqlite" array, the local publications are updated
                    // from it; otherwise the parsed post is added.
                    if (cacheJSon.has("sqlite"))
                        CommonCacheDB.getInstance().updateAllPublicationsOnMap(cacheJSon.getJSONArray("sqlite"), false);
                    else addPublicationToDB(publications);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            PreferenceUtils.saveString("added_publications", null, getActivity());
        }
    }


    public void showMyLocation(boolean isOnVRMode) {
        if (map == null) {
            return;
        }

        // Asks the user to open location settings when neither the network nor the GPS provider is
        // on. Otherwise, once both location permissions are granted, it moves to the user or opens
        // the AR view.
        LocationManager manager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        if (manager != null) {
            boolean statusOfGPS = manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) || manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            if (!statusOfGPS) {
                final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(getString(R.string.app_name));
                builder.setMessage(getString(R.string.settings_diabled)).setCancelable(false).setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }
                });
                builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                final AlertDialog edge = builder.create();
                edge.show();
            } else {
                if (map != null) {
                    // Check permission
                    if (checkPermission(mActivity, Manifest.permission.ACCESS_COARSE_LOCATION) && (checkPermission(mActivity, Manifest.permission.ACCESS_FINE_LOCATION))) {
                        try {
                            setupMyLocationButton(isOnVRMode);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        // Request permission
                        showPermissionDialog(false);
                    }
                }
            }
        }
    }

    @Override
    public void setupMyLocationButton(boolean isOnVRMode) throws SecurityException {
        // Uses the map's location, or Utils.getCurrentLocation when the map has none. A VR request
        // opens the AR view; any other request centres the camera on the user at the current zoom,
        // switches to follow mode and forces a reload at the next idle. Without a location, a
        // message is shown.
        super.setupMyLocationButton(isOnVRMode);
        map.setMyLocationEnabled(true);
        Location location = map.getMyLocation();
        if (location == null) location = Utils.getCurrentLocation(mActivity);
        if (location != null) {
            this.isOnVRMode = isOnVRMode;
            currentLocation = location;
            if (this.isOnVRMode) {
                showVRMode();
            } else {
                userLat = currentLocation.getLatitude();
                userLon = currentLocation.getLongitude();
                latitude = userLat;
                longitude = userLon;
                LatLng latLng = new LatLng(latitude, longitude);
                isForceLoadData = true;
                Logger.d(TAG, "showMyLocation >> isForceLoadData = " + isForceLoadData);
                viewMode = NPConstants.MAP_MODE_MY_LOCATION;
                btn_recenter.setVisibility(View.GONE);
                ivMyLocation.setImageResource(R.drawable.ic_live_gps_normal);
                map.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, zoomLevel));
            }
        } else {
            this.isOnVRMode = false;
            showToast(mActivity.getString(R.string.cannot_get_location));
        }

    }

    private void drawCircleOnMap(long metters) {
        // Skipped in the adding, drawing and print modes. A radius of 0 is replaced by the current
        // visible radius.
        if (!drawCircle) {
            return;
        }
        if (metters == 0)
            metters = Utils.getRadius(map);
        Log.d(TAG, "drawCircleOnMap");
        if (mCircle != null) {
            mCircle.remove();
            mCircle = null;
        }

        // The circle has a transparent fill and z-index 1, so it draws as a white ring over the
        // map.
        mCircle = map.addCircle(new CircleOptions().center(new LatLng(userLat, userLon)).radius(metters).strokeWidth(3f).strokeColor(Color.WHITE).fillColor(Color.TRANSPARENT).zIndex(1f));
        // Radius label shown above and below the circle

        String text = "";
        // The integer division runs before Math.floor, so 2500 m gives " 2.0 km" and 800 m gives "
        // 800.0 m"; exactly 1000 m stays in metres as " 1000.0 m".
        if (metters > 1000) {
            text = " " + Math.floor(metters / 1000) + " km";
        } else {
            text = " " + Math.floor(metters) + " m";
        }

        Bitmap bitmap = Utils.makeBitmap(text, mActivity);
        if (mRadiusTop != null) {
            mRadiusTop.remove();
            mRadiusTop = null;
        }

        if (mRadiusBottom != null) {
            mRadiusBottom.remove();
            mRadiusBottom = null;
        }

        // Bearing 180 puts a label on the south edge and bearing 0 one on the north edge; both use
        // the same bitmap.
        LatLng bottomLatLng = Utils.destinationPoint(180, metters, userLat, userLon);
        BitmapDescriptor icon = BitmapDescriptorFactory.fromBitmap(bitmap);
        MarkerOptions markerOptions = new MarkerOptions().position(bottomLatLng).draggable(true).icon(icon);
        mRadiusBottom = map.addMarker(markerOptions);

        LatLng topLatLng = Utils.destinationPoint(0, metters, userLat, userLon);
        markerOptions = new MarkerOptions().position(topLatLng).draggable(true).icon(icon);
        mRadiusTop = map.addMarker(markerOptions);


        // The scale bar is created once and refreshed after that.
        if (scaleBarView == null) {
            scaleBarView = new ScaleBarView(mActivity, metters, map);
            ll_scale_bar.addView(scaleBarView);
        } else
            scaleBarView.refresh(metters, map);

    }

    private void updateCamera(double degrees, float tilt, float zoom) {
        // Centres on the user with the given bearing, tilt and zoom. Compass mode calls it on
        // every sensor event, with tilt 30.
        Logger.i(TAG, "updateCamera");
        CameraPosition position =
                CameraPosition.builder().target(new LatLng(userLat, userLon)).bearing((float) degrees).tilt(tilt).zoom(zoom).build();

        map.moveCamera(CameraUpdateFactory.newCameraPosition(position));
    }

    private void updateCamera(double latitude, double longitude, double degrees, float tilt) {
        // Keeps the given centre and the settled zoom but resets bearing and tilt; used when a
        // drag leaves compass mode.
        Logger.i(TAG, "updateCamera");
        CameraPosition position =
                CameraPosition.builder().target(new LatLng(latitude, longitude)).bearing((float) degrees).tilt(tilt).zoom(zoomLevel).build();

        map.moveCamera(CameraUpdateFactory.newCameraPosition(position));
    }

    private void registerSensor() {
        // Rotation-vector events arrive at UI rate, and onSensorChanged moves the camera on each
        // one.
        if (mSensorManager != null) {
            mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR), SensorManager.SENSOR_DELAY_UI);
        }
    }

    private void unregisterSensor() {
        // Removes this fragment from all sensors it listens to.
        if (mSensorManager != null) {
            mSensorManager.unregisterListener(this);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        unregisterSensor();
        Logger.d(TAG, "onPause ");
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Calculates the current compass bearing to rotate the camera
        if (event.sensor.getType() == Sensor.TYPE_ROTATION_VECTOR) {
            // Add the magnetic declination to get a bearing relative to true north
            SensorManager.getRotationMatrixFromVector(mRotationMatrix, event.values);
            // orientation[0] is the azimuth in radians. -0.5 rad is about -28.6 degrees, and with
            // a declination of 2 degrees the bearing becomes -26.6.
            float[] orientation = new float[3];
            SensorManager.getOrientation(mRotationMatrix, orientation);
            double bearing = Math.toDegrees(orientation[0]) + mDeclination;

            updateCamera(bearing, 30, zoomLevelCompass);

            Logger.d(TAG, "onSensorChanged ");
        }

    }

    /**
     * @param isZoomIn true to zoom in, false to zoom out
     */
    private void zoomControl(final boolean isZoomIn) {
        // Steps the zoom by one, within 2 to 21, starting from the settled zoomLevel rather than
        // from a zoom still being animated. When a step crosses zoom 14, setupMapType(0) runs,
        // which also saves 0 as the map type.
        if (map == null) {
            return;
        }
        float newZoom = zoomLevel;
        if (isZoomIn) {
            if (newZoom < 21) {
                newZoom++;
                zoomLevelCompass++;
                map.animateCamera(CameraUpdateFactory.zoomTo(newZoom));
                // With zoomLevel 14 and zoomLevelCompass 14, zooming in makes zoomLevelCompass 15;
                // since 15 > 14 and 14 <= 14, the map type is applied again.
                if (zoomLevelCompass > 14 && zoomLevel <= 14) {
                    setupMapType(0);
                }
            }
        } else {
            if (newZoom > 2) {
                newZoom--;
                zoomLevelCompass--;
                map.animateCamera(CameraUpdateFactory.zoomTo(newZoom));
                if (zoomLevelCompass <= 14 && zoomLevel > 14) {
                    setupMapType(0);
                }
            }
        }

    }

    /**
     * Get Pubs from DB in background
     *
     */
    public void refreshData() {
        // Works only online: it shows the spinner and refreshes the publication cache, which ends
        // in a reset load.
        if (ConnectivityUtils.isConnected(mActivity)) {
            progressBar.setVisibility(View.VISIBLE);
            getCachePublications(mActivity, GetCacheDataInBackground.CacheDataType.REFRESH_MAP);
        } else {
            showToast(R.string.no_internet);
        }
    }

    public void getCachePublications(final Context context, GetCacheDataInBackground.CacheDataType cacheDataType) {
        // A pass reporting fewer than 500 items finishes with a reset load when the visible radius
        // is under 200 km. A pass with 500 or more starts another pass of type PUBLICATION_SHAPE
        // with the same listener.
        new GetCacheDataInBackground(context, cacheDataType, new GetCacheDataInBackground.GetDataListener() {
            @Override
            public void onCompleted(int count, int total) {
                if (count < 500) {
                    if (MapFragment.this.isAdded()) {
                        progressBar.setVisibility(View.GONE);
                        long longueurPixel = Utils.getRadius(map);
                        isShowLegend = !(longueurPixel > 550);
                        if (longueurPixel < 200000) {
                            loadMapData(true);
                        }
                    }
                } else getCachePublications(context, GetCacheDataInBackground.CacheDataType.PUBLICATION_SHAPE);
            }

            @Override
            public void onFailed(String error) {
                if (MapFragment.this.isAdded()) {
                    progressBar.setVisibility(View.GONE);
                    showToast(error);
                }
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * @param draw whether the shape is drawn
     */
    private void drawShape(Shape shape, boolean draw) {
        // Skips shapes unless the custom filter is on or the preset is Tout, Animaux, équipements
        // or Habitats, the same rule that starts the shape task. With draw false, nothing is
        // drawn.
        if (shape != null && map != null) {
            if (!isFilterOn && masterFilter != FILTER_ALL && masterFilter != FILTER_ANIMAUX &&
                    masterFilter != FILTER_EQUIP && masterFilter != FILTER_HABITATS) return;

            if (draw) {
                try {
                    String shapeColor;
                    float strokeWidth;
                    // An 8-digit colour carries its own alpha and gets a 4 px stroke. A 6-digit
                    // colour gets alpha 0x73 prepended and a 2 px stroke; "FF0000" becomes
                    // "#73FF0000".
                    if (shape.getColor().length() == 8) {
                        shapeColor = "#" + shape.getColor();
                        strokeWidth = 4;
                    } else {
                        shapeColor = "#73" + shape.getColor();
                        strokeWidth = 2;
                    }
                    Log.d(TAG, "drawShape  color = " + shapeColor + " type = " + shape.getType());
                    // Only polygons become clickable and are recorded in shapePoligonList;
                    // circles, rectangles and lines are drawn without being recorded.
                    if (shape.getType().equalsIgnoreCase(Shape.TYPE_POLYGON)) {
                        PolygonOptions polygonOption = new PolygonOptions();
                        for (MapPoint pPoint : ((PolygonShape) shape).getPaths()) {
                            LatLng forme = new LatLng(pPoint.getLat(), pPoint.getLng());
                            polygonOption.add(forme);
                        }
                        polygonOption.fillColor(Color.parseColor(shapeColor));
                        polygonOption.strokeColor(Color.BLACK);
                        polygonOption.strokeWidth(strokeWidth);
                        Polygon polygon = map.addPolygon(polygonOption);
                        polygon.setClickable(true);
                        polygon.setTag(shape.getId());
                        shapePoligonList.put(String.valueOf(shape.getId()), polygon);
                    } else if (shape.getType().equalsIgnoreCase(Shape.TYPE_CIRCLE)) {
                        CircleOptions pCircleOption = new CircleOptions();
                        pCircleOption.center(new LatLng(((CircleShape) shape).getCenter().getLat(), ((CircleShape) shape).getCenter().getLng()));
                        pCircleOption.radius(((CircleShape) shape).getRadius());
                        pCircleOption.fillColor(Color.parseColor(shapeColor));
                        pCircleOption.strokeColor(Color.parseColor("#" + shape.getColor()));
                        pCircleOption.strokeWidth(2);
                        map.addCircle(pCircleOption);
                    } else if (shape.getType().equalsIgnoreCase(Shape.TYPE_RECTANGLE)) {
                        PolygonOptions polygonOption = new PolygonOptions();
                        for (MapPoint pPoint : ((RectangleShape) shape).getBounds()) {
                            LatLng forme = new LatLng(pPoint.getLat(), pPoint.getLng());
                            polygonOption.add(forme);
                        }
                        polygonOption.fillColor(Color.parseColor(shapeColor));
                        polygonOption.strokeColor(Color.parseColor("#" + shape.getColor()));
                        polygonOption.strokeWidth(2);
                        map.addPolygon(polygonOption);
                    } else if (shape.getType().equalsIgnoreCase(Shape.TYPE_POLYLINE)) {
                        PolylineOptions pPolylineOption = new PolylineOptions();
                        pPolylineOption.color(Color.parseColor("#" + shape.getColor()));
                        pPolylineOption.width(3);
                        for (MapPoint pPoint : ((PolylineShape) shape).getPaths()) {
                            LatLng forme = new LatLng(pPoint.getLat(), pPoint.getLng());
                            pPolylineOption.add(forme);
                        }
                        map.addPolyline(pPolylineOption);

                    }
                    // A titled shape gets a legend marker at its centre with the snippet
                    // "shape|id", so tapping the legend opens the edit menu just as tapping the
                    // polygon does.
                    if (!TextUtils.isEmpty(shape.getTitle())) {
                        LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        View shapeLegend = inflater.inflate(R.layout.shape_legend_layout, null);
                        TextView legend = (TextView) shapeLegend.findViewById(R.id.tv_legend);

                        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        // The legend text size follows the print-mode zoom bucket, from 6 at 12 up
                        // to 10 at 20, and 6 for any other value.
                        int zoomvalue = (int) getZoomLevel(true);
                        switch (zoomvalue) {
                            case 12:
                                legend.setTextSize(6);
                                break;
                            case 14:
                                legend.setTextSize(7);
                                break;
                            case 16:
                                legend.setTextSize(8);
                                break;
                            case 18:
                                legend.setTextSize(9);
                                break;
                            case 20:
                                legend.setTextSize(10);
                                break;
                            default:
                                legend.setTextSize(6);
                                break;
                        }

                        legend.setText(shape.getTitle());
                        MarkerOptions markerOption = new MarkerOptions().position(new LatLng(shape.getLatCenter(), shape.getLngCenter()))
                                .snippet("shape|" + shape.getId())
                                .icon(BitmapDescriptorFactory.fromBitmap(createDrawableFromView(mActivity, shapeLegend, lp)));
                        Marker marker = map.addMarker(markerOption);
                        shapeMarkerList.put("" + shape.getId(), marker);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Searches a location by name in the background
     */
    private void doSearchLocation(String pLieu) {
        // Runs the lookup off the UI thread; GeocoderTask then moves the camera.
        new GeocoderTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, pLieu);
    }

    private void setupMapType(int type) {
        // The new type is saved first. VALIDATE only reapplies the parcel layer and restores the
        // previous saved type.
        int previousMapType = PreferenceUtils.getInt("MAP_TYPE", -1, mActivity);
        PreferenceUtils.saveInt("MAP_TYPE", type, mActivity);

        switch (type) {
            case MapTypeDialog.VALIDATE:
                setUpLayer();
                PreferenceUtils.saveInt("MAP_TYPE", previousMapType, mActivity);
                break;
            case MapTypeDialog.PLAN:
                // Each Google base type removes the "geo" and "parc" overlays before switching the
                // map type and saving it.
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
                // The IGN case hides Google's tiles with MAP_TYPE_NONE and shows the "geo" overlay
                // beneath other overlays.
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
                    map.setMapType(GoogleMap.MAP_TYPE_NONE);
                    mTileOverlay = map.addTileOverlay(new TileOverlayOptions().tileProvider(new CacheTileProviderFactory("geo", mActivity)));
                    mTileOverlay.setZIndex(-1);
                    tiling = true;
                }
                break;
            case MapTypeDialog.PARCELLES:
                // The parcel type drops all three overlays, including "pc", and shows only "parc"
                // on an empty base.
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

        // Saves the parcel switch, not whether its overlay shows at this zoom or type, so the next
        // initMapView restores it.
        PreferenceUtils.saveBoolean("MAP_PARACELING", MapTypeDialog.switchParcOn, mActivity);
    }

    private void showMapType() {
        // The dialog receives the current parcel switch and the saved type; the user's choice goes
        // to setupMapType.
        new MapTypeDialog(mActivity,
                new MapTypeDialog.MapTypeListener() {
                    @Override
                    public void onSelected(int mapType) {
                        setupMapType(mapType);
                    }
                },
                NPConstants.FROM_MAP,
                MapTypeDialog.switchParcOn,
                PreferenceUtils.getInt("MAP_TYPE", -1, mActivity))
                .show();
    }

    private void showVRMode() {
        // Opens the AR view with a box from 1500 m to the south-west (bearing 225) to 1500 m to
        // the north-east (bearing 45) of the current location. Without a location the exception is
        // caught and nothing opens.
        isOnVRMode = false;
        try {
            ((NaturapassApplication) mActivity.getApplicationContext()).setArViewData(null);

            LatLng southWest, northEast;

            southWest = Utils.destinationPoint(225, 1500, currentLocation.getLatitude(), currentLocation.getLongitude());
            northEast = Utils.destinationPoint(45, 1500, currentLocation.getLatitude(), currentLocation.getLongitude());

            Intent resIntent = new Intent(mActivity, ARView.class);
            Bundle args = new Bundle();
            args.putParcelable("southwest", southWest);
            args.putParcelable("northeast", northEast);
            args.putParcelable("currentLocation", currentLocation);
            resIntent.putExtras(args);
            mActivity.startActivity(resIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private List<Publications> multipleMarker(String currentLatitude, String currentLongitude) {
        Log.d("multiple marker", "begin");
        List<Publications> list = new ArrayList<Publications>();
        // Bounds of about 10 m around the given point, in degrees
        double dDistLatitude = 0.01;
        // The longitude span grows as the cosine of latitude shrinks: at 45 degrees the cosine is
        // about 0.707, so 0.01 / (111.32 × 0.707) is about 1.27e-4 degrees. The latitude used is
        // the last loaded camera centre, not the tapped point.
        double dDistLongitude = dDistLatitude / (111.32 * Math.cos(latitude / 180 * Math.PI));
        double lati1 = Double.valueOf(currentLatitude) - 9.000900090009002e-05;
        double lati2 = Double.valueOf(currentLatitude) + 9.000900090009002e-05;
        double longi1 = Double.valueOf(currentLongitude) - dDistLongitude;
        double longi2 = Double.valueOf(currentLongitude) + dDistLongitude;
        int page = 0;
        // The cache is read under its lock because a load can write it at the same time.
        synchronized (mediaMapList) {
            for (Map.Entry<String, Publications> entry : mediaMapList.entrySet()) {
                if ((Double.valueOf(entry.getValue().getLati()) <= lati2) && (Double.valueOf(entry.getValue().getLati()) >= lati1)) {
                    if ((Double.valueOf(entry.getValue().getLongi()) <= longi2) && (Double.valueOf(entry.getValue().getLongi()) >= longi1)) {
                        list.add(page++, entry.getValue());
                    }
                }
            }
        }
        Log.d("multiple marker", "end");
        return list;
    }

    private void showListMarker(List<Publications> list) {
        Log.d("show list marker", "begin");

        new ListMarkerDialog(mActivity, list).show();
    }

    private void displayAddingMode(boolean adding) {
        // Adding mode hides the menus, scale bar, tool buttons and circle, shows the save and
        // delete buttons, and slides the toolbar away. Leaving it restores those and hides the
        // pins, the draw buttons and the map click handler.
        if (adding) {
            focus_marker.setVisibility(View.INVISIBLE);
            fabMenuMain.hideMenuButton(false);
            ll_scale_bar.setVisibility(View.INVISIBLE);
            menu_delete.setVisibility(View.VISIBLE);
            menu_save.setVisibility(View.VISIBLE);
            maptype_layout.setVisibility(View.GONE);
            vent_layout.setVisibility(View.GONE);
            meteo_layout.setVisibility(View.GONE);
            discussion_layout.setVisibility(View.GONE);
            draw_layout.setVisibility(View.GONE);

            if (mCircle != null) {
                mCircle.remove();
                mCircle = null;
            }

            if (toolbar.getVisibility() != View.GONE) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    toolbar.animate()
                            .translationY(-toolbar.getHeight())
                            .setInterpolator(new AccelerateInterpolator(1))
                            .withEndAction(() -> {
                                toolbar.setVisibility(View.GONE);
                                btn_recenter.animate().translationY(0).setInterpolator(new AccelerateInterpolator(1)).start();
                                toolbar_close.setVisibility(View.VISIBLE);
                                warning_filter.setVisibility(View.GONE);
                            })
                            .start();

                } else {
                    toolbar_close.setVisibility(View.VISIBLE);
                    toolbar.setVisibility(View.GONE);
                }
                toolbarOpen = false;
            }

        } else {
            focus_marker.setVisibility(View.VISIBLE);
            fabMenuMain.showMenuButton(false);
            ll_scale_bar.setVisibility(View.VISIBLE);
            menu_delete.setVisibility(View.GONE);
            menu_save.setVisibility(View.GONE);
            drawback.setVisibility(View.GONE);
            drawadd.setVisibility(View.GONE);
            // Clearing the click listener removes the empty one that draw mode installs.
            map.setOnMapClickListener(null);
            maptype_layout.setVisibility(View.VISIBLE);
            vent_layout.setVisibility(View.VISIBLE);
            meteo_layout.setVisibility(View.VISIBLE);
            discussion_layout.setVisibility(View.VISIBLE);
            draw_layout.setVisibility(View.VISIBLE);
            place_marker.setVisibility(View.GONE);
            publication_pin.setVisibility(View.GONE);
        }

    }

    /**
     * The point under the pin becomes a favourite place: ValidateFavoritePlaceFragment names it
     * (the point waits in the activity's target location) and then goes back past this map.
     */
    private void addNewFavoritePlace() {
        na.setCurrentScreen(NPConstants.FROM_MAP);
        Bundle bundle = new Bundle();
        bundle.putInt("from", NPConstants.FROM_FLOAT_MENU);
        ValidateFavoritePlaceFragment fragment = new ValidateFavoritePlaceFragment();
        fragment.setArguments(bundle);
        FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.content_frame, fragment, "ValidateFavoritePlaceFragment");
        ft.addToBackStack(null);
        ft.commit();
    }

    private void showFavoriteMarkerMode() {
        // Toggles the favourite pin mode. The fixed pin marks the point that menu_save turns into
        // a favourite.
        if (!isAddingFavorite) {
            isAddingFavorite = true;
            drawCircle = false;
            displayAddingMode(true);
            publication_pin.setVisibility(View.VISIBLE);
            place_marker.setVisibility(View.VISIBLE);
            tv_envoyer.setText(getString(R.string.map_next_action));
            publication_pin.setImageDrawable(getResources().getDrawable(R.drawable.publication_pin_favorite));
            place_marker_label.setText(getString(R.string.target_new_favorite));

        } else {
            isAddingFavorite = false;
            drawCircle = false;
            displayAddingMode(false);
        }
    }

    private void showAddMarkerMode() {
        // Toggles the new-publication pin mode; menu_save publishes at the camera centre under the
        // pin.
        if (!isAddingPub) {
            isAddingPub = true;
            drawCircle = false;
            displayAddingMode(true);
            publication_pin.setVisibility(View.VISIBLE);
            place_marker.setVisibility(View.VISIBLE);
            tv_envoyer.setText(getString(R.string.map_next_action));
            publication_pin.setImageDrawable(getResources().getDrawable(R.drawable.location_pin));
            place_marker_label.setText(getString(R.string.target_new_pub));

        } else {
            isAddingPub = false;
            drawCircle = true;
            displayAddingMode(false);
        }
    }

    private void setClickablePolygons(boolean isClickabled) {
        // Draw mode makes shape polygons unclickable, so taps add points instead of opening the
        // edit menu.
        for (Map.Entry<String, Polygon> entry : shapePoligonList.entrySet()) {
            (entry.getValue()).setClickable(isClickabled);
        }
    }

    private void showDrawMode() {
        // Toggles draw mode. Turning it on shows the pencil pin and the add and undo buttons,
        // resets the colour to black, disables polygon clicks and redraws pins for points kept
        // from an edit. Turning it off restores polygon clicks and the normal view.
        if (!isDrawPoligon) { //Draw on
            publication_pin.setVisibility(View.VISIBLE);
            publication_pin.setImageDrawable(getResources().getDrawable(R.drawable.map_pencil_draw));
            drawadd.setVisibility(View.VISIBLE);
            drawback.setVisibility(View.VISIBLE);

            place_marker.setVisibility(View.VISIBLE);
            place_marker_label.setText(getString(R.string.draw_help_map));

            // The help dialog shows while "popup_draw" is true; the dialog's closing result is
            // saved back to that key.
            if (PreferenceUtils.getBoolean("popup_draw", true, mActivity)) {
                ExplainDialog explainDialog = new ExplainDialog(mActivity, new ExplainDialog.ExplainListener() {

                    @Override
                    public void onClosed(boolean disabled) {
                        PreferenceUtils.saveBoolean("popup_draw", disabled, mActivity);
                    }
                }, mActivity.getString(R.string.draw_help), true);
                explainDialog.show();
            }

            isDrawPoligon = true;

            displayAddingMode(true);
            mapColorItem.colorItem.color = "000000";


            drawCircle = false;
            tv_envoyer.setText("VALIDER MA ZONE");

            //If Draw on => not click to polygon
            setClickablePolygons(false);
            // The polygon click listener is removed here and installed again when draw mode ends.
            map.setOnPolygonClickListener(null);

            drawadd.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Adds a pin at the camera centre, under the fixed pencil, and appends its
                    // point to the polygon.
                    LatLng marker_position = new LatLng(map.getCameraPosition().target.latitude, map.getCameraPosition().target.longitude);
                    place_marker.setVisibility(View.GONE);

                    final BitmapDescriptor icon = BitmapDescriptorFactory.fromBitmap(getBitmapFromDrawable(mActivity, R.drawable.red_pin));
                    Marker currentMarker = map.addMarker(new MarkerOptions()
                            .position(marker_position)
                            .icon(icon)
                            .draggable(true));

                    currentMarker.setTag(marker_position);
                    markerListPoligon.add(currentMarker);
                    points.add(marker_position);
                    drawPolygon(points);
                }
            });

            drawback.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Undo removes the last pin and the last point together, keeping the two lists
                    // aligned.
                    if (markerListPoligon != null && markerListPoligon.size() != 0) {
                        markerListPoligon.get(markerListPoligon.size() - 1).remove();
                        markerListPoligon.remove(markerListPoligon.get(markerListPoligon.size() - 1));
                        points.remove(points.get(points.size() - 1));
                        drawPolygon(points);
                    }
                }
            });

            // An empty click handler, so plain taps on the map add nothing while drawing.
            map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                @Override
                public void onMapClick(LatLng latLng) {
                }
            });

            //region 01. Update marker location
            map.setOnMarkerDragListener(new GoogleMap.OnMarkerDragListener() {
                // Dragging a pin moves its vertex while dragging and again on release.
                @Override
                public void onMarkerDragStart(Marker marker) {

                }

                @Override
                public void onMarkerDrag(Marker marker) {
                    updateMarkerLocation(marker);
                }

                @Override
                public void onMarkerDragEnd(Marker marker) {
                    updateMarkerLocation(marker);
                }

            });
            //endregion

            //Redraw existing points
            if (points != null && points.size() > 0) {
                // Pins are rebuilt for the points copied from an edited shape, and the preview
                // polygon is redrawn after each one.
                for (int i = 0; i < points.size(); i++) {
                    LatLng marker_position = points.get(i);
                    final BitmapDescriptor icon = BitmapDescriptorFactory.fromBitmap(getBitmapFromDrawable(mActivity, R.drawable.red_pin));

                    Marker currentMarker = map.addMarker(new MarkerOptions()
                            .position(marker_position)
                            .icon(icon)
                            .draggable(true));

                    currentMarker.setTag(marker_position);
                    markerListPoligon.add(currentMarker);
                    drawPolygon(points);
                }
            }

        } else { //Draw off

            isDrawPoligon = false;
            //If Draw off => set click to polygon
            setClickablePolygons(true);

            map.setOnPolygonClickListener(new GoogleMap.OnPolygonClickListener() {
                @Override
                public void onPolygonClick(Polygon polygon) {
                    if (isDrawPoligon) { //Return if drawing
                        return;
                    }
                    String tag = polygon.getTag().toString();
                    if (!TextUtils.isEmpty(tag)) {
                        showEditDialog(tag);
                    }
                }
            });

            drawCircle = true;

            displayAddingMode(false);
        }
    }

    private void updateMarkerLocation(Marker marker) {
        // The tag holds the pin's last known point, so indexOf finds its vertex; two pins at the
        // same spot resolve to the first match. The tag is then updated for the next drag, and
        // pins not found in points are ignored.
        LatLng markerTag = (LatLng) marker.getTag();
        int index = points.indexOf(markerTag);
        if (index < 0) {
            return;
        }
        points.set(index, marker.getPosition());
        marker.setTag(marker.getPosition());
        drawPolygon(points);
    }

    private void drawPolygon(List<LatLng> points) {
        // The preview fills with the chosen colour at alpha 0x73 and outlines it opaque; an empty
        // list gives an empty polygon.
        try {
            if (polygon != null) {
                polygon.remove();
            }

            PolygonOptions polygonOptions = new PolygonOptions();
            polygonOptions.fillColor(Color.parseColor("#73" + mapColorItem.colorItem.color));
            polygonOptions.strokeColor(Color.parseColor("#" + mapColorItem.colorItem.color));

            polygonOptions.strokeWidth(3);

            polygonOptions.addAll(points);
            polygon = map.addPolygon(polygonOptions);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static Bitmap getBitmapFromDrawable(Context context, int drawableId) {
        // Renders a drawable at its intrinsic size into an ARGB bitmap, used as a marker icon.
        Drawable drawable = ContextCompat.getDrawable(context, drawableId);
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    private void setUpLayer() {
        // With the parcel switch on, the "pc" overlay shows only above zoom 14 and never together
        // with the "parc" overlay: zoom 14.0 removes it and 14.5 adds it. With the switch off, it
        // is removed.
        if (MapTypeDialog.switchParcOn) {
            if (zoomLevelCompass <= 14) {
                if (parceling) {
                    mTileOverlayPC.remove();
                    mTileOverlayPC.clearTileCache();
                    parceling = false;
                }
            } else {
                if (!parceling && !tilingParc) {
                    mTileOverlayPC = map.addTileOverlay(
                            new TileOverlayOptions().tileProvider(new CacheTileProviderFactory("pc", mActivity)));
                    parceling = true;
                }
            }
        } else if (parceling) {
            mTileOverlayPC.remove();
            mTileOverlayPC.clearTileCache();
            parceling = false;
        }

    }

    private void saveShape() {
        // Asks for confirmation, then after 250 ms runs the colour dialog, then the share dialog,
        // then CreateShapeTask. On success the shape is stored locally as a polygon and drawn, and
        // draw mode closes.
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());

        dialogBuilder.setTitle(R.string.confirm_my_shape_title);
        dialogBuilder.setMessage(R.string.confirm_my_shape_content);

        dialogBuilder.setCancelable(false);
        dialogBuilder.setNegativeButton(getString(R.string.geo_non), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        dialogBuilder.setPositiveButton(getString(R.string.geo_oui), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // With no points drawn, only a message is shown.
                if (points.size() > 0) {

                    //Click ok, open dialog for select color
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            //Color dialog
                            SelectColorDialog selectFragmentDialog = new SelectColorDialog(mActivity,
                                    editItem,
                                    NPConstants.FROM_MAP,
                                    new SelectColorDialog.MapColorListener() {
                                        @Override
                                        public void onSelected(MapColorItem item) {
                                            if (item != null) {
                                                mapColorItem = item;
                                            }

                                            //Color selected, open dialog for select type
                                            ShareShapeDialog dialogFragment = new ShareShapeDialog(mActivity,
                                                    editItem,
                                                    NPConstants.FROM_MAP,
                                                    mapColorItem,
                                                    new ShareShapeDialog.ShareShapeDialogListener() {

                                                        @Override
                                                        public void onSelected(MapColorItem item) {
                                                            if (item != null) {
                                                                mapColorItem = item;
                                                            }

                                                            if (ConnectivityUtils.isConnected(mActivity)) {
                                                                CreateShapeTask createShapeTask = new CreateShapeTask(mActivity, editItem, points, mapColorItem,
                                                                        new CreateShapeTask.CreateShapeListener() {

                                                                            @Override
                                                                            public void finish(boolean isSuccess, String message) {
                                                                                if (isSuccess) {
                                                                                    // A new shape takes the id returned in the server's
                                                                                    // "shapeId"; an edited shape keeps its own id.
                                                                                    // Without an id, nothing is stored.
                                                                                    int shapeId = -1;

                                                                                    if (editItem == null) {
                                                                                        try {
                                                                                            JSONObject jsonObject = new JSONObject(message);
                                                                                            if (jsonObject.has("shapeId")) {
                                                                                                shapeId = jsonObject.getInt("shapeId");
                                                                                            }

                                                                                        } catch (Exception e) {
                                                                                            e.printStackTrace();
                                                                                        }
                                                                                    } else {
                                                                                        shapeId = editItem.getId();
                                                                                    }

                                                                                    if (shapeId == -1) {
                                                                                        return;
                                                                                    }

                                                                                    //Insert
                                                                                    try {
                                                                                        ShapeDB shapeDB = ShapeDB.getInstance();
                                                                                        Shape shape = new PolygonShape();
                                                                                        shape.setId(shapeId);
                                                                                        shape.setType(mapColorItem.type);
                                                                                        shape.setSharing(mapColorItem.share);
                                                                                        shape.setOwnerId(PreferenceManager.getIntegerUserId(mActivity));

                                                                                        shape.setTitle(mapColorItem.title);
                                                                                        shape.setDescription(mapColorItem.description);

                                                                                        // The centre is the vertex average, used for the
                                                                                        // legend marker and for the camera move before
                                                                                        // editing.
                                                                                        LatLng latLngCenter = computeCentroid(points);

                                                                                        shape.setLatCenter(latLngCenter.latitude);
                                                                                        shape.setLngCenter(latLngCenter.longitude);

                                                                                        // The stored bounds are the visible region of the
                                                                                        // last load, not the shape's own extent.
                                                                                        shape.setNeLat(Double.parseDouble(ne_Lat));
                                                                                        shape.setNeLng(Double.parseDouble(ne_Lng));

                                                                                        shape.setSwLat(Double.parseDouble(sw_Lat));
                                                                                        shape.setSwLng(Double.parseDouble(sw_Lng));

                                                                                        //Set bound json
                                                                                        JSONArray jsonArray = new JSONArray();
                                                                                        // Vertices are stored as {"paths": [{lat, lng},
                                                                                        // ...], "options": {"color"}}, which
                                                                                        // parseShapeBoundData reads back.
                                                                                        for (int i = 0; i < points.size(); i++) {
                                                                                            LatLng point = points.get(i);
                                                                                            JSONObject pointJson = new JSONObject();
                                                                                            pointJson.put("lat", point.latitude);
                                                                                            pointJson.put("lng", point.longitude);
                                                                                            jsonArray.put(pointJson);
                                                                                        }

                                                                                        JSONObject optionsJson = new JSONObject();
                                                                                        optionsJson.put("color", mapColorItem.colorItem.color);

                                                                                        JSONObject bondJSON = new JSONObject();
                                                                                        bondJSON.put("paths", jsonArray);
                                                                                        bondJSON.put("options", optionsJson);
                                                                                        shape.setBoundJson(bondJSON.toString());

                                                                                        //region Set mapColorItem.groupIds, mapColorItem.huntIds
                                                                                        String jsonIds = "";
                                                                                        // Ids are wrapped in brackets and joined with
                                                                                        // commas, so groups "3,5" give "[3],[5]". Hunt ids
                                                                                        // are appended to the same string, so hunts "9" then
                                                                                        // give "[3],[5],[9]" for the hunt field.
                                                                                        if (!TextUtils.isEmpty(mapColorItem.groupIds)) {
                                                                                            String[] groupIdArr = mapColorItem.groupIds.split(",");
                                                                                            for (int i = 0; i < groupIdArr.length; i++) {
                                                                                                String groupId = groupIdArr[i];

                                                                                                if (TextUtils.isEmpty(jsonIds)) {
                                                                                                    jsonIds = "[" + groupId + "]";
                                                                                                } else {
                                                                                                    jsonIds = jsonIds + "," + "[" + groupId + "]";
                                                                                                }
                                                                                            }

                                                                                            shape.setGroupIds(jsonIds);
                                                                                        }

                                                                                        if (!TextUtils.isEmpty(mapColorItem.huntIds)) {
                                                                                            String[] huntIdArr = mapColorItem.huntIds.split(",");
                                                                                            for (int i = 0; i < huntIdArr.length; i++) {
                                                                                                String huntId = huntIdArr[i];

                                                                                                if (TextUtils.isEmpty(jsonIds)) {
                                                                                                    jsonIds = "[" + huntId + "]";
                                                                                                } else {
                                                                                                    jsonIds = jsonIds + "," + "[" + huntId + "]";
                                                                                                }
                                                                                            }

                                                                                            shape.setHuntIds(jsonIds);
                                                                                        }
                                                                                        //endregion

                                                                                        if (editItem == null) { //Add
                                                                                            shapeDB.add(shape);
                                                                                        } else { //Update
                                                                                            shapeDB.update(shape);
                                                                                        }

                                                                                        // Parses the bound JSON back into the shape's paths
                                                                                        // so drawShape can draw it.
                                                                                        DataParseUtils.parseShapeBoundData(shape);

                                                                                        //Show polygon on map
                                                                                        drawShape(shape, true);

                                                                                        //Close draw mode
                                                                                        disableDrawMode();

                                                                                    } catch (Exception e) {
                                                                                        e.printStackTrace();
                                                                                    }

                                                                                }
                                                                            }
                                                                        });
                                                                createShapeTask.execute();

                                                            } else {
                                                                showToastNoNetwork();
                                                            }
                                                        }
                                                    });
                                            dialogFragment.show();
                                        }
                                    });
                            selectFragmentDialog.show();

                        }
                    }, 250);

                } else {
                    showToast("Veuillez dessiner un polygone");
                }

                // The confirmation closes at once; the colour dialog follows after the delay.
                dialog.dismiss();
            }
        });
        AlertDialog alertDialog = dialogBuilder.create();
        alertDialog.show();
    }

    private void showSettingsDialogFragment() {
        // The settings dialog receives this fragment as its listener.
        SettingsDialogFragment settingsDialogFragment = new SettingsDialogFragment(mActivity, R.style.CustomDialog, this, NPConstants.FROM_MAP);
        settingsDialogFragment.show();
    }

    public void showSearchDialog() {
        // The address text the user enters goes to the geocoder.
        new SearchAddressDialog(mActivity, NPConstants.FROM_MAP, address -> doSearchLocation(address)).show();
        fabMenu.close(true);
    }

    public void showFavoriteDialog(FragmentTransaction ft) {
        // The camera centre is saved so the map can return to it from the favourites screen.
        ft.setCustomAnimations(R.anim.slide_in, R.anim.slide_out);
        Bundle bundle = new Bundle();
        bundle.putBoolean("isSelectAddress", true);
        bundle.putInt("from", NPConstants.FROM_MAP);

        PreferenceUtils.saveString("last_lat_for_favorite", Double.toString(latitude), mActivity);
        PreferenceUtils.saveString("last_lng_for_favorite", Double.toString(longitude), mActivity);

        CarteAdressFavoriteFragment adressFavoriteFragment = new CarteAdressFavoriteFragment();
        adressFavoriteFragment.setArguments(bundle);
        ft.replace(R.id.content_frame, adressFavoriteFragment, "CarteAdressFavoriteFragment");
        ft.addToBackStack("CarteAdressFavoriteFragment");
        ft.commit();
        fabMenu.close(true);
    }


    public void showPrintMapDialog() {
        // Devices without print support get a message. Otherwise a print-mode load runs, and its
        // shape task snapshots and prints the map at the end.
        if (!PrintHelper.systemSupportsPrint()) {
            showToast(R.string.cannot_support_print);
        } else {
            Log.d(TAG, "before snapshot");
            if (getMediaLocalTask != null) {
                getMediaLocalTask.cancel(true);
            }
            getMediaLocalTask = new GetMediaLocal(true, true);
            getMediaLocalTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        fabMenu.close(true);
    }


    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {

    }

    /**
     * Resolves a typed place name to coordinates off the UI thread and moves the camera to the
     * first match.
     */
    private class GeocoderTask extends AsyncTask<String, Void, List<Address>> {
        /**
         * Getting the Address from location name
         */
        @Override
        protected List<Address> doInBackground(String... locationName) {
            // Creating an instance of Geocoder class
            Geocoder geocoder = new Geocoder(getContext());
            // Up to 3 matches are requested. An IOException leaves the list null, which shows the
            // "not found" message.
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

            if (addresses == null || addresses.size() == 0) {
                Toast.makeText(getContext(), R.string.location_not_found, Toast.LENGTH_SHORT).show();
                return;
            }

            // Move the camera to the first matching address
            Address address = addresses.get(0);

            // Moves at the current zoom, then schedules a reload with the spinner when the radius
            // allows one.
            LatLng latLng = new LatLng(address.getLatitude(), address.getLongitude());

            map.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, zoomLevel));


            // Reload markers for the new area
            if (Utils.getRadius(map) < 200000) {
                isNeedLoadingIndicator = true;
                if (mHandler != null) {
                    mHandler.removeCallbacks(mUpDateMediaTimerTask);
                }
                mHandler = new Handler();
                mHandler.postDelayed(mUpDateMediaTimerTask, DELAY_UPDATE);
            }
        }
    }

    /**
     * Builds distributor info windows from the snippet id; returning null for other markers keeps
     * the default window.
     */
    private class CustomInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {

        GetDistributorBrandLogos loadTask = null;

        /**
         * Inflated once with the adapter, so each distributor window reuses and overwrites this
         * view.
         */
        private View markerView = ((LayoutInflater) getActivity().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.distributor_detail_marker_infowindow_layout, null);

        public CustomInfoWindowAdapter() {

        }

        @Override
        public View getInfoContents(Marker marker) {


            if (marker.getSnippet() != null) {
                // Set before the type check, so it points at the last marker whose info window was
                // requested, even one that is not a distributor.
                showingDistributor = marker;
                String[] infoDetail = marker.getSnippet().split("\\|");
                if (infoDetail != null && infoDetail.length >= 2) {
                    String type = infoDetail[0];
                    if (type.equalsIgnoreCase("distributor")) {
                        // The distributor must be in distributorList, which
                        // GetDistributorDoInBackground fills.
                        Distributor distributor = getDistributor(infoDetail[1]);
                        TextView textName = (TextView) markerView.findViewById(R.id.textName);
                        TextView textAddress1 = (TextView) markerView.findViewById(R.id.textAddress1);
                        TextView textAddress2 = (TextView) markerView.findViewById(R.id.textAddress2);
                        TextView textTelephone = (TextView) markerView.findViewById(R.id.textTel);
                        TextView textMail = (TextView) markerView.findViewById(R.id.textEmail);
                        TextView labelTelephone = (TextView) markerView.findViewById(R.id.textTelLabel);
                        TextView labelMail = (TextView) markerView.findViewById(R.id.textEmailLabel);

                        textName.setTypeface(helevita_bold);
                        textAddress1.setTypeface(helevita_regular);
                        textAddress2.setTypeface(helevita_regular);
                        // Names and addresses may contain HTML entities, which Html.fromHtml
                        // decodes.
                        textName.setText(Html.fromHtml(distributor.getName()));
                        textAddress1.setText(Html.fromHtml(distributor.getAddress()));
                        textAddress2.setText(Html.fromHtml(distributor.getCp() + " " + distributor.getCity()));

                        if (!TextUtils.isEmpty(distributor.getTelephone())) {
                            labelTelephone.setVisibility(View.VISIBLE);
                            textTelephone.setText("" + distributor.getTelephone());
                        } else {
                            labelTelephone.setVisibility(View.GONE);
                            textTelephone.setText("");
                        }
                        if (!TextUtils.isEmpty(distributor.getEmail())) {
                            labelMail.setVisibility(View.VISIBLE);
                            textMail.setText("" + distributor.getEmail());
                        } else {
                            textMail.setText("");
                            labelMail.setVisibility(View.GONE);
                        }

                        // Logos load only for the first window build after a tap; a load still
                        // running for an earlier marker is cancelled first.
                        if (showingDistributor != null && isFirstShowDistributor) {
                            if (this.loadTask != null) {
                                this.loadTask.cancel(true);
                            }
                            this.loadTask = new GetDistributorBrandLogos(distributor, markerView);
                            this.loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            isFirstShowDistributor = false;
                        }

                        return markerView;
                    }
                }
            }
            return null;
        }

        @Override
        public View getInfoWindow(Marker marker) {
            // Returning null here keeps the default frame around the contents from
            // getInfoContents.
            return null;
        }
    }

	/**
	 * Reads distributors inside the last bounds from the local database, builds each marker view
	 * with brand logos on the background thread, and hands it to onProgressUpdate for drawing. In
	 * print mode the views are built but none is drawn.
	 */
	private class GetDistributorDoInBackground extends AsyncTask<Void, BrandViewContent, Void> {
		WebResponse responseDistributors = new WebResponse();
		private boolean isPrint = false;

		GetDistributorDoInBackground(final boolean isPrint) {
			this.isPrint = isPrint;
		}

		/**
		 * Does nothing once the view is destroyed.
		 */
		@Override
		protected Void doInBackground(Void... params) {
			try {
				if (!isDestroyed) {
					getDistributors();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onCancelled() {
			// A cancelled distributor load clears the busy flag and the spinner, so the next timed
			// reload can run.
			isLoading = false;
			progressBar.setVisibility(View.GONE);
		}

		@Override
		protected void onProgressUpdate(BrandViewContent... values) {
			super.onProgressUpdate(values);
			BrandViewContent data = values[0];
			try {
				if ((data != null) && (data.marker != null) && (!isPrint)) {
					// Distributors are drawn only under Armureries, Tout or the custom filter.
					if ((masterFilter == FILTER_ARMORY) || (masterFilter == FILTER_ALL) || (isFilterOn)) {

						ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
						LatLng latlng = new LatLng(Double.parseDouble(data.distributor.getLatitude()), Double.parseDouble(data.distributor.getLongitude()));
						Bitmap bitmap = createDrawableFromView(getActivity(), data.marker, layoutParams);
						if (bitmap != null) {
							BitmapDescriptor markerIcon = BitmapDescriptorFactory.fromBitmap(bitmap);
							float xAnchor = 0.5f;
							if (data.marker.getMeasuredWidth() > 0) {
								// Anchors the marker under the icon's centre: a 60 px icon in a
								// 300 px view gives 0.1. The vertical anchor is 1, 0.6 or 0.3
								// depending on the layout.
								xAnchor = (data.disWidthDimen / 2) / data.marker.getMeasuredWidth();
							}
							// An existing marker is updated in place rather than duplicated.
							Marker updateMarker = distributorMarkerList.get(data.distributor.getId() + "");
							if (updateMarker != null) {				
								updateMarker.setAnchor(xAnchor, data.disHeighDimen);
								updateMarker.setIcon(markerIcon);
							
							} else {

								MarkerOptions options = new MarkerOptions().position(latlng)
										.snippet("distributor|" + data.distributor.getId() + "|distributor")
										.icon(markerIcon);
								options.anchor(xAnchor, data.disHeighDimen);
								Marker marker = map.addMarker(options);
								distributorMarkerList.put(data.distributor.getId() + "", marker);
							}
						}
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		@Override
		protected void onPostExecute(Void result) {
			// On completion, while attached, the spinner and the busy flag are cleared.
			if (!isAdded()) {
				return;
			}
			if (responseDistributors == null) {
				responseDistributors = new WebResponse();
				responseDistributors.code = 400;
			}
			progressBar.setVisibility(View.GONE);
			isLoading = false;
		}

		private void getDistributors() {
			// New distributors get their brands parsed from JSON and are cached and drawn; cached
			// ones are redrawn only when the zoom bucket changed.
			try {
				if (!isAdded()) {
					return;
				}

				ArrayList<Distributor> listDistributor = DistributorDB.getInstance().get(Double.parseDouble(sw_Lat), Double.parseDouble(ne_Lat),
						Double.parseDouble(sw_Lng), Double.parseDouble(ne_Lng));

				// The non-print buckets are 18, 14 or 0, which choose the marker layout.
				float currentZoom = getZoomLevel(false);

				if (listDistributor != null && listDistributor.size() > 0) {

					for (int index = 0; index < listDistributor.size(); index++) {

						Distributor distributor = listDistributor.get(index);

						if (getDistributor(distributor.getId() + "") == null) {
							if (!TextUtils.isEmpty(distributor.getBandJson())) {
								// Each brand needs "name" and "partner". A missing key throws,
								// which the catch below handles, ending the whole pass.
								JSONArray brands = new JSONArray(distributor.getBandJson());
								if (brands.length() > 0) {

									for (int index1 = 0; index1 < brands.length(); index1++) {

										JSONObject jsonB = brands.getJSONObject(index1);
										DistributorBrand brand = new DistributorBrand();
										brand.setBrandName(jsonB.getString("name"));

										brand.setPartner(jsonB.getInt("partner"));
										if (jsonB.has("logo")) {
											brand.setLogo(jsonB.getString("logo"));
										}
										distributor.getBrands().add(brand);
									}
								}
							}

							distributor.zoomLevel = currentZoom;
							synchronized (distributorList) {
								distributorList.put(distributor.getId() + "", distributor);
							}
							setupDistributorOnMap(distributor);
						} else {
							Distributor d = getDistributor(distributor.getId() + "");

							if (d.zoomLevel != currentZoom) {
								d.zoomLevel = currentZoom;
								setupDistributorOnMap(d);
							}

						}

					}
				}
			} catch (Exception ex) {
				Logger.e(TAG, "", ex);
			}
		}

		void setupDistributorOnMap(final Distributor distributor) {
			// Stops when the view is gone or the task was cancelled.
			if (isDestroyed) {
				return;
			}

			if (!isAdded()) {
				return;
			}

			if (isCancelled()) {
				return;
			}
			try {
				View distributorLayout;
				float disWidthDimen = 0;
				float disHeighDimen = 1;

				if (isPrint) {
					distributorLayout = ((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.print_distributor_marker_layout, null);
				} else {
					// Bucket 14 uses layout 2, bucket 18 the base layout, and anything else, such
					// as 0, layout 3; the icon width and vertical anchor go with the layout.
					switch ((int) distributor.zoomLevel) {
					case 14:
						distributorLayout = ((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.distributor_marker_layout_2, null);
						disWidthDimen = getResources().getDimension(R.dimen.distributor_icon_width2);
						disHeighDimen = 0.6f;
						break;
					case 18:
						distributorLayout = ((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.distributor_marker_layout, null);
						disWidthDimen = getResources().getDimension(R.dimen.distributor_icon_width);
						break;
					default:
						distributorLayout = ((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.distributor_marker_layout3,
								null);
						disWidthDimen = getResources().getDimension(R.dimen.distributor_icon_width3);
						disHeighDimen = 0.3f;
					}

				}

				// Up to 3 partner brands fill the slots tagged "brandName0" to "brandName2" or
				// "partnerLogo0" to "partnerLogo2"; non-partner brands are ignored here.
				int partnerCount = 0;
				int maxPartnerLoad = 3;

				for (int index = 0; index < distributor.getBrands().size(); index++) {
					if (isCancelled()) {
						return;
					}
					DistributorBrand brand = distributor.getBrands().get(index);
					if (brand.getPartner() == 1) {
						String imageUrl;

						if (brand.getPartner() == 1) {
							if (partnerCount >= maxPartnerLoad) {
								break;
							}
						}

						if (TextUtils.isEmpty(brand.getLogo())) {
							TextView brandName = (TextView) distributorLayout.findViewWithTag("brandName" + partnerCount);
							if (brandName != null) {
								brandName.setVisibility(View.VISIBLE);
								CharSequence brandP = Html.fromHtml(brand.getBrandName());
								brandName.setText(brandP);
							}
						} else {
							imageUrl = BaseWebService.getBaseImageUrl() + brand.getLogo();
							ImageView logo = (ImageView) distributorLayout.findViewWithTag("partnerLogo" + partnerCount);
							if (logo != null) {
								// Logos load synchronously on this background thread; when a load
								// fails, the slot falls back to the brand name.
								Bitmap logoBitmap = imageLoader.loadImageSync(imageUrl, optionEmpty);

								if (logoBitmap != null) {
									logo.setVisibility(View.VISIBLE);
									logo.setImageBitmap(logoBitmap);
								} else {
									logo.setVisibility(View.GONE);
									TextView brandName = (TextView) distributorLayout.findViewWithTag("brandName" + partnerCount);
									if (brandName != null) {
										brandName.setVisibility(View.VISIBLE);
										CharSequence brandP1 = Html.fromHtml(brand.getBrandName());
										brandName.setText(brandP1);
									}
								}
							}

						}
						partnerCount++;
					}
				}

				BrandViewContent viewContent = new BrandViewContent();
				viewContent.distributor = distributor;
				viewContent.marker = distributorLayout;
				viewContent.disWidthDimen = disWidthDimen;
				viewContent.disHeighDimen = disHeighDimen;
				// The finished view goes to the UI thread, and the 60 ms pause spaces out marker
				// creation.
				publishProgress(viewContent);
				Thread.sleep(60);

			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

	}

	private class BrandViewContent {
		View marker;
		Distributor distributor;
		float disWidthDimen;
		float disHeighDimen;
	}

	/**
	 * Sees every touch before the map does. A drag of 30 px or more while following the user or in
	 * compass mode drops to normal mode. Otherwise, a drag over 90 px horizontally or 100 px
	 * vertically schedules a reload; 95 px across and 20 px down schedules one without the
	 * spinner.
	 */
	private class TouchableWrapper extends RelativeLayout {

		public TouchableWrapper(Context context) {
			super(context);
		}

		@Override
		public boolean dispatchTouchEvent(MotionEvent event) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// Start point of the gesture, used to measure the drag on release.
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
				// Leaving follow mode shows the recentre button. Leaving compass mode also stops
				// the sensor and resets bearing and tilt.
				if (((viewMode == NPConstants.MAP_MODE_MY_LOCATION) || (viewMode == NPConstants.MAP_MODE_COMPASS)) && (mMapIsMoving) && ((deltaX >= 30) || (deltaY >= 30))) {
					Logger.d(TAG, "MotionEvent.ACTION_UP  deltaX = " + deltaX + "  deltaY = " + deltaY + " viewMode = " + viewMode);
					mMapIsMoving = false;
					isTriggerMyPosition = true;
					Logger.i(TAG, "updateCamera");
					if (viewMode == NPConstants.MAP_MODE_COMPASS) {
						unregisterSensor();
						updateCamera(map.getCameraPosition().target.latitude, map.getCameraPosition().target.longitude, 0, 0);
					}
					viewMode = NPConstants.MAP_MODE_NORMAL;
					btn_recenter.setVisibility(View.VISIBLE);
				} else {
					boolean mMapIsMoved = (deltaX > 90) || deltaY > 100;
					Logger.d(TAG, "MotionEvent.ACTION_UP  deltaX = " + deltaX + "  deltaY = " + deltaY + " mMapIsMoved = " + mMapIsMoved);
					if (mMapIsMoved) {
						// Only larger drags, over 110 px across or 150 px down, show the spinner
						// during the reload.
						isNeedLoadingIndicator = ((deltaX > 110) || deltaY > 150);
						if (Utils.getRadius(map) < 200000) {
							if (mHandler != null) {
								mHandler.removeCallbacks(mUpDateMediaTimerTask);
							}
							mHandler = new Handler();
							mHandler.postDelayed(mUpDateMediaTimerTask, DELAY_UPDATE);
						}
					}

				}

				// Reset so the next gesture starts clean.
				mMapIsMoving = false;
				break;
			default:
				break;
			}
			/**
			 * We return super.dispatchTouchEvent(event) so we continue to get the rest of the events
			 */
			return super.dispatchTouchEvent(event);
		}
	}

	/**
	 * Load the thumbnail and brand logos into a distributor layout
	 */
	private class GetDistributorBrandLogos extends AsyncTask<Void, Void, Void> {
		/**
		 * Fills the distributor info-window view in the background. It hides every section, loads
		 * the thumbnail, then the partner and other brand logos one at a time, calling
		 * publishProgress after each step.
		 */
		View distributorLayout;
		Distributor distributor;

		GetDistributorBrandLogos(Distributor distributor, View distributorLayout) {
			this.distributor = distributor;
			this.distributorLayout = distributorLayout;
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				loadBrandLogo();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onProgressUpdate(Void... values) {
			super.onProgressUpdate(values);

			// Info windows are drawn from the view once, so the window is hidden and shown again
			// to pick up each change.
			if (!isAdded()) {
				return;
			}

			if (showingDistributor != null) {
				if (showingDistributor.isInfoWindowShown()) {
					showingDistributor.hideInfoWindow();
					showingDistributor.showInfoWindow();
				}
			}
		}

		@Override
		protected void onPostExecute(Void result) {
		}

		private void loadBrandLogo() {
			int partnerCount = 0;
			Logger.i(TAG, "displayBrandLogo");
			View view1 = distributorLayout.findViewById(R.id.view1);
			LinearLayout brandLayout1 = (LinearLayout) distributorLayout.findViewById(R.id.brandLayout1);
			LinearLayout brandLayout2 = (LinearLayout) distributorLayout.findViewById(R.id.brandLayout2);
			LinearLayout brandLayout3 = (LinearLayout) distributorLayout.findViewById(R.id.brandLayout3);

			RelativeLayout partnerLayoutTitle = (RelativeLayout) distributorLayout.findViewById(R.id.partner_title_layout);
			LinearLayout partnerLayout = (LinearLayout) distributorLayout.findViewById(R.id.partner_layout);
			LinearLayout partnerLayout1 = (LinearLayout) distributorLayout.findViewById(R.id.partner_layout1);
			LinearLayout partnerLayout2 = (LinearLayout) distributorLayout.findViewById(R.id.partner_layout2);

			ImageView imageThumbnail = (ImageView) distributorLayout.findViewById(R.id.imageThumbnail);
			view1.setVisibility(View.GONE);
			brandLayout1.setVisibility(View.GONE);
			brandLayout2.setVisibility(View.GONE);
			brandLayout3.setVisibility(View.GONE);
			imageThumbnail.setVisibility(View.GONE);
			partnerLayoutTitle.setVisibility(View.GONE);
			partnerLayout.setVisibility(View.GONE);
			partnerLayout1.setVisibility(View.GONE);
			partnerLayout2.setVisibility(View.GONE);

			publishProgress();
			// The thumbnail section shows only if the image loads.
			if ((distributor.getThubmnail() != null) && (distributor.getThubmnail().length() > 0)) {
				String distributorUrl = BaseWebService.getBaseImageUrl() + distributor.getThubmnail();
				Bitmap thubImage = imageLoader.loadImageSync(distributorUrl, optionEmpty);
				if (thubImage != null) {
					if (isCancelled()) {
						return;
					}
					imageThumbnail.setVisibility(View.VISIBLE);
					imageThumbnail.setImageBitmap(thubImage);
					publishProgress();
				}
			}

			if (distributor.getBrands().size() > 0) {
				int normalCount = 0;
				int partnerMaxCount = 6;
				int normalMaxCount = 15;
				// Hides the 15 normal and 6 partner logo slots left from a previous distributor
				// before filling them.
				for (int index = 0; index < normalMaxCount; index++) {
					if (isCancelled()) {
						return;
					}
					ImageView logoIV = (ImageView) distributorLayout.findViewWithTag("brandLogo" + index);
					if (logoIV != null) {
						logoIV.setVisibility(View.GONE);
					}
				}

				for (int index = 0; index < partnerMaxCount; index++) {
					if (isCancelled()) {
						return;
					}
					ImageView logoIV = (ImageView) distributorLayout.findViewWithTag("partnerLogo" + index);
					if (logoIV != null) {
						logoIV.setVisibility(View.GONE);
					}
				}
				publishProgress();

				// Partner logos fill the "partnerLogo"/"partnerName" slots in order, and other
				// logos fill the "brandLogo" slots. Brands without a logo are skipped, as are
				// those beyond the last slot.
				for (int index = 0; index < distributor.getBrands().size(); index++) {
					if (isCancelled()) {
						return;
					}
					DistributorBrand brand = distributor.getBrands().get(index);
					if (!TextUtils.isEmpty(brand.getLogo())) {
						String imageUrl;

						if (brand.getPartner() == 1) {
							imageUrl = BaseWebService.getBaseImageUrl() + brand.getLogo();
							ImageView logoView = (ImageView) distributorLayout.findViewWithTag("partnerLogo" + partnerCount);
							TextView partnerName = (TextView) distributorLayout.findViewWithTag("partnerName" + partnerCount);
							if (logoView == null || partnerName == null) {
								Logger.e(TAG, "Out of display area for partner logos");
								continue;
							}
							Bitmap logoBitmap = imageLoader.loadImageSync(imageUrl, optionEmpty);
							if (isCancelled()) {
								return;
							}
							if (logoBitmap != null) {
								logoView.setVisibility(View.VISIBLE);
								logoView.setImageBitmap(logoBitmap);
								partnerName.setText(brand.getBrandName());
								partnerName.setVisibility(View.VISIBLE);

								if (partnerLayout1.getVisibility() == View.GONE) {
									partnerLayout.setVisibility(View.VISIBLE);
									partnerLayoutTitle.setVisibility(View.VISIBLE);
									partnerLayout1.setVisibility(View.VISIBLE);
								}
								publishProgress();
								partnerCount++;
							}
						} else {
							imageUrl = BaseWebService.getBaseImageUrl() + brand.getLogo();
							ImageView logoView = (ImageView) distributorLayout.findViewWithTag("brandLogo" + normalCount);
							if (logoView == null) {
								Logger.e(TAG, "Out of display area for logos");
								continue;
							}
							Bitmap logoBitmap = imageLoader.loadImageSync(imageUrl, optionEmpty);
							if (isCancelled()) {
								return;
							}
							if (logoBitmap != null) {
								logoView.setVisibility(View.VISIBLE);
								logoView.setImageBitmap(logoBitmap);
								if (brandLayout1.getVisibility() == View.GONE) {
									view1.setVisibility(View.VISIBLE);
									brandLayout1.setVisibility(View.VISIBLE);
								}
								// Rows open as logos fill: row 1 with the first logo, row 2 once
								// normalCount reaches 5 (the sixth logo), and row 3 once it
								// reaches 10.
								if ((brandLayout2.getVisibility() == View.GONE) && (normalCount >= 5)) {
									brandLayout2.setVisibility(View.VISIBLE);
								}

								if ((brandLayout3.getVisibility() == View.GONE) && (normalCount >= 10)) {
									brandLayout3.setVisibility(View.VISIBLE);
								}
								publishProgress();
								normalCount++;
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Reads shapes in the last bounds from ShapeDB, applying the "who" filter when the custom
	 * filter is on, caches new ones and sends each id to onProgressUpdate for drawing. In print
	 * mode, its end also snapshots and prints the map.
	 */
	private class GetShapeInBackground extends AsyncTask<Void, Integer, Void> {

		private boolean isPrint;

		GetShapeInBackground(boolean isPrint){
			this.isPrint = isPrint;
		}
		@Override
		protected void onPreExecute() {
			// Marks a load as running for the timed reload and the network receiver.
			isLoading = true;
		}

		@Override
		protected Void doInBackground(Void... params) {
			if(isAdded()) {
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
			// Returns when detached; otherwise it ends the load and, in print mode, takes the
			// snapshot.
			if(!isAdded()){
				return;
			}
			progressBar.setVisibility(View.GONE);
			isLoading = false;
			// The 300 ms pause on the UI thread gives the last drawings time to appear before the
			// snapshot.
			if(isPrint){
				try {
					Thread.sleep(300);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				map.snapshot(new GoogleMap.SnapshotReadyCallback(){
					@Override
					public void onSnapshotReady(Bitmap map) {
						Log.d(TAG, "snapshot");
						Canvas canvas = new Canvas(map);
						// A watermark is drawn 10 px from the top-right corner, and the scale bar
						// at the bottom edge, starting 200 px left of centre.
						Bitmap bmOverlay = imageLoader.loadImageSync("drawable://"+R.drawable.watermark_sample);
						Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
						canvas.drawBitmap(bmOverlay, map.getWidth() - bmOverlay.getWidth() - 10, 10, paint);

						long radius = Utils.getRadius(MapFragment.this.map);
						if(scaleBarView == null){
							scaleBarView = new ScaleBarView(mActivity, radius, MapFragment.this.map);
						}else{
							scaleBarView.refresh(radius, MapFragment.this.map);
						}
						if(scaleBarView !=null) {
							Bitmap bitmap = Utils.loadBitmapFromView(scaleBarView);
							if (bitmap != null) {
								canvas.drawBitmap(bitmap, map.getWidth() / 2 - 200, map.getHeight() - bitmap.getHeight(), paint);
							}
						}
						PrintHelper photoPrinter = new PrintHelper(mActivity);
						photoPrinter.setScaleMode(PrintHelper.SCALE_MODE_FIT);
						photoPrinter.printBitmap("Map_snapshot_"+ DateUtils.getCurrentLocalDateTimeShort(), map);
						// After printing, the circle is allowed again, and the map reloads
						// normally when the radius allows.
						drawCircle = true;
						if(radius < 200000f){
							try {
								Thread.sleep(500);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							loadMapData(true);
						}
					}
				});
			}
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			// A shape emptied from the cache by a newer load of the map is not drawn.
			if(!isAdded() || isCancelled() || getShape(values[0]) == null){
				return;
			}
			// A shape is drawn only if it has neither a legend marker nor a polygon on the map and
			// is not the shape being edited. An untitled circle has neither entry, so it is drawn
			// each time it is sent.
			Shape item = getShape(values[0]);
			boolean isAdd = !shapeMarkerList.containsKey(item.getId()+"");
			boolean isAddPolygon = !shapePoligonList.containsKey(item.getId()+"");
			isAdd = (editItem != null && editItem.getId() == item.getId()) ? false : isAdd && isAddPolygon;
			drawShape(getShape(values[0]), isAdd);
		}

		public void getWebserviceDetails() {
			try {
				if(!isAdded()){
					return;
				}
				// Without the custom filter, all shapes in the bounds are read; with it, the "who"
				// ids and flags narrow the query.
				boolean isAmis = false;
				boolean isMoi = false;
				String huntIds = null;
				String groupIds = null;
				String peopleIds = null;
				ShapeDB shapeDB = ShapeDB.getInstance();
				ArrayList<Shape> list = null;
				if(isFilterOn) {
					if(isFilterQui) {
						groupIds = getIds(PreferenceUtils.getString("group_filter_value", null, mActivity));
						huntIds =  getIds(PreferenceUtils.getString("hunt_filter_value", null, mActivity));
						peopleIds = getIds(PreferenceUtils.getString("person_filter_value", null, mActivity));
						isMoi = PreferenceUtils.getBoolean("moi_displayshare", false, mActivity);
						isAmis = PreferenceUtils.getBoolean("amis_displayshare", false, mActivity);
						// With the "who" filter on and no group, hunt, person, friends or self
						// selection, nothing is queried. No shapes are drawn in that case.
						if(TextUtils.isEmpty(groupIds) && !isAmis && !isMoi && TextUtils.isEmpty(huntIds) && TextUtils.isEmpty(peopleIds)){
							return;
						}
					}
					list = shapeDB.getAllShapeOnMapFilter(Double.parseDouble(sw_Lat),
							Double.parseDouble(sw_Lng), Double.parseDouble(ne_Lat), Double.parseDouble(ne_Lng),
							isMoi, isAmis, groupIds, huntIds, peopleIds);
				}else {
					list = shapeDB.getAllShapeOnMapFilter(Double.parseDouble(sw_Lat),
							Double.parseDouble(sw_Lng), Double.parseDouble(ne_Lat), Double.parseDouble(ne_Lng),
							false, false, null, null, null);
				}
				if(list !=null && list.size()>0){
					// Shapes store the print-mode zoom bucket.
					float zoomlevel = getZoomLevel(true);
					for(Shape item : list) {
						if (item != null) {
							// New shapes are cached and sent. Known ones have their zoom updated
							// and are sent again, so onProgressUpdate can decide whether they need
							// drawing. Each send is followed by a 50 ms pause.
							if (getShape(item.getId()) == null) {
								item.zoomLevel = zoomlevel;
								synchronized (shapes) {
									shapes.put(item.getId(), item);
								}
								publishProgress(item.getId());
								try {
									Thread.sleep(50);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							} else {
								Shape shape = getShape(item.getId());
								if (shape.zoomLevel != zoomlevel) {
									shape.zoomLevel = zoomlevel;
								}
								// A circle, rectangle or line without a title has no marker or
								// polygon entry to show it is drawn, so it is only drawn when new.
								if (TextUtils.isEmpty(shape.getTitle()) && !Shape.TYPE_POLYGON.equalsIgnoreCase(shape.getType())) {
									continue;
								}
								publishProgress(shape.getId());
								try {
									Thread.sleep(50);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}
						}
					}
				}
			} catch (final Exception e) {
				Logger.e(TAG, "", e);
			}
		}
	}

	/**
	 * Loads the observation tree. When the "new_tree" cache is empty, it parses and saves the
	 * bundled raw JSON and reads the "default" array of the "tree" cache; then it keeps the
	 * checked observations.
	 */
	private class GetObservationLocalDoInBackground extends AsyncTask<Void, Void, ArrayList<Observation>> {
		private ArrayList<Observation> tmp;
		@Override
		protected ArrayList<Observation> doInBackground(Void... voids) {
			if (!TextUtils.isEmpty(loadCommonJsonFile("new_tree"))) {
				tmp = DataParseUtils.getAllObservation(loadCommonJsonFile("new_tree"));
			} else {
				try {
					String json = Utils.loadJsonFromResource(mActivity, R.raw.category_pro);
					if(!TextUtils.isEmpty(json)){
						DataParseUtils.parserAndSaveObservation(json, mActivity);
						String sCached = loadCommonJsonFile("tree");
						JSONObject jObject = new JSONObject(sCached);
						if (jObject.has("default")) {
							tmp = DataParseUtils.getAllObservation(jObject.getJSONArray("default").toString());
						}
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return Utils.getCheckedObservation(tmp);
		}

		@Override
		protected void onPostExecute(ArrayList<Observation> observations) {
			if(isAdded()) {
				if (observations != null && observations.size() > 0) {
					// The tree is replaced only by a non-empty result, and only while attached.
					observationsArborescence = new ArrayList<Observation>(observations);
				}
			}
			super.onPostExecute(observations);
		}
	}

	private boolean hasPublication(String id) {
		// Guarded because GetMediaLocal and the other tasks write the cache from background
		// threads.
		synchronized (mediaMapList) {
			return mediaMapList.containsKey(id);
		}
	}

	private Publications getPublication(String id) {
		synchronized (mediaMapList) {
			return mediaMapList.get(id);
		}
	}

	private Distributor getDistributor(String id) {
		synchronized (distributorList) {
			return distributorList.get(id);
		}
	}

	private Shape getShape(int id) {
		synchronized (shapes) {
			return shapes.get(id);
		}
	}

	/**
	 * Local publications
	 */
	// Loads publications and agenda entries onto the map, applying the active filters
	private class GetMediaLocal extends AsyncTask<Void, String, Void> {

		// Column indexes in PROJECTION
		private static final int COLUMN_ENTRY_ID = 1;
		/**
		 * Each index points into PROJECTION; COLUMN_INDEX_LAT 6 is "lat" and
		 * COLUMN_INDEX_SHAREUSERS 21 is "shareUser".
		 */
		private static final int COLUMN_INDEX_ADDRESS = 2;
		private static final int COLUMN_INDEX_ALTITUDE = 16;
		private static final int COLUMN_INDEX_CONTENT = 3;
		private static final int COLUMN_INDEX_CREATED = 19;
		private static final int COLUMN_INDEX_LAT = 6;
		private static final int COLUMN_INDEX_LEGEND = 7;
		private static final int COLUMN_INDEX_LNG = 8;
		private static final int COLUMN_INDEX_OBSERVATION = 4;
		private static final int COLUMN_INDEX_SHARE = 10;
		private static final int COLUMN_INDEX_SHAREUSERS = 21;
		private static final int COLUMN_INDEX_TAGS = 11;

		/**
		 * Progress value that tells onProgressUpdate to clear the map instead of drawing a post.
		 */
		private final String RESET_MAP = "-1";
		/**
		 * Set false when the "who" filter selects nothing, which shows the no-filter message at
		 * the end.
		 */
		private boolean isSelectedFilter = true;
		private boolean isResetMap = false;
		private boolean isPrint = false;
		private WebResponse response = new WebResponse();
		private final String[] PROJECTION = new String[] {
				"_id", "entry_id", "address", "content", "observation", "fileName", "lat",
				"legend", "lng", "publicationGroup", "share", "tags", "urlString", "withouts", "mediaType",
				"accountName", "altitude", "chasses", "retryCount", "createdTime", "color", "shareUser"
		};

		/**
		 * isRefresh resets the caches and the map before loading; isPrint draws print-style
		 * markers and skips the distributor task.
		 */
		public GetMediaLocal(boolean isRefresh, boolean isPrint) {
			this.isResetMap = isRefresh;
			this.isPrint = isPrint;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			isLoading = true;
			// Below a 200 km radius, memory is freed before loading. Print loads hide the circle,
			// and the spinner follows isNeedLoadingIndicator.
			float radius = Utils.getRadius(map);
			isShowLegend = radius <= 550;
			if(radius< 200000f){
				freeMemory(false);
			}
			if(isPrint){
				drawCircle=false;
			}
			if(isNeedLoadingIndicator) {
				progressBar.setVisibility(View.VISIBLE);
			}

		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				if (isAdded()) {
					// Stored publications are read first, then the publications still queued
					// locally for the current account.
					getWebserviceDetails();
					getLocalPendingMedia();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			return null;
		}

		private void getLocalPendingMedia() {
			// Reads the queued rows of the signed-in account from the sync content provider. Each
			// row with a latitude is cached and drawn as the user's own post, with its observation
			// category shown as a path.
			ContentResolver cr = getContext().getContentResolver();
			String mSelectionClause = "accountName = ?";
			String[] mSelectionArgs = new String[] { String.valueOf(PreferenceManager.getEmail(mActivity)) };

			Cursor mCursor = cr.query(PublishcationEntry.Entry.CONTENT_URI, PROJECTION, mSelectionClause, mSelectionArgs, null);

			if (mCursor != null && mCursor.getCount() != 0) {
				/*
				 * Moves to the next row in the cursor. Before the first movement in the cursor, the
				 * "row pointer" is -1, and if you try to retrieve data at that position you will get an
				 * exception.
				 */
				while (mCursor.moveToNext()) {
					Publications publications = new Publications();
					/*
					 * Gets the value from the column.
					 */
					publications.setPostId(mCursor.getString(COLUMN_ENTRY_ID));
					publications.setAddress(mCursor.getString(COLUMN_INDEX_ADDRESS));
					publications.setContent(getJSONPublicationContent(mCursor.getString(COLUMN_INDEX_CONTENT)));
					publications.setAltitude(mCursor.getString(COLUMN_INDEX_ALTITUDE));

					publications.setLegend(mCursor.getString(COLUMN_INDEX_LEGEND));
					publications.setLongi(mCursor.getString(COLUMN_INDEX_LNG));
					publications.setLati(mCursor.getString(COLUMN_INDEX_LAT));
					publications.setTag(mCursor.getString(COLUMN_INDEX_TAGS));
					publications.setShare(mCursor.getString(COLUMN_INDEX_SHAREUSERS));
					publications.setCreated(mCursor.getString(COLUMN_INDEX_CREATED));
					publications.setZoomlevel(getZoomLevel(true));
					publications.setOwnerId(currentUserId);
					publications.setOwnerFirstName(PreferenceManager.getFirstName(mActivity));
					publications.setOwnerLastName(PreferenceManager.getLastName(mActivity));
					// The path list is shared by all rows of this task, so it is emptied before
					// each row and the found flag is reset afterwards.
					observationPath.clear();
					scanBaseObservationTree(observationsArborescence, findObservationFromJSON(mCursor.getString(COLUMN_INDEX_OBSERVATION)));
					publications.setNoInternetObservation(convertObsTreeToString());
					foundPath = false;

					// Only rows with a latitude are marked geolocated, cached and drawn.
					if(publications.getLati() != null && !TextUtils.isEmpty(publications.getLati())){
						publications.setGeoLoc("true");
						synchronized (mediaMapList) {
							mediaMapList.put(publications.getPostId(), publications);
						}
						publishProgress(publications.getPostId());
					}
				}
				mCursor.close();
			}
		}

		private String convertObsTreeToString(){
			// Joins the path with " / ", so A, B, C gives "A / B / C"; an empty path gives "".
			StringBuilder sb = new StringBuilder();
			String separator = "";
			for(String s : observationPath){
				sb.append(separator).append(s);
				separator = " / ";
			}
			return sb.toString();
		}

		private ArrayList<String> observationPath = new ArrayList<>();
		/**
		 * Tries each root in turn, starting the path with the root's name, and stops at the first
		 * root under which the id is found; otherwise the path is emptied again.
		 */
		private void scanBaseObservationTree(ArrayList<Observation> list, Integer id){
			for(Observation observation : list){
				observationPath.add(observation.name);
				findObservationPath(observation, id);
				if(foundPath){
					break;
				}else{
					observationPath.clear();
				}
			}
		}

		private boolean foundPath = false;
		/**
		 * Depth-first search. Children that have their own children are entered, adding their
		 * name; a leaf with the id adds its name and sets foundPath. Names of branches without a
		 * match are removed again on the way back.
		 */
		private void findObservationPath(Observation observation, Integer id){
			for(Observation child : observation.childs){
				// descend into children that have their own children
				if(child.childs.size()>0 && !foundPath){
					observationPath.add(child.name);
					findObservationPath(child, id);
				}else if(child.id==id){
					observationPath.add(child.name);
					foundPath = true;
					break;
				}else if(!foundPath){
					observationPath.remove(child.name);
				}else {
					break;
				}
			}
			if(!foundPath)
				observationPath.remove(observation.name);
		}

		private String getJSONPublicationContent(String content){
			// Extracts publication.content from the stored JSON; invalid JSON gives "".
			String publication = "";
			try {
				publication = (new JSONObject(content)).getJSONObject("publication").getString("content");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return publication;
		}

		/**
		 * Returns the "category" value of the "observation" object, or -1 when there is none to
		 * read (a publication kept without an observation, a queued message), which matches no
		 * observation.
		 */
		private Integer findObservationFromJSON(String jsonString){
			String obsId = "";
			try {
				obsId = (new JSONObject(jsonString)).getJSONObject("observation").getString("category");
			} catch (Exception e) {
				e.printStackTrace();
			}
			return TextUtils.isEmpty(obsId) ? -1 : Integer.valueOf(obsId);
		}




		@Override
		protected void onCancelled() {
			// A cancelled load clears the busy flag and the spinner.
			isLoading = false;
			progressBar.setVisibility(View.GONE);
		}

		@Override
		protected void onPostExecute(Void result) {
			// After a completed load while attached, the spinner goes and the no-filter message
			// follows isSelectedFilter. Distributor and shape loads then start under the same
			// filter rules as GetDistributorDoInBackground and drawShape.
			if (isAdded() && !isCancelled()) {
				isLoading = false;
				isFirstLoadButton = false;
				progressBar.setVisibility(View.GONE);
				tvNoFilterSelected.setVisibility(isSelectedFilter ? View.GONE : View.VISIBLE);
				if (!isCancelled()) {
					if(!isPrint && (masterFilter == FILTER_ARMORY || masterFilter == FILTER_ALL || isFilterOn)) {
						getDistributorDoInBackground = new GetDistributorDoInBackground(isPrint);
						getDistributorDoInBackground.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					}

					if(isFilterOn || masterFilter == FILTER_ALL || masterFilter == FILTER_ANIMAUX || masterFilter == FILTER_EQUIP || masterFilter == FILTER_HABITATS) {
						getShapeInBackground = new GetShapeInBackground(isPrint);
						getShapeInBackground.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					}
				}

			}
		}

		@Override
		protected void onProgressUpdate(String... values) {
			super.onProgressUpdate(values);
			if(isCancelled()) {
				return;
			}

			// "-1" clears the map and the marker maps; any other id draws that cached post.
			String postId = values[0];
			if (postId.equalsIgnoreCase(RESET_MAP)) {
				if(!isPrint) {
					// map.clear also removes the tile overlays, the circle and every shape, so the
					// active overlays are added again and the circle is redrawn below.
					map.clear();
					markerList.clear();
					distributorMarkerList.clear();
					shapeMarkerList.clear();
					if(tiling) {
						mTileOverlay = map.addTileOverlay(new TileOverlayOptions().tileProvider(new CacheTileProviderFactory("geo", mActivity)));
						mTileOverlay.setZIndex(-1.0f);
					}
					if(tilingParc) {
						mTileOverlayParc = map.addTileOverlay(new TileOverlayOptions().tileProvider(new CacheTileProviderFactory("parc", mActivity)));
						mTileOverlayParc.setZIndex(-1.0f);
					}
					if(parceling) {
						mTileOverlayPC = map.addTileOverlay(new TileOverlayOptions().tileProvider(new CacheTileProviderFactory("pc", mActivity)));
					}
				}else{
					// Print loads keep the overlays and remove only the tracked markers.
					Iterator iterator = markerList.entrySet().iterator();
					while (iterator.hasNext()) {
						Map.Entry pairs = (Map.Entry) iterator.next();
						((Marker) pairs.getValue()).remove();
					}
					markerList.clear();

					iterator = distributorMarkerList.entrySet().iterator();
					while (iterator.hasNext()) {
						Map.Entry pairs = (Map.Entry) iterator.next();
						((Marker) pairs.getValue()).remove();
					}
					distributorMarkerList.clear();

					iterator = shapeMarkerList.entrySet().iterator();
					while (iterator.hasNext()) {
						Map.Entry pairs = (Map.Entry) iterator.next();
						((Marker) pairs.getValue()).remove();
					}
					shapeMarkerList.clear();
				}
				shapePoligonList.clear();

				long radius = Utils.getRadius(map);
				isShowLegend = radius <= 550;
				if(radius<200000f && !isPrint) {
					drawCircleOnMap(radius);
				}
			} else {
				// Adding GoogleMaps marker
				Publications mediaPost = getPublication(postId);

				setUpMapMarker(mediaPost, isPrint);
				try {
					// The 60 ms pause on the UI thread spaces out marker creation.
					Thread.sleep(60);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}


		/*
		 * Tronçon pour ajout des parties
		 */
		private void getHunt() {
			// Adds agenda entries as map publications keyed "AGENDA_TYPE" plus the id. New entries
			// are cached and sent; known ones are sent again only when the zoom bucket changed.
			ArrayList<MesLounges> parties = huntDB.getAllAgenda();
			if (parties != null) {
				if (parties.size() > 0) {
					Publications publication;
					String idd;
					float zoom = getZoomLevel(true);
					for (MesLounges hunt : parties) {
						if (isCancelled())
							return;
						publication = DataParseUtils.parseAgendaOnMap(hunt);
						if (publication != null) {
							idd = "AGENDA_TYPE" + publication.getPostId();
							if (!hasPublication("AGENDA_TYPE"
											+ publication.getPostId())) {
								publication.setZoomlevel(zoom);
								synchronized (mediaMapList) {
									mediaMapList.put(idd, publication);
								}
								System.out.println("publishProgress agenda Id "
										+ publication.getPostId());
								publishProgress(idd);
								try {
									Thread.sleep(80);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							} else {
								Publications oldPublication = getPublication(idd);
								if (oldPublication.getZoomlevel() != zoom) {
									oldPublication.setZoomlevel(zoom);
									System.out
											.println("publishProgress agenda Id "
													+ oldPublication.getPostId());
									publishProgress(idd);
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
			}
		}

		public void getWebserviceDetails() {
			try {
				// In a reset, the caches are emptied here and "-1" is sent, so the UI clears the
				// map before any new post arrives.
				if (isResetMap) {
					// The publication, distributor and shape caches are emptied here; the marker
					// lists are emptied on the UI thread when "-1" arrives.
					synchronized (mediaMapList) {
						mediaMapList.clear();
					}
					synchronized (distributorList) {
						distributorList.clear();
					}
					synchronized (shapes) {
						shapes.clear();
					}
					publishProgress("-1");
				}
				ArrayList<CarteLocal> publicatioList = null;
				if (isFilterOn) {
					String groupFilter = null;
					String huntFilter = null;
					String personFilter = null;
					boolean isMe = false;
					boolean isFriend = false;
					// The "who" part turns the saved group, hunt and person selections into id
					// lists, plus the "me" and "friends" flags.
					if (isFilterQui) {
						groupFilter = PreferenceUtils
								.getString(
										"group_filter_value",
										null, mActivity);
						groupFilter = getIds(groupFilter);
						huntFilter = PreferenceUtils
								.getString(
										"hunt_filter_value",
										null, mActivity);
						huntFilter = getIds(huntFilter);
						personFilter = PreferenceUtils
								.getString(
										"person_filter_value",
										null, mActivity);
						personFilter = getIds(personFilter);

						isMe = PreferenceUtils
								.getBoolean(
										"moi_displayshare",
										false, mActivity);
						isFriend = PreferenceUtils
								.getBoolean(
										"amis_displayshare",
										false, mActivity);
						if (TextUtils.isEmpty(groupFilter) && !isFriend
								&& !isMe) {
							// When the "who" filter selects nothing, no publications load, only
							// agenda entries, and the no-filter message will show.
							if (TextUtils.isEmpty(huntFilter)
									& TextUtils.isEmpty(personFilter)) {
								isSelectedFilter = false;
								getHunt();
								return;
							}
						}
					}
					String categoryFilter = null;
					// Only the saved category value goes to the query; the temporary value is only
					// logged.
					if (isFilterQuoi) {
						categoryFilter = PreferenceUtils
								.getString(
										"filter_map_category_value",
										null, mActivity);

						String temp = PreferenceUtils
								.getString(
										"tmp_filter_category_value",
										null, mActivity);
						Log.d("MapHotfix", "getWebserviceDetails: " + temp
								+ " : " + categoryFilter);
					}
					long dateFrom = 0, dateTo = 0;
					// Date bounds in milliseconds, computed on a Paris calendar; a 0 leaves that
					// side open, so "today" sets only the start, at midnight.
					if (isFilterQuand) {
						int filterDate = PreferenceUtils.getInt(
								"filter_time_value",
								-1, mActivity);

						Calendar cal = Calendar.getInstance();
						cal.setTimeZone(TimeZone.getTimeZone("Europe/Paris"));
						switch (filterDate) {
						case NPConstants.FILTER_TIME_TODAY:
							dateFrom = DateUtils.getFranceTimeMillis(
									cal.get(Calendar.DAY_OF_MONTH),
									cal.get(Calendar.MONTH),
									cal.get(Calendar.YEAR), 0, 0, true);
							break;
						case NPConstants.FILTER_TIME_YESTERDAY:
							cal.add(Calendar.DAY_OF_MONTH, -1);
							dateFrom = DateUtils.getFranceTimeMillis(
									cal.get(Calendar.DAY_OF_MONTH),
									cal.get(Calendar.MONTH),
									cal.get(Calendar.YEAR), 0, 0, true);
							dateTo = DateUtils.getFranceTimeMillis(
									cal.get(Calendar.DAY_OF_MONTH),
									cal.get(Calendar.MONTH),
									cal.get(Calendar.YEAR), 23, 59, true);
							break;
						case NPConstants.FILTER_TIME_THIS_MONTH:
							dateFrom = DateUtils.getFranceTimeMillis(1,
									cal.get(Calendar.MONTH),
									cal.get(Calendar.YEAR), 0, 0, true);
							break;
						case NPConstants.FILTER_TIME_LAST_MONTH:
							cal.add(Calendar.MONTH, -1);
							int lastDayofMonth = cal
									.getActualMaximum(Calendar.DAY_OF_MONTH);
							dateFrom = DateUtils.getFranceTimeMillis(1,
									cal.get(Calendar.MONTH),
									cal.get(Calendar.YEAR), 0, 0, true);
							dateTo = DateUtils.getFranceTimeMillis(
									lastDayofMonth, cal.get(Calendar.MONTH),
									cal.get(Calendar.YEAR), 23, 59, true);
							break;
						case NPConstants.FILTER_TIME_THIS_SEASON:
							dateFrom = DateUtils.getStartThisSeason();
							dateTo = DateUtils.getEndThisSeason();
							break;
						case NPConstants.FILTER_TIME_LAST_SEASON:
							dateFrom = DateUtils.getStartLastSeason();
							dateTo = DateUtils.getEndLastSeason();
							break;
						// A custom range is stored as "from_to" in milliseconds; "1000_2000" gives
						// 1000 and 2000.
						case NPConstants.FILTER_TIME_CUSTOMIZE:
							String dateRange = PreferenceUtils
									.getString(
											"filter_time_customize_value",
											"", mActivity);
							if (!TextUtils.isEmpty(dateRange)) {
								int subpos = dateRange.indexOf("_");
								String dateFromStr = dateRange.substring(0,
										subpos);
								String dateToStr = dateRange
										.substring(subpos + 1);
								dateFrom = Long.parseLong(dateFromStr);
								dateTo = Long.parseLong(dateToStr);
							}
							break;
						case NPConstants.FILTER_TIME_LAST_MONTH_30:
							cal.add(Calendar.DAY_OF_MONTH, -30);
							dateFrom = DateUtils.getFranceTimeMillis(
									cal.get(Calendar.DAY_OF_MONTH),
									cal.get(Calendar.MONTH),
									cal.get(Calendar.YEAR), 0, 0, true);
							break;
						}
					}
					publicatioList = db.getAllPublicationsOnMapFilter(
							Double.parseDouble(sw_Lat),
							Double.parseDouble(ne_Lat),
							Double.parseDouble(sw_Lng),
							Double.parseDouble(ne_Lng), isMe, isFriend,
							categoryFilter, groupFilter, huntFilter,
							personFilter, search, dateFrom, dateTo);
				} else {
					// Presets: Armureries and évènements load no publications, Tout loads them
					// all, and the other presets pass the tag list saved for them.
					switch (masterFilter) {
					case FILTER_ARMORY:
					case FILTER_EVENTS:
						break;
					case FILTER_ALL: {
						publicatioList = db.getAllPublicationsOnMap(
								Double.parseDouble(sw_Lat),
								Double.parseDouble(ne_Lat),
								Double.parseDouble(sw_Lng),
								Double.parseDouble(ne_Lng), "");
						break;
					}
					default: {
						String tags = "";
						if (masterFilter == FILTER_ANIMAUX)
							tags = PreferenceUtils.getString(
									"animaux_ids", "", mActivity);
						else if (masterFilter == FILTER_EQUIP) {
							tags = PreferenceUtils.getString(
									"equipment_ids", "", mActivity);
						} else if (masterFilter == FILTER_HABITATS) {
							tags = PreferenceUtils.getString(
									"habitats_ids", "", mActivity);
						}
						publicatioList = db.getAllPublicationsOnMap(
								Double.parseDouble(sw_Lat),
								Double.parseDouble(ne_Lat),
								Double.parseDouble(sw_Lng),
								Double.parseDouble(ne_Lng), "", tags);
						break;
					}
					}
				}

				if (publicatioList != null) {
					Publications publication;
				
					if (!publicatioList.isEmpty()) {
						String id;
						float zoom = getZoomLevel(true);
						// New posts are cached and sent with an 80 ms pause; known posts are sent
						// again, with a 60 ms pause, only when the zoom bucket changed.
						for (CarteLocal carteLocal : publicatioList) {
							if (isCancelled())
								return;
							publication = DataParseUtils
									.parsePublicationOnMap(carteLocal);
							if (publication != null) {
								id = publication.getPostId();
								if (!hasPublication(id)) {
									publication.setZoomlevel(zoom);									
									synchronized (mediaMapList) {
										mediaMapList.put(id, publication);
									}
									System.out.println("publishProgress post Id "
											+ publication.getPostId());
									
									publishProgress(publication.getPostId());
						
									try {
										Thread.sleep(80);
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
									
								} else {
									Publications old = getPublication(id);
									if (old.getZoomlevel() != zoom) {
										old.setZoomlevel(zoom);										
										System.out
												.println("publishProgress post Id "
														+ old.getPostId());
										
										publishProgress(old.getPostId());
										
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
				}

				// Agenda entries load under évènements, Tout or the custom filter.
				if (masterFilter == FILTER_EVENTS || masterFilter == FILTER_ALL
						|| isFilterOn)
					getHunt();

			
			} catch (Exception e) {
				Logger.e(TAG, "", e);
			}
		}
	}
}
