package com.bbpos.transport;

import java.io.ByteArrayOutputStream;

/**
 * Turns a frame into the two-frequency (F2F) tone the reader listens for: 8-bit stereo PCM at
 * 44.1 kHz, each bit one period of the tone, with a level change at every bit and another in the
 * middle of a one. Zero bits make the preamble and one bits the header before the frame's bits,
 * most significant first.
 */
final class ToneEncoder {
	private static final double SAMPLE_RATE = 44100.0;

	/**
	 * Example: frequency 2205 gives 20 samples per bit. Each sample is written twice, left then
	 * right, so one bit is 40 bytes. inverted sets the level before the first bit's flip.
	 */
	static byte[] encode(byte[] frame, double frequency, boolean inverted, int preambleCycles, int headerCycles, double amplitude) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		double samplesPerBit = SAMPLE_RATE / frequency;
		boolean[] level = {inverted};
		double[] position = {0};
		for (int i = 0; i < preambleCycles; i++)
			bit(out, false, samplesPerBit, amplitude, level, position);
		for (int i = 0; i < headerCycles; i++)
			bit(out, true, samplesPerBit, amplitude, level, position);
		for (byte b : frame)
			for (int mask = 0x80; mask != 0; mask >>= 1)
				bit(out, (b & mask) != 0, samplesPerBit, amplitude, level, position);
		return out.toByteArray();
	}

	private static void bit(ByteArrayOutputStream out, boolean one, double samplesPerBit, double amplitude, boolean[] level, double[] position) {
		double end = position[0] + samplesPerBit;
		double middle = position[0] + samplesPerBit / 2;
		level[0] = !level[0];
		// Each bit gets the integer sample indices in [position, end). A one flips level at the
		// first index at or past the middle: index 10 of a 20-sample bit.
		for (int i = (int) Math.ceil(position[0]); i < end; i++) {
			if (one && i >= middle && i - 1 < middle)
				level[0] = !level[0];
			// Unsigned 8-bit PCM centred on 128. Amplitude 1.0 gives 255 and 1; amplitude 0.5
			// gives 192 and 64.
			byte sample = (byte) (128 + (level[0] ? 1 : -1) * Math.round(127 * amplitude));
			out.write(sample);
			out.write(sample);
		}
		position[0] = end;
	}
}
