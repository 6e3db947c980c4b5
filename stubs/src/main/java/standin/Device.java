package standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Base of the stand-ins for devices on a serial link (Bluetooth SPP printers and readers): a
 * thread that reads what the host writes on one stream and answers on the other. A run hands it
 * the two ends of the host's socket. It stays alive until stop(), because the piped streams of
 * the Android host under test fail once the thread that last used them has ended.
 */
public abstract class Device {
    private final InputStream fromHost;
    private final OutputStream toHost;
    private volatile boolean running;
    private volatile boolean silent;

    protected Device(InputStream fromHost, OutputStream toHost) {
        this.fromHost = fromHost;
        this.toHost = toHost;
    }

    public void start() {
        running = true;
        Thread thread = new Thread(() -> {
            while (running) {
                try {
                    serve();
                } catch (IOException e) {
                    // a broken exchange: wait for the host's next one
                }
            }
        }, getClass().getSimpleName());
        thread.setDaemon(true);
        thread.start();
    }

    public void stop() {
        running = false;
    }

    /**
     * A silent device still reads what the host writes but answers nothing, as a printer whose
     * link has dropped.
     */
    public void setSilent(boolean silent) {
        this.silent = silent;
    }

    /**
     * Handles one exchange with the host.
     */
    protected abstract void serve() throws IOException;

    /**
     * The next byte from the host, waiting for it.
     */
    protected int read() throws IOException {
        while (running) {
            try {
                if (fromHost.available() > 0) {
                    int b = fromHost.read();
                    if (b >= 0)
                        return b;
                }
            } catch (IOException e) {
                // the host's writing thread has ended: wait for the next writer
            }
            pause(2);
        }
        throw new IOException("stopped");
    }

    protected byte[] read(int count) throws IOException {
        byte[] result = new byte[count];
        for (int i = 0; i < count; i++)
            result[i] = (byte) read();
        return result;
    }

    protected void write(byte... bytes) throws IOException {
        if (silent)
            return;
        toHost.write(bytes);
        toHost.flush();
    }

    protected static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Packed BCD, two digits a byte, most significant first.
     */
    protected static byte[] bcd(long value, int length) {
        byte[] result = new byte[length];
        for (int i = length - 1; i >= 0; i--) {
            result[i] = (byte) ((value % 10) | ((value / 10 % 10) << 4));
            value /= 100;
        }
        return result;
    }

    protected static long fromBcd(byte[] data, int start, int length) {
        long result = 0;
        for (int i = start; i < start + length; i++)
            result = result * 100 + ((data[i] >> 4) & 0x0F) * 10 + (data[i] & 0x0F);
        return result;
    }
}
