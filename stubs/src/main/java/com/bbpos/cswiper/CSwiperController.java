package com.bbpos.cswiper;

import android.content.Context;

import java.util.HashMap;

/**
 * Stand-in for the BBPOS CSwiper audio-jack swipe reader with PIN pad and its SDK (a device, not
 * served). A run plugs it in with {@link #plugIn(String)}, presents a card with
 * {@link #swipe(String, String)} and types a PIN with {@link #enterPin(String, String)}; the
 * controller answers through the listener's callbacks as the device would.
 */
public class CSwiperController {
    public enum CSwiperControllerState { STATE_IDLE, STATE_WAITING_FOR_DEVICE, STATE_RECORDING, STATE_DECODING }

    public enum PINKey { KEY_ENTER, KEY_PIN, KEY_CLEAR, KEY_CANCEL }

    public enum DecodeResult { DECODE_SUCCESS, DECODE_SWIPE_FAIL, DECODE_CRC_ERROR, DECODE_COMM_ERROR }

    public interface CSwiperStateChangedListener {
        void onEPBDetected();

        void onPinEntryDetected(PINKey pinKey);

        void onWaitingForPinEntry();

        void onCardSwipeDetected();

        void onDecodeCompleted(HashMap<String, String> decodeData);

        void onDecodeError(DecodeResult decodeResult);

        void onWaitingForCardSwipe();

        void onDevicePlugged();

        void onDeviceUnplugged();

        void onError(int errorCode, String message);

        void onInterrupted();

        void onNoDeviceDetected();

        void onTimeout();

        void onWaitingForDevice();

        void onGetKsnCompleted(String ksn);
    }

    public interface CSwiperAutoConfigCallback {
        void onAutoConfigCompleted(boolean isDefaultSettings, String autoConfigSettings);

        void onAutoConfigError(int errorCode);
    }

    private static CSwiperController instance;
    private final CSwiperStateChangedListener listener;
    private volatile boolean present;
    private volatile String voltage = "";
    private volatile CSwiperControllerState state = CSwiperControllerState.STATE_IDLE;
    private volatile boolean pinEntry;

    private CSwiperController(CSwiperStateChangedListener listener) {
        this.listener = listener;
    }

    public static CSwiperController createInstance(Context context, CSwiperStateChangedListener listener) {
        instance = new CSwiperController(listener);
        return instance;
    }

    /** The controller the last handler created, as the device sees it. */
    public static CSwiperController device() {
        return instance;
    }

    public void plugIn(String batteryVoltage) {
        present = true;
        voltage = batteryVoltage;
        listener.onDevicePlugged();
    }

    public void unplug() {
        present = false;
        state = CSwiperControllerState.STATE_IDLE;
        listener.onDeviceUnplugged();
    }

    /** Presents a card while the swiper waits for one; a null track is a swipe it cannot read. */
    public boolean swipe(String ksn, String encTracks) {
        if (state != CSwiperControllerState.STATE_RECORDING)
            return false;
        state = CSwiperControllerState.STATE_IDLE;
        listener.onCardSwipeDetected();
        if (encTracks == null) {
            listener.onDecodeError(DecodeResult.DECODE_SWIPE_FAIL);
            return true;
        }
        HashMap<String, String> data = new HashMap<>();
        data.put("ksn", ksn);
        data.put("encTracks", encTracks);
        listener.onDecodeCompleted(data);
        return true;
    }

    /** Types a PIN on the pad while it waits for one; a null block is the cancel key. */
    public boolean enterPin(String ksn, String epb) {
        if (!pinEntry)
            return false;
        pinEntry = false;
        if (epb == null) {
            listener.onPinEntryDetected(PINKey.KEY_CANCEL);
            return true;
        }
        listener.onPinEntryDetected(PINKey.KEY_PIN);
        listener.onPinEntryDetected(PINKey.KEY_ENTER);
        listener.onEPBDetected();
        HashMap<String, String> data = new HashMap<>();
        data.put("ksnForEPB", ksn);
        data.put("epb", epb);
        listener.onDecodeCompleted(data);
        return true;
    }

    /**
     * Does nothing in this stub, where plugIn and unplug always report to the listener; in the SDK
     * this call turns detection of plugging and unplugging on or off.
     */
    public void setDetectDeviceChange(boolean detect) {
    }

    public void resetCSwiperConfigToDefault() {
    }

    public boolean isDevicePresent() {
        return present;
    }

    public CSwiperControllerState getCSwiperState() {
        return state;
    }

    public String getBatteryVoltage() {
        return voltage;
    }

    public void startCSwiper() {
        if (!present)
            return;
        state = CSwiperControllerState.STATE_RECORDING;
        listener.onWaitingForCardSwipe();
    }

    public void stopCSwiper() {
        state = CSwiperControllerState.STATE_IDLE;
    }

    public void deleteCSwiper() {
        present = false;
    }

    public void startPinEntry() {
        pinEntry = true;
        listener.onWaitingForPinEntry();
    }
}
