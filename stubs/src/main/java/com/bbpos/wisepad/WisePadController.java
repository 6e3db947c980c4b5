package com.bbpos.wisepad;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import standin.ChipCard;

/**
 * Stand-in for the BBPOS WisePad Bluetooth reader (swipe, chip, PIN pad) and its SDK (a device,
 * not served). A run switches the reader on with {@link #switchOn(String, int)} (its Bluetooth
 * address and battery level), presents a card with {@link #swipe(String, String, String)} or
 * {@link #insertChip(String, String...)} and types a PIN with {@link #enterPin(String, String)};
 * the device answers through the listener from its own thread: connection, device info, swipe
 * data, or the EMV dialogue (amount, application choice, terminal time, online processing with TLV
 * data, final confirmation, batch data and the result, APPROVED when the online answer carries
 * authorisation response code 00).
 */
public class WisePadController {
    public enum CheckCardMode { SWIPE, INSERT, TAP, SWIPE_OR_INSERT }

    public enum CheckCardResult { NONE, ICC, NOT_ICC, BAD_SWIPE, MCR, NO_RESPONSE }

    public enum CurrencyCharacter {
        A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, U, V, W, X, Y, Z
    }

    public enum DisplayText {
        AMOUNT_OK_OR_NOT, APPROVED, CALL_YOUR_BANK, CANCEL_OR_ENTER, CARD_ERROR, DECLINED, ENTER_PIN,
        INCORRECT_PIN, INSERT_CARD, NOT_ACCEPTED, PIN_OK, PLEASE_WAIT, PROCESSING_ERROR, REMOVE_CARD,
        USE_CHIP_READER, USE_MAG_STRIPE, TRY_AGAIN, REFER_TO_YOUR_PAYMENT_DEVICE, TRANSACTION_TERMINATED,
        TRY_ANOTHER_INTERFACE, ONLINE_REQUIRED, PROCESSING, WELCOME, PRESENT_ONLY_ONE_CARD,
        CAPK_LOADING_FAILED, LAST_PIN_TRY, SELECT_ACCOUNT, ENTER_AMOUNT, INSERT_OR_TAP_CARD,
        APPROVED_PLEASE_SIGN, TAP_CARD_AGAIN, AUTHORISING, INSERT_OR_SWIPE_CARD_OR_TAP_ANOTHER_CARD,
        INSERT_OR_SWIPE_CARD, MULTIPLE_CARDS_DETECTED
    }

    public enum EmvOption { START, START_WITH_FORCE_ONLINE }

    public enum Error {
        UNKNOWN, CMD_NOT_AVAILABLE, TIMEOUT, DEVICE_BUSY, INPUT_INVALID, CRC_ERROR, COMM_ERROR,
        FAIL_TO_START_BTV2, FAIL_TO_START_BTV4, FAIL_TO_START_AUDIO, INVALID_FUNCTION_IN_CURRENT_MODE,
        COMM_LINK_UNINITIALIZED, ILLEGAL_STATE, BTV4_NOT_SUPPORTED, FAIL_TO_START_SERIAL
    }

    public enum PhoneEntryResult { ENTERED, TIMEOUT, CANCEL, WRONG_LENGTH, BYPASS }

    public enum PinEntryResult { ENTERED, BYPASS, CANCEL, TIMEOUT, KEY_ERROR, WRONG_PIN_LENGTH, INCORRECT_PIN }

    public enum PrinterResult { SUCCESS, NO_PAPER, WRONG_CMD }

    public enum StartEmvResult { SUCCESS, FAIL }

    public enum TerminalSettingStatus { SUCCESS, LENGTH_INCORRECT, TLV_INCORRECT, TAG_NOT_FOUND, BOOTLOADER_NOT_SUPPORT, TAG_NOT_ALLOWED_TO_ACCESS, USER_DEFINED_DATA_NOT_ENALBLED, TAG_NOT_WRITTEN_CORRECTLY }

    public enum TransactionResult {
        APPROVED, TERMINATED, DECLINED, CANCEL, CAPK_FAIL, NOT_ICC, SELECT_APP_FAIL, DEVICE_ERROR,
        APPLICATION_BLOCKED, ICC_CARD_REMOVED, CARD_BLOCKED, CARD_NOT_SUPPORTED, CONDITION_NOT_SATISFIED,
        INVALID_ICC_DATA, MISSING_MANDATORY_DATA, NO_EMV_APPS
    }

    public enum TransactionType { GOODS, SERVICES, CASHBACK }

    public enum BatteryStatus { LOW, CRITICALLY_LOW }

    public interface WisePadControllerListener {
        void onAudioDeviceNotFound();
        void onBTv2Connected(BluetoothDevice bluetoothDevice);
        void onBTv2Detected();
        void onBTv2DeviceListRefresh(List<BluetoothDevice> foundDevices);
        void onBTv2DeviceNotFound();
        void onBTv2Disconnected();
        void onBTv2ScanStopped();
        void onBTv2ScanTimeout();
        void onBTv4Connected();
        void onBTv4DeviceListRefresh(List<BluetoothDevice> foundDevices);
        void onBTv4Disconnected();
        void onBTv4ScanStopped();
        void onBTv4ScanTimeout();
        void onBatteryLow(BatteryStatus batteryStatus);
        void onDevicePlugged();
        void onDeviceUnplugged();
        void onError(Error errorState);
        void onPrinterOperationEnd();
        void onRequestAdviceProcess(String tlv);
        void onRequestCheckServerConnectivity();
        void onRequestClearDisplay();
        void onRequestDisplayText(DisplayText displayText);
        void onRequestFinalConfirm();
        void onRequestInsertCard();
        void onRequestOnlineProcess(String tlv);
        void onRequestPinEntry();
        void onRequestPrinterData(int index, boolean isReprint);
        void onRequestReferProcess(String pan);
        void onRequestSelectApplication(ArrayList<String> appList);
        void onRequestSetAmount();
        void onRequestTerminalTime();
        void onRequestVerifyID(String tlv);
        void onReturnAmount(Hashtable<String,String> data);
        void onReturnAmountConfirmResult(boolean isConfirmed);
        void onReturnBatchData(String tlv);
        void onReturnCancelCheckCardResult(boolean isSuccess);
        void onReturnCheckCardResult(CheckCardResult checkCardResult, Hashtable<String,String> decodeData);
        void onReturnDeviceInfo(Hashtable<String,String> deviceInfoTable);
        void onReturnDisableInputAmountResult(boolean isSuccess);
        void onReturnEmvCardBalance(boolean isSuccess, String tlv);
        void onReturnEmvCardDataResult(boolean isSuccess, String tlv);
        void onReturnEmvCardNumber(String cardNumber);
        void onReturnEmvLoadLog(String[] loadLogs);
        void onReturnEmvTransactionLog(String[] transactionLogs);
        void onReturnEnableInputAmountResult(boolean isSuccess);
        void onReturnEncryptDataResult(String encryptedData, String ksn);
        void onReturnInjectSessionKeyResult(boolean isSuccess);
        void onReturnMagStripeCardNumber(CheckCardResult checkCardResult, String cardNumber);
        void onReturnPhoneNumber(PhoneEntryResult phoneEntryResult, String phoneNumber);
        void onReturnPinEntryResult(PinEntryResult pinEntryResult, Hashtable<String,String> data);
        void onReturnPrinterResult(PrinterResult printerResult);
        void onReturnReadTerminalSettingResult(TerminalSettingStatus terminalSettingStatus, String value);
        void onReturnReversalData(String tlv);
        void onReturnStartEmvResult(StartEmvResult result, String ksn);
        void onReturnTransactionLog(String tlv);
        void onReturnTransactionResult(TransactionResult transResult);
        void onReturnTransactionResult(TransactionResult transResult, Hashtable<String,String> data);
        void onReturnUpdateTerminalSettingResult(TerminalSettingStatus terminalSettingStatus);
        void onReturnViposBatchExchangeApduResult(Hashtable<Integer, String> data);
        void onReturnViposExchangeApduResult(String apdu);
        void onWaitingForCard(CheckCardMode checkCardMode);
    }

    private static WisePadController last;
    private static volatile String address;
    private static volatile int battery;
    private final WisePadControllerListener listener;
    private final ExecutorService device = Executors.newSingleThreadExecutor();
    private volatile boolean connected;
    private volatile boolean waiting;
    private volatile boolean pinEntry;
    private ChipCard chip;
    /** What the reader was told: the amount, its currency signs, the chosen application, the online answer, the confirmation. */
    public volatile String amount, currency, terminalTime, onlineResult;
    public volatile CurrencyCharacter[] currencySigns;
    public volatile int application = -1;
    public volatile boolean confirmed;
    /** How many more card requests the reader answers as busy. */
    public volatile int busy;

    private WisePadController(WisePadControllerListener listener) {
        this.listener = listener;
    }

    public static WisePadController getInstance(Context context, WisePadControllerListener listener) {
        last = new WisePadController(listener);
        return last;
    }

    /** The controller of the last handler created, as the device sees it. */
    public static WisePadController device() {
        return last;
    }

    /** Switches the reader on: it answers a Bluetooth connection to this address. */
    public static void switchOn(String bluetoothAddress, int batteryPercent) {
        address = bluetoothAddress;
        battery = batteryPercent;
    }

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

    public boolean insertChip(String pan, String... applications) {
        if (!takeCard())
            return false;
        chip = new ChipCard(pan, applications);
        device.execute(() -> listener.onReturnCheckCardResult(CheckCardResult.ICC, null));
        return true;
    }

    /** Types a PIN while the pad waits for one; a null block is the cancel key. */
    public boolean enterPin(String ksn, String epb) {
        if (!pinEntry)
            return false;
        pinEntry = false;
        Hashtable<String, String> data = new Hashtable<>();
        if (epb != null) {
            data.put("ksn", ksn);
            data.put("epb", epb);
        }
        device.execute(() -> listener.onReturnPinEntryResult(epb == null ? PinEntryResult.CANCEL : PinEntryResult.ENTERED, data));
        return true;
    }

    private synchronized boolean takeCard() {
        if (!waiting)
            return false;
        waiting = false;
        return true;
    }

    public void startBTv2(BluetoothDevice bluetoothDevice) {
        device.execute(() -> {
            if (bluetoothDevice.getAddress().equals(address)) {
                connected = true;
                listener.onBTv2Connected(bluetoothDevice);
            } else {
                listener.onError(Error.FAIL_TO_START_BTV2);
            }
        });
    }

    public void stopBTv2() {
        if (!connected)
            return;
        connected = false;
        device.execute(listener::onBTv2Disconnected);
    }

    public void resetWisePadController() {
        waiting = false;
        pinEntry = false;
    }

    public boolean isDevicePresent() {
        return connected;
    }

    public void getDeviceInfo() {
        Hashtable<String, String> info = new Hashtable<>();
        info.put("batteryPercentage", String.valueOf(battery));
        device.execute(() -> listener.onReturnDeviceInfo(info));
    }

    public void checkCard() {
        wait(CheckCardMode.SWIPE_OR_INSERT);
    }

    public void startSwipe() {
        wait(CheckCardMode.SWIPE);
    }

    private void wait(CheckCardMode mode) {
        // Each refusal uses up one busy answer: with busy = 2, two card requests get DEVICE_BUSY
        // and the third waits for a card; Math.max keeps busy at 0 when the refusal comes only
        // from an open PIN entry.
        if (pinEntry || busy > 0) {
            busy = Math.max(0, busy - 1);
            device.execute(() -> listener.onError(Error.DEVICE_BUSY));
            return;
        }
        waiting = true;
        device.execute(() -> listener.onWaitingForCard(mode));
    }

    public void cancelCheckCard() {
        // The flag is read before it is cleared, so the callback reports whether a card wait was
        // actually open.
        boolean was = waiting;
        waiting = false;
        device.execute(() -> listener.onReturnCancelCheckCardResult(was));
    }

    public void startPinEntry(Hashtable<String, Object> params) {
        waiting = false;
        pinEntry = true;
        device.execute(listener::onRequestPinEntry);
    }

    public void cancelPinEntry() {
        pinEntry = false;
    }

    public void startEmv(EmvOption option) {
        device.execute(() -> {
            listener.onReturnStartEmvResult(StartEmvResult.SUCCESS, "");
            ChipCard.read();
            listener.onRequestSetAmount();
        });
    }

    public void setAmount(String amount, String cashback, String currency, TransactionType type, CurrencyCharacter[] signs) {
        if (!ChipCard.isAmount(amount)) {
            device.execute(() -> listener.onError(Error.INPUT_INVALID));
            return;
        }
        this.amount = amount;
        this.currency = currency;
        this.currencySigns = signs;
        device.execute(() -> {
            if (chip.applications.length > 1)
                listener.onRequestSelectApplication(new ArrayList<>(Arrays.asList(chip.applications)));
            else
                listener.onRequestTerminalTime();
        });
    }

    public void cancelSetAmount() {
        device.execute(() -> listener.onReturnTransactionResult(TransactionResult.CANCEL, null));
    }

    public void selectApplication(int index) {
        application = index;
        device.execute(listener::onRequestTerminalTime);
    }

    public void cancelSelectApplication() {
        device.execute(() -> listener.onReturnTransactionResult(TransactionResult.CANCEL, null));
    }

    public void sendTerminalTime(String time) {
        terminalTime = time;
        device.execute(listener::onRequestCheckServerConnectivity);
    }

    public void sendServerConnectivity(boolean isConnected) {
        device.execute(() -> listener.onRequestOnlineProcess(chip.tlv(amount, currency)));
    }

    public void sendOnlineProcessResult(String tlv) {
        onlineResult = tlv;
        device.execute(listener::onRequestFinalConfirm);
    }

    public void sendFinalConfirmResult(boolean isConfirmed) {
        confirmed = isConfirmed;
        boolean approved = isConfirmed && ChipCard.approves(onlineResult);
        device.execute(() -> {
            listener.onReturnBatchData(chip.batch(amount, currency, onlineResult));
            listener.onReturnTransactionResult(approved ? TransactionResult.APPROVED : TransactionResult.DECLINED, new Hashtable<>());
        });
    }
}
