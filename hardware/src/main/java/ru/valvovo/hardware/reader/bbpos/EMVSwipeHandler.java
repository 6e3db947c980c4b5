/*
 * Adapts a card reader driven over audio by the BBPOS EmvSwipeController to the app's
 * IReaderHandler and ReaderListener. This object is both the handler callers drive and the
 * listener the controller calls back. Start opens audio. Plugging in triggers a presence check,
 * then a device-info read that reports battery and starts a card check. A swipe is reported
 * directly, while an inserted chip starts an EMV transaction in which the controller asks, through
 * callbacks, for amount, application, time, online authorisation and confirmation. The
 * shouldStartTransaction and emvTransactionStarted flags decide which results and errors reach the
 * listener, and mStopped makes most callbacks ignore events after Stop.
 */
package ru.valvovo.hardware.reader.bbpos;

import android.content.Context;
import android.util.Log;

import com.bbpos.emvswipe.EmvSwipeController;
import com.bbpos.emvswipe.EmvSwipeController.BatteryStatus;
import com.bbpos.emvswipe.EmvSwipeController.CheckCardResult;
import com.bbpos.emvswipe.EmvSwipeController.DisplayText;
import com.bbpos.emvswipe.EmvSwipeController.EmvOption;
import com.bbpos.emvswipe.EmvSwipeController.EmvSwipeControllerListener;
import com.bbpos.emvswipe.EmvSwipeController.Error;
import com.bbpos.emvswipe.EmvSwipeController.NfcDataExchangeStatus;
import com.bbpos.emvswipe.EmvSwipeController.StartEmvResult;
import com.bbpos.emvswipe.EmvSwipeController.TransactionResult;
import com.bbpos.emvswipe.EmvSwipeController.TransactionType;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;

import ru.valvovo.hardware.reader.IReaderHandler;
import ru.valvovo.hardware.reader.ReaderListener;
import ru.valvovo.hardware.reader.ReaderListener.transactionResult;

public class EMVSwipeHandler implements IReaderHandler, EmvSwipeControllerListener {

    /**
     * Set by Stop and cleared by Start. Most controller callbacks return at once while it is set.
     */
    private boolean mStopped = false;
    /**
     * Updated by onDeviceHere and onDeviceUnplugged even while stopped, so isConnected keeps
     * tracking the device.
     */
    private boolean mIsDeviceHere = false;
    private EmvSwipeController mSwipeController;
    private Context mContext = null;
    private ReaderListener mReaderListener;
    /**
     * When false, a chip card or a non-chip card found during a pending transaction is answered
     * with EMV_NOT_ALLOWED instead of being processed.
     */
    private boolean acceptEMV = true;
    /**
     * Means a card read is wanted. It gates starting EMV on a chip, reporting NOT_ICC, retrying on
     * NONE and reporting errors. It is cleared when a transaction result or an error arrives.
     */
    private boolean shouldStartTransaction = false;
    /**
     * Set by the EMV step callbacks. onError uses it to decide whether to also finish the
     * transaction with onEMVFinished.
     */
    private boolean emvTransactionStarted = false;
    private Date transactionStartDate = new Date();
    private double mAmount = 0;
    private int decimalsCount = Consts.DEF_DECIMALS_COUNT;
    private String mCurrency = null;
    /**
     * Holds the batch data from onReturnBatchData until it is handed to onEMVFinished.
     */
    private String mBatchData = null;
    private String mDisplayTextString = "";

    /**
     * The controller is built with this object as its listener, so every reader event arrives at
     * the callbacks below.
     */
    public EMVSwipeHandler(Context context, ReaderListener listener) {
        SetListener(listener);
        mContext = context;
        mSwipeController = new EmvSwipeController(mContext, this);
    }

    /**
     * Clears the listener along with the transaction state. Start does not restore it, so events
     * reach no listener until SetListener is called again.
     */
    @Override
    public void Stop() {
        mStopped = true;
        mReaderListener = null;
        shouldStartTransaction = false;
        emvTransactionStarted = false;
        mAmount = 0;
        decimalsCount = Consts.DEF_DECIMALS_COUNT;
        mCurrency = null;
        mBatchData = null;
        // Audio is stopped and the controller reset, so a later Start begins from a fresh
        // controller state.
        mSwipeController.stopAudio();
        mSwipeController.resetEmvSwipeController();
        Log.i("BBPOS", "Stopped BBPOS SwipeController!");
        System.gc();
    }

    /**
     * Arms a transaction before audio starts. The card check itself starts only later, once
     * onDeviceHere and onReturnDeviceInfo have run.
     */
    @Override
    public void Start() {
        mStopped = false;
        Log.i("BBPOS", "Started BBPOS SwipeController!");
        shouldStartTransaction = true;
        mSwipeController.resetEmvSwipeController();
        mSwipeController.startAudio();

    }

    /**
     * Pausing and resuming are a full Stop and Start, including clearing the listener.
     */
    @Override
    public void pause() {
        Stop();
    }

    @Override
    public void resume() {
        Start();
    }

    @Override
    public boolean isConnected() {
        return mIsDeviceHere;
    }

    @Override
    public boolean isWireless() {
        return false;
    }

    @Override
    public void setAcceptEMV(boolean doEMV) {
        acceptEMV = doEMV;
    }

    /**
     * The currency name is ignored. The currency code given to StartEMVTransaction is what reaches
     * the controller.
     */
    @Override
    public void setCurrencyName(String currencyName) {
    }

    @Override
    public void SetListener(ReaderListener readerListener) {
        mReaderListener = readerListener;
    }

    /**
     * Arms the transaction even when no device is connected. In that case the check starts later
     * from onReturnDeviceInfo.
     */
    @Override
    public void requestInsertCard() {
        if (mStopped) {
            return;
        }
        shouldStartTransaction = true;
        if (null != mSwipeController && isConnected()) {
            mSwipeController.checkCard();
        }
    }

    /**
     * Only stores the values. The controller reads them in onRequestSetAmount once a chip card has
     * been inserted. The batch data is cleared so the previous transaction's data is not reported
     * with this one.
     */
    @Override
    public void StartEMVTransaction(double amount, String currency, int decimals) {

        mAmount = amount;
        mCurrency = currency;
        mBatchData = null;
        decimalsCount = decimals;
        transactionStartDate = new Date();
        shouldStartTransaction = true;
    }

    /**
     * PIN entry is not handled here, matching isPinInputSupported returning false.
     */
    @Override
    public void requestPin() {
    }

    @Override
    public void cancelRequestPin() {
    }

    @Override
    public boolean EMVSupported() {
        return true;
    }

    @Override
    public boolean requestSignForEMV() {
        return true;
    }

    @Override
    public boolean requestSignForSwipe() {
        return true;
    }

    @Override
    public boolean canDetectChip() {
        return true;
    }

    @Override
    public boolean isPinInputSupported() {
        return false;
    }

    @Override
    public void onWaitingForCard() {
        if (mStopped) {
            return;
        }
        if (mReaderListener != null) {
            mReaderListener.onWaitingForCard();
        }
        Log.i("BBPOS", "onWaitingForCard");
    }

    @Override
    public void onReturnCheckCardResult(CheckCardResult checkCardResult, Hashtable<String, String> decodeData) {
        if (mStopped) {
            return;
        }
        Log.i("BBPOS", "onReturnCheckCardResult:" + checkCardResult);

        // A missing key appears as the text "null", because Java string concatenation turns a null
        // value into that word.
        if (checkCardResult == CheckCardResult.MCR) {
            /* Encrypted track data */
            String ksn = decodeData.get("ksn");
            final String track2 = decodeData.get("encTrack2");
            final String track1 = decodeData.get("encTrack1");

            if (mReaderListener != null) {
                // The listener receives the KSN followed directly by track 2, then a semicolon,
                // then track 1.
                mReaderListener.onCardSwiped(ksn + track2 + ";" + track1);
            }
        } else if (checkCardResult == CheckCardResult.ICC) {
            if (!acceptEMV) {
                if (mReaderListener != null) {
                    mReaderListener.onEMVFinished(transactionResult.EMV_NOT_ALLOWED, null);
                }
                return;
            }
            // Start EMV transaction
            if (shouldStartTransaction) {
                Log.i("BBPOS", "onReturnCheckCardResult : EMV transaction started!");
                Log.i("BBPOS", "Amount : " + mAmount);
                mSwipeController.startEmv(EmvOption.START);
                if (mReaderListener != null) {
                    mReaderListener.onEMVInserted();
                }
            }
        } else if (checkCardResult == CheckCardResult.NOT_ICC && shouldStartTransaction) {
            if (!acceptEMV) {
                if (mReaderListener != null) {
                    mReaderListener.onEMVFinished(transactionResult.EMV_NOT_ALLOWED, null);
                }
                return;
            }
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
            }
            if (mReaderListener != null) {
                mReaderListener.onEMVFinished(transactionResult.NOT_ICC, null);
            }
        } else if (checkCardResult == CheckCardResult.NONE && shouldStartTransaction) {
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            requestInsertCard();
        } else {
            Log.i("BBPOS", "onReturnCheckCardResult error: " + checkCardResult);
            if (null != mSwipeController && isConnected()) {
                mSwipeController.checkCard();
            }
        }
    }

    @Override
    public void onRequestAdviceProcess(String arg0) {
        if (mStopped) {
            return;
        }
        Log.i("BBPOS", "onRequestAdviceProcess");
    }

    /**
     * Resets the controller and, on a separate thread after half a second, asks whether the device
     * is present. The answer arrives in onDeviceHere.
     */
    @Override
    public void onDevicePlugged() {
        if (mStopped) {
            return;
        }
        mSwipeController.resetEmvSwipeController();

        Thread t = new Thread(new Runnable() {
            public void run() {
                /* wait a moment before querying the device */
                try {
                    Thread.sleep(500);
                } catch (Exception ex) {
                }
                /* check whether the device is present */
                mSwipeController.isDeviceHere();
            }
        });
        t.start();
    }

    @Override
    public void onDeviceUnplugged() {
        // Cleared before the stopped check so isConnected reports false even while stopped.
        mIsDeviceHere = false;

        if (mStopped) {
            return;
        }
        if (mReaderListener != null) {
            mReaderListener.onConnectionChanged(false);
        }
    }

    @Override
    public void onReturnCancelCheckCardResult(boolean arg0) {
        if (mStopped) {
            return;
        }
        Log.i("BBPOS", "onReturnCancelCheckCardResult");
    }

    @Override
    public void onReturnEncryptPinResult(String encryptedData, String ksn) {
        if (mStopped) {
            return;
        }
        Log.i("BBPOS", "onReturnEncryptPinResult");
    }

    @Override
    public void onReturnEncryptDataResult(String encryptedData, String ksn) {
        if (mStopped) {
            return;
        }
        Log.i("BBPOS", "onReturnEncryptDataResult");
    }

    /**
     * Marks the transaction as started whatever result is passed in.
     */
    @Override
    public void onReturnStartEmvResult(StartEmvResult result, String arg1) {
        if (mStopped) {
            return;
        }
        Log.i("BBPOS", "onReturnStartEmvResult");
        emvTransactionStarted = true;
    }

    /**
     * Reads the battery level from the batteryPercentage entry, for example "85%" becomes 85. A
     * missing or non-numeric value makes parseInt throw, and the catch simply skips the report.
     * The card check then starts whether or not parsing succeeded.
     */
    @Override
    public void onReturnDeviceInfo(Hashtable<String, String> deviceInfo) {
        if (mStopped) {
            return;
        }
        try {
            String batteyLevel = deviceInfo.get("batteryPercentage") == null ? "" : deviceInfo.get("batteryPercentage");
            batteyLevel = batteyLevel.replace("%","");
            int val = Integer.parseInt(batteyLevel);
            if (mReaderListener != null) {
                mReaderListener.onBatteryStatus(val);
            }
        } catch (Exception ex){}

        if (null != mSwipeController && isConnected()) {
            mSwipeController.checkCard();
        }

        Log.i("BBPOS", "onReturnDeviceInfo");

    }

    /**
     * Ends the transaction by clearing both flags, so a further chip insert needs
     * requestInsertCard or StartEMVTransaction again.
     */
    @Override
    public void onReturnTransactionResult(TransactionResult result) {
        if (mStopped) {
            return;
        }
        Log.i("BBPOS", "onReturnTransactionResult");
        shouldStartTransaction = false;
        emvTransactionStarted = false;

        // Any controller result not matched below is reported as ERROR.
        transactionResult res = transactionResult.ERROR;

        if (result == TransactionResult.APPLICATION_BLOCKED) {
            res = transactionResult.APPLICATION_BLOCKED;
        } else if (result == TransactionResult.APPROVED) {
            res = transactionResult.APPROVED;
        } else if (result == TransactionResult.CANCEL) {
            res = transactionResult.CANCEL;
        } else if (result == TransactionResult.CAPK_FAIL) {
            res = transactionResult.CAPK_FAIL;
        } else if (result == TransactionResult.CARD_BLOCKED) {
            res = transactionResult.CARD_BLOCKED;
        } else if (result == TransactionResult.CARD_NOT_SUPPORTED) {
            res = transactionResult.CARD_NOT_SUPPORTED;
        } else if (result == TransactionResult.CONDITION_NOT_SATISFIED) {
            res = transactionResult.CONDITION_NOT_SATISFIED;
        } else if (result == TransactionResult.DECLINED) {
            res = transactionResult.DECLINED;
        } else if (result == TransactionResult.DEVICE_ERROR) {
            res = transactionResult.DEVICE_ERROR;
        } else if (result == TransactionResult.SELECT_APP_FAIL) {
            res = transactionResult.SELECT_APP_FAIL;
        } else if (result == TransactionResult.INVALID_ICC_DATA) {
            res = transactionResult.INVALID_ICC_DATA;
        } else if (result == TransactionResult.MISSING_MANDATORY_DATA) {
            res = transactionResult.MISSING_MANDATORY_DATA;
        } else if (result == TransactionResult.NO_EMV_APPS) {
            res = transactionResult.NO_EMV_APPS;
        } else if (result == TransactionResult.NOT_ICC) {
            res = transactionResult.NOT_ICC;
        } else if (result == TransactionResult.TERMINATED) {
            res = transactionResult.TERMINATED;
        }
        if (mReaderListener != null) {
            // The batch data is whatever onReturnBatchData stored since the last
            // StartEMVTransaction or Stop, or null if none arrived.
            mReaderListener.onEMVFinished(res, mBatchData);
        }
    }

    @Override
    public void onReturnBatchData(String log) {
        if (mStopped) {
            return;
        }
        Log.i("BBPOS", "onReturnBatchData");
        mBatchData = log;
    }

    @Override
    public void onReturnTransactionLog(String tlv) {
        if (mStopped) {
            return;
        }
        Log.i("BBPOS", "onReturnTransactionLog");
    }

    @Override
    public void onReturnReversalData(String log) {
        if (mStopped) {
            return;
        }
        Log.i("BBPOS", "onReturnReversalData");
    }

    @Override
    public void onReturnPowerOnIccResult(boolean arg0, String arg1, String arg2, int arg3) {
        if (mStopped) {
            return;
        }
        Log.i("BBPOS", "onReturnPowerOnIccResult");
    }

    @Override
    public void onReturnPowerOffIccResult(boolean arg0) {
        if (mStopped) {
            return;
        }
        Log.i("BBPOS", "onReturnPowerOffIccResult");
    }

    @Override
    public void onReturnApduResult(boolean arg0, String arg1, int arg2) {
        if (mStopped) {
            return;
        }
        Log.i("BBPOS", "onReturnApduResult");
    }

    @Override
    public void onReturnApduResultWithPkcs7Padding(boolean arg0, String arg1) {
        if (mStopped) {
            return;
        }
        Log.i("BBPOS", "onReturnApduResultWithPkcs7Padding");
    }

    @Override
    public void onReturnEmvCardDataResult(boolean arg0, String arg1) {
        if (mStopped) {
            return;
        }
        Log.i("BBPOS", "onReturnEmvCardDataResult");
    }

    @Override
    public void onReturnPowerOnNfcResult(boolean arg0, String arg1, int arg2) {
        if (mStopped) {
            return;
        }
        Log.i("BBPOS", "onReturnPowerOnNfcResult");
    }

    @Override
    public void onReturnPowerOffNfcResult(boolean arg0) {
        if (mStopped) {
            return;
        }
        Log.i("BBPOS", "onReturnPowerOffNfcResult");
    }

    @Override
    public void onReturnNfcDataResult(NfcDataExchangeStatus arg0, String arg1, int arg2) {
        if (mStopped) {
            return;
        }
        Log.i("BBPOS", "onReturnNfcDataResult");
    }

    @Override
    public void onReturnKsn(Hashtable<String, String> arg0) {
        if (mStopped) {
            return;
        }
        Log.i("BBPOS", "onReturnKsn");
    }

    /**
     * The listener is asked on a new thread so this callback returns without waiting for the
     * choice.
     */
    @Override
    public void onRequestSelectApplication(final ArrayList<String> applications) {
        if (mStopped) {
            return;
        }
        Log.i("BBPOS", "onRequestSelectApplication");
        emvTransactionStarted = true;

        Thread t = new Thread(new Runnable() {
            public void run() {
                if (mReaderListener != null) {
                    int result = mReaderListener.onSelectApplication(applications);
                    Log.i("BBPOS", "onRequestSelectApplication result = " + result);
                    // The listener returns 9999 to cancel. Any other value is passed to the
                    // controller as the chosen application index.
                    if (result == 9999) {
                        mSwipeController.cancelSelectApplication();
                        Log.i("BBPOS", "onRequestSelectApplication canceled!");
                    } else {
                        mSwipeController.selectApplication(result);
                        Log.i("BBPOS", "onRequestSelectApplication selected!");
                    }
                } else {
                    Log.i("BBPOS", "onRequestSelectApplication mReaderListener = null!");
                }
            }
        });
        t.start();
    }

    /**
     * Supplies the amount stored by StartEMVTransaction. A zero amount, which is also the value
     * after Stop and before any StartEMVTransaction, cancels the request and finishes with
     * ZERO_TRAN_EMV.
     */
    @Override
    public void onRequestSetAmount() {
        if (mStopped) {
            return;
        }
        Log.i("BBPOS", "onRequestSetAmount");
        if (mAmount != 0) {
            emvTransactionStarted = true;
            if (decimalsCount==0) {
                // With no decimals the amount is cut to a whole number, so 150.9 is sent as "150"
                // with change "0".
                mSwipeController.setAmount(String.format("%d", (long)mAmount), "0", mCurrency, TransactionType.GOODS);
            } else {
                // Builds the change value "0." followed by decimalsCount zeros, so two decimals
                // give "0.00".
                StringBuilder changeBuilder = new StringBuilder(2 + decimalsCount);
                changeBuilder.append("0.");
                for (int i = 0; i < decimalsCount; i++) {
                    changeBuilder.append("0");
                }
                // The amount is formatted with the same number of decimals, so 150.5 with two
                // decimals becomes "150.50", with a dot whatever the default locale.
                mSwipeController.setAmount(String.format(Locale.US, "%." + decimalsCount + "f", mAmount), changeBuilder.toString(), mCurrency, TransactionType.GOODS);
            }
        } else {
            mSwipeController.cancelSetAmount();
            if (mReaderListener != null) {
                mReaderListener.onEMVFinished(transactionResult.ZERO_TRAN_EMV, null);
            }
        }
    }

    @Override
    public void onRequestPinEntry() {
        if (mStopped) {
            return;
        }
        Log.i("BBPOS", "onRequestCheckServerConnectivity");
    }

    /**
     * Always answers that the server is reachable.
     */
    @Override
    public void onRequestCheckServerConnectivity() {
        if (mStopped) {
            return;
        }
        emvTransactionStarted = true;
        mSwipeController.sendServerConnectivity(true);
        Log.i("BBPOS", "onRequestCheckServerConnectivity");
    }

    /**
     * The online step runs on a new thread because the listener call may block while the
     * authorisation is fetched.
     */
    @Override
    public void onRequestOnlineProcess(final String onlineData) {
        if (mStopped) {
            return;
        }
        emvTransactionStarted = true;

        Log.i("BBPOS", "onRequestOnlineProcess");

        Thread t = new Thread(new Runnable() {
            public void run() {

                String result = null;
                try {
                    // A null listener or an exception from it leaves the result null, and null is
                    // what gets sent to the controller.
                    result = mReaderListener == null ? null : mReaderListener.onProcessOnline(onlineData);
                } catch (Exception ex) {

                }

                // Checked again after the listener returns, so no result is sent if Stop ran
                // during the online call.
                if (mStopped) {
                    return;
                }
                if (mSwipeController != null)
                    mSwipeController.sendOnlineProcessResult(result);

            }
        });
        t.start();
    }

    public void onRequestTerminalTime() {
        if (mStopped) {
            return;
        }
        emvTransactionStarted = true;
        // Twelve digits, in order: two-digit year, month, day, hours, minutes and seconds, in the
        // default time zone.
        String terminalTime = new SimpleDateFormat("yyMMddHHmmss").format(Calendar.getInstance().getTime());
        mSwipeController.sendTerminalTime(terminalTime);
        Log.i("BBPOS", "onRequestTerminalTime");
    }

    @Override
    public void onRequestDisplayText(DisplayText displayText) {
        mDisplayTextString = mDisplayTextString + " " + displayText.toString();
        if (mStopped) {
            return;
        }
        Log.i("BBPOS", "onRequestDisplayText");
    }

    @Override
    public void onRequestClearDisplay() {
        if (mStopped) {
            return;
        }
        Log.i("BBPOS", "onRequestClearDisplay");
    }

    @Override
    public void onRequestReferProcess(String referData) {
        if (mStopped) {
            return;
        }
        Log.i("BBPOS", "onRequestReferProcess");
    }

    /**
     * Always confirms, so the transaction proceeds without asking the user.
     */
    @Override
    public void onRequestFinalConfirm() {
        if (mStopped) {
            return;
        }
        emvTransactionStarted = true;
        Log.i("BBPOS", "onRequestFinalConfirm");
        mSwipeController.sendFinalConfirmResult(true);
    }

    /**
     * A low-battery warning is reported to the listener as a level of 0.
     */
    @Override
    public void onBatteryLow(BatteryStatus batteryStatus) {
        if (mStopped) {
            return;
        }
        Log.i("BBPOS", "onBatteryLow");
        if (mReaderListener != null) {
            mReaderListener.onBatteryStatus(0);
        }
    }

    @Override
    public void onNoDeviceDetected() {
        if (mStopped) {
            return;
        }
        Log.i("BBPOS", "onNoDeviceDetected");

    }

    /**
     * Stored before the stopped check so isConnected stays accurate while stopped.
     */
    @Override
    public void onDeviceHere(boolean deviceHere) {
        mIsDeviceHere = deviceHere;

        if (mStopped) {
            return;
        }

        if (mReaderListener != null) {
            mReaderListener.onConnectionChanged(deviceHere);
        }

        // After half a second device info is requested, and its callback starts the card check.
        // The stopped check is repeated after the wait.
        if (null != mSwipeController && deviceHere) {
            Thread t = new Thread(new Runnable() {
                public void run() {
                    try {
                        Thread.sleep(500);
                        if (mStopped) {
                            return;
                        }
                        mSwipeController.getDeviceInfo();
                    } catch (Exception ex) {
                        Log.e("reader", ex.toString());
                    }
                }
            });
            t.start();
        }
        Log.i("BBPOS", "onDeviceHere " + deviceHere);
    }

    /**
     * Maps the controller error to a transactionResult, and unlisted errors become ERROR. Nothing
     * is reported unless a transaction is pending.
     */
    @Override
    public void onError(Error error) {
        if (mStopped) {
            return;
        }
        transactionResult result = transactionResult.ERROR;
        if (error == Error.CMD_NOT_AVAILABLE) {
            result = transactionResult.CMD_NOT_AVAILABLE;
        } else if (error == Error.TIMEOUT) {
            result = transactionResult.TIMEOUT;
        } else if (error == Error.DEVICE_RESET) {
            result = transactionResult.DEVICE_RESET;
        } else if (error == Error.DEVICE_BUSY) {
            result = transactionResult.DEVICE_BUSY;
        } else if (error == Error.INPUT_OUT_OF_RANGE) {
            result = transactionResult.INPUT_OUT_OF_RANGE;
        } else if (error == Error.INPUT_INVALID_FORMAT) {
            result = transactionResult.INPUT_INVALID_FORMAT;
        } else if (error == Error.INPUT_ZERO_VALUES) {
            result = transactionResult.INPUT_ZERO_VALUES;
        } else if (error == Error.INPUT_INVALID) {
            result = transactionResult.INPUT_INVALID;
        } else if (error == Error.CASHBACK_NOT_SUPPORTED) {
            result = transactionResult.CASHBACK_NOT_SUPPORTED;
        } else if (error == Error.CRC_ERROR) {
            result = transactionResult.CRC_ERROR;
        } else if (error == Error.COMM_ERROR) {
            result = transactionResult.COMM_ERROR;
        }
        final transactionResult res = result;
        Log.i("BBPOS", "onError: " + error.toString());
        // The pending transaction is dropped. The listener gets onError at once and, only if an
        // EMV step had already begun, onEMVFinished on a separate thread with the mapped result
        // and any batch data.
        if (shouldStartTransaction) {
            shouldStartTransaction = false;
            if (mReaderListener != null) {
                mReaderListener.onError();
            }
            if (emvTransactionStarted) {
                Thread t = new Thread(new Runnable() {
                    public void run() {
                        if (mStopped) {
                            return;
                        }
                        if (mReaderListener != null) {
                            mReaderListener.onEMVFinished(res, mBatchData);
                        }
                    }
                });
                t.start();
            }
        }
        // Whether or not anything was reported, the EMV state is cleared and a fresh card check
        // starts while connected.
        emvTransactionStarted = false;
        if (null != mSwipeController && isConnected()) {
            mSwipeController.checkCard();
        }
    }

    /**
     * Audio is restarted after the controller reports a power-down.
     */
    @Override
    public void onPowerDown() {
        if (mStopped) {
            return;
        }
        Log.i("BBPOS", "onPowerDown");
        mSwipeController.startAudio();
    }
}
