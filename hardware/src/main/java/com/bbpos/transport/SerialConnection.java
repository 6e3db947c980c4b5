package com.bbpos.transport;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Owns the serial port and hands its streams to the owner. state is 3 after a successful open and
 * 0 after close.
 */
class SerialConnection {

  private static final String TAG = SerialConnection.class.getName();
  private int state;

  private SerialPort serialPort;
  private InputStream inputStream;
  private OutputStream outputStream;

  private ReaderContext owner;

  /**
   * Constructor.
   * @param owner The context that receives the port streams
   */
  protected SerialConnection(ReaderContext owner) {
    this.owner = owner;
  }

  /**
   * Open the serial port and hand its streams to the owner.
   */
  protected final synchronized void open() {
    // A second open while the port is open does nothing. If the open fails, serialPort stays null,
    // the owner gets no streams, and the next call tries again.
    if (serialPort == null) {
      try {
        serialPort = new SerialPort(new File("/dev/ttyMT1"), 115200, 0);
      } catch (SecurityException e) {
        e.printStackTrace();
      } catch (IOException e) {
        e.printStackTrace();
      }
      if (serialPort == null) {
        return;
      }
      outputStream = serialPort.getOutputStream();
      inputStream = serialPort.getInputStream();
      setState(3);
      owner.setStreams(inputStream,outputStream);
    }
  }

  /**
   * Set the current state of the connection
   * @param state An integer defining the current connection state
   */
  private synchronized void setState(int state) {
    this.state = state;
  }

  /**
   * close the serial port
   */
  protected final synchronized void close() {
    // State 0 means never opened or already closed. Returning here keeps connectionClosed from
    // reaching the owner twice.
    if (state == 0) {
      return;
    }
    if(serialPort!=null){
      serialPort.close();
      serialPort=null;
    }
    setState(0);
    owner.connectionClosed();
  }

  private static char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

  /**
   * Gives two uppercase hex digits per byte, high nibble first: {0x0A, 0xFF} gives "0AFF", and an
   * empty array gives "".
   */
  public static String toHex(byte[] data) {
    char[] chars = new char[data.length << 1];
    int k = 0;

    for (int i = 0; i < data.length; i++) {
      int b = data[i] & 0xff;
      chars[k++] = HEX_DIGITS[b >>> 4];
      chars[k++] = HEX_DIGITS[b & 0x0F];
    }

    return new String(chars);
  }
}
