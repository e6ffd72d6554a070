/*
 * Maps byte-oriented put, flush, available and receive calls onto the parent class's stream
 * methods, each by direct delegation.
 */
package org.obrotec.sonic;

/**
 * The Sonic that SonicTest builds: Debian's sonic.Sonic with the byte-stream calls SonicTest makes.
 */
public class Sonic extends sonic.Sonic {

	public Sonic(int sampleRate, int numChannels) {
		super(sampleRate, numChannels);
	}

	public void putBytes(byte[] buffer, int lenBytes) {
		writeBytesToStream(buffer, lenBytes);
	}

	public void flush() {
		flushStream();
	}

	/** In bytes: 16-bit samples on each channel. */
	public int availableBytes() {
		// Example: 100 samples on 2 channels gives 100 * 2 * 2 = 400 bytes.
		return samplesAvailable() * getNumChannels() * 2;
	}

	public int receiveBytes(byte[] ret, int lenBytes) {
		return readBytesFromStream(ret, lenBytes);
	}
}
