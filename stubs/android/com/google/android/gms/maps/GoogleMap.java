// Stand-in for com.google.android.gms.maps.GoogleMap (Google Play services maps SDK). The real map
// is drawn by the Play services app; this one keeps the markers, shapes, tile overlays, camera and
// listeners the code sets, answers what the code asks of them, and draws the markers and shapes in
// a plain view (no tiles, no gestures). Runs and tests read what is on the map through getMarkers(),
// getPolygons(), getPolylines(), getCircles(), getTileOverlays() and getMapType(), and act as the
// user through click(), longClick(), clickMarker() and dragMarker().
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {

    public static final int MAP_TYPE_NONE = 0;
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_TERRAIN = 3;
    public static final int MAP_TYPE_HYBRID = 4;

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface OnCameraMoveListener {
        void onCameraMove();
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMapLongClickListener {
        void onMapLongClick(LatLng point);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMarkerDragListener {
        void onMarkerDragStart(Marker marker);

        void onMarkerDrag(Marker marker);

        void onMarkerDragEnd(Marker marker);
    }

    public interface OnPolygonClickListener {
        void onPolygonClick(Polygon polygon);
    }

    public interface OnMyLocationChangeListener {
        void onMyLocationChange(Location location);
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface SnapshotReadyCallback {
        void onSnapshotReady(Bitmap snapshot);
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    private final MapView view;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<Marker> markers = new ArrayList<>();
    private final List<Polygon> polygons = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private final List<Circle> circles = new ArrayList<>();
    private final List<TileOverlay> tileOverlays = new ArrayList<>();
    private final UiSettings uiSettings = new UiSettings();
    private final Rect padding = new Rect();
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2, 0, 0);
    private int mapType = MAP_TYPE_NORMAL;
    private InfoWindowAdapter infoWindowAdapter;
    private OnCameraChangeListener onCameraChangeListener;
    private OnCameraMoveListener onCameraMoveListener;
    private OnCameraIdleListener onCameraIdleListener;
    private OnMapClickListener onMapClickListener;
    private OnMapLongClickListener onMapLongClickListener;
    private OnMarkerClickListener onMarkerClickListener;
    private OnMarkerDragListener onMarkerDragListener;
    private OnPolygonClickListener onPolygonClickListener;
    private OnMyLocationChangeListener onMyLocationChangeListener;
    private boolean myLocationEnabled;
    private Location myLocation;

    /** The my-location layer takes its fixes from the fused location stand-in. */
    private final LocationCallback myLocationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult result) {
            myLocation = result.getLastLocation();
            view.invalidate();
            if (onMyLocationChangeListener != null)
                onMyLocationChangeListener.onMyLocationChange(myLocation);
        }
    };

    GoogleMap(Context context) {
        view = new MapView(context);
    }

    View getView() {
        return view;
    }

    public Marker addMarker(MarkerOptions options) {
        return add(markers, new Marker(options, markers, view));
    }

    public Polygon addPolygon(PolygonOptions options) {
        return add(polygons, new Polygon(options, polygons, view));
    }

    public Polyline addPolyline(PolylineOptions options) {
        return add(polylines, new Polyline(options, polylines, view));
    }

    public Circle addCircle(CircleOptions options) {
        return add(circles, new Circle(options, circles, view));
    }

    public TileOverlay addTileOverlay(TileOverlayOptions options) {
        return add(tileOverlays, new TileOverlay(options, tileOverlays, view));
    }

    private <T> T add(List<T> list, T object) {
        list.add(object);
        view.invalidate();
        return object;
    }

    /** Removes every marker, shape and tile overlay. */
    public void clear() {
        markers.clear();
        polygons.clear();
        polylines.clear();
        circles.clear();
        tileOverlays.clear();
        view.invalidate();
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public Projection getProjection() {
        return new Projection(camera, paddedArea(), view.getWidth(), view.getHeight());
    }

    public void moveCamera(CameraUpdate update) {
        animateCamera(update, 0, null);
    }

    public void animateCamera(CameraUpdate update) {
        animateCamera(update, 0, null);
    }

    /** Moves at once; the listeners and the callback hear of it on the main thread, as they would. */
    public void animateCamera(CameraUpdate update, int durationMs, final CancelableCallback callback) {
        CameraPosition next = update.apply(camera, paddedArea());
        // Zoom is held between 2 and 21 for every map type and place, so newLatLngZoom(target, 25)
        // ends at 21 and zoomTo(0) ends at 2.
        camera = new CameraPosition(next.target, Math.max(2, Math.min(21, next.zoom)), next.tilt, next.bearing);
        view.invalidate();
        // durationMs is ignored and no frames pass between, so onCameraMove fires once per update,
        // where the library fires it repeatedly while an animation runs.
        main.post(new Runnable() {
            @Override
            public void run() {
                if (onCameraMoveListener != null)
                    onCameraMoveListener.onCameraMove();
                if (onCameraChangeListener != null)
                    onCameraChangeListener.onCameraChange(camera);
                // callback.onCancel is never called: the move is done before this returns, so a
                // later update cannot interrupt it.
                if (callback != null)
                    callback.onFinish();
                if (onCameraIdleListener != null)
                    onCameraIdleListener.onCameraIdle();
            }
        });
    }

    public void setMapType(int type) {
        mapType = type;
        view.invalidate();
    }

    public int getMapType() {
        return mapType;
    }

    public void setPadding(int left, int top, int right, int bottom) {
        padding.set(left, top, right, bottom);
        view.invalidate();
    }

    public void setMyLocationEnabled(boolean enabled) {
        if (enabled == myLocationEnabled)
            return;
        myLocationEnabled = enabled;
        if (enabled) {
            LocationRequest request = new LocationRequest();
            request.setInterval(1000);
            LocationServices.getFusedLocationProviderClient(view.getContext())
                    .requestLocationUpdates(request, myLocationCallback, Looper.getMainLooper());
        } else {
            LocationServices.getFusedLocationProviderClient(view.getContext()).removeLocationUpdates(myLocationCallback);
            myLocation = null;
        }
    }

    /** The last fix of the my-location layer; null while it is off or has none yet. */
    public Location getMyLocation() {
        return myLocation;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    public void snapshot(final SnapshotReadyCallback callback) {
        // The snapshot is this plain drawing, with no map tiles; a view not laid out yet still
        // gives a 1 by 1 bitmap.
        final Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()),
                Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        main.post(new Runnable() {
            @Override
            public void run() {
                callback.onSnapshotReady(bitmap);
            }
        });
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        onCameraChangeListener = listener;
    }

    public void setOnCameraMoveListener(OnCameraMoveListener listener) {
        onCameraMoveListener = listener;
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        onCameraIdleListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        onMapClickListener = listener;
    }

    public void setOnMapLongClickListener(OnMapLongClickListener listener) {
        onMapLongClickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        onMarkerClickListener = listener;
    }

    public void setOnMarkerDragListener(OnMarkerDragListener listener) {
        onMarkerDragListener = listener;
    }

    public void setOnPolygonClickListener(OnPolygonClickListener listener) {
        onPolygonClickListener = listener;
    }

    public void setOnMyLocationChangeListener(OnMyLocationChangeListener listener) {
        onMyLocationChangeListener = listener;
    }

    // ---- for runs and tests: what is on the map, and the user's gestures ----

    public List<Marker> getMarkers() {
        return new ArrayList<>(markers);
    }

    public List<Polygon> getPolygons() {
        return new ArrayList<>(polygons);
    }

    public List<Polyline> getPolylines() {
        return new ArrayList<>(polylines);
    }

    public List<Circle> getCircles() {
        return new ArrayList<>(circles);
    }

    public List<TileOverlay> getTileOverlays() {
        return new ArrayList<>(tileOverlays);
    }

    /** A tap on the map at point: the top clickable polygon holding it gets it, else the map. */
    public void click(LatLng point) {
        for (int i = polygons.size() - 1; i >= 0; i--) {
            Polygon polygon = polygons.get(i);
            // Only polygons take taps here, tested in plain latitude and longitude; circles and
            // polylines never do, though the library has click listeners for them.
            if (polygon.isClickable() && onPolygonClickListener != null && contains(polygon.getPoints(), point)) {
                onPolygonClickListener.onPolygonClick(polygon);
                return;
            }
        }
        if (onMapClickListener != null)
            onMapClickListener.onMapClick(point);
    }

    public void longClick(LatLng point) {
        if (onMapLongClickListener != null)
            onMapLongClickListener.onMapLongClick(point);
    }

    /** A tap on a marker; unless the listener consumes it, the map centres it and shows its info window. */
    public void clickMarker(Marker marker) {
        if (onMarkerClickListener != null && onMarkerClickListener.onMarkerClick(marker))
            return;
        marker.showInfoWindow();
        animateCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
    }

    /** Drags a draggable marker to a new position. */
    public void dragMarker(Marker marker, LatLng to) {
        if (!marker.isDraggable())
            return;
        if (onMarkerDragListener != null)
            onMarkerDragListener.onMarkerDragStart(marker);
        marker.setPosition(to);
        if (onMarkerDragListener != null) {
            // onMarkerDrag fires once, at the final position, where a real drag reports each step
            // along the way.
            onMarkerDragListener.onMarkerDrag(marker);
            onMarkerDragListener.onMarkerDragEnd(marker);
        }
    }

    private static boolean contains(List<LatLng> ring, LatLng p) {
        boolean inside = false;
        for (int i = 0, j = ring.size() - 1; i < ring.size(); j = i++) {
            LatLng a = ring.get(i), b = ring.get(j);
            if ((a.latitude > p.latitude) != (b.latitude > p.latitude)
                    && p.longitude < (b.longitude - a.longitude) * (p.latitude - a.latitude) / (b.latitude - a.latitude) + a.longitude)
                inside = !inside;
        }
        return inside;
    }

    private Rect paddedArea() {
        return new Rect(padding.left, padding.top, view.getWidth() - padding.right, view.getHeight() - padding.bottom);
    }

    /** The plain view the map draws itself in: a background by map type, shapes, then markers. */
    private class MapView extends FrameLayout {

        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        MapView(Context context) {
            super(context);
            setWillNotDraw(false);
            paint.setTextSize(12 * getResources().getDisplayMetrics().density);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            int[] backgrounds = {0xffeeeeee, 0xfff2efe9, 0xff3b4a36, 0xffdfe8cf, 0xff4a5a40};
            // The map type only picks a background colour, with no tiles; a type outside 0 to 4 is
            // painted as MAP_TYPE_NORMAL.
            canvas.drawColor(backgrounds[mapType >= 0 && mapType < backgrounds.length ? mapType : 1]);
            Projection projection = getProjection();
            for (Polygon polygon : polygons)
                drawShape(canvas, path(projection, polygon.getPoints(), true), polygon.getFillColor(),
                        polygon.getStrokeColor(), polygon.getStrokeWidth());
            for (Polyline polyline : polylines)
                drawShape(canvas, path(projection, polyline.getPoints(), false), 0, polyline.getColor(), polyline.getWidth());
            for (Circle circle : circles) {
                Point c = projection.toScreenLocation(circle.getCenter());
                double metresPerPixel = 156543.03392 * Math.cos(Math.toRadians(circle.getCenter().latitude))
                        / Math.pow(2, camera.zoom);
                Path path = new Path();
                path.addCircle(c.x, c.y, (float) (circle.getRadius() / metresPerPixel), Path.Direction.CW);
                drawShape(canvas, path, circle.getFillColor(), circle.getStrokeColor(), circle.getStrokeWidth());
            }
            for (Marker marker : markers)
                drawMarker(canvas, projection, marker);
            if (myLocation != null) {
                Point p = projection.toScreenLocation(new LatLng(myLocation.getLatitude(), myLocation.getLongitude()));
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(0xff4285f4);
                canvas.drawCircle(p.x, p.y, 8, paint);
            }
        }

        private Path path(Projection projection, List<LatLng> points, boolean close) {
            Path path = new Path();
            for (int i = 0; i < points.size(); i++) {
                Point p = projection.toScreenLocation(points.get(i));
                if (i == 0)
                    path.moveTo(p.x, p.y);
                else
                    path.lineTo(p.x, p.y);
            }
            if (close)
                path.close();
            return path;
        }

        private void drawShape(Canvas canvas, Path path, int fill, int stroke, float width) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(fill);
            canvas.drawPath(path, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(width);
            paint.setColor(stroke);
            canvas.drawPath(path, paint);
        }

        private void drawMarker(Canvas canvas, Projection projection, Marker marker) {
            Point p = projection.toScreenLocation(marker.getPosition());
            Bitmap icon = marker.getIconBitmap();
            paint.setStyle(Paint.Style.FILL);
            int top = p.y - 10;
            if (icon != null) {
                top = Math.round(p.y - marker.getAnchorV() * icon.getHeight());
                canvas.drawBitmap(icon, p.x - marker.getAnchorU() * icon.getWidth(), top, null);
            } else {
                paint.setColor(0xffea4335);
                canvas.drawCircle(p.x, p.y, 10, paint);
            }
            if (marker.isInfoWindowShown()) {
                drawInfoWindow(canvas, marker, p.x, top);
            } else if (marker.getTitle() != null) {
                paint.setColor(Color.BLACK);
                canvas.drawText(marker.getTitle(), p.x + 12, p.y, paint);
            }
        }

        /** The adapter's view if it gives one, else the title and snippet, above the marker. */
        private void drawInfoWindow(Canvas canvas, Marker marker, int x, int bottom) {
            View window = null;
            if (infoWindowAdapter != null) {
                window = infoWindowAdapter.getInfoWindow(marker);
                if (window == null)
                    window = infoWindowAdapter.getInfoContents(marker);
            }
            if (window != null) {
                int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
                window.measure(unspecified, unspecified);
                window.layout(0, 0, window.getMeasuredWidth(), window.getMeasuredHeight());
                canvas.save();
                canvas.translate(x - window.getMeasuredWidth() / 2f, bottom - window.getMeasuredHeight());
                window.draw(canvas);
                canvas.restore();
            } else if (marker.getTitle() != null || marker.getSnippet() != null) {
                String text = marker.getTitle() != null ? marker.getTitle() : marker.getSnippet();
                float width = paint.measureText(text) + 16, height = paint.getTextSize() + 16;
                paint.setColor(Color.WHITE);
                canvas.drawRect(x - width / 2, bottom - height, x + width / 2, bottom, paint);
                paint.setColor(Color.BLACK);
                canvas.drawText(text, x - width / 2 + 8, bottom - 8, paint);
            }
        }
    }
}
