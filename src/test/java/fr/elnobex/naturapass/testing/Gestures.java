package fr.elnobex.naturapass.testing;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

/** A finger on a view, as the pull-to-refresh lists take it. */
public final class Gestures {
    private Gestures() {
    }

    /** Drags a finger from fromY to toY over the view, in small steps, and lifts it. */
    public static void pull(View view, float fromY, float toY) {
        long time = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 100, fromY, 0));
        for (int step = 1; step <= 10; step++)
            view.dispatchTouchEvent(MotionEvent.obtain(time, time + step * 10, MotionEvent.ACTION_MOVE, 100, fromY + (toY - fromY) * step / 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 200, MotionEvent.ACTION_UP, 100, toY, 0));
    }
}
