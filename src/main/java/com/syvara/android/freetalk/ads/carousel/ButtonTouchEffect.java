/*
 * Tints a view's background with a fixed color while it is pressed and clears the tint on release.
 */
package com.syvara.android.freetalk.ads.carousel;

import android.graphics.PorterDuff;
import android.view.MotionEvent;
import android.view.View;

class ButtonTouchEffect implements View.OnTouchListener {
	private final int color;

	ButtonTouchEffect(int _color) {
		color=_color;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			v.getBackground().setColorFilter(color,PorterDuff.Mode.SRC_ATOP);
			v.invalidate();
			break;
		case MotionEvent.ACTION_UP:
			v.getBackground().clearColorFilter();
			v.invalidate();
			break;
		}
		// Returning false leaves the event unconsumed, so the view's click listener still fires.
		return false;
	}
}
