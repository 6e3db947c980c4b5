package standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for a SHTRIH-MOBILE fiscal printer (a device) on its Bluetooth serial link. It answers
 * the driver's protocol (ENQ answered NAK when idle; STX, length, command, little-endian data and
 * an XOR checksum; ACK and the reply in one write), keeps only the state the driver reads back
 * (mode and sub-mode, shift, receipt, cash register, document and shift numbers, table values)
 * and records the lines it printed.
 */
public class ShtrihPrinter extends Device {
    static final int ENQ = 0x05, STX = 0x02, ACK = 0x06, NAK = 0x15;
    /** Errors: receipt open, no receipt open, shift already open, paused print, wrong password. */
    public static final int ERR_RECEIPT_OPEN = 0x4A, ERR_NO_RECEIPT = 0x4B, ERR_SHIFT_OPEN = 0x16,
            ERR_WAIT_FOR_PRINT = 0x58, ERR_PASSWORD = 0x4F;
    private static final Charset CP1251 = Charset.forName("windows-1251");

    public volatile boolean shiftOpen;
    public volatile boolean receiptOpen;
    public volatile boolean paused;
    public volatile long cash;
    public volatile int lastClosedShift;
    public volatile int documentNumber;
    public final int serial = 87654321;
    public final List<String> printed = new CopyOnWriteArrayList<>();
    public final List<Integer> commands = new CopyOnWriteArrayList<>();
    private final Map<String, byte[]> tables = new ConcurrentHashMap<>();
    private final int password;
    private volatile boolean pauseNextLine;
    private volatile boolean loseNextAck;
    private volatile boolean splitNextReply, corruptNextReply;
    /** Replies sent again because the host asked with ENQ. */
    public volatile int resends;
    private boolean returnReceipt;
    private long receiptTotal;
    private byte[] pending;

    public ShtrihPrinter(InputStream fromHost, OutputStream toHost, int password) {
        super(fromHost, toHost);
        this.password = password;
    }

    /** The next printed line stops the print until ContinuePrint (error 88, sub-mode 3). */
    public void pauseNextLine() {
        pauseNextLine = true;
    }

    /** The host's next acknowledgement is lost, so its reply stays pending. */
    public void loseNextAck() {
        loseNextAck = true;
    }

    /** The next reply arrives in two pieces, the first one with the ACK and five frame bytes. */
    public void splitNextReply() {
        splitNextReply = true;
    }

    /** The next reply first goes out with a wrong checksum; a resend is right. */
    public void corruptNextReply() {
        corruptNextReply = true;
    }

    @Override
    protected void serve() throws IOException {
        int b = read();
        if (b == ENQ) {
            if (pending == null) {
                write((byte) NAK);
            } else {
                write((byte) ACK);
                pause(400);
                resends++;
                write(pending);
                awaitAck();
            }
            return;
        }
        if (b != STX)
            return;
        int length = read();
        byte[] body = read(length);
        int crc = read();
        byte x = (byte) length;
        for (byte v : body)
            x ^= v;
        if ((byte) crc != x) {
            write((byte) NAK);
            return;
        }
        int command = body[0] & 0xFF;
        commands.add(command);
        ByteBuffer data = ByteBuffer.wrap(body, 1, body.length - 1).slice().order(ByteOrder.LITTLE_ENDIAN);
        byte[] content = data.getInt(0) == password || command == 0x10 ? answer(command, data) : new byte[]{ERR_PASSWORD};
        pending = frame(command, content);
        byte[] out = new byte[pending.length + 1];
        out[0] = ACK;
        System.arraycopy(pending, 0, out, 1, pending.length);
        if (corruptNextReply)
            out[out.length - 1] ^= 0x55;
        corruptNextReply = false;
        if (splitNextReply && out.length > 6) {
            write(Arrays.copyOf(out, 6));
            pause(100);
            out = Arrays.copyOfRange(out, 6, out.length);
        }
        splitNextReply = false;
        write(out);
        awaitAck();
    }

    private void awaitAck() throws IOException {
        int b = read();
        if (b == ACK && !loseNextAck)
            pending = null;
        loseNextAck = false;
    }

    static byte[] frame(int command, byte[] content) {
        byte[] f = new byte[content.length + 4];
        f[0] = STX;
        f[1] = (byte) (content.length + 1);
        f[2] = (byte) command;
        System.arraycopy(content, 0, f, 3, content.length);
        byte x = 0;
        for (int i = 1; i < f.length - 1; i++)
            x ^= f[i];
        f[f.length - 1] = x;
        return f;
    }

    private static long amount(ByteBuffer d, int at) {
        long v = 0;
        for (int i = 4; i >= 0; i--)
            v = (v << 8) | (d.get(at + i) & 0xFF);
        return v;
    }

    private static String text(ByteBuffer d, int at) {
        byte[] t = new byte[d.limit() - at];
        for (int i = 0; i < t.length; i++)
            t[i] = d.get(at + i);
        return new String(t, CP1251).replaceAll("[\\s\\u0000]+$", "");
    }

    private static byte[] content(int size) {
        return new byte[size];
    }

    private byte[] answer(int command, ByteBuffer d) {
        ByteBuffer r;
        switch (command) {
            case 0x10: // short state
                r = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN);
                r.put(4, (byte) (receiptOpen ? (returnReceipt ? 40 : 8) : shiftOpen ? 2 : 4));
                r.put(5, (byte) (paused ? 3 : 0));
                return r.array();
            case 0x11: // long state
                r = ByteBuffer.allocate(48).order(ByteOrder.LITTLE_ENDIAN);
                r.putShort(10, (short) documentNumber);
                r.put(12, (byte) 0x40);
                r.putInt(31, serial);
                r.putShort(35, (short) lastClosedShift);
                return r.array();
            case 0xAD: // fiscal memory
                r = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN);
                r.putInt(10, documentNumber);
                return r.array();
            case 0x1A: { // cash register: 241 is the cash in the drawer
                r = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN);
                long v = (d.get(4) & 0xFF) == 241 ? cash : 0;
                for (int i = 0; i < 6; i++)
                    r.put(2 + i, (byte) (v >> (8 * i)));
                return r.array();
            }
            case 0x1B: // operational register
                return content(4);
            case 0x1E: { // write a table field
                byte[] value = new byte[d.limit() - 8];
                for (int i = 0; i < value.length; i++)
                    value[i] = d.get(8 + i);
                tables.put(d.get(4) + ":" + d.getShort(5) + ":" + d.get(7), value);
                return content(1);
            }
            case 0x1F: { // read a table field
                byte[] value = tables.get(d.get(4) + ":" + d.getShort(5) + ":" + d.get(7));
                byte[] c = new byte[1 + (value == null ? 1 : value.length)];
                if (value != null)
                    System.arraycopy(value, 0, c, 1, value.length);
                return c;
            }
            case 0x8D: // open receipt
                if (receiptOpen)
                    return new byte[]{ERR_RECEIPT_OPEN};
                receiptOpen = true;
                shiftOpen = true;
                returnReceipt = d.get(4) == 2;
                receiptTotal = 0;
                printed.add(returnReceipt ? "RETURN" : "SALE");
                return content(2);
            case 0x80: // sale
            case 0x82: { // return
                if (!receiptOpen)
                    return new byte[]{ERR_NO_RECEIPT};
                long quantity = amount(d, 4), price = amount(d, 9);
                receiptTotal += price * quantity / 1000;
                printed.add(String.format("%s %d.%03d x %d.%02d", text(d, 19), quantity / 1000, quantity % 1000, price / 100, price % 100));
                return content(2);
            }
            case 0x85: { // close receipt
                if (!receiptOpen)
                    return new byte[]{ERR_NO_RECEIPT};
                long cashGiven = amount(d, 4), given = cashGiven + amount(d, 9) + amount(d, 14) + amount(d, 19);
                long change = Math.max(0, given - receiptTotal);
                cash += (returnReceipt ? -1 : 1) * (cashGiven - change);
                receiptOpen = false;
                documentNumber++;
                printed.add(String.format("TOTAL %d.%02d", receiptTotal / 100, receiptTotal % 100));
                r = ByteBuffer.allocate(7).order(ByteOrder.LITTLE_ENDIAN);
                r.putInt(2, (int) change);
                return r.array();
            }
            case 0x88: // cancel receipt
                if (!receiptOpen)
                    return new byte[]{ERR_NO_RECEIPT};
                receiptOpen = false;
                printed.add("CANCELLED");
                return content(2);
            case 0xE0: // open shift
                if (shiftOpen)
                    return new byte[]{ERR_SHIFT_OPEN};
                shiftOpen = true;
                documentNumber++;
                printed.add("SHIFT " + (lastClosedShift + 1) + " OPENED");
                return content(2);
            case 0x41: // Z report
                if (receiptOpen)
                    return new byte[]{ERR_RECEIPT_OPEN};
                shiftOpen = false;
                lastClosedShift++;
                documentNumber++;
                printed.add("Z REPORT " + lastClosedShift);
                return content(2);
            case 0x40:
                printed.add("X REPORT");
                return content(2);
            case 0x50: // cash in
                if (receiptOpen)
                    return new byte[]{ERR_RECEIPT_OPEN};
                cash += amount(d, 4);
                documentNumber++;
                return content(4);
            case 0x17: // print a line
                if (paused)
                    return new byte[]{ERR_WAIT_FOR_PRINT};
                if (pauseNextLine) {
                    pauseNextLine = false;
                    paused = true;
                    return new byte[]{ERR_WAIT_FOR_PRINT};
                }
                printed.add(text(d, 5));
                return content(2);
            case 0x29:
                for (int i = 0; i < d.get(5); i++)
                    printed.add("");
                return content(2);
            case 0xC1:
                printed.add("IMAGE " + d.get(4) + "-" + d.get(5));
                return content(2);
            case 0x8C:
                printed.add("REPRINT " + documentNumber);
                return content(2);
            case 0xB0:
                paused = false;
                return content(2);
            default:
                return new byte[]{0x37};
        }
    }

    /** A table field as the driver wrote it, or null. */
    public byte[] table(int table, int row, int field) {
        return tables.get(table + ":" + row + ":" + field);
    }

    public List<String> lines() {
        return new ArrayList<>(printed);
    }
}
