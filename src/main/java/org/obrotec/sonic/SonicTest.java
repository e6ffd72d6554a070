/*
 * Renders a pitch-shifted copy of a recorded MP3 on a background thread: Mpg123Decoder decodes it,
 * Sonic shifts the samples, and SimpleLame encodes them into one of two output files chosen by
 * pitch. The static flags babyDone and oldDone remember finished renders, so a repeat call reports
 * the existing file through callBack without re-rendering. Calling play while the worker is still
 * running requests a stop instead of starting a second render. callBack must be set before play
 * runs.
 */
package org.obrotec.sonic;

import com.syvara.android.freetalk.SonicCallBack;
import com.syvara.android.freetalk.VoiceMessageActivity;
import com.badlogic.gdx.audio.io.Mpg123Decoder;
import com.badlogic.gdx.files.FileHandle;
import com.uraroji.garage.android.lame.SimpleLame;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class SonicTest {
	String file = null;

	/**
	 * Copies the whole array, so trailing bytes beyond the valid count become samples too; for
	 * example 2048 bytes give 1024 shorts, and an odd final byte is dropped.
	 */
	static short[] bytesToShort(byte[] bytes) {
		short[] shorts = new short[bytes.length / 2];
		// interpret the bytes as little-endian 16-bit samples.
		ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
				.get(shorts);
		return shorts;
	}

	Thread thread;
	public static SonicCallBack callBack;
	public static boolean babyDone = false;
	public static boolean oldDone = false;

	/** Pitch-shifts the recorded voice message with Sonic and encodes the result to MP3 */
	public void play(final float pitch) {
		file = VoiceMessageActivity.outputFile2;
		// A pitch above 1 writes outputFile1, which is tracked by babyDone; a pitch of exactly 1
		// or below writes outputFile2, which is tracked by oldDone.
		if(pitch>1) file = VoiceMessageActivity.outputFile1;
		
		if(file.equals(VoiceMessageActivity.outputFile1) && babyDone == true) {
			callBack.finiched(file);
			System.out.println("======> BAYBY DONE ....");
		} else if(file.equals(VoiceMessageActivity.outputFile2) && oldDone == true) {
			callBack.finiched(file);
			System.out.println("======> OLD DONE ....");
		} else if (thread == null || !thread.isAlive()) {
			// The worker keeps its own output, as a later call may change file while it renders.
			final String output = file;
			thread = new Thread(new Runnable() {

				@Override
				public void run() {

					float speed = Float.parseFloat("1.0");
					float rate = Float.parseFloat("1.0");
					float volume = Float.parseFloat("1.0");
					// source recording
					FileHandle myfile = new FileHandle(VoiceMessageActivity.outputFile);
					if (!myfile.exists()) {
						return;
					}

					Mpg123Decoder mpg123 = new Mpg123Decoder(myfile);
					int nChannels = mpg123.getChannels();
					int sampleRate = mpg123.getRate();
					float mySampleRate = mpg123.getLength();

					Sonic sonic = new Sonic(sampleRate, nChannels);
					byte[] buffer = new byte[4096];
					byte[] receiveBuffer = new byte[2048];

					// Sizes the MP3 buffer from the decoder length; for example a length of 10000
					// gives 2*1.25*10000+7200 = 32200 bytes.
					int bufferSize = (int) (2 * 1.25 * mySampleRate) + 7200;
					byte[] mp3buf = new byte[bufferSize];
					SimpleLame.init(8000, 1, 8000, 32);
					FileOutputStream fos = null;
					try {
						fos = new FileOutputStream(new File(output));
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					}

					if (myfile.exists() && fos != null) {

						sonic.setSpeed(speed);
						sonic.setPitch(pitch);
						sonic.setRate(rate);
						sonic.setVolume(volume);

						/* Read decoded samples and stream them through Sonic into the MP3 encoder. */
						for (;;) {
							int nRead = mpg123.readSamples(buffer, 0, buffer.length);
							if (nRead > 0) {
								sonic.putBytes(buffer, nRead);
							} else {
								// Once the decoder yields nothing, flush pushes Sonic's remaining
								// buffered samples out for this final pass, and the loop then
								// ends.
								sonic.flush();
							}
							int nWritten = sonic.availableBytes();

							if (nWritten > 0) {
								if (receiveBuffer.length < nWritten) {
									// Grows the buffer to twice the needed size; for example 3000
									// available bytes allocate 6000.
									receiveBuffer = new byte[nWritten * 2];
								}

								sonic.receiveBytes(receiveBuffer, nWritten);

								short[] samples = bytesToShort(receiveBuffer);
								// Only the first nWritten/2 samples are encoded, so stale data
								// past them in the reused buffer is ignored.
								int n = SimpleLame.encode(samples, samples, nWritten / 2, mp3buf);

								try {
									fos.write(mp3buf, 0, n);
								} catch (IOException e) {
									e.printStackTrace();
								}
							}

							// Kill is checked only after the current chunk is written, so a stop
							// takes effect between chunks.
							if (nRead > 0 && !kill) {
								// Read more data.
								continue;
							} else {
								break;
							}
						}

						mpg123.dispose();
						// A render stopped by kill is cut short: it is neither flagged done nor
						// reported.
						boolean killed = kill;
						kill = false;

						// Clearing the thread lets the next play call start a new render.
						thread = null;

						// Drains the frames the encoder still holds so they are appended before
						// the file is closed.
						int flushResult = SimpleLame.flush(mp3buf);
						if (flushResult < 0)
							System.out.println("Erreur flushResult");

						if (flushResult != 0) {
							try {
								fos.write(mp3buf, 0, flushResult);
							} catch (IOException e) {
								e.printStackTrace();
							}
						}

						try {
							fos.close();
						} catch (IOException e) {
							e.printStackTrace();
						}

						if (killed) {
							return;
						}
						if (output.equals(VoiceMessageActivity.outputFile1)) {
							babyDone = true;
						} else {
							oldDone = true;
						}
						callBack.finiched(output);

					}
				}

			});
			thread.start();
		} else {
			// The render is stopped rather than restarted; a later call can begin a fresh one.
			kill = true;
		}

	}

	/**
	 * Volatile so the worker sees a stop request set from the calling thread.
	 */
	volatile boolean kill = false;
}
