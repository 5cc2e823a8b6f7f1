/*
 * Draws a labelled map scale bar. refresh turns a distance into its label and its on-screen length
 * from the camera, then asks for a new measure and redraw. onMeasure sizes the view to fit both
 * bar and label, and onDraw paints them from the stored values. The constructor sets density and
 * the paint before its first refresh, because the length uses density and measuring uses the
 * paint.
 */
package fr.jaldalia.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;

import java.text.DecimalFormat;

/**
 * A map scale: a bar as long on screen as the given distance is on the map at the camera's zoom
 * and latitude, labelled with that distance ("500 m", "2.5 km").
 */
public class ScaleBarView extends View {

    /** Metres one dp covers at the equator at zoom 0 (a 256 dp wide world). */
    private static final double EQUATOR_METERS_PER_DP = 156543.03392;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;
    private String label = "";
    private float barLength;

    public ScaleBarView(Context context, long meters, GoogleMap map) {
        super(context);
        density = getResources().getDisplayMetrics().density;
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(2 * density);
        paint.setTextSize(12 * density);
        paint.setShadowLayer(density, 0, 0, Color.BLACK);
        refresh(meters, map);
    }

    /** Shows the given distance at the map's current camera. */
    public void refresh(long meters, GoogleMap map) {
        // From 1000 m up the label is in kilometres with at most one decimal: 2500 gives "2.5 km"
        // and 3000 gives "3 km", while 999 gives "999 m".
        label = meters >= 1000 ? new DecimalFormat("0.#").format(meters / 1000.0) + " km" : meters + " m";
        CameraPosition camera = map.getCameraPosition();
        // Ground covered per dp shrinks with the cosine of latitude and halves at each zoom level.
        // At latitude 0 and zoom 15 it is about 4.78 m, so 500 m becomes about 105 dp, or 209 px
        // at density 2.
        double metersPerDp = EQUATOR_METERS_PER_DP * Math.cos(Math.toRadians(camera.target.latitude))
                / Math.pow(2, camera.zoom);
        barLength = (float) (meters / metersPerDp * density);
        requestLayout();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Leaves 2 dp on each side of whichever is longer, the bar or the label.
        int width = Math.round(Math.max(barLength, paint.measureText(label)) + 4 * density);
        int height = Math.round(paint.getTextSize() + 10 * density);
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float left = 2 * density;
        float right = left + barLength;
        float bottom = getHeight() - 2 * density;
        float tick = 4 * density;
        canvas.drawLine(left, bottom, right, bottom, paint);
        canvas.drawLine(left, bottom, left, bottom - tick, paint);
        canvas.drawLine(right, bottom, right, bottom - tick, paint);
        canvas.drawText(label, left, bottom - tick - 2 * density, paint);
    }
}
