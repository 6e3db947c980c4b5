package com.bbpos.transport;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The chip reader's control lines, set and read through the platform's GPIO files. Each call
 * gives -1 when the line cannot be reached.
 */
final class ChipChannel {
	private static final String GPIO = "/sys/class/gpio/gpio";
	private static final int STATUS_LINE = 15;

	int transmit(int line, int value) {
		try (FileOutputStream out = new FileOutputStream(GPIO + line + "/value")) {
			// Writes one ASCII digit: value 0 writes '0' and 1 writes '1'.
			out.write('0' + value);
			return 0;
		} catch (IOException e) {
			return -1;
		}
	}

	int readStatus() {
		try (FileInputStream in = new FileInputStream(GPIO + STATUS_LINE + "/value")) {
			// Returns the first character less '0', so '1' gives 1. An empty file gives -1 - '0',
			// which is -49.
			return in.read() - '0';
		} catch (IOException e) {
			return -1;
		}
	}
}
