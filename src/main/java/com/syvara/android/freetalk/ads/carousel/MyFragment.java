/*
 * One carousel slide. It builds its view from carousel_fragment, scales the root, paints it with
 * the bitmap of SplashScreen.carosel at its pos argument, and wires a next button that advances or
 * finishes the carousel. The adapter calls unloadBackground to drop the bitmap of a slide it has
 * passed.
 */
package com.syvara.android.freetalk.ads.carousel;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.syvara.android.freetalk.R;
import com.syvara.android.freetalk.SplashScreen;
import com.syvara.android.freetalk.core.Helper;

public class MyFragment extends Fragment {

	private MyLinearLayout root;
	private Button next;

	private Bitmap background;
	private BitmapDrawable bdrawable;

	public static void buttonEffect(View button, final int color){
		button.setOnTouchListener(new ButtonTouchEffect(color));
	}

	/**
	 * The arguments travel in a Bundle so they survive the framework recreating the fragment;
	 * onCreateView reads pos and scale back from it.
	 */
	static public Fragment newInstance(MainActivityCarousel context, int pos, float scale) {
		Bundle b = new Bundle();
		b.putInt("pos", pos);
		b.putFloat("scale", scale);
		return Fragment.instantiate(context, MyFragment.class.getName(), b);
	}

	@SuppressLint("NewApi")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// With no container there is no parent to attach to, so no view is built and the view
		// fields stay null.
		if(container == null) {
			return null;
		}

		LinearLayout l = (LinearLayout)inflater.inflate(R.layout.carousel_fragment, container, false);

		root = (MyLinearLayout)l.findViewById(R.id.root);

		final float scale = getArguments().getFloat("scale");
		root.setScaleBoth(scale);

		int pos = this.getArguments().getInt("pos");
		background = SplashScreen.carosel[pos].getBitmapImage();
		bdrawable =  new BitmapDrawable(getResources(), background);
		if(android.os.Build.VERSION.SDK_INT >= 16){
			root.setBackground(bdrawable);
		}
		else{
			root.setBackgroundDrawable(bdrawable);
		}

		next = (Button)l.findViewById(R.id.next_slide);
		buttonEffect(next, 0xE038BCED);
		// Only the last slide's button is relabelled, which matches the finish branch in
		// NextPageClickListener.
		if(pos == SplashScreen.carosel.length - 1){
			next.setText(getString(R.string.start));
		}

		next.setOnClickListener(new NextPageClickListener(this));
		
		
		Display display = getActivity().getWindowManager().getDefaultDisplay();
		Point size = Helper.getDisplaySize(display);
		ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams)next.getLayoutParams();
		// Places the button about 78% of the way down the screen: for a height of 1920, 1920 -
		// 426.67 gives a top margin of 1493.
		mlp.topMargin = (int) (size.y - size.y/4.5f);
		next.setLayoutParams(mlp);

		return l;
	}

	public void unloadBackground(){

		if(root != null){
			if(android.os.Build.VERSION.SDK_INT >= 16){
				root.setBackground(null);
			}
			else{
				root.setBackgroundDrawable(null);
			}
		}
		if(bdrawable != null){
			background.recycle();
		}
		bdrawable = null;
	}
}
