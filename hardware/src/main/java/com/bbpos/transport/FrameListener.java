package com.bbpos.transport;

/**
 * Takes the frames the receivers decode and the playback times the senders compute.
 */
abstract class FrameListener {
	/** Whether frames to the reader use the fast tone. */
	boolean fastTone;

	abstract void onFrameStart();

	/**
	 * The stream receivers pass each chunk read as it is, so one call can hold part of a frame or
	 * several frames.
	 */
	abstract void onFrame(byte[] frame);

	abstract void onFrameEnd();

	abstract void setPlaybackDuration(int ms);
}
