// Stand-in for pl.droidsonroids.gif.GifDrawable (android-gif-drawable), a renderer: its native GIF
// decoder cannot load on the JVM host (see GifImageView), so this drawable shows the file's first
// frame, decoded by BitmapFactory, and fails as the library does when the file can't be read.
package pl.droidsonroids.gif;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;

import java.io.FileNotFoundException;
import java.io.IOException;

public class GifDrawable extends BitmapDrawable {

    public GifDrawable(String filePath) throws IOException {
        super(Resources.getSystem(), decode(filePath));
    }

    private static Bitmap decode(String filePath) throws IOException {
        Bitmap bitmap = BitmapFactory.decodeFile(filePath);
        // A file that exists but won't decode also throws FileNotFoundException here, where the
        // library throws GifIOException.
        if (bitmap == null)
            throw new FileNotFoundException(filePath);
        return bitmap;
    }
}
