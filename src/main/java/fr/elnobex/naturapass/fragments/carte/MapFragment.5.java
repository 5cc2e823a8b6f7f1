package fr.elnobex.naturapass.fragments.carte;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.SensorEventListener;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.flurry.android.FlurryAgent;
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
import com.google.android.gms.maps.model.Polygon;
import com.orhanobut.dialogplus.DialogPlus;

import fr.elnobex.naturapass.NaturapassApplication;
import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.bean.MapPoint;
import fr.elnobex.naturapass.bean.MesLounges;
import fr.elnobex.naturapass.bean.PolygonShape;
import fr.elnobex.naturapass.bean.Publications;
import fr.elnobex.naturapass.bean.Shape;
import fr.elnobex.naturapass.common.ConnectivityUtils;
import fr.elnobex.naturapass.common.DataParseUtils;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.common.PreferenceUtils;
import fr.elnobex.naturapass.common.Utils;
import fr.elnobex.naturapass.common.task.DeleteShapeTask;
import fr.elnobex.naturapass.common.task.GetCacheDataInBackground;
import fr.elnobex.naturapass.database.CommonCacheDB;
import fr.elnobex.naturapass.database.HuntDB;
import fr.elnobex.naturapass.database.ShapeDB;
import fr.elnobex.naturapass.fragments.BaseFragment;
import fr.elnobex.naturapass.fragments.PostDetaiFragment;
import fr.elnobex.naturapass.fragments.chasses.ChasseNonAdminInfoFragment;
import fr.jaldalia.widget.ScaleBarView;
import java.util.HashMap;
import java.util.List;
import org.json.JSONObject;

public class MapFragment extends BaseFragment implements OnMapReadyCallback, View.OnClickListener, SensorEventListener {

    private String TAG = MapFragment.class.getName();
    private Handler mHandler = null;
    private boolean isFirstShowDistributor;
    private float zoomLevel;
    private int viewMode;
    private boolean drawCircle;
    private GetMediaLocal getMediaLocalTask;
    private GetCacheDataInBackground refreshTask;
    private boolean isOnVRMode;
    private Marker mRadiusBottom, mRadiusTop;
    private List<Marker> markerListPoligon;
    private ImageView ivMyLocation;
    private Circle mCircle;
    private double userLat;
    private double userLon;
    private LinearLayout btn_recenter;
    private List<LatLng> points;
    private boolean isDrawPoligon;
    private Shape editItem;
    private LinearLayout ll_scale_bar;
    private ScaleBarView scaleBarView;
    public boolean fromSentinelle;

    public Bitmap createDrawableFromView(Context context, View view, ViewGroup.LayoutParams params) {
        try {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            view.setLayoutParams(params);
            // The screen size is passed straight as measure specs, so the view is measured against
            // the full display before being drawn into a bitmap of its measured size.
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
        Bitmap bmp = createDrawableFromView(mActivity, viewRoot, lpRoot);
        // Fallback horizontal anchor used when the root view measured to zero width.
        float xAnchor = 0.2f;
        if (bmp != null) {
            // Marker icon is a bitmap snapshot of viewRoot; when the snapshot fails (out of
            // memory) no marker is added or updated and the existing one keeps its old icon.
            BitmapDescriptor icon = BitmapDescriptorFactory.fromBitmap(bmp);
            if (viewRoot.getMeasuredWidth() > 0) {
                // Anchor x is the centre of the image view as a fraction of the whole marker view,
                // so the pin tip sits on the coordinate; e.g. a 40 px image in a 200 px view gives
                // 20/200 = 0.1. Anchor y of 1 puts the bottom edge on the point.
                xAnchor = ((float) (vMarkerImage.getMeasuredWidth() / 2.f)) / viewRoot.getMeasuredWidth();
            }
            // Agenda entries get an "AGENDA_TYPE" prefix on their key so an agenda and a
            // publication with the same post id do not overwrite each other in markerList.
            if (mediaPost.getMediaType().contains("AGENDA_TYPE")) {
                String markerId = "AGENDA_TYPE" + mediaPost.getPostId();
                Marker publicationMarker = markerList.get(markerId);
                if (publicationMarker != null) {
                    publicationMarker.setIcon(icon);
                    publicationMarker.setAnchor(xAnchor, 1);
                } else {
                    // The snippet carries "kind|key"; the marker click listener splits it on "|"
                    // and uses the second part to look the item up in mediaMapList.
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
        super.onDestroyView();
        // Set before the background tasks are cancelled so their callbacks can see the view is
        // gone.
        isDestroyed = true;
        if (refreshTask != null) {
            refreshTask.cancel(true);
        }

        if (getMediaLocalTask != null)
            getMediaLocalTask.cancel(true);

        // Stops the periodic media refresh; without it the runnable would keep touching a
        // destroyed map.
        if (mHandler != null) mHandler.removeCallbacks(mUpDateMediaTimerTask);

        // Ends whichever timed analytics event matches how this screen was opened.
        if (fromSentinelle)
            FlurryAgent.endTimedEvent("MapSentinelle");
        else
            FlurryAgent.endTimedEvent(MapFragment.class.getName());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    public void clearMapInstance() {
        try {
            @SuppressWarnings("ConstantConditions") SupportMapFragment f = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.mapFragment);
            if (f != null) {
                (getActivity()).getSupportFragmentManager().beginTransaction().remove(f).commit();
                // Reassigns the field from the removed fragment's map once it becomes ready.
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
        Logger.d(TAG, "loadMapData ");
        // Requires map to be non-null; it reads the camera and visible region before any
        // attachment check.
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

        // Stops here when the fragment is detached, after the bounds fields are already updated
        // but before saving the position or starting a load.
        if (getActivity() == null || !isAdded()) return;
        // Save last position
        PreferenceUtils.saveString("Last_Lat", "" + latitude, mActivity);
        PreferenceUtils.saveString("Last_Lng", "" + longitude, mActivity);

        // Refresh distributors
        if (getMediaLocalTask != null) {
            getMediaLocalTask.cancel(false);
        }
        getMediaLocalTask = new GetMediaLocal(isFirstLoad, false);
        getMediaLocalTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Plain arithmetic mean of the vertices, not an area centroid; e.g. (0,0),(0,2),(2,0) gives
     * (0.667,0.667). An empty list divides by zero and yields NaN coordinates. Longitudes across
     * the antimeridian average incorrectly.
     */
    public static LatLng getCenterOfPolygon(List<LatLng> polygon) {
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

    public void initMapClickListener() {
        infoWindowAdapter = new CustomInfoWindowAdapter();
        map.setInfoWindowAdapter(infoWindowAdapter);

        map.setOnPolygonClickListener(new GoogleMap.OnPolygonClickListener() {
            @Override
            public void onPolygonClick(Polygon polygon) {
                // While drawing a polygon, taps on existing shapes are ignored so they don't open
                // the edit menu.
                if (isDrawPoligon) return;
                // Polygons must carry a tag, otherwise this throws on toString.
                String id = polygon.getTag().toString();
                if (!TextUtils.isEmpty(id)) showEditDialog(id);
            }
        });
        map.setOnMarkerClickListener(marker -> {
            // In draw mode a marker tap adds a draggable red pin at that marker's position and
            // appends it as a new vertex, then the polygon is redrawn; returning true suppresses
            // the info window.
            if (isDrawPoligon) {
                BitmapDescriptor icon = BitmapDescriptorFactory.fromBitmap(getBitmapFromDrawable(mActivity, R.drawable.red_pin));

                Marker mParcelMarker;
                MarkerOptions options = new MarkerOptions().position(marker.getPosition()).icon(icon).draggable(true);
                mParcelMarker = map.addMarker(options);
                marker.setTag(marker.getPosition());
                markerListPoligon.add(mParcelMarker);

                points.add(marker.getPosition());
                drawPolygon(points);
                return true;
            }

            // Get other markers at the same position with clicked marker
            String lat = Double.toString(marker.getPosition().latitude);
            String lng = Double.toString(marker.getPosition().longitude);
            // Markers sharing exactly the same coordinate string are grouped; with more than one,
            // a chooser list is shown instead of opening a single item.
            List<Publications> multipleMarkerToShow = multipleMarker(lat, lng);

            // Show a list when more than 1 marker is at this position
            if (multipleMarkerToShow.size() > 1) {
                showListMarker(multipleMarkerToShow);
                return false;
            }

            if (marker.getSnippet() != null) {
                String elementInfoArray[] = marker.getSnippet().split("\\|");
                // Snippets without a "kind|key" pair are ignored for navigation.
                if (elementInfoArray == null || elementInfoArray.length < 2) return false;
                if (elementInfoArray[0].equalsIgnoreCase("distributor")) {
                    Logger.i(TAG, "distributor");
                    isFirstShowDistributor = true;
                } else if (elementInfoArray[0].equalsIgnoreCase("shape")) {
                    Logger.i(TAG, "shape clicked Id " + elementInfoArray[1]);
                    String id = elementInfoArray[1];
                    if (!TextUtils.isEmpty(id))
                        showEditDialog(id);
                } else if (elementInfoArray[0].equalsIgnoreCase("agenda")) {
                    Logger.i(TAG, "agenda clicked Id " + elementInfoArray[1]);

                    // The key must exist in mediaMapList, and the agenda's post id must be
                    // numeric, or this throws.
                    Publications agendaItem = mediaMapList.get(elementInfoArray[1]);
                    MesLounges agenda = huntDB.getAgenda(Integer.parseInt(agendaItem.getPostId()));
                    if (agenda != null) {
                        Bundle b = new Bundle();
                        b.putInt("chasseID", agenda.getLoungeId());
                        // Screen code 105 identifies the map as the origin for the opened screen.
                        b.putInt("from", 105);
                        b.putParcelable("chasseObject", agenda);
                        b.putBoolean("isAdmin", agenda.getIsAdmin() == 1);


                        FragmentTransaction transaction = mActivity.getSupportFragmentManager().beginTransaction();
                        ((NaturapassApplication) mActivity.getApplicationContext()).setCurrentScreen(105);
                        ChasseNonAdminInfoFragment chasseNonAdminInfoFragment = new ChasseNonAdminInfoFragment();
                        chasseNonAdminInfoFragment.setArguments(b);
                        transaction.replace(R.id.content_frame, chasseNonAdminInfoFragment, "ChasseNonAdminInfoFragment");
                        transaction.addToBackStack(null);
                        transaction.commit();
                    }


                    System.out.println("show agenda info here");
                } else {
                    Logger.i(TAG, "Clicked publication Id:" + elementInfoArray[1]);
                    PostDetaiFragment instance = PostDetaiFragment.getInstance(mediaMapList.get(elementInfoArray[1]), null, null, 105, false);
                    FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                    transaction.addToBackStack(null);
                    // Details are added on top of the map, not replaced, so the map keeps its
                    // state when going back.
                    transaction.add(R.id.content_frame, instance, "DetailFragment").commit();
                }
            }


            // Returning false lets the map run its default behaviour, centring the marker and
            // showing its info window.
            return false;
        });

    }

    private void showEditDialog(String id) {
        // The id must be numeric. Only the shape's owner gets the edit menu; other users' taps do
        // nothing.
        Shape shape = ShapeDB.getInstance().getShape(Integer.parseInt(id));
        if (shape != null && shape.getOwnerId() == PreferenceManager.getIntegerUserId(mActivity)) {
            LatLng latLng = new LatLng(shape.getLatCenter(), shape.getLngCenter());

            map.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, zoomLevel));
            // The camera moves first; the menu opens 200 ms later, and each choice runs 200 ms
            // after the menu closes, giving the previous animation time to finish.
            new Handler().postDelayed(() ->
                            DialogPlus.newDialog(mActivity).setAdapter(new ArrayAdapter<>(mActivity, android.R.layout.simple_list_item_1,
                                            new String[]{"Modifier", "Supprimer"}))
                                    .setCancelable(true).setGravity(Gravity.CENTER)
                                    .setOnItemClickListener((plus, o, view, i) -> {
                                        plus.dismiss();
                                        new Handler().postDelayed(() -> {
                                            switch (i) {
                                                case 0: {
                                                    Polygon mExistingParcel = shapePoligonList.get(id);
                                                    if (mExistingParcel != null) {
                                                        // For editing, the shape's stored path becomes the
                                                        // working vertex list and the drawn polygon and its
                                                        // label marker are removed, so draw mode starts from
                                                        // the existing outline. This assumes the shape is a
                                                        // PolygonShape.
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
                                                    if (ConnectivityUtils.isConnected(mActivity)) {
                                                        // Local polygon, marker and database row are removed
                                                        // only after the server reports success.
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
        // A publication created elsewhere is handed over through preferences as JSON; it is
        // consumed once and the key is cleared even if parsing fails.
        String savedPost = PreferenceUtils.getString("added_publications", null, getActivity());
        if (savedPost != null) {
            try {
                JSONObject cacheJSon = new JSONObject(savedPost);
                Publications publications = DataParseUtils.parsePublication(cacheJSon.getJSONObject("publication"));
                if (publications != null && publications.getGeoLoc().equalsIgnoreCase("true")) {
                    // Keep the current zoom level with the publication
                    if (map != null) {
                        // The current zoom is stored with the publication so it can later be shown
                        // at the same scale.
                        publications.setZoomlevel(map.getCameraPosition().zoom);
                    }
                    mediaMapList.put(publications.getPostId(), publications);
                    setUpMapMarker(publications, false);
                    // When a "sqlite" array is present it replaces the cached map publications;
                    // otherwise only this publication is added.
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


    private GoogleMap map;
    private String ne_Lat;
    private String ne_Lng;
    private String sw_Lat;
    private String sw_Lng;
    private double latitude;
    private double longitude;
    private Location currentLocation;
    private CustomInfoWindowAdapter infoWindowAdapter;
    private HuntDB huntDB;
    private Polygon polygon;
    private boolean isDestroyed = false;

    private HashMap<String, Publications> mediaMapList = new HashMap<>();

    private HashMap<String, Marker> markerList = new HashMap<>();
    private HashMap<String, Marker> shapeMarkerList = new HashMap<>();
    private HashMap<String, Polygon> shapePoligonList = new HashMap<>();
    private boolean isForceLoadData = true;

    private Runnable mUpDateMediaTimerTask;


    public void showMyLocation(boolean isOnVRMode) {
        if (map == null) {
            return;
        }

        LocationManager manager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        if (manager != null) {
            // Either the network or the GPS provider is enough; with both off the user is offered
            // the location settings.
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
        super.setupMyLocationButton(isOnVRMode);
        map.setMyLocationEnabled(true);
        Location location = map.getMyLocation();
        // Falls back to the last known device location when the map has no fix yet.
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
                // View mode 1 marks the camera as following the user, so the recenter button is
                // hidden.
                viewMode = 1;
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
        // Does nothing unless circle drawing is switched on.
        if (!drawCircle) {
            return;
        }
        // A radius of 0 means use the radius derived from the current map view.
        if (metters == 0)
            metters = Utils.getRadius(map);
        Log.d(TAG, "drawCircleOnMap");
        if (mCircle != null) {
            mCircle.remove();
            mCircle = null;
        }

        // Only one circle exists at a time; the previous one is removed first.
        mCircle = map.addCircle(new CircleOptions().center(new LatLng(userLat, userLon)).radius(metters).strokeWidth(3f).strokeColor(Color.WHITE).fillColor(Color.TRANSPARENT).zIndex(1f));
        // Radius label shown above and below the circle

        String text = "";
        // Above 1000 m the label is in whole kilometres, e.g. 2500 gives " 2.0 km"; the long
        // division truncates before floor. Exactly 1000 shows " 1000.0 m".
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

        // Labels are placed on the circle's edge due south (bearing 180) and due north (bearing 0)
        // of the user, both with the same icon.
        LatLng bottomLatLng = Utils.destinationPoint(180, metters, userLat, userLon);
        BitmapDescriptor icon = BitmapDescriptorFactory.fromBitmap(bitmap);
        MarkerOptions markerOptions = new MarkerOptions().position(bottomLatLng).draggable(true).icon(icon);
        mRadiusBottom = map.addMarker(markerOptions);

        LatLng topLatLng = Utils.destinationPoint(0, metters, userLat, userLon);
        markerOptions = new MarkerOptions().position(topLatLng).draggable(true).icon(icon);
        mRadiusTop = map.addMarker(markerOptions);


        // The scale bar is created once and refreshed afterwards, so it is never added twice to
        // its container.
        if (scaleBarView == null) {
            scaleBarView = new ScaleBarView(mActivity, metters, map);
            ll_scale_bar.addView(scaleBarView);
        } else
            scaleBarView.refresh(metters, map);

    }

    private void updateCamera(double degrees, float tilt, float zoom) {
        Logger.i(TAG, "updateCamera");
        // Centred on the user; bearing follows the heading in degrees.
        CameraPosition position =
                CameraPosition.builder().target(new LatLng(userLat, userLon)).bearing((float) degrees).tilt(tilt).zoom(zoom).build();

        map.moveCamera(CameraUpdateFactory.newCameraPosition(position));
    }

    private void updateCamera(double latitude, double longitude, double degrees, float tilt) {
        Logger.i(TAG, "updateCamera");
        CameraPosition position =
                CameraPosition.builder().target(new LatLng(latitude, longitude)).bearing((float) degrees).tilt(tilt).zoom(zoomLevel).build();

        map.moveCamera(CameraUpdateFactory.newCameraPosition(position));
    }


}
