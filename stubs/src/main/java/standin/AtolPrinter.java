/*
 * Each call to serve handles one exchange with the host. A lone ENQ just gets an ACK. An STX frame
 * is read up to ETX with its DLE escapes removed, checked against the XOR byte that follows,
 * acknowledged (or refused with NAK) and read on to EOT. The reply is then sent as ENQ, the framed
 * reply and EOT, each step waiting for the host's ACK. The command byte sits after two password
 * bytes, and answer applies it to the shared state, recording it in commands and its printed text
 * in printed, which a run reads back through lines and table. Replies start with 0x55 and carry an
 * error code in the second byte, zero on success; bit 0 of the first data byte selects test mode,
 * in which several commands check their preconditions without changing state.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for an ATOL fiscal printer (a device) on its Bluetooth serial link. It answers the
 * link protocol the driver speaks (ENQ/ACK, STX frames with DLE escaping and an XOR checksum,
 * EOT), keeps only the state the driver reads back (mode, shift, receipt, cash in the drawer,
 * shift and document numbers, table values) and records the lines it was asked to print.
 */
public class AtolPrinter extends Device {
    static final int ENQ = 0x05, STX = 0x02, ACK = 0x06, NAK = 0x15, ETX = 0x03, EOT = 0x04, DLE = 0x10;
    /** Error codes: not allowed in this mode, receipt open, shift already open, no receipt open. */
    public static final int ERR_MODE = 0x66, ERR_RECEIPT_OPEN = 135, ERR_SHIFT_OPEN = 0x9C, ERR_NO_RECEIPT = 0x67;
    private static final Charset CP866 = Charset.forName("IBM866");

    public volatile int mode;
    public volatile boolean shiftOpen;
    public volatile boolean receiptOpen;
    public volatile long cash;
    public volatile int lastClosedShift;
    public volatile int documentNumber;
    /**
     * The serial number is fixed here, while a real printer reports its own.
     */
    public final long serial = 12345678;
    public final List<String> printed = new CopyOnWriteArrayList<>();
    public final List<Integer> commands = new CopyOnWriteArrayList<>();
    private final Map<String, byte[]> tables = new ConcurrentHashMap<>();
    private boolean returnReceipt;
    private long receiptTotal;
    private final long[] paid = new long[5];
    private int receiptStart;
    private List<String> lastReceipt;

    public AtolPrinter(InputStream fromHost, OutputStream toHost) {
        super(fromHost, toHost);
    }

    @Override
    protected void serve() throws IOException {
        int b = read();
        if (b == ENQ) {
            write((byte) ACK);
            return;
        }
        if (b != STX)
            return;
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        for (int c = read(); c != ETX; c = read()) {
            raw.write(c);
            if (c == DLE) {
                c = read();
                raw.write(c);
            }
            data.write(c);
        }
        raw.write(ETX);
        int crc = read();
        if ((byte) crc != xor(raw.toByteArray())) {
            write((byte) NAK);
            return;
        }
        write((byte) ACK);
        while (read() != EOT) { }
        byte[] unescaped = data.toByteArray(); // password (2 BCD), command, then the data
        int command = unescaped[2] & 0xFF;
        commands.add(command);
        byte[] reply = answer(command, Arrays.copyOfRange(unescaped, 3, unescaped.length));
        write((byte) ENQ);
        if (read() != ACK)
            return;
        write(frame(reply));
        if (read() != ACK)
            return;
        write((byte) EOT);
    }

    static byte xor(byte[] bytes) {
        byte x = 0;
        for (byte b : bytes)
            x ^= b;
        return x;
    }

    static byte[] frame(byte[] reply) {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (byte b : reply) {
            if (b == DLE || b == ETX)
                body.write(DLE);
            body.write(b);
        }
        body.write(ETX);
        byte[] escaped = body.toByteArray();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(STX);
        out.write(escaped, 0, escaped.length);
        out.write(xor(escaped));
        return out.toByteArray();
    }

    private static byte[] ok(byte... value) {
        byte[] r = new byte[2 + value.length];
        r[0] = 0x55;
        System.arraycopy(value, 0, r, 2, value.length);
        return r;
    }

    private static byte[] error(int code) {
        return new byte[]{0x55, (byte) code};
    }

    private byte[] answer(int command, byte[] d) {
        boolean test = d.length > 0 && (d[0] & 1) != 0;
        switch (command) {
            case '?': {
                byte[] r = new byte[30];
                r[0] = 0x44;
                r[9] = (byte) (shiftOpen ? 0x02 : 0);
                System.arraycopy(bcd(serial, 4), 0, r, 10, 4);
                r[17] = (byte) mode;
                System.arraycopy(bcd(documentNumber, 2), 0, r, 18, 2);
                System.arraycopy(bcd(lastClosedShift, 2), 0, r, 20, 2);
                if (receiptOpen)
                    r[22] |= 0x02;
                return r;
            }
            case 'E':
                return new byte[]{0x55, (byte) mode, 0};
            case 'H':
                if (receiptOpen)
                    return error(ERR_RECEIPT_OPEN);
                mode = 0;
                return ok();
            case 'V':
                if (receiptOpen)
                    return error(ERR_RECEIPT_OPEN);
                mode = d[0];
                return ok();
            case 0x92: // open receipt
                if (mode != 1)
                    return error(ERR_MODE);
                if (receiptOpen)
                    return error(ERR_RECEIPT_OPEN);
                if (!test) {
                    receiptOpen = true;
                    shiftOpen = true;
                    returnReceipt = d[1] == 2;
                    receiptTotal = 0;
                    Arrays.fill(paid, 0);
                    receiptStart = printed.size();
                    printed.add(returnReceipt ? "RETURN" : "SALE");
                }
                return ok();
            case 'R': { // registration of an item
                if (!receiptOpen)
                    return error(ERR_NO_RECEIPT);
                long price = fromBcd(d, 1, 5), quantity = fromBcd(d, 6, 5);
                if (!test) {
                    receiptTotal += price * quantity / 1000;
                    printed.add(String.format("%d.%03d x %d.%02d", quantity / 1000, quantity % 1000, price / 100, price % 100));
                }
                return ok();
            }
            case 0xB8: // tax on the receipt
                if (!receiptOpen)
                    return error(ERR_NO_RECEIPT);
                if (!test)
                    printed.add(String.format("TAX %d: %d.%02d", d[2], fromBcd(d, 3, 5) / 100, fromBcd(d, 3, 5) % 100));
                return ok();
            case 0x99: { // payment
                if (!receiptOpen)
                    return error(ERR_NO_RECEIPT);
                long amount = fromBcd(d, 2, 5);
                long given = amount;
                for (long p : paid)
                    given += p;
                if (!test)
                    paid[d[1]] += amount;
                byte[] r = ok(new byte[9]);
                System.arraycopy(bcd(Math.max(0, receiptTotal - given), 4), 0, r, 2, 4);
                System.arraycopy(bcd(Math.max(0, given - receiptTotal), 5), 0, r, 6, 5);
                return r;
            }
            case 'J': { // close receipt
                if (!receiptOpen)
                    return error(ERR_NO_RECEIPT);
                if (test)
                    return ok();
                long given = 0;
                for (long p : paid)
                    given += p;
                long inCash = paid[1] - Math.max(0, given - receiptTotal);
                cash += returnReceipt ? -inCash : inCash;
                receiptOpen = false;
                documentNumber++;
                printed.add(String.format("TOTAL %d.%02d", receiptTotal / 100, receiptTotal % 100));
                lastReceipt = new ArrayList<>(printed.subList(receiptStart, printed.size()));
                return ok();
            }
            case 0x95: // print a copy of the last closed receipt
                if (lastReceipt == null)
                    return error(ERR_NO_RECEIPT);
                printed.addAll(lastReceipt);
                return ok();
            case 'Y': // cancel receipt
                if (!receiptOpen)
                    return error(ERR_NO_RECEIPT);
                receiptOpen = false;
                printed.add("CANCELLED");
                return ok();
            case 0x9A: // open shift
                if (mode != 1 || receiptOpen)
                    return error(ERR_MODE);
                if (shiftOpen)
                    return error(ERR_SHIFT_OPEN);
                if (!test) {
                    shiftOpen = true;
                    documentNumber++;
                    printed.add("SHIFT " + (lastClosedShift + 1) + " OPENED");
                }
                return ok();
            case 'Z': // close shift with a Z report
                if (mode != 3)
                    return error(ERR_MODE);
                shiftOpen = false;
                lastClosedShift++;
                documentNumber++;
                printed.add("Z REPORT " + lastClosedShift);
                return ok();
            case 'g': // X report
                if (mode != 2)
                    return error(ERR_MODE);
                printed.add("X REPORT");
                return ok();
            case 'I': // cash in
                if (mode != 1 || receiptOpen)
                    return error(ERR_MODE);
                if (!test) {
                    cash += fromBcd(d, 1, 5);
                    documentNumber++;
                }
                return ok();
            case 'L':
                printed.add(new String(d, CP866));
                return ok();
            case 'P': // write a table field
                if (mode != 4)
                    return error(ERR_MODE);
                tables.put(d[0] + ":" + fromBcd(d, 1, 2) + ":" + d[3], Arrays.copyOfRange(d, 4, d.length));
                return ok();
            case 'F': { // read a table field
                if (mode != 4)
                    return error(ERR_MODE);
                byte[] value = tables.get(d[0] + ":" + fromBcd(d, 1, 2) + ":" + d[3]);
                return ok(value == null ? new byte[1] : value);
            }
            case 0x91: { // read a register
                long value = d[0] == 0x0A ? cash : d[0] == 19 ? documentNumber + 1 : 0;
                return ok(bcd(value, 7));
            }
            case 0xAE: { // fiscal memory state
                byte[] r = ok(new byte[15]);
                System.arraycopy(bcd(documentNumber, 5), 0, r, 11, 5);
                return r;
            }
            default:
                return error(ERR_MODE);
        }
    }

    /** A table field as the driver wrote it, or null. */
    public byte[] table(int table, int row, int field) {
        return tables.get(table + ":" + row + ":" + field);
    }

    /** The text lines printed so far, one list. */
    public List<String> lines() {
        return new ArrayList<>(printed);
    }
}
