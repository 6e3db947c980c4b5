/*
 * Drives a Bluetooth fiscal printer over a framed byte protocol. Each public operation builds a
 * message object, and sendMessage hands its bytes to a background device thread, then blocks until
 * the matching reply arrives. The device thread runs a state machine: it probes with ENQ, writes
 * the request on NAK and waits for ACK. It then reads an STX frame with a length byte and an XOR
 * checksum, acknowledges it and passes the parsed response to a listener. The caller and the
 * listener share mBusy, mRequestCode and mResponse; a reply whose code matches the pending request
 * releases the caller. A fatal state in the thread notifies the listener with null, which becomes
 * a connection-lost response, and then disconnects.
 */
package ru.valvovo.hardware.printer.ShtrihMobile;

import android.bluetooth.BluetoothSocket;
import android.content.Context;

import java.io.IOException;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import ru.valvovo.hardware.IboxBluetoothDevice;
import ru.valvovo.hardware.printer.BluetoothPrinterAdapter;
import ru.valvovo.hardware.printer.FiscalStateResponse;
import ru.valvovo.hardware.printer.GetCurrentCashResponse;
import ru.valvovo.hardware.printer.GetRegistersResponse;
import ru.valvovo.hardware.printer.IPrinterAdapter;
import ru.valvovo.hardware.printer.PrinterException;
import ru.valvovo.hardware.printer.PrinterException.Code;
import ru.valvovo.hardware.printer.PrinterFactory;
import ru.valvovo.hardware.printer.PrinterResponse;
import ru.valvovo.hardware.printer.TaxHolder;

public class ShtrihMobileAdapter extends BluetoothPrinterAdapter {
	/**
	 * Holds the adapter returned by getInstance; the context passed on the first call is the one
	 * kept, and later calls get the same object whatever context they pass.
	 */
	private static ShtrihMobileAdapter instance = null;
	/**
	 * Control bytes of the link protocol; the device thread also writes them as the literals 5, 6
	 * and 21, which equal ENQ, ACK and NAK here.
	 */
	public static class KeyWords {
		public static final byte ENQ = 5;
		public static final byte STX = 2;
		public static final byte ACK = 6;
		public static final byte NAK = 21;
	}

	/**
	 * Printer table coordinates used when reading settings: TAXES gives the table number and the
	 * row count scanned by synchronizeTaxes, and TYPE_AND_MODE gives the table, row and field read
	 * by synchronizeTaxCalcMode.
	 */
	public static class Tables {
		public static class TAXES {
			public static int Num = 6;
			public static int Rows = 4;
			public static int Fields = 2;
		}
		public static class TYPE_AND_MODE {
			public static int Num = 1;
			public static short Rows = 1;
			public static int Fields = 31;
			public static int Field_TaxCalcMode = 6;
		}
	}

	/**
	 * States of the device thread's loop. UNKNOWN sends an ENQ probe, READY writes the request and
	 * waits for its ACK, and IN_PROGRESS collects a reply frame. NOT_AVALIBLE ends the thread
	 * through the finally block, while a null state matches no branch, so the loop only sleeps.
	 */
	private enum PrinterStates {IN_PROGRESS, BUSY, READY, NOT_AVALIBLE, UNKNOWN}
	/**
	 * UNACKNOWLEDGED keeps the READY branch sending or waiting for the request's ACK; ACKNOWLEDGED
	 * stops that branch from acting again.
	 */
	private enum MessageStates {UNACKNOWLEDGED, ACKNOWLEDGED}

	/**
	 * Set by sendMessage and cleared by the listener or on interrupt. The caller spins on it, and
	 * the device thread reads it after each reply to choose between probing again and going idle;
	 * volatile lets each thread see the other's writes.
	 */
	private volatile boolean mBusy = false;
	/**
	 * Last response handed to the listener; this is what sendMessage returns once mBusy drops.
	 */
	private volatile ShtrihMobileResponse mResponse = null;
	/**
	 * Command code of the request in flight; only a reply carrying this code releases the caller,
	 * and null means nothing is pending.
	 */
	private Byte mRequestCode = null;
	/**
	 * Runs on the device thread. A non-null reply is always stored, but the caller is released
	 * only when the reply's code matches the pending one, so an unmatched reply is later
	 * overwritten. Null signals a dead link: the stored response becomes a connection-lost one and
	 * the caller is released at once.
	 */
	private ResponseListener mResponseListener = new ResponseListener() {
		@Override
		public void onResponse(ShtrihMobileResponse response) {
			if (response != null) {
				mResponse = response;
				if (mRequestCode != null) {
					if (response.getCode() == mRequestCode) {
						mResponse = response;
						mBusy = false;
						mRequestCode = null;
					}
				}
			} else {
				// A null reply comes only from the thread's finally block after the link was
				// marked unavailable.
				mResponse = ResponseFactory.getConnectionLostResponse();
				mBusy = false;
				mRequestCode = null;
			}
		}
	};

	protected ShtrihMobileAdapter(Context context) {
		super(context);
	}

	public static ShtrihMobileAdapter getInstance(Context context) {
		if (instance == null) {
			instance = new ShtrihMobileAdapter(context);
		}
		return instance;
	}

	@Override
	public String getType() {
		return PrinterFactory.PrinterTypes.SHTRIH_MOBILE.getName();
	}

	/**
	 * Synchronized, so one request is on the wire at a time. It returns null when there is no
	 * device thread, either thread reports disconnected, or the wait is interrupted. Otherwise it
	 * returns whatever the listener stored, which on a dropped link is the connection-lost
	 * response.
	 */
	private synchronized ShtrihMobileResponse sendMessage(ShtrihMobileMessage message) throws PrinterException, UnsupportedEncodingException {
		if (deviceThread != null) {
			if (deviceThread.isConnected() && connectThread.isConnected()) {
				// Order matters: request and messageState are stored before printerState becomes
				// UNKNOWN, since that last write is what wakes the device thread's loop into its
				// ENQ probe.
				mBusy = true;
				mRequestCode = message.getCode();
				((ShtrihMobileThread)deviceThread).messageState = MessageStates.UNACKNOWLEDGED;
				((ShtrihMobileThread)deviceThread).request = message.writeByteCommand();
				((ShtrihMobileThread)deviceThread).printerState = PrinterStates.UNKNOWN;
				// wait until the device thread delivers the matching response
				while (mBusy) {
					try {
						// Polls every 10 ms; the wait ends when the listener clears mBusy, which
						// the device thread also does when the link is lost.
						Thread.sleep(10);
					} catch (InterruptedException e) {
						// An interrupted wait gives up and reports no response to the caller.
						mBusy = false;
						e.printStackTrace();
						return null;
					}
				}
				return mResponse;
			}
		}
		return null;
	}

	/**
	 * The frame starts at the length byte, since STX is never stored, and ends with the checksum;
	 * every byte but the last is XORed and compared with the last. Example: [3, 1, 2, 4, 4] gives
	 * 3^1^2^4 = 4, which matches. With a two-byte list the loop does not run, so the length byte
	 * alone must equal the checksum.
	 */
	private boolean checkCRC(ArrayList<Byte> message) {
		byte messageCRC = message.get(0);
		for (int i = 1; i < message.size() - 1; i++) {
			messageCRC ^= message.get(i);
 		}
		return (messageCRC == message.get(message.size() - 1));
	}

	@Override
	protected void manageConnectedSocket(BluetoothSocket connectedSocket) {
		// Each new connection gets a fresh loop thread that replaces the previous reference;
		// sendMessage casts deviceThread to this thread type, so it relies on threads made here.
		deviceThread = new ShtrihMobileThread(connectedSocket);
		deviceThread.start();
	}

	/**
	 * Owns the socket streams and runs the link state machine. request, printerState and
	 * messageState are written by sendMessage on the caller's thread and read here, hence
	 * volatile.
	 */
	private class ShtrihMobileThread extends IboxBluetoothDevice.DeviceThread {
		public ShtrihMobileThread(BluetoothSocket socket) {
			super(socket);
		}
		
		private volatile byte[] request = null;
		private volatile PrinterStates printerState = null;
		private volatile MessageStates messageState = null;
		/**
		 * Counts reads after the request was written that did not start with ACK; above 10, the
		 * link is dropped.
		 */
		private int sendAttempts = 0;
		/**
		 * Counts consecutive frames that failed the checksum; it is reset after a good frame.
		 */
		private int receiveAttempts = 0;
		/**
		 * True when the READY branch must write the request. It turns false after one write, so
		 * later passes only wait for ACK; a NAK answer to a probe sets it true again.
		 */
		private boolean sendRequest = true;
		/**
		 * Reply bytes gathered so far, from the length byte on; null means no STX has been seen
		 * for the current reply.
		 */
		private ArrayList<Byte> response = null;
		/**
		 * Full frame length expected: 1 length byte, the data bytes, then 1 checksum byte.
		 */
		private int responseSize = 0;
		/**
		 * RESPONSE_TIMEOUT / TIMEOUT_STEP allows 500 reads before an STX must appear.
		 */
		private final int RESPONSE_TIMEOUT = 5000;
		private final int BYTE_TIMEOUT = 500;
		private final int TIMEOUT_STEP = 10;
		/**
		 * Limit for most retry checks in the loop, compared with the shared attempts counter.
		 */
		private final int MAX_ATTEMPTS = 50;

		@Override
		public void run() {
			// bytes and attempts persist across passes; attempts is one counter reused by every
			// phase, reset when a phase makes progress or gives up.
			int bytes = 0;
			int attempts = 0;
			// One read fills at most 1024 bytes; every frame offset below indexes this buffer.
			byte[] buffer = new byte[1024];

			while (true) {

                try {
                    // Every pass pauses 10 ms, so an idle loop with a null state wakes once per 10
                    // ms.
                    sleep(10);

                    if (printerState == PrinterStates.IN_PROGRESS) {
                        boolean createdHere = false;

                        // When a complete frame is already buffered, for example one gathered
                        // together with the ACK, no read happens and the frame goes straight to
                        // the check below.
                        if (response != null && !response.isEmpty() && response.size() >= responseSize);
                        else {
                            bytes = mmInStream.read(buffer);

                            if (response == null) {
								// Before STX arrives, each read whose first byte is not STX counts
								// one attempt and adds a 10 ms pause, up to 500 times.
								if (attempts < RESPONSE_TIMEOUT / TIMEOUT_STEP && buffer[0] != KeyWords.STX) {
									++attempts;
									sleep(TIMEOUT_STEP);
									continue;
								}
								// Out of attempts with no STX: the state becomes unavailable, and
								// the finally block disconnects.
								if (buffer[0] != KeyWords.STX) {
									printerState = PrinterStates.NOT_AVALIBLE;
									attempts = 0;
									continue;
								}
								// STX found in this read: createdHere tells the code below to skip
								// the STX at buffer[0].
								response = new ArrayList<>();
                                createdHere = true;
                                attempts = 0;
                            }

                            int startByte = 0;

                            // An empty list means the length byte is still unread. It sits at
                            // buffer[1] after an STX read in this same pass, or at buffer[0] when
                            // STX came earlier, as when the ACK read ended right after STX.
                            if (response.isEmpty()) {
								if (attempts >= MAX_ATTEMPTS) {
									printerState = PrinterStates.NOT_AVALIBLE;
									attempts = 0;
									continue;
								}
								if (bytes > 0) {
									attempts = 0;
								} else {
									++attempts;
									sleep(TIMEOUT_STEP);
									continue;
								}
                                if (createdHere) {
                                    ++startByte;
                                    // Example: a read of STX, 3, ... gives responseSize 1 + 3 + 1
                                    // = 5.
                                    responseSize = 1 + buffer[1] + 1;
                                } else {
                                    responseSize = 1 + buffer[0] + 1;
                                }
                            }

                            // Copies no more than the frame still needs and no more than this read
                            // holds past startByte, so bytes beyond the frame are not stored.
                            if (response.size() < responseSize) {
								if (attempts >= MAX_ATTEMPTS) {
									printerState = PrinterStates.NOT_AVALIBLE;
									attempts = 0;
									continue;
								}
								if (bytes > 0) {
									attempts = 0;
								} else {
									++attempts;
									sleep(TIMEOUT_STEP);
									continue;
								}
                                // Example: responseSize 5, nothing stored, a 3-byte read starting
                                // with STX copies min(5, 2) = 2 bytes (length and first data
                                // byte); a following 3-byte read copies min(3, 3) = 3 and
                                // completes the frame.
                                int bytesToRead = responseSize - response.size() < bytes - startByte ? responseSize - response.size() : bytes - startByte;
                                for (int i = startByte; i < startByte + bytesToRead; ++i) {
                                    response.add(buffer[i]);
                                }
                            }
                        }

                        // Only a complete frame is checked and acknowledged; a partial one goes to
                        // the else branch and waits for more bytes.
                        if (response.size() == responseSize) {
                            byte[] resp = new byte[responseSize];
                            int j = -1;
                            for (Byte b : response) {
                                resp[++j] = b;
                            }
                            if (!checkCRC(response)) {
                                // On a CRC mismatch the bad frame is dropped, NAK is sent, then
                                // ENQ asks the printer to resend; sendRequest=false keeps the
                                // request from going out again, and after 10 bad frames the link
                                // is dropped.
                                response = null;
                                responseSize = 0;
                                write(new byte[]{21});
                                if (receiveAttempts < 10) {
                                    write(new byte[]{5});
                                    ++receiveAttempts;
                                    sendRequest = false;
                                    messageState = MessageStates.UNACKNOWLEDGED;
                                    printerState = PrinterStates.READY;
									continue;
                                }
								printerState = PrinterStates.NOT_AVALIBLE;
								attempts = 0;
								continue;
                            }
                            // ACK is sent before the listener runs. A reply to the request
                            // clears the per-request state so the loop idles until sendMessage
                            // sets a new one; a stale reply sends the probe and the request again.
                            write(new byte[]{6});
                            // The listener runs before the state is updated, so mBusy on the next
                            // line already shows whether this reply matched the pending request.
                            mResponseListener.onResponse(ResponseFactory.getResponse(response));
                            printerState = mBusy ? PrinterStates.UNKNOWN : null;
                            messageState = mBusy ? MessageStates.UNACKNOWLEDGED : null;
                            if (!mBusy)
                                request = null;
                            // Clearing the frame buffer and counters readies the loop for the next
                            // frame, whether it follows a fresh probe or a new request.
                            response = null;
                            responseSize = 0;
                            receiveAttempts = 0;
                        } else {
                            // Partial frame: each pass here adds one attempt and a 10 ms pause,
                            // and reaching MAX_ATTEMPTS drops the link.
                            if (attempts >= MAX_ATTEMPTS) {
                                printerState = PrinterStates.NOT_AVALIBLE;
                                attempts = 0;
                                continue;
                            }
                            ++attempts;
                            sleep(TIMEOUT_STEP);
                        }
                    }
					// Writes the request once, then on later passes reads for the printer's
					// acknowledgement.
					if (printerState == PrinterStates.READY && request != null) {
						if (messageState == MessageStates.UNACKNOWLEDGED) {
							if (sendRequest) {
								write(request);
								sendRequest = false;
							} else {
								// Only ACK as the first byte of this read moves the exchange on to
								// reading the reply.
								bytes = mmInStream.read(buffer);
								if (attempts >= 100) {
									printerState = PrinterStates.UNKNOWN;
									write(new byte[]{KeyWords.ENQ});
								} else if (buffer[0] == KeyWords.ACK) {
									attempts = 0;
									printerState = PrinterStates.IN_PROGRESS;
									messageState = MessageStates.ACKNOWLEDGED;
									sendAttempts = 0;
									// the start of the response may arrive in the same read as the ACK
									if (bytes > 1) {
										if (bytes > 2) {
											// Layout here is ACK at index 0, STX at 1 and the
											// length at 2, so the copy starts at index 2. Example:
											// ACK, STX, 2, a, b, crc read together (6 bytes) gives
											// responseSize 4 and bytesToRead min(3, 3) = 3.
											// Indexes 2 to 5 are copied and the frame is complete.
											responseSize = 1 + buffer[2] + 1;
											response = new ArrayList<>();
											// bytesToRead counts what follows the length byte at
											// index 2, so the copy of 1 + bytesToRead bytes stays
											// inside what was read.
											int bytesToRead = responseSize - 1 < bytes - 3 ? responseSize - 1 : bytes - 3;
											for (int i = 2; i < 2 + 1 + bytesToRead; i++) {
												response.add(buffer[i]);
											}
											continue;
										}
										// Exactly ACK and STX were read. An empty list marks STX
										// as seen, so the IN_PROGRESS branch takes the length from
										// buffer[0] of its next read.
										response = new ArrayList<>();
										continue;
									}
								} else if (++sendAttempts > 10) {
									printerState = PrinterStates.NOT_AVALIBLE;
									continue;
								} else {
									sleep(TIMEOUT_STEP);
								}
							}
						}
					}
					// The ENQ probe asks the printer where it stands; after a 300 ms pause, the
					// single-byte answer picks the next state.
					if (printerState == PrinterStates.UNKNOWN) {
						write(new byte[]{KeyWords.ENQ});
						Thread.sleep(300);
						bytes = mmInStream.read(buffer);
						if (bytes == 1) {
							// ACK means the printer has a reply ready, so the loop reads it
							// without sending the request.
							if (buffer[0] == KeyWords.ACK) {
								printerState = PrinterStates.IN_PROGRESS;
								attempts = 0;
								continue;
							}
							// NAK means no reply is pending, so the READY branch will write the
							// request again.
							if (buffer[0] == KeyWords.NAK) {
								printerState = PrinterStates.READY;
								sendAttempts = 0;
								attempts = 0;
								sendRequest = true;
								continue;
							}
							// Any other single byte is retried with a new probe, up to
							// MAX_ATTEMPTS times.
							if (++attempts <= MAX_ATTEMPTS) {
								Thread.sleep(10);
								continue;
							}
							printerState = PrinterStates.NOT_AVALIBLE;
							attempts = 0;
							continue;
						}
						// A read that does not return exactly one byte is answered with ACK and
						// the probe repeats; more than MAX_ATTEMPTS such reads drop the link.
						if (++attempts <= MAX_ATTEMPTS) {
							write(new byte[]{KeyWords.ACK});
							Thread.sleep(10);
							continue;
						}
						printerState = PrinterStates.NOT_AVALIBLE;
						continue;
					}
				} catch (IOException e) {
					printerState = PrinterStates.NOT_AVALIBLE;
					e.printStackTrace();
				} catch (InterruptedException e) {
					printerState = PrinterStates.NOT_AVALIBLE;
					e.printStackTrace();
				} catch (Exception e) {
					printerState = PrinterStates.NOT_AVALIBLE;
					e.printStackTrace();
				} finally {
                    // Runs after every pass, including each continue, so every path that sets
                    // NOT_AVALIBLE ends here. The listener gets null, which releases a waiting
                    // sendMessage with a connection-lost response; the adapter then disconnects
                    // and the thread returns.
                    if (printerState == PrinterStates.NOT_AVALIBLE) {
                        mResponseListener.onResponse(null);
                        ShtrihMobileAdapter.this.Disconnect();
						return;
					}
                }
			}
		}
	}

	/**
	 * Single-method callback through which the device thread hands parsed replies, or null for a
	 * lost link, to the adapter.
	 */
	private interface ResponseListener {
		public void onResponse(ShtrihMobileResponse response);
	}
	
	@Override
	public PrinterResponse OpenInvoice(IPrinterAdapter.InvoiceTypes invoiceType) throws PrinterException {
		try {
			// Each operation parses a password from the adapter's stored string this way. A
			// non-numeric value raises NumberFormatException, reported as PASSWORD_PARSE; any
			// other failure inside the try is wrapped as UNKNOWN by the last catch.
			Integer pass = Integer.parseInt(mCashierPassword);
			if (pass == null) {
				throw new PrinterException(Code.PASSWORD_PARSE);
			}
			// The message class maps the invoice type to the printer's code; a null result means
			// there is no link or the wait was interrupted.
			return sendMessage(new OpenInvoiceMessage(pass, OpenInvoiceMessage.getInvoiceType(invoiceType)));
		} catch (NumberFormatException e) {
			throw new PrinterException(Code.PASSWORD_PARSE);
		} catch (UnsupportedEncodingException e) {
			throw new PrinterException(Code.UNSUPPORTED_ENCODING);
		} catch (Exception e) {
			throw new PrinterException(e, Code.UNKNOWN);
		}
	}

	@Override
	public PrinterResponse CloseInvoice(long cashAmount, long visaAmount,
			long mastercardAmount, long cardAmount, List<TaxHolder> appliedTaxes, String dividerSign)
			throws PrinterException {
		try {
			Integer pass = Integer.parseInt(mCashierPassword);
			if (pass == null) {
				throw new PrinterException(Code.PASSWORD_PARSE);
			}
			// The divider repeats dividerSign 48 times, one tape width for a one-character sign.
			StringBuilder dividerLine = new StringBuilder();
			for (int i = 0; i < 48; i++) {
				dividerLine.append(dividerSign);
			}
			// Four tax slots. Example: in any mode other than FOR_EACH, taxes indexed 2 and 3 give
			// [2, 3, 0, 0]; FOR_EACH sends all zeros whatever the list holds.
			int[] taxIndex = new int[4];
			if (appliedTaxes != null) {				
				for (int i = 0; i < taxIndex.length; i++) {
					taxIndex[i] = (TaxHolder.getTaxesCalcMode() == IPrinterAdapter.TaxCalcModes.FOR_EACH) ? 0 : (appliedTaxes.size() - 1 >= i) ? appliedTaxes.get(i).getPrinterTaxIndex() :  0;
				}
			} else {
				Arrays.fill(taxIndex, 0);
			}
			return sendMessage(new CloseInvoiceMessage(pass, cashAmount, visaAmount, mastercardAmount, cardAmount,
														taxIndex[0], taxIndex[1], taxIndex[2], taxIndex[3], dividerLine.toString()));
		} catch (NumberFormatException e) {
			throw new PrinterException(Code.PASSWORD_PARSE);
		} catch (UnsupportedEncodingException e) {
			throw new PrinterException(Code.UNSUPPORTED_ENCODING);
		} catch (Exception e) {
			throw new PrinterException(e, Code.UNKNOWN);
		}
	}

	@Override
	public PrinterResponse CancelInvoice() throws PrinterException {
		try {
			Integer pass = Integer.parseInt(mCashierPassword);
			if (pass == null) {
				throw new PrinterException(Code.PASSWORD_PARSE);
			}
			// Sends one cancellation message and passes the printer's reply, or null, back
			// unchanged.
			return sendMessage(new CancellationMessage(pass));
		} catch (NumberFormatException e) {
			throw new PrinterException(Code.PASSWORD_PARSE);
		} catch (UnsupportedEncodingException e) {
			throw new PrinterException(Code.UNSUPPORTED_ENCODING);
		} catch (Exception e) {
			throw new PrinterException(e, Code.UNKNOWN);
		}
	}

	@Override
	public PrinterResponse ReprintInvoice(String invoiceNumber, String approvalCode)
			throws PrinterException {
		try {
			Integer pass = Integer.parseInt(mCashierPassword);
			if (pass == null) {
				throw new PrinterException(Code.PASSWORD_PARSE);
			}
			// The reprint runs in order: the header block, a star divider, each header string
			// boxed with stars, another divider, then the reprint itself, advice and footer. The
			// first step whose response is null or an error is returned, and nothing after it is
			// sent.
			PrinterResponse response = null;
			if (mHeader != null) {
				response = printTextBlock(mHeader);
				if (response != null && !response.isError()) {
					;
				} else {
					return response;
				}
			}
			response = PrintDivider("*");
			if (response != null && !response.isError()) {
				for (final String headerString : mHeaderStrings) {
					response = PrintHeader(mHeaderTabulation, headerString, "*");
					if (response != null && !response.isError()) {
						continue;
					} else {
						return response;
					}
				}
				response = PrintDivider("*");
				if (response != null && !response.isError()) {
					;
				} else {
					return response;
				}
				response = sendMessage(new ReprintMessage(pass));
				if (response != null && !response.isError()) {
					// printAdvice's result is not checked, so the footer still prints.
					printAdvice(100);
				} else {
					return response;
				}
				// Without a footer, the reprint's own response is returned and no scrolling takes
				// place.
				if (mFooter != null) {
					response = printTextBlock(mFooter);
					if (response != null && !response.isError()) {
						// Scroll's result is dropped, so the caller sees the footer's response.
						Scroll(3);
					}
				}
				return response;
			} else {
				return response;
			}
		} catch (NumberFormatException e) {
			throw new PrinterException(Code.PASSWORD_PARSE);
		} catch (UnsupportedEncodingException e) {
			throw new PrinterException(Code.UNSUPPORTED_ENCODING);
		} catch (Exception e) {
			throw new PrinterException(e, Code.UNKNOWN);
		}
	}

	@Override
	public PrinterResponse Sale(long quantity, long price,
			List<TaxHolder> taxes, String description) throws PrinterException {
		try {
			Integer pass = Integer.parseInt(mCashierPassword);
			if (pass == null) {
				throw new PrinterException(Code.PASSWORD_PARSE);
			}
			// Long descriptions are split into 48-character pieces: all but the last are printed
			// as plain lines, and the last goes into the sale record. Example: 100 characters
			// gives count = (100 + 47) / 48 = 3, so characters 0-48 and 48-96 print and the last 4
			// stay in description.
			if (description.length() > 48) {
				int count = (description.length() + 48 - 1) / 48;
				for (int i = 0; i < count - 1; i++) {
					PrinterResponse response = sendMessage(new PrintLineMessage(pass, description.substring(i * 48, (i + 1) * 48)));
					if (response == null || response.isError()) {
						return response;
					}
				}
				// When the length is an exact multiple of 48, the last full piece is kept; for
				// example, 96 characters prints 0-48 and keeps 48-96.
				description = description.substring((description.length() % 48 == 0) ? description.length() - 48 : description.length() - description.length() % 48);
			}
			int department = 0;
			// Unlike CloseInvoice, the slots follow the list in every tax calculation mode;
			// missing slots stay 0.
			int[] taxIndex = new int[4];
			if (taxes != null) {
				for (int i = 0; i < taxIndex.length; i++) {
					taxIndex[i] = (taxes.size() - 1 >= i) ? taxes.get(i).getPrinterTaxIndex() : 0;
				}
			} else {
				Arrays.fill(taxIndex, 0);
			}
			return sendMessage(new SaleMessage(pass, quantity, price,
											taxIndex[0], taxIndex[1], taxIndex[2], taxIndex[3], department, description));
		} catch (NumberFormatException e) {
			throw new PrinterException(Code.PASSWORD_PARSE);
		} catch (UnsupportedEncodingException e) {
			throw new PrinterException(Code.UNSUPPORTED_ENCODING);
		} catch (Exception e) {
			throw new PrinterException(e, Code.UNKNOWN);
		}
	}

	@Override
	public PrinterResponse ReturnSale(long quantity, long price,
			List<TaxHolder> taxes, String description) throws PrinterException {
		try {
			Integer pass = Integer.parseInt(mCashierPassword);
			if (pass == null) {
				throw new PrinterException(Code.PASSWORD_PARSE);
			}
			// Same splitting and tax-slot rules as Sale, ending in a return record instead of a
			// sale record.
			if (description.length() > 48) {
				int count = (description.length() + 48 - 1) / 48;
				for (int i = 0; i < count - 1; i++) {
					PrinterResponse response = sendMessage(new PrintLineMessage(pass, description.substring(i * 48, (i + 1) * 48)));
					if (response == null || response.isError()) {
						return response;
					}
				}
				description = description.substring((description.length() % 48 == 0) ? description.length() - 48 : description.length() - description.length() % 48);
			}
			int department = 0;
			int[] taxIndex = new int[4];
			if (taxes != null) {
				for (int i = 0; i < taxIndex.length; i++) {
					taxIndex[i] = (taxes.size() - 1 >= i) ? taxes.get(i).getPrinterTaxIndex() : 0;
				}
			} else {
				Arrays.fill(taxIndex, 0);
			}
			return sendMessage(new ReturnSaleMessage(pass, quantity, price,
					taxIndex[0], taxIndex[1], taxIndex[2], taxIndex[3], department, description));
		} catch (NumberFormatException e) {
			throw new PrinterException(Code.PASSWORD_PARSE);
		} catch (UnsupportedEncodingException e) {
			throw new PrinterException(Code.UNSUPPORTED_ENCODING);
		} catch (Exception e) {
			throw new PrinterException(e, Code.UNKNOWN);
		}
	}

	@Override
	public PrinterResponse Introduce(long amount) throws PrinterException {
		try {
			Integer pass = Integer.parseInt(mCashierPassword);
			if (pass == null) {
				throw new PrinterException(Code.PASSWORD_PARSE);
			}
			// The amount goes to the printer as given, with no range check here.
			return sendMessage(new IntroduceMessage(pass, amount));
		} catch (NumberFormatException e) {
			throw new PrinterException(Code.PASSWORD_PARSE);
		} catch (UnsupportedEncodingException e) {
			throw new PrinterException(Code.UNSUPPORTED_ENCODING);
		} catch (Exception e) {
			throw new PrinterException(e, Code.UNKNOWN);
		}
	}

	@Override
	public PrinterResponse OpenShift() throws PrinterException {
		try {
			Integer pass = Integer.parseInt(mCashierPassword);
			if (pass == null) {
				throw new PrinterException(Code.PASSWORD_PARSE);
			}
			return sendMessage(new OpenShiftMessage(pass));
		} catch (NumberFormatException e) {
			throw new PrinterException(Code.PASSWORD_PARSE);
		} catch (UnsupportedEncodingException e) {
			throw new PrinterException(Code.UNSUPPORTED_ENCODING);
		} catch (Exception e) {
			throw new PrinterException(e, Code.UNKNOWN);
		}
	}

	@Override
	public PrinterResponse CloseShift() throws PrinterException {
		try {
			// Closing a shift uses the admin password, unlike the receipt operations.
			Integer pass = Integer.parseInt(mAdminPassword);
			if (pass == null) {
				throw new PrinterException(Code.PASSWORD_PARSE);
			}
			// isAvailable itself waits until the sub-state returns to 0, so the close is sent only
			// when the printer is idle and its session is not already closed; otherwise that state
			// response is returned as is.
			ShortStateRequestResponse state = (ShortStateRequestResponse) isAvailable();
			if (state != null && !state.isError() && (state.getSessionState() != IPrinterAdapter.SessionStates.CLOSED)) {
				PrinterResponse closeShiftResult = sendMessage(new CloseShiftMessage(pass));
				if (closeShiftResult != null && !closeShiftResult.isError()) {
					// After the close command, the printer may still be printing or out of tape.
					// The short state is polled until sub-state 0, with tape requests reported to
					// the listener and printing resumed at sub-state 3.
					state = (ShortStateRequestResponse) sendMessage(new ShortStateRequestMessage(pass));
					while (state.getSubState() != 0) {
						try {
							// Sub-states 1 and 2 ask for tape; any other non-zero value tells the
							// listener the tape is in.
							if (state.getSubState() == 1 || state.getSubState() == 2) {
								if (mPrinterStateListener != null)
									mPrinterStateListener.onRequestInsertTape();
							} else {
								if (mPrinterStateListener != null)
									mPrinterStateListener.onTapeInserted();
							}
							Thread.sleep(100);
							state = (ShortStateRequestResponse) sendMessage(new ShortStateRequestMessage(pass));
							// A failed poll or a closed session ends the wait with that poll's
							// response.
							if (state != null && !state.isError() && (state.getSessionState() != IPrinterAdapter.SessionStates.CLOSED)) {
								if (state.getSubState() == 3) {
									sendMessage(new ContinuePrintMessage(pass));
								}
								continue;
							} else {
								return state;							
							}
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
				// Reaching sub-state 0 returns the close command's own response.
				return closeShiftResult;
			}
			return state;
		} catch (NumberFormatException e) {
			throw new PrinterException(Code.PASSWORD_PARSE);
		} catch (UnsupportedEncodingException e) {
			throw new PrinterException(Code.UNSUPPORTED_ENCODING);
		} catch (Exception e) {
			throw new PrinterException(e, Code.UNKNOWN);
		}
	}

	@Override
	public PrinterResponse PrintXReport() throws PrinterException {
		try {
			Integer pass = Integer.parseInt(mAdminPassword);
			if (pass == null) {
				throw new PrinterException(Code.PASSWORD_PARSE);
			}
			return sendMessage(new PrintXReportMessage(pass));
		} catch (NumberFormatException e) {
			throw new PrinterException(Code.PASSWORD_PARSE);
		} catch (UnsupportedEncodingException e) {
			throw new PrinterException(Code.UNSUPPORTED_ENCODING);
		} catch (Exception e) {
			throw new PrinterException(e, Code.UNKNOWN);
		}
	}

	@Override
	public PrinterResponse PrintImageSimple(int imgHeight) throws PrinterException {
		try {
			Integer pass = Integer.parseInt(mCashierPassword);
			if (pass == null) {
				throw new PrinterException(Code.PASSWORD_PARSE);
			}
			// Heights above 199 are refused before anything is sent.
			if (imgHeight > 199) {
				throw new PrinterException(Code.IMAGE_HEIGHT);
			}
			return sendMessage(new PrintImageMessage(pass, 1, imgHeight));
		} catch (PrinterException e) {
			throw e;
		} catch (NumberFormatException e) {
			throw new PrinterException(Code.PASSWORD_PARSE);
		} catch (UnsupportedEncodingException e) {
			throw new PrinterException(Code.UNSUPPORTED_ENCODING);
		} catch (Exception e) {
			throw new PrinterException(e, Code.UNKNOWN);
		}
	}

	@Override
	public PrinterResponse PrintText(String text, IPrinterAdapter.TextAlignment alignment)
			throws PrinterException {
		try {
			Integer pass = Integer.parseInt(mCashierPassword);
			if (pass == null) {
				throw new PrinterException(Code.PASSWORD_PARSE);
			}
			// Text is cut to the 48-character width before alignment, so the padding counts below
			// never go negative.
			if (text.length() > 48) {
				text = text.substring(0, 48);
			}
			// Right alignment pads on the left to exactly 48 characters; for example, 10
			// characters get 38 leading spaces.
			if (alignment == IPrinterAdapter.TextAlignment.RIGHT) {
				StringBuilder builder = new StringBuilder(text);
				char[] spaces = new char[48 - text.length()];
				Arrays.fill(spaces, ' ');
				builder.insert(0, spaces);
				text = builder.toString();
			}
			// Centering adds only leading spaces, half the free width rounded down. Example: 11
			// characters get (48 - 11) / 2 = 18 spaces, and the right side is not padded. LEFT and
			// other values send the text unchanged.
			if (alignment == IPrinterAdapter.TextAlignment.CENTER) {
				StringBuilder builder = new StringBuilder(32);
				for (int i = 0; i < (48 - text.length()) / 2; i++) {
					builder.append(' ');
				}
				builder.append(text);
				text = builder.toString();
			}
			return sendMessage(new PrintLineMessage(pass, text));
		} catch (NumberFormatException e) {
			throw new PrinterException(Code.PASSWORD_PARSE);
		} catch (UnsupportedEncodingException e) {
			throw new PrinterException(Code.UNSUPPORTED_ENCODING);
		} catch (Exception e) {
			throw new PrinterException(e, Code.UNKNOWN);
		}
	}

	@Override
	public PrinterResponse PrintDivider(String dividerSign) throws PrinterException {
		try {
			Integer pass = Integer.parseInt(mCashierPassword);
			if (pass == null) {
				throw new PrinterException(Code.PASSWORD_PARSE);
			}
			// 48 copies of the sign; a multi-character sign gives a longer line.
			StringBuilder dividerLine = new StringBuilder();
			for (int i = 0; i < 48; i++) {
				dividerLine.append(dividerSign);
			}
			return sendMessage(new PrintLineMessage(pass, dividerLine.toString()));
		} catch (NumberFormatException e) {
			throw new PrinterException(Code.PASSWORD_PARSE);
		} catch (UnsupportedEncodingException e) {
			throw new PrinterException(Code.UNSUPPORTED_ENCODING);
		} catch (Exception e) {
			throw new PrinterException(e, Code.UNKNOWN);
		}
	}

	@Override
	public PrinterResponse PrintHeader(int tabulation, String content, String boundSign)
			throws  PrinterException {
		try {
			Integer pass = Integer.parseInt(mCashierPassword);
			if (pass == null) {
				throw new PrinterException(Code.PASSWORD_PARSE);
			}
			int SPACES_TO_BOUND = tabulation;
			// 46 leaves room for the two bound signs on a 48-character line, indent included.
			if (SPACES_TO_BOUND + content.length() > 46) {
				throw new PrinterException(Code.STRING_LENGTH);
			}
			// Example: tabulation 6, 10 characters of content and sign "*" give "*", 6 spaces, the
			// content, 48 - 6 - 10 - 2 = 30 spaces and "*", 48 characters in all.
			StringBuilder line = new StringBuilder(boundSign);
			for (int i = 0; i < SPACES_TO_BOUND; i++) {
				line.append(' ');
			}
			line.append(content);
			// Right padding fills to 48 minus both bound signs.
			for (int i = 0; i < 48 - SPACES_TO_BOUND - content.length() - 2; i++) {
				line.append(' ');
			}
			line.append(boundSign);
			return sendMessage(new PrintLineMessage(pass, line.toString()));
		} catch (PrinterException e) {
			throw e;
		} catch (NumberFormatException e) {
			throw new PrinterException(Code.PASSWORD_PARSE);
		} catch (UnsupportedEncodingException e) {
			throw new PrinterException(Code.UNSUPPORTED_ENCODING);
		} catch (Exception e) {
			throw new PrinterException(e, Code.UNKNOWN);
		}
	}

	@Override
	public PrinterResponse PrintInvoiceNumber(String title, String invoiceNumber)
			throws PrinterException {
		try {
			Integer pass = Integer.parseInt(mCashierPassword);
			if (pass == null) {
				throw new PrinterException(Code.PASSWORD_PARSE);
			}
			// A null number is rejected with ILLEGAL_ARGUMENT, which the rethrow below keeps
			// intact.
			if (invoiceNumber == null) {
				throw new PrinterException(Code.ILLEGAL_ARGUMENT);
			}
			StringBuilder line = new StringBuilder(title);
			// Spaces fill the gap so the title and number span 48 characters, and a negative count
			// adds none. Example: a 30-character title and a 10-character number give 8 spaces; a
			// 40-character title gives -2, so the line is 50 characters.
			int spaces = 48 - (title.length() + invoiceNumber.length());
			for (int i = 0; i < spaces; i++) {
				line.append(' ');
			}
			line.append(invoiceNumber);
			// A line wider than the tape is split: the title goes on its own line, then PrintText
			// prints the number right-aligned.
			if (line.length() > getTapeWidth()) {
				PrinterResponse response = sendMessage(new PrintLineMessage(pass, title.toString()));
				if (response != null && !response.isError()) {
					response = PrintText(invoiceNumber.toString(), IPrinterAdapter.TextAlignment.RIGHT);
				}
				return response;
			}
			return sendMessage(new PrintLineMessage(pass, line.toString()));
		} catch (PrinterException e) {
			throw e;
		} catch (NumberFormatException e) {
			throw new PrinterException(Code.PASSWORD_PARSE);
		} catch (UnsupportedEncodingException e) {
			throw new PrinterException(Code.UNSUPPORTED_ENCODING);
		} catch (Exception e) {
			throw new PrinterException(e, Code.UNKNOWN);
		}
	}

	@Override
	public PrinterResponse Scroll(int lines) throws PrinterException {
		try {
			Integer pass = Integer.parseInt(mCashierPassword);
			if (pass == null) {
				throw new PrinterException(Code.PASSWORD_PARSE);
			}
			// The count is narrowed to a byte, so only values from -128 to 127 pass unchanged; 300
			// becomes 44.
			return sendMessage(new ScrollingMessage(pass, (byte)lines));
		} catch (NumberFormatException e) {
			throw new PrinterException(Code.PASSWORD_PARSE);
		} catch (UnsupportedEncodingException e) {
			throw new PrinterException(Code.UNSUPPORTED_ENCODING);
		} catch (Exception e) {
			throw new PrinterException(e, Code.UNKNOWN);
		}
	}

	@Override
	public PrinterResponse ContinuePrint() throws PrinterException {
		try {
			// Resuming printing uses the admin password.
			Integer pass = Integer.parseInt(mAdminPassword);
			if (pass == null) {
				throw new PrinterException(Code.PASSWORD_PARSE);
			}
			return sendMessage(new ContinuePrintMessage(pass));
		} catch (NumberFormatException e) {
			throw new PrinterException(Code.PASSWORD_PARSE);
		} catch (UnsupportedEncodingException e) {
			throw new PrinterException(Code.UNSUPPORTED_ENCODING);
		} catch (Exception e) {
			throw new PrinterException(e, Code.UNKNOWN);
		}
	}

	@Override
	public FiscalStateResponse getFiscalState() throws PrinterException {
		try {
			Integer pass = Integer.parseInt(mAdminPassword);
			if (pass == null) {
				throw new PrinterException(Code.PASSWORD_PARSE);
			}
			// A reply of another type makes this cast throw, which the last catch reports as
			// UNKNOWN.
			LongStateRequestResponse stateResponse = (LongStateRequestResponse) sendMessage(new LongStateRequestMessage(pass));
			// No reply, or an error reply, is wrapped whole in a FiscalStateResponse so the caller
			// sees the failure.
			if (stateResponse == null || stateResponse.isError()) {
				return new FiscalStateResponse(stateResponse);
			}
			// cvc stays 0 unless the long state reports the FMD as available and the second query
			// succeeds.
			int cvc = 0;
			if (stateResponse.isFMDavailible()) {
				GetFMDStateRespone fmdStateResponse = (GetFMDStateRespone) sendMessage(new GetFMDStateMessage(pass));
				if (fmdStateResponse != null && !fmdStateResponse.isError()) {
					cvc = fmdStateResponse.getLastClosedDocCVC();
				}
			}
			// The shift number is the last closed one plus 1, and only when cvc is non-zero.
			// Example: last closed 12 with cvc 5 gives 13, while cvc 0 gives 0.
			return new FiscalStateResponse(stateResponse.getDeviceID(), (cvc == 0) ? 0 : stateResponse.getLastClosedShiftID() + 1, cvc, stateResponse.getLastDocumentID());
		} catch (NumberFormatException e) {
			throw new PrinterException(Code.PASSWORD_PARSE);
		} catch (UnsupportedEncodingException e) {
			throw new PrinterException(Code.UNSUPPORTED_ENCODING);
		} catch (Exception e) {
			// Here the cause is printed rather than attached to the thrown exception.
			e.printStackTrace();
			throw new PrinterException(Code.UNKNOWN);
		}
	}

	@Override
	public PrinterResponse isAvailable() throws PrinterException {
		// The whole body loops: each pass sends one short-state request, then either returns or
		// resumes or waits and asks again.
		while (true) try {
			Integer pass = Integer.parseInt(mCashierPassword);
			if (pass == null) {
				throw new PrinterException(Code.PASSWORD_PARSE);
			}
			ShtrihMobileResponse response = sendMessage(new ShortStateRequestMessage(pass));
			if (response == null || response.isError() || !(response instanceof ShortStateRequestResponse)) {
				// A missing, error or unexpected reply marks the adapter UNAVALIBLE and is
				// returned as is, so the caller gets null when no link exists.
				mState = IPrinterAdapter.SessionStates.UNAVALIBLE;
				return response;
			}
			// mState follows the session state of every successful poll, even on passes that
			// continue.
			mState = ((ShortStateRequestResponse) response).getSessionState();
			// Sub-state 3 is resumed with ContinuePrint, and any other non-zero sub-state is
			// polled every 100 ms; both ask again in this loop, so the call returns only at
			// sub-state 0 or on an error.
			if (((ShortStateRequestResponse) response).getSubState() == 3) {
				sendMessage(new ContinuePrintMessage(pass));
				continue;
			}
			if (((ShortStateRequestResponse) response).getSubState() == 0) {
				return response;
			}
			if (((ShortStateRequestResponse) response).getSubState() == 1 || ((ShortStateRequestResponse) response).getSubState() == 2) {
				if (mPrinterStateListener != null)
					mPrinterStateListener.onRequestInsertTape();
			} else {
				if (mPrinterStateListener != null)
					mPrinterStateListener.onTapeInserted();
			}
			// An interrupt here is only logged, and polling goes on.
			try {
				Thread.sleep(100);
			} catch (InterruptedException ex) {
				ex.printStackTrace();
			}
			continue;
		} catch (NumberFormatException e) {
			throw new PrinterException(Code.PASSWORD_PARSE);
		} catch (UnsupportedEncodingException e) {
			throw new PrinterException(Code.UNSUPPORTED_ENCODING);
		} catch (Exception e) {
			throw new PrinterException(e, Code.UNKNOWN);
		}
	}

	@Override
	public boolean isOnPrintNow() throws PrinterException {
		try {
			Integer pass = Integer.parseInt(mCashierPassword);
			if (pass == null) {
				throw new PrinterException(Code.PASSWORD_PARSE);
			}
			ShtrihMobileResponse response = sendMessage(new ShortStateRequestMessage(pass));
			// Returns false only for a good short-state reply with sub-state 0; no reply, an error
			// or any non-zero sub-state gives true.
			if (response == null || response.isError() || !(response instanceof ShortStateRequestResponse)) {
				return true;
			}
			if (((ShortStateRequestResponse) response).getSubState() == 5) {
				return true;
			}
			if (((ShortStateRequestResponse) response).getSubState() != 0) {
				return true;
			}
			return false;
		} catch (NumberFormatException e) {
			throw new PrinterException(Code.PASSWORD_PARSE);
		} catch (UnsupportedEncodingException e) {
			throw new PrinterException(Code.UNSUPPORTED_ENCODING);
		} catch (Exception e) {
			throw new PrinterException(e, Code.UNKNOWN);
		}
	}

	@Override
	public Boolean synchronizeTaxes(List<TaxHolder> taxRates)
			throws PrinterException {
		try {
			Integer pass = Integer.parseInt(mAdminPassword);
			if (pass == null) {
				throw new PrinterException(Code.PASSWORD_PARSE);
			}
			// More than four rates cannot fit the four rows scanned below, so they are rejected up
			// front.
			if (taxRates.size() > 4) {
				throw new PrinterException(Code.TAXES_QUANTITY);
			}
			ShtrihMobileResponse response = null;
			// Rows 1 to 4 of the tax table are scanned for each rate. The first row whose name
			// matches ignoring case, and whose rate is exactly equal, becomes that rate's printer
			// index. The method returns false as soon as one rate matches no row, and null when a
			// read gets no reply.
			for (TaxHolder taxRate : taxRates) {
				boolean canUseCurrent = false;
				for (short row = 1; row <= Tables.TAXES.Rows; row++) {
					response = sendMessage(new ReadTableValueMessage(pass, Tables.TAXES.Num, 1, row));
					if (response == null) {
						return null;
					} else if (response.isError()) {
						return false;
					} else {
						// A zero byte is appended so that getShort has two bytes even if the field
						// came back with one. Example: little-endian bytes 8, 7 give 0x0708 =
						// 1800, so rate = 0.18.
						byte[] bResponse = new byte[response.getResponse().length + 1];
						System.arraycopy(response.getResponse(), 0, bResponse, 0, bResponse.length - 1);
						ByteBuffer buffer = ByteBuffer.wrap(bResponse);
						buffer.order(ByteOrder.LITTLE_ENDIAN);
						double rate = buffer.getShort() / 10000.0;
						response = sendMessage(new ReadTableValueMessage(pass, Tables.TAXES.Num, 2, row));
						if (response.isError()) {
							return false;
						} else {
							// Names are decoded as cp1251 and trimmed before the case-insensitive
							// comparison, so trailing blanks in the field do not prevent a match.
							String name = new String(response.getResponse(), "cp1251");
							name = name.trim();
							// The rate is compared as a double with no tolerance, so the TaxHolder
							// value must equal the decoded rate exactly.
							if (!taxRate.getName().toLowerCase().equals(name.toLowerCase()) || taxRate.getValue() != rate) {
								continue;
							} else {
								// Rows are numbered from 1; this number is what later Sale,
								// ReturnSale and CloseInvoice calls put in their tax slots.
								taxRate.setPrinterTaxIndex(row);
								canUseCurrent = true;
								break;
							}
						}
					}
				}
				if (!canUseCurrent) {
					return false;
				}
			}
			// An empty list returns true without sending any request.
			return true;
		} catch (PrinterException e) {
			throw e;
		} catch (NumberFormatException e) {
			throw new PrinterException(Code.PASSWORD_PARSE);
		} catch (UnsupportedEncodingException e) {
			throw new PrinterException(Code.UNSUPPORTED_ENCODING);
		} catch (Exception e) {
			throw new PrinterException(e, Code.UNKNOWN);
		}
	}

	@Override
	public Boolean synchronizeTaxCalcMode(int taxMode) throws PrinterException {
		try {
			Integer pass = Integer.parseInt(mAdminPassword);
			if (pass == null) {
				throw new PrinterException(Code.PASSWORD_PARSE);
			}
			// Reads the tax calculation field of the type-and-mode table and compares its first
			// byte with taxMode; no reply gives null, and an error gives false.
			ShtrihMobileResponse response = sendMessage(new ReadTableValueMessage(pass, Tables.TYPE_AND_MODE.Num, Tables.TYPE_AND_MODE.Field_TaxCalcMode, Tables.TYPE_AND_MODE.Rows));
			if (response == null) {
				return null;
			} else if (response.isError()) {
				return false;
			} else {
				// Same one-byte padding as in synchronizeTaxes; only the first byte is compared,
				// so byte order plays no part here.
				byte[] bResponse = new byte[response.getResponse().length + 1];
				System.arraycopy(response.getResponse(), 0, bResponse, 0, bResponse.length - 1);
				ByteBuffer buffer = ByteBuffer.wrap(bResponse);
				buffer.order(ByteOrder.LITTLE_ENDIAN);
				return (buffer.get() == taxMode);
			}
		} catch (NumberFormatException e) {
			throw new PrinterException(Code.PASSWORD_PARSE);
		} catch (UnsupportedEncodingException e) {
			throw new PrinterException(Code.UNSUPPORTED_ENCODING);
		} catch (Exception e) {
			throw new PrinterException(e, Code.UNKNOWN);
		}
	}

	@Override
	public int getHeaderMaxLength() {
		// Matches the bound PrintHeader enforces: 48 columns less two bound signs.
		return 46;
	}
	
	@Override
	public int getTapeWidth() {
		// Matches the 48 hard-coded in this class's line builders; PrintInvoiceNumber uses this
		// value to decide when to split a line.
		return 48;
	}
	
	@Override
	public int getHeaderMinTabulation() {
		return 6;
	}

	@Override
	public int getHeaderMaxTabulation() {
		return 12;
	}
	
	@Override
	public PrinterResponse SetUserData(Map<String, Object> params)
			throws PrinterException {
		try {
			Integer pass = Integer.parseInt(mAdminPassword);
			if (pass == null) {
				throw new PrinterException(Code.PASSWORD_PARSE);
			}
			// All writes are built first, so bad input throws before anything reaches the printer;
			// the queue is then sent in order.
			ArrayList<ShtrihMobileMessage> setupMessagesQueue = new ArrayList<ShtrihMobileMessage>();
			{
				// A missing or non-string CashierName fails here with an exception, reported as
				// UNKNOWN by the last catch.
				String name = (String) params.get("CashierName");
				// The name is cut to 21 characters, the same number given to both name writes
				// below.
				if (name.length() > 21) {
					name = name.substring(0, 21);
				}
				ChangeTableValueMessage<String> changeName = new ChangeTableValueMessage<String>(pass, name, 21, 2, 2, 1);
				changeName.fillWithSpaces(false);
				setupMessagesQueue.add(changeName);
				ChangeTableValueMessage<String> changeAdminName = new ChangeTableValueMessage<String>(pass, name, 21, 2, 2, 30);
				changeAdminName.fillWithSpaces(false);
				setupMessagesQueue.add(changeAdminName);
				String visa = (String) params.get("Visa");
				ChangeTableValueMessage<String> setVisa = new ChangeTableValueMessage<String>(pass, visa, 57, 5, 1, 2);
				setVisa.fillWithSpaces(false);
				setupMessagesQueue.add(setVisa);
				String mastercard = (String) params.get("Mastercard");
				ChangeTableValueMessage<String> setMasterCard = new ChangeTableValueMessage<String>(pass, mastercard, 57, 5, 1, 3);
				setMasterCard.fillWithSpaces(false);
				setupMessagesQueue.add(setMasterCard);
				String card = (String) params.get("Card");
				ChangeTableValueMessage<String> setCard = new ChangeTableValueMessage<String>(pass, card, 57, 5, 1, 4);
				setCard.fillWithSpaces(false);
				setupMessagesQueue.add(setCard);
				// TaxCalcMode must be present as an Integer; its value is narrowed to a byte for
				// the table write.
				int taxCalcMode = (int) params.get("TaxCalcMode");
				setupMessagesQueue.add(new ChangeTableValueMessage<Byte>(pass, (byte)taxCalcMode, 1, 1, 6, 1));
				byte printTaxesOnCloseInvoice = 1;
				setupMessagesQueue.add(new ChangeTableValueMessage<Byte>(pass, printTaxesOnCloseInvoice, 1, 1, 8, 1));
				byte saveInvoiceBuffer = 1;
				setupMessagesQueue.add(new ChangeTableValueMessage<Byte>(pass, saveInvoiceBuffer, 1, 1, 11, 1));
				byte printOnClose = 0;
				setupMessagesQueue.add(new ChangeTableValueMessage<Byte>(pass, printOnClose, 1, 1, 12, 1));
				ArrayList<Map.Entry<String, Double>> taxes = (ArrayList<Map.Entry<String, Double>>) params.get("Taxes");
				if (taxes != null) {
					// More than four taxes, a name over 57 characters or a rate above 99.99 throws
					// IllegalArgumentException, which is mapped to ILLEGAL_ARGUMENT below.
					if (taxes.size() > 4) {
						throw new IllegalArgumentException();
					}
					{
						int taxIndex = 0;
						for (Map.Entry<String, Double> tax : taxes) {
							if (tax.getKey().length() > 57 || tax.getValue() > 99.99) {
								throw new IllegalArgumentException();
							}
							// Rates are sent scaled by 10000 and truncated to a short; for
							// example, 0.18 becomes 1800, the value synchronizeTaxes divides back.
							short taxRate = (short)(tax.getValue() * 10000.0);
							// Tax rows are numbered from 1 in list order, matching the row numbers
							// synchronizeTaxes later finds.
							setupMessagesQueue.add(new SetTaxRateMessage(pass, taxRate, ++taxIndex));
							ChangeTableValueMessage<String> changeTaxRateName = new ChangeTableValueMessage<String>(pass, tax.getKey(), 57, 6, 2, taxIndex);
							changeTaxRateName.fillWithSpaces(false);
							setupMessagesQueue.add(changeTaxRateName);
						}
					}
				}
			}
			ShtrihMobileResponse response = null;
			// Messages are sent one by one. The first error response is returned and the rest are
			// skipped; otherwise the last response is returned.
			for (ShtrihMobileMessage message : setupMessagesQueue) {
				response = sendMessage(message);
				if (response.isError()) {
					return response;
				}
			}
			return response;
		} catch (NumberFormatException e) {
			throw new PrinterException(Code.PASSWORD_PARSE);
		} catch (IllegalArgumentException e) {
			throw new PrinterException(Code.ILLEGAL_ARGUMENT);
		} catch (Exception e) {
			PrinterException ex = new PrinterException(e, Code.UNKNOWN);
			// The wrapper takes the cause's stack trace, so logs point at the line that failed.
			ex.setStackTrace(e.getStackTrace());
			throw ex;
		}
	}

	@Override
	public int getTaxCalcModeValue(IPrinterAdapter.TaxCalcModes mode) {
		// FOR_EACH and any unlisted mode map to 0, and FOR_TOTAL maps to 1.
		switch (mode) {
			case FOR_EACH:
				return 0;
	
			case FOR_TOTAL:
				return 1;
			
			default:
				return 0;
		}
	}

	@Override
	public GetRegistersResponse getRegisters() throws PrinterException {
		try {
			Integer pass = Integer.parseInt(mCashierPassword);
			if (pass == null) {
				throw new PrinterException(Code.PASSWORD_PARSE);
			}
			// Builds an XML document with a ZReport root holding CashRegisters and
			// OperationRegisters lists; each entry carries its Number and Value attributes.
			Document document;

			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			DocumentBuilder docBuilder = factory.newDocumentBuilder();
			// создаем пустой объект документа
			document = docBuilder.newDocument();
			// создаем корневой элемент
			Element rootElement = document.createElement("ZReport");
			document.appendChild(rootElement);

			Node cashRegisters = document.createElement("CashRegisters");
			rootElement.appendChild(cashRegisters);
			// Registers 0 to 248 inclusive, one request each: 249 requests before the operational
			// registers.
			for (int i = 0; i <= 248; i++) {
				ReadCashRegisterResponse readCashRegisterResponse = (ReadCashRegisterResponse) sendMessage(new ReadCashRegisterMessage(pass, i));
				// The first failed read ends the report: it returns null when there was no reply,
				// and otherwise the error wrapped in a GetRegistersResponse.
				if (readCashRegisterResponse == null || readCashRegisterResponse.isError()) {
					return (readCashRegisterResponse == null) ? null : new GetRegistersResponse(readCashRegisterResponse);
				} else {
					Element nextRegister = document.createElement("CashRegister");
					nextRegister.setAttribute("Number", String.valueOf(i));
					nextRegister.setAttribute("Value", String.valueOf(readCashRegisterResponse.getValue()));
					cashRegisters.appendChild(nextRegister);
				}
			}

			Node operationalRegisters = document.createElement("OperationRegisters");
			rootElement.appendChild(operationalRegisters);
			// Operational registers 0 to 178 inclusive: 179 more requests.
			for (int i = 0; i <= 178; i++) {
				ReadOperationalRegisterResponse readOperationalRegisterResponse = (ReadOperationalRegisterResponse) sendMessage(new ReadOperationalRegisterMessage(pass, i));
				if (readOperationalRegisterResponse == null || readOperationalRegisterResponse.isError()) {
					return (readOperationalRegisterResponse == null) ? null : new GetRegistersResponse(readOperationalRegisterResponse);
				} else {
					Element nextRegister = document.createElement("OperationRegister");
					nextRegister.setAttribute("Number", String.valueOf(i));
					nextRegister.setAttribute("Value", String.valueOf(readOperationalRegisterResponse.getValue()));
					operationalRegisters.appendChild(nextRegister);
				}
			}

			// A default Transformer serialises the document to a string, which becomes the
			// successful response.
			DOMSource domSource = new DOMSource(document);
			StringWriter writer = new StringWriter();
			StreamResult result = new StreamResult(writer);
			TransformerFactory tf = TransformerFactory.newInstance();
			Transformer transformer = tf.newTransformer();
			transformer.transform(domSource, result);
			return new GetRegistersResponse(writer.toString());
		} catch (NumberFormatException e) {
			throw new PrinterException(Code.PASSWORD_PARSE);
		} catch (UnsupportedEncodingException e) {
			throw new PrinterException(Code.UNSUPPORTED_ENCODING);
		} catch (Exception e) {
			e.printStackTrace();
			throw new PrinterException(Code.UNKNOWN);
		}
	}

	@Override
	public GetCurrentCashResponse getCurrentCash() throws PrinterException {
		try {
			Integer pass = Integer.parseInt(mCashierPassword);
			if (pass == null) {
				throw new PrinterException(Code.PASSWORD_PARSE);
			}
			// Reads only the cash register numbered 241 and returns its value; a failure carries
			// the printer's error code and message.
			ReadCashRegisterResponse readCashRegisterResponse = (ReadCashRegisterResponse) sendMessage(new ReadCashRegisterMessage(pass, 241));
			if (readCashRegisterResponse == null || readCashRegisterResponse.isError()) {
				return (readCashRegisterResponse == null) ? null : new GetCurrentCashResponse(readCashRegisterResponse.getErrorCode(), readCashRegisterResponse.getErrorMessage());
			} else {
				return new GetCurrentCashResponse(readCashRegisterResponse.getValue());
			}
		} catch (NumberFormatException e) {
			throw new PrinterException(Code.PASSWORD_PARSE);
		} catch (UnsupportedEncodingException e) {
			throw new PrinterException(Code.UNSUPPORTED_ENCODING);
		} catch (Exception e) {
			e.printStackTrace();
			throw new PrinterException(Code.UNKNOWN);
		}
	}
}
