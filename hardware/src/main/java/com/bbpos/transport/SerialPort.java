package com.bbpos.transport;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A serial device file opened for reading and writing; the line settings are the platform's.
 */
final class SerialPort {
	private final FileInputStream in;
	private final FileOutputStream out;

	/**
	 * Opens the device twice, once per direction. An IOException from either open reaches the
	 * caller.
	 */
	SerialPort(File device, int baudRate, int flags) throws IOException {
		in = new FileInputStream(device);
		out = new FileOutputStream(device);
	}

	InputStream getInputStream() {
		return in;
	}

	OutputStream getOutputStream() {
		return out;
	}

	/**
	 * Errors on close are swallowed, and closing an already closed file stream does nothing, so
	 * repeat calls are harmless.
	 */
	void close() {
		try {
			in.close();
			out.close();
		} catch (IOException e) {
			// already closed
		}
	}
}
