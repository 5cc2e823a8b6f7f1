package fr.elnobex.naturapass.fragments.carte;
import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.RequiresApi;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.kyleduo.switchbutton.SwitchButton;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import fr.elnobex.naturapass.NaturapassApplication;
import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.bean.Observation;
import fr.elnobex.naturapass.common.DataParseUtils;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.common.PreferenceUtils;
import fr.elnobex.naturapass.common.RecyclerViewClickItemHandler;
import fr.elnobex.naturapass.database.HuntDB;
import fr.elnobex.naturapass.database.PublicationDB;
import fr.elnobex.naturapass.fragments.BaseFragment;
import fr.elnobex.naturapass.fragments.carte.livecamera.RecyclerViewAdapter;
import fr.jaldalia.widget.floatbutton.FloatingActionButton;
import fr.jaldalia.widget.floatbutton.FloatingActionMenu;
import java.util.ArrayList;

public class MapFragment extends BaseFragment implements OnMapReadyCallback, View.OnClickListener, SensorEventListener {

    public boolean fromSentinelle;

    private LinearLayout btn_recenter;

    private LinearLayout ll_scale_bar;

    private ImageView btn_zoom_in;

    private ImageView btn_zoom_out;

    private ImageView focus_marker;

    private TextView tvMinZoom;

    private TextView tvNoFilterSelected;

    private RelativeLayout toolbar;

    private RelativeLayout toolbar_close;

    private ImageView iv_toolbar_close;

    private ImageView iv_toolbar_open;

    private ImageView ivMyLocation;

    private ImageView ivFilterFriend;

    private ImageView ivFilterAmis;

    private ImageView ivMonStatut;

    private ImageView carte_ic_type_contenu;

    private FloatingActionButton fabButtonVent;

    private FloatingActionButton fabButtonMeteo;

    private FloatingActionButton fabButtonCamera;

    private FloatingActionMenu fabMenu;

    private LinearLayout vent_layout;

    private LinearLayout meteo_layout;

    private LinearLayout draw_layout;

    private LinearLayout maptype_layout;

    private ProgressBar progressBar;

    private SensorManager mSensorManager;

    private LinearLayout discussion_layout;

    private TextView map_all;

    private TextView map_armory;

    private TextView map_veterinary;

    private TextView map_events;

    private TextView map_animaux;

    private TextView map_equipements;

    private TextView map_habitats;

    private TextView title;

    private RelativeLayout btn_menu;

    private RelativeLayout showSettings;

    private FloatingActionButton fabMenuButton;

    private FloatingActionButton fabButtonSearch;

    private FloatingActionButton fabButtonPrinter;

    private FloatingActionButton fabButtonType;

    private FloatingActionButton fabButtonFavorite;

    private FloatingActionMenu fabMenuMain;

    private FloatingActionButton fabActionAmis;

    private FloatingActionButton fabActionAgenda;

    private FloatingActionButton fabActionGroup;

    private FloatingActionButton fabActionDiscussion;

    private FloatingActionButton fabActionFavorite;

    private FloatingActionButton fabActionPublication;

    private FloatingActionButton fabActionFavoritePlace;

    private TouchableWrapper mTouchView;

    private View filter_status;

    private SwitchButton filter_enabled;

    private TextView tvfilter_detail;

    private TextView tvfilter_text_status;

    private RelativeLayout rl_reload;

    private RelativeLayout rl_favorite;

    private TextView filter_active_label;

    private RelativeLayout rl_search;

    private RelativeLayout rl_filter;

    private RelativeLayout rl_print;

    private GetMediaLocal getMediaLocalTask;

    private String currentUserId;

    private InputMethodManager imm;

    private PublicationDB db;

    private HuntDB huntDB;

    private RelativeLayout place_marker;

    private TextView place_marker_label;

    private RelativeLayout drawadd;

    private RelativeLayout drawback;

    private RelativeLayout menu_save;

    private RelativeLayout menu_delete;

    private RelativeLayout warning_filter;

    NaturapassApplication na;

    private TextView tv_envoyer;

    private ImageView publication_pin;

    ArrayList<Observation> observationsArborescence;

    private DisplayImageOptions optionEmpty;

    private DisplayImageOptions markerEmpty;

    private boolean isFirstLoadButton;

    String[] listFilterName;

    String[] listFilterNameInitialState;

    private RecyclerView filterView;

    RecyclerView.Adapter recyclerViewAdapter;

    private boolean globalFilterActive;

    private int masterFilter;

    private int filterCount;

    private String search;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.map_fragment, container, false);

        masterFilter = PreferenceUtils.getInt("master_filter", 0, mActivity);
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
        recyclerViewAdapter = new RecyclerViewAdapter(mActivity, listFilterName);
        filterView.setAdapter(recyclerViewAdapter);

        RecyclerViewClickItemHandler.addTo(filterView, R.id.filter_list_view).setOnItemClickListener(new RecyclerViewClickItemHandler.OnItemClickListener() {
            @Override
            @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
            public void onItemClicked(RecyclerView recyclerView, int position, View v) {
                int positionReelle = getRealPositionFromInitialArray(position);

                System.arraycopy(listFilterNameInitialState, 0, listFilterName, 0, listFilterNameInitialState.length);

                // position 6 opens the filter dialog instead of selecting a filter
                if (positionReelle != 6) {
                    isFilterOn = false;
                    recyclerView.smoothScrollToPosition(0);
                    placeItemSelectedFirst(positionReelle);
                    changeSelectedFilter(positionReelle, true);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    adapter.notifyDataSetChanged();
                } else {
                    showFilterDialogFragment();
                }
                RelativeLayout itemLayout = (RelativeLayout) recyclerView.getChildAt(0);
                TextView tvTitle = (TextView) itemLayout.getChildAt(0);
                Log.d("TAGITDOWN", tvTitle.getText().toString());
            }
        });

        isFilterOn = PreferenceUtils.getBoolean("filter_enable", false, mActivity);
        if (masterFilter == 6 && getCurrentPosition(masterFilter) != 0) {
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
        if (masterFilter != 0) {
            globalFilterActive = true;
        }
        filter_enabled.setOnCheckedChangeListener((button, checked) -> {
            if (!isFirstLoadButton) {
                if(!checked) {
                    boolean beforeTurnOff = PreferenceUtils.getBoolean("filter_enable", false, mActivity);
                    PreferenceUtils.saveBoolean("filter_enable", false, mActivity);
                    isFilterOn = false;

                    updateFilterStatus(false);
                    tvNoFilterSelected.setVisibility(View.GONE);

                    if (beforeTurnOff) {
                        if (getMediaLocalTask != null) {
                            getMediaLocalTask.cancel(true);
                        }
                        getMediaLocalTask = new GetMediaLocal(true, false);
                        getMediaLocalTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                }
            } else {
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

        mTouchView = new TouchableWrapper(mActivity);
        mTouchView.addView(root);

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
        if (na.getCurrentScreen() == 121) {
            showFavoriteMarkerMode();
        }

        String observationTree = loadCommonJsonFile("new_tree");
        observationsArborescence = DataParseUtils.getAllObservation(observationTree);

        SupportMapFragment supportMapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.mapFragment);
        if (supportMapFragment != null) {
            refreshData();
        }
        return mTouchView;
    }

    // Moves the entry at pos to the front of the list, keeping the order of the others
    private void placeItemSelectedFirst(int pos) {
        if (pos != 0) {
            for (int x = pos; x > 0; x--) {
                int y = x - 1;
                String tmpString = listFilterName[x];
                listFilterName[x] = listFilterName[y];
                listFilterName[y] = tmpString;
            }
        }
    }

    private int getRealPositionFromInitialArray(int adapterPos) {
        int initialPos = 0;
        for (int x = 0; x < listFilterNameInitialState.length; x++) {
            if (listFilterNameInitialState[x].equals(listFilterName[adapterPos])) {
                initialPos = x;
            }
        }
        return initialPos;
    }

    private int getCurrentPosition(int masterFilter) {
        int initialPos = 0;
        for (int x = 0; x < listFilterName.length; x++) {
            if (listFilterName[x].equals(listFilterNameInitialState[masterFilter])) {
                initialPos = x;
            }
        }
        return initialPos;
    }

    private void checkFilterStatus() {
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

}
