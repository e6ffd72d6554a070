/*
 * Drives the app's ad features from launch under Robolectric. The backend serves ad JSON and PNG
 * images; AppRun launches the app; the assertions read the ads persisted in AppSettings.ADS and
 * the image files in the app folder. The tests share static state (Backend.ads, Backend.images,
 * SplashScreen.ADS). So a test sets Backend.ads before the launch that syncs, and clears it before
 * the launches that must rely on the stored copy.
 */
package com.syvara.android.freetalk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.gson.Gson;
import com.syvara.android.freetalk.ads.FirstAdFragment;
import com.syvara.android.freetalk.ads.carousel.MainActivityCarousel;
import com.syvara.android.freetalk.core.AL;
import com.syvara.android.freetalk.core.AppSettings;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;

import javax.imageio.ImageIO;

import org.dorvovik.ads.Ad;
import org.dorvovik.ads.AdsBean;
import org.dorvovik.ads.Utils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {

	/**
	 * URL of the first ad image on the local backend; the carousel test derives ad2 to ad6 from it
	 * by replacing "ad1".
	 */
	static final String IMG = "http://localhost:" + AppRun.PORT + "/img/ad1.png";

	/** How many first ads AppSettings.ADS keeps with that image, and their show count. */
	static int[] stored(String image) {
		// found[0] counts the matching ads and found[1] sums their show counts, so a result of {0,
		// 0} means no stored ad uses that image.
		int[] found = { 0, 0 };
		// Parses the stored JSON on every call, so each check sees the latest saved state.
		for (Ad ad : new Gson().fromJson(AppSettings.ADS.stringValue(), AdsBean.class).getFirstAds()) {
			if (ad.getImage().equals(image)) {
				found[0]++;
				found[1] += ad.getShowTimes();
			}
		}
		return found;
	}

	static byte[] png(int width, int height) throws Exception {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// A blank RGB image: the tests tell the ads apart only by width, height and byte length.
		ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", png);
		return png.toByteArray();
	}

	@Test
	public void syncedAdsShowOnAllowedLaunchAndExpireOnExit() throws Exception {
		byte[] png = png(4, 3);
		Backend.images.put("ad1.png", png);
		// maxShowTimes 1 lets the downloaded ad show once. The "__play" image starts with "__", so
		// ContentLoader skips downloading it.
		Backend.ads = "{globalFrequence:2,firstAds:[{image:'" + IMG + "',maxShowTimes:1},{image:'__play',maxShowTimes:9}]}";
		SplashScreen.ADS = null;
		// The first launch only syncs the ads, so it lands on the voice screen with no ad shown.
		assertEquals(VoiceMessageActivity.class, AppRun.launch("Morocco").getClass());
		// Polls until the background sync has stored ads that name the image.
		AppRun.waitUntil(() -> AppSettings.ADS.exist() && AppSettings.ADS.stringValue().contains("ad1.png"));
		File image = new File(Utils.getAppFolder(), "ad1.png");
		// Equal lengths show the whole PNG was copied into the app folder.
		assertEquals(png.length, image.length());
		assertArrayEquals(new int[] { 1, 0 }, stored(IMG));
		assertArrayEquals(new int[] { 1, 0 }, stored("__play"));
		// Cleared before the next launch, which must rely on the stored ads.
		Backend.ads = null;

		// Launch 2: two launches since the last ad (none), so the first valid ad shows.
		Activity ad = AppRun.launch("Morocco");
		// Two launches since the last ad satisfy globalFrequence 2, so this launch lands on the ad
		// screen itself.
		assertEquals(FirstAdFragment.class, ad.getClass());
		Bitmap shown = ((BitmapDrawable) ((ImageView) ad.findViewById(R.id.ads_imageview)).getDrawable()).getBitmap();
		assertEquals(4, shown.getWidth());
		assertEquals(3, shown.getHeight());
		// Showing the ad raised its stored count to 1, which reaches its maxShowTimes.
		assertArrayEquals(new int[] { 1, 1 }, stored(IMG));
		ad.findViewById(R.id.btn_gohome).performClick();
		assertEquals(NewHomeActivity.class.getName(), shadowOf(ad).getNextStartedActivity().getComponent().getClassName());
		ad.onBackPressed();
		AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(exit.isShowing());
		exit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs the work posted by the confirm button, so the exit cleanup is done before the
		// checks.
		shadowOf(Looper.getMainLooper()).idle();
		// The used-up ad's image is deleted and the ad is dropped from the stored list.
		assertFalse(image.exists());
		assertArrayEquals(new int[] { 0, 0 }, stored(IMG));

		// Launch 3: one launch since the ad, globalFrequence 2 refuses.
		assertEquals(VoiceMessageActivity.class, AppRun.launch("Morocco").getClass());
	}

	@Test
	public void timeIntervalCountsHoursSinceLastAd() {
		AppRun.configure("AD_SHOW_FIRST_AD", "true");
		// timeInterval 2 needs two hours since LAST_TIME: 3600000 ms (one hour) ago refuses, and
		// 7200000 ms (two hours) ago allows.
		SplashScreen.ADS = new Gson().fromJson("{timeInterval:2}", AdsBean.class);
		AppSettings.LAST_TIME.store(System.currentTimeMillis() - 3600000L);
		assertFalse(AL.showAds());
		AppSettings.LAST_TIME.store(System.currentTimeMillis() - 7200000L);
		assertTrue(AL.showAds());
	}

	static View page(MainActivityCarousel carousel, int i) {
		// FragmentPagerAdapter tags each page "android:switcher:<pager id>:<position>". The lookup
		// finds only pages the pager has already created.
		return carousel.getSupportFragmentManager().findFragmentByTag("android:switcher:" + MainActivityCarousel.pager.getId() + ":" + i).getView();
	}

	static int width(View view) {
		// A slide shows its ad as the root view's background, so the bitmap width tells which ad
		// it is.
		return ((BitmapDrawable) view.getBackground()).getBitmap().getWidth();
	}

	/** Five slides, 4, 6, 7, 8 and 9 pixels wide, the first with no launch limit nor frequency. */
	@Test
	public void homeShowsPopupAndCarouselOfSyncedAds() throws Exception {
		String ads = "";
		for (int i = 2; i <= 6; i++) {
			// ad2 is 4x3; ad3 to ad6 are 6 to 9 pixels wide and 5 high. So every slide has a
			// distinct width: i = 3 gives 6, i = 6 gives 9.
			Backend.images.put("ad" + i + ".png", png(i == 2 ? 4 : i + 3, i == 2 ? 3 : 5));
			ads += ",{image:'" + IMG.replace("ad1", "ad" + i) + "'}";
		}
		// substring(1) drops the leading comma added before the first ad.
		Backend.ads = "{firstAds:[" + ads.substring(1) + "]}";
		SplashScreen.ADS = null;
		// The first-ad screen is off and the carousel and last ad are on, so home shows the popup
		// and then the carousel.
		AppRun.configure("MODE_SMS_ONLY", "false", "AD_SHOW_FIRST_AD", "false", "AD_SHOW_CAROSSEL", "true", "AD_SHOW_LAST_AD", "true");
		AppRun.launch("Morocco");
		AppRun.waitUntil(() -> AppSettings.ADS.exist() && AppSettings.ADS.stringValue().contains("ad6.png"));
		Backend.ads = null;

		NewHomeActivity home = (NewHomeActivity) AppRun.launch("Morocco");
		// The popup is the fragment tagged "2". It shows the first ad, which is 4 pixels wide.
		Fragment popup = home.getSupportFragmentManager().findFragmentByTag("2");
		ImageView shown = (ImageView) popup.getView().findViewById(R.id.ads_imageview);
		assertEquals(4, ((BitmapDrawable) shown.getDrawable()).getBitmap().getWidth());
		popup.getView().findViewById(R.id.closepopup).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(popup.isHidden());

		// Home starts the carousel itself, so next picks it up from home's started Intents.
		MainActivityCarousel carousel = (MainActivityCarousel) AppRun.next(home);
		assertEquals(4, width(page(carousel, 0).findViewById(R.id.root)));
		for (int i = 1; i <= 4; i++) {
			page(carousel, i - 1).findViewById(R.id.next_slide).performClick();
			assertEquals(i, MainActivityCarousel.pager.getCurrentItem());
			// Page i shows ad i + 2, which is i + 5 wide: page 1 is 6 wide, page 4 is 9.
			assertEquals(i + 5, width(page(carousel, i).findViewById(R.id.root)));
		}
		Button last = (Button) page(carousel, 4).findViewById(R.id.next_slide);
		assertEquals(carousel.getString(R.string.start), last.getText().toString());
		last.performClick();
		assertTrue(carousel.isFinishing());

		// With both switched off, home creates no popup fragment and starts nothing.
		AppRun.configure("AD_SHOW_CAROSSEL", "false", "AD_SHOW_LAST_AD", "false");
		home = (NewHomeActivity) AppRun.launch("Morocco");
		assertNull(home.getSupportFragmentManager().findFragmentByTag("2"));
		assertNull(shadowOf(home).getNextStartedActivity());
	}

	/**
	 * A minimal concrete subclass, with no provider and an empty success callback, so only the
	 * failure handling is exercised.
	 */
	public static class Video extends YouTubeFailureRecoveryActivity {
		@Override
		protected YouTubePlayer.Provider getYouTubePlayerProvider() {
			return null;
		}

		@Override
		public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer player, boolean wasRestored) {
		}
	}

	@Test
	public void youTubeFailureShowsDialogWhenRecoverableElseToast() {
		Video video = Robolectric.buildActivity(Video.class).setup().get();
		// SERVICE_MISSING is user-recoverable, so a recovery dialog shows; INTERNAL_ERROR is not,
		// so the text toast shows instead.
		video.onInitializationFailure(null, YouTubeInitializationResult.SERVICE_MISSING);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		video.onInitializationFailure(null, YouTubeInitializationResult.INTERNAL_ERROR);
		assertEquals("Impossible de lire la video", ShadowToast.getTextOfLatestToast());
	}
}
