/*
 * Records a voice message from the microphone to an mp3 file and passes it on to
 * VoiceChangeActivity. The start button swaps to the stop button, beeps, and starts the recorder
 * and a chronometer. It also schedules stopRecording after the maximum recording time. Either the
 * stop button or that timer stops with a second beep and opens VoiceChangeActivity with request
 * 6000. The static output paths are shared with VoiceChangeActivity, which plays outputFile. On
 * create, a stored Facebook access token is also kept current when one exists and the 48-hour
 * check passes.
 */
package com.syvara.android.freetalk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.PopupMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Chronometer;
import android.widget.ImageView;

import com.syvara.android.freetalk.core.AL;
import com.syvara.android.freetalk.core.Helper;
import com.syvara.android.freetalk.core.AppSetting;
import com.syvara.android.freetalk.core.AppSettings;
import com.syvara.android.freetalk.tools.DataHandler;
import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.uraroji.garage.android.mp3recvoice.RecMicToMp3;

import org.dorvovik.ads.Utils;
import org.obrotec.sonic.SonicTest;

public class VoiceMessageActivity extends ActionBarActivity implements PopupMenu.OnMenuItemClickListener {
	
	/**
	 * All three paths sit in the app folder; onCreate rebuilds outputFile from the same
	 * expression.
	 */
	public static String	outputFile		= Utils.getAppFolder() + "/audio.mp3";
	public static String	outputFile1		= Utils.getAppFolder() + "/audio1.mp3";
	public static String	outputFile2		= Utils.getAppFolder() + "/audio2.mp3";
	

	ImageView				audioStart;
	ImageView				audioStop;

	/**
	 * The recorder takes the outputFile string held when the activity is created, so later
	 * reassignments of the field do not change where it writes.
	 */
	private RecMicToMp3		mRecMicToMp3	= new RecMicToMp3(outputFile, 8000);
	private Chronometer		chronometer;
	/**
	 * Created on the main thread; it carries both the automatic stop and the delayed release of
	 * each beep generator.
	 */
	Handler					durationHandler	= new Handler();
	AccessToken				accessToken;
	private AccessTokenTracker	accessTokenTracker;

	public static Context cc;

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Helper.appContext = this;
		Helper.commonOnResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onBackPressed() {
		NewHomeActivity.selectedContactNumber = null;
		NewHomeActivity.operation = 0;
		
		// In SMS-only mode, back syncs data and exits the app instead of returning home.
		if(SplashScreen.MODE_SMS_ONLY){
			DataHandler.synchroniseData();
			Helper.exitApplication(this);
		}else{
			Helper.backToHome(cc);
		}
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Helper.add("M1");
		cc = this;
		Helper.addActionBar(this);
		setContentView(R.layout.voice_message_fragment);
		AL.currentAudio = "audio.mp3";
		outputFile = Utils.getAppFolder() + "/audio.mp3";
		audioStart = (ImageView) findViewById(R.id.audioStart);
		audioStop = (ImageView) findViewById(R.id.audioStop);
		chronometer = (Chronometer) findViewById(R.id.chronometerAudio);

		audioStart.setVisibility(View.VISIBLE);
		audioStop.setVisibility(View.GONE);

		audioStart.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(final View v) {
				Helper.add("M2");
				// The buttons swap before start runs; start swaps them back if the recorder fails.
				audioStart.setVisibility(View.GONE);
				audioStop.setVisibility(View.VISIBLE);
				start(v);
			}
		});

		audioStop.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Helper.add("M3");
				// Cancels the pending automatic stop so it cannot stop again and open a second
				// VoiceChangeActivity.
				durationHandler.removeCallbacks(stopRecording);
				audioStart.setVisibility(View.VISIBLE);
				audioStop.setVisibility(View.GONE);
				stop();				
				
				Intent intent = new Intent(getApplicationContext(), VoiceChangeActivity.class);
				intent.putExtra("outputFile", outputFile);
				startActivityForResult(intent, 6000);						
				overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
				
			}
		});

		trackAccessTocken();
		
		ImageView earth_icon = (ImageView)findViewById(R.id.earth_icon);
		earth_icon.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				Common.showPopup(cc,view);
			}
		});
	}

	public void onResume() {
		super.onResume();
		// Resets the chronometer base to now so it reads zero; it only starts counting in start.
		chronometer.setBase(SystemClock.elapsedRealtime());
	}

	@Override
	public void onStart() {
		super.onStart();
		Helper.appContext = this;
		chronometer.setBase(SystemClock.elapsedRealtime());
		
		Utils.debug("Context : VoiceMessageActivity");
	}

	private void runBip(int oper) {
		// Each beep creates a new ToneGenerator on the alarm stream at volume 100, plays the
		// tone for 200 ms and releases the generator once the tone is over.
		final ToneGenerator toneGen = new ToneGenerator(AudioManager.STREAM_ALARM, 100);
		toneGen.startTone(oper, 200);		
		// The release comes 300 ms after a 200 ms tone, leaving 100 ms to spare.
		durationHandler.postDelayed(new Runnable() {
			public void run() {
				toneGen.release();
			}
		}, 300);
	}
	
	/**
	 * Runs when RECORDING_MAX seconds pass without a stop tap, and does the same as the stop
	 * button.
	 */
	Runnable stopRecording = new Runnable() {
		@SuppressLint("NewApi")
		public void run() {
			Helper.add("M4");
			audioStart.setVisibility(View.VISIBLE);
			audioStop.setVisibility(View.GONE);

			stop();

			Intent intent = new Intent(getApplicationContext(), VoiceChangeActivity.class);
			intent.putExtra("outputFile", outputFile);
			startActivityForResult(intent, 6000);						
			overridePendingTransition(R.anim.fade_in, R.anim.fade_out);			
 			
		}
	};

	public void start(final View view) {
		
		// Clears SonicTest's two static done flags before each new recording.
		SonicTest.babyDone = false;
		SonicTest.oldDone = false;
		

		// If the recorder fails to start, the error is printed, the start button comes back and
		// no automatic stop is scheduled.
		try {						
			runBip(ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD);
			mRecMicToMp3.start();
			chronometer.setBase(SystemClock.elapsedRealtime());
			chronometer.start();
		} catch (IllegalStateException e) {
			e.printStackTrace();
			audioStart.setVisibility(View.VISIBLE);
			audioStop.setVisibility(View.GONE);
			return;
		}
		
		// RECORDING_MAX is in seconds: a value of 60 gives a 60000 ms timer.
		int duration = AppSetting.RECORDING_MAX.intValue() * 1000;
		durationHandler.postDelayed(stopRecording, duration);
	}

	public void stop() {

		try {
			// Beeps first; any runtime failure from the chronometer or recorder is printed, and
			// the caller still goes on.
			runBip(ToneGenerator.TONE_CDMA_ALERT_NETWORK_LITE);
			chronometer.stop();
			mRecMicToMp3.stop();

		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (RuntimeException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public boolean onMenuItemClick(MenuItem item) {
		return Common.onMenuItemClick(cc,item);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// A recording still running ends with the screen, and its automatic stop with it.
		durationHandler.removeCallbacks(stopRecording);
		// The stop button is visible only between a successful start and its stop, so here it
		// serves as the recording flag.
		if (audioStop.getVisibility() == View.VISIBLE) {
			stop();
		}
		if(accessTokenTracker != null) {
			try {
				accessTokenTracker.stopTracking();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private void trackAccessTocken() {
		// Runs only when a token is already stored and SplashScreen.apresXHeures(48) returns true.
		// The tracker stores each new non-null token, and the current token is stored right away;
		// any exception is printed.
		if(AppSettings.FB_ACCESS_TOKEN.exist() && SplashScreen.apresXHeures(48)) {
			try {
				Helper.add("HC");
				accessTokenTracker = new AccessTokenTracker() {
					@Override
					protected void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken) {
						accessToken = currentAccessToken;
						if(accessToken != null) {
							AppSettings.FB_ACCESS_TOKEN.store(accessToken.getToken());
						}
					}
				};
				accessToken = AccessToken.getCurrentAccessToken();
				if(accessToken != null) {
					AppSettings.FB_ACCESS_TOKEN.store(accessToken.getToken());
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
