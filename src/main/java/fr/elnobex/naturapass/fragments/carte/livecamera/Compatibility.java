/*
 * Thin wrappers that read the display rotation and the camera's supported preview sizes.
 */
package fr.elnobex.naturapass.fragments.carte.livecamera;

import android.app.Activity;
import android.hardware.Camera;

import java.util.List;

/**
 * The screen rotation and the camera's preview sizes, as ARView reads them.
 */
public class Compatibility {

    /** Surface.ROTATION_0 to ROTATION_270, 0 to 3. */
    public static int getRotation(Activity activity) {
        return activity.getWindowManager().getDefaultDisplay().getRotation();
    }

    /**
     * Returns the camera's own list as it is, with no filtering or sorting.
     */
    public static List<Camera.Size> getSupportedPreviewSizes(Camera.Parameters params) {
        return params.getSupportedPreviewSizes();
    }
}
