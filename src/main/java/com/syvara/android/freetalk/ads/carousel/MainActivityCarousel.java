/*
 * Activity hosting a ViewPager carousel of SplashScreen.carosel slides. The pages change only
 * through the slides' next buttons, because the pager swallows touches. It publishes the pager and
 * PAGES statically so MyPagerAdapter and NextPageClickListener can read them.
 */
package com.syvara.android.freetalk.ads.carousel;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;

import com.syvara.android.freetalk.R;
import com.syvara.android.freetalk.SplashScreen;
import com.syvara.android.freetalk.core.Helper;

public class MainActivityCarousel extends ActionBarActivity {

	public static final int LOOPS = 1000;
	public static final float DIFF_SCALE = 0.0f;
	public static final float SMALL_SCALE = 1.0f;
	public static final float BIG_SCALE = SMALL_SCALE + DIFF_SCALE;
	public static int PAGES = 4;
	/**
	 * Computed once at class load from the initial PAGES of 4, giving 2000; later changes to PAGES
	 * do not update it.
	 */
	public static final int FIRST_PAGE = PAGES * LOOPS / 2;
	public static ViewPager pager; 
	public static boolean mazal = true;
	public static boolean caroselFirst = false;
	public static Context cc;

	public MyPagerAdapter adapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_pager_carosel);
		getSupportActionBar().hide();
		cc = this;

		// Must run before the adapter is built, since the adapter sizes its fragment array and its
		// count from PAGES.
		PAGES = SplashScreen.carosel.length;

		pager = (ViewPager)findViewById(R.id.viewPager);
		adapter = new MyPagerAdapter(this, getSupportFragmentManager());
		pager.setAdapter(adapter);
		pager.setOnPageChangeListener(adapter);
		pager.setOnTouchListener(new NoTouchListener(this));

		pager.setOffscreenPageLimit(2);
		pager.setPageMargin(0);
		

	}


	@Override
	public void onStart() {
		super.onStart();
		Helper.appContext = this;
	}
	

}
