/*
 * Connects CSwiperController events to a ReaderListener and keeps the reader listening for cards.
 * Start creates the controller with this object as its state listener and launches a thread that,
 * every 500 ms while the device is present and idle, reports the battery level once and then stops
 * and restarts swiping unless a PIN is awaited. Stop interrupts that thread and, under the
 * controller's lock, resets, stops and deletes the controller. isWaitingForPin is shared by
 * requestPin, the PIN callbacks and the polling thread, and each on... callback returns at once
 * after Stop.
 */
package ru.valvovo.hardware.reader.bbpos.cswiper;

import android.content.Context;
import android.util.Log;

import com.bbpos.cswiper.CSwiperController;

import java.util.HashMap;

import ru.valvovo.hardware.reader.IReaderHandler;
import ru.valvovo.hardware.reader.ReaderListener;

public class CSwiperReaderHandler implements IReaderHandler,
		CSwiperController.CSwiperStateChangedListener, CSwiperController.CSwiperAutoConfigCallback {
	private static final String logTag = "CSWIPER";
	/**
	 * Voltage counted as 100 percent: the polling thread divides the reported voltage by it.
	 */
	private static final double MAX_VOLTAGE = 3;
	private CSwiperController mController;
	/**
	 * True while PIN entry runs; the polling thread then stops the swiper without restarting it.
	 * Volatile because requestPin, the callbacks and the polling thread touch it from different
	 * threads.
	 */
	private volatile boolean isWaitingForPin;
	/**
	 * True once the battery level was read; Start and onDeviceUnplugged clear it so the next idle
	 * pass reads it again.
	 */
	private volatile boolean hasBatteryInfo;
	private ReaderListener readerListener = null;
	private Context mContext;
	private Thread swiperThread;
	/**
	 * Starts true so the first Start runs; guards Start and Stop against repeats.
	 */
	private volatile boolean isStopped;

	public CSwiperReaderHandler(Context context, ReaderListener listener) {
		super();
		mContext = context;
		SetListener(listener);
		isStopped = true;
	}

	@Override
	public void Stop() {
		// Repeated Stop calls return here, so the teardown runs once per Start.
		if (isStopped)
			return;
		// Set first: the polling thread rechecks it after taking the controller lock, so once Stop
		// holds the lock no later pass calls startCSwiper.
		isStopped = true;
		if (swiperThread != null)
			swiperThread.interrupt();
		swiperThread = null;
		// The listener is dropped, so after a later Start no events are delivered until
		// SetListener is called again.
		SetListener(null);
		if (mController != null) {
			synchronized (mController) {
				mController.resetCSwiperConfigToDefault();
				mController.stopCSwiper();
				mController.deleteCSwiper();
			}
		}
		// Nulled so the next Start creates a fresh controller and isConnected reports false in
		// between.
		mController = null;

		Log.i(logTag, "Stopped CSWIPER Controller!");
		System.gc();
	}

	@Override
	public void Start() {
		if (!isStopped)
			return;
		isStopped = false;
		hasBatteryInfo = false;
		if (mController == null) {
			// Passing this object makes the on... methods below receive the controller's events.
			mController = CSwiperController.createInstance(mContext, this);
			mController.setDetectDeviceChange(true);
		}
		mController.resetCSwiperConfigToDefault();
		swiperThread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					while (true) {
						// Stop() nulls mController from another thread, so each pass works on one
						// copy of it.
						CSwiperController controller = mController;
						if (!isStopped && controller != null
								&& controller.isDevicePresent()
								&& controller.getCSwiperState() == CSwiperController.CSwiperControllerState.STATE_IDLE) {

							if (!hasBatteryInfo) {

								// Set before the read, so an empty or unparsable reading is not
								// retried until Start or an unplug clears the flag.
								hasBatteryInfo = true;
								String voltageString = controller
										.getBatteryVoltage();
								if (voltageString.length() > 0) {
									// Converts volts to a percentage of MAX_VOLTAGE: "2.7" gives
									// round(100 * 2.7 / 3) = 90. A string that does not parse is
									// swallowed by the catch below and no level is sent.
									try {
										if (readerListener != null)
											readerListener
													.onBatteryStatus((int) Math
															.round(100 * Double
																	.parseDouble(voltageString)
																	/ MAX_VOLTAGE));
									} catch (Exception ex) {

									}
								}
							}

							// Locks on the controller, as Stop does before deleting it, so a
							// stopped handler no longer drives it.
							synchronized (controller) {
								if (!isStopped) {
									// restart the swiper so it keeps listening for a card
									controller.stopCSwiper();
									if (!isWaitingForPin)
										controller.startCSwiper();

								}
							}
						}
						// An interrupt from Stop, whether it arrives during this sleep or earlier
						// in the pass, makes this sleep throw and ends the thread.
						Thread.sleep(500);

					}
				} catch (InterruptedException e) {
					;
				}
			}
		});
		swiperThread.start();
		Log.i(logTag, "Started CSWIPER Controller!");
	}

	@Override
	public void pause() {
		// Pausing is a full Stop, which also drops the listener.
		Stop();
	}

	@Override
	public void resume() {
		Start();
	}

	@Override
	public boolean isConnected() {
		// False after Stop, since the controller is then null.
		return (mController != null) && mController.isDevicePresent();
	}

	@Override
	public boolean isWireless() {
		return false;
	}

	@Override
	public boolean isPinInputSupported() {
		return true;
	}

	@Override
	public boolean requestSignForEMV() {
		return false;
	}

	@Override
	public void setAcceptEMV(boolean doEMV) {

	}

	@Override
	public void setCurrencyName(String currencyName) {

	}

	@Override
	public void SetListener(ReaderListener listener) {
		readerListener = listener;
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
	public void requestPin() {
		// Set first so the polling thread stops restarting the swiper while PIN entry is set up.
		isWaitingForPin = true;
		mController.stopCSwiper();
		try {
			// Blocks the caller for 500 ms between stopping the swiper and starting PIN entry; if
			// interrupted, the trace is printed and PIN entry still starts.
			Thread.sleep(500);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		mController.startPinEntry();

	}

	@Override
	public boolean canDetectChip() {
		return false;
	}

	@Override
	public boolean requestSignForSwipe() {
		return true;
	}

	public void cancelRequestPin() {
		// Clearing the flag lets the next idle pass of the polling thread restart card swiping.
		isWaitingForPin = false;

	};

	public void onEPBDetected() {
		if (isStopped)
			return;
		Log.i(logTag, "onEPBDetected");
	};

	public void onPinEntryDetected(
			CSwiperController.PINKey pinKey) {
		if (isStopped)
			return;
		if (readerListener != null) {
			// Any key not listed below keeps KEY_NUM.
			ReaderListener.PinPadKeyCode pinPadCode = ReaderListener.PinPadKeyCode.KEY_NUM;
			switch (pinKey) {
			case KEY_ENTER:
				pinPadCode = ReaderListener.PinPadKeyCode.KEY_OK;
				break;
			case KEY_PIN:
				pinPadCode = ReaderListener.PinPadKeyCode.KEY_NUM;
				break;
			case KEY_CLEAR:
			case KEY_CANCEL:
				pinPadCode = ReaderListener.PinPadKeyCode.KEY_CANCEL;
				break;

			}
			readerListener.onPinPadPressed(pinPadCode);
		}
		Log.i(logTag, "onPinEntryDetected [" + pinKey.toString() + "]");
	};

	public void onWaitingForPinEntry() {
		if (isStopped)
			return;
		// PIN entry begun from the controller side also holds off the polling thread's restarts.
		isWaitingForPin = true;
		Log.i(logTag, "onWaitingForPinEntry");
	};

	public void onCardSwipeDetected() {
		if (isStopped)
			return;
		Log.i(logTag, "onCardSwipeDetected");
	};

	public void onDecodeCompleted(HashMap<String, String> decodeData) {
		if (isStopped)
			return;
		// Iterates over a copy of the key set so logging does not depend on the map staying
		// unchanged. Only the keys are logged: the values hold card and PIN data.
		for (String key : decodeData.keySet().toArray(
				new String[decodeData.keySet().size()])) {
			Log.i("iboxPro", key);
		}

		// A decode holding both keys is a PIN result: it ends the PIN wait and passes the
		// ksnForEPB value followed by the epb value.
		if (decodeData.containsKey("epb") && decodeData.containsKey("ksnForEPB")) {
			cancelRequestPin();
			if (readerListener != null)
				readerListener.onPinEntered(decodeData.get("ksnForEPB")
						+ decodeData.get("epb"));
		} else {
			// Otherwise it is a swipe: the listener gets the ksn value followed by the encTracks
			// value; a missing key contributes the text "null".
			String ksn = decodeData.get("ksn");

			String track2 = decodeData.get("encTracks");
			if (readerListener != null)
				readerListener.onCardSwiped(ksn + track2);
		}
		Log.i(logTag, "onDecodeCompleted");
	};

	public void onDecodeError(CSwiperController.DecodeResult decodeResult) {
		if (isStopped)
			return;
		if (readerListener != null)
			readerListener.onError();
		Log.i(logTag, "onDecodeError");
	};

	public void onWaitingForCardSwipe() {
		if (isStopped)
			return;
		if (readerListener != null)
			readerListener.onWaitingForCard();
		Log.i(logTag, "onWaitingForCardSwipe");
	};

	public void onDevicePlugged() {
		if (isStopped)
			return;
		if (readerListener != null)
			readerListener.onConnectionChanged(true);
		Log.i(logTag, "onDevicePlugged");
	};

	public void onDeviceUnplugged() {
		if (isStopped)
			return;
		// Cleared so the next plugged device gets its battery read and the polling thread resumes
		// swiping.
		hasBatteryInfo = false;
		isWaitingForPin = false;
		if (readerListener != null)
			readerListener.onConnectionChanged(false);
		Log.i(logTag, "onDeviceUnplugged");

	};

	public void onError(int errorCode, String message) {
		if (isStopped)
			return;
		// Every error is logged, including the one filtered below.
		Log.i(logTag, "onError error: " + String.valueOf(errorCode) + " | " + message);
		// error -8 is ignored while waiting for the PIN
		if (!(isWaitingForPin && errorCode == -8) && readerListener != null)
			readerListener.onError();
	};

	public void onInterrupted() {
		if (isStopped)
			return;
		Log.i(logTag, "onInterrupted");
	};

	public void onNoDeviceDetected() {
		if (isStopped)
			return;
		Log.i(logTag, "onNoDeviceDetected");
	};

	public void onTimeout() {
		if (isStopped)
			return;
		// While a PIN is awaited, a timeout restarts PIN entry through requestPin, which also
		// blocks this callback for 500 ms.
		if (isWaitingForPin)
			requestPin();
		Log.i(logTag, "onTimeout");
	};

	public void onWaitingForDevice() {
		if (isStopped)
			return;
		Log.i(logTag, "onWaitingForDevice");
	};

	public void onGetKsnCompleted(String ksn) {
		if (isStopped)
			return;
		Log.i(logTag, "onGetKsnCompleted");
	};

	@Override
	public void onAutoConfigCompleted(boolean isDefaultSettings, String autoConfigSettings) {
		if (isStopped)
			return;
		// The auto-configuration outcome ends initialisation: StopInit(true) here, StopInit(false)
		// in onAutoConfigError.
		if (readerListener != null)
			readerListener.StopInit(true);
		Log.i(logTag, "onAutoConfigCompleted");
	}

	@Override
	public void onAutoConfigError(int errorCode) {
		if (isStopped)
			return;
		if (readerListener != null)
			readerListener.StopInit(false);
		Log.i(logTag, "onAutoConfigError error: " + String.valueOf(errorCode));
	}

}
