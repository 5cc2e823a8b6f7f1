package fr.elnobex.naturapass.fragments.carte;

import android.annotation.TargetApi;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.hardware.SensorEventListener;
import android.os.Handler;
import android.support.annotation.RequiresApi;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import fr.elnobex.naturapass.NaturapassApplication;
import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.bean.Publications;
import fr.elnobex.naturapass.bean.Shape;
import fr.elnobex.naturapass.common.CommonMethods;
import fr.elnobex.naturapass.common.PreferenceUtils;
import fr.elnobex.naturapass.dialogs.MeteoDialog;
import fr.elnobex.naturapass.dialogs.MultipleFilterDialog;
import fr.elnobex.naturapass.dialogs.VentDialog;
import fr.elnobex.naturapass.fragments.BaseFragment;
import fr.elnobex.naturapass.services.BaseWebService;
import fr.jaldalia.widget.floatbutton.FloatingActionButton;
import fr.jaldalia.widget.floatbutton.FloatingActionMenu;
import java.util.HashMap;
import java.util.List;

public class MapFragment extends BaseFragment implements OnMapReadyCallback, View.OnClickListener, SensorEventListener {
    private GoogleMap map;
    private HashMap<String, Publications> mediaMapList = new HashMap<>();

    private double latitude;
    private double longitude;

    private int masterFilter;

    private boolean isAddingPub;
    private float zoomLevel;

    private Handler mUpdateDataHandler;

    public boolean fromSentinelle = false;
    private LinearLayout btn_recenter;
    private LinearLayout discussion_layout;
    private LinearLayout draw_layout;
    private LinearLayout maptype_layout;
    private RelativeLayout rl_search;
    private RelativeLayout rl_print;
    private RelativeLayout rl_favorite;
    private RelativeLayout rl_filter;
    private RelativeLayout rl_reload;
    private LinearLayout meteo_layout;
    private LinearLayout vent_layout;
    private RelativeLayout menu_delete;
    private RelativeLayout menu_save;
    private RelativeLayout toolbar;
    private RelativeLayout toolbar_close;
    private RelativeLayout warning_filter;
    private RecyclerView filterView;
    private ImageView ivMyLocation;
    private ImageView iv_toolbar_close;
    private ImageView iv_toolbar_open;
    private TextView map_all;
    private TextView map_animaux;
    private TextView map_armory;
    private TextView map_equipements;
    private TextView map_events;
    private TextView map_habitats;
    NaturapassApplication na;
    private double userLat;
    private double userLon;
    private List<Marker> markerListPoligon;
    private List<LatLng> points;
    private DisplayImageOptions markerEmpty;
    private String currentUserId;
    private int viewMode;
    private GetMediaLocal getMediaLocalTask;
    private GetDistributorDoInBackground getDistributorDoInBackground;
    private GetShapeInBackground getShapeInBackground;
    private boolean isShowLegend;
    private Shape editItem;
    private boolean toolbarOpen;
    private boolean globalFilterActive;

    private Runnable mUpDateDataTask;

    private FloatingActionMenu fabMenu, fabMenuMain;
    private FloatingActionButton fabMenuButton;

    public void changeSelectedFilter(int filterId, boolean isUpdate) {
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
            // This debounces filter changes. Each change cancels the pending refresh and schedules
            // a new one 1000 ms later, so only the last of several quick taps reaches
            // mUpDateDataTask. The three background tasks are cancelled first so that results for
            // the old filter are not applied after the switch.
            if (mUpdateDataHandler == null) {
                mUpdateDataHandler = new Handler();
            } else {
                mUpdateDataHandler.removeCallbacks(mUpDateDataTask);
            }
            mUpdateDataHandler.postDelayed(mUpDateDataTask, 1000);
        }
    }

    /**
     * When isFilterOn is set, the user must answer the dialog first, and the filter changes only
     * in its callback. Otherwise the filter is applied at once.
     */
    private void showPopUpIfMultipleFilterSelected(int filterId, boolean isUpdate) {
        if (isFilterOn) {
            MultipleFilterDialog myDiag = new MultipleFilterDialog(mActivity,
                    dialogWasConfirmed -> setCorrectFilter(dialogWasConfirmed, filterId, isUpdate));
            myDiag.show();
        } else {
            changeSelectedFilter(filterId, isUpdate);
        }
    }

    /**
     * Confirming keeps the chosen filter and turns the multiple-filter state off. Cancelling falls
     * back to filter 6 instead of leaving the previous filter. It scrolls the filter list to the
     * top and moves item 6 first so the list shows that state, then keeps isFilterOn true.
     */
    private void setCorrectFilter(boolean dialogWasConfirmed, int filterId, boolean isUpdate) {
        if (dialogWasConfirmed) {
            changeSelectedFilter(filterId, isUpdate);

            globalFilterActive = true;
            isFilterOn = false;
        } else {
            changeSelectedFilter(6, isUpdate);
            filterView.smoothScrollToPosition(0);
            placeItemSelectedFirst(6);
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
        FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();

        switch (v.getId()) {
            case R.id.carte_ic_ressentrer:
                // viewMode 2 is compass mode with sensor updates and viewMode 1 is plain follow
                // mode. This button only toggles between those two. In viewMode 0 a tap does
                // nothing here.
                if (viewMode == 2) {
                    unregisterSensor();

                    viewMode = 1;
                    ivMyLocation.setImageResource(R.drawable.ic_live_gps_normal);
                    // The camera is updated with coordinates 0, 0 and the current zoom when
                    // returning to mode 1.
                    updateCamera(0, 0, zoomLevel);
                } else if (viewMode == 1) {
                    registerSensor();

                    viewMode = 2;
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
            // The toolbar slides up by its own height. It is set to GONE only in the end action,
            // so the slide stays visible. The filter warning is hidden together with the toolbar.
            case R.id.iv_toolbar_close:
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
                // The toolbar must be made visible before it slides back to 0, because the close
                // animation left it GONE.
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
            case R.id.menu_delete:
                // Screen 121 is the favorite-place flow. There, delete returns to screen 105 and
                // favorite marker mode. Outside it, delete leaves add-marker mode if a publication
                // is being placed. Otherwise it drops the polygon being drawn.
                if (isAddingPub && na.getCurrentScreen() != 121) {
                    showAddMarkerMode();
                } else if (na.getCurrentScreen() != 121) {
                    if (points.size() > 0) {
                        // Each polygon marker is removed from the map before the lists are
                        // cleared. Clearing only the list would leave the markers on the map.
                        for (int i = 0; i < markerListPoligon.size(); i++) {
                            markerListPoligon.get(i).remove();
                        }

                        markerListPoligon.clear();
                        points.clear();

                        drawPolygon(points);
                    }

                    // editItem is the shape being edited. It is drawn again and then released, so
                    // cancelling an edit puts the existing shape back on the map.
                    if (editItem != null) {
                        drawShape(editItem, true);
                        editItem = null;
                    }

                    showDrawMode();
                } else {
                    na.setCurrentScreen(105);
                    showFavoriteMarkerMode();
                }
                break;
            case R.id.menu_save:
                // The saved point is the camera centre, not the device location. It is stored in
                // preferences and as the activity's target before the branch, so all three save
                // paths see the same point.
                double centerLat = map.getCameraPosition().target.latitude;
                double centerLon = map.getCameraPosition().target.longitude;
                userLat = centerLat;
                userLon = centerLon;
                PreferenceUtils.saveString("Point_Last_Lat", "" + centerLat, mActivity);
                PreferenceUtils.saveString("Point_Last_Lng", "" + centerLon, mActivity);
                mActivity.setTargetLocation(new LatLng(centerLat, centerLon));

                if (isAddingPub && na.getCurrentScreen() != 121) {
                    isAddingPub = false;

                    Log.d("UserPosition", centerLat + " : " + centerLon);

                    // The screen code passed on differs when the map was opened from Sentinelle,
                    // 122 instead of 105.
                    if (fromSentinelle) {
                        addNewPublication(122);
                    } else {
                        addNewPublication(105);
                    }
                } else if (na.getCurrentScreen() != 121) {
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
                // Each filter button ignores taps on the filter that is already active. This
                // avoids a dialog and a reload that would change nothing.
                if (masterFilter != 5) {
                    showPopUpIfMultipleFilterSelected(5, true);
                }
                break;
            case R.id.map_animaux:
                if (masterFilter != 2) {
                    showPopUpIfMultipleFilterSelected(2, true);
                }
                break;
            case R.id.map_habitats:
                if (masterFilter != 3) {
                    showPopUpIfMultipleFilterSelected(3, true);
                }
                break;
            case R.id.map_equipements:

                if (masterFilter != 1) {
                    showPopUpIfMultipleFilterSelected(1, true);
                }
                break;
            case R.id.map_armory:
                if (masterFilter != 4) {
                    showPopUpIfMultipleFilterSelected(4, true);
                }
                break;
            case R.id.map_all:
                if (masterFilter != 0) {
                    showPopUpIfMultipleFilterSelected(0, true);
                }
                break;
            case R.id.rl_reload:
                // The confirmation dialog appears only for the first three reloads. The counter is
                // saved as soon as the dialog is shown, whatever the answer, so from the fourth
                // tap on the map reloads without asking.
                int refreshCount = PreferenceUtils.getInt("refresh_count", 0, mActivity);
                if (refreshCount <3) {
                    CommonMethods.showConfirmMessageYesNo(mActivity, mActivity.getString(R.string.refresh_map_dialog_title), mActivity.getString(R.string.refresh_map_dialog_content),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    MapFragment.this.refreshData();
                                }
                            });
                    // The count goes up before the user answers, so a dismissed dialog still
                    // counts toward the three.
                    PreferenceUtils.saveInt("refresh_count", refreshCount+1, mActivity);
                } else {
                    refreshData();
                }
                break;
            case R.id.btn_recenter:
                if (viewMode == 0) {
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
                fabMenu.hideMenu(false);
                if (viewMode == 0) {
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
                // Weather and wind are asked for the camera centre, not the user's position.
                LatLng latLng = map.getCameraPosition().target;
                MeteoDialog meteoDialog = new MeteoDialog(mActivity, latLng.latitude, latLng.longitude, 105);
                meteoDialog.show();
                break;

            case R.id.vent_layout:
                LatLng latLng1 = map.getCameraPosition().target;
                VentDialog ventDialog = new VentDialog(mActivity, latLng1.latitude, latLng1.longitude, 105);
                ventDialog.show();
                break;

            case R.id.menu_button:
                // Opening the menu hides the menu button with INVISIBLE instead of GONE, so the
                // layout space it takes up is kept.
                if (!fabMenu.isOpened()) {
                    fabMenu.setVisibility(View.VISIBLE);
                    fabMenuButton.setVisibility(View.INVISIBLE);
                    fabMenu.open(true);
                }
                break;
        }
    }

    /**
     * This discards any shape being edited and any points being drawn, then switches to draw mode.
     * It is the same as the delete branch without restoring editItem.
     */
    private void disableDrawMode() {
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

    /**
     * Returns the level at which markers are drawn. Print mode uses five bands and normal mode
     * uses two. Below the lowest band the result is 0, for example 10.5 in print mode or 12.9
     * otherwise. Each threshold returns the next even level up, so a zoom of 17 maps to 18.
     */
    private float getZoomLevel(boolean isPrintMode) {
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

    /**
     * This builds a marker view for one publication and puts it on the map. Null posts and calls
     * made while the fragment is detached are ignored. Latitude and longitude come from strings,
     * so a value that cannot be parsed ends in the catch block below and the post gets no marker.
     */
    private void setUpMapMarker(Publications mediaPost, boolean isPrintMode) {

        if (!isAdded() || mediaPost == null) {
            System.out.println("Mediapost null");
            return;
        }
        // Ownership compares owner and current user ids without regard to case. This chooses
        // between the "my" icon and the generic one.
        boolean isMyPost = mediaPost.getOwnerId().equalsIgnoreCase(currentUserId);

        try {
            System.out.println("setUpMapMarker post Id " + mediaPost.getPostId() + " legend " + mediaPost.getLegend());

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

            final LatLng markerLatLng = new LatLng(Double.parseDouble(mediaPost.getLati()),
                    Double.parseDouble(mediaPost.getLongi()));

            // Print mode skips this sizing, so the print layout keeps its own marker and legend
            // sizes. Outside print mode the size depends only on the publication's stored zoom
            // level, cast to int. A stored 14.7 becomes 14 and uses the 20dp marker with 12sp
            // text. Any value other than 12, 14, 16, 18 or 20 gets the smallest marker and 6sp
            // text.
            if (!isPrintMode) {
                // Marker and legend size follow the zoom level stored with the publication
                Resources resources = mActivity.getResources();
                RelativeLayout.LayoutParams legendParams = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                int markerSize;
                float textSize;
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
                legendView.setPadding(markerSize / 2, 0, resources.getDimensionPixelOffset(R.dimen.dimen_five), 0);
                legendParams.setMargins(markerSize * 3 / 5, resources.getDimensionPixelOffset(R.dimen.line), 0, 0);
                map_image.setLayoutParams(new RelativeLayout.LayoutParams(markerSize, markerSize));
                legendView.setLayoutParams(legendParams);
            }

            // An empty legend hides the text view even when legends are turned on.
            if (!TextUtils.isEmpty(mediaPost.getLegend())) {
                legendView.setText(mediaPost.getLegend());
            } else {
                legendView.setVisibility(View.GONE);
            }

            if (mediaPost.getMediaType().equals(getString(R.string.photo_type))) {
                map_image.setImageResource(isMyPost ? R.drawable.ic_my_photo_on_map
                        : R.drawable.ic_photo_on_map);
                // The marker is placed straight away with the default icon. If a picto exists it
                // is generated a second time once the bitmap has loaded.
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
                                    // The image loads asynchronously. A post may have left
                                    // mediaMapList before the picture arrives, and in that case
                                    // the marker is not drawn again. Otherwise a later callback
                                    // could put back a marker for a post that is no longer listed.
                                    if (mediaMapList.containsKey(mediaPost.getPostId())) {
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
                                    if (mediaMapList.containsKey(mediaPost.getPostId())) {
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
                                    if (mediaMapList.containsKey(mediaPost.getPostId())) {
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
}
