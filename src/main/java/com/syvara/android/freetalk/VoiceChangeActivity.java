/*
 * Plays back a voice recording in one of three variants and then lets the user choose how to send
 * it. The unchanged file at VoiceMessageActivity.outputFile goes straight to the MediaPlayer
 * through play. The two altered variants are requested from SonicTest with a factor, and they
 * reach play through finiched, the callback this activity registers in onCreate. Three flags
 * record which variant was last tapped. Each playback posts playbackEnded to reset that variant's
 * icon when the clip should be over, and stopClicked lets a tap cancel that reset. Sending works
 * through static state on NewHomeActivity, which onResume reads.
 */
package com.syvara.android.freetalk;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.PopupMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvara.android.freetalk.contacts.ContactsListActivity;
import com.syvara.android.freetalk.contacts.KeyBoardFragment;
import com.syvara.android.freetalk.core.AL;
import com.syvara.android.freetalk.core.Helper;
import com.syvara.android.freetalk.core.AppSetting;
import com.syvara.android.freetalk.core.AppSettings;

import org.dorvovik.ads.Utils;
import org.obrotec.sonic.SonicTest;

public class VoiceChangeActivity extends ActionBarActivity implements
		PopupMenu.OnMenuItemClickListener, SonicCallBack {

	ImageView audioNormal;
	ImageView audioBaby;
	ImageView audioOld;
	MediaPlayer myPlayer = new MediaPlayer();
	/**
	 * After any accepted tap exactly one of the three selection flags is true; normal starts
	 * selected, matching the icons set in onCreate.
	 */
	boolean normalClicked = true;
	boolean babyClicked = false;
	boolean oldClicked = false;
	private Handler durationHandler = new Handler();
	/**
	 * Consumed by a single run of playbackEnded, which clears it in both branches.
	 */
	boolean stopClicked = false;
	SonicTest sonic = new SonicTest();
	private Button action_send;
	private TextView textBaby, textNoraml, textOld;

	/**
	 * Static reference to the latest created instance, used as the context for the send dialog,
	 * the popup menu and Helper.backToHome.
	 */
	public static Context cc;
	
	/**
	 * Posted by play about 20 ms after the clip's duration. Unless a tap has set stopClicked
	 * meanwhile, it puts back the idle icon of whichever variant is selected. The posted run is
	 * not removed anywhere here, so the flag is its only off switch.
	 */
	private Runnable playbackEnded = new Runnable() {
		@SuppressLint("NewApi")
		public void run() {
			

			if (stopClicked) {
				stopClicked = false;
			} else {
				if(normalClicked){
					audioNormal.setBackgroundResource(R.drawable.setting2);
				}else if(babyClicked){
					audioBaby.setBackgroundResource(R.drawable.play);
				}else if(oldClicked){
					audioOld.setBackgroundResource(R.drawable.microfoon2);
				}
				stopClicked = false;
			}

		}
	};

	@Override
	public void finiched(String pathToNew) {
		play(pathToNew);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Helper.add("V6");
		// Makes this activity Helper's context before every result is passed on to the shared
		// handler.
		Helper.appContext = this;		
		Helper.commonOnResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onBackPressed() {

		// Stops playback so it does not carry on after leaving, then clears the chosen contact and
		// sets operation to 0 before going home.
		if (myPlayer != null) {
			if (myPlayer.isPlaying()) {
				myPlayer.stop();
			}
		}

		NewHomeActivity.selectedContactNumber = null;
		NewHomeActivity.operation = 0;
		Helper.backToHome(cc);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Helper.add("V1");
		// Registers this instance as SonicTest's static callback so finiched receives the paths;
		// each new instance replaces the previous one.
		SonicTest.callBack = this;
		cc = this;
		Helper.addActionBar(this);
		setContentView(R.layout.voice_change_fragment);
		audioNormal = (ImageView) findViewById(R.id.audioNormal);
		audioBaby = (ImageView) findViewById(R.id.audioBaby);
		audioOld = (ImageView) findViewById(R.id.audioOld);
		action_send = (Button) findViewById(R.id.action_send);
		KeyBoardFragment.buttonEffect(action_send, 0xE038BCED);
		// The initial icons show the normal variant selected and the other two idle; the taps
		// below restore these same drawables.
		audioNormal.setBackgroundResource(R.drawable.setting2);
		audioBaby.setBackgroundResource(R.drawable.play1);
		audioOld.setBackgroundResource(R.drawable.microfoon3);
		
		// Applying custom font
		Typeface cf = Typeface.createFromAsset(getAssets(),
				"CaviarDreams.ttf");
		action_send.setTypeface(cf); 
		// The "ARA" locale gets larger text: 33 instead of 24 on the send button, and 22 on the
		// three labels below.
		if (SplashScreen.LOCALE.equals("ARA")) {
			action_send.setTextSize(33);
		} else {
			action_send.setTextSize(24);
		}
		
		if (SplashScreen.MODE_SMS_ONLY) {			
			action_send.setText(getString(R.string.change_voice_to_sms_only));
		}

		textNoraml = (TextView) findViewById(R.id.textNormal);
		textBaby = (TextView) findViewById(R.id.textBaby);
		textOld = (TextView) findViewById(R.id.textOld);

		if (SplashScreen.LOCALE.equals("ARA")) {
			textNoraml.setTextSize(22);
			textBaby.setTextSize(22);
			textOld.setTextSize(22);	
		}
		
		audioNormal.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				Helper.add("V2");
				if (myPlayer.isPlaying()) {
					// Tells the pending playbackEnded run not to overwrite the icons set
					// below.
					stopClicked = true;
				}

				// Starts the original unless it is the one already playing. For example, with the
				// baby variant playing, babyClicked makes the test true and play resets the player
				// onto the original file. Tapping normal again while it plays takes the else
				// branch and stops it.
				if (!myPlayer.isPlaying() || babyClicked || oldClicked) {
					audioNormal.setBackgroundResource(R.drawable.play_selected);
					play(VoiceMessageActivity.outputFile);
					// AL.currentAudio names the file of the selected variant, matching the names
					// used in VoiceMessageActivity's outputFile, outputFile1 and outputFile2.
					AL.currentAudio = "audio.mp3";
				} else {
					audioNormal.setBackgroundResource(R.drawable.setting2);
					stopPlay(v);
				}
				audioBaby.setBackgroundResource(R.drawable.play1);
				audioOld.setBackgroundResource(R.drawable.microfoon3);

				normalClicked = true;
				babyClicked = false;
				oldClicked = false;
			}
		});

		audioBaby.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				// With the voice changer setting off, only a toast appears; the selection flags
				// and icons stay as they were.
				if (!AppSetting.VOICE_CHANGER.booleanValue()) {
					Utils.toastAndLog(R.string.feat_disabled);
				} else {
					Helper.add("V3");
					if (myPlayer.isPlaying()) {
						stopClicked = true;
					}

					if (!myPlayer.isPlaying() || normalClicked || oldClicked) {
						audioBaby.setBackgroundResource(R.drawable.play_selected);
						// Requests the variant from SonicTest with factor 1.7f; this activity's
						// player only takes it up when finiched is called with a path.
						sonic.play(1.7f);
						AL.currentAudio = "audio1.mp3";
					} else {
						audioBaby.setBackgroundResource(R.drawable.play);
						stopPlay(v);
					}
					audioNormal.setBackgroundResource(R.drawable.setting);
					audioOld.setBackgroundResource(R.drawable.microfoon3);
					normalClicked = false;
					babyClicked = true;
					oldClicked = false;
				}
			}
		});

		audioOld.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				if (!AppSetting.VOICE_CHANGER.booleanValue()) {
					Utils.toastAndLog(R.string.feat_disabled);
				} else {
					Helper.add("V4");
					if (myPlayer.isPlaying()) {
						stopClicked = true;
					}

					if (!myPlayer.isPlaying() || normalClicked || babyClicked) {
						audioOld.setBackgroundResource(R.drawable.play_selected);
						// Same flow as the baby variant, with factor 0.8f.
						sonic.play(0.8f);
						AL.currentAudio = "audio2.mp3";
					} else {
						audioOld.setBackgroundResource(R.drawable.microfoon2);
						stopPlay(v);
					}
					audioBaby.setBackgroundResource(R.drawable.play1);
					audioNormal.setBackgroundResource(R.drawable.setting);
					normalClicked = false;
					babyClicked = false;
					oldClicked = true;
				}
			}
		});

		action_send.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Helper.add("V5");			
				// In SMS-only mode there is no dialog: mode 1 is chosen and the contacts list
				// opens with request 5656.
				if (SplashScreen.MODE_SMS_ONLY) {
					NewHomeActivity.selectedMode = 1;

					Intent intent = new Intent(VoiceChangeActivity.this, ContactsListActivity.class);
					startActivityForResult(intent, 5656);
					overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
				} else {
					final String OPTION_2 = getString(R.string.sms_by_server);
					final String OPTION_1 = AppSetting.LABEL_SMS_FLASH.booleanValue() ? getString(R.string.send_flash)
							: getString(R.string.send_sms);

					AlertDialog.Builder builder = new AlertDialog.Builder(
							cc);
					builder.setTitle(getString(R.string.send_how))
							.setItems(
									new String[] { OPTION_1, OPTION_2 },
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {

											// The first option maps to mode 1 and the server
											// option to mode 0.
											NewHomeActivity.selectedMode = (which == 0) ? 1 : 0;

											// Choosing the server before the user check is done
											// runs that check instead of opening contacts. It runs
											// the number check when no codes are stored yet, and
											// otherwise the received-SMS check.
											if (which == 1
													&& !AppSettings.CHK_USER_DONE.booleanValue()) {
												if (!AppSettings.CHK_USER_NUMBER_CODES
														.exist()) {
													Helper.add("H50");
													AL
															.checUserNumber();
												} else {
													Helper.add("H40");
													AL
															.checkUserSMSReceived();
												}
											} else {
												// A server send with NO_CREDIT set and no extra SMS
												// left, for example SMS_EXTRA of 0, shows the
												// no-credit message; every other case opens the
												// contacts list.
												if (which == 1
														&& AppSettings.NO_CREDIT.booleanValue()
														&& AppSettings.SMS_EXTRA.intValue() <= 0) {
													Helper.showNoCreditMessage();
												} else {
													Intent intent = new Intent(VoiceChangeActivity.this, ContactsListActivity.class);
													startActivityForResult(intent, 5656);
													overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
												}
											}
										}
									});
					builder.create();
					builder.show();
				}
			}
		});

		ImageView earth_icon = (ImageView) findViewById(R.id.earth_icon);
		earth_icon.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				Common.showPopup(cc,view);
			}
		});

	}

	@Override
	public boolean onMenuItemClick(MenuItem item) {
		return Common.onMenuItemClick(cc,item);
	}

	@Override
	public void onResume() {
		super.onResume();
		// A request goes out only when a send was requested, a contact number is set and operation
		// is 1, and AL.hasCredit is cleared first. Otherwise the contact is cleared and operation
		// is set to 1, so a later resume with a chosen contact can send.
		if (NewHomeActivity.sendRequested
				&& NewHomeActivity.selectedContactNumber != null
				&& NewHomeActivity.operation == 1) {
			Helper.add("H7");
			AL.hasCredit = false;			
			AL.sendRequest(NewHomeActivity.selectedContactNumber,
					AppSettings.$USR_MOBILE.stringValue(),
					NewHomeActivity.selectedMode);
		} else {
			NewHomeActivity.selectedContactNumber = null;
			NewHomeActivity.operation = 1;
		}

	}

	@Override
	public void onStart() {
		super.onStart();
		Helper.appContext = this;
		Utils.debug("Context : VoiceChangeActivity");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The player is released here and cannot be used afterwards.
		myPlayer.release();
	}

	public void play(String path) {
		try {
			// reset puts the player back to idle whatever it was doing, which setDataSource needs;
			// it also ends any clip still playing.
			myPlayer.reset();
			myPlayer.setDataSource(path);
			myPlayer.prepare();
			myPlayer.start();
			// For a 3000 ms clip the icon reset runs 3020 ms after start; if any step above
			// throws, the trace is printed and nothing is posted.
			durationHandler.postDelayed(playbackEnded, myPlayer.getDuration() + 20);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void stopPlay(View view) {
		try {
			// Only stops the player; the playbackEnded already posted still runs, which is why
			// each caller sets stopClicked first.
			if (myPlayer != null) {
				myPlayer.stop();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

}
