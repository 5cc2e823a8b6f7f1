/*
 * Holds the canvas and size that the radar view sets, and one shared Paint that each stroke
 * reconfigures. setCanvas must be called before paintCircle or paintLine, because both draw
 * straight onto that canvas.
 */
package fr.elnobex.naturapass.fragments.carte.livecamera;

import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * The canvas of ARView's radar view and the few strokes DataView draws on it.
 */
public class PaintUtils {

    /**
     * Shared by both strokes; each one sets its colour and a 2-pixel width before drawing.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Canvas canvas;
    private int width;
    private int height;

    public void setCanvas(Canvas canvas) {
        this.canvas = canvas;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void paintCircle(float x, float y, float radius, int color, boolean fill) {
        paint.setColor(color);
        // fill true paints a solid dot; false paints only the outline.
        paint.setStyle(fill ? Paint.Style.FILL : Paint.Style.STROKE);
        paint.setStrokeWidth(2);
        canvas.drawCircle(x, y, radius, paint);
    }

    public void paintLine(float x1, float y1, float x2, float y2, int color) {
        paint.setColor(color);
        paint.setStrokeWidth(2);
        canvas.drawLine(x1, y1, x2, y2, paint);
    }
}
