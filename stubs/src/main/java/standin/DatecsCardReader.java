package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for a Datecs Bluetooth card reader (a device). It takes what the host sends and, when
 * a run presents a card, sends the swipe frame: 0x3E, opcodes 06 02, big-endian data length, the
 * track data and an XOR of all the bytes before it.
 */
public class DatecsCardReader extends Device {

    public DatecsCardReader(InputStream fromHost, OutputStream toHost) {
        super(fromHost, toHost);
    }

    @Override
    protected void serve() throws IOException {
        read();
    }

    public void swipe(String tracks) throws IOException {
        write(frame(tracks, false));
    }

    /** The same frame with its checksum spoiled. */
    public void swipeGarbled(String tracks) throws IOException {
        write(frame(tracks, true));
    }

    private static byte[] frame(String tracks, boolean garbled) {
        byte[] data = tracks.getBytes(StandardCharsets.US_ASCII);
        ByteArrayOutputStream f = new ByteArrayOutputStream();
        f.write(0x3E);
        f.write(0x06);
        f.write(0x02);
        f.write(data.length >> 8);
        f.write(data.length);
        f.write(data, 0, data.length);
        byte x = 0;
        for (byte b : f.toByteArray())
            x ^= b;
        f.write(garbled ? ~x : x);
        return f.toByteArray();
    }
}
