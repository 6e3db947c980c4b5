package com.bbpos.emvswipe;

/**
 * A swipe in progress: its data goes out for encryption shortly after the reader reports it
 * (SwipeSession$1).
 */
final class SwipeSession {
  /** Part of the cipher's algorithm name; it holds no text here. */
  static byte[] prefix = new byte[6];

  interface DataSender {
    void sendDataForEncrypt();
  }

  DataSender dataSender;
}
