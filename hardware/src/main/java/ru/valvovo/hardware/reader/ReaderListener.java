/*
 * Callback interface through which a reader handler reports connection changes, swiped track data,
 * EMV progress and results, battery level, waiting-for-card state, PIN entry, and the start and
 * end of initialisation. onSelectApplication and onProcessOnline return values, so the handler
 * gets an application choice and an online response back from the listener.
 */
package ru.valvovo.hardware.reader;

import java.util.List;

public interface ReaderListener {
    enum PinPadKeyCode {
        KEY_NUM, KEY_CANCEL, KEY_OK
    }

    /**
     * Each result carries an integer code read through getValue, and every code in the list is
     * distinct.
     */
    public enum transactionResult {
        EMV_NOT_ALLOWED (-1),
        ERROR (20),
        APPROVED (1),
        TERMINATED (30),
        DECLINED (31),
        CONDITION_NOT_SATISFIED (32),
        CANCEL(33),
        CAPK_FAIL(34),
        NOT_ICC(35),
        MISSING_MANDATORY_DATA(36),
        INVALID_ICC_DATA(37),
        NO_EMV_APPS(38),
        CARD_BLOCKED(39),
        APPLICATION_BLOCKED(40),
        DEVICE_ERROR(41),
        CARD_NOT_SUPPORTED(42),
        SELECT_APP_FAIL(43),
        CMD_NOT_AVAILABLE(2001),
        TIMEOUT(2002),
        DEVICE_RESET(2003),
        DEVICE_BUSY(2004),
        INPUT_OUT_OF_RANGE(2005),
        INPUT_INVALID_FORMAT(2006),
        INPUT_ZERO_VALUES(2007),
        INPUT_INVALID(2008),
        CASHBACK_NOT_SUPPORTED(2009),
        CRC_ERROR(2010),
        COMM_ERROR(2011),
        ZERO_TRAN_EMV(2012);
        private int mValue;

        transactionResult(int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }
    }

    void onConnectionChanged(boolean connected);
    void onCardSwiped(String swipeString);
    void onEMVInserted();
    int onSelectApplication(List<String> appList);
    String onProcessOnline(String tlv);
    void onEMVFinished(transactionResult result, String cardInf);
    void onBatteryStatus(int battery);
    void onWaitingForCard();
    void onWaitingForCardCanceled();
    void onError();
    void onPinEntered(String emvOutData);
    void onPinPadPressed(PinPadKeyCode key);
    void StartInit();
    void StopInit(boolean success);
}
