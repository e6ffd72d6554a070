/*
 * Records from a simulated microphone and checks the voice change screen end to end. setUp feeds a
 * 440 Hz sine at 8000 samples a second and points the three output files at this run's folder.
 * record() goes from the launch through a timed recording to VoiceChangeActivity, and measure()
 * decodes an MP3 to get its length and pitch. The baby and old voices are judged by their pitch
 * ratio to the plain recording. worker() reaches SonicTest's private thread by reflection so that
 * a test can wait for a rendering to end.
 */
package com.syvara.android.freetalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioRecord;
import android.os.Looper;

import com.badlogic.gdx.audio.io.Mpg123Decoder;
import com.badlogic.gdx.files.FileHandle;
import com.syvara.android.freetalk.core.AL;
import com.syvara.android.freetalk.core.AppSetting;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.apache.security.Security;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.obrotec.sonic.SonicTest;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class VoiceTest {

	static final double TONE = 440;
	static AudioRecord mic;

	/** The microphone hears a 440 Hz tone, handed out at the pace of a real one (8000 samples a second). */
	@Before
	public void setUp() {
		// The provider is called for each AudioRecord the app creates. The latest one is kept in
		// mic so that a test can check its state after the screen is gone.
		ShadowAudioRecord.setSourceProvider(new ShadowAudioRecord.AudioRecordSourceProvider() {
			public ShadowAudioRecord.AudioRecordSource get(AudioRecord record) {
				mic = record;
				return new ShadowAudioRecord.AudioRecordSource() {
					// n counts the samples handed out so far. t0 is the moment this source was
					// made, which the pacing measures from.
					long n = 0, t0 = System.currentTimeMillis();

					public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
						for (int i = 0; i < size; i++, n++) {
							// Sample n is 8000·sin(2π·440·n/8000), which stays inside short range
							// and makes 440 cycles in every 8000 samples.
							data[offset + i] = (short) (8000 * Math.sin(2 * Math.PI * TONE * n / 8000));
						}
						try {
							// Sleeps until wall time reaches t0 plus n/8 milliseconds, because 8
							// samples make one millisecond. A 2-second recording thus yields about
							// 16000 samples. When reads fall behind, max keeps the sleep at 0.
							Thread.sleep(Math.max(0, t0 + n / 8 - System.currentTimeMillis()));
						} catch (InterruptedException e) {
						}
						return size;
					}
				};
			}
		});
		// a launch is a new process: the recording paths start from this run's files folder
		String dir = RuntimeEnvironment.getApplication().getExternalFilesDir("mounted").getAbsolutePath();
		VoiceMessageActivity.outputFile = dir + "/audio.mp3";
		VoiceMessageActivity.outputFile1 = dir + "/audio1.mp3";
		VoiceMessageActivity.outputFile2 = dir + "/audio2.mp3";
		for (String path : new String[] { VoiceMessageActivity.outputFile, VoiceMessageActivity.outputFile1, VoiceMessageActivity.outputFile2 }) {
			// ShadowMediaPlayer plays only data sources it has info for, so each path gets a
			// length of 2000 ms and a preparation delay of 0.
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(2000, 0));
		}
	}

	/** Decodes an MP3 and returns { seconds, tone in Hz by upward zero crossings }. */
	static double[] measure(String path) {
		Mpg123Decoder mp3 = new Mpg123Decoder(new FileHandle(path));
		assertEquals(8000, mp3.getRate());
		assertEquals(1, mp3.getChannels());
		// getLength is in seconds. 16000 bytes a second is 8000 16-bit mono samples, so the buffer
		// holds the whole decode.
		byte[] pcm = new byte[(int) (mp3.getLength() * 16000)];
		int got = 0;
		// readSamples may return fewer bytes than asked, so the loop keeps filling from got until
		// a call returns 0 or less.
		for (int n; (n = mp3.readSamples(pcm, got, pcm.length - got)) > 0; got += n) {
		}
		int crossings = 0;
		short last = 0;
		// the middle second, clear of the edges
		int from = got / 2 - 8000, to = got / 2 + 8000;
		// 8000 bytes on each side of the middle are 8000 samples, one second, so the crossing
		// count is the tone in Hz. With 32000 bytes decoded, the loop reads bytes 8000 to 24000.
		for (int i = from; i < to; i += 2) {
			// Little-endian 16-bit: the low byte is masked to stay unsigned, and the high byte
			// keeps its sign.
			short s = (short) ((pcm[i] & 0xff) | (pcm[i + 1] << 8));
			// Only a rise from negative to zero or above counts, which happens once per cycle.
			if (last < 0 && s >= 0) {
				crossings++;
			}
			last = s;
		}
		return new double[] { mp3.getLength(), crossings };
	}

	private void assertPlaying(VoiceChangeActivity change, String path) {
		assertEquals(DataSource.toDataSource(path), shadowOf(change.myPlayer).getDataSource());
		assertTrue(change.myPlayer.isPlaying());
	}

	/**
	 * Clicks a voice button and waits until AL.currentAudio names the file and the player is
	 * playing its path. The file is measured only after that.
	 */
	private double[] render(VoiceChangeActivity change, int button, final String path, final String audio) throws Exception {
		change.findViewById(button).performClick();
		AppRun.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				// the converted file is played from Sonic's thread: wait for its start too
				return audio.equals(AL.currentAudio) && DataSource.toDataSource(path).equals(shadowOf(change.myPlayer).getDataSource()) && change.myPlayer.isPlaying();
			}
		});
		assertPlaying(change, path);
		return measure(path);
	}

	/** From the app's start, records for that long and stops: the voice change screen. */
	static VoiceChangeActivity record(long millis) throws Exception {
		// The launch must land on VoiceMessageActivity. millis of wall time pace the microphone,
		// and AppRun.next returns the screen that the stop opened.
		VoiceMessageActivity voice = (VoiceMessageActivity) AppRun.launch("Morocco");
		voice.findViewById(R.id.audioStart).performClick();
		Thread.sleep(millis);
		voice.findViewById(R.id.audioStop).performClick();
		return (VoiceChangeActivity) AppRun.next(voice);
	}

	@Test
	public void recordsAndChangesTheVoice() throws Exception {
		VoiceChangeActivity change = record(2000);
		double[] normal = measure(VoiceMessageActivity.outputFile);
		// Two seconds are recorded, give or take 0.4 s, and the plain file keeps the 440 Hz tone
		// within 10 Hz.
		assertEquals(2.0, normal[0], 0.4);
		assertEquals(TONE, normal[1], 10);

		change.findViewById(R.id.audioNormal).performClick();
		assertPlaying(change, VoiceMessageActivity.outputFile);
		assertEquals("audio.mp3", AL.currentAudio);

		double[] baby = render(change, R.id.audioBaby, VoiceMessageActivity.outputFile1, "audio1.mp3");
		// Baby must raise the pitch about 1.7 times, to about 748 Hz, and old must lower it to
		// 0.8, about 352 Hz, each ratio within 0.05. Both keep the length within half a second.
		assertEquals(1.7, baby[1] / normal[1], 0.05);
		assertEquals(normal[0], baby[0], 0.5);
		double[] old = render(change, R.id.audioOld, VoiceMessageActivity.outputFile2, "audio2.mp3");
		assertEquals(0.8, old[1] / normal[1], 0.05);
		assertEquals(normal[0], old[0], 0.5);
	}

	/** The Sonic worker that the last click started. */
	static Thread worker(VoiceChangeActivity change) throws Exception {
		Field thread = SonicTest.class.getDeclaredField("thread");
		thread.setAccessible(true);
		return (Thread) thread.get(change.sonic);
	}

	@Test
	public void aClickWhileRenderingCancelsItAndAFailedRenderingLetsTheNextStart() throws Exception {
		VoiceChangeActivity change = record(1000);
		List<Throwable> crashes = new ArrayList<Throwable>();
		// Crashes on any thread are collected instead of ending the run. The list must stay empty
		// through the cancel and both failed renderings.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));

		change.findViewById(R.id.audioBaby).performClick();
		Thread baby = worker(change);
		// The second click comes while baby is still rendering. Joining baby's thread then shows
		// that it ended without setting babyDone and left nothing playing.
		change.findViewById(R.id.audioOld).performClick();
		baby.join();
		assertFalse("a cut render is not kept", SonicTest.babyDone);
		assertFalse(change.myPlayer.isPlaying());

		// the recording gone, then no folder for the rendering
		File recording = new File(VoiceMessageActivity.outputFile), moved = new File(recording + ".moved");
		// With the recording moved away, the old render has no input. The file is put back before
		// the next case.
		recording.renameTo(moved);
		change.findViewById(R.id.audioOld).performClick();
		worker(change).join();
		moved.renameTo(recording);
		String old = VoiceMessageActivity.outputFile2;
		// Pointing outputFile2 into a folder that does not exist makes the render fail on writing.
		// The path is restored before the final render.
		VoiceMessageActivity.outputFile2 = old.replace("audio2.mp3", "none/audio2.mp3");
		change.findViewById(R.id.audioOld).performClick();
		worker(change).join();
		VoiceMessageActivity.outputFile2 = old;
		Thread.setDefaultUncaughtExceptionHandler(null);
		assertEquals(new ArrayList<Throwable>(), crashes);
		// This render must still succeed, which shows that neither failure blocks the next start.
		render(change, R.id.audioOld, old, "audio2.mp3");
	}

	@Test
	public void backWhileRecordingEndsTheRecordingWithTheScreen() throws Exception {
		AppRun.launch("Morocco");
		// This VoiceMessageActivity is built directly so that its lifecycle can be driven by hand
		// through pause, stop and destroy.
		ActivityController<VoiceMessageActivity> voice = Robolectric.buildActivity(VoiceMessageActivity.class).setup();
		voice.get().findViewById(R.id.audioStart).performClick();
		Thread.sleep(500);
		voice.get().onBackPressed();
		HomeTest.confirmExit(voice.get());
		voice.pause().stop().destroy();
		// Destroying the screen must stop the microphone. Idling through RECORDING_MAX seconds
		// then checks that the timed stop opens no next screen.
		assertEquals(AudioRecord.RECORDSTATE_STOPPED, mic.getRecordingState());
		shadowOf(Looper.getMainLooper()).idleFor(AppSetting.RECORDING_MAX.intValue(), TimeUnit.SECONDS);
		assertNull(shadowOf(voice.get()).peekNextStartedActivity());
	}

	@Test
	public void stopsByItselfAtRecordingMaxAndVoiceChangerOffOnlyToasts() throws Exception {
		VoiceMessageActivity voice = (VoiceMessageActivity) AppRun.launch("Morocco");
		// Storing false under P.VOICE_CHANGER after the launch is expected to switch the voice
		// change off.
		Security.storePlainString("P.VOICE_CHANGER", "false");
		voice.findViewById(R.id.audioStart).performClick();
		Thread.sleep(500);
		// With RECORDING_MAX at 30, 29 idled seconds must open nothing, and the 30th second brings
		// the automatic stop that opens the voice change screen.
		shadowOf(Looper.getMainLooper()).idleFor(AppSetting.RECORDING_MAX.intValue() - 1, TimeUnit.SECONDS);
		assertNull(shadowOf(voice).peekNextStartedActivity());
		shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
		VoiceChangeActivity change = (VoiceChangeActivity) AppRun.next(voice);

		// With the changer off a click only toasts: no render runs, the current audio stays the
		// plain recording, and no audio1.mp3 is written.
		change.findViewById(R.id.audioBaby).performClick();
		assertEquals(change.getString(R.string.feat_disabled), ShadowToast.getTextOfLatestToast());
		assertEquals("audio.mp3", AL.currentAudio);
		assertFalse(SonicTest.babyDone);
		assertFalse(new File(VoiceMessageActivity.outputFile1).exists());
	}
}
