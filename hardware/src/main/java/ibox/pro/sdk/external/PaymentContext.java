/*
 * A serializable bean of a payment's details with a getter and a setter for each field; the
 * setters store the given arrays and maps by reference, so later changes by the caller show
 * through the getters.
 */
package ibox.pro.sdk.external;

import java.io.Serializable;
import java.util.Map;

/**
 * What a payment is for: amount, description, an optional photo, the payment product with its
 * text and image fields, and the currency the reader shows.
 */
public class PaymentContext implements Serializable {
    /**
     * Pinned so that streams written with this value can still be read after the class is
     * recompiled.
     */
    private static final long serialVersionUID = 1L;

    /**
     * A double, so fractional amounts are kept with binary floating-point rounding.
     */
    private double amount;
    private String description;
    private byte[] image;
    private String paymentProductCode;
    /**
     * Declared as a Map, so serialization succeeds only if the map actually stored is
     * Serializable.
     */
    private Map<String, String> paymentProductTextData;
    /**
     * Image bytes keyed by field name, stored as given without copying.
     */
    private Map<String, byte[]> paymentProductImageData;
    private String currencyName;

    public double getAmount() {
        return amount;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public byte[] getImage() {
        return image;
    }

    public void setImage(byte[] image) {
        this.image = image;
    }

    public String getPaymentProductCode() {
        return paymentProductCode;
    }

    public void setPaymentProductCode(String paymentProductCode) {
        this.paymentProductCode = paymentProductCode;
    }

    public Map<String, String> getPaymentProductTextData() {
        return paymentProductTextData;
    }

    public void setPaymentProductTextData(Map<String, String> paymentProductTextData) {
        this.paymentProductTextData = paymentProductTextData;
    }

    public Map<String, byte[]> getPaymentProductImageData() {
        return paymentProductImageData;
    }

    public void setPaymentProductImageData(Map<String, byte[]> paymentProductImageData) {
        this.paymentProductImageData = paymentProductImageData;
    }

    public String getCurrencyName() {
        return currencyName;
    }

    public void setCurrencyName(String currencyName) {
        this.currencyName = currencyName;
    }
}
