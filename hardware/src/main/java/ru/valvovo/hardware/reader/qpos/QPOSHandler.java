/*
 * Bridges a QPOSReader to ReaderListener: Start connects to the address, onConnected starts the
 * card wait, and the reader's callbacks pass on the swipe, the chip dialogue and PIN results.
 * onRequestAmount sends the amount, currency and decimals that StartEMVTransaction stored, so that
 * call must come before a chip is read. There is no paused state: pause and resume are simply Stop
 * and Start.
 */
package ru.valvovo.hardware.reader.qpos;

import android.content.Context;

import java.util.ArrayList;
import java.util.Locale;

import qpos.QPOSReader;
import ru.valvovo.hardware.reader.IReaderHandler;
import ru.valvovo.hardware.reader.ReaderListener;
import ru.valvovo.hardware.reader.ReaderListener.transactionResult;

/**
 * A QPOS Bluetooth reader at deviceAddress: it connects, reports the battery, waits for a swipe,
 * a chip or, with NFC, a tap, runs the chip dialogue (amount, application choice, online
 * processing, result) and, where the model has a PIN pad, PIN entry.
 */
public class QPOSHandler implements IReaderHandler, QPOSReader.Listener {
    private final QPOSReader reader;
    private final String deviceAddress;
    private volatile ReaderListener readerListener;
    /**
     * True until Start; requestInsertCard checks it, but the event callbacks below do not.
     */
    private volatile boolean isStopped = true;
    private volatile boolean acceptEMV = true;
    private double amount;
    private String currency;
    private int decimalsCount = IReaderHandler.Consts.DEF_DECIMALS_COUNT;

    public QPOSHandler(Context context, String deviceAddress, ReaderListener readerListener) {
        this.deviceAddress = deviceAddress;
        this.readerListener = readerListener;
        reader = QPOSReader.open(context, this);
    }

    public boolean isNFCSupported() {
        return true;
    }

    @Override
    public boolean requestSignForEMV() {
        return false;
    }

    @Override
    public boolean isPinInputSupported() {
        return false;
    }

    @Override
    public boolean requestSignForSwipe() {
        return true;
    }

    @Override
    public boolean isWireless() {
        return true;
    }

    @Override
    public boolean canDetectChip() {
        return true;
    }

    @Override
    public boolean EMVSupported() {
        return true;
    }

    @Override
    public void Start() {
        isStopped = false;
        // When already connected it goes straight to the card wait; otherwise onConnected starts
        // it.
        if (reader.isConnected())
            requestInsertCard();
        else
            reader.connect(deviceAddress);
    }

    @Override
    public void Stop() {
        isStopped = true;
        reader.disconnect();
    }

    @Override
    public void pause() {
        // pause disconnects the reader, so resume has to reconnect before a card can be read.
        Stop();
    }

    @Override
    public void resume() {
        Start();
    }

    @Override
    public boolean isConnected() {
        return reader.isConnected();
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
    }

    @Override
    public void requestInsertCard() {
        // Both flags follow acceptEMV, and the second also needs isNFCSupported, which is true
        // here, so in practice the two flags are always equal.
        if (!isStopped && reader.isConnected())
            reader.waitForCard(acceptEMV, acceptEMV && isNFCSupported());
    }

    @Override
    public void requestPin() {
        // isPinInputSupported is false, so this never starts a PIN entry, while cancelRequestPin
        // still passes its call on.
        if (isPinInputSupported())
            reader.startPinEntry();
    }

    @Override
    public void cancelRequestPin() {
        reader.cancelPinEntry();
    }

    @Override
    public void onConnected() {
        if (readerListener != null)
            readerListener.onConnectionChanged(true);
        // The card wait begins here; requestInsertCard does nothing if Stop came first.
        requestInsertCard();
    }

    @Override
    public void onDisconnected() {
        if (readerListener != null)
            readerListener.onConnectionChanged(false);
    }

    @Override
    public void onBattery(int percent) {
        if (readerListener != null)
            readerListener.onBatteryStatus(percent);
    }

    @Override
    public void onWaitingForCard() {
        if (readerListener != null)
            readerListener.onWaitingForCard();
    }

    @Override
    public void onSwiped(String ksn, String encTracks) {
        // The key serial number and the encrypted tracks are joined with no separator, the same
        // shape as the BBPOS swipe.
        if (readerListener != null)
            readerListener.onCardSwiped(ksn + encTracks);
    }

    @Override
    public void onChipInserted() {
        if (readerListener != null)
            readerListener.onEMVInserted();
    }

    @Override
    public void onRequestAmount() {
        // A zero amount ends the dialogue with ZERO_TRAN_EMV, and nothing is sent to the reader.
        if (amount == 0) {
            if (readerListener != null)
                readerListener.onEMVFinished(transactionResult.ZERO_TRAN_EMV, null);
            return;
        }
        // Locale.US keeps a dot as the separator; 270 with 2 decimals becomes 270.00.
        reader.setAmount(String.format(Locale.US, "%." + decimalsCount + "f", amount), currency);
    }

    @Override
    public void onRequestSelectApplication(final ArrayList<String> applications) {
        // The listener may block while choosing, so it runs on its own thread; with no listener,
        // no selection is sent.
        new Thread(() -> {
            if (readerListener != null)
                reader.selectApplication(readerListener.onSelectApplication(applications));
        }).start();
    }

    @Override
    public void onRequestOnline(final String tlv) {
        // Runs off the callback thread; the reader gets null when no listener is set.
        new Thread(() -> reader.sendOnlineResult(readerListener == null ? null : readerListener.onProcessOnline(tlv))).start();
    }

    @Override
    public void onTradeResult(boolean approved, String batchData) {
        // Only two outcomes exist here: anything not approved is reported as DECLINED.
        if (readerListener != null)
            readerListener.onEMVFinished(approved ? transactionResult.APPROVED : transactionResult.DECLINED, batchData);
    }

    @Override
    public void onPinResult(String ksn, String pinBlock) {
        if (readerListener == null)
            return;
        // A null PIN block counts as a press of the cancel key.
        if (pinBlock != null)
            readerListener.onPinEntered(ksn + pinBlock);
        else
            readerListener.onPinPadPressed(ReaderListener.PinPadKeyCode.KEY_CANCEL);
    }

    @Override
    public void onError() {
        if (readerListener != null)
            readerListener.onError();
    }
}
