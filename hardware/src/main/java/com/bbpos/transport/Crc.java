package com.bbpos.transport;

/**
 * CRC-8 (polynomial 0x07) of a packet.
 */
final class Crc {
	/**
	 * Initial value 0, no final XOR, shifting MSB first; empty input returns 0 and results stay
	 * within 0..255.
	 */
	static int compute(byte[] data) {
		int crc = 0;
		for (byte b : data) {
			crc ^= b & 0xff;
			for (int i = 0; i < 8; i++)
				crc = (crc & 0x80) != 0 ? ((crc << 1) ^ 0x07) & 0xff : (crc << 1) & 0xff;
		}
		return crc;
	}
}
