/*
 * Adapts the iMagPay SwipeHandler library to IReaderHandler for magnetic-stripe swipes and
 * receives the library's events as a SwipeListener. Start creates a read-only SwipeHandler if
 * there is none. When the reader is connected and no start is in progress, Start runs StartThread,
 * which reports StartInit and launches InitThread to power the reader on and report the outcome.
 * onConnected starts the reader and prompts for a card. onDisconnected interrupts both threads,
 * reports the loss and rebuilds the SwipeHandler. Swipe data is reformatted in onParseData before
 * it reaches onCardSwiped.
 */
package ru.valvovo.hardware.reader;

import android.content.Context;
import android.util.Log;

import com.imagpay.Settings;
import com.imagpay.SwipeEvent;
import com.imagpay.SwipeHandler;
import com.imagpay.SwipeListener;

public final class iMagPayReaderHandler implements IReaderHandler, SwipeListener {

    private Settings mSettings;
    private SwipeHandler mSwipeHandler = null;
    private Context mContext = null;

    private ReaderListener mReaderListener;
    private volatile boolean isConnected  = false;
    /**
     * Set by Start and cleared in InitThread's finally block, so a new StartThread is not launched
     * while one start is still pending.
     */
    private boolean mStarting = false;

    private InitThread initThread;
    private StartThread startThread;

    /**
     * The constructor starts the reader right away; with a listener passed as null the start runs
     * without reporting, and a later Start reports to the listener set by then.
     */
    protected iMagPayReaderHandler(Context context, ReaderListener listener){
        SetListener(listener);

        // mContext must be set before Start, which builds the SwipeHandler from it.
        mContext = context;
        Start();
    }

    protected iMagPayReaderHandler(Context context) {
        this(context, null);
    }

    private class StartThread extends Thread {
        @Override
        public void run() {
            try {
                Thread.sleep(500);
            } catch (Exception e){
                e.printStackTrace();
            }
            try {

                if (mReaderListener != null)
                    mReaderListener.StartInit();

                initThread = new InitThread();
                initThread.start();

            } catch (Exception e){
                e.printStackTrace();
            }

        }
    }

    private class InitThread extends Thread {
        @Override
        public void run() {
            // success stays true only when a handler exists, reports a connection and powers on
            // without throwing. The connection reported afterwards also needs the isConnected
            // flag, which is set only by onConnected.
            boolean success = true;
            try {
                if(mSwipeHandler != null) {
                    if(mSwipeHandler.isConnected()) {
                        if (!mSwipeHandler.isPowerOn()) {
                            mSwipeHandler.powerOn();
                        }
                    } else {
                        success = false;
                    }
                } else {
                    success = false;
                }
            } catch (Exception e){
                e.printStackTrace();
                success = false;
            } finally {
                // Cleared even on failure so that the next Start can run again.
                mStarting = false;

                if (mReaderListener!=null) {
                    mReaderListener.StopInit(success);
                    mReaderListener.onConnectionChanged(success && isConnected);
                }
            }
        }
    }

    @Override
    public void onConnected(SwipeEvent event) {
        // The flag is set before Start so that InitThread can report a connection.
        // requestInsertCard then signals onWaitingForCard after one second.
        isConnected = true;
        if (mSwipeHandler != null) {
            Log.i("iboxPro","Reader connected");
            Start();
            requestInsertCard();
        }
    }

    public void onDestroy() {
        if(mSwipeHandler != null) {
            mSwipeHandler.powerOff();
            mSwipeHandler.onDestroy();
            mSwipeHandler = null;
        }
    }

    @Override
    public void onDisconnected(SwipeEvent event) {
        // Ignores the event unless onConnected has run since the last disconnect.
        if (!isConnected) return;
        isConnected = false;
        Log.i("iboxPro","Reader disconnected");
        if (initThread!=null) initThread.interrupt();
        if (startThread!=null) startThread.interrupt();
        if (mReaderListener!=null)
            mReaderListener.onConnectionChanged(false);
        // The handler is replaced rather than set to null, so this object stays registered for the
        // next onConnected and a later Start reuses it.
        if(mSwipeHandler != null) {
            mSwipeHandler.powerOff();
            mSwipeHandler.onDestroy();
            mSwipeHandler = new SwipeHandler(mContext);

            // enable read only, always return track data
            // after detected magstripe card
            mSwipeHandler.setReadonly(true);
            mSwipeHandler.addSwipeListener(this);

            mSettings = new Settings(mSwipeHandler);
        }
    }

    @Override
    public void onParseData(SwipeEvent event) {

        // callback if read card
        // get track data

        String value = event.getValue();

        // Pads every single-character token to two characters with a leading 0, then removes all
        // spaces; for example "A 1 2F" becomes "0A 01 2F " and then "0A012F".
        String regularExpression = "(?<!\\S)(.)(?!\\S)\\s*";
        String replacement = "0$1 ";
        String modstring = value.replaceAll(regularExpression, replacement).replace(" ","");
        // Results of 100 characters or fewer are dropped without any callback.
        if (modstring.length()>100)
            if (mReaderListener!=null)
                mReaderListener.onCardSwiped(modstring);
    }

    @Override
    public void onReadData(SwipeEvent event) {
        // callback if read card
        // get track data and detail data
    }

    @Override
    public void onStarted(SwipeEvent event) {
        // callback if open device successful
    }

    @Override
    public void onStopped(SwipeEvent event) {
        // callback if close device successful
    }

    @Override
    public void Stop() {
        if(mSwipeHandler != null) {
            mSwipeHandler.powerOff();
            mSwipeHandler.onDestroy();
            mSwipeHandler = null;
        }
    }

    @Override
    public void Start() {
        if(mSwipeHandler == null) {
            mSwipeHandler = new SwipeHandler(mContext);

            // enable read only, always return track data
            // after detected magstripe card
            mSwipeHandler.setReadonly(true);
            mSwipeHandler.addSwipeListener(this);

            mSettings = new Settings(mSwipeHandler);
        }

        // Without a connected reader Start only prepares the handler, and onConnected calls Start
        // again later.
        if (!mSwipeHandler.isConnected()) return;

        if (mStarting) return;

        mStarting = true;

        startThread = new StartThread();
        startThread.start();

    }

    @Override
    public void pause() {
        this.Stop();
    }

    @Override
    public void resume() {
        this.Start();
    }

    @Override
    public boolean isConnected() {
        // Asks the library directly instead of using the isConnected field set by the connection
        // callbacks.
        if (mSwipeHandler != null) {
            return mSwipeHandler.isConnected();
        } else
            return false;
    }

    @Override
    public void setAcceptEMV(boolean doEMV) {

    }

    @Override
    public void setCurrencyName(String currencyName) {

    }

    @Override
    public void SetListener(ReaderListener listener) {
        mReaderListener = listener;
    }

    @Override
    public void StartEMVTransaction(double amount, String currency, int decimalsCount) {

    }

    @Override
    public boolean EMVSupported() {
        return false;
    }

    @Override
    public boolean requestSignForSwipe() {
        return true;
    }

    @Override
    public boolean requestSignForEMV() {
        return true;
    }

    @Override
    public boolean isWireless() {
        return false;
    }

    @Override
    public boolean canDetectChip() {
        return false;
    }

    @Override
    public void requestInsertCard() {
        // Waits one second on a new thread before onWaitingForCard; an interrupt during the wait
        // skips the callback.
        new Thread(new Runnable() {
            public void run() {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    return;
                }
                if (mReaderListener!=null)
                    mReaderListener.onWaitingForCard();
            }
        }).start();
    }

    @Override
    public void requestPin() {

    }

    @Override
    public void cancelRequestPin() {

    }

    @Override
    public boolean isPinInputSupported() {
        return false;
    }
}
