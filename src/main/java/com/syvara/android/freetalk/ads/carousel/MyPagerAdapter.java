/*
 * Feeds MyFragment slides to the carousel pager over PAGES times LOOPS virtual positions and maps
 * each position back to a slide with a modulo. While the pager scrolls, it finds the live
 * fragments by the tag FragmentPagerAdapter gives them and rescales the current and next roots. It
 * also unloads the background of the fragment stored for the previous position.
 */
package com.syvara.android.freetalk.ads.carousel;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager.OnPageChangeListener;

import com.syvara.android.freetalk.R;

public class MyPagerAdapter extends FragmentPagerAdapter implements OnPageChangeListener {

	private MyLinearLayout cur = null;
	private MyLinearLayout next = null;
	private MainActivityCarousel context;
	private FragmentManager fm;
	private float scale;
	private Fragment[] allFragments;



	public MyPagerAdapter(MainActivityCarousel context, FragmentManager fm) {
		super(fm);
		this.fm = fm;
		this.context = context;
		allFragments = new MyFragment[MainActivityCarousel.PAGES];
	}

	/**
	 * Rebuilds the tag that FragmentPagerAdapter assigns to the items it adds, so it must use the
	 * same pager id.
	 */
	private String getFragmentTag(int pos){
		return "android:switcher:" + MainActivityCarousel.pager.getId() + ":" + pos;
	}


	private MyLinearLayout getRootView(int position) {

		return (MyLinearLayout)fm.findFragmentByTag(getFragmentTag(position)).getView().findViewById(R.id.root);
	}

	@Override
	public int getCount() {
		return MainActivityCarousel.PAGES * MainActivityCarousel.LOOPS;
	}

	@Override
	public Fragment getItem(int position) {

		final int FIRST_PAGE = MainActivityCarousel.FIRST_PAGE;
		// make the first pager bigger than others
		if (position == FIRST_PAGE)
			scale = MainActivityCarousel.BIG_SCALE;
		else
			scale = MainActivityCarousel.SMALL_SCALE;

		// With 4 slides, position 2001 maps to slide 1; the newest fragment for a slide replaces
		// the stored one.
		int pos = position % MainActivityCarousel.PAGES;

		allFragments[pos] = MyFragment.newInstance(context, pos, scale);
		return allFragments[pos];
	}

	@Override
	public void onPageScrollStateChanged(int state) {

	}

	@Override
	public void onPageScrolled(int position, float positionOffset,
			int positionOffsetPixels) {
		// Scale the current and the next page while scrolling
		if (positionOffset >= 0f && positionOffset <= 1f) {


			cur = getRootView(position);
			next = getRootView(position + 1);

			// With DIFF_SCALE at 0, both pages stay at scale 1.0 whatever the offset.
			cur.setScaleBoth(MainActivityCarousel.BIG_SCALE
					- MainActivityCarousel.DIFF_SCALE * positionOffset);
			next.setScaleBoth(MainActivityCarousel.SMALL_SCALE
					+ MainActivityCarousel.DIFF_SCALE * positionOffset);

		}

		//To clear the background of the previous one

		if(position > 0){
			MyFragment mf = (MyFragment)allFragments[position - 1];

			mf.unloadBackground();
		}

	}

	@Override
	public void onPageSelected(int position) {


	}


}
