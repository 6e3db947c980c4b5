/*
 * Imitates a fiscal printer on a byte stream, handling one host message per serve call. Bytes that
 * do not start with ESC are gathered up to a line feed and recorded as a printed line in CP866.
 * ESC frames must have a byte sum of zero modulo 256. Queries 0x1C, 0x37 and 0x38 get a framed
 * payload, and other commands get a one-byte status. Commands change the shift, document and cash
 * fields. Property frames fill the receipt list, which property(int) reads back by class.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for a ZEBRA fiscal printer (a device) on its Bluetooth serial link. It answers the
 * driver's frames (ESC 0x80, whole-frame length, add-params, command, password, operator,
 * parameters, a checksum that makes the byte sum 0) with a status byte, or with a framed payload
 * for the state, registers and counter queries; text sent outside a receipt is printed as it
 * comes. It keeps only the state the driver reads back (shift, cash, tax rates, shift and
 * document numbers) and records the printed lines and the properties of each receipt.
 */
public class ZebraPrinter extends Device {
    /** Errors: shift already open, shift closed, no document open. */
    public static final int ERR_SHIFT_OPEN = 0x05, ERR_SHIFT_CLOSED = 0x06, ERR_NO_DOCUMENT = 0x07;
    private static final Charset CP866 = Charset.forName("IBM866");

    public volatile boolean shiftOpen;
    public volatile boolean documentOpen;
    public volatile long cash;
    public volatile int shiftNumber;
    public volatile int documentNumber;
    /** Tax rates in hundredths of a percent. */
    public final int[] taxRates = {1800, 1000, 0, 0, 0, 0, 0};
    public final List<String> printed = new CopyOnWriteArrayList<>();
    /** The properties of the last document, "class=value". */
    public final List<String> receipt = new CopyOnWriteArrayList<>();
    public volatile String header = "";
    /** Framed replies send their confirming 0 byte in a write of its own, a moment later. */
    public volatile boolean confirmApart;
    private int documentType;
    private BigDecimal cashGiven = BigDecimal.ZERO, change = BigDecimal.ZERO, total = BigDecimal.ZERO;

    public ZebraPrinter(InputStream fromHost, OutputStream toHost) {
        super(fromHost, toHost);
    }

    @Override
    protected void serve() throws IOException {
        int b = read();
        if (b != 0x1B) {
            ByteArrayOutputStream line = new ByteArrayOutputStream();
            for (; b != 0x0A; b = read())
                line.write(b);
            printed.add(new String(line.toByteArray(), CP866));
            return;
        }
        byte[] head = read(3);
        int length = (head[1] & 0xFF) | (head[2] & 0xFF) << 8;
        byte[] rest = read(length - 4);
        int sum = 0x1B + (head[0] & 0xFF) + (head[1] & 0xFF) + (head[2] & 0xFF);
        for (byte v : rest)
            sum += v & 0xFF;
        if ((sum & 0xFF) != 0) {
            write((byte) 0x2F);
            return;
        }
        int command = rest[1] & 0xFF;
        ByteBuffer params = ByteBuffer.wrap(rest, 7, rest.length - 8).slice().order(ByteOrder.LITTLE_ENDIAN);
        switch (command) {
            case 0x1C: {
                ByteBuffer r = ByteBuffer.allocate(28).order(ByteOrder.LITTLE_ENDIAN);
                r.put(0, (byte) ((shiftOpen ? 1 : 0) | 2));
                byte[] id = String.format("%08d", 20241001).getBytes(CP866);
                System.arraycopy(id, 0, r.array(), 15, 8);
                r.putShort(24, (short) shiftNumber);
                r.putShort(26, (short) documentNumber);
                reply(r.array());
                return;
            }
            case 0x37: {
                ByteBuffer r = ByteBuffer.allocate(274).order(ByteOrder.LITTLE_ENDIAN);
                System.arraycopy(bcd(cash, 8), 0, r.array(), 96, 8);
                for (int i = 0; i < taxRates.length; i++)
                    r.putShort(152 + 6 * i, (short) taxRates[i]);
                reply(r.array());
                return;
            }
            case 0x38:
                reply(ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putLong(0, documentNumber).array());
                return;
            case 0x08:
                if (shiftOpen) {
                    write((byte) ERR_SHIFT_OPEN);
                    return;
                }
                shiftOpen = true;
                shiftNumber++;
                printed.add("SHIFT " + shiftNumber + " OPENED");
                break;
            case 0x09:
                if (!shiftOpen) {
                    write((byte) ERR_SHIFT_CLOSED);
                    return;
                }
                shiftOpen = false;
                documentNumber++;
                printed.add("Z REPORT " + shiftNumber);
                break;
            case 0x0B:
                printed.add("X REPORT");
                break;
            case 0x21:
                header = new String(params.array(), params.arrayOffset(), params.limit(), CP866);
                break;
            case 0x24:
                if (!documentOpen) {
                    write((byte) ERR_NO_DOCUMENT);
                    return;
                }
                documentOpen = false;
                printed.add("CANCELLED");
                break;
            case 0x0F:
                documentOpen = true;
                documentType = params.get(7);
                receipt.clear();
                cashGiven = change = total = BigDecimal.ZERO;
                printed.add(documentType == 1 ? "CASH IN" : documentType == 6 ? "SALE" : "RETURN");
                break;
            case 0x10:
                if (!documentOpen) {
                    write((byte) ERR_NO_DOCUMENT);
                    return;
                }
                property(params);
                break;
            default:
                write((byte) 0x01);
                return;
        }
        write((byte) 0);
    }

    private void reply(byte[] payload) throws IOException {
        ByteBuffer r = ByteBuffer.allocate(payload.length + 5).order(ByteOrder.LITTLE_ENDIAN);
        r.put((byte) 0).putShort((short) payload.length).put(payload);
        int sum = 0;
        for (byte v : payload)
            sum += v;
        r.put((byte) sum).put((byte) 0);
        if (confirmApart) {
            write(Arrays.copyOf(r.array(), r.capacity() - 1));
            pause(100);
            write((byte) 0);
        } else
            write(r.array());
    }

    private void property(ByteBuffer p) {
        int type = p.get(0) & 0xFF, length = p.limit();
        String value;
        switch (type) {
            case 0x15: case 0x43: case 0x4B: case 0x4F: case 0x53: case 0x57: case 0x5F: case 0x70:
                value = new String(p.array(), p.arrayOffset() + 16, length - 18, CP866);
                break;
            case 0x12: case 0x13: case 0x2D:
                value = String.valueOf(p.getShort(16));
                break;
            case 0x2C:
                value = String.valueOf(p.getInt(16));
                break;
            default:
                value = length > 16 ? text(p) : "";
        }
        if (type == 0x70 || type == 0x43)
            value += " tax " + ((p.get(5) >> 4) & 0x0F);
        receipt.add(String.format("%02X=%s", type, value));
        switch (type) {
            case 0x0F: case 0x11:
                printed.add(value);
                break;
            case 0x4F:
                total = new BigDecimal(value);
                break;
            case 0x53:
                cashGiven = new BigDecimal(value);
                break;
            case 0x5F:
                change = new BigDecimal(value);
                break;
            case 0x66: {
                long inCash = cashGiven.subtract(change).movePointRight(2).longValue();
                if (documentType == 1)
                    cash += total.movePointRight(2).longValue();
                else
                    cash += documentType == 6 ? inCash : -inCash;
                documentOpen = false;
                documentNumber++;
                printed.add("TOTAL " + total);
                for (String line : value.split("\n"))
                    printed.add(line);
                break;
            }
        }
    }

    /** A string property: its length byte, the text and a zero, after a header of 16 or more bytes. */
    private static String text(ByteBuffer p) {
        int length = p.limit();
        for (int start = 16; start < length - 1; start++) {
            if ((p.get(start) & 0xFF) == length - start - 2 && p.get(length - 1) == 0)
                return new String(p.array(), p.arrayOffset() + start + 1, length - start - 2, CP866);
        }
        return "";
    }

    /** The property values of the last document for one class, in order. */
    public List<String> property(int type) {
        List<String> values = new ArrayList<>();
        String prefix = String.format("%02X=", type);
        for (String p : receipt)
            if (p.startsWith(prefix))
                values.add(p.substring(3));
        return values;
    }

    public List<String> lines() {
        return new ArrayList<>(printed);
    }
}
