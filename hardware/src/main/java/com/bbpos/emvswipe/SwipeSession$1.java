package com.bbpos.emvswipe;

final class SwipeSession$1 implements Runnable {
    private SwipeSession session;

    SwipeSession$1(SwipeSession session) {
        this.session = session;
    }

    @Override
    public final void run() {
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
        }
        session.dataSender.sendDataForEncrypt();
    }
}
