package com.bbpos.transport;

/**
 * Reads F2F bits from 16-bit audio samples and hands them to a ToneDecoder: a level change after
 * about a whole bit is a zero, two changes within it a one. A run of samples without a change as
 * long as the window ends the frame.
 */
final class ToneDetector {
	enum DetectorMode {
		SILENCE,
		LENGTH
	}

	private final ToneDecoder decoder;
	private final int windowSize;
	private final int levelThreshold;
	private int level;
	private int sinceChange;
	private boolean halfBit;

	ToneDetector(DetectorMode mode, int divisor, int sampleRate, int windowSize, CardModeMapper[] patterns, int levelThreshold) {
		this.decoder = new ToneDecoder(mode, divisor, sampleRate, patterns);
		this.windowSize = windowSize;
		this.levelThreshold = levelThreshold;
	}

	/** Takes one sample; true when a whole frame is ready. */
	boolean feed(short sample) {
		// Samples inside ±levelThreshold keep the previous level, so noise near zero is not a
		// change. level starts at 0, so the first crossing sets the level and decodes nothing.
		int newLevel = sample > levelThreshold ? 1 : sample < -levelThreshold ? -1 : level;
		sinceChange++;
		if (newLevel != level && level != 0) {
			// At 20 samples per bit, a change 20 samples after the last is a zero (at least 15).
			// Two changes 10 samples apart make a one: the first sets halfBit and the second emits
			// the bit.
			if (sinceChange >= decoder.getSeventyFivePercentBit()) {
				decoder.decodeBit((byte) 0);
				halfBit = false;
			} else if (halfBit) {
				decoder.decodeBit((byte) 1);
				halfBit = false;
			} else {
				halfBit = true;
			}
			sinceChange = 0;
		} else if (sinceChange == windowSize) {
			// sinceChange keeps counting past windowSize, so this fires once per silent run. It
			// discards partial bytes and any untaken frame.
			decoder.reset();
			halfBit = false;
		}
		level = newLevel;
		return decoder.frameReady;
	}

	byte[] takeFrame() {
		return decoder.takeFrame();
	}

	boolean frameDone() {
		return decoder.frameDone;
	}
}
