/*
 * Narrows the general QPOS handler for a model without contactless reading that still reports PIN
 * entry and asks for a signature after chip reads. All other behaviour comes from the parent.
 */
package ru.valvovo.hardware.reader.qpos;

import android.content.Context;

import ru.valvovo.hardware.reader.ReaderListener;

public class QPOSMiniHandler extends QPOSHandler {
    public QPOSMiniHandler(Context context, String deviceAddress, ReaderListener readerListener) {
        super(context, deviceAddress, readerListener);
    }

    @Override
    public boolean isNFCSupported() {
        return false;
    }

    @Override
    public boolean requestSignForEMV() {
        return true;
    }

    @Override
    public boolean isPinInputSupported() {
        return true;
    }
}
