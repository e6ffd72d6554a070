package com.badlogic.gdx.audio.io;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.Decoder;
import javazoom.jl.decoder.Header;
import javazoom.jl.decoder.SampleBuffer;

import com.badlogic.gdx.files.FileHandle;

/**
 * Replacement for libGDX's mpg123 MP3 decoder (native code that can't be had), handed on to
 * JLayer: the whole file is decoded when opened and then read out as 16-bit little-endian PCM.
 */
public class Mpg123Decoder {

	private final Decoder decoder = new Decoder();
	private byte[] pcm;
	private int position = 0;

	public Mpg123Decoder(FileHandle file) {
		// Unlike libGDX, which decodes as it reads, this stub decodes the whole file here, so a
		// bad file fails at construction.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			Bitstream bitstream = new Bitstream(new FileInputStream(file.file()));
			for (Header header; (header = bitstream.readFrame()) != null; bitstream.closeFrame()) {
				SampleBuffer frame = (SampleBuffer) decoder.decodeFrame(header, bitstream);
				for (int i = 0; i < frame.getBufferLength(); i++) {
					out.write(frame.getBuffer()[i]);
					out.write(frame.getBuffer()[i] >> 8);
				}
			}
			bitstream.close();
		} catch (Exception e) {
			throw new RuntimeException("Couldn't open MP3 " + file.file(), e);
		}
		pcm = out.toByteArray();
	}

	public int getChannels() {
		return decoder.getOutputChannels();
	}

	public int getRate() {
		return decoder.getOutputFrequency();
	}

	/** The length in seconds. */
	public float getLength() {
		return pcm.length / 2f / getChannels() / getRate();
	}

	/** Copies up to length bytes of PCM into samples; 0 at the end. */
	public int readSamples(byte[] samples, int offset, int length) {
		int n = Math.min(length, pcm.length - position);
		System.arraycopy(pcm, position, samples, offset, n);
		position += n;
		return n;
	}

	/** Frees the decoded samples. */
	public void dispose() {
		pcm = null;
	}
}
