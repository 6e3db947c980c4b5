/*
 * Maps a frame's opcode pair to a response type; only 0x06 then 0x02 yields a SwipeResponse, and
 * any other pair gives null.
 */
package ru.valvovo.hardware.reader.datecs;

public class ResponseFactory {

	public static DatecsResponse getResponse(byte opCode1, byte opCode2,
			byte[] response) {
		switch (opCode1) {
		case 0x06:
			switch (opCode2) {
			case 0x02:
				return new SwipeResponse(response);
			}
			break;
		}
		return null;
	}
}
