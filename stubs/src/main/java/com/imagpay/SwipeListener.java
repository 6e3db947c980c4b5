package com.imagpay;

/**
 * Stand-in for the iMagPay reader SDK's listener (the SDK is not served): the callbacks the
 * reader's handler implements.
 */
public interface SwipeListener {
    void onConnected(SwipeEvent event);

    void onDisconnected(SwipeEvent event);

    void onParseData(SwipeEvent event);

    void onReadData(SwipeEvent event);

    void onStarted(SwipeEvent event);

    void onStopped(SwipeEvent event);
}
