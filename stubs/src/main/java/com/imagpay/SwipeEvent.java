package com.imagpay;

/**
 * Stand-in for the iMagPay reader SDK's event: what the reader reported.
 */
public class SwipeEvent {
    private final String value;

    public SwipeEvent(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
