/*
 * The voice button opens VoiceMessageActivity. The SMS button clears the chosen number, sets
 * operation to 2 and starts the number picker for a result. On creation, configuration flags
 * decide whether a popup ad is laid over the screen and whether the ad carousel is launched. Each
 * start and each result sets Helper.appContext to this activity, and results are handed on to
 * Helper.commonOnResult. The static fields also carry the Facebook callback managers and share
 * dialog for other screens.
 */
package com.syvara.android.freetalk;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.PopupMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;

import com.syvara.android.freetalk.ads.PopupAdFragment;
import com.syvara.android.freetalk.ads.carousel.MainActivityCarousel;
import com.syvara.android.freetalk.contacts.ContactsListActivity;
import com.syvara.android.freetalk.core.AL;
import com.syvara.android.freetalk.core.AppConstants;
import com.syvara.android.freetalk.core.Helper;
import com.syvara.android.freetalk.core.AppSetting;
import com.syvara.android.freetalk.core.AppSettings;
import com.facebook.CallbackManager;
import com.facebook.share.widget.ShareDialog;

import org.dorvovik.ads.Ad;

/**
 * Home screen outside SMS-only mode: record a voice message or send an SMS. Its static fields hold
 * the state the other screens share.
 */
public class NewHomeActivity extends ActionBarActivity implements PopupMenu.OnMenuItemClickListener {

	public static boolean fbCalled = false;
	public static CallbackManager callbackShare;
	public static CallbackManager callbackInvitation;
	public static CallbackManager callbackAuthentification;
	public static ShareDialog shareDialog;
	/** Number chosen on the dial pad, in Helper.newValidate's form. */
	public static String selectedContactNumber;
	/** 1 sends by the phone's SMS, 0 by the server. */
	public static int selectedMode;
	/** What the dial pad's ok does: 1 sends the voice message, 2 opens SMSActivity (request 8811). */
	public static int operation;
	/**
	 * Cleared by AL.sendRequest together with selectedContactNumber.
	 */
	public static boolean sendRequested = false;

	/**
	 * This activity, kept statically so the click listeners and onMenuItemClick can use it as a
	 * Context. It is set in onCreate, so it refers to the most recently created home screen.
	 */
	public static Context cc;

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Set before commonOnResult runs, so code reached from it that relies on
		// Helper.appContext, such as AL's methods, gets this activity.
		Helper.appContext = this;
		Helper.commonOnResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		// Back calls Helper.exitApplication instead of the default finish.
		Helper.exitApplication(this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		cc = this;
		Helper.addActionBar(this);
		setContentView(R.layout.new_home);

		findViewById(R.id.home_voice).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(cc, VoiceMessageActivity.class));
			}
		});

		findViewById(R.id.home_sms).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cleared first, so leaving the pad without a number does not open the SMS screen.
				selectedContactNumber = null;
				operation = 2;
				startActivityForResult(new Intent(cc, ContactsListActivity.class), 8811);
			}
		});

		findViewById(R.id.earth_icon).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				Common.showPopup(cc, view);
			}
		});

		// The popup shows the first valid ad over home, under the number its close icon hides.
		Ad popupAd = AppSetting.AD_SHOW_LAST_AD.booleanValue() ? AL.getFirstAd() : null;
		// The bitmap goes through PopupAdFragment's static field before the fragment is added. The
		// fragment is tagged with VIEW_POPUP_AD's value as text, so UIHelper.hideFragment can find
		// it by that number.
		if (popupAd != null) {
			PopupAdFragment.bm = popupAd.getBitmapImage();
			getSupportFragmentManager().beginTransaction().add(android.R.id.content, new PopupAdFragment(), String.valueOf(AppConstants.VIEW_POPUP_AD)).commit();
		}
		// When the carousel flag is off, or getValidCarosel returns null for the first ads and
		// launch count, no carousel starts.
		Ad[] slides = AppSetting.AD_SHOW_CAROSSEL.booleanValue() ? Ad.getValidCarosel(SplashScreen.ADS.getFirstAds(), AppSettings.NBR_LAUNCH.intValue()) : null;
		if (slides != null) {
			// The slides are passed in SplashScreen.carosel rather than in the Intent.
			SplashScreen.carosel = slides;
			startActivity(new Intent(cc, MainActivityCarousel.class));
		}
	}

	@Override
	public boolean onMenuItemClick(MenuItem item) {
		// Uses cc rather than this; both are this activity unless another home screen was created
		// since.
		return Common.onMenuItemClick(cc, item);
	}

	@Override
	public void onStart() {
		super.onStart();
		// Each screen sets Helper.appContext on start, so it follows the screen in front.
		Helper.appContext = this;
	}
}
