/*
 * Checks the card reader handlers: ReaderHandlerFactory picks a handler from the stored reader
 * type, and the EMVSwipe and WisePad handlers turn device events into calls on a
 * RecordingListener. Each test drives the device through the static EmvSwipeController.device() or
 * WisePadController.device(). It then waits on the listener for text records like
 * "connection:true" in the order the handler makes them. The helpers connect a handler and wait
 * for connection, battery and the wait for a card before returning. They hand the handler back
 * through a one-element array because they return the listener.
 */
package ru.valvovo.hardware.reader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.bbpos.emvswipe.EmvSwipeController;
import com.bbpos.wisepad.WisePadController;
import com.bbpos.wisepad.WisePadController.CurrencyCharacter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Locale;

import ru.valvovo.hardware.BluetoothRig;
import ru.valvovo.hardware.reader.ReaderHandlerFactory.ReaderType;
import ru.valvovo.hardware.reader.bbpos.EMVSwipeHandler;
import ru.valvovo.hardware.reader.bbpos.cswiper.CSwiperReaderHandler;
import ru.valvovo.hardware.reader.wisepad.WisePadReaderHandler;

@RunWith(RobolectricTestRunner.class)
public class EmvReadersTest {
    private static final String MAC = "00:11:22:33:44:AA";
    /**
     * TLV data the device produces for the test card and amount. The handler forwards it unchanged
     * for online processing and in the final result.
     */
    private static final String TLV = "5A0842761234567890129F0206000000015050" + "5F2A020643";

    @Test
    public void theFactoryGivesTheStoredTypesHandler() {
        Context ctx = RuntimeEnvironment.getApplication();
        // With nothing stored yet, the factory reports iMagPay_SWIPE.
        assertEquals(ReaderType.iMagPay_SWIPE, ReaderHandlerFactory.getReaderType(ctx));
        ReaderHandlerFactory.setReaderType(ctx, ReaderType.BBPOS_CSWIPER);
        assertEquals(ReaderType.BBPOS_CSWIPER, ReaderHandlerFactory.getReaderType(ctx));
        assertTrue(ReaderHandlerFactory.getHandler(ctx, null) instanceof CSwiperReaderHandler);
        ReaderHandlerFactory.setReaderType(ctx, ReaderType.WisePad_BT_EMVSWIPE);
        IReaderHandler wisePad = ReaderHandlerFactory.getHandler(ctx, null, MAC);
        assertTrue(wisePad instanceof WisePadReaderHandler);
        // A WisePad handler asked for with the same MAC is the same instance.
        assertSame(wisePad, ReaderHandlerFactory.getHandler(ctx, null, MAC));
        // Without a MAC, the WisePad type gives an EMVSwipeHandler instead.
        assertTrue(ReaderHandlerFactory.getHandler(ctx, null) instanceof EMVSwipeHandler);
    }

    private static RecordingListener pluggedEmvSwipe(EMVSwipeHandler[] handler) throws Exception {
        RecordingListener listener = new RecordingListener();
        handler[0] = new EMVSwipeHandler(RuntimeEnvironment.getApplication(), listener);
        handler[0].Start();
        // Plugging in with battery level 87 must produce connection, then battery 87, then a wait
        // for a card. The helper awaits them in that order.
        EmvSwipeController.device().plugIn(87);
        assertEquals("connection:true", listener.await("connection:"));
        assertEquals("battery:87", listener.await("battery:"));
        listener.await("waitingForCard:");
        return listener;
    }

    @Test
    public void emvSwipeReportsASwipe() throws Exception {
        RecordingListener listener = pluggedEmvSwipe(new EMVSwipeHandler[1]);
        assertTrue(EmvSwipeController.device().swipe("FFFF0001", "T1DATA", "T2DATA"));
        // A swipe is reported as the first value passed to swipe (FFFF0001) followed by track 2, a
        // semicolon and track 1.
        assertEquals("swiped:FFFF0001T2DATA;T1DATA", listener.await("swiped:"));
    }

    @Test
    public void emvSwipeRunsAChipPaymentToApproval() throws Exception {
        // Under a Russian locale the amount still reaches the device as "150.50" with a dot, so
        // the formatting does not follow the default locale.
        Locale.setDefault(new Locale("ru", "RU"));
        EMVSwipeHandler[] handler = new EMVSwipeHandler[1];
        RecordingListener listener = pluggedEmvSwipe(handler);
        // The listener answers the application choice with index 1, the second of the two offered,
        // which the device records.
        listener.application = 1;
        handler[0].StartEMVTransaction(150.50, "643", 2);
        EmvSwipeController device = EmvSwipeController.device();
        assertTrue(device.insertChip("4276123456789012", "VISA CREDIT", "MIR DEBIT"));
        listener.await("emvInserted:");
        assertEquals("selectApplication:[VISA CREDIT, MIR DEBIT]", listener.await("selectApplication:"));
        assertEquals("processOnline:" + TLV, listener.await("processOnline:"));
        // The final result joins the approval, the TLV data and the online reply the listener
        // returned.
        assertEquals("emvFinished:APPROVED:" + TLV + "8A023030", listener.await("emvFinished:"));
        assertEquals("150.50", device.amount);
        assertEquals(1, device.application);
        assertEquals("8A023030", device.onlineResult);
        assertTrue(device.confirmed);
    }

    @Test
    public void emvSwipeReportsADeclinedCard() throws Exception {
        EMVSwipeHandler[] handler = new EMVSwipeHandler[1];
        RecordingListener listener = pluggedEmvSwipe(handler);
        // With this online reply the transaction ends DECLINED instead of APPROVED.
        listener.onlineReply = "8A023531";
        handler[0].StartEMVTransaction(10, "643", 2);
        assertTrue(EmvSwipeController.device().insertChip("4276123456789012"));
        assertTrue(listener.await("emvFinished:").startsWith("emvFinished:DECLINED:"));
    }

    @Test
    public void emvSwipeMapsEachTransactionResult() {
        RecordingListener listener = new RecordingListener();
        EMVSwipeHandler handler = new EMVSwipeHandler(RuntimeEnvironment.getApplication(), listener);
        for (EmvSwipeController.TransactionResult result : EmvSwipeController.TransactionResult.values()) {
            handler.onReturnTransactionResult(result);
            // A result that arrives with no TLV data is passed on under its enum name with null
            // data.
            assertEquals("emvFinished:" + result + ":null", listener.calls.get(listener.calls.size() - 1));
        }
    }

    private static RecordingListener connectedWisePad(WisePadReaderHandler[] handler) throws Exception {
        new BluetoothRig(MAC);
        RecordingListener listener = new RecordingListener();
        handler[0] = new WisePadReaderHandler(RuntimeEnvironment.getApplication(), MAC, listener);
        // The device is switched on with battery 77 before Start, so the handler finds it when
        // connecting.
        WisePadController.switchOn(MAC, 77);
        handler[0].Start();
        assertEquals("connection:true", listener.await("connection:"));
        assertEquals("battery:77", listener.await("battery:"));
        listener.await("waitingForCard:");
        return listener;
    }

    @Test
    public void wisePadConnectsReportsASwipeAndStopDisconnects() throws Exception {
        WisePadReaderHandler[] handler = new WisePadReaderHandler[1];
        RecordingListener listener = connectedWisePad(handler);
        assertTrue(WisePadController.device().swipe("FFFF0002", "T1", "T2"));
        assertEquals("swiped:FFFF0002T2;T1", listener.await("swiped:"));
        handler[0].Stop();
        // Stop leaves the handler disconnected.
        assertFalse(handler[0].isConnected());
    }

    @Test
    public void wisePadRunsAChipPaymentAndTakesAPin() throws Exception {
        WisePadReaderHandler[] handler = new WisePadReaderHandler[1];
        RecordingListener listener = connectedWisePad(handler);
        // The leading space of " RUB" is not sent; the device gets the letters R, U, B.
        handler[0].setCurrencyName(" RUB");
        handler[0].StartEMVTransaction(150.5, "643", 2);
        WisePadController device = WisePadController.device();
        assertTrue(device.insertChip("4276123456789012"));
        listener.await("emvInserted:");
        assertEquals("processOnline:" + TLV, listener.await("processOnline:"));
        assertEquals("emvFinished:APPROVED:" + TLV + "8A023030", listener.await("emvFinished:"));
        assertArrayEquals(new CurrencyCharacter[]{CurrencyCharacter.R, CurrencyCharacter.U, CurrencyCharacter.B}, device.currencySigns);

        handler[0].requestPin();
        // The pause lets the PIN request reach the device before a PIN is entered.
        Thread.sleep(100);
        assertTrue(device.enterPin("FFFF0003", "0123456789ABCDEF"));
        // An entered PIN is reported as the first value passed to enterPin followed by the PIN
        // block. A null block is reported as a cancel key press.
        assertEquals("pin:FFFF00030123456789ABCDEF", listener.await("pin:"));
        handler[0].requestPin();
        Thread.sleep(100);
        assertTrue(device.enterPin("FFFF0004", null));
        assertEquals("pinPad:KEY_CANCEL", listener.await("pinPad:"));
        handler[0].requestPin();
        Thread.sleep(100);
        handler[0].cancelRequestPin();
        // After cancelRequestPin the device no longer accepts a PIN.
        assertFalse(device.enterPin("FFFF0005", "0123456789ABCDEF"));
    }

    @Test
    public void wisePadSendsShortAndCyrillicCurrencyNames() throws Exception {
        WisePadReaderHandler[] handler = new WisePadReaderHandler[1];
        RecordingListener listener = connectedWisePad(handler);
        WisePadController device = WisePadController.device();
        // Two letters are sent as given, without the leading space.
        handler[0].setCurrencyName(" RU");
        handler[0].StartEMVTransaction(1, "643", 2);
        device.insertChip("4276123456789012");
        listener.await("emvFinished:");
        assertArrayEquals(new CurrencyCharacter[]{CurrencyCharacter.R, CurrencyCharacter.U}, device.currencySigns);

        // A Cyrillic name is not sent at all, so currencySigns stays null. The amount 2 is
        // formatted as "2.00".
        handler[0].setCurrencyName("РУБ");
        handler[0].StartEMVTransaction(2, "643", 2);
        handler[0].requestInsertCard();
        listener.await("waitingForCard:");
        device.insertChip("4276123456789012");
        assertTrue(listener.await("emvFinished:").startsWith("emvFinished:APPROVED:"));
        assertNull(device.currencySigns);
        assertEquals("2.00", device.amount);
    }

    @Test
    public void wisePadRetriesACardRequestWhileTheReaderIsBusy() throws Exception {
        WisePadReaderHandler[] handler = new WisePadReaderHandler[1];
        RecordingListener listener = connectedWisePad(handler);
        // The device reports busy twice. The handler keeps retrying the card request until busy
        // reaches 0, and no error reaches the listener.
        WisePadController.device().busy = 2;
        handler[0].requestInsertCard();
        listener.await("waitingForCard:");
        assertEquals(0, WisePadController.device().busy);
        assertFalse(listener.calls.contains("error:"));
    }
}
