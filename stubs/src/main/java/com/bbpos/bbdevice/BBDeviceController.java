package com.bbpos.bbdevice;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import standin.ChipCard;

/**
 * Stand-in for a BBPOS BBDevice reader (WisePad 2: Bluetooth or USB; swipe, chip, tap, PIN pad)
 * and its SDK (a device, not served), with the calls the library's reader base makes. A run
 * switches the reader on with {@link #switchOn(String, int)}, presents a card with
 * {@link #swipe(String, String)} or {@link #insertChip(String, String...)} and types a PIN with
 * {@link #enterPin(String, String)}. Waiting for any input (swipe, insert or tap), the reader
 * starts the chip dialogue by itself and shows PROCESSING; otherwise it reports the inserted chip
 * first. The dialogue asks for the amount, offers the applications, asks for online processing
 * with TLV data and ends with batch data and the result, APPROVED when the online answer carries
 * authorisation response code 00.
 */
public class BBDeviceController {
    public enum CheckCardMode { SWIPE, SWIPE_OR_INSERT, SWIPE_OR_INSERT_OR_TAP }

    public enum CheckCardResult { NONE, ICC, MCR, BAD_SWIPE }

    public enum DisplayText { PROCESSING, APPROVED, DECLINED, ENTER_PIN }

    public enum TransactionResult { APPROVED, DECLINED, TERMINATED, CANCEL }

    public enum PinEntryResult { ENTERED, CANCEL }

    public enum Error { DEVICE_BUSY, FAIL_TO_CONNECT, INPUT_INVALID }

    public interface BBDeviceControllerListener {
        void onConnected(boolean usb);

        void onDisconnected();

        void onReturnDeviceInfo(Hashtable<String, String> deviceInfo);

        void onWaitingForCard(CheckCardMode mode);

        void onReturnCheckCardResult(CheckCardResult result, Hashtable<String, String> data);

        void onRequestDisplayText(DisplayText displayText);

        void onRequestSetAmount();

        void onRequestSelectApplication(ArrayList<String> applications);

        void onRequestOnlineProcess(String tlv);

        void onReturnBatchData(String tlv);

        void onReturnTransactionResult(TransactionResult result);

        void onReturnPinEntryResult(PinEntryResult result, Hashtable<String, String> data);

        void onError(Error error);
    }

    private static BBDeviceController last;
    private static volatile String address;
    private static volatile int battery;
    private final BBDeviceControllerListener listener;
    private final ExecutorService device = Executors.newSingleThreadExecutor();
    private volatile boolean connected;
    private volatile CheckCardMode waiting;
    private volatile boolean pinEntry;
    private ChipCard chip;
    /** What the reader was told: the amount and currency, the chosen application, the online answer. */
    public volatile String amount, currency, onlineResult;
    public volatile int application = -1;
    /** The link the reader was reached over: "bluetooth" or "usb". */
    public volatile String link;

    private BBDeviceController(BBDeviceControllerListener listener) {
        this.listener = listener;
    }

    public static BBDeviceController getInstance(Context context, BBDeviceControllerListener listener) {
        last = new BBDeviceController(listener);
        return last;
    }

    /** The controller of the last reader created, as the device sees it. */
    public static BBDeviceController device() {
        return last;
    }

    /** Switches the reader on: it answers a Bluetooth connection to this address, or its cable. */
    public static void switchOn(String bluetoothAddress, int batteryPercent) {
        address = bluetoothAddress;
        battery = batteryPercent;
    }

    /** The mode the reader waits for a card in, or null. */
    public CheckCardMode waitingMode() {
        return waiting;
    }

    public boolean swipe(String ksn, String encTracks) {
        if (waiting == null)
            return false;
        waiting = null;
        Hashtable<String, String> data = new Hashtable<>();
        data.put("ksn", ksn);
        data.put("encTrack", encTracks);
        device.execute(() -> listener.onReturnCheckCardResult(CheckCardResult.MCR, data));
        return true;
    }

    public boolean insertChip(String pan, String... applications) {
        CheckCardMode mode = waiting;
        if (mode == null || mode == CheckCardMode.SWIPE)
            return false;
        waiting = null;
        chip = new ChipCard(pan, applications);
        device.execute(() -> {
            if (mode == CheckCardMode.SWIPE_OR_INSERT_OR_TAP) {
                listener.onRequestDisplayText(DisplayText.PROCESSING);
                listener.onRequestSetAmount();
            } else {
                listener.onReturnCheckCardResult(CheckCardResult.ICC, new Hashtable<>());
            }
        });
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

    public void connectBT(BluetoothDevice bluetoothDevice) {
        device.execute(() -> {
            connected = bluetoothDevice.getAddress().equals(address);
            if (connected) {
                link = "bluetooth";
                listener.onConnected(false);
            } else {
                listener.onError(Error.FAIL_TO_CONNECT);
            }
        });
    }

    public void connectUsb() {
        device.execute(() -> {
            connected = address != null;
            link = "usb";
            if (connected)
                listener.onConnected(true);
            else
                listener.onError(Error.FAIL_TO_CONNECT);
        });
    }

    public void disconnect() {
        if (!connected)
            return;
        connected = false;
        waiting = null;
        device.execute(listener::onDisconnected);
    }

    public boolean isConnected() {
        return connected;
    }

    public void getDeviceInfo() {
        Hashtable<String, String> info = new Hashtable<>();
        info.put("batteryPercentage", String.valueOf(battery));
        device.execute(() -> listener.onReturnDeviceInfo(info));
    }

    public void checkCard(CheckCardMode mode) {
        if (pinEntry) {
            device.execute(() -> listener.onError(Error.DEVICE_BUSY));
            return;
        }
        waiting = mode;
        device.execute(() -> listener.onWaitingForCard(mode));
    }

    public void cancelCheckCard() {
        waiting = null;
    }

    public void startEmv() {
        device.execute(listener::onRequestSetAmount);
    }

    public void setAmount(String amount, String currencyCode) {
        if (!ChipCard.isAmount(amount)) {
            device.execute(() -> listener.onError(Error.INPUT_INVALID));
            return;
        }
        this.amount = amount;
        this.currency = currencyCode;
        device.execute(() -> {
            if (chip.applications.length > 1)
                listener.onRequestSelectApplication(new ArrayList<>(Arrays.asList(chip.applications)));
            else
                listener.onRequestOnlineProcess(chip.tlv(amount, currencyCode));
        });
    }

    public void selectApplication(int index) {
        application = index;
        device.execute(() -> listener.onRequestOnlineProcess(chip.tlv(amount, currency)));
    }

    public void sendOnlineProcessResult(String tlv) {
        onlineResult = tlv;
        boolean approved = ChipCard.approves(tlv);
        device.execute(() -> {
            listener.onReturnBatchData(chip.batch(amount, currency, tlv));
            listener.onReturnTransactionResult(approved ? TransactionResult.APPROVED : TransactionResult.DECLINED);
        });
    }

    public void startPinEntry() {
        waiting = null;
        pinEntry = true;
        device.execute(() -> listener.onRequestDisplayText(DisplayText.ENTER_PIN));
    }

    public void cancelPinEntry() {
        pinEntry = false;
    }
}
