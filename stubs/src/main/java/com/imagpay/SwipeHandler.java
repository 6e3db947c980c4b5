package com.imagpay;

import android.content.Context;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the iMagPay audio-jack swipe reader and its SDK (a device, not served). The reader
 * is one device shared by every handler: a run plugs it in with {@link #plugIn()}, pulls it out
 * with {@link #unplug()} and presents a card with {@link #swipe(byte[])}; a powered handler then
 * reports the tracks as hex bytes separated by spaces, as the reader does.
 */
public class SwipeHandler {
    private static final List<SwipeHandler> live = new CopyOnWriteArrayList<>();
    private static volatile boolean plugged;

    private final List<SwipeListener> listeners = new CopyOnWriteArrayList<>();
    private volatile boolean powered;
    private volatile boolean readonly;

    public SwipeHandler(Context context) {
        live.add(this);
    }

    public static void plugIn() {
        plugged = true;
        for (SwipeHandler handler : live)
            for (SwipeListener listener : handler.listeners)
                listener.onConnected(new SwipeEvent(null));
    }

    public static void unplug() {
        plugged = false;
        for (SwipeHandler handler : live) {
            handler.powered = false;
            for (SwipeListener listener : handler.listeners)
                listener.onDisconnected(new SwipeEvent(null));
        }
    }

    /** Presents a card; returns whether a powered, read-only handler reported it. */
    public static boolean swipe(byte[] tracks) {
        StringBuilder hex = new StringBuilder();
        for (byte b : tracks)
            hex.append(Integer.toHexString(b & 0xFF).toUpperCase()).append(' ');
        boolean read = false;
        for (SwipeHandler handler : live) {
            if (plugged && handler.powered && handler.readonly) {
                read = true;
                for (SwipeListener listener : handler.listeners)
                    listener.onParseData(new SwipeEvent(hex.toString().trim()));
            }
        }
        return read;
    }

    public void setReadonly(boolean readonly) {
        this.readonly = readonly;
    }

    public void addSwipeListener(SwipeListener listener) {
        listeners.add(listener);
    }

    public boolean isConnected() {
        return plugged;
    }

    public boolean isPowerOn() {
        return powered;
    }

    public void powerOn() {
        powered = plugged;
        for (SwipeListener listener : listeners)
            listener.onStarted(new SwipeEvent(null));
    }

    public void powerOff() {
        powered = false;
        for (SwipeListener listener : listeners)
            listener.onStopped(new SwipeEvent(null));
    }

    public void onDestroy() {
        live.remove(this);
        listeners.clear();
    }
}
