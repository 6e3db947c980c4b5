/*
 * Drives the iMagPay, SS515, CSwiper and Datecs reader handlers under Robolectric against device
 * classes the tests control, checking the listener callbacks each handler produces. Each test
 * builds a RecordingListener, starts the handler, has the device present a card and awaits the
 * expected callback strings. Because await consumes entries in order, the awaits within a test
 * follow the order in which the handler reports events. Checks that something did not happen read
 * the full calls list instead. The Datecs reader runs over a BluetoothRig stream pair to a
 * DatecsCardReader.
 */
package ru.valvovo.hardware.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;

import com.bbpos.cswiper.CSwiperController;
import com.imagpay.SwipeHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import ru.valvovo.hardware.BluetoothRig;
import ru.valvovo.hardware.reader.bbpos.cswiper.CSwiperReaderHandler;
import ru.valvovo.hardware.reader.datecs.DatecsReader;
import ru.valvovo.hardware.reader.ss515sreader.SReaderApi;
import standin.DatecsCardReader;

@RunWith(RobolectricTestRunner.class)
public class SwipeReadersTest {

    @Test
    public void iMagPayConnectsInitialisesAndReportsASwipeInHex() throws Exception {
        RecordingListener listener = new RecordingListener();
        new iMagPayReaderHandler(RuntimeEnvironment.getApplication(), listener);
        SwipeHandler.plugIn();
        // startInit has to be awaited before stopInit, or the await for startInit would already
        // have skipped past it.
        listener.await("startInit:");
        assertEquals("stopInit:true", listener.await("stopInit:"));
        assertEquals("connection:true", listener.await("connection:"));
        listener.await("waitingForCard:");
        // Sixty bytes of i*7 give a recognisable pattern that passes 127; for i = 20 the value is
        // 140, stored as byte -116, which the hex loop prints as 8C.
        byte[] tracks = new byte[60];
        for (int i = 0; i < tracks.length; i++)
            tracks[i] = (byte) (i * 7);
        assertTrue(SwipeHandler.swipe(tracks));
        StringBuilder hex = new StringBuilder();
        for (byte b : tracks)
            hex.append(String.format("%02X", b & 0xFF));
        assertEquals("swiped:" + hex, listener.await("swiped:"));
    }

    @Test
    public void iMagPayCreatedWithoutAListenerStartsForTheOneSetLater() throws Exception {
        SwipeHandler.plugIn();
        // The device is plugged in before the handler exists and the handler has no listener;
        // after a one-second pause, SetListener and Start must still bring stopInit:true to the
        // listener set later.
        iMagPayReaderHandler handler = new iMagPayReaderHandler(RuntimeEnvironment.getApplication(), null);
        Thread.sleep(1000);
        RecordingListener listener = new RecordingListener();
        handler.SetListener(listener);
        handler.Start();
        assertEquals("stopInit:true", listener.await("stopInit:"));
    }

    @Test
    public void iMagPayDropsAShortRead() throws Exception {
        RecordingListener listener = new RecordingListener();
        iMagPayReaderHandler handler = new iMagPayReaderHandler(RuntimeEnvironment.getApplication(), listener);
        SwipeHandler.plugIn();
        listener.await("stopInit:");
        // A three-byte read is given. The waitingForCard that follows requestInsertCard marks that
        // the handler has moved on, after which calls must hold no swiped entry.
        assertTrue(SwipeHandler.swipe(new byte[]{1, 2, 3}));
        handler.requestInsertCard();
        listener.await("waitingForCard:");
        assertFalse(listener.calls.stream().anyMatch(c -> c.startsWith("swiped:")));
    }

    @Test
    public void ss515ReportsASwipeAndKeepsListeningAfterATimeout() throws Exception {
        RecordingListener listener = new RecordingListener();
        SS515ReaderHandler handler = new SS515ReaderHandler(RuntimeEnvironment.getApplication());
        handler.SetListener(listener);
        SReaderApi reader = SReaderApi.getSreaderInstance();
        reader.plugIn();
        handler.Start();
        // One read times out before the swipe, so the swipe only arrives if the handler starts
        // reading again after the timeout.
        reader.expireRead();
        reader.swipe(";4000001234567899=25121010000000000000?");
        assertEquals("swiped:;4000001234567899=25121010000000000000?", listener.await("swiped:"));
        handler.Stop();
    }

    @Test
    public void ss515ListensAfterTheFrequencyFallback() throws Exception {
        RecordingListener listener = new RecordingListener();
        SS515ReaderHandler handler = new SS515ReaderHandler(RuntimeEnvironment.getApplication());
        handler.SetListener(listener);
        SReaderApi reader = SReaderApi.getSreaderInstance();
        reader.plugIn();
        // Here the reader answers only after the handler changes frequency, so the swipe arrives
        // only through that fallback.
        reader.answerOnlyAtTheChangedFrequency();
        handler.Start();
        reader.swipe(";4000001234567899=25121010000000000000?");
        assertEquals("swiped:;4000001234567899=25121010000000000000?", listener.await("swiped:"));
        handler.Stop();
    }

    @Test
    public void ss515StopsReadingOnStop() throws Exception {
        RecordingListener listener = new RecordingListener();
        SS515ReaderHandler handler = new SS515ReaderHandler(RuntimeEnvironment.getApplication());
        handler.SetListener(listener);
        SReaderApi reader = SReaderApi.getSreaderInstance();
        reader.plugIn();
        handler.Start();
        reader.swipe(";4000001234567899=25121010000000000000?");
        listener.await("swiped:");
        handler.Stop();
        // A different PAN is swiped after Stop. After the pause, calls must still hold exactly one
        // swiped entry.
        reader.swipe(";5500001234567899=25121010000000000000?");
        Thread.sleep(1000);
        assertEquals(1, listener.calls.stream().filter(c -> c.startsWith("swiped:")).count());
        handler.Start();
        // The earlier swiped entry was consumed by the first await and no further swipe is made,
        // so this one can only come from the swipe given while stopped, delivered once Start
        // resumes reading.
        listener.await("swiped:");
        handler.Stop();
    }

    @Test
    public void cswiperReportsPlugBatterySwipeAndPin() throws Exception {
        RecordingListener listener = new RecordingListener();
        CSwiperReaderHandler handler = new CSwiperReaderHandler(RuntimeEnvironment.getApplication(), listener);
        handler.Start();
        CSwiperController device = CSwiperController.device();
        device.plugIn("2.7");
        assertEquals("connection:true", listener.await("connection:"));
        assertEquals("battery:90", listener.await("battery:"));
        listener.await("waitingForCard:");
        assertTrue(device.swipe("FFFF9876543210E00001", "A1B2C3D4"));
        assertEquals("swiped:FFFF9876543210E00001A1B2C3D4", listener.await("swiped:"));
        // Robolectric's captured log must not contain the encrypted track string in any message.
        assertTrue(ShadowLog.getLogs().stream().noneMatch(log -> log.msg.contains("A1B2C3D4")));
        listener.await("waitingForCard:");
        // A swipe with null encrypted tracks must end in an error callback rather than swiped.
        assertTrue(device.swipe("FFFF9876543210E00002", null));
        listener.await("error:");

        // The pad accepts enterPin only after requestPin, so PIN entry is requested before each of
        // the two entries; a null PIN block comes back as the KEY_CANCEL pad key.
        handler.requestPin();
        assertTrue(device.enterPin("FFFF9876543210E00003", "0123456789ABCDEF"));
        assertEquals("pin:FFFF9876543210E000030123456789ABCDEF", listener.await("pin:"));
        handler.requestPin();
        assertTrue(device.enterPin("FFFF9876543210E00004", null));
        assertEquals("pinPad:KEY_CANCEL", listener.await("pinPad:"));
        device.unplug();
        assertEquals("connection:false", listener.await("connection:"));
        handler.Stop();
    }

    @Test
    public void datecsReportsASwipeFrameAndDropsAGarbledOne() throws Exception {
        String mac = "00:11:22:33:44:99";
        BluetoothRig rig = new BluetoothRig(mac);
        DatecsCardReader device = new DatecsCardReader(rig.fromHost(), rig.toHost());
        device.start();
        RecordingListener listener = new RecordingListener();
        DatecsReader reader = new DatecsReader(RuntimeEnvironment.getApplication());
        reader.SetListener(listener);
        reader.Connect(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac));
        // Connect returns before the link is up, so the test polls every 20 ms until the reader
        // reports it connected.
        while (!reader.isConnected())
            Thread.sleep(20);
        device.swipeGarbled("%B4000001234567899^CARDHOLDER/TEST^2512?");
        // The pause keeps the garbled frame apart from the clean one, so each is handled on its
        // own.
        Thread.sleep(700);
        device.swipe(";4000001234567899=2512?");
        assertEquals("swiped:;4000001234567899=2512?", listener.await("swiped:"));
        // A size of one shows the garbled frame produced no callback at all, not even an error,
        // and that no other callback, connection included, was recorded.
        assertEquals(1, listener.calls.size());
        reader.Disconnect();
        device.stop();
    }
}
