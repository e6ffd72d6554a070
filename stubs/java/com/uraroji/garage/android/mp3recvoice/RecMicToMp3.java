package com.uraroji.garage.android.mp3recvoice;

import java.io.FileOutputStream;
import java.io.IOException;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.uraroji.garage.android.lame.SimpleLame;

/**
 * Replacement for the RecMicToMp3 library (outside code that can't be had): records the microphone,
 * mono 16-bit at the given rate, on its own thread and writes it through SimpleLame to the path as
 * MP3 until stop().
 */
public class RecMicToMp3 {

	private String mFilePath;
	private int mSampleRate;
	private volatile boolean mIsRecording = false;
	private Thread mThread;

	public RecMicToMp3(String filePath, int sampleRate) {
		mFilePath = filePath;
		mSampleRate = sampleRate;
	}

	public void start() {
		mIsRecording = true;
		mThread = new Thread() {
			@Override
			public void run() {
				int minBufferSize = AudioRecord.getMinBufferSize(mSampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
				AudioRecord audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, mSampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, minBufferSize * 2);
				short[] buffer = new short[minBufferSize / 2];
				byte[] mp3buffer = new byte[(int) (7200 + buffer.length * 2 * 1.25)];
				SimpleLame.init(mSampleRate, 1, mSampleRate, 32);
				try {
					FileOutputStream output = new FileOutputStream(mFilePath);
					audioRecord.startRecording();
					while (mIsRecording) {
						int readSize = audioRecord.read(buffer, 0, buffer.length);
						if (readSize > 0) {
							output.write(mp3buffer, 0, SimpleLame.encode(buffer, buffer, readSize, mp3buffer));
						}
					}
					output.write(mp3buffer, 0, SimpleLame.flush(mp3buffer));
					output.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				audioRecord.stop();
				audioRecord.release();
			}
		};
		mThread.start();
	}

	/** Returns once the MP3 is whole. */
	public void stop() {
		mIsRecording = false;
		try {
			mThread.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
}
