/*
 * Reader handler over a Bluetooth link from IboxBluetoothDevice. Given a connected socket,
 * manageConnectedSocket starts a DatecsThread that polls the input stream, cuts frames out of each
 * read and checks their XOR byte. It hands each valid frame, typed by ResponseFactory, to a
 * listener. Only a SwipeResponse reaches the ReaderListener, as onCardSwiped with the response's
 * text. The Start, Stop, pause, PIN and EMV methods have empty bodies.
 */
package ru.valvovo.hardware.reader.datecs;

import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import ru.valvovo.hardware.IboxBluetoothDevice;
import ru.valvovo.hardware.reader.IReaderHandler;
import ru.valvovo.hardware.reader.ReaderListener;

public class DatecsReader extends IboxBluetoothDevice implements IReaderHandler {

	private ReaderListener mReaderListener;

	public DatecsReader(Context context) {
		super(context);
	}

	@Override
	public void Stop() {

	}

	@Override
	public void Start() {

	}

	@Override
	public void setAcceptEMV(boolean doEMV) {

	}

	@Override
	public void SetListener(ReaderListener listener) {
		mReaderListener = listener;
	}

	@Override
	public void StartEMVTransaction(double amount, String currency,
                                    int decimalsCount) {

	}

	@Override
	public boolean EMVSupported() {
		return false;
	}

	@Override
	public void requestInsertCard() {

	}

	@Override
	public boolean isPinInputSupported() {
		return false;
	}

	@Override
	public void requestPin() {

	}

	@Override
	public boolean requestSignForEMV() {
		return false;
	}

	@Override
	public boolean requestSignForSwipe() {
		return false;
	}

	@Override
	public void pause() {

	}

	@Override
	public void resume() {

	}

	@Override
	public void cancelRequestPin() {

	}

	@Override
	public boolean isWireless() {
		return true;
	}

    @Override
    public boolean canDetectChip() {
        return true;
    }

    public interface ResponseListener {
		public void onResponse(DatecsResponse response);
	}

	@Override
	protected void manageConnectedSocket(BluetoothSocket connectedSocket) {
		deviceThread = new DatecsThread(connectedSocket);
		((DatecsThread) deviceThread).mmListener = new ResponseListener() {

			@Override
			public void onResponse(DatecsResponse response) {
				// ResponseFactory returns null for unknown opcodes, and instanceof is false for
				// null, so those frames are dropped here.
				if (response instanceof SwipeResponse) {
					mReaderListener.onCardSwiped(response.toString());
				}

			}
		};

		deviceThread.start();
	}

	protected class DatecsThread extends IboxBluetoothDevice.DeviceThread {

		private ResponseListener mmListener;

		public DatecsThread(BluetoothSocket socket) {
			super(socket);
		}

		/**
		 * Same XOR as DatecsMessage.getCRC but without the last byte, which it is then compared
		 * against.
		 */
		private boolean checkCRC(byte[] message) {
			byte CRC = message[0];
			for (int i = 1; i < message.length - 1; i++) {
				CRC ^= message[i];
			}
			if (CRC == message[message.length - 1]) {
				return true;
			} else {
				return false;
			}
		}

		@Override
		public void run() {
			byte[] buffer = new byte[1024]; // buffer store for the stream
			int bytes = 0; // bytes returned from read()

			while (true) {
				try {
					// Polls every 300 ms instead of blocking in read; an interrupt during the
					// sleep ends the thread.
					while (mmInStream.available() == 0) {
						sleep(300);
					}
					bytes = mmInStream.read(buffer);
					Log.i("READ", bytes + " bytes");
					int dataLength = 0;
					byte[] message = null;
					// Scans the read for the 0x3e start byte and takes a frame only if it lies
					// wholly inside this read; leftover bytes are not carried to the next read.
					for (int i = 0; i < bytes; i++) {
						if (buffer[i] == 0x3e) {
							if (i + 4 >= bytes) {
								break;
							}
							// Reads the two length bytes after the opcodes as an unsigned
							// big-endian value by padding two zero bytes in front.
							ByteBuffer lengthBuff = ByteBuffer.wrap(
									new byte[] { 0x00, 0x00, buffer[i + 3],
											buffer[i + 4] });
							lengthBuff.order(ByteOrder.BIG_ENDIAN);
							dataLength = lengthBuff.getInt();
							// Example: a frame at index 0 with length 2 needs 0 + 5 + 2 + 1 = 8
							// bytes in the read; with fewer, the scan stops.
							if (i + 5 + dataLength + 1 > bytes) {
								break;
							}
							message = new byte[5 + dataLength + 1];
							System.arraycopy(buffer, i, message, 0,
									message.length);
							// only the header is logged: the content may carry card data
							Log.w("Message",
									bytesToHex(message, 5));

							// Jumps to the frame's check byte, so the loop's i++ lands just past
							// the frame.
							i += message.length - 1;
							// Frames failing the check are skipped without notice.
							if (checkCRC(message)) {
								DatecsResponse response = new DatecsResponse(
										message);
								mmListener.onResponse(ResponseFactory
										.getResponse(response.getOpCode1(),
												response.getOpCode2(),
												response.getContent()));
								response = null;
							}
						}
						// Ends the scan once i + 4 exceeds the read length: after an 8-byte frame
						// at index 0 in a 10-byte read, i is 7 and 11 > 10, so the last two bytes
						// are not scanned.
						if ((i + 4) > bytes) {
							break;
						}
					}

				} catch (IOException e) {
					// the link is gone: the thread ends
					e.printStackTrace();
					return;
				} catch (InterruptedException e) {
					// interrupted: the thread ends
					e.printStackTrace();
					return;
				}
			}
		}

	}

	@Override
	public void setCurrencyName(String currencyName) {
		
	}
}
