package com.bbpos.transport;

/**
 * A source of frames from the reader (audio input, serial line, streams) that runs between
 * start() and stop().
 */
abstract class DataReceiver {
	protected abstract void start();

	/**
	 * The stream receivers only set a flag here; their thread ends at its next loop check.
	 */
	protected abstract void stop();
}
