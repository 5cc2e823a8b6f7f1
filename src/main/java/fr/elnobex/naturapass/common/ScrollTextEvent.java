/*
 * Stops the scrolling form from taking touches away from a text field that can scroll itself, and
 * releases them once the finger lifts.
 */
package fr.elnobex.naturapass.common;

import android.view.MotionEvent;
import android.view.View;

/**
 * Touch listener for a multi-line text field inside a scrolling form: while the finger is down the
 * field scrolls its own text instead of the form.
 */
public class ScrollTextEvent implements View.OnTouchListener {

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (v.canScrollVertically(1) || v.canScrollVertically(-1)) {
			// true for down and move keeps the parent from intercepting; up or cancel hands later
			// gestures back to it.
			v.getParent().requestDisallowInterceptTouchEvent(
					event.getActionMasked() != MotionEvent.ACTION_UP && event.getActionMasked() != MotionEvent.ACTION_CANCEL);
		}
		// false lets the field itself still handle the touch, so its text scrolls and the cursor
		// moves.
		return false;
	}
}
