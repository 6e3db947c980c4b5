package com.imagpay;

/**
 * Stand-in for the iMagPay reader SDK's settings of a handler; the handler only creates it.
 */
public class Settings {
    public Settings(SwipeHandler handler) {
    }
}
