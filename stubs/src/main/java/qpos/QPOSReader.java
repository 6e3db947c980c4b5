package qpos;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import standin.ChipCard;

/**
 * Stand-in for a QPOS Bluetooth card reader (swipe, chip, tap, PIN pad) and its SDK (a device;
 * the code names no SDK), with only the calls QPOSHandler makes. A run switches the reader on
 * with {@link #switchOn(String, int)}, presents a card with {@link #swipe(String, String)} or
 * {@link #insertChip(String, String...)} and types a PIN with {@link #enterPin(String, String)}.
 * The chip dialogue asks for the amount, offers the applications, asks for online processing with
 * TLV data and ends with the result, approved when the online answer carries authorisation
 * response code 00.
 */
public class QPOSReader {
    public interface Listener {
        void onConnected();

        void onDisconnected();

        void onBattery(int percent);

        void onWaitingForCard();

        void onSwiped(String ksn, String encTracks);

        void onChipInserted();

        void onRequestAmount();

        void onRequestSelectApplication(ArrayList<String> applications);

        void onRequestOnline(String tlv);

        void onTradeResult(boolean approved, String batchData);

        void onPinResult(String ksn, String pinBlock);

        void onError();
    }

    private static QPOSReader last;
    private static volatile String address;
    private static volatile int battery;
    private final Listener listener;
    private final ExecutorService device = Executors.newSingleThreadExecutor();
    private volatile boolean connected;
    private volatile boolean waiting;
    private volatile boolean pinEntry;
    private ChipCard chip;
    /** What the reader was told: whether it accepts chips and taps, the amount, the online answer. */
    public volatile boolean chipAllowed, tapAllowed;
    public volatile String amount, currency, onlineResult;
    public volatile int application = -1;

    private QPOSReader(Listener listener) {
        this.listener = listener;
    }

    public static QPOSReader open(Context context, Listener listener) {
        last = new QPOSReader(listener);
        return last;
    }

    /** The reader of the last handler created, as the device sees it. */
    public static QPOSReader device() {
        return last;
    }

    public static void switchOn(String bluetoothAddress, int batteryPercent) {
        address = bluetoothAddress;
        battery = batteryPercent;
    }

    public boolean swipe(String ksn, String encTracks) {
        if (!waiting)
            return false;
        waiting = false;
        device.execute(() -> listener.onSwiped(ksn, encTracks));
        return true;
    }

    public boolean insertChip(String pan, String... applications) {
        if (!waiting || !chipAllowed)
            return false;
        waiting = false;
        chip = new ChipCard(pan, applications);
        device.execute(() -> {
            listener.onChipInserted();
            listener.onRequestAmount();
        });
        return true;
    }

    public boolean enterPin(String ksn, String pinBlock) {
        if (!pinEntry)
            return false;
        pinEntry = false;
        device.execute(() -> listener.onPinResult(ksn, pinBlock));
        return true;
    }

    public void connect(String bluetoothAddress) {
        device.execute(() -> {
            connected = bluetoothAddress.equals(address);
            if (connected) {
                listener.onConnected();
                listener.onBattery(battery);
            } else {
                listener.onError();
            }
        });
    }

    public void disconnect() {
        if (!connected)
            return;
        connected = false;
        waiting = false;
        device.execute(listener::onDisconnected);
    }

    public boolean isConnected() {
        return connected;
    }

    public void waitForCard(boolean allowChip, boolean allowTap) {
        chipAllowed = allowChip;
        tapAllowed = allowTap;
        waiting = true;
        device.execute(listener::onWaitingForCard);
    }

    public void setAmount(String amount, String currency) {
        this.amount = amount;
        this.currency = currency;
        device.execute(() -> {
            if (chip.applications.length > 1)
                listener.onRequestSelectApplication(new ArrayList<>(Arrays.asList(chip.applications)));
            else
                listener.onRequestOnline(chip.tlv(amount, currency));
        });
    }

    public void selectApplication(int index) {
        application = index;
        device.execute(() -> listener.onRequestOnline(chip.tlv(amount, currency)));
    }

    public void sendOnlineResult(String tlv) {
        onlineResult = tlv;
        device.execute(() -> listener.onTradeResult(ChipCard.approves(tlv), chip.batch(amount, currency, tlv)));
    }

    public void startPinEntry() {
        waiting = false;
        pinEntry = true;
    }

    public void cancelPinEntry() {
        if (!pinEntry)
            return;
        pinEntry = false;
        device.execute(() -> listener.onPinResult(null, null));
    }
}
