/*
 * Turns BBDeviceController callbacks into ReaderListener events and drives the controller from
 * IReaderHandler calls. Start connects, or asks for device info when already connected, and both
 * onConnected and onReturnDeviceInfo lead to requestInsertCard. A card result then becomes either
 * a swipe report or startEmv, whose callbacks ask for the amount, an application and an online
 * reply, then give the result with the stored batch data. The control calls write isStopped and
 * isPaused, and the callbacks read them to drop events after Stop or pause. StartEMVTransaction
 * must come before the chip dialogue, because onRequestSetAmount reads the amount it stores.
 */
package ru.valvovo.hardware.reader.bbpos;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.util.Log;

import com.bbpos.bbdevice.BBDeviceController;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Locale;

import ru.valvovo.hardware.reader.IReaderHandler;
import ru.valvovo.hardware.reader.ReaderListener;
import ru.valvovo.hardware.reader.ReaderListener.transactionResult;

/**
 * Base of the readers driven through BBDeviceController, on the flow of WisePadReaderHandler:
 * it connects by Bluetooth to the address (or over USB in usbMode, where the reader supports it),
 * reports the battery, waits for a card in the modes the capability flags allow, and runs the
 * swipe, the chip dialogue (amount, application choice, online processing, result) and PIN entry
 * for its ReaderListener.
 */
public abstract class AbstractBbposReader implements IReaderHandler, BBDeviceController.BBDeviceControllerListener {
    protected final BBDeviceController controller;
    protected volatile ReaderListener readerListener;
    /**
     * True until Start, so callbacks that arrive before it are dropped and requestInsertCard does
     * nothing.
     */
    protected volatile boolean isStopped = true;
    protected volatile boolean isPaused;
    protected volatile boolean isWaiting4Card;
    protected volatile boolean acceptEMV = true;
    private final BluetoothDevice device;
    private final String address;
    private final boolean usbMode;
    private double amount;
    private String currency;
    private int decimalsCount = IReaderHandler.Consts.DEF_DECIMALS_COUNT;
    /**
     * Holds the TLV from onReturnBatchData and is passed on with the transaction result;
     * StartEMVTransaction clears it so a new transaction does not report the previous one's data.
     */
    private String batchData;

    /**
     * The reader is the given Bluetooth device, or the one at the address when that is null.
     */
    protected AbstractBbposReader(Context context, ReaderListener readerListener, BluetoothDevice device, String address, boolean usbMode) {
        this.readerListener = readerListener;
        this.device = device;
        this.address = address;
        this.usbMode = usbMode;
        // The controller reports back to this object, so the BBDeviceControllerListener methods
        // below run on its events.
        controller = BBDeviceController.getInstance(context, this);
    }

    protected abstract String getLogTag();

    public boolean isEMVSupported() {
        return true;
    }

    public boolean isUSBSupported() {
        return false;
    }

    public boolean isMultiInputSupported() {
        return false;
    }

    public boolean isNFCSupported() {
        return false;
    }

    @Override
    public final boolean EMVSupported() {
        return isEMVSupported();
    }

    /**
     * Swipe only without EMV; with it, insert too, and tap where the reader has NFC.
     */
    protected BBDeviceController.CheckCardMode getCheckCardMode() {
        // For example, with acceptEMV true on a reader that has EMV but no NFC this gives
        // SWIPE_OR_INSERT; with acceptEMV false it falls back to SWIPE, whatever the reader
        // supports.
        if (!acceptEMV || !isEMVSupported())
            return BBDeviceController.CheckCardMode.SWIPE;
        return isNFCSupported() ? BBDeviceController.CheckCardMode.SWIPE_OR_INSERT_OR_TAP
                : BBDeviceController.CheckCardMode.SWIPE_OR_INSERT;
    }

    @Override
    public void Start() {
        isStopped = false;
        isPaused = false;
        // When already connected it skips connecting and goes straight to device info, whose reply
        // reports the battery and starts the card wait.
        if (controller.isConnected()) {
            controller.getDeviceInfo();
        } else if (usbMode && isUSBSupported()) {
            controller.connectUsb();
        } else {
            // Without a given device, the address is looked up on the default Bluetooth adapter.
            controller.connectBT(device != null ? device : BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address));
        }
    }

    @Override
    public void Stop() {
        isStopped = true;
        isWaiting4Card = false;
        controller.cancelCheckCard();
        controller.disconnect();
    }

    @Override
    public void pause() {
        isPaused = true;
        isWaiting4Card = false;
        // Unlike Stop, pause keeps the connection and only cancels the card wait and any PIN
        // entry, so resume can ask for a card again at once.
        controller.cancelCheckCard();
        controller.cancelPinEntry();
    }

    @Override
    public void resume() {
        isPaused = false;
        // When connected it asks for a card again; otherwise it takes the full Start path, which
        // also clears isStopped.
        if (controller.isConnected())
            requestInsertCard();
        else
            Start();
    }

    @Override
    public boolean isConnected() {
        return controller.isConnected();
    }

    @Override
    public void setAcceptEMV(boolean doEMV) {
        acceptEMV = doEMV;
    }

    @Override
    public void setCurrencyName(String currencyName) {
    }

    @Override
    public void SetListener(ReaderListener listener) {
        readerListener = listener;
    }

    @Override
    public void StartEMVTransaction(double amount, String currency, int decimalsCount) {
        this.amount = amount;
        this.currency = currency;
        this.decimalsCount = decimalsCount;
        batchData = null;
    }

    @Override
    public void requestInsertCard() {
        // Does nothing while stopped, paused or disconnected; onReturnDeviceInfo calls it again
        // once a connection is made.
        if (isStopped || isPaused || !controller.isConnected())
            return;
        controller.checkCard(getCheckCardMode());
    }

    @Override
    public void requestPin() {
        controller.startPinEntry();
    }

    @Override
    public void cancelRequestPin() {
        controller.cancelPinEntry();
    }

    @Override
    public void onConnected(boolean usb) {
        // While paused or stopped it sends no event and asks for no device info, so the card wait
        // starts only after a later resume or Start.
        if (isStopped || isPaused)
            return;
        if (readerListener != null)
            readerListener.onConnectionChanged(true);
        controller.getDeviceInfo();
    }

    @Override
    public void onDisconnected() {
        isWaiting4Card = false;
        if (readerListener != null)
            readerListener.onConnectionChanged(false);
    }

    @Override
    public void onReturnDeviceInfo(Hashtable<String, String> deviceInfo) {
        try {
            if (readerListener != null)
                readerListener.onBatteryStatus(Integer.parseInt(deviceInfo.get("batteryPercentage")));
        } catch (NumberFormatException e) {
            Log.i(getLogTag(), "no battery level");
        }
        // Runs whether or not the battery was readable; after connecting, this is where the card
        // wait starts.
        requestInsertCard();
    }

    @Override
    public void onWaitingForCard(BBDeviceController.CheckCardMode mode) {
        if (readerListener != null && !isStopped && !isPaused)
            readerListener.onWaitingForCard();
    }

    @Override
    public void onReturnCheckCardResult(BBDeviceController.CheckCardResult result, Hashtable<String, String> data) {
        isWaiting4Card = false;
        if (isStopped || isPaused)
            return;
        if (result == BBDeviceController.CheckCardResult.MCR) {
            if (readerListener != null)
                readerListener.onCardSwiped(data.get("ksn") + data.get("encTrack"));
        } else if (result == BBDeviceController.CheckCardResult.ICC) {
            // EMV is started before the listener hears of the insert; the controller then asks for
            // the amount through onRequestSetAmount.
            controller.startEmv();
            if (readerListener != null)
                readerListener.onEMVInserted();
        } else {
            // Any other result re-arms the card wait under the same mode rules.
            requestInsertCard();
        }
    }

    @Override
    public void onRequestDisplayText(BBDeviceController.DisplayText displayText) {
        Log.i(getLogTag(), "display " + displayText);
    }

    @Override
    public void onRequestSetAmount() {
        // A zero amount ends the dialogue at once with ZERO_TRAN_EMV and no batch data, and no
        // amount is sent to the reader.
        if (amount == 0) {
            if (readerListener != null)
                readerListener.onEMVFinished(transactionResult.ZERO_TRAN_EMV, null);
            return;
        }
        // The amount is formatted with decimalsCount places and a dot; for example, 75.5 with 2
        // decimals gives the pattern %.2f and the text 75.50.
        controller.setAmount(String.format(Locale.US, "%." + decimalsCount + "f", amount), currency);
    }

    @Override
    public void onRequestSelectApplication(final ArrayList<String> applications) {
        // The listener's choice may block, so it runs off the callback thread; the index it
        // returns goes straight to selectApplication, and with no listener nothing is selected.
        new Thread(() -> {
            if (readerListener != null)
                controller.selectApplication(readerListener.onSelectApplication(applications));
        }).start();
    }

    @Override
    public void onRequestOnlineProcess(final String tlv) {
        // Runs on its own thread for the same reason; with no listener the controller gets a null
        // reply.
        new Thread(() -> controller.sendOnlineProcessResult(readerListener == null ? null : readerListener.onProcessOnline(tlv))).start();
    }

    @Override
    public void onReturnBatchData(String tlv) {
        batchData = tlv;
    }

    @Override
    public void onReturnTransactionResult(BBDeviceController.TransactionResult result) {
        isWaiting4Card = false;
        // Any result other than the four named ones is reported as ERROR.
        transactionResult mapped = transactionResult.ERROR;
        switch (result) {
            case APPROVED:
                mapped = transactionResult.APPROVED;
                break;
            case DECLINED:
                mapped = transactionResult.DECLINED;
                break;
            case TERMINATED:
                mapped = transactionResult.TERMINATED;
                break;
            case CANCEL:
                mapped = transactionResult.CANCEL;
                break;
        }
        if (readerListener != null)
            readerListener.onEMVFinished(mapped, batchData);
    }

    @Override
    public void onReturnPinEntryResult(BBDeviceController.PinEntryResult result, Hashtable<String, String> data) {
        if (readerListener == null)
            return;
        // Any result other than ENTERED is reported as a press of the cancel key, with no detail
        // of why.
        if (result == BBDeviceController.PinEntryResult.ENTERED)
            readerListener.onPinEntered(data.get("ksn") + data.get("epb"));
        else
            readerListener.onPinPadPressed(ReaderListener.PinPadKeyCode.KEY_CANCEL);
    }

    @Override
    public void onError(BBDeviceController.Error error) {
        // Errors are dropped while stopped or paused, like the other card-flow events.
        if (readerListener != null && !isStopped && !isPaused)
            readerListener.onError();
    }
}
