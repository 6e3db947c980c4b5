package com.bbpos.emvswipe;

import android.content.Context;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import standin.ChipCard;

/**
 * Stand-in for the BBPOS EMVSwipe audio-jack reader (swipe and chip) and its SDK (a device, not
 * served). A run plugs it in with {@link #plugIn(int)}, presents a card with
 * {@link #swipe(String, String, String)} or {@link #insertChip(String, String...)}; the device then
 * answers through the listener from its own thread as the reader would: swipe data, or the EMV
 * dialogue (amount, application choice, terminal time, online processing with TLV data, final
 * confirmation, batch data and the transaction result, APPROVED when the online answer carries
 * authorisation response code 00).
 */
public class EmvSwipeController {
    public enum CheckCardMode { SWIPE, INSERT, TAP, SWIPE_OR_INSERT }

    public enum CheckCardResult { NONE, ICC, NOT_ICC, BAD_SWIPE, MCR, NO_RESPONSE }

    public enum EmvOption { START, START_WITH_FORCE_ONLINE }

    public enum TransactionType { GOODS, SERVICES, CASHBACK }

    public enum TransactionResult {
        APPROVED, TERMINATED, DECLINED, CANCEL, CAPK_FAIL, NOT_ICC, SELECT_APP_FAIL, DEVICE_ERROR,
        APPLICATION_BLOCKED, CARD_BLOCKED, CARD_NOT_SUPPORTED, CONDITION_NOT_SATISFIED, INVALID_ICC_DATA,
        MISSING_MANDATORY_DATA, NO_EMV_APPS
    }

    public enum Error {
        CMD_NOT_AVAILABLE, TIMEOUT, DEVICE_RESET, DEVICE_BUSY, INPUT_OUT_OF_RANGE, INPUT_INVALID_FORMAT,
        INPUT_ZERO_VALUES, INPUT_INVALID, CASHBACK_NOT_SUPPORTED, CRC_ERROR, COMM_ERROR, UNKNOWN
    }

    public enum BatteryStatus { LOW, CRITICALLY_LOW }

    public enum DisplayText { AMOUNT_OK_OR_NOT, APPROVED, DECLINED, PROCESSING, REMOVE_CARD }

    public enum NfcDataExchangeStatus { SUCCESS, FAIL }

    public enum StartEmvResult { SUCCESS, FAIL }

    public interface EmvSwipeControllerListener {
        void onWaitingForCard();

        void onReturnCheckCardResult(CheckCardResult checkCardResult, Hashtable<String, String> decodeData);

        void onRequestAdviceProcess(String tlv);

        void onDevicePlugged();

        void onDeviceUnplugged();

        void onReturnCancelCheckCardResult(boolean isSuccess);

        void onReturnEncryptPinResult(String encryptedData, String ksn);

        void onReturnEncryptDataResult(String encryptedData, String ksn);

        void onReturnStartEmvResult(StartEmvResult result, String ksn);

        void onReturnDeviceInfo(Hashtable<String, String> deviceInfo);

        void onReturnTransactionResult(TransactionResult result);

        void onReturnBatchData(String tlv);

        void onReturnTransactionLog(String tlv);

        void onReturnReversalData(String tlv);

        void onReturnPowerOnIccResult(boolean isSuccess, String ksn, String atr, int atrLength);

        void onReturnPowerOffIccResult(boolean isSuccess);

        void onReturnApduResult(boolean isSuccess, String apdu, int apduLength);

        void onReturnApduResultWithPkcs7Padding(boolean isSuccess, String apdu);

        void onReturnEmvCardDataResult(boolean isSuccess, String tlv);

        void onReturnPowerOnNfcResult(boolean isSuccess, String cardInfo, int length);

        void onReturnPowerOffNfcResult(boolean isSuccess);

        void onReturnNfcDataResult(NfcDataExchangeStatus status, String data, int length);

        void onReturnKsn(Hashtable<String, String> ksnTable);

        void onRequestSelectApplication(ArrayList<String> applications);

        void onRequestSetAmount();

        void onRequestPinEntry();

        void onRequestCheckServerConnectivity();

        void onRequestOnlineProcess(String tlv);

        void onRequestTerminalTime();

        void onRequestDisplayText(DisplayText displayText);

        void onRequestClearDisplay();

        void onRequestReferProcess(String pan);

        void onRequestFinalConfirm();

        void onBatteryLow(BatteryStatus batteryStatus);

        void onNoDeviceDetected();

        void onDeviceHere(boolean isHere);

        void onError(Error error);

        void onPowerDown();
    }

    /** Part of the cipher's algorithm name that the library's audio code reads; it holds no text here. */
    static byte[] middle = new byte[0];

    private static EmvSwipeController last;
    private final EmvSwipeControllerListener listener;
    private final ExecutorService device = Executors.newSingleThreadExecutor();
    private volatile boolean plugged;
    private volatile boolean audio;
    private volatile boolean waiting;
    private volatile int battery;
    private ChipCard chip;
    /** What the reader was told: the amount, the chosen application, the online answer, the confirmation. */
    public volatile String amount, currency, terminalTime, onlineResult;
    public volatile int application = -1;
    public volatile boolean confirmed;

    public EmvSwipeController(Context context, EmvSwipeControllerListener listener) {
        this.listener = listener;
        last = this;
    }

    /** Debug output of the library's audio code. */
    void onDebug(String message) {
    }

    /** The controller of the last handler created, as the device sees it. */
    public static EmvSwipeController device() {
        return last;
    }

    public void plugIn(int batteryPercent) {
        plugged = true;
        battery = batteryPercent;
        if (audio)
            device.execute(listener::onDevicePlugged);
    }

    public void unplug() {
        plugged = false;
        device.execute(listener::onDeviceUnplugged);
    }

    /** Swipes a card; returns whether the reader was waiting for one. */
    public boolean swipe(String ksn, String encTrack1, String encTrack2) {
        if (!takeCard())
            return false;
        Hashtable<String, String> data = new Hashtable<>();
        data.put("ksn", ksn);
        data.put("encTrack1", encTrack1);
        data.put("encTrack2", encTrack2);
        device.execute(() -> listener.onReturnCheckCardResult(CheckCardResult.MCR, data));
        return true;
    }

    /** Inserts a chip card with its number and the applications it offers. */
    public boolean insertChip(String pan, String... applications) {
        if (!takeCard())
            return false;
        chip = new ChipCard(pan, applications);
        device.execute(() -> listener.onReturnCheckCardResult(CheckCardResult.ICC, null));
        return true;
    }

    private synchronized boolean takeCard() {
        if (!waiting)
            return false;
        waiting = false;
        return true;
    }

    public void startAudio() {
        audio = true;
        if (plugged)
            device.execute(listener::onDevicePlugged);
    }

    public void stopAudio() {
        audio = false;
    }

    public void resetEmvSwipeController() {
        waiting = false;
    }

    public void isDeviceHere() {
        device.execute(() -> listener.onDeviceHere(plugged));
    }

    public void getDeviceInfo() {
        Hashtable<String, String> info = new Hashtable<>();
        // Here batteryPercentage carries a percent sign, so 80 gives "80%", while the WisePad stub
        // sends the bare number.
        info.put("batteryPercentage", battery + "%");
        device.execute(() -> listener.onReturnDeviceInfo(info));
    }

    public void checkCard() {
        waiting = true;
        device.execute(listener::onWaitingForCard);
    }

    public void startEmv(EmvOption option) {
        device.execute(() -> {
            listener.onReturnStartEmvResult(StartEmvResult.SUCCESS, "");
            ChipCard.read();
            listener.onRequestSetAmount();
        });
    }

    public void setAmount(String amount, String cashback, String currency, TransactionType type) {
        if (!ChipCard.isAmount(amount)) {
            device.execute(() -> listener.onError(Error.INPUT_INVALID_FORMAT));
            return;
        }
        this.amount = amount;
        this.currency = currency;
        device.execute(() -> {
            if (chip.applications.length > 1)
                listener.onRequestSelectApplication(new ArrayList<>(java.util.Arrays.asList(chip.applications)));
            else
                afterApplication();
        });
    }

    public void cancelSetAmount() {
        device.execute(() -> listener.onReturnTransactionResult(TransactionResult.CANCEL));
    }

    public void selectApplication(int index) {
        application = index;
        device.execute(this::afterApplication);
    }

    public void cancelSelectApplication() {
        device.execute(() -> listener.onReturnTransactionResult(TransactionResult.CANCEL));
    }

    private void afterApplication() {
        listener.onRequestTerminalTime();
    }

    public void sendTerminalTime(String time) {
        terminalTime = time;
        device.execute(listener::onRequestCheckServerConnectivity);
    }

    public void sendServerConnectivity(boolean connected) {
        device.execute(() -> listener.onRequestOnlineProcess(chip.tlv(amount, currency)));
    }

    public void sendOnlineProcessResult(String tlv) {
        onlineResult = tlv;
        device.execute(listener::onRequestFinalConfirm);
    }

    public void sendFinalConfirmResult(boolean confirmed) {
        this.confirmed = confirmed;
        // The outcome is worked out on the caller's thread from the onlineResult stored by the
        // previous step, but the queued batch call reads amount, currency and onlineResult only
        // when it runs.
        boolean approved = confirmed && ChipCard.approves(onlineResult);
        device.execute(() -> {
            listener.onReturnBatchData(chip.batch(amount, currency, onlineResult));
            listener.onReturnTransactionResult(approved ? TransactionResult.APPROVED : TransactionResult.DECLINED);
        });
    }
}
