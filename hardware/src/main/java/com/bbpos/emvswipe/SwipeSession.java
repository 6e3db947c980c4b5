package com.bbpos.emvswipe;

/**
 * A swipe in progress: its data goes out for encryption shortly after the reader reports it
 * (DelayedSend).
 */
final class SwipeSession {
  /** Part of the cipher's algorithm name; it holds no text here. */
  static byte[] prefix = new byte[6];

  interface DataSender {
    void sendDataForEncrypt();
  }

  DataSender dataSender;

  /**
   * Waits 100 ms, then asks dataSender to send. An interrupt cuts the wait short but the send
   * still happens, and dataSender must be set before this runs.
   */
  static final class DelayedSend implements Runnable {
    private SwipeSession session;

    DelayedSend(SwipeSession session) {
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
}
