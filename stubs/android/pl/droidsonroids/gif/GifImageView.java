// Stand-in for pl.droidsonroids.gif.GifImageView (android-gif-drawable), a renderer: the library's
// GIF decoder is native code built for Android's C library and cannot load on the JVM host that runs
// the app here (Robolectric), so this view shows its image as a plain ImageView does (the first
// frame of a GIF).
package pl.droidsonroids.gif;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class GifImageView extends ImageView {

    /**
     * Only constructor here; the library also has GifImageView(Context).
     */
    public GifImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
