package com.bbpos.transport;

import android.media.MediaRecorder;

/**
 * Settings of the audio link to the reader.
 */
final class AudioConfig {
	/** Bits a second: 44100 / DIVISOR samples a bit. */
	static final int DIVISOR = 3000;
	/** Samples without a level change after which a frame is over. */
	static final int WINDOW_SIZE = 1024;
	/** The least sample level taken for a signal. */
	static final int LEVEL_THRESHOLD = 1000;
	/**
	 * Recording source for AudioInputReceiver.
	 */
	static final int AUDIO_SOURCE = MediaRecorder.AudioSource.MIC;
	/** Cycles of zero bits before a frame and of one bits that start it. */
	static final int PREAMBLE_SIZE = 32;
	/**
	 * For the fast tone, AudioPlaybackSender scales this and PREAMBLE_SIZE by 44100/12000, rounded
	 * up.
	 */
	static final int HEADER_SIZE = 8;
	/**
	 * A quarter of the 44100 sample rate.
	 */
	static final double FAST_FREQUENCY = 11025.0;
	/**
	 * Wave amplitude passed to ToneEncoder.
	 */
	static final double AMPLITUDE = 0.8;
	/** Steps below the maximum volume the link plays at. */
	static final int VOLUME_OFFSET = 1;
}
