/*
 * Runs a fiscal receipt printer over a Bluetooth socket. Each public operation parses the access
 * password into a short code, builds protocol messages and sends them one at a time through
 * sendMessage. sendMessage blocks the caller while the background AtolThread runs the
 * ENQ/ACK/STX/ETX/EOT exchange and hands the reply back through mResponseListener. The caller and
 * that thread share mBusy and mResponse: sendMessage sets mBusy, and the listener stores the reply
 * and then clears it. Many operations first call switchMode to leave the current printer mode and
 * enter the one they need, and they return the first null or error reply unchanged. Receipts need
 * the order OpenInvoice, then Sale for each line, then CloseInvoice, while shift and report
 * commands poll the printer's state code until printing ends.
 */
package ru.valvovo.hardware.printer.Atol;

import android.bluetooth.BluetoothSocket;
import android.content.Context;

import java.io.IOException;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import ru.valvovo.hardware.IboxBluetoothDevice;
import ru.valvovo.hardware.charsets.AtolCharset;
import ru.valvovo.hardware.printer.BluetoothPrinterAdapter;
import ru.valvovo.hardware.printer.FiscalStateResponse;
import ru.valvovo.hardware.printer.GetCurrentCashResponse;
import ru.valvovo.hardware.printer.GetRegistersResponse;
import ru.valvovo.hardware.printer.IPrinterAdapter;
import ru.valvovo.hardware.printer.PrinterException;
import ru.valvovo.hardware.printer.PrinterFactory;
import ru.valvovo.hardware.printer.PrinterResponse;
import ru.valvovo.hardware.printer.ShtrihMobile.ReprintInvoiceMessage;
import ru.valvovo.hardware.printer.TaxHolder;
import ru.valvovo.hardware.printer.Utils;

/**
 * Used as a process-wide singleton through getInstance. Its password fields are static, so every
 * caller of SetPasswords changes the values that later mode switches use.
 */
public class AtolAdapter extends BluetoothPrinterAdapter {
    private final static int DEFAULT_USER = 1;
    private final static int DEFAULT_ADMIN = 30;
    private final static String DEFAULT_ADMIN_NAME = "ADMIN";

    /**
     * Hold the numeric passwords that switchMode passes with ChangeModeMessage. SetPasswords fills
     * them from hexadecimal text, so "1E" becomes 30.
     */
    private static int USER_PASS;
    private static int ADMIN_PASS;

    /**
     * Upper bound for every tax list handled here. It is also the number of rows of printer table
     * 13 that synchronizeTaxes scans, rows 1 to 5.
     */
    private static final int TAXES_QUANTITY = 5;

    /**
     * Created lazily by getInstance and kept for the life of the process.
     */
    private static AtolAdapter instance = null;

    /**
     * Single control bytes of the link protocol. ENQ asks for the line, ACK and NAK accept or
     * reject, STX and ETX frame a data block, and EOT ends an exchange. DLE escapes a following
     * control byte inside a frame.
     */
    public static final class KeyWords{
        public static final byte ENQ = 0x05;
        public static final byte STX = 0x02;
        public static final byte ACK = 0x06;
        public static final byte NAK = 0x15;
        public static final byte ETX = 0x03;
        public static final byte EOT = 0x04;
        public static final byte DLE = 0x10;
    }

    /**
     * The printer reports its mode as a number, and this enum maps that number to a constant by
     * position. Reordering or inserting constants changes every mode number sent and compared in
     * this class.
     */
    public enum Modes {
        REG,
        X_REPORTS,
        R_REPORTS,
        SETTINGS,
        FISCAL,
        ECTP,
        ADDITIONAL;

        /**
         * Mode numbers are one-based: REG is 1, X_REPORTS 2, R_REPORTS 3, SETTINGS 4, FISCAL 5,
         * ECTP 6 and ADDITIONAL 7.
         */
        public byte getValue() {
            return (byte) (ordinal()+1);
        }

        /**
         * Inverse of getValue. For example 3 gives R_REPORTS, and 0 or any value above 7 gives
         * null instead of throwing.
         */
        public static Modes fromValue(int value) {
            if (value < 1 || value > values().length)
                return null;
            return values()[value - 1];
        }
    }

    protected AtolAdapter(Context context) {
        super(context);
    }

    /**
     * Not synchronized. The first Context passed builds the instance, and the contexts passed on
     * later calls are ignored.
     */
    public static AtolAdapter getInstance(Context context) {
        if (instance == null)
            instance = new AtolAdapter(context);
        return instance;
    }

    @Override
    public String getType() {
        return PrinterFactory.PrinterTypes.ATOL.getName();
    }

    /**
     * The access password stays a string in the base class and is parsed as a decimal short by
     * each operation. The user and admin passwords are parsed here as hexadecimal. If the user
     * password fails to parse, USER_PASS becomes 0 and ADMIN_PASS keeps whatever value it had
     * before.
     */
    @Override
    public void SetPasswords(String UserPassword, String AdminPassword, String AccessPassword) {
        super.SetPasswords(UserPassword, AdminPassword, AccessPassword);
        try {
            USER_PASS = Integer.parseInt(UserPassword, 16);
            ADMIN_PASS = Integer.parseInt(AdminPassword, 16);
        } catch (Exception e) {
            USER_PASS = 0;
        }
    }

    /**
     * Written by the device thread and read by the calling thread, hence volatile. mResponse must
     * hold the reply before mBusy turns false, or sendMessage could return an older reply.
     */
    private volatile AtolResponse mResponse = null;
    private volatile boolean mBusy = false;

    /**
     * Synchronized, so only one command is in flight at a time. The device thread must have been
     * started by manageConnectedSocket, because deviceThread is cast to AtolThread. The method
     * returns null without sending anything when either thread is not connected, and also when the
     * wait is interrupted.
     */
    private synchronized AtolResponse sendMessage(AtolMessage msg) throws UnsupportedEncodingException, PrinterException {
        if (deviceThread != null && deviceThread.isConnected() && connectThread.isConnected()) {
            try {
                // mBusy is raised before the command goes out. A reply delivered very quickly then
                // clears it, instead of being overwritten by a late assignment that would leave
                // the loop below waiting.
                mBusy = true;
                ((AtolThread) deviceThread).sendCommand(msg.getByteCommand(), msg.getTimeout());
                // The caller has no timeout of its own. It polls every 50 ms until the device
                // thread gives up through its retry limits or delivers a reply, and both paths end
                // in mResponseListener clearing mBusy.
                while (mBusy) {
                    Thread.sleep(50);
                }
                return mResponse;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return null;
        } else
            return null;
    }

    /**
     * Stages of one exchange in the device thread. READY idles, GETTING_STATE waits for ACK to our
     * ENQ, and SENDING_REQUEST waits for ACK to the command frame. PREPEARE_FOR_RESPONSE waits for
     * the printer's ENQ, ACHIEVING_RESPONSE reads the reply frame, and UNAVALIBLE reports a
     * failure once.
     */
    private enum PrinterState {
        READY,
        GETTING_STATE,
        SENDING_REQUEST,
        PREPEARE_FOR_RESPONSE,
        ACHIEVING_RESPONSE,
        UNAVALIBLE
    }

    /**
     * Millisecond waits used by the device thread. Because the thread ticks every 50 ms,
     * getAttemptsForTimeout turns each value into a tick count: 500 ms gives 9 ticks and 2000 ms
     * gives 39.
     */
    private static class Timeouts {
        //Тайм-аут реакции принтера на команду СИН
        static final int T1 = 500;
        //Тайм-аут реакции принтера на ПРД
        static final int T2 = 2000;
        //Тайм-аут реакции принтера после COM
        static final int T4 = 500;
        //Тайм-аут между последовательными запросами состояния
        static final int T3 = 500;
        //Тайм-аут между запросами ожидаемого ответа на ПРД
        static final int T6 = 500;
        //Тайм-аут между символами ответа
        static final int T7 = 500;
    }

    /**
     * A byte is escaped when an odd run of DLE bytes precedes it: in "10 10 03" the DLE is the
     * escaped one and the ETX is not.
     */
    private static boolean isEscaped(List<Byte> message, int index) {
        // Counts the run of DLE bytes going backwards from the byte before index, and stops at the
        // start of the list.
        int dles = 0;
        while (index - 1 - dles >= 0 && message.get(index - 1 - dles) == KeyWords.DLE)
            dles++;
        return dles % 2 == 1;
    }

    /**
     * Background reader that runs the state machine for one command at a time. Every 50 ms it
     * checks mState, reads whatever bytes are available, and either writes the next control byte
     * or advances the state. A finished reply, a failure or a lost link is always passed to
     * mResponseListener, which is what releases sendMessage.
     */
    private class AtolThread extends IboxBluetoothDevice.DeviceThread {
        /**
         * Volatile because sendCommand sets it from the caller's thread while run reads it on this
         * thread.
         */
        volatile PrinterState mState = PrinterState.READY;
        /**
         * The full encoded frame of the current command. Its byte at index 3 later picks the
         * response type in ResponseFactory.
         */
        private byte[] command;
        /**
         * Reply wait for the current command, taken from the message's own timeout in sendCommand.
         * It is used only while waiting for the printer's ENQ after the command was accepted.
         */
        private int T5 = 500;
        /**
         * Length of one tick in ms. It must match sleep(50) in run, or every tick count from
         * getAttemptsForTimeout would be wrong.
         */
        private final int timeout = 50;
        /**
         * True after a frame passed its CRC check and was acknowledged, while the thread waits for
         * the printer's closing EOT. While it is set, incoming bytes are not appended to the
         * frame.
         */
        private boolean waitingForEOT = false;
        /**
         * Set when the byte after a completed frame is neither EOT nor STX. The next byte
         * processed then resets RC and the frame before it is handled as a fresh start.
         */
        private boolean continueReceiving = false;
        /**
         * Retry counters. FRC counts frame-level repeats across states and caps them at 100, and
         * it is reset only at the points where the printer starts answering. RC counts rounds
         * within the current state, and attempts and frcAttempts count idle 50 ms ticks.
         */
        private int FRC = 0;
        private int RC = 0;
        private int attempts = 0;
        private int frcAttempts = 0;


        public AtolThread(BluetoothSocket socket) {
            super(socket);
        }

        private void writeKeyWord (byte keyWord) {
            write(new byte[]{keyWord});
        }

        /**
         * Converts a wait in ms to a tick count, one less than timeout divided by tick length. For
         * example T2 = 2000 gives 2000 / 50 - 1 = 39.
         */
        private int getAttemptsForTimeout(int timeout) {
            return (timeout / this.timeout) - 1;
        }

        /**
         * Clears the per-state counters so each state starts its own retry budget. FRC is kept on
         * purpose so that repeats are limited across states.
         */
        private void changeState(PrinterState newState) {
            RC = 0;
            attempts = 0;
            frcAttempts = 0;
            mState = newState;
        }

        /**
         * The frame list starts with the first byte after STX, so the XOR runs from the first data
         * byte through ETX and is compared with the final byte. For example, the data 0x41 and ETX
         * 0x03 XOR to 0x42, which must be the last byte. A null frame counts as a failure.
         */
        private boolean checkCrc(ArrayList<Byte> message) {
            if (message == null)
                return false;
            byte calculatedCRC = message.get(0);
            byte receivedCRC = message.get(message.size()-1);
            for (int i = 1; i < message.size()-1; i++)
                calculatedCRC ^= message.get(i);
            return calculatedCRC == receivedCRC;
        }

        /**
         * Called from the caller's thread. It resets the receive flags and sends the first ENQ
         * before the run loop picks up GETTING_STATE with its retry counters cleared.
         */
        public void sendCommand(byte[] command, int T5) {
            // Parking the thread in READY first keeps run from acting on a half-updated command,
            // timeout or flag while these fields change.
            mState = PrinterState.READY;
            this.command = command;
            this.T5 = T5;
            waitingForEOT = false;
            continueReceiving = false;
            // The first ENQ is written here, so the T3 wait in GETTING_STATE measures from it.
            // Then changeState clears RC and attempts for that state.
            writeKeyWord(KeyWords.ENQ);
            changeState(PrinterState.GETTING_STATE);
        }

        @Override
        public void run() {
            // Each read takes whatever has arrived, up to 1024 bytes. Several checks below look
            // only at buffer[0], the first byte of the read.
            byte[] buffer = new byte[1024];
            int bytes = 0;
            ArrayList<Byte> message = null;

            // One pass per 50 ms tick. Each state block ends its pass with continue when it stays
            // in that state, so only a state change lets control fall through to the next block in
            // the same pass.
            while (true) {
                try {
                    sleep(50);
                    // A failure is reported once as a noResponse reply, then the thread goes idle
                    // until the next sendCommand.
                    if (mState == PrinterState.UNAVALIBLE) {
                        mResponseListener.onResponse(new AtolResponse.noResponse());
                        mState = PrinterState.READY;
                    }

                    // Waits for ACK to our ENQ. After 9 silent ticks (T3) it sends ENQ again and
                    // raises RC. Counting the one from sendCommand, up to seven ENQs go out before
                    // the EOT-and-fail branch below runs.
                    if (mState == PrinterState.GETTING_STATE) {
                        if (RC <= 5) {
                            if (mmInStream.available() == 0) {
                                if (++attempts < getAttemptsForTimeout(Timeouts.T3)
                                        && mState == PrinterState.GETTING_STATE) {
                                    continue;
                                }
                                RC++;
                                attempts = 0;
                                writeKeyWord(KeyWords.ENQ);
                                continue;
                            }

                            bytes = mmInStream.read(buffer);
                            bytesToHex(buffer, bytes);
                            // ACK moves on to sending the frame. NAK waits T1 and keeps waiting in
                            // this state with its counters unchanged. An ENQ means the printer
                            // wants the line itself; then we back off T1, restart the RC budget,
                            // and give up after 101 such backoffs.
                            if (buffer[0] == KeyWords.ACK) {
                                changeState(PrinterState.SENDING_REQUEST);
                            }
                            else if (buffer[0] == KeyWords.NAK)
                                sleep(Timeouts.T1 - 50);
                            else if (buffer[0] == KeyWords.ENQ) {
                                // T1 minus one tick, because the loop's own sleep(50) adds the
                                // rest, so the pause totals T1.
                                sleep(Timeouts.T1 - 50);
                                if (FRC <= 100) {
                                    RC = 0;
                                    ++FRC;
                                    continue;
                                }
                                writeKeyWord(KeyWords.EOT);
                                changeState(PrinterState.UNAVALIBLE);
                            }
                            // NAK, an ENQ backoff or an unknown byte leave the state unchanged, so
                            // the rest of this pass is skipped.
                            if (mState == PrinterState.GETTING_STATE)
                                continue;
                        } else {
                            writeKeyWord(KeyWords.EOT);
                            changeState(PrinterState.UNAVALIBLE);
                        }
                    }

                    // Sends the command frame and waits up to 9 ticks (T4) for ACK. If no ACK
                    // comes, RC rises and the frame is written again at the start of the next
                    // round, for at most 10 rounds.
                    if (mState == PrinterState.SENDING_REQUEST) {
                        if (RC < 10) {
                            // attempts is 0 only at the start of a round, so the frame is written
                            // once per round and not on every tick.
                            if (attempts == 0)
                                write(command);
                            if (++attempts <= getAttemptsForTimeout(Timeouts.T4)) {
                                if (mmInStream.available() != 0) {
                                    bytes = mmInStream.read(buffer);
                                    bytesToHex(buffer, bytes);
                                    // On ACK we close our turn with EOT and wait for the printer
                                    // to start its reply.
                                    if (buffer[0] == KeyWords.ACK) {
                                        writeKeyWord(KeyWords.EOT);
                                        changeState(PrinterState.PREPEARE_FOR_RESPONSE);
                                    }
                                    // From the third round on, an ENQ is taken as the printer
                                    // having accepted the frame and already starting its reply. It
                                    // is acknowledged, and reading begins with a fresh FRC.
                                    if (buffer[0] == KeyWords.ENQ && RC > 1) {
                                        FRC = 0;
                                        writeKeyWord(KeyWords.ACK);
                                        frcAttempts = 0;
                                        changeState(PrinterState.ACHIEVING_RESPONSE);
                                    }
                                }
                                if (mState == PrinterState.SENDING_REQUEST) {
                                    continue;
                                }
                            } else {
                                // A round timed out: RC rises, and attempts back at 0 makes the
                                // next pass resend the frame.
                                RC++;
                                attempts = 0;
                            }
                            if (mState == PrinterState.SENDING_REQUEST) {
                                continue;
                            }
                        } else {
                            // Ten rounds without ACK: the exchange ends with EOT and the failure
                            // is reported on the next pass.
                            writeKeyWord(KeyWords.EOT);
                            changeState(PrinterState.UNAVALIBLE);
                        }
                    }

                    // Waits for the printer's ENQ that starts the reply. Each round lasts the
                    // command's own T5 in ticks, for example 9 ticks for 500 ms, and 10 rounds
                    // (about 5 s at 500 ms) end in failure.
                    if (mState == PrinterState.PREPEARE_FOR_RESPONSE) {
                        if (RC < 10) {
                            if (mmInStream.available() == 0) {
                                if (++attempts <= getAttemptsForTimeout(T5)) {
                                    continue;
                                }
                                RC++;
                                attempts = 0;
                                continue;
                            }
                            // Any byte other than ENQ uses up a whole round at once, without
                            // waiting out the T5 ticks.
                            bytes = mmInStream.read(buffer);
                            bytesToHex(buffer, bytes);
                            if (buffer[0] != KeyWords.ENQ) {
                                RC ++;
                                continue;
                            } else {
                                // The reply starts: FRC is restarted for the frame retries, and
                                // the ACK invites the printer to send its STX frame.
                                FRC = 0;
                                writeKeyWord(KeyWords.ACK);
                                frcAttempts = 0;
                                changeState(PrinterState.ACHIEVING_RESPONSE);
                            }
                        } else {
                            changeState(PrinterState.UNAVALIBLE);
                        }
                    }

                    // Builds the reply frame byte by byte. It ACKs a frame with a good CRC and
                    // NAKs a bad one, and it delivers the frame once EOT follows or a wait runs
                    // out. Every break inside the byte loop drops the rest of the current read.
                    if (mState == PrinterState.ACHIEVING_RESPONSE) {
                        if (mmInStream.available() != 0) {
                            bytes = mmInStream.read(buffer);
                            bytesToHex(buffer, bytes);
                            // Only the first bytes read are meaningful, so the loop stops at the
                            // count returned by read.
                            for (int i = 0; i < bytes; i++) {
                                // The byte after a finished frame was unexpected, so the old frame
                                // is dropped and this byte is handled as if nothing had been
                                // received. This is allowed at most up to the shared 100 repeats.
                                if (continueReceiving) {
                                    if (++FRC <= 100) {
                                        RC = 0;
                                        message = null;
                                        continueReceiving = false;
                                    } else {
                                        changeState(PrinterState.UNAVALIBLE);
                                        break;
                                    }
                                }
                                // No frame yet: an ENQ repeats the printer's request and gets
                                // another ACK, STX opens a frame, and anything else costs one RC
                                // and drops the read.
                                if(message == null) {
                                    if (buffer[i] == KeyWords.ENQ) {
                                        if (++FRC <= 100)
                                            write(new byte[]{KeyWords.ACK});
                                        else
                                            changeState(PrinterState.UNAVALIBLE);
                                        break;
                                    } else {
                                        // The STX byte itself is not stored, which is why checkCrc
                                        // and the ETX test below work on data, ETX and CRC only.
                                        if (buffer[i] == KeyWords.STX) {
                                            message = new ArrayList<Byte>();
                                            attempts = 0;
                                            frcAttempts = 0;
                                        } else {
                                            RC++;
                                            break;
                                        }
                                    }
                                } else {
                                    // Once a frame is acknowledged its content is frozen, so bytes
                                    // such as the closing EOT are never appended to it.
                                    if(!waitingForEOT) {
                                        message.add(buffer[i]);
                                    }
                                    // A frame is complete when the second-to-last byte is ETX and
                                    // not escaped. The last byte is the CRC, so an escaped ETX
                                    // inside the data does not end the frame.
                                    if(message.size() > 3
                                            && message.get(message.size()-2) == KeyWords.ETX
                                            && !isEscaped(message, message.size()-2)) {
                                        // This runs the first time the frame looks complete. A
                                        // good CRC gets ACK and then a wait for EOT. A bad CRC
                                        // gets NAK, discards the frame so the printer resends it,
                                        // and counts toward the 100-repeat limit.
                                        if (!waitingForEOT) {
                                            if (checkCrc(message)) {
                                                write(new byte[]{KeyWords.ACK});
                                                frcAttempts = 0;
                                                attempts = 0;
                                                waitingForEOT = true;
                                            } else {
                                                if (++FRC <= 100) {
                                                    message = null;
                                                    RC = 0;
                                                    attempts = 0;
                                                    frcAttempts = 0;
                                                    writeKeyWord(KeyWords.NAK);
                                                } else {
                                                    changeState(PrinterState.UNAVALIBLE);
                                                }
                                            }
                                            // After ACK or NAK the rest of this read is dropped,
                                            // so the EOT or the resent frame is expected in a
                                            // later read.
                                            break;
                                        }
                                        // Reached on a later read while waitingForEOT is set,
                                        // where buffer[0] is the first byte after the frame. EOT
                                        // delivers the frame, STX means the printer started
                                        // another frame, and anything else sets continueReceiving.
                                        if (buffer[0] == KeyWords.EOT) {
                                            waitingForEOT = false;
                                            byte[] msg = new byte[message.size()];
                                            int j = 0;
                                            for (Byte b : message)
                                                msg[j++] = b;
                                            mState = PrinterState.READY;
                                            // The delivered bytes still end with ETX and the CRC,
                                            // and DLE escapes are not removed here. Byte 3 of the
                                            // sent command is passed along with them to
                                            // ResponseFactory.
                                            mResponseListener.onResponse(ResponseFactory.getResponse(command[3],
                                                    msg));
                                            message = null;
                                        } else if (buffer[0] == KeyWords.STX){
                                            // The flag is cleared so the new frame's bytes are
                                            // appended again. The shared FRC limit still applies,
                                            // and the rest of the read is dropped.
                                            waitingForEOT = false;
                                            if (++FRC > 100)
                                                changeState(PrinterState.UNAVALIBLE);
                                            break;
                                        } else {
                                            continueReceiving = true;
                                            break;
                                        }
                                    }
                                }
                            }
                            // A pass that read bytes skips the timeout checks below, so the idle
                            // counters grow only on silent ticks.
                            continue;
                        }
                        // Nothing of a frame yet: silence is tolerated for 39 ticks (T2) per
                        // round, and RC may reach 11 rounds before failing, about 22 s in all.
                        if (message == null) {
                            if (RC <= 10) {
                                if (++attempts <= getAttemptsForTimeout(Timeouts.T2)) {
                                    continue;
                                }
                                attempts = 0;
                                RC++;
                                continue;
                            } else {
                                changeState(PrinterState.UNAVALIBLE);
                                continue;
                            }
                        }
                        // STX arrived but no data followed. After 9 silent ticks (T7) the empty
                        // frame is dropped and the wait for a new STX starts again, up to the
                        // shared FRC limit.
                        if (message.size() == 0) {
                            if (++frcAttempts <= getAttemptsForTimeout(Timeouts.T7))
                                continue;
                            frcAttempts = 0;
                            if (++FRC <= 100) {
                                RC = 0;
                                message = null;
                                continue;
                            } else {
                                changeState(PrinterState.UNAVALIBLE);
                                continue;
                            }
                        }
                        // A frame is open but its ETX has not come. After 9 silent ticks (T7) the
                        // partial frame is dropped and counted toward FRC. Past 100 repeats it is
                        // either delivered as it stands, when continueReceiving is set, or the
                        // exchange fails.
                        if(!waitingForEOT) {
                            if (++frcAttempts <= getAttemptsForTimeout(Timeouts.T7))
                                continue;
                            frcAttempts = 0;
                            if (++FRC <= 100) {
                                RC = 0;
                                message = null;
                                continue;
                            } else {
                                if (!continueReceiving) {
                                    changeState(PrinterState.UNAVALIBLE);
                                    continue;
                                }
                                byte[] msg = new byte[message.size()];
                                int j = 0;
                                for (Byte b : message)
                                    msg[j++] = b;
                                mState = PrinterState.READY;
                                mResponseListener.onResponse(ResponseFactory.getResponse(command[3],
                                        msg));
                                message = null;
                                continue;
                            }
                        }
                        // The frame was acknowledged but no EOT has come. After 9 silent ticks
                        // (T7) the frame is delivered anyway, so a lost EOT does not fail the
                        // command.
                        if (++attempts <= getAttemptsForTimeout(Timeouts.T7)) {
                            continue;
                        }
                        waitingForEOT = false;
                        byte[] msg = new byte[message.size()];
                        int j = 0;
                        for (Byte b : message)
                            msg[j++] = b;
                        mState = PrinterState.READY;
                        mResponseListener.onResponse(ResponseFactory.getResponse(command[3],
                                msg));
                        message = null;
                    }
                } catch (InterruptedException e) {
                    // interrupted, also by the lost link below: the thread ends
                    e.printStackTrace();
                    // Returning ends the run loop, and with it this device thread. A new thread is
                    // needed before another command can be answered.
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                    // the link is gone: later commands get no response instead of waiting on an
                    // ended thread
                    connected = false;
                    mState = PrinterState.READY;
                    // The null reply releases a waiting sendMessage right away instead of leaving
                    // it to poll forever.
                    mResponseListener.onResponse(null);
                    // This sets the interrupt flag, so the sleep at the top of the next pass
                    // throws InterruptedException and the thread exits through the branch above.
                    interrupt();
                }
            }
        }
    }

    /**
     * Called only from the device thread, once per exchange, to hand its outcome to the waiting
     * caller.
     */
    private interface ResponseListener {
        void onResponse(AtolResponse response);
    }

    /**
     * Stores the outcome first and clears mBusy last, so sendMessage never returns before
     * mResponse holds this exchange's reply. A null outcome, as sent after an IOException, is
     * stored as ResponseFactory.getConnectionLostResponse().
     */
    private ResponseListener mResponseListener = new ResponseListener() {
        @Override
        public void onResponse(AtolResponse response) {
            if (response != null)
                mResponse = response;
            else
                if(response instanceof AtolResponse.noResponse)
                    mResponse = ResponseFactory.getNoResponse();
                else
                    mResponse = ResponseFactory.getConnectionLostResponse();
            mBusy = false;
        }
    };

    /**
     * Two exchanges in a fixed order: leave whatever mode the printer is in, then enter the
     * requested mode with the given password. If the quit step fails, that reply is returned and
     * the mode is not changed.
     */
    private AtolResponse switchMode(short code, Modes mode, int pass) throws PrinterException {
        try {
            AtolResponse response = sendMessage(new QuitCurrentModeMessage(code));
            if (response == null || response.isError())
                return response;

            return sendMessage(new ChangeModeMessage(code, mode, pass));
        } catch (UnsupportedEncodingException e) {
            throw new PrinterException(e, PrinterException.Code.UNSUPPORTED_ENCODING);
        }
    }

    /**
     * Enters registration mode with the user password, then opens a receipt of the given type. The
     * false flag differs from the true flag sent by the probe in isAvailable.
     */
    @Override
    public PrinterResponse OpenInvoice(IPrinterAdapter.InvoiceTypes invoice) throws PrinterException {
        try {
            // The access password must be decimal text that fits a short, for example "30". Text
            // such as "1E" throws NumberFormatException and is reported as PASSWORD_PARSE.
            Short code = Short.parseShort(mAccessPassword);
            if (code == null) {
                throw new PrinterException(PrinterException.Code.PASSWORD_PARSE);
            }
            AtolResponse response = switchMode(code, Modes.REG, USER_PASS);
            if (response == null || response.isError())
                return response;

            return sendMessage(new OpenInvoiceMessage(code,invoice, false));
        } catch (NumberFormatException e) {
            throw new PrinterException(e, PrinterException.Code.PASSWORD_PARSE);
        } catch (UnsupportedEncodingException e) {
            throw new PrinterException(e, PrinterException.Code.UNSUPPORTED_ENCODING);
        } catch (Exception e) {
            throw new PrinterException(e, PrinterException.Code.UNKNOWN);
        }
    }

    /**
     * Assumes OpenInvoice and Sale already ran for this receipt. It may send a cash calculation,
     * prints dividers, sends tax totals, and then calculates and closes the receipt with a single
     * pay type.
     */
    @Override
    public PrinterResponse CloseInvoice (long CashAmount, long VisaAmount,
                                         long MastercardAmount, long CardAmount,
                                         List<TaxHolder> taxes, String dividerSign)
            throws PrinterException
    {
        try {
            Short code = Short.parseShort(mAccessPassword);
            if (code == null) {
                throw new PrinterException(PrinterException.Code.PASSWORD_PARSE);
            }

            AtolResponse response = null;
            long cashRest = 0;

            // A first cash calculation with the flag set. Its reply holds a BCD amount from offset
            // 6 that is subtracted from CashAmount. For example, CashAmount 10000 with a reply
            // value of 7500 leaves cashRest at 2500.
            if(CashAmount != 0 ) {
                response = sendMessage(new CalculateInvoiceMessage(code, IPrinterAdapter.PayTypes.CASH, CashAmount, true));
                if (response == null || response.isError())
                    return response;
                cashRest = CashAmount - AtolMessage.BCDtoLong(response.getContent(), 6, response.getContent().length - 1);
            }

            // Base amount for taxes in the total-based mode. When CashAmount is 0, cashRest stays
            // 0 and only the card amounts count.
            long totalAmount = cashRest + VisaAmount + MastercardAmount + CardAmount;

            // The leading divider is printed only when there are between 1 and 5 taxes to list.
            // The divider after the tax block is printed in every case.
            if(taxes != null && taxes.size() > 0 && taxes.size() <= TAXES_QUANTITY) {
                response = (AtolResponse) PrintDivider(dividerSign);
                if (response == null || response.isError())
                    return response;
            }

            if (taxes != null) {
                // Checked after the leading divider was already printed. When this throws, the
                // printer has output the divider but no tax lines.
                if (taxes.size() > TAXES_QUANTITY) throw new PrinterException(PrinterException.Code.TAXES_QUANTITY);

                // The mode is the static value set by synchronizeTaxCalcMode. If it was never set,
                // the tax block sends nothing.
                IPrinterAdapter.TaxCalcModes taxCalcMode = TaxHolder.getTaxesCalcMode();
                if (taxCalcMode != null) {
                    long taxTotal = 0;
                    for (TaxHolder tax : taxes) {
                        // Only taxes matched to a printer table row by synchronizeTaxes have an
                        // index above 0. Unmatched taxes are skipped.
                        int index = tax.getPrinterTaxIndex();
                        if(index > 0) {
                            // In this mode, Sale has already added each line's tax into the
                            // holder, so its accumulated total is sent as it is.
                            if (taxCalcMode == IPrinterAdapter.TaxCalcModes.FOR_EACH) {
                                taxTotal = tax.getTotal();
                            } else {
                                // Tax contained in a gross amount, computed as base * rate / (1 +
                                // rate). The base drops by the previous tax's amount each time.
                                // For example, totalAmount 11800 with rate 0.18 gives 11800 * 0.18
                                // * 100 / (100 + 18) = 1800, and the next tax is then taken from
                                // 10000.
                                double base = totalAmount - taxTotal;
                                double k = 100;
                                taxTotal = Math.round(base * tax.getValue() * k / (k + tax.getValue() * k));
                            }
                            // Every tax goes out in the for-total message mode, whichever
                            // calculation produced taxTotal.
                            response = sendMessage(new AddTaxMessage(code,
                                    AddTaxMessage.TaxModes.FOR_TOTAL,
                                    tax.getPrinterTaxIndex(), taxTotal, false));
                            if (response == null || response.isError())
                                return response;
                        }
                    }
                }
            }

            response = (AtolResponse) PrintDivider(dividerSign);
            if (response == null || response.isError())
                return response;

            // Only the first non-zero amount in the order cash, Visa, Mastercard, card is
            // calculated and used to close the receipt; the other amounts are not sent here. When
            // all four are 0, the card branch sends a calculation of 0.
            if(CashAmount != 0) {
                response = sendMessage(new CalculateInvoiceMessage(code, IPrinterAdapter.PayTypes.CASH, CashAmount, false));
                if (response == null || response.isError())
                    return response;
                return sendMessage(new CloseInvoiceMessage(code, IPrinterAdapter.PayTypes.CASH, 0, false));
            } else if(VisaAmount !=0){
                response = sendMessage(new CalculateInvoiceMessage(code, IPrinterAdapter.PayTypes.VISA, VisaAmount, false));
                if (response == null || response.isError())
                    return response;
                return sendMessage(new CloseInvoiceMessage(code, IPrinterAdapter.PayTypes.VISA, 0, false));
            } else if(MastercardAmount != 0){
                response = sendMessage(new CalculateInvoiceMessage(code, IPrinterAdapter.PayTypes.MASTERCARD, MastercardAmount, false));
                if (response == null || response.isError())
                    return response;
                return sendMessage(new CloseInvoiceMessage(code, IPrinterAdapter.PayTypes.MASTERCARD, 0, false));
            } else {
                response = sendMessage(new CalculateInvoiceMessage(code, IPrinterAdapter.PayTypes.CARD, CardAmount, false));
                if (response == null || response.isError())
                    return response;
                return sendMessage(new CloseInvoiceMessage(code, IPrinterAdapter.PayTypes.CARD, 0, false));
            }
        } catch (NumberFormatException e) {
            throw new PrinterException(e, PrinterException.Code.PASSWORD_PARSE);
        } catch (UnsupportedEncodingException e) {
            throw new PrinterException(e, PrinterException.Code.UNSUPPORTED_ENCODING);
        } catch (Exception e) {
            throw new PrinterException(e, PrinterException.Code.UNKNOWN);
        }
    }

    /**
     * Sent directly in the printer's current mode, with no switchMode step.
     */
    @Override
    public PrinterResponse CancelInvoice() throws PrinterException {
        try {
            Short code = Short.parseShort(mAccessPassword);
            if (code == null)
                throw new PrinterException(PrinterException.Code.PASSWORD_PARSE);
            return sendMessage(new CancellationMessage(code));
        } catch (NumberFormatException e) {
            throw new PrinterException(e, PrinterException.Code.PASSWORD_PARSE);
        } catch (UnsupportedEncodingException e) {
            throw new PrinterException(e, PrinterException.Code.UNSUPPORTED_ENCODING);
        } catch (Exception e) {
            throw new PrinterException(e, PrinterException.Code.UNKNOWN);
        }
    }

    /**
     * Neither invoiceNumber nor approvalCode is part of the message; it carries only the password
     * code.
     */
    @Override
    public PrinterResponse ReprintInvoice(String invoiceNumber, String approvalCode) throws PrinterException {
        try {
            Short code = Short.parseShort(mAccessPassword);
            if (code == null) {
                throw new PrinterException(PrinterException.Code.PASSWORD_PARSE);
            }

            return sendMessage(new ReprintInvoiceMessage(code));
        } catch (NumberFormatException e) {
            throw new PrinterException(e, PrinterException.Code.PASSWORD_PARSE);
        } catch (UnsupportedEncodingException e) {
            throw new PrinterException(e, PrinterException.Code.UNSUPPORTED_ENCODING);
        } catch (Exception e) {
            throw new PrinterException(e, PrinterException.Code.UNKNOWN);
        }
    }

    /**
     * Prints one receipt line. The sale message goes out with the flag set, then the description
     * split to the 32-character tape width one line at a time, then the sale message with the flag
     * cleared. After that, the line's tax is added into each matched TaxHolder for CloseInvoice to
     * use.
     */
    @Override
    public PrinterResponse Sale(long quantity, long price, List<TaxHolder> taxes, String description)
            throws PrinterException
    {
        try {
            Short code = Short.parseShort(mAccessPassword);
            if (code == null) {
                throw new PrinterException(PrinterException.Code.PASSWORD_PARSE);
            }

            AtolResponse response = sendMessage(new SaleMessage(code, price, quantity, true));
            if (response == null || response.isError())
                return response;

            String[] strings = Utils.SplitString(description, getTapeWidth());
            for (String string: strings){
                response = sendMessage(new PrintLineMessage(code,string));
                if (response == null || response.isError())
                    return response;
            }

            response = sendMessage(new SaleMessage(code, price, quantity, false));
            if (response == null || response.isError())
                return response;

            if (taxes != null) {
                // This check runs after the sale has already been sent to the printer, so a
                // failure here leaves the line registered.
                if (taxes.size() > TAXES_QUANTITY) throw new PrinterException(PrinterException.Code.TAXES_QUANTITY);
                    double taxTotal = 0;
                    for (TaxHolder tax : taxes) {
                        // Same tax-in-price formula as CloseInvoice, with the base reduced by the
                        // previous tax's amount. Quantity is scaled by 1000. For example, price
                        // 11800 at rate 0.18 gives 1800, and quantity 2000 adds 1800 * 2000 / 1000
                        // = 3600 to the holder.
                        if(tax.getPrinterTaxIndex() > 0){ //> 0 if indexed on atol
                            double k = 100;
                            double base = price - taxTotal;
                            taxTotal = base * tax.getValue() * k / (k + tax.getValue() * k);
                            tax.addTotal(Math.round(taxTotal) * quantity / 1000);
                            // The rounded amount is carried into the next tax's base, matching the
                            // rounded value added to the holder.
                            taxTotal = Math.round(taxTotal);
                        }
                    }
            }

            // The reply of the second sale message. Tax bookkeeping sends nothing to the printer.
            return response;
        } catch (NumberFormatException e) {
            throw new PrinterException(e, PrinterException.Code.PASSWORD_PARSE);
        } catch (UnsupportedEncodingException e) {
            throw new PrinterException(e, PrinterException.Code.UNSUPPORTED_ENCODING);
        } catch (Exception e) {
            throw new PrinterException(e, PrinterException.Code.UNKNOWN);
        }
    }

    /**
     * Sends exactly the same messages as Sale, with the same tax bookkeeping.
     */
    @Override
    public PrinterResponse ReturnSale(long quantity, long price, List<TaxHolder> taxes, String description) throws PrinterException {
        return Sale(quantity, price, taxes, description);
    }

    /**
     * Switches to registration mode with the user password, then sends the shift-open message
     * twice, first with the flag set and then with it cleared. The second is skipped if the first
     * fails.
     */
    @Override
    public PrinterResponse OpenShift() throws PrinterException {
        try {
            Short code = Short.parseShort(mAccessPassword);
            if (code == null) {
                throw new PrinterException(PrinterException.Code.PASSWORD_PARSE);
            }

            AtolResponse result = switchMode(code, Modes.REG, USER_PASS);
            if (result == null || result.isError())
                return result;

            result = sendMessage(new OpenShiftMessage(code, true));
            if (result == null || result.isError())
                return result;

            return sendMessage(new OpenShiftMessage(code, false));
        } catch (NumberFormatException e) {
            throw new PrinterException(e, PrinterException.Code.PASSWORD_PARSE);
        } catch (UnsupportedEncodingException e) {
            throw new PrinterException(e, PrinterException.Code.UNSUPPORTED_ENCODING);
        } catch (Exception e) {
            throw new PrinterException(e, PrinterException.Code.UNKNOWN);
        }
    }

    /**
     * Switches to the R_REPORTS mode (3) with the admin password and sends the close-shift
     * message. It then polls the printer's state code every 500 ms until report printing ends, and
     * maps the final state to a result.
     */
    @Override
    public PrinterResponse CloseShift() throws PrinterException {
        try {
            Short code = Short.parseShort(mAccessPassword);
            if (code == null) {
                throw new PrinterException(PrinterException.Code.PASSWORD_PARSE);
            }

            AtolResponse response = switchMode(code, Modes.R_REPORTS, ADMIN_PASS);
            if (response == null || response.isError())
                return response;

            response = sendMessage(new CloseShiftMessage(code));
            if (response == null || response.isError())
                return response;

            response = sendMessage(new StateCodeRequsetMessage(code));
            if (response == null)
                return response;

            // The state is built from the content of any non-null reply, and its own isError
            // decides whether polling stops.
            StateCodeRequestResponse respState = new StateCodeRequestResponse(response.getContent());
            if (respState.isError())
                return respState;
            // wait while the report is being printed
            while (respState.getMode() == Modes.R_REPORTS.getValue()
                    && respState.getSubMode() == 2){
                Thread.sleep(500);
                response = sendMessage(new StateCodeRequsetMessage(code));
                if (response == null)
                    return response;
                respState = new StateCodeRequestResponse(response.getContent());
                if (respState.isError())
                    return respState;
            }
            // Mode 7, submode 1 is polled on its own until it changes. The state read at that
            // point is returned without the flag checks below.
            if (respState.getMode() == Modes.ADDITIONAL.getValue()
                    && respState.getSubMode() == 1){
                while (respState.getMode() == Modes.ADDITIONAL.getValue()
                        && respState.getSubMode() == 1){
                    Thread.sleep(500);
                    response = sendMessage(new StateCodeRequsetMessage(code));
                    if (response == null)
                        return response;
                    respState = new StateCodeRequestResponse(response.getContent());
                    if (respState.isError())
                        return respState;
                }
                return respState;
            }

            // The low three flag bits are checked in order. Bit 0 gives code 103, bit 1 gives a
            // null result, and bit 2 gives code 105. For example, flags 0b010 return null, and
            // with none of them set the result is code 0.
            if ((respState.getFlags() & 0x1) == 1)
                return new AtolResponse(103, null);
            if ((respState.getFlags() >> 1 & 0x01) == 1)
                return null;
            if ((respState.getFlags() >> 2 & 0x01) == 1)
                return new AtolResponse(105, null);

            return new AtolResponse(0, null);
        } catch (NumberFormatException e) {
            throw new PrinterException(e, PrinterException.Code.PASSWORD_PARSE);
        } catch (UnsupportedEncodingException e) {
            throw new PrinterException(e, PrinterException.Code.UNSUPPORTED_ENCODING);
        } catch (Exception e) {
            throw new PrinterException(e, PrinterException.Code.UNKNOWN);
        }
    }

    /**
     * Switches to the X_REPORTS mode (2) with the admin password, prints the daily report, polls
     * the state code every 500 ms while submode 2 lasts, and then checks the final state.
     */
    @Override
    public PrinterResponse PrintXReport() throws PrinterException {
        try {
            Short code = Short.parseShort(mAccessPassword);
            if (code == null) {
                throw new PrinterException(PrinterException.Code.PASSWORD_PARSE);
            }

            AtolResponse response = switchMode(code, Modes.X_REPORTS, ADMIN_PASS);
            if (response == null || response.isError())
                return response;

            response = sendMessage(new PrintXReportMessage(code, PrintXReportMessage.XReportTypes.DAILY));
            if (response == null || response.isError())
                return response;

            response = sendMessage(new StateCodeRequsetMessage(code));
            if (response == null)
                return response;

            StateCodeRequestResponse respState = new StateCodeRequestResponse(response.getContent());
            if (respState.isError())
                return respState;

            // wait while the report is being printed
            while (respState.getMode() == Modes.X_REPORTS.getValue()
                    && respState.getSubMode() == 2){
                Thread.sleep(500);
                response = sendMessage(new StateCodeRequsetMessage(code));
                if (response == null)
                    return response;
                respState = new StateCodeRequestResponse(response.getContent());
                if (respState.isError())
                    return respState;
            }

            // Both parts must hold, so a state that is still mode 2, or one with submode 0, passes
            // on to the flag checks.
            if (respState.getMode() != Modes.X_REPORTS.getValue() && respState.getSubMode() != 0){
                return new AtolResponse(256, null);
            }

            // Flag bit 0 gives code 103 and flag bit 1 gives null. Otherwise the last state
            // response is returned as the result.
            if ((respState.getFlags() & 0x0001) == 1)
                return new AtolResponse(103, null);
            if ((respState.getFlags() >> 1 & 0x01) == 1)
                return null;

            return respState;
        } catch (NumberFormatException e) {
            throw new PrinterException(e, PrinterException.Code.PASSWORD_PARSE);
        } catch (UnsupportedEncodingException e) {
            throw new PrinterException(e, PrinterException.Code.UNSUPPORTED_ENCODING);
        } catch (Exception e) {
            throw new PrinterException(e, PrinterException.Code.UNKNOWN);
        }
    }

    /**
     * Sends nothing and returns null.
     */
    @Override
    public PrinterResponse PrintImageSimple(int imgHeight) throws PrinterException {
        return null;
    }

    /**
     * Lines are cut to 32 characters. RIGHT pads on the left to exactly 32, and CENTER prepends
     * (32 - length) / 2 spaces, so a 10-character text gets 11 spaces. Any other alignment prints
     * the text unpadded.
     */
    @Override
    public PrinterResponse PrintText(String message, IPrinterAdapter.TextAlignment alignment) throws PrinterException {
        try {
            Short code = Short.parseShort(mAccessPassword);
            if (code == null) {
                throw new PrinterException(PrinterException.Code.PASSWORD_PARSE);
            }

            if (message.length() > 32)
                message = message.substring(0, 32);

            if (alignment == IPrinterAdapter.TextAlignment.RIGHT){
                StringBuilder sb = new StringBuilder(message);
                char[] spaces = new char[32 - message.length()];
                Arrays.fill(spaces, ' ');
                sb.insert(0, spaces);
                message = sb.toString();
            }

            if (alignment == IPrinterAdapter.TextAlignment.CENTER){
                StringBuilder sb = new StringBuilder(32);
                for (int i = 0; i < (32 - message.length()) /2; i++){
                    sb.append(' ');
                }
                sb.append(message);
                message = sb.toString();
            }
            return sendMessage(new PrintLineMessage(code, message));
        } catch (NumberFormatException e) {
            throw new PrinterException(PrinterException.Code.PASSWORD_PARSE);
        } catch (UnsupportedEncodingException e) {
            throw new PrinterException(PrinterException.Code.UNSUPPORTED_ENCODING);
        } catch (Exception e) {
            throw new PrinterException(PrinterException.Code.UNKNOWN);
        }
    }

    /**
     * Repeats bound 32 times, so "-" gives a 32-dash line while a longer bound gives a line that
     * many times longer. An encoding failure returns null. A non-numeric password throws
     * NumberFormatException straight to the caller, since only UnsupportedEncodingException is
     * caught here.
     */
    @Override
    public PrinterResponse PrintDivider(String bound) throws PrinterException {
        try {
            Short code = Short.parseShort(mAccessPassword);
            if (code == null) {
                throw new PrinterException(PrinterException.Code.PASSWORD_PARSE);
            }

            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < 32; i++) {
                sb.append(bound);
            }
            return sendMessage(new PrintLineMessage(code, sb.toString()));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Builds bound, spaces blanks, the title, padding, then bound again, and the padding assumes
     * each bound is one character. For example, spaces 4 and a 4-letter title give 32 - 4 - 4 - 2
     * = 22 blanks, a 32-character line. Titles over 30 characters are refused.
     */
    @Override
    public PrinterResponse PrintHeader(int spaces, String title, String bound)
            throws PrinterException
    {
        try {
            Short code = Short.parseShort(mAccessPassword);
            int SPACES_TO_BOUND = spaces;
            if (code == null) {
                throw new PrinterException(PrinterException.Code.PASSWORD_PARSE);
            }

            if (title.length() > 30) {
                throw new PrinterException(PrinterException.Code.STRING_LENGTH);
            }

            StringBuilder sb = new StringBuilder(bound);
            for (int i = 0; i < SPACES_TO_BOUND; i++) {
                sb.append(' ');
            }
            sb.append(title);
            for (int i = 0; i < 32 - SPACES_TO_BOUND - title.length() - 2; i++) {
                sb.append(' ');
            }
            sb.append(bound);
            return sendMessage(new PrintLineMessage(code, sb.toString()));
        } catch (NumberFormatException e) {
            throw new PrinterException(PrinterException.Code.PASSWORD_PARSE);
        } catch (UnsupportedEncodingException e) {
            throw new PrinterException(PrinterException.Code.UNSUPPORTED_ENCODING);
        } catch (Exception e) {
            throw new PrinterException(PrinterException.Code.UNKNOWN);
        }
    }

    /**
     * Puts the title at the left and the number at the right of a 32-character line. For example,
     * a 7-letter title and a 5-digit number get 20 spaces between them. When the two together
     * exceed 32, no spaces are added and they are printed on two lines, with the number
     * right-aligned through PrintText.
     */
    @Override
    public PrinterResponse PrintInvoiceNumber(String title, String invoiceNumber)
            throws PrinterException
    {
        try {
            Short code = Short.parseShort(mAccessPassword);
            if (code == null) {
                throw new PrinterException(PrinterException.Code.PASSWORD_PARSE);
            }

            // A null number is reported with the PASSWORD_PARSE code.
            if (invoiceNumber == null) {
                throw new PrinterException(PrinterException.Code.PASSWORD_PARSE);
            }

            StringBuilder sb = new StringBuilder(title);
            int spaces = 32 - (title.length() + invoiceNumber.length());
            for (int i = 0; i < spaces; i++) {
                sb.append(' ');
            }
            sb.append(invoiceNumber);
            if (sb.length() > getTapeWidth()){
                PrinterResponse response = sendMessage(new PrintLineMessage(code, title.toString()));
                if (response == null || response.isError())
                    return response;

                return PrintText(invoiceNumber.toString(), IPrinterAdapter.TextAlignment.RIGHT);
            }
            return sendMessage(new PrintLineMessage(code, sb.toString()));
        } catch (NumberFormatException e) {
            throw new PrinterException(PrinterException.Code.PASSWORD_PARSE);
        } catch (UnsupportedEncodingException e) {
            throw new PrinterException(PrinterException.Code.UNSUPPORTED_ENCODING);
        } catch (Exception e) {
            throw new PrinterException(PrinterException.Code.UNKNOWN);
        }
    }

    /**
     * Feeds paper by printing number empty lines. Each reply overwrites the last and errors do not
     * stop the loop. Zero or a negative count sends nothing and returns null.
     */
    @Override
    public PrinterResponse Scroll(int number) throws PrinterException {
        try {
            Short code = Short.parseShort(mAccessPassword);
            if (code == null) {
                throw new PrinterException(PrinterException.Code.PASSWORD_PARSE);
            }
            PrinterResponse response = null;
            for (int i = 0; i < number; i++) {
                response = sendMessage(new PrintLineMessage(code, ""));
            }
            return response;
        } catch (NumberFormatException e) {
            throw new PrinterException(PrinterException.Code.PASSWORD_PARSE);
        } catch (UnsupportedEncodingException e) {
            throw new PrinterException(PrinterException.Code.UNSUPPORTED_ENCODING);
        } catch (Exception e) {
            throw new PrinterException(PrinterException.Code.UNKNOWN);
        }
    }

    /**
     * Always throws, since the printer is driven only through the commands in this class.
     */
    @Override
    public PrinterResponse ContinuePrint() throws PrinterException {
        throw new PrinterException(PrinterException.Code.OPERATION_UNSUPPORTED);
    }

    /**
     * Combines three requests: the state request for serial and shift data, the document-number
     * register, and the FMD state for the last CVC value. The first two must succeed, while a
     * failed third request only leaves CVC at 0.
     */
    @Override
    public FiscalStateResponse getFiscalState() throws PrinterException {
        try {
            Short code = Short.parseShort(mAccessPassword);
            if (code == null) {
                throw new PrinterException(PrinterException.Code.PASSWORD_PARSE);
            }
            // Error and no-response replies are plain AtolResponses, so each reply is checked
            // before it is cast.
            AtolResponse reply = sendMessage(new StateRequestMessage(code));
            if (reply == null || reply.isError())
                return reply == null ? null : new FiscalStateResponse(reply);
            StateRequestResponse stateResp = (StateRequestResponse) reply;
            // Register DocNum is read with both parameters 0.
            reply = sendMessage(new ReadRegisterMessage(
                    code, ReadRegisterMessage.Register.DocNum, (byte) 0, (byte) 0));
            if (reply == null || reply.isError())
                return reply == null ? null : new FiscalStateResponse(reply);
            ReadRegisterResponse docResp = (ReadRegisterResponse) reply;
            byte[] docNum = new byte [4];
            // Takes the 4 bytes that end just before the last content byte. For content of length
            // 10 these are bytes 5 to 8, decoded as BCD, and the number returned is that value
            // minus 1.
            System.arraycopy(docResp.getContent(), docResp.getContent().length - 5, docNum, 0, 4);
            int CVC = 0;
            reply = sendMessage(new GetFMDStateMessage(code));
            if (reply != null && !reply.isError())
                CVC = ((GetFMDStateResponse) reply).getLastCVC();

            // The shift number is the last closed shift plus 1, but only when CVC is non-zero;
            // with CVC 0 it is reported as 0.
            return new FiscalStateResponse(stateResp.getPrinterSN(),
                    CVC == 0 ? 0 : (stateResp.getLastClosedShiftSN() + 1),
                    CVC,
                    (int) AtolResponse.BCDtoLong(docNum, 0, docNum.length) - 1);
        } catch (NumberFormatException e) {
            throw new PrinterException(PrinterException.Code.PASSWORD_PARSE);
        } catch (UnsupportedEncodingException e) {
            throw new PrinterException(PrinterException.Code.UNSUPPORTED_ENCODING);
        } catch (Exception e) {
            e.printStackTrace();
            throw new PrinterException(PrinterException.Code.UNKNOWN);
        }
    }

    /**
     * Sets the adapter's session state, not the device thread's state. A failed state request
     * marks the session UNAVALIBLE. When the printer reports an open session, the method also
     * probes registration mode and a test receipt to tell an expired session from an unclosed
     * receipt.
     */
    @Override
    public PrinterResponse isAvailable() throws PrinterException {
        try {
            Short code = Short.parseShort(mAccessPassword);
            if (code == null) {
                throw new PrinterException(PrinterException.Code.PASSWORD_PARSE);
            }
            AtolResponse response = sendMessage(new StateRequestMessage(code));
            // Any reply that is not a parsed state response, including noResponse or
            // connection-lost replies, counts as unavailable.
            if (response == null
                    || response.isError()
                    || !(response instanceof StateRequestResponse)) {
                mState = IPrinterAdapter.SessionStates.UNAVALIBLE;
                return response;
            }
            if (response.isError())
                return response;

            this.mState = ((StateRequestResponse) response).getState();
            if (this.mState != IPrinterAdapter.SessionStates.OPENED)
                return response;

            AtolResponse testSale;

            // The probe leaves the printer in registration mode on success. Error 136 marks the
            // session EXPIRED, 135 and 137 mark INVOICE_NOT_CLOSED, and those three cases still
            // return the state response.
            testSale = switchMode(code, Modes.REG, USER_PASS);
            if(testSale == null || testSale.isError()) {
                if (testSale == null)
                    return testSale;
                if (testSale.isError()) {
                    if (testSale.getErrorCode() == 136) {
                        this.mState = IPrinterAdapter.SessionStates.EXPIRED;
                        return response;
                    }
                    if (testSale.getErrorCode() == 135
                            || testSale.getErrorCode() == 137) {
                        this.mState = IPrinterAdapter.SessionStates.INVOICE_NOT_CLOSED;
                        return response;
                    }
                    return testSale;
                }
                return response;
            }

            // The flag set to true is what separates this probe from the receipt opened by
            // OpenInvoice. Error 136 gives EXPIRED, 135 or 137 give INVOICE_NOT_CLOSED, and any
            // other error reply is returned instead of the state response.
            testSale = sendMessage(new OpenInvoiceMessage(code,IPrinterAdapter.InvoiceTypes.SALE, true));
            if (testSale == null) {
                return testSale;
            }
            if (testSale.isError()) {
                if (testSale.getErrorCode() == 136) {
                    this.mState = IPrinterAdapter.SessionStates.EXPIRED;
                    return response;
                }
                if(testSale.getErrorCode() != 135
                        && testSale.getErrorCode() != 137
                ) {
                    return testSale;
                }
                this.mState = IPrinterAdapter.SessionStates.INVOICE_NOT_CLOSED;
            }
            return response;
        } catch (NumberFormatException e) {
            throw new PrinterException(e, PrinterException.Code.PASSWORD_PARSE);
        } catch (UnsupportedEncodingException e) {
            throw new PrinterException(e, PrinterException.Code.UNSUPPORTED_ENCODING);
        } catch (Exception e) {
            throw new PrinterException(e, PrinterException.Code.UNKNOWN);
        }
    }

    /**
     * Matches each tax name against the names stored in rows 1 to 5 of printer table 13, and
     * writes the matching row number into the holder as its printer tax index. It returns null if
     * the mode switch gets no reply, false on any failed read or unmatched name, and true only
     * when every holder matched.
     */
    @Override
    public Boolean synchronizeTaxes(List<TaxHolder> tax)
            throws PrinterException
    {
        try {
            Short code = Short.parseShort(mAccessPassword);
            if (code == null) {
                throw new PrinterException(PrinterException.Code.PASSWORD_PARSE);
            }

            if (tax.size() > TAXES_QUANTITY)
                throw new PrinterException(PrinterException.Code.TAXES_QUANTITY);

            AtolResponse response = switchMode(code, Modes.SETTINGS, ADMIN_PASS);
            if(response==null){
                return null;
            }
            if (response.isError()) {
                return false;
            }
            // All five rows are read again for each holder, so 5 taxes can take up to 25 table
            // reads. Holders matched before a failure keep their new index.
            for(TaxHolder holder: tax) {
                boolean isTax = false;
                for (short i = 1; i <= TAXES_QUANTITY ; i++) {
                    response = sendMessage(new ReadTableValueMessage(code, 13, i, 1));
                    if(response == null || response.isError())
                        return false;
                    // The name lies between the first 2 content bytes and the last byte. For
                    // content of length 10, bytes 2 to 8 are decoded with the printer's own
                    // charset.
                    byte[] bName = new byte[response.getContent().length - 3];
                    System.arraycopy(response.getContent(), 2, bName, 0, bName.length);
                    ByteBuffer buffer = ByteBuffer.wrap(bName);
                    Charset charset = new AtolCharset();
                    CharsetDecoder decoder = charset.newDecoder();
                    CharBuffer chars = decoder.decode(buffer);
                    String name = chars.toString();

                    // The comparison ignores case and surrounding spaces, and the first matching
                    // row wins if names repeat.
                    if(holder.getName().trim().toLowerCase()
                            .equals(name.trim().toLowerCase())) {
                        holder.setPrinterTaxIndex(i);
                        isTax = true;
                        break;
                    }
                }
                if (!isTax)
                    return false;
            }
            return true;
        } catch (NumberFormatException e) {
            throw new PrinterException(e, PrinterException.Code.PASSWORD_PARSE);
        } catch (UnsupportedEncodingException e) {
            throw new PrinterException(e, PrinterException.Code.UNSUPPORTED_ENCODING);
        } catch (Exception e) {
            throw new PrinterException(e, PrinterException.Code.UNKNOWN);
        }
    }

    /**
     * This is the only place the device thread is created. sendMessage relies on deviceThread
     * being an AtolThread.
     */
    @Override
    protected void manageConnectedSocket(BluetoothSocket socket) {
        deviceThread = new AtolThread(socket);
        deviceThread.start();
    }

    /**
     * Reports whether the printer is printing, from its mode and submode. Printing means REG with
     * submode 6, or submode 2 in X_REPORTS, R_REPORTS, FISCAL or ECTP (modes 2, 3, 5, 6). A state
     * with an error counts as not printing.
     */
    @Override
    public boolean isOnPrintNow() throws PrinterException {
        try {
            Short code = Short.parseShort(mAccessPassword);
            if (code == null) {
                throw new PrinterException(PrinterException.Code.PASSWORD_PARSE);
            }

            AtolResponse response;

            response = sendMessage(new StateCodeRequsetMessage(code));

            StateCodeRequestResponse state = new StateCodeRequestResponse(response.getContent());
            if(state.isError())
                return false;

            if (state.getMode() == Modes.REG.getValue()
                    && state.getSubMode() == 6) {
                return true;
            } else if (state.getMode() == Modes.X_REPORTS.getValue()
                    && state.getSubMode() == 2) {
                return true;
            } else if (state.getMode() == Modes.R_REPORTS.getValue()
                    && state.getSubMode() == 2) {
                return true;
            } else if (state.getMode() == Modes.FISCAL.getValue()
                    && state.getSubMode() == 2) {
                return true;
            } else if (state.getMode() == Modes.ECTP.getValue()
                    && state.getSubMode() == 2) {
                return true;
            } else
                return false;
        } catch (NumberFormatException e) {
            throw new PrinterException(e, PrinterException.Code.PASSWORD_PARSE);
        } catch (UnsupportedEncodingException e) {
            throw new PrinterException(e, PrinterException.Code.UNSUPPORTED_ENCODING);
        } catch (Exception e) {
            throw new PrinterException(e, PrinterException.Code.UNKNOWN);
        }
    }

    /**
     * Stores the application's tax mode from value in TaxHolder, where CloseInvoice reads it. It
     * returns whether the printer's table 2, row 1, field 11 holds a total-based value. That is
     * the same field SetUserData writes, so after SetUserData it reads 1 and returns true.
     */
    @Override
    public Boolean synchronizeTaxCalcMode(int value)
            throws PrinterException
    {
        try {
            Short code = Short.parseShort(mAccessPassword);
            if (code == null) {
                throw new PrinterException(PrinterException.Code.PASSWORD_PARSE);
            }

            AtolResponse response = switchMode(code, Modes.SETTINGS, ADMIN_PASS);
            if(response==null){
                return null;
            }
            if (response.isError()) {
                return false;
            }
            response = sendMessage(new ReadTableValueMessage(code, 2, (short) 1, 11));
            if (response != null && !response.isError()) {
                // Content byte 2 is the field value; 1 or 3 count as FOR_TOTAL through
                // taxCalcModeFromValue.
                int printerTaxCalcMode = response.getContent()[2];
                IPrinterAdapter.TaxCalcModes appTaxCalcMode = IPrinterAdapter.TaxCalcModes.fromInt(value);
                TaxHolder.setTaxesCalcMode(appTaxCalcMode);
                return taxCalcModeFromValue(printerTaxCalcMode) == IPrinterAdapter.TaxCalcModes.FOR_TOTAL;
            } else return false;
        } catch (NumberFormatException e) {
            throw new PrinterException(e, PrinterException.Code.PASSWORD_PARSE);
        } catch (UnsupportedEncodingException e) {
            throw new PrinterException(e, PrinterException.Code.UNSUPPORTED_ENCODING);
        } catch (Exception e) {
            throw new PrinterException(e, PrinterException.Code.UNKNOWN);
        }
    }

    /**
     * These values match the 32-character tape: PrintHeader refuses titles longer than 30
     * characters, leaving room for the two bound characters.
     */
    @Override
    public int getHeaderMinTabulation() {
        return 4;
    }

    @Override
    public int getHeaderMaxTabulation() {
        return 6;
    }

    @Override
    public int getHeaderMaxLength() {
        return 30;
    }

    @Override
    public int getTapeWidth() {
        return 32;
    }

    /**
     * Switches to registration mode with the user password, then sends the amount in a single
     * message.
     */
    @Override
    public PrinterResponse Introduce(long amount) throws PrinterException {
        try {
            Short code = Short.parseShort(mAccessPassword);
            if (code == null) {
                throw new PrinterException(PrinterException.Code.PASSWORD_PARSE);
            }
            AtolResponse response = switchMode(code, Modes.REG, USER_PASS);
            if (response == null || response.isError())
                return response;

            return sendMessage(new IntroduceMessage(code, amount, false));
        } catch (NumberFormatException e) {
            throw new PrinterException(e, PrinterException.Code.PASSWORD_PARSE);
        } catch (UnsupportedEncodingException e) {
            throw new PrinterException(e, PrinterException.Code.UNSUPPORTED_ENCODING);
        } catch (Exception e) {
            throw new PrinterException(e, PrinterException.Code.UNKNOWN);
        }
    }

    /**
     * Switches to settings mode with the admin password, builds a queue of table writes from
     * userData, and sends them in order. userData is read under the keys "CashierName", "Visa",
     * "Mastercard", "Card" and "Taxes". The first failed write stops the queue, and the writes
     * sent before it stay applied.
     */
    @Override
    public PrinterResponse SetUserData(Map<String, Object> userData) throws PrinterException {
        try {
            Short code = Short.parseShort(mAccessPassword);
            if (code == null) {
                throw new PrinterException(PrinterException.Code.PASSWORD_PARSE);
            }
            AtolResponse response = switchMode(code, Modes.SETTINGS, ADMIN_PASS);
            if (response == null || response.isError())
                return response;

            ArrayList<AtolMessage> setupMessagesQueue = new ArrayList<AtolMessage>();
            //печать на первом контрольном ленте ИНН
            setupMessagesQueue.add(new ChangeTableValueMessage<Byte>(code, 2, 1, 3, (byte) 2));
            //печать на боевом рулоне ИНН
            setupMessagesQueue.add(new ChangeTableValueMessage<Byte>(code, 2, 1, 4, (byte) 2));
            //печать на 2 контрольном ленте ИНН
            setupMessagesQueue.add(new ChangeTableValueMessage<Byte>(code, 2, 1, 5, (byte) 2));
            //COM порт в активном ожидании
            setupMessagesQueue.add(new ChangeTableValueMessage<Byte>(code, 2, 1, 29, (byte) 1));
            //спрашивать e-mail покупателя
            setupMessagesQueue.add(new ChangeTableValueMessage<Byte>(code, 2, 1, 51, (byte) 1));
            //максимально всегда 32 символа
            setupMessagesQueue.add(new ChangeTableValueMessage<Byte>(code, 2, 1, 55, (byte) 32));
            //запрет печати EAN 13
            setupMessagesQueue.add(new ChangeTableValueMessage<Byte>(code, 2, 1, 26, (byte) 1));
            //CASHIER_NAME:
            String name = (String) userData.get("CashierName");
            // Names over 32 characters are cut to 31; a name of exactly 32 is kept whole.
            if(name.length() > 32)
                name = name.substring(0, 31);
            ChangeTableValueMessage msg = new ChangeTableValueMessage<String>(code,
                    3, 1, 2, name);
            setupMessagesQueue.add(msg);

            msg = new ChangeTableValueMessage<String>(code, 3, 30, 2, "ADMIN");
            setupMessagesQueue.add(msg);

            //КОДЫ ТИПОВ ОПЛАТ
            //ВИЗА:
            String payType = (String) userData.get("Visa");
            // The three pay-type names go to rows 1 to 3 of table 12, field 1, in the order Visa,
            // Mastercard, card.
            ChangeTableValueMessage<String> payTypeMsg = new ChangeTableValueMessage<>(
                    code, 12, 1, 0x01, payType);
            setupMessagesQueue.add(payTypeMsg);
            //MASTERCARD:
            payType = (String) userData.get("Mastercard");
            payTypeMsg = new ChangeTableValueMessage<>(
                    code, 12, 2, 0x01, payType);
            setupMessagesQueue.add(payTypeMsg);
            //КАРТА:
            payType = (String) userData.get("Card");
            payTypeMsg = new ChangeTableValueMessage<>(
                    code, 12, 3, 0x01, payType);
            setupMessagesQueue.add(payTypeMsg);

            //TAX_CALC_MODE
            int taxCalcMode = getTaxCalcModeValue(IPrinterAdapter.TaxCalcModes.FOR_TOTAL);
            // Writes the value 1 that getTaxCalcModeValue gives for FOR_TOTAL.
            // synchronizeTaxCalcMode later reads this field back.
            ChangeTableValueMessage<Byte> taxCalcModeMsg = new ChangeTableValueMessage<>(
                    code, 2, 1, 0x0B, (byte) taxCalcMode);
            setupMessagesQueue.add(taxCalcModeMsg);

            //NAMES OF TAXES
            ArrayList<Map.Entry<String, Double>> taxUserData = (ArrayList<Map.Entry<String, Double>>) userData.get("Taxes");
            // More than 5 taxes, or a tax name over 32 characters, throws IllegalArgumentException
            // before any queued write is sent. The mode switch has already happened by then.
            if (taxUserData != null){
                if(taxUserData.size() > TAXES_QUANTITY)
                    throw new IllegalArgumentException();
                // Tax names fill rows 1 onward of table 13 in list order, the rows
                // synchronizeTaxes later matches against.
                short iTax = 1;
                for(Map.Entry<String, Double> i : taxUserData){
                    if(i.getKey().length() > 32)
                        throw new IllegalArgumentException();
                    setupMessagesQueue.add(new ChangeTableValueMessage<String>(code, 13, iTax,
                            0x01, i.getKey()));
                    iTax ++;
                }
            }

            for (AtolMessage msg1 : setupMessagesQueue) {
                response = sendMessage(msg1);
                if(response == null || response.isError()) {
                    return response;
                }
            }
            return response;
        } catch (NumberFormatException e) {
            throw new PrinterException(e, PrinterException.Code.PASSWORD_PARSE);
        } catch (UnsupportedEncodingException e) {
            throw new PrinterException(e, PrinterException.Code.UNSUPPORTED_ENCODING);
        } catch (Exception e) {
            throw new PrinterException(e, PrinterException.Code.UNKNOWN);
        }
    }

    /**
     * Printer value for a tax mode: 4 for FOR_EACH, 1 for FOR_TOTAL, and 0 for any other mode.
     */
    @Override
    public int getTaxCalcModeValue(IPrinterAdapter.TaxCalcModes mode) {
        switch (mode){
            case FOR_EACH:
                return 4;
            case FOR_TOTAL:
                return 1;
        }
        return 0;
    }

    /**
     * Reverse mapping that accepts two printer values per mode. 1 and 3 give FOR_TOTAL, 2 and 4
     * give FOR_EACH, and any other value gives null.
     */
    private IPrinterAdapter.TaxCalcModes taxCalcModeFromValue(int value){
        switch (value){
            case 1:
            case 3:
                return IPrinterAdapter.TaxCalcModes.FOR_TOTAL;
            case 2:
            case 4:
                return IPrinterAdapter.TaxCalcModes.FOR_EACH;
        }
        return null;
    }

    /**
     * Registers that take a first parameter in getRegisters. The remaining arrays decide how many
     * values that parameter, or the second one, runs through.
     */
    private final int[] registerReqFirstParam = new int[]{
            0x01,
            0x02,
            0x03,
            0x04,
            0x06,
            0x07,
            0x0C,
            0x0D,
            0x0E,
            0x1E,
            0x1F,
            0x20,
            0x21,
            0x22,
            0x23,
            0x26
    };

    /**
     * Registers that also take a second parameter, iterated inside each first-parameter value.
     */
    private final int[] registerReqSecondParam = new int[]{
            0x03,
            0x0D,
            0x0E,
            0x1F,
            0x22
    };

    /**
     * Registers whose first parameter runs through 1, 2, 4 and 5.
     */
    private final int[] registerReqInvoiceType = new int[]{
            0x01,
            0x02,
            0x03,
            0x06,
            0x07,
            0x1F
    };

    /**
     * Registers whose first parameter runs through 0 and 1.
     */
    private final int[] registerReqTotalType = new int[]{
            0x0C,
            0x0D,
            0x0E,
            0x1E
    };

    /**
     * Registers whose second parameter has the single value 1.
     */
    private final int[] registerReqPrecType = new int[]{
            0x0D,
            0x0E
    };

    /**
     * Registers whose first parameter runs through 1 and 2.
     */
    private final int[] registerReqCounterType = new int[]{
            0x21,
            0x22,
            0x23
    };


    /**
     * Each of these helpers is a linear search of its array, so membership is exact for the int
     * register number.
     */
    private boolean registerReqFirstParam(int reg){
        for (int i = 0; i< registerReqFirstParam.length; i++){
            if(registerReqFirstParam[i] == reg)
                return true;
        }
        return false;
    }

    private boolean registerReqSecondParam(int reg){
        for (int i = 0; i< registerReqSecondParam.length; i++){
            if(registerReqSecondParam[i] == reg)
                return true;
        }
        return false;
    }

    private boolean registerReqInvoiceType(int reg){
        for (int i = 0; i< registerReqInvoiceType.length; i++){
            if(registerReqInvoiceType[i] == reg)
                return true;
        }
        return false;
    }

    private boolean registerReqTotalType(int reg){
        for (int i = 0; i< registerReqTotalType.length; i++){
            if(registerReqTotalType[i] == reg)
                return true;
        }
        return false;
    }

    private boolean registerReqPrecType(int reg){
        for (int i = 0; i< registerReqPrecType.length; i++){
            if(registerReqPrecType[i] == reg)
                return true;
        }
        return false;
    }

    private boolean registerReqCounterType(int reg){
        for (int i = 0; i< registerReqCounterType.length; i++){
            if(registerReqCounterType[i] == reg)
                return true;
        }
        return false;
    }

    /**
     * Builds one read request for every register and parameter combination, sends them one at a
     * time, and returns an XML document of the values. The document has a Register element with
     * Number, Param_1, Param_2 and Value under ZReport/Registers. The first failed or non-register
     * reply aborts the whole report.
     */
    @Override
    public GetRegistersResponse getRegisters() throws PrinterException {
        try {
            Short code = Short.parseShort(mAccessPassword);
            if (code == null) {
                throw new PrinterException(PrinterException.Code.PASSWORD_PARSE);
            }
            DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            Document doc = builder.newDocument();
            Element mainRootElement = doc.createElement("ZReport");
            doc.appendChild(mainRootElement);

            Node registersRoot = doc.createElement("Registers");
            mainRootElement.appendChild(registersRoot);
            ArrayList<ReadRegisterMessage> queue = new ArrayList<>();
            // param1toSend and param2toSend count the values still to be read for the current
            // register. iParam1 and iParam2 are the values for the request being built.
            int iReg = 0x0001;int iParam1 = 0; int iParam2 = 0;
            int param1toSend = 0, param2toSend = 0;

            // Covers registers 1 to 38 (0x26). Registers not named in any array are read once with
            // both parameters 0.
            for(; iReg <= 0x00026; iReg++) {
                // 13, 14, 33, 36 and 37 are not read at all, even where an array lists them.
                if(iReg == 13 || iReg == 14 || iReg == 33 || iReg == 36 || iReg == 37 )
                    continue;
                iParam1 = 0; iParam2 = 0;
                // The counts are loaded only when they are 0, that is on the first pass over a
                // register. Later passes over the same register keep counting down.
                if (registerReqFirstParam(iReg) && param1toSend == 0) {
                    if (registerReqInvoiceType(iReg)) {
                        param1toSend = 4;
                    } else if(registerReqTotalType(iReg)) {
                        param1toSend = 2;
                    } else if (iReg == 0x20){
                        param1toSend = 16;
                    } else if(registerReqCounterType(iReg)){
                        param1toSend = 2;
                    } else if(iReg == 0x26){
                        param1toSend = 3;
                    }
                }
                if (registerReqSecondParam(iReg) && param2toSend == 0) {
                    if(iReg == 0x03){
                        param2toSend = 10;
                    }else if(registerReqPrecType(iReg)){
                        param2toSend = 1;
                    }else if(iReg == 0x1F){
                        param2toSend = 5;
                    }else if(iReg == 0x22){
                        param2toSend = 2;
                    }
                }

                // The second parameter runs innermost. For register 3 it goes 11 - 10 = 1 up to
                // 10, and 0x1F goes 1 to 5.
                if(param2toSend != 0){
                    if(iReg == 0x03){
                        iParam2 = 11 - param2toSend;
                    }else if(registerReqPrecType(iReg)){
                        iParam2 = 1;
                    }else if(iReg == 0x1F){
                        iParam2 = 6 - param2toSend;
                    }else if(iReg == 0x22){
                        iParam2 = 2 - param2toSend;
                    }
                    param2toSend--;
                }
                if(param1toSend != 0){
                    if (registerReqInvoiceType(iReg)) {
                        // The value 3 is skipped: counts 4, 3, 2, 1 give 1, 2, then 3 bumped to 4,
                        // then 5. Register 3 therefore yields 4 x 10 = 40 requests.
                        iParam1 = 5 - param1toSend;
                        if(iParam1 > 2)
                            iParam1++;
                    } else if(registerReqTotalType(iReg)) {
                        iParam1 = 2 - param1toSend;
                    } else if (iReg == 0x20){
                        iParam1 = 17 - param1toSend;
                    } else if(registerReqCounterType(iReg)){
                        iParam1 = 3 - param1toSend;
                    } else if(iReg == 0x26){
                        iParam1 = 3 - param1toSend;
                    }
                    // The first parameter moves on only after the second one has run through all
                    // its values, and the second count reloads on the next pass.
                    if(param2toSend == 0)
                        param1toSend--;
                }
                queue.add(new ReadRegisterMessage(code, (byte) iReg, (byte)iParam1, (byte)iParam2));
                // stay on the same register while parameter combinations remain
                if(param1toSend != 0 || param2toSend != 0){
                    --iReg;
                }
            }
            // Requests go out in queue order, one exchange each, so a full report can take many
            // round trips.
            for (ReadRegisterMessage message: queue){
                ReadRegisterResponse response = null;
                PrinterResponse pResponse = sendMessage(message);
                // Error, noResponse and connection-lost replies are not ReadRegisterResponse, so
                // they end the loop with a null result.
                if (pResponse instanceof ReadRegisterResponse)
                    response = (ReadRegisterResponse) pResponse;
                else
                    response = null;
                if(response == null || response.isError())
                    return response == null ? null : new GetRegistersResponse(response);
                Element register = doc.createElement("Register");
                register.setAttribute("Number",String.valueOf(message.getRegister()));
                register.setAttribute("Param_1",String.valueOf(message.getParam1()));
                register.setAttribute("Param_2",String.valueOf(message.getParam2()));

                register.setAttribute("Value", response.getBCDValue());
                registersRoot.appendChild(register);
            }

            // The DOM is serialized with a default Transformer into a string carried by the
            // response.
            DOMSource domSource = new DOMSource(doc);
            StringWriter writer = new StringWriter();
            StreamResult result = new StreamResult(writer);
            TransformerFactory tf = TransformerFactory.newInstance();
            Transformer transformer = tf.newTransformer();
            transformer.transform(domSource, result);
            return new GetRegistersResponse(writer.toString());
        } catch (NumberFormatException e) {
            throw new PrinterException(PrinterException.Code.PASSWORD_PARSE);
        } catch (Exception e) {
            e.printStackTrace();
            throw new PrinterException(PrinterException.Code.UNKNOWN);
        }
    }

    /**
     * Reads register 0x0A with both parameters 0 and returns its BCD value parsed as a long. A
     * reply of another type or an error reply is turned into an error response with that reply's
     * code and message, and no reply at all gives null.
     */
    @Override
    public GetCurrentCashResponse getCurrentCash() throws PrinterException {
        try {
            Short code = Short.parseShort(mAccessPassword);
            if (code == null) {
                throw new PrinterException(PrinterException.Code.PASSWORD_PARSE);
            }
            PrinterResponse response = sendMessage(new ReadRegisterMessage(code,
                    (byte) 0x0A, (byte) 0, (byte) 0));
            ReadRegisterResponse readRegresp;
            if(response instanceof ReadRegisterResponse)
                readRegresp = (ReadRegisterResponse) response;
            else
                readRegresp = null;

            if (readRegresp == null)
                return response == null ? null
                        : new GetCurrentCashResponse(response.getErrorCode(), response.getErrorMessage());
            if (readRegresp.isError())
                return new GetCurrentCashResponse(response.getErrorCode(),
                        response.getErrorMessage());

            return new GetCurrentCashResponse(Long.parseLong(readRegresp.getBCDValue()));
        } catch (NumberFormatException e) {
            throw new PrinterException(PrinterException.Code.PASSWORD_PARSE);
        } catch (UnsupportedEncodingException e) {
            throw new PrinterException(PrinterException.Code.UNSUPPORTED_ENCODING);
        } catch (Exception e) {
            e.printStackTrace();
            throw new PrinterException(PrinterException.Code.UNKNOWN);
        }
    }
}
