/*
 * A serializable bean that a finished payment is reported in, with a getter and a setter for each
 * field, all stored by reference.
 */
package ibox.pro.sdk.external;

import java.io.Serializable;
import java.util.HashMap;

import ibox.pro.sdk.external.entities.ScheduleItem;
import ibox.pro.sdk.external.entities.TransactionItem;

/**
 * The outcome of a payment: its transaction (or, for a regular payment, its schedule), whether the
 * cardholder must sign, the terminal and the chip's EMV data.
 */
public class PaymentResultContext implements Serializable {
    /**
     * Kept fixed so that a serialized result reads back after the class is recompiled.
     */
    private static final long serialVersionUID = 1L;

    private TransactionItem transactionItem;
    /**
     * Next to transactionItem; either one may be null, depending on whether the payment was single
     * or regular.
     */
    private ScheduleItem scheduleItem;
    /**
     * False until set.
     */
    private boolean requiresSignature;
    private String terminalName;
    /**
     * Declared as HashMap, a Serializable type, so this field does not stop the object from
     * serializing.
     */
    private HashMap<String, String> emvData;

    public TransactionItem getTransactionItem() {
        return transactionItem;
    }

    public void setTransactionItem(TransactionItem transactionItem) {
        this.transactionItem = transactionItem;
    }

    public ScheduleItem getScheduleItem() {
        return scheduleItem;
    }

    public void setScheduleItem(ScheduleItem scheduleItem) {
        this.scheduleItem = scheduleItem;
    }

    public boolean isRequiresSignature() {
        return requiresSignature;
    }

    public void setRequiresSignature(boolean requiresSignature) {
        this.requiresSignature = requiresSignature;
    }

    public String getTerminalName() {
        return terminalName;
    }

    public void setTerminalName(String terminalName) {
        this.terminalName = terminalName;
    }

    public HashMap<String, String> getEmvData() {
        return emvData;
    }

    public void setEmvData(HashMap<String, String> emvData) {
        this.emvData = emvData;
    }
}
