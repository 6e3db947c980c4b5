/*
 * Declares what every card-reader handler must provide: start, stop, pause and resume, capability
 * queries, card and PIN prompts, and starting an EMV transaction. Results come back through the
 * ReaderListener passed to SetListener.
 */
package ru.valvovo.hardware.reader;

public interface IReaderHandler {
    public static class Consts {
        public static final int DEF_DECIMALS_COUNT = 2;
    }

    void Stop();
    void Start();
    void pause();
    void resume();
    boolean isConnected();
    boolean isWireless();
    boolean canDetectChip();
    boolean isPinInputSupported();
    void requestInsertCard();
    void requestPin();
    void cancelRequestPin();
    boolean requestSignForSwipe();
    boolean requestSignForEMV();
    void setAcceptEMV(boolean doEMV);
    void setCurrencyName(String currencyName);
    void SetListener(ReaderListener listener);
    void StartEMVTransaction(double amount, String currency, int decimalsCount);
    boolean EMVSupported();

}
