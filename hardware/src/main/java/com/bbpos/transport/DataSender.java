package com.bbpos.transport;

/**
 * Sends one frame to the reader over its link (audio output, serial line, stream, GATT).
 */
abstract class DataSender {
	protected abstract void send(byte[] data);
}
