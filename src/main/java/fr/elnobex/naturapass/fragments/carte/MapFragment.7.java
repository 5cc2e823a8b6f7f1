package fr.elnobex.naturapass.fragments.carte;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.print.PrintHelper;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;
import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.bean.Distributor;
import fr.elnobex.naturapass.bean.MapColorItem;
import fr.elnobex.naturapass.bean.PolygonShape;
import fr.elnobex.naturapass.bean.Shape;
import fr.elnobex.naturapass.common.ConnectivityUtils;
import fr.elnobex.naturapass.common.DataParseUtils;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.common.PreferenceUtils;
import fr.elnobex.naturapass.common.Utils;
import fr.elnobex.naturapass.common.task.CreateShapeTask;
import fr.elnobex.naturapass.database.ShapeDB;
import fr.elnobex.naturapass.dialogs.ExplainDialog;
import fr.elnobex.naturapass.dialogs.MapTypeDialog;
import fr.elnobex.naturapass.dialogs.SearchAddressDialog;
import fr.elnobex.naturapass.dialogs.SettingsDialogFragment;
import fr.elnobex.naturapass.fragments.BaseFragment;
import fr.jaldalia.widget.floatbutton.FloatingActionMenu;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MapFragment extends BaseFragment implements OnMapReadyCallback, View.OnClickListener, SensorEventListener {
    private RelativeLayout drawadd;
    private RelativeLayout drawback;
    private GoogleMap map;
    private FloatingActionMenu fabMenu;
    private ImageView publication_pin;
    private Marker showingDistributor;
    private TextView tv_envoyer;
    private TileOverlay mTileOverlayPC;
    private Polygon polygon;
    private RelativeLayout place_marker;
    private TextView place_marker_label;

    private String ne_Lat, ne_Lng;
    private String sw_Lat, sw_Lng;

    private TextView title;

    private double latitude, longitude;
    private HashMap<String, Distributor> distributorList = new HashMap<>();
    private String TAG = MapFragment.class.getName();
    private Handler mHandler = null;
    private boolean isFirstShowDistributor;
    private boolean isNeedLoadingIndicator;
    private float zoomLevel;
    private float zoomLevelCompass;
    private boolean drawCircle;
    private GetMediaLocal getMediaLocalTask;

    /**
     * Toggles the polygon drawing mode. The same entry point turns it on when isDrawPoligon is
     * false and off otherwise, so every call flips the state.
     */
    private void showDrawMode() {
        if (!isDrawPoligon) { //Draw on
            publication_pin.setVisibility(View.VISIBLE);
            publication_pin.setImageDrawable(getResources().getDrawable(R.drawable.map_pencil_draw));
            drawadd.setVisibility(View.VISIBLE);
            drawback.setVisibility(View.VISIBLE);

            place_marker.setVisibility(View.VISIBLE);
            place_marker_label.setText(getString(R.string.draw_help_map));

            if (PreferenceUtils.getBoolean("popup_draw", true, mActivity)) {
                ExplainDialog explainDialog = new ExplainDialog(mActivity, new ExplainDialog.ExplainListener() {

                    @Override
                    public void onClosed(boolean disabled) {
                        PreferenceUtils.saveBoolean("popup_draw", disabled, mActivity);
                    }
                }, mActivity.getString(R.string.draw_help), true);
                explainDialog.show();
            }

            // The flag is set before the listeners below are installed, so the polygon click
            // listener's guard already sees drawing as active.
            isDrawPoligon = true;

            displayAddingMode(true);
            // A new drawing always starts black. drawPolygon builds both colours from this
            // six-digit hex value.
            mapColorItem.colorItem.color = "000000";


            drawCircle = false;
            tv_envoyer.setText("VALIDER MA ZONE");

            //If Draw on => not click to polygon
            setClickablePolygons(false);
            map.setOnPolygonClickListener(null);

            // Each tap adds a vertex at the camera target, which is the screen centre under the
            // pencil pin, not at a touched location.
            drawadd.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    LatLng marker_position = new LatLng(map.getCameraPosition().target.latitude, map.getCameraPosition().target.longitude);
                    place_marker.setVisibility(View.GONE);

                    final BitmapDescriptor icon = BitmapDescriptorFactory.fromBitmap(getBitmapFromDrawable(mActivity, R.drawable.red_pin));
                    Marker currentMarker = map.addMarker(new MarkerOptions()
                            .position(marker_position)
                            .icon(icon)
                            .draggable(true));

                    // The tag keeps the marker's last known position. updateMarkerLocation looks
                    // it up in points to find which vertex moved.
                    currentMarker.setTag(marker_position);
                    // markerListPoligon and points grow together and stay index-aligned. The undo
                    // button relies on both ends matching.
                    markerListPoligon.add(currentMarker);
                    points.add(marker_position);
                    drawPolygon(points);
                }
            });

            drawback.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Undo removes the marker from the map, then drops it from the list and drops
                    // the matching last point. Nothing happens when no vertex exists.
                    if (markerListPoligon != null && markerListPoligon.size() != 0) {
                        markerListPoligon.get(markerListPoligon.size() - 1).remove();
                        markerListPoligon.remove(markerListPoligon.get(markerListPoligon.size() - 1));
                        points.remove(points.get(points.size() - 1));
                        drawPolygon(points);
                    }
                }
            });

            // This empty listener replaces any earlier map-click handler, so taps on the map do
            // nothing while drawing.
            map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                @Override
                public void onMapClick(LatLng latLng) {
                }
            });

            //region 01. Update marker location
            map.setOnMarkerDragListener(new GoogleMap.OnMarkerDragListener() {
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

            // Leaving draw mode keeps points and markers as they are. Only the click behaviour and
            // the adding UI change.
            isDrawPoligon = false;
            //If Draw off => set click to polygon
            setClickablePolygons(true);

            map.setOnPolygonClickListener(new GoogleMap.OnPolygonClickListener() {
                @Override
                public void onPolygonClick(Polygon polygon) {
                    // This repeats the guard because the listener stays installed until draw mode
                    // is switched on again.
                    if (isDrawPoligon) { //Return if drawing
                        return;
                    }
                    // The polygon tag is the key passed to showEditDialog. An empty tag means the
                    // polygon cannot be edited.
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

    /**
     * Moves one vertex after a drag. The marker tag must hold the position before the drag, so
     * indexOf finds its slot in points. The tag is then set to the new position so the next drag
     * event finds it again. If two vertices share a position, indexOf returns the first one.
     */
    private void updateMarkerLocation(Marker marker) {
        LatLng markerTag = (LatLng) marker.getTag();
        int index = points.indexOf(markerTag);
        points.set(index, marker.getPosition());
        marker.setTag(marker.getPosition());
        drawPolygon(points);
    }

    /**
     * Only one in-progress polygon exists at a time, and the previous one is removed before the
     * new one is added. If the colour fails to parse, the exception is logged and no polygon is
     * shown, because the old one is already gone.
     */
    private void drawPolygon(List<LatLng> points) {
        try {
            if (polygon != null) {
                polygon.remove();
            }

            PolygonOptions polygonOptions = new PolygonOptions();
            // The "73" prefix is the alpha byte in #AARRGGBB: 0x73 = 115/255, about 45% opacity.
            // The colour "000000" gives fill #73000000 and stroke #000000.
            polygonOptions.fillColor(Color.parseColor("#73" + mapColorItem.colorItem.color));
            polygonOptions.strokeColor(Color.parseColor("#" + mapColorItem.colorItem.color));

            polygonOptions.strokeWidth(3);

            polygonOptions.addAll(points);
            polygon = map.addPolygon(polygonOptions);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Renders a drawable into a bitmap at its intrinsic size so it can be used as a marker icon.
     * The drawable must have a positive intrinsic width and height for createBitmap.
     */
    private static Bitmap getBitmapFromDrawable(Context context, int drawableId) {
        Drawable drawable = ContextCompat.getDrawable(context, drawableId);
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    private boolean isDrawPoligon;
    private Shape editItem;
    private List<Marker> markerListPoligon;


    private MapColorItem mapColorItem;
    private List<LatLng> points;
    private boolean parceling, tilingParc;
    private Runnable mUpDateMediaTimerTask;

    /**
     * The parcel tile overlay is shown only when the switch is on and the compass zoom is above
     * 14. The parceling flag keeps the overlay from being added twice, and removal also clears its
     * tile cache.
     */
    private void setUpLayer() {
        if (MapTypeDialog.switchParcOn) {
            if (zoomLevelCompass <= 14) {
                if (parceling) {
                    mTileOverlayPC.remove();
                    mTileOverlayPC.clearTileCache();
                    parceling = false;
                }
            } else {
                // The overlay is added only if neither parceling nor tilingParc is set.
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

    /**
     * Asks for confirmation, then chains colour selection, share settings and the network save.
     * Only a successful save writes the shape locally and leaves draw mode.
     */
    private void saveShape() {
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

                // With no points the chain is skipped and a toast asks for a polygon. The
                // confirmation dialog is dismissed in both cases.
                if (points.size() > 0) {

                    //Click ok, open dialog for select color
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            //Color dialog
                            SelectColorDialog selectFragmentDialog = new SelectColorDialog(mActivity,
                                    editItem,
                                    105,
                                    new SelectColorDialog.MapColorListener() {
                                        @Override
                                        public void onSelected(MapColorItem item) {
                                            if (item != null) {
                                                mapColorItem = item;
                                            }

                                            //Color selected, open dialog for select type
                                            ShareShapeDialog dialogFragment = new ShareShapeDialog(mActivity,
                                                    editItem,
                                                    105,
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
                                                                                    // -1 means no id. A new shape takes its id from the
                                                                                    // "shapeId" field of the server reply, and an edited
                                                                                    // shape keeps its own id. Without an id nothing is
                                                                                    // stored locally.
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

                                                                                        LatLng latLngCenter = computeCentroid(points);

                                                                                        shape.setLatCenter(latLngCenter.latitude);
                                                                                        shape.setLngCenter(latLngCenter.longitude);

                                                                                        // The bound strings must parse as numbers. Otherwise
                                                                                        // the exception is caught below, and the shape is
                                                                                        // neither stored nor drawn, even though the server
                                                                                        // save succeeded.
                                                                                        shape.setNeLat(Double.parseDouble(ne_Lat));
                                                                                        shape.setNeLng(Double.parseDouble(ne_Lng));

                                                                                        shape.setSwLat(Double.parseDouble(sw_Lat));
                                                                                        shape.setSwLng(Double.parseDouble(sw_Lng));

                                                                                        //Set bound json
                                                                                        JSONArray jsonArray = new JSONArray();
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
                                                                // The save runs only when connected. Otherwise a
                                                                // toast is shown and the drawing stays in place.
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

                dialog.dismiss();
            }
        });
        AlertDialog alertDialog = dialogBuilder.create();
        alertDialog.show();
    }

    private void showSettingsDialogFragment() {
        SettingsDialogFragment settingsDialogFragment = new SettingsDialogFragment(mActivity, R.style.CustomDialog, this, 105);
        settingsDialogFragment.show();
    }

    public void showSearchDialog() {
        // Opens the address search and closes the floating menu after opening it.
        new SearchAddressDialog(mActivity, 105, address -> doSearchLocation(address)).show();
        fabMenu.close(true);
    }

    public void showFavoriteDialog(FragmentTransaction ft) {
        ft.setCustomAnimations(R.anim.slide_in, R.anim.slide_out);
        Bundle bundle = new Bundle();
        bundle.putBoolean("isSelectAddress", true);
        bundle.putInt("from", 105);

        // The current position is handed to the favourites screen through preferences as strings,
        // not through the bundle.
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
        if (!PrintHelper.systemSupportsPrint()) {
            showToast(R.string.cannot_support_print);
        } else {
            Log.d(TAG, "before snapshot");
            // Only one media-loading task runs at a time. Any previous one is cancelled before the
            // print snapshot load starts.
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
     * Geocodes a place name on a background thread and moves the camera to the first result. On
     * IOException the result is null, which shows the "not found" toast.
     */
    private class GeocoderTask extends AsyncTask<String, Void, List<Address>> {
        /**
         * Getting the Address from location name
         */
        @Override
        protected List<Address> doInBackground(String... locationName) {
            // Creating an instance of Geocoder class
            Geocoder geocoder = new Geocoder(getContext());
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

            // Null and empty results are handled the same way.
            if (addresses == null || addresses.size() == 0) {
                Toast.makeText(getContext(), R.string.location_not_found, Toast.LENGTH_SHORT).show();
                return;
            }

            // Move the camera to the first matching address
            Address address = addresses.get(0);

            LatLng latLng = new LatLng(address.getLatitude(), address.getLongitude());

            // The camera keeps the current zoomLevel field, not a zoom chosen for the address.
            map.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, zoomLevel));


            // Reload markers for the new area
            if (Utils.getRadius(map) < 200000) {
                isNeedLoadingIndicator = true;
                if (mHandler != null) {
                    mHandler.removeCallbacks(mUpDateMediaTimerTask);
                }
                mHandler = new Handler();
                mHandler.postDelayed(mUpDateMediaTimerTask, 2000);
            }
        }
    }

    /**
     * Fills the info window for distributor markers. getInfoWindow returns null, so the map keeps
     * its default frame and uses these contents.
     */
    private class CustomInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {

        GetDistributorBrandLogos loadTask = null;

        /**
         * One inflated view is reused for every marker, and each call overwrites its fields.
         */
        private View markerView = ((LayoutInflater) getActivity().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.distributor_detail_marker_infowindow_layout, null);

        public CustomInfoWindowAdapter() {

        }

        @Override
        public View getInfoContents(Marker marker) {


            if (marker.getSnippet() != null) {
                showingDistributor = marker;
                // The snippet format is "type|key". The key must exist in distributorList, or the
                // distributor lookup returns null. Markers without a snippet, or with another
                // type, return null and get the default contents.
                String[] infoDetail = marker.getSnippet().split("\\|");
                if (infoDetail != null && infoDetail.length >= 2) {
                    String type = infoDetail[0];
                    if (type.equalsIgnoreCase("distributor")) {
                        Distributor distributor = distributorList.get(infoDetail[1]);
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
                        textName.setText(Html.fromHtml(distributor.getName()));
                        textAddress1.setText(Html.fromHtml(distributor.getAddress()));
                        textAddress2.setText(Html.fromHtml(distributor.getCp() + " " + distributor.getCity()));

                        // Empty phone or email hides the label and clears the text, so values from
                        // the previously shown distributor do not remain.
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

                        // The brand logos load once per isFirstShowDistributor cycle, and a
                        // still-running load is cancelled first. The contents method can be called
                        // again to refresh the window, and the flag keeps this from starting a new
                        // load each time.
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
            return null;
        }
    }
}
