/*
 * Moves the static carousel pager forward one page, or on the last slide clears
 * SplashScreen.carosel and finishes the hosting activity.
 */
package com.syvara.android.freetalk.ads.carousel;

import android.view.View;

import com.syvara.android.freetalk.SplashScreen;

class NextPageClickListener implements View.OnClickListener {
	final MyFragment owner;
	
	NextPageClickListener(MyFragment myfragment) {
		owner=myfragment;
	}

	@Override
	public void onClick(View v) {

		if(MainActivityCarousel.pager.getCurrentItem() ==  SplashScreen.carosel.length-1){
			// Nulling the array lets the slide bitmaps be collected before the explicit gc
			// request.
			SplashScreen.carosel = null;
			System.gc();
			owner.getActivity().finish();
		}
		else{
			MainActivityCarousel.pager.setCurrentItem(MainActivityCarousel.pager.getCurrentItem()+1);
			System.gc();
		}

	}
}
