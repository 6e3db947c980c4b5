/*
 * Records each reader callback as a "name:argument" string, both in a list kept for later checks
 * and in a queue that await consumes in arrival order, so a test can block until a given callback
 * arrives. onSelectApplication and onProcessOnline also answer with the values held in the public
 * fields, and onProcessOnline keeps the last TLV it was given. The list is never drained, while
 * await removes from the queue every entry it reads, including the ones it skips.
 */
package ru.valvovo.hardware.reader;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * A listener as an app hands it to a reader handler: it records each call as "name:argument" and
 * answers application choice and online processing with set values.
 */
public class RecordingListener implements ReaderListener {
    /**
     * A copy-on-write list lets tests stream over it on the test thread while reader threads keep
     * appending.
     */
    public final List<String> calls = new CopyOnWriteArrayList<>();
    /**
     * The queue is consumed by await, so an entry skipped there is gone from it but still present
     * in calls.
     */
    private final BlockingQueue<String> queue = new LinkedBlockingQueue<>();
    public volatile int application;
    /**
     * Returned unchanged from onProcessOnline; the chip tests expect it to reappear at the end of
     * the emvFinished card data.
     */
    public volatile String onlineReply = "8A023030";
    public volatile String onlineRequest;

    /**
     * Each callback goes to both collections, list first, so a call seen through await is already
     * in calls.
     */
    private void record(String call) {
        calls.add(call);
        queue.add(call);
    }

    /** Waits for the next call that starts with the prefix and returns it. */
    public String await(String prefix) throws InterruptedException {
        // One 10-second deadline covers the whole search, so skipping many non-matching entries
        // does not extend the wait.
        long end = System.currentTimeMillis() + 10000;
        // Each poll waits only for the time left; poll returns null once that runs out, which ends
        // the loop, and non-matching entries are dropped on the way.
        for (String call; (call = queue.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null; )
            if (call.startsWith(prefix))
                return call;
        // The message lists every recorded call, showing what arrived instead of the awaited one.
        throw new AssertionError("no " + prefix + " in " + calls);
    }

    @Override
    public void onConnectionChanged(boolean connected) {
        record("connection:" + connected);
    }

    @Override
    public void onCardSwiped(String swipeString) {
        record("swiped:" + swipeString);
    }

    @Override
    public void onEMVInserted() {
        record("emvInserted:");
    }

    @Override
    public int onSelectApplication(List<String> appList) {
        record("selectApplication:" + appList);
        return application;
    }

    @Override
    public String onProcessOnline(String tlv) {
        // Stored before recording, so once a test's await returns the processOnline entry,
        // onlineRequest already holds this TLV.
        onlineRequest = tlv;
        record("processOnline:" + tlv);
        return onlineReply;
    }

    @Override
    public void onEMVFinished(transactionResult result, String cardInf) {
        record("emvFinished:" + result + ":" + cardInf);
    }

    @Override
    public void onBatteryStatus(int battery) {
        record("battery:" + battery);
    }

    @Override
    public void onWaitingForCard() {
        record("waitingForCard:");
    }

    @Override
    public void onWaitingForCardCanceled() {
        record("waitingForCardCanceled:");
    }

    @Override
    public void onError() {
        record("error:");
    }

    @Override
    public void onPinEntered(String emvOutData) {
        record("pin:" + emvOutData);
    }

    @Override
    public void onPinPadPressed(PinPadKeyCode key) {
        record("pinPad:" + key);
    }

    @Override
    public void StartInit() {
        record("startInit:");
    }

    @Override
    public void StopInit(boolean success) {
        record("stopInit:" + success);
    }
}
