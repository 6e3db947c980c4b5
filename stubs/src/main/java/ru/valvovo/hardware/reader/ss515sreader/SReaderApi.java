package ru.valvovo.hardware.reader.ss515sreader;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Stand-in for the SS515 audio-jack card reader and its driver (a device, not served). A run
 * plugs it in with {@link #plugIn()}, presents a card with {@link #swipe(String)}, and
 * ends the pending read at once as a timed-out one with {@link #expireRead()}.
 */
public class SReaderApi {
    private static final SReaderApi instance = new SReaderApi();
    private static final String EXPIRED = "";

    public boolean changefrequency;
    private volatile boolean plugged;
    private volatile boolean init;
    private volatile boolean started;
    private volatile boolean onlyChangedFrequency;
    private final BlockingQueue<String> cards = new LinkedBlockingQueue<>();

    public static SReaderApi getSreaderInstance() {
        return instance;
    }

    public void plugIn() {
        plugged = true;
    }

    public void swipe(String tracks) {
        cards.add(tracks);
    }

    public void expireRead() {
        cards.add(EXPIRED);
    }

    /** From now on the handshake is answered only once changefrequency is set. */
    public void answerOnlyAtTheChangedFrequency() {
        onlyChangedFrequency = true;
    }

    public boolean isInit() {
        return init;
    }

    public boolean Init() {
        init = plugged;
        return init;
    }

    public void Start() {
        started = init;
    }

    public void Stop() {
        started = false;
        init = false;
    }

    public void Cancel() {
    }

    /** The reader's handshake, answered once its carrier runs. */
    public boolean Initial(int timeoutMs) throws TimeoutException {
        if (!started || onlyChangedFrequency && !changefrequency)
            throw new TimeoutException();
        return true;
    }

    public String ReadCard(int timeoutMs) throws TimeoutException, InterruptedException {
        String card = cards.poll(timeoutMs, TimeUnit.MILLISECONDS);
        if (card == null || card == EXPIRED)
            throw new TimeoutException();
        return card;
    }
}
