package com.bbpos.transport;

import android.content.Context;
import android.os.Handler;

/**
 * Wraps a ChipChannel. Enable and disable both send command 14 and differ only in the second
 * argument, 1 or 0.
 */
final class ReaderSession {

  private static final String TAG = ReaderSession.class.getName();
  private static char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();
  private Handler handler;
  private ChipChannel transport;

  protected ReaderSession(Context context, ReaderCallback callback){
    // new Handler() binds to the calling thread's Looper, so this constructor has to run on a
    // thread that has one.
    handler = new Handler();
    setMode(0);
    transport = new ChipChannel();
  }

  // The mode is not stored.
  private synchronized void setMode(int mode) {
  }

  /**
   * Send the enable command to the chip.
   * @return False if the transmit returned -1, true otherwise.
   */
  protected final boolean enable() {
    // Only a -1 from transmit counts as failure; any other return value reports success.
    if (transport.transmit(14, 1) == -1) {
      return false;
    }
    return true;
  }

  /**
   * Send the disable command to the chip.
   * @return False if the transmit returned -1, true otherwise.
   */
  protected final boolean disable() {
    if (transport.transmit(14, 0) == -1) {
      return false;
    }
    return true;
  }

  /**
   * Get current status of the chip.
   * @return The status reported by the chip channel.
   */
  protected final int getStatus() {
    return transport.readStatus();
  }
}
