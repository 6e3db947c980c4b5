/*
 * Adapts the shared BBPOS reader base to a device that reports support for chip, PIN, contactless,
 * multi-input, wireless and USB reading, and that asks for a signature after a swipe but not after
 * a chip read. Only card-insert waiting and display-prompt handling add behaviour on top of the
 * base.
 */
package ru.valvovo.hardware.reader.bbpos;

import android.content.Context;

import com.bbpos.bbdevice.BBDeviceController;

import ru.valvovo.hardware.reader.ReaderListener;

public class WisePad2ReaderHandler extends AbstractBbposReader {
    private static final String LogTag = "WISEPAD_2";

    public WisePad2ReaderHandler(Context context, String address, ReaderListener readerListener, boolean usbMode) {
        super(context, readerListener, null, address, usbMode);
    }

    @Override
    protected String getLogTag() {
        return LogTag;
    }

    @Override
    public boolean isEMVSupported() {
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
    public boolean isWireless() {
        return true;
    }

    @Override
    public boolean isUSBSupported() {
        return true;
    }

    @Override
    public boolean canDetectChip() {
        return true;
    }

    @Override
    public boolean isMultiInputSupported() {
        return true;
    }

    @Override
    public boolean isNFCSupported() {
        return true;
    }

    @Override
    public void requestInsertCard() {
        super.requestInsertCard();
        // The base call runs first, and if the reader is then stopped or paused the waiting flag
        // stays unset. A later PROCESSING prompt is then not taken as a card insertion.
        if (isStopped || isPaused) return;
        isWaiting4Card = true;
    }

    @Override
    public void onRequestDisplayText(BBDeviceController.DisplayText displayText) {
        super.onRequestDisplayText(displayText);
        if (isStopped || isPaused) return;
        // The device sends no separate insertion event here, so a PROCESSING prompt is read as a
        // chip card going in. This holds only while a card is awaited and chip cards are accepted,
        // and only then is the listener told.
        if (isMultiInputSupported() && acceptEMV && isWaiting4Card && displayText == BBDeviceController.DisplayText.PROCESSING && readerListener != null) {
            readerListener.onEMVInserted();
        }
    }
}
