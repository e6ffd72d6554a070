/*
 * Consumes every touch on the pager so users cannot swipe; pages change only through code.
 */
package com.syvara.android.freetalk.ads.carousel;

import android.view.MotionEvent;
import android.view.View;

class NoTouchListener implements View.OnTouchListener  {
	final MainActivityCarousel owner;
	
	NoTouchListener(MainActivityCarousel mainactivitycarousel) {
		owner=mainactivitycarousel;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return true;
	}
};
