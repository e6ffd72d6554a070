/*
 * Full-screen activity that shows the first ad image from SplashScreen.firstAd, with a go-home
 * button and a bonus button whose visibility follows the static flag isShowButtonGenerique. Each
 * creation raises the ad's show count by one and writes all of SplashScreen.ADS back to
 * AppSettings.ADS as JSON. SplashScreen must therefore have loaded both values before this
 * activity starts.
 */
package com.syvara.android.freetalk.ads;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.syvara.android.freetalk.R;
import com.syvara.android.freetalk.SplashScreen;
import com.syvara.android.freetalk.contacts.KeyBoardFragment;
import com.syvara.android.freetalk.core.AppSettings;
import com.syvara.android.freetalk.core.Helper;
import com.google.gson.Gson;

import org.dorvovik.ads.AdsBean;

public class FirstAdFragment extends ActionBarActivity {

	/**
	 * Read only in onCreate, so a change takes effect the next time the activity is created, not
	 * on a screen already showing.
	 */
	public static boolean isShowButtonGenerique=false;
	Context context;
	@Override
	public void onBackPressed() {
		// Back leaves the whole application instead of returning to the previous screen.
		Helper.exitApplication(this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		getSupportActionBar().hide();
		
		setContentView(R.layout.first_ad);
		((ImageView) findViewById(R.id.ads_imageview)).setImageBitmap(SplashScreen.firstAd.getBitmapImage());
		
		    /* Go to Home */
		Button btnGoHome = (Button) findViewById(R.id.btn_gohome);
		KeyBoardFragment.buttonEffect(btnGoHome, 0xE032A5ED);
		btnGoHome.setOnClickListener( new GoHomeClickListener(this));
		
		    /* GENERIQUE */
		Button btn_generique = (Button) findViewById(R.id.btn_generique);
		if(isShowButtonGenerique==true)btn_generique.setVisibility(View.VISIBLE);
		else btn_generique.setVisibility(View.GONE);
		KeyBoardFragment.buttonEffect(btn_generique, 0xE032A5ED);
		btn_generique.setOnClickListener(new BonusClickListener(this));

		/******* Set show times ********/
		SplashScreen.firstAd.setShowTimes(SplashScreen.firstAd.getShowTimes()+1);
		AppSettings.ADS.store(new Gson().toJson(SplashScreen.ADS, AdsBean.class));
	}
}
