/*
 * Turns publication positions into on-screen labels and a radar for a camera overlay.
 * updatePosition computes each publication's bearing and distance from the device and marks the
 * labels stale. init then builds one TextView per publication on the layout's thread and sets
 * inited. draw, called for each frame, places each label across the screen by how far its bearing
 * is from the heading, and paints the radar. The calls must come in that order, because draw walks
 * labels, bearings and coordinateArray by the same index, and these only line up once init has
 * rebuilt the labels for the current list.
 */
package fr.elnobex.naturapass.fragments.carte.livecamera;

import android.content.Context;
import android.graphics.Color;
import android.hardware.Camera;
import android.location.Location;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.SphericalUtil;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.bean.MesLounges;
import fr.elnobex.naturapass.bean.Publications;

import java.util.ArrayList;
import java.util.List;

/**
 * What ARView shows over the camera: a label for each publication around the device, placed
 * across the screen by its bearing when it lies in the camera's field of view and hidden
 * otherwise, and a radar in the corner with every publication as a dot around the heading.
 * coordinateArray holds each label's screen position, for ARView's touch test.
 */
public class DataView {

    /**
     * Used when the camera reports no positive horizontal view angle, or when its parameters
     * cannot be read.
     */
    private static final float DEFAULT_VIEW_ANGLE = 60;

    /**
     * One [x, y] per publication; both are -1 while that label is off screen.
     */
    public int[][] coordinateArray = new int[0][2];
    /**
     * True from the start of init until its posted work has finished rebuilding the labels.
     */
    public boolean isDoingInitData = false;

    private final Context context;
    private final MesLounges lounges;
    private final List<Publications> publications = new ArrayList<>();
    private double[] bearings = new double[0];
    private double[] distances = new double[0];
    private final List<TextView> labels = new ArrayList<>();
    private RelativeLayout upperLayout;
    private float viewAngle = DEFAULT_VIEW_ANGLE;
    private boolean inited = false;

    public DataView(Context context, MesLounges lounges) {
        this.context = context;
        this.lounges = lounges;
    }

    /**
     * The publications and the device's place; the labels are made again at the next draw.
     */
    public void updatePosition(List<Publications> list, Location location) {
        publications.clear();
        publications.addAll(list);
        LatLng here = new LatLng(location.getLatitude(), location.getLongitude());
        bearings = new double[list.size()];
        distances = new double[list.size()];
        for (int i = 0; i < list.size(); i++) {
            LatLng place = new LatLng(Double.parseDouble(list.get(i).getLati()), Double.parseDouble(list.get(i).getLongi()));
            // computeHeading returns -180 to 180. Adding 360 and taking the remainder gives 0 to
            // 360, so -90 becomes 270.
            bearings[i] = (SphericalUtil.computeHeading(here, place) + 360) % 360;
            // Distance in metres, used for the label text and for the radar scale.
            distances[i] = SphericalUtil.computeDistanceBetween(here, place);
        }
        coordinateArray = new int[list.size()][2];
        // The existing labels no longer match the new list, so isInited reports false until init
        // runs again.
        inited = false;
    }

    public boolean isInited() {
        return inited;
    }

    /**
     * Makes one label per publication in the upper layer; the camera gives the field of view.
     */
    public void init(int width, int height, Camera camera, DisplayMetrics dm, final RelativeLayout upperLayout) {
        isDoingInitData = true;
        try {
            float angle = camera.getParameters().getHorizontalViewAngle();
            // A zero or negative angle keeps the previous value, which starts at the default.
            if (angle > 0)
                viewAngle = angle;
        } catch (Exception e) {
            viewAngle = DEFAULT_VIEW_ANGLE;
        }
        this.upperLayout = upperLayout;
        // Labels take the live map's colour when lounges were given, and the plain map's colour
        // otherwise.
        final int color = ContextCompat.getColor(context, lounges != null ? R.color.map_live_actionbar : R.color.map_actionbar);
        // The views are added in a posted Runnable, so inited becomes true only after it runs, not
        // when init returns.
        upperLayout.post(() -> {
            // Old labels are removed first, so repeated calls to init do not pile up labels.
            for (TextView label : labels)
                upperLayout.removeView(label);
            labels.clear();
            for (int i = 0; i < publications.size(); i++) {
                Publications publication = publications.get(i);
                TextView label = new TextView(context);
                // A publication with no legend is labelled with its owner's first and last names.
                String name = !TextUtils.isEmpty(publication.getLegend()) ? publication.getLegend()
                        : publication.getOwnerFirstName() + " " + publication.getOwnerLastName();
                label.setText(context.getString(R.string.ar_label, name, Math.round(distances[i])));
                label.setTextColor(Color.WHITE);
                label.setBackgroundColor(color);
                label.setPadding(8, 4, 8, 4);
                // Hidden until draw finds the publication inside the field of view.
                label.setVisibility(View.GONE);
                upperLayout.addView(label);
                labels.add(label);
            }
            inited = true;
            isDoingInitData = false;
        });
    }

    /**
     * azimuth as ARView gives it (the heading plus 180), pitch plus 90, roll in degrees.
     */
    public void draw(PaintUtils paint, float azimuth, float pitch, float roll) {
        // Removes the 180 that ARView added: azimuth 270 gives (270 + 180) % 360 = 90.
        float heading = (azimuth + 180) % 360;
        int width = paint.getWidth();
        int height = paint.getHeight();
        // the label's height follows the tilt of the device: level (pitch 90) puts it mid-screen
        int y = (int) (height / 2 + (pitch - 90) * height / 90);
        for (int i = 0; i < labels.size(); i++) {
            // Signed angle from the heading to the bearing, folded into -180 to 180. Bearing 10
            // and heading 350 give ((10 - 350 + 540) % 360) - 180 = 20, so the publication is 20
            // degrees to the right.
            double offset = ((bearings[i] - heading + 540) % 360) - 180;
            TextView label = labels.get(i);
            if (Math.abs(offset) <= viewAngle / 2) {
                // Linear mapping from angle to x: offset 20 with a 60-degree view on a screen 1080
                // pixels wide gives 540 + 20 / 60 * 1080 = 900.
                coordinateArray[i][0] = (int) (width / 2 + offset / viewAngle * width);
                coordinateArray[i][1] = y;
                label.setX(coordinateArray[i][0]);
                label.setY(coordinateArray[i][1]);
                label.setVisibility(View.VISIBLE);
            } else {
                // -1 tells the touch test that this label is off screen.
                coordinateArray[i][0] = -1;
                coordinateArray[i][1] = -1;
                label.setVisibility(View.GONE);
            }
        }

        // the radar: the view's field as two lines from the centre, each publication as a dot
        float radius = Math.min(width, height) / 8f;
        // The radar's centre sits one radius plus a 10-pixel margin from the top-left corner.
        float cx = radius + 10;
        float cy = radius + 10;
        paint.paintCircle(cx, cy, radius, Color.WHITE, false);
        // The two lines mark the edges of the field of view; straight up stands for the heading.
        for (double side : new double[]{-viewAngle / 2, viewAngle / 2}) {
            double a = Math.toRadians(side);
            paint.paintLine(cx, cy, (float) (cx + radius * Math.sin(a)), (float) (cy - radius * Math.cos(a)), Color.WHITE);
        }
        // Starts at 1, so an empty list or all-zero distances never divides by zero below.
        double farthest = 1;
        for (double distance : distances)
            farthest = Math.max(farthest, distance);
        for (int i = 0; i < bearings.length; i++) {
            // The angle is relative to the heading; using sin for x and minus cos for y puts 0
            // degrees straight up and turns clockwise.
            double a = Math.toRadians(bearings[i] - heading);
            // The farthest publication sits on the rim; one half as far away sits halfway in.
            double r = radius * distances[i] / farthest;
            paint.paintCircle((float) (cx + r * Math.sin(a)), (float) (cy - r * Math.cos(a)), 4, Color.RED, true);
        }
    }
}
