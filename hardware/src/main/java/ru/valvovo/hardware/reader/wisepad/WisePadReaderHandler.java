/*
 * Connects the app's ReaderListener to a Bluetooth WisePad reader. It drives a WisePadController
 * and takes that controller's callbacks itself. Start connects, or asks for device info when the
 * reader is already present, and the device-info reply arms card detection. A chip card starts
 * EMV, whose amount, time, application and online requests are answered from stored values and the
 * listener, and the reader's result is mapped onto the listener's transactionResult. The volatile
 * isStopped and isPaused flags turn most callbacks into no-ops, and several replies run on
 * short-lived threads after half-second sleeps, so fields are touched from more than one thread.
 */
package ru.valvovo.hardware.reader.wisepad;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.util.Log;

import com.bbpos.wisepad.WisePadController;
import com.bbpos.wisepad.WisePadController.BatteryStatus;
import com.bbpos.wisepad.WisePadController.CheckCardMode;
import com.bbpos.wisepad.WisePadController.CheckCardResult;
import com.bbpos.wisepad.WisePadController.CurrencyCharacter;
import com.bbpos.wisepad.WisePadController.DisplayText;
import com.bbpos.wisepad.WisePadController.EmvOption;
import com.bbpos.wisepad.WisePadController.Error;
import com.bbpos.wisepad.WisePadController.PhoneEntryResult;
import com.bbpos.wisepad.WisePadController.PinEntryResult;
import com.bbpos.wisepad.WisePadController.PrinterResult;
import com.bbpos.wisepad.WisePadController.StartEmvResult;
import com.bbpos.wisepad.WisePadController.TerminalSettingStatus;
import com.bbpos.wisepad.WisePadController.TransactionResult;
import com.bbpos.wisepad.WisePadController.TransactionType;
import com.bbpos.wisepad.WisePadController.WisePadControllerListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;

import ru.valvovo.hardware.reader.IReaderHandler;
import ru.valvovo.hardware.reader.ReaderListener;
import ru.valvovo.hardware.reader.ReaderListener.PinPadKeyCode;
import ru.valvovo.hardware.reader.ReaderListener.transactionResult;

public class WisePadReaderHandler implements IReaderHandler, WisePadControllerListener {

    /**
     * Passed as "pinEntryTimeout" in the parameters that requestPin hands to startPinEntry.
     */
    private static final int PIN_ENTRY_TIMEOUT = 120;
    /**
     * Fixed value sent as "randomNumber" with every PIN entry request.
     */
    private static final String PIN_ENTRY_FID_46 = "464702FD881AEB0A";

	private WisePadController mController = null;
	private static final String logTag = "WISEPAD";
	private volatile ReaderListener readerListener = null;
	/**
	 * Set by Stop and cleared by Start (or resume through Start). Callbacks check it and drop
	 * their work while it is set.
	 */
	private volatile boolean isStopped;
	/**
	 * Set by pause and cleared by Start and resume. It blocks callbacks the same way as isStopped.
	 */
	private volatile boolean isPaused;
	/**
	 * True from requestPin until the entry is cancelled. onReturnPinEntryResult forwards a result
	 * only while it is true, so a cancelled entry's late reply is dropped.
	 */
	private volatile boolean isWaiting4Pin;
	private String btAddress = null;
	/**
	 * Marks that a card read should lead to a transaction. Chip results start EMV only while it is
	 * set, and NOT_ICC and NONE results are acted on only while it is set. onError clears it when
	 * reporting, so a burst of errors reaches the listener once.
	 */
	private boolean shouldStartTransaction;
	/**
	 * Set by the EMV-phase callbacks and by a chip result. While it is true, pause leaves card
	 * checking alone, resume does not request a card, and onError does not re-arm detection.
	 */
	private boolean emvTransactionStarted;
    /**
     * Chooses checkCard (chip or swipe) or startSwipe when detection is armed. When false, chip
     * and NOT_ICC results are reported as EMV_NOT_ALLOWED.
     */
    private boolean acceptEMV = true;
    /**
     * Zero means onRequestSetAmount cancels the amount step and reports ZERO_TRAN_EMV.
     */
    private double mAmount = 0;
    private int decimalsCount = Consts.DEF_DECIMALS_COUNT;
    private String mCurrency = null;
    private String mCurrencyName = null;
    /**
     * Filled by onReturnBatchData and handed to the listener with the final transaction result.
     * StartEMVTransaction and Stop reset it to null.
     */
    private String mBatchData = null;
	/**
	 * Each display-text request is appended here with a leading space, even while stopped or
	 * paused.
	 */
	private String mDisplayTextString = "";
	
	private Date transactionStartDate = new Date();

	private Context mContext = null;

	private Context getContext(){
		return mContext;
	}

	/**
	 * Counts card-check requests since detection last began, capped at 5 by requestInsertCard.
	 * Stop, Start, pause, resume and onWaitingForCard reset it to 0. A nonzero count allows
	 * busy-device retries in onError and sets their delay.
	 */
	private int waitingForCheckCard = 0;

    /**
     * Pending busy-device retry from onError. Stop, pause and onWaitingForCard interrupt it so it
     * does not request a card later.
     */
    private Thread mCheckCardRetryThread = null;

	/**
	 * The controller instance is obtained with this object as its listener, so every reader event
	 * arrives in the callbacks below.
	 */
	public WisePadReaderHandler(Context context, String btAddressIn, ReaderListener rli){
		mController = WisePadController.getInstance(context, this);
		btAddress = btAddressIn;
		mContext = context;
		this.SetListener(rli);
	}

	@Override
	public void Stop() {
		// The flag is set first so callbacks arriving during teardown are ignored. The listener is
		// cleared further down, and Start does not set it again, so a caller that restarts must
		// call SetListener.
		isStopped = true;
		waitingForCheckCard = 0;
        if(mCheckCardRetryThread != null){
            mCheckCardRetryThread.interrupt();
            mCheckCardRetryThread = null;
        }
		shouldStartTransaction = false;
		emvTransactionStarted = false;
		isWaiting4Pin = false;
		mAmount = 0;
		decimalsCount = Consts.DEF_DECIMALS_COUNT;
		mCurrency = null;
		mBatchData = null;
		this.SetListener(null);
		// Resets the controller's state before dropping the Bluetooth link.
		mController.resetWisePadController();
		mController.stopBTv2();
		Log.i(logTag, "Stopped WISEPAD Controller!");
		System.gc();
	}

	@Override
	public void Start() {
		waitingForCheckCard = 0;
        // Already connected: Bluetooth setup is skipped. The device-info reply arrives in
        // onReturnDeviceInfo, which starts card detection.
        if(mController.isDevicePresent()){
            isStopped = false;
			isPaused = false;
			shouldStartTransaction = true;
			mController.getDeviceInfo();
            return;
        }
		// With a null or blank address nothing is started and isStopped keeps its old value.
		if(btAddress != null && btAddress.trim().length() > 0) {
			isStopped = false;
			isPaused = false;
			mController.resetWisePadController();
			// The connection outcome arrives later as onBTv2Connected, or as onError with
			// FAIL_TO_START_BTV2.
			BluetoothDevice bluetoothDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(btAddress);
			mController.startBTv2(bluetoothDevice);
			shouldStartTransaction = true;
			Log.i(logTag, "Started WISEPAD Controller!");
		}
	}

	@Override
	public void pause() {
		// Flag first so that card-check or PIN replies arriving during pause are dropped.
		isPaused = true;
        if(mCheckCardRetryThread != null){
            mCheckCardRetryThread.interrupt();
            mCheckCardRetryThread = null;
        }
		waitingForCheckCard = 0;
		Log.i(logTag, "Cancelling checkpin");
		if(isWaiting4Pin){
			mController.cancelPinEntry();
			isWaiting4Pin = false;
		}
		// Card checking is cancelled only when no EMV transaction is under way.
		if(!emvTransactionStarted){
			Log.i(logTag, "Cancelling checkcard");
			mController.cancelCheckCard();
		}
	}

	@Override
	public void resume() {
		waitingForCheckCard = 0;
		// Reconnects when stopped or when the reader is gone. Start is asynchronous over
		// Bluetooth, so the requestInsertCard below does nothing until the reader is present; the
		// device-info reply arms detection afterwards.
		if(isStopped || mController == null || !mController.isDevicePresent()){
			Start();
		}
		isPaused = false;
		if(!emvTransactionStarted) {
			requestInsertCard();
		}
	}

	@Override
	public void SetListener(ReaderListener listener) {
		readerListener = listener;
	}

	@Override
	public boolean EMVSupported() {
		return true;
	}

	@Override
	public boolean isPinInputSupported() {
		return true;
	}

	@Override
	public boolean requestSignForSwipe() {
		return true;
	}

	@Override
	public boolean requestSignForEMV() {
		return false;
	}

	@Override
	public boolean isWireless(){
		return true;
	}

	@Override
	public boolean canDetectChip() {
		return true;
	}

	@Override
	public void StartEMVTransaction(double amount, String currency, int decimalsCount) {
		Log.i(logTag, "StartEMVTransaction called!");
		mAmount = amount;
		mCurrency = currency;
		this.decimalsCount = decimalsCount;
		mBatchData = null;
		transactionStartDate  = new Date();
		shouldStartTransaction = true;
	}

    @Override
    public void requestInsertCard() {
        if(isStopped || isPaused)
            return;
		// Each call raises the count up to 5. The busy retry in onError then waits 300 + 100 ×
		// count ms: count 1 gives 400 ms, count 5 gives 800 ms.
		waitingForCheckCard = Math.min(5, waitingForCheckCard + 1);
		shouldStartTransaction = true;
		// When the reader is not present, only the flags and count change.
		if(mController != null && isConnected()){
			// An open PIN entry is cancelled before a new card check is issued.
			if(isWaiting4Pin){
				mController.cancelPinEntry();
				isWaiting4Pin = false;
			}
			if(acceptEMV) {
				mController.checkCard();
			} else {
				mController.startSwipe();
			}
		}
	}

	@Override
	public boolean isConnected() {
		return mController.isDevicePresent();
	}

	@Override
	public void onBTv2Connected(BluetoothDevice device) {
        if(isStopped || isPaused)
            return;
		if(readerListener != null) {
			readerListener.onConnectionChanged(true);
		}
		// Device info is requested on a separate thread after 500 ms. The flags are checked again
		// after the sleep in case Stop or pause ran meanwhile.
		if(mController != null) {
			new Thread(
				new Runnable() {
					@Override
					public void run() {
						try {
							Thread.sleep(500);
                            if(isStopped || isPaused)
                                return;
							mController.getDeviceInfo();
						} catch (Exception ex) {
							Log.e(logTag, ex.toString());
						}
					}
				}
			).start();
		}
		Log.i(logTag, "onBTv2Connected");
	}

	@Override
	public void onBTv2Detected() {
        if(isStopped || isPaused)
            return;
		Log.i(logTag, "onBTv2Detected");
	}

	@Override
	public void onBTv2DeviceNotFound() {
        if(isStopped || isPaused)
            return;
		Log.i(logTag, "onBTv2DeviceNotFound");
	}

	@Override
	public void onAudioDeviceNotFound() {}

	@Override
	public void onDevicePlugged() {}

	@Override
	public void onDeviceUnplugged() {}

	@Override
	public void onBTv2Disconnected() {
        if(isStopped || isPaused)
            return;
		if(readerListener != null) {
			readerListener.onConnectionChanged(false);
		}
		Log.i(logTag, "onBTv2Disconnected");
	}

	@Override
	public void onBTv4DeviceListRefresh(List<BluetoothDevice> devices) {}

	@Override
	public void onBTv4Connected() {}

	@Override
	public void onBTv4Disconnected() {}

	@Override
	public void onBTv4ScanStopped() {}

	@Override
	public void onBTv4ScanTimeout() {}

	@Override
	public void onBatteryLow(BatteryStatus batteryStatus) {
        if(isStopped || isPaused)
            return;
		Log.i(logTag, "onBatteryLow");
		if(readerListener != null) {
			// A low-battery event is reported as 0 percent.
			readerListener.onBatteryStatus(0);
		}
	}

	@Override
	public void onError(Error error) {
        if(isStopped || isPaused)
            return;
		Log.i(logTag, "onError: "+error.toString());
		if(error == Error.DEVICE_BUSY || error == Error.CMD_NOT_AVAILABLE) {
			// Device is busy: retry the card check with a growing delay
			if(waitingForCheckCard > 0) {
                // Sleeps 300 + 100 × count ms, so count 2 gives 500 ms. An interrupt from Stop,
                // pause or onWaitingForCard ends the thread. Those also reset the count to 0,
                // which the second check catches when the interrupt comes late. The finally block
                // always clears the field.
                mCheckCardRetryThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            try {
                                Thread.sleep(300 + waitingForCheckCard * 100);
                            } catch (InterruptedException e){
                                return;
                            }
                            if(waitingForCheckCard > 0){
                                requestInsertCard();
                            }
                        } finally{
                            mCheckCardRetryThread = null;
                        }
                    }
                });
                mCheckCardRetryThread.start();
			}
			return;
		}
		if(error == Error.FAIL_TO_START_BTV2){
			// Resets the controller, drops Bluetooth if it is still present, waits 500 ms and
			// calls Start again unless stopped or paused. Each further start failure repeats this
			// cycle.
			Thread t = new Thread(new Runnable() {
    			@Override
    			public void run() {
                    try {
                        mController.resetWisePadController();
                        if(!isStopped && mController.isDevicePresent()) {
                            mController.stopBTv2();
                        }
                        Thread.sleep(500);
                        if(isStopped || isPaused)
                            return;
                        Start();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
    			}
			});
			t.start();
			return;
		}
		// Only the first error after a start request is reported. If EMV was running, its ERROR
		// result is posted on a separate thread so that it reaches the listener after onError.
		if(shouldStartTransaction) {
			shouldStartTransaction = false;
			if(readerListener != null) {
				readerListener.onError();
			}
			if(emvTransactionStarted) {
				Thread t = new Thread(new Runnable() {
	    			@Override
	    			public void run() {
                        if(isStopped || isPaused)
                            return;
                        if(readerListener != null) {
							readerListener.onEMVFinished(transactionResult.ERROR, null);
						}
	    			}
	        	});
	        	t.start();
			}
		}
		// The EMV state is saved before it is cleared. The 500 ms sleep blocks the calling
		// callback thread. Detection is re-armed unless the input was invalid or an EMV
		// transaction was under way.
		boolean wasEmvStarted = emvTransactionStarted;
		emvTransactionStarted = false;
		try {
			Thread.sleep(500);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		if(error != Error.INPUT_INVALID && !wasEmvStarted){
            requestInsertCard();
        }
	}

	@Override
	public void onRequestAdviceProcess(String message) {
        if(isStopped || isPaused)
            return;
		Log.i(logTag, "onRequestAdviceProcess");
	}

	@Override
	public void onRequestCheckServerConnectivity() {
        if(isStopped || isPaused)
            return;
		emvTransactionStarted = true;
		// Server connectivity is always reported as available, and this step marks the transaction
		// as started.
		mController.sendServerConnectivity(true);
		Log.i(logTag, "onRequestCheckServerConnectivity");
	}

	@Override
	public void onRequestClearDisplay() {
        if(isStopped || isPaused)
            return;
		Log.i(logTag, "onRequestClearDisplay");
	}

	@Override
	public void onRequestDisplayText(DisplayText displayText) {
		mDisplayTextString += " " +  displayText.toString();
		Log.i(logTag, "onRequestDisplayText:" + displayText);
        if(isStopped || isPaused)
            return;
	}

	@Override
	public void onRequestFinalConfirm() {
        if(isStopped || isPaused)
            return;
		emvTransactionStarted = true;
		Log.i(logTag, "onRequestFinalConfirm");
		// The final confirmation is always answered as accepted.
		mController.sendFinalConfirmResult(true);
	}

	@Override
	public void onRequestVerifyID(String id) {}

	@Override
	public void onRequestInsertCard() {
        if(isStopped || isPaused)
            return;
		Log.i(logTag, "onRequestInsertCard");
	}

	@Override
	public void onRequestPrinterData(int index, boolean isReprint) {}

	@Override
	public void onPrinterOperationEnd() {}

	@Override
	public void onRequestOnlineProcess(final String data) {
        if(isStopped || isPaused)
            return;
		emvTransactionStarted = true;
		Log.i(logTag, "onRequestOnlineProcess");
		// The listener's online step runs on its own thread. An exception leaves the result null,
		// and that null is still sent to the reader unless Stop or pause happened meanwhile.
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
                String result = null;
                try {
                    result = readerListener == null ? null : readerListener.onProcessOnline(data);
                }
                catch(Exception e) {
                }
                if(isStopped || isPaused)
                    return;

				if(mController != null)
					mController.sendOnlineProcessResult(result);
			}
		});
		t.start();
	}

	@Override
	public void onRequestPinEntry() {
        if(isStopped || isPaused)
            return;
		Log.i(logTag, "onRequestPinEntry");
	}

	@Override
	public void onRequestReferProcess(String message) {
        if(isStopped || isPaused)
            return;
		Log.i(logTag, "onRequestReferProcess");
	}

	@Override
	public void onRequestSelectApplication(final ArrayList<String> appList) {
        if(isStopped || isPaused)
            return;
		Log.i(logTag, "onRequestSelectApplication");
		emvTransactionStarted = true;
        // The listener's choice runs off the callback thread. Any result other than the cancel
        // value is passed to selectApplication as an index.
        Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				int result;
				if(readerListener != null){
					result = readerListener.onSelectApplication(appList);
					Log.i(logTag, "onRequestSelectApplication result = "+result);
					// 9999 means the selection was cancelled
					if(result == 9999){
						mController.cancelSelectApplication();
						Log.i(logTag, "onRequestSelectApplication canceled!");
					}else{
                        mController.selectApplication(result);
                        Log.i(logTag, "onRequestSelectApplication selected!");
                    }
				}else{
					Log.i(logTag, "onRequestSelectApplication readerListener = null!");
				}
			}
		});
        t.start();
	}

    @Override
    public void setAcceptEMV(boolean cb){
        acceptEMV = cb;
    }
    
    @Override
    public void setCurrencyName(String currencyName){
    	mCurrencyName = currencyName;
    }

	@Override
	public void onRequestSetAmount() {
        if(isStopped || isPaused)
            return;
		Log.i(logTag, "onRequestSetAmount");
        if(mAmount != 0) {
			emvTransactionStarted = true;
			String currencyString;
			// Without a currency name, the code falls back to "currencyId" in the app's private
			// preferences, using the package name as the file; a missing key gives the empty
			// string.
			if(mCurrencyName == null) {
				currencyString = getContext()
						.getSharedPreferences(getContext().getPackageName(), Context.MODE_PRIVATE)
						.getString("currencyId", "");
			} else {
				// Trims first and takes at most 3 characters for the reader display: " RUB " gives
				// "RUB", " RU" gives "RU".
				currencyString = mCurrencyName.trim().substring(0, Math.min(mCurrencyName.trim().length(), 3));
			}
			CurrencyCharacter[] currSign = null;
			// An empty currency string sends null signs.
			if(!currencyString.equals("")) {
				currSign = new CurrencyCharacter[currencyString.length()];
				try {
					for (int i = 0; i < currencyString.length(); i++) {
						// Each character must match a CurrencyCharacter constant name after
						// upper-casing; a name the reader cannot show goes without signs.
						currSign[i] = CurrencyCharacter.valueOf(String.valueOf(currencyString.charAt(i)).toUpperCase());
					}
				} catch (IllegalArgumentException e) {
					currSign = null;
				}
			}

			// The default is the whole part only, with cents "0": an amount of 12.9 gives "12".
			String amountString = String.format("%d", (long) mAmount);
			String amountCentsString = "0";

			if(decimalsCount > 0){
				// The capacity fits "0." plus decimalsCount zeros. For example, 3 decimals give
				// "0.000".
				StringBuilder amountCentsStringBuilder = new StringBuilder(2 + decimalsCount);
				amountCentsStringBuilder.append("0.");
				for(int i=0; i<decimalsCount; i+=1){
					amountCentsStringBuilder.append("0");
				}
				// With decimals, amount 12.5 and decimalsCount 2 give amountString "12.50" and
				// amountCentsString "0.00", with a dot whatever the default locale.
				amountString = String.format(Locale.US, "%." + decimalsCount + "f", mAmount);
				amountCentsString = amountCentsStringBuilder.toString();
            }
			mController.setAmount(amountString, amountCentsString, mCurrency, TransactionType.GOODS, currSign);
        } else {
        	// A zero amount cancels this step on the reader and reports ZERO_TRAN_EMV to the
        	// listener.
        	mController.cancelSetAmount();
            if(readerListener != null)
                readerListener.onEMVFinished(transactionResult.ZERO_TRAN_EMV, null);
        }
	}

    @Override
    public void onRequestTerminalTime() {
        if(isStopped || isPaused)
            return;
        emvTransactionStarted = true;
        // Twelve digits, two each for year, month, day, hour, minute and second, in the default
        // time zone.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyMMddHHmmss");
        Calendar calendar = Calendar.getInstance();
        String terminalTime = dateFormat.format(calendar.getTime());
        mController.sendTerminalTime(terminalTime);
        Log.i(logTag, "onRequestTerminalTime");
    }

	@Override
	public void onReturnAmountConfirmResult(boolean isConfirmed) {
        if(isStopped || isPaused)
            return;
		Log.i(logTag, "onReturnAmountConfirmResult");
	}

	@Override
	public void onReturnBatchData(String batchData) {
				if(isStopped || isPaused)
					return;
		Log.i(logTag, "onReturnBatchData");
		// Stored for the onEMVFinished call in onReturnTransactionResult.
		mBatchData = batchData;
	}

	@Override
	public void onReturnCancelCheckCardResult(boolean isSuccess) {
        if(isStopped || isPaused)
            return;
        // Only a successful cancel is reported to the listener.
        if(readerListener != null && isSuccess) {
			readerListener.onWaitingForCardCanceled();
		}
		Log.i(logTag, "onReturnCancelCheckCardResult (" + String.valueOf(isSuccess) + ")");

	}

	@Override
	public void onReturnCheckCardResult(CheckCardResult result,
			Hashtable<String, String> decodeData) {
        if(isStopped || isPaused)
            return;
		// Every card-check result first clears the EMV flag. The ICC branch sets it again when it
		// starts EMV.
		emvTransactionStarted = false;
		Log.i(logTag, "onReturnCheckCardResult:" + result);
		if(result == CheckCardResult.MCR) {
			shouldStartTransaction = false;
			// Swipe data reaches the listener as ksn + encTrack2 + ";" + encTrack1. A missing key
			// becomes the text "null" through string concatenation.
			String ksn = decodeData.get("ksn");
			String track2 = decodeData.get("encTrack2");
			String track1 = decodeData.get("encTrack1");
			if(readerListener != null) {
				readerListener.onCardSwiped(ksn + track2 + ";" + track1);
			}
		} else if(result == CheckCardResult.ICC) {
            if(!acceptEMV){
                if(readerListener != null)
                    readerListener.onEMVFinished(ReaderListener.transactionResult.EMV_NOT_ALLOWED, null);
                return;
            }
			// EMV starts only when a transaction is pending. The listener then gets onEMVInserted.
			if(shouldStartTransaction) {
				Log.i(logTag, "onReturnCheckCardResult : EMV transaction started!");
				emvTransactionStarted = true;
				mController.startEmv(EmvOption.START);
				if(readerListener != null) {
					readerListener.onEMVInserted();
				}
			}
		}
		else if(result == CheckCardResult.NOT_ICC && shouldStartTransaction) {
            if(!acceptEMV){
                if(readerListener != null)
                    readerListener.onEMVFinished(ReaderListener.transactionResult.EMV_NOT_ALLOWED, null);
                return;
            }
            // Waits 500 ms, then reports NOT_ICC and does not re-arm detection.
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {}
			if(readerListener != null) {
				readerListener.onEMVFinished(transactionResult.NOT_ICC, null);
			}
        } else if(result == CheckCardResult.NONE && shouldStartTransaction) {
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			requestInsertCard();
		} else if(result == CheckCardResult.BAD_SWIPE) {
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {}
			requestInsertCard();
		} else {
			Log.i(logTag, "onReturnCheckCardResult error: "+result);
		}
	}
	
	@Override
	public void onReturnDeviceInfo(Hashtable<String, String> data) {
        if(isStopped || isPaused)
            return;
        try{
            // A missing or non-numeric battery value is skipped, because an empty string also
            // fails parseInt. The card check below still runs.
            String bat = data.get("batteryPercentage");
            if(bat == null)
                bat = "";
            int rStatus = Integer.parseInt(bat);
            if(readerListener != null){
                readerListener.onBatteryStatus(rStatus);
            }
        } catch(NumberFormatException ignored){
        }
		// Detection is armed directly, not through requestInsertCard, so the retry count stays
		// unchanged. This is the step that follows Start, connection and cancelRequestPin.
		if(mController != null && isConnected()) {
			if(acceptEMV) {
				mController.checkCard();
			} else {
				mController.startSwipe();
			}
		}
		Log.i(logTag, "onReturnDeviceInfo");
	}

	@Override
	public void onReturnPrinterResult(PrinterResult printerResult) {}

	@Override
	public void onReturnUpdateTerminalSettingResult(TerminalSettingStatus status) {}

	@Override
	public void onReturnReadTerminalSettingResult(TerminalSettingStatus status,String value) {}

	@Override
	public void onReturnAmount(Hashtable<String, String> data) {}

	@Override
	public void onReturnEnableInputAmountResult(boolean isSuccess) {}

	@Override
	public void onReturnDisableInputAmountResult(boolean isSuccess) {}

	@Override
	public void onReturnPhoneNumber(PhoneEntryResult result, String phoneNumber) {}

	@Override
	public void onReturnEmvCardDataResult(boolean isSuccess, String tlv) {}

	@Override
	public void onReturnEmvCardNumber(String cardNumber) {}

	@Override
	public void onReturnEmvLoadLog(String[] emvLog) {}

	@Override
	public void onReturnEmvTransactionLog(String[] emvLog) {}

	@Override
	public void onReturnEncryptDataResult(String result, String tlv) {}

	@Override
	public void onReturnInjectSessionKeyResult(boolean isSuccess) {}

	@Override
	public void onReturnMagStripeCardNumber(CheckCardResult result, String cardNumber) {}
	
	@Override
	public void onReturnReversalData(String tlv) {
		// Logs even while stopped or paused, since the flag check comes after the log.
		Log.i(logTag, "onReturnReversalData");
        if(isStopped || isPaused)
            return;
	}
	
	@Override
	@Deprecated
	public void onReturnStartEmvResult(StartEmvResult result, String message) {
		Log.i(logTag, "onReturnStartEmvResult" + message);
        if(isStopped || isPaused)
            return;
		emvTransactionStarted = true;
	}

	@Override
	public void onReturnTransactionLog(String tlv) {
		Log.i(logTag, "onReturnTransactionLog : " + tlv);
        if(isStopped || isPaused)
            return;
		
		Log.i(logTag, "onReturnTransactionLog : " + tlv);
	}

	@Override
	public void onReturnTransactionResult(TransactionResult result) {
		// Delegates with null data. The two-argument form does not read data.
		onReturnTransactionResult(result, null);
	}

	@Override
	public void onReturnTransactionResult(TransactionResult result, Hashtable<String, String> data) {
        if(isStopped || isPaused)
            return;
		Log.i(logTag, "onReturnTransactionResult");
		// Clears the pending start so that later card results do not start another EMV run. Any
		// reader result not listed below is reported as ERROR.
		shouldStartTransaction = false;
        transactionResult createResult = transactionResult.ERROR;
        switch(result) {
            case APPROVED:
                createResult = transactionResult.APPROVED;
                break;
            case NOT_ICC:
                createResult = transactionResult.NOT_ICC;
                break;
            case DECLINED:
                createResult = transactionResult.DECLINED;
                break;
            case CANCEL:
                createResult = transactionResult.CANCEL;
                break;
            case TERMINATED:
                createResult = transactionResult.TERMINATED;
                break;
            case DEVICE_ERROR:
                createResult = transactionResult.DEVICE_ERROR;
                break;
            case CAPK_FAIL:
                createResult = transactionResult.CAPK_FAIL;
                break;
            case SELECT_APP_FAIL:
                createResult = transactionResult.SELECT_APP_FAIL;
                break;
            case APPLICATION_BLOCKED:
                createResult = transactionResult.APPLICATION_BLOCKED;
                break;
            case CARD_BLOCKED:
                createResult = transactionResult.CARD_BLOCKED;
                break;
            case CARD_NOT_SUPPORTED:
                createResult = transactionResult.CARD_NOT_SUPPORTED;
                break;
            case CONDITION_NOT_SATISFIED:
                createResult = transactionResult.CONDITION_NOT_SATISFIED;
                break;
            case INVALID_ICC_DATA:
                createResult = transactionResult.INVALID_ICC_DATA;
                break;
            case MISSING_MANDATORY_DATA:
                createResult = transactionResult.MISSING_MANDATORY_DATA;
                break;
            case NO_EMV_APPS:
                createResult = transactionResult.NO_EMV_APPS;
                break;
        }
		if(readerListener != null) {
			readerListener.onEMVFinished(createResult, mBatchData);
		}
        // Cleared only after the listener has been told, so a listener that calls pause or resume
        // from inside onEMVFinished still sees the transaction as started.
        emvTransactionStarted = false;		
	}

	@Override
	public void requestPin() {
		Log.i(logTag, "requestPin");
		isWaiting4Pin = true;
        Hashtable<String, Object> params = new Hashtable<String, Object>(2);
        params.put("pinEntryTimeout", PIN_ENTRY_TIMEOUT);
        params.put("randomNumber", PIN_ENTRY_FID_46);
        mController.startPinEntry(params);
	}

	@Override
	public void cancelRequestPin() {
		Log.i(logTag, "cancelRequestPin");
		// The open PIN entry is cancelled on the reader, so a late result is ignored; asking for
		// device info then re-arms card detection.
		if(isWaiting4Pin){
			mController.cancelPinEntry();
			isWaiting4Pin = false;
		}
		mController.getDeviceInfo();		
	}

	@Override
	public void onBTv2DeviceListRefresh(List<BluetoothDevice> devices) {}

	@Override
	public void onBTv2ScanStopped() {}

	@Override
	public void onBTv2ScanTimeout() {}

	@Override
	public void onReturnEmvCardBalance(boolean isSuccess, String balance) {}

	@Override
	public void onReturnPinEntryResult(PinEntryResult result, Hashtable<String, String> data) {
		// Logs every result, but forwards one only while a PIN is awaited. ENTERED sends ksn + epb
		// concatenated; any other result is passed on as a cancel key. The waiting flag is not
		// cleared here.
		Log.i(logTag, "onReturnPinEntryResult(" + String.valueOf(result) + ")");
		if(readerListener != null && isWaiting4Pin){
			if(result == PinEntryResult.ENTERED) {
				readerListener.onPinEntered(data.get("ksn") + data.get("epb"));
			} else {
				readerListener.onPinPadPressed(PinPadKeyCode.KEY_CANCEL);
			}
		}
	}

	@Override
	public void onReturnViposBatchExchangeApduResult(Hashtable<Integer, String> data) {}

	@Override
	public void onReturnViposExchangeApduResult(String apdu) {}

	@Override
	public void onWaitingForCard(CheckCardMode checkCardMode) {
        // A check arriving while stopped or paused is cancelled on the reader right away.
        if(isStopped || isPaused) {
			if(mController != null) {
				mController.cancelCheckCard();
			}
            return;
        }
        // Card detection is now confirmed active, so any pending busy retry is dropped and the
        // request count starts again from 0.
        if(mCheckCardRetryThread != null){
            mCheckCardRetryThread.interrupt();
            mCheckCardRetryThread = null;
        }
		waitingForCheckCard = 0;
		if(readerListener != null){
			readerListener.onWaitingForCard();
		}
		Log.i(logTag, "onWaitingForCard(" + String.valueOf(checkCardMode) + ")");
	}
}
