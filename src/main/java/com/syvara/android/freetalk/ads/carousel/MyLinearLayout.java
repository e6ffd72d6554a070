/*
 * LinearLayout with one extra call that sets the same scale on both axes, so a slide shrinks or
 * grows without distortion.
 */
package com.syvara.android.freetalk.ads.carousel;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * Root of a carousel slide, scaled as a whole by the pager.
 */
public class MyLinearLayout extends LinearLayout {

	public MyLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setScaleBoth(float scale) {
		setScaleX(scale);
		setScaleY(scale);
	}

}
