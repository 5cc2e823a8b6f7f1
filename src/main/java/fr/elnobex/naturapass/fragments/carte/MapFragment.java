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

public class MapFragment extends BaseFragment implements OnMapReadyCallback,
        View.OnClickListener, SensorEventListener {


    private CustomInfoWindowAdapter infoWindowAdapter;
    NaturapassApplication na ;


    private TextView tvfilter_detail;
    private TextView tvfilter_text_status;
    private TextView filter_active_label;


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
    private boolean isAddingFavorite;
    private ImageView ivFilterAmis;
    private ImageView ivFilterFriend;
    private ImageView ivMonStatut;
    private ImageView ivMyLocation;
    private ImageView iv_toolbar_close;
    private ImageView iv_toolbar_open;
    private double latitude;
    private LinearLayout ll_scale_bar;
    private double longitude;
    private Circle mCircle;
    private Marker mRadiusBottom;
    private Marker mRadiusTop;
    private TouchableWrapper mTouchView;
    private Handler mUpdateDataHandler;
    private GoogleMap map;
    private LinearLayout maptype_layout;
    private RelativeLayout menu_delete;
    private RelativeLayout menu_save;
    private LinearLayout meteo_layout;
    private RelativeLayout place_marker;
    private TextView place_marker_label;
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
     * These maps are keyed by string id. Adding a second entry with the same id replaces the first
     * one, so each id has at most one entry in each map.
     */
    private HashMap<String, Publications> mediaMapList = new HashMap<>();
    private HashMap<String, Distributor> distributorList = new HashMap<>();
    private HashMap<String, Publications> agendaMapList = new HashMap<>();
    /**
     * This flag lets background callbacks check whether the fragment has been destroyed before
     * they touch views.
     */
    private boolean isDestroyed = false;
    private HashMap<String, Marker> markerList = new HashMap<>();
    private HashMap<String, Marker> distributorMarkerList = new HashMap<>();
    private HashMap<String, Marker> shapeMarkerList = new HashMap<>();
    private HashMap<String, Polygon> shapePoligonList = new HashMap<>();
    private boolean mMapIsTouched = false;
    private boolean mMapIsMoving = false;
    private boolean isLoading = false;

    private boolean isForceLoadData = true;
    private String TAG = MapFragment.class.getName();

    //Touch effect
    private float startX = 0, startY = 0;
    private float deltaX = 0, deltaY = 0;

    private Location currentLocation;
    private Handler mHandler = null;
    /**
     * Tag strings that mark which kind of map object a marker belongs to.
     */
    private final String DISTRIBUTOR_MARKER = "distributor";
    private final String SHAPE_MARKER = "shape";
    private final String AGENDA_MARKER = "agenda";
    private double userLat;
    private double userLon;
    private boolean isFirstShowDistributor = false;
    private boolean isNeedLoadingIndicator = true;
    /**
     * The default zoom level is 18. The compass view has its own level, so the two can differ.
     */
    private float zoomLevel = 18;


    private boolean isPenddingFilter = false;
    private String currentUserId = "";
    private boolean isTriggerMyPosition = false;
    private int viewMode = 0;

    private DisplayImageOptions markerEmpty;
    private DisplayImageOptions optionEmpty;

    /**
     * These filter indices also index listFilterName. For example, FILTER_EQUIP = 1 maps to
     * "équipements" and FILTER_CUSTOM = 6 maps to "Mon Filtre". Both arrays must keep this order.
     */
    public static final int FILTER_ALL = 0;
    public static final int FILTER_ANIMAUX = 2;
    public static final int FILTER_EQUIP = 1;
    public static final int FILTER_HABITATS = 3;
    public static final int FILTER_ARMORY = 4;
    public static final int FILTER_EVENTS = 5;
    public static final int FILTER_CUSTOM = 6;

    /**
     * Delay in milliseconds before map data is refreshed, here 2 seconds.
     */
    public static final long DELAY_UPDATE = 2000;


    private TileOverlay mTileOverlay;
    private TileOverlay mTileOverlayPC;
    private TileOverlay mTileOverlayParc;
    private SensorManager mSensorManager;
    private float mDeclination;
    /**
     * A 4x4 rotation matrix, which is why it holds 16 floats.
     */
    private float[] mRotationMatrix = new float[16];
    private float zoomLevelCompass = 18;
    private String sw_Lat, sw_Lng, ne_Lat, ne_Lng;

    private HashMap<Integer, Shape> shapes = new HashMap<>();


    private boolean isShowDialogFragment;

    private PublicationDB db;
    private HuntDB huntDB;

    private InputMethodManager imm;
    private double changedLat, changedLon;


    private boolean drawCircle = true;

    private GetMediaLocal getMediaLocalTask = null;
    private GetCacheDataInBackground refreshTask = null;
    private GetDistributorDoInBackground getDistributorDoInBackground = null;
    private GetShapeInBackground getShapeInBackground = null;


    private boolean tiling = false;
    private boolean parceling = false;
    private boolean tilingParc = false;
    private boolean isShowLegend = true;



    private boolean isOnVRMode = false;

    private boolean isFirstLoadButton = true;

    /**
     * Location update intervals in milliseconds: 5000 for normal updates and 1000 for the fastest.
     */
    private static final long UPDATE_INTERVAL = 5 * 1000;
    public static final long FASTEST_INTERVAL = 1000;

    private int filterCount = 0;

    private ScaleBarView scaleBarView;

    private List<Marker> markerListPoligon = new ArrayList<>();
    private List<LatLng> points = new ArrayList<>();

    private MapColorItem mapColorItem = new MapColorItem();

    private boolean isDrawPoligon = false;
    private boolean isAddingPub = false;
    private Shape editItem = null;



    private int masterFilter = 0;

    public boolean fromSentinelle = false;
    public boolean fromShortcutDashboardPoint = false;
    public boolean fromShortcutDashboardDraw = false;

    String[] listFilterName = new String[]{"Tout", "\u00e9quipements", "Animaux", "Habitats", "Armureries",
            "\u00e9v\u00e8nements", "Mon Filtre"};
    /**
     * This is an untouched copy of the filter labels, so listFilterName can be reset after its
     * entries are changed.
     */
    String[] listFilterNameInitialState = new String[]{"Tout", "\u00e9quipements", "Animaux", "Habitats", "Armureries",
            "\u00e9v\u00e8nements", "Mon Filtre"};

    private boolean toolbarOpen = true;
    private boolean touchingScreen = true;
    private boolean globalFilterActive = false;


    //Show/Hide top bar
    final Handler handler = new Handler();
    final Runnable runnable = () -> {
        // The toolbar is restored only when no finger is on the screen. A pending run that fires
        // during a touch does nothing.
        if (!touchingScreen) {
            toolbar.setVisibility(View.VISIBLE);
            toolbar_close.setVisibility(View.GONE);

            // The slide-in animation and its end action run only on API 16 and later, since
            // withEndAction needs that level. On older devices the toolbar is just made visible,
            // with no offset reset.
            if (Build.VERSION.SDK_INT >= 16)
                toolbar.animate().translationY(0).setInterpolator(new DecelerateInterpolator()).withEndAction(() -> {
                    // The filter warning is shown again only after the toolbar is back in place,
                    // and only when the custom filter is active.
                    if (isFilterOn && masterFilter == MapFragment.FILTER_CUSTOM) {
                        warning_filter.setVisibility(View.VISIBLE);
                    }
                    btn_recenter.animate().translationY(0).setInterpolator(new AccelerateInterpolator(1.0f)).start();
                }).start();

            toolbarOpen = true;
        }
    };

    ArrayList<Observation> observationsArborescence = new ArrayList<>();



    private Runnable mUpDateDataTask = () -> {
        // Each run creates a new GetMediaLocal, because an AsyncTask can be executed only once.
        // The field keeps a reference to the latest task.
        getMediaLocalTask = new GetMediaLocal(true, false);
        getMediaLocalTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    };
    private Runnable mUpDateMediaTimerTask = () -> {
        Logger.i("mUpDateMediaTimerTask ",
                "isForceLoadData = " + isForceLoadData + " mMapIsMoving= " + mMapIsMoving + " isLoading = "
                        + isLoading + " mMapIsTouched =" + mMapIsTouched);
        // A load is skipped while the user is touching or panning the map, while a load is in
        // progress, or when the fragment is detached. A skipped tick does not reschedule itself
        // here.
        if (!mMapIsMoving && !mMapIsTouched && isAdded() && !isLoading) {
            // The force flag is consumed on the first tick that actually loads. loadMapData is
            // called with false either way, so this only clears the flag.
            if (isForceLoadData) {
                isForceLoadData = false;
            }
            loadMapData(false);
        }
    };
    // Reloads the shapes of the visible region once the connection comes back
    private BroadcastReceiver networkStateChange = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts with any other action are ignored. The action is compared without regard
            // to case.
            if (!"android.net.conn.CONNECTIVITY_CHANGE".equalsIgnoreCase(intent.getAction())) {
                return;
            }
            // Shapes are reloaded only when the visible radius from Utils.getRadius is under
            // 200000, the device is online, and a filter load was deferred earlier. Wider views
            // wait for another trigger, so the pending flag stays set until a narrow enough view
            // and a connection line up.
            if (Utils.getRadius(MapFragment.this.map) < 200000.0F && InternetConnection.isConnected(context)
                    && MapFragment.this.isPenddingFilter) {
                // The pending flag is cleared before the loading check. If a load is already
                // running, this deferred request is dropped, not retried.
                MapFragment.this.isPenddingFilter = false;
                if (!MapFragment.this.isLoading) {
                    // isLoading is set here, on the main thread, before the task starts. This
                    // blocks a second broadcast, and the timer task, from starting a parallel
                    // load. Something must reset it when the shape load ends, or every later load
                    // stays blocked.
                    MapFragment.this.isLoading = true;
                    LatLng target = MapFragment.this.map.getCameraPosition().target;
                    LatLngBounds latLngBounds = MapFragment.this.map.getProjection().getVisibleRegion().latLngBounds;
                    LatLng northeast = latLngBounds.northeast;
                    LatLng southwest = latLngBounds.southwest;
                    double swLat = southwest.latitude;
                    double swLng = southwest.longitude;
                    double neLat = northeast.latitude;
                    double neLng = northeast.longitude;
                    // The corners are stored as strings in fields, not passed to the task.
                    // GetShapeInBackground reads these fields, so they have to be written before
                    // it is executed.
                    MapFragment.this.sw_Lat = Double.toString(swLat);
                    MapFragment.this.sw_Lng = Double.toString(swLng);
                    MapFragment.this.ne_Lat = Double.toString(neLat);
                    MapFragment.this.ne_Lng = Double.toString(neLng);
                    MapFragment.this.latitude = target.latitude;
                    MapFragment.this.longitude = target.longitude;
                    // The camera centre is saved as text under Last_Lat and Last_Lng, built by
                    // string concatenation of the double. For example, 45.5 is stored as "45.5".
                    PreferenceUtils.saveString("Last_Lat", "" + MapFragment.this.latitude,
                            MapFragment.this.getActivity());
                    PreferenceUtils.saveString("Last_Lng", "" + MapFragment.this.longitude,
                            MapFragment.this.getActivity());
                    // The task is run on the thread pool executor instead of the default serial
                    // one, so it does not queue behind other AsyncTasks such as GetMediaLocal.
                    new GetShapeInBackground(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
                }
            }
        }
    };
}
