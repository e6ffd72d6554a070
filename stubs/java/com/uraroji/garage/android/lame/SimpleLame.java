package com.uraroji.garage.android.lame;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.sound.sampled.AudioFormat;

import de.sciss.jump3r.lowlevel.LameEncoder;

/**
 * Replacement for the LAME MP3 encoder binding (native code that can't be had): one encoder at a
 * time, handed on to jump3r's LameEncoder. Input is 16-bit PCM with outChannel channels.
 */
public class SimpleLame {

	private static LameEncoder encoder;

	public static void init(int inSamplerate, int outChannel, int outSamplerate, int outBitrate) {
		AudioFormat in = new AudioFormat(inSamplerate, 16, outChannel, true, false);
		encoder = new LameEncoder(in, outBitrate, LameEncoder.CHANNEL_MODE_AUTO, LameEncoder.QUALITY_MIDDLE, false);
		encoder.setFormat(in, new AudioFormat(outSamplerate, 16, outChannel, true, false));
	}

	/** Returns the number of MP3 bytes written to mp3buf. */
	public static int encode(short[] buffer_l, short[] buffer_r, int samples, byte[] mp3buf) {
		int channels = encoder.getSourceFormat().getChannels();
		ByteBuffer pcm = ByteBuffer.allocate(samples * channels * 2).order(ByteOrder.LITTLE_ENDIAN);
		for (int i = 0; i < samples; i++) {
			pcm.putShort(buffer_l[i]);
			if (channels == 2) {
				pcm.putShort(buffer_r[i]);
			}
		}
		return encoder.encodeBuffer(pcm.array(), 0, pcm.capacity(), mp3buf);
	}

	public static int flush(byte[] mp3buf) {
		return encoder.encodeFinish(mp3buf);
	}
}
