/*
 * Runs the WisePad 2 and QPOS reader handlers against device controllers the tests switch on and
 * drive, checking the callback order for connection, battery, swipe, PIN and chip payment.
 * startedWisePad2 brings a WisePad 2 handler to its first card wait over Bluetooth or USB and
 * hands the handler back through a one-element array. The QPOS tests compare the Mini handler,
 * which refuses taps and takes a PIN, with the plain handler, which allows taps and takes no PIN.
 */
package ru.valvovo.hardware.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bbpos.bbdevice.BBDeviceController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import qpos.QPOSReader;
import ru.valvovo.hardware.BluetoothRig;
import ru.valvovo.hardware.reader.bbpos.WisePad2ReaderHandler;
import ru.valvovo.hardware.reader.qpos.QPOSHandler;
import ru.valvovo.hardware.reader.qpos.QPOSMiniHandler;

@RunWith(RobolectricTestRunner.class)
public class WisePad2AndQposReadersTest {
    private static final String MAC = "00:11:22:33:44:BB";
    /**
     * The card data the chip is expected to report for the PAN, amount and currency used here;
     * emvFinished carries it followed by the listener's online reply.
     */
    private static final String TLV = "5A0842761234567890129F0206000000002000" + "5F2A020643";

    /**
     * The array is an out parameter, so the helper can return both the listener and the handler it
     * started.
     */
    private static RecordingListener startedWisePad2(boolean usb, WisePad2ReaderHandler[] handler) throws Exception {
        new BluetoothRig(MAC);
        RecordingListener listener = new RecordingListener();
        // The reader is switched on with 64 percent before the handler is created, so the
        // handler's device-info query reports battery:64 after connecting.
        BBDeviceController.switchOn(MAC, 64);
        handler[0] = new WisePad2ReaderHandler(RuntimeEnvironment.getApplication(), MAC, listener, usb);
        handler[0].Start();
        assertEquals("connection:true", listener.await("connection:"));
        assertEquals("battery:64", listener.await("battery:"));
        listener.await("waitingForCard:");
        return listener;
    }

    @Test
    public void wisePad2OverBluetoothTakesASwipeAndAPin() throws Exception {
        WisePad2ReaderHandler[] handler = new WisePad2ReaderHandler[1];
        RecordingListener listener = startedWisePad2(false, handler);
        BBDeviceController device = BBDeviceController.device();
        // connectBT stores "bluetooth" in link and connectUsb stores "usb", so this shows which
        // connect call the handler made for usb = false.
        assertEquals("bluetooth", device.link);
        assertTrue(device.swipe("FFFF0005", "ENC1"));
        assertEquals("swiped:FFFF0005ENC1", listener.await("swiped:"));
        handler[0].requestPin();
        assertTrue(device.enterPin("FFFF0006", "FEDCBA9876543210"));
        assertEquals("pin:FFFF0006FEDCBA9876543210", listener.await("pin:"));
    }

    @Test
    public void wisePad2OverUsbRunsAChipPaymentReportingTheInsertOnce() throws Exception {
        WisePad2ReaderHandler[] handler = new WisePad2ReaderHandler[1];
        RecordingListener listener = startedWisePad2(true, handler);
        BBDeviceController device = BBDeviceController.device();
        assertEquals("usb", device.link);
        // The test expects the amount 20 to reach the reader as "20.00".
        handler[0].StartEMVTransaction(20, "643", 2);
        handler[0].requestInsertCard();
        listener.await("waitingForCard:");
        // In SWIPE_OR_INSERT_OR_TAP mode the device reports no inserted-chip result; it shows
        // PROCESSING and asks for the amount. The single emvInserted must therefore come from the
        // handler reacting to PROCESSING.
        assertTrue(device.insertChip("4276123456789012"));
        assertEquals("emvFinished:APPROVED:" + TLV + "8A023030", listener.await("emvFinished:"));
        assertEquals(1, listener.calls.stream().filter(c -> c.equals("emvInserted:")).count());
        // The processOnline entry is read from calls because the emvFinished await already drained
        // it from the queue.
        assertEquals("processOnline:" + TLV, listener.calls.stream().filter(c -> c.startsWith("processOnline:")).findFirst().get());
        assertEquals("20.00", device.amount);
    }

    @Test
    public void capabilityFlagsChooseTheCardModesAndAResultEndsTheWait() throws Exception {
        WisePad2ReaderHandler[] handler = new WisePad2ReaderHandler[1];
        RecordingListener listener = startedWisePad2(false, handler);
        BBDeviceController device = BBDeviceController.device();
        // With EMV accepted, the handler waits in SWIPE_OR_INSERT_OR_TAP mode. setAcceptEMV(false)
        // followed by requestInsertCard narrows the wait to SWIPE, and in that mode the device
        // refuses a chip.
        assertEquals(BBDeviceController.CheckCardMode.SWIPE_OR_INSERT_OR_TAP, device.waitingMode());
        handler[0].setAcceptEMV(false);
        handler[0].requestInsertCard();
        listener.await("waitingForCard:");
        assertEquals(BBDeviceController.CheckCardMode.SWIPE, device.waitingMode());
        assertFalse(device.insertChip("4276123456789012"));
        device.swipe("FFFF0007", "ENC2");
        listener.await("swiped:");
        // PROCESSING shown after the swipe result, with EMV off and then on, must not be taken as
        // a chip insert, because the swipe result has already ended the card wait.
        handler[0].onRequestDisplayText(BBDeviceController.DisplayText.PROCESSING);
        handler[0].setAcceptEMV(true);
        handler[0].onRequestDisplayText(BBDeviceController.DisplayText.PROCESSING);
        assertFalse(listener.calls.contains("emvInserted:"));
    }

    @Test
    public void qposMiniConnectsSwipesPaysByChipAndTakesAPin() throws Exception {
        RecordingListener listener = new RecordingListener();
        // Switching on with 55 percent is why battery:55 follows the connection.
        QPOSReader.switchOn(MAC, 55);
        QPOSHandler handler = new QPOSMiniHandler(RuntimeEnvironment.getApplication(), MAC, listener);
        handler.Start();
        assertEquals("connection:true", listener.await("connection:"));
        assertEquals("battery:55", listener.await("battery:"));
        listener.await("waitingForCard:");
        QPOSReader device = QPOSReader.device();
        assertFalse(device.tapAllowed);
        assertTrue(device.swipe("FFFF0008", "ENC3"));
        assertEquals("swiped:FFFF0008ENC3", listener.await("swiped:"));

        // onSelectApplication will return 1. The two applications on the chip trigger the
        // selection, and device.application then shows that the handler passed this index on.
        listener.application = 1;
        handler.StartEMVTransaction(20, "643", 2);
        handler.requestInsertCard();
        listener.await("waitingForCard:");
        assertTrue(device.insertChip("4276123456789012", "VISA", "MIR"));
        listener.await("emvInserted:");
        assertEquals("selectApplication:[VISA, MIR]", listener.await("selectApplication:"));
        assertEquals("emvFinished:APPROVED:" + TLV + "8A023030", listener.await("emvFinished:"));
        assertEquals(1, device.application);

        handler.requestPin();
        assertTrue(device.enterPin("FFFF0009", "0011223344556677"));
        assertEquals("pin:FFFF00090011223344556677", listener.await("pin:"));
        // Stop disconnects the reader, which comes back to the listener as connection:false.
        handler.Stop();
        assertEquals("connection:false", listener.await("connection:"));
    }

    @Test
    public void qposWithoutAPinPadTakesNoPinButTaps() throws Exception {
        RecordingListener listener = new RecordingListener();
        QPOSReader.switchOn(MAC, 55);
        QPOSHandler handler = new QPOSHandler(RuntimeEnvironment.getApplication(), MAC, listener);
        handler.Start();
        listener.await("waitingForCard:");
        // The plain QPOS handler lets the reader accept taps, unlike the Mini handler, and its
        // requestPin leaves the pad unarmed, so enterPin is refused.
        assertTrue(QPOSReader.device().tapAllowed);
        handler.requestPin();
        assertFalse(QPOSReader.device().enterPin("FFFF0010", "0011223344556677"));
    }
}
