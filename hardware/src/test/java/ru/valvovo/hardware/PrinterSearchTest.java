package ru.valvovo.hardware;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import ru.valvovo.hardware.printer.IPrinterAdapter;
import ru.valvovo.hardware.services.printer.IPrinterService;
import ru.valvovo.hardware.services.printer.PrinterService;

@RunWith(RobolectricTestRunner.class)
public class PrinterSearchTest {

    @Test
    public void enableFindsTheDevicesThatDiscoveryReports() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        new BluetoothRig("00:00:00:00:00:01");
        PrinterService service = Robolectric.buildService(PrinterService.class).create().get();
        IPrinterService printer = IPrinterService.Stub.asInterface(service.onBind(new Intent(ctx, PrinterService.class)));
        printer.setPrinter("ATOL-FPRINT-11PTK");
        String[][] found = new String[2][];
        printer.setPrinterSearchListener(new IPrinterAdapter.PrinterSearchListener() {
            @Override
            public void onSearchFinished(String[] names, String[] macs) {
                found[0] = names;
                found[1] = macs;
            }

            @Override
            public void readFromParcel(Parcel source) { }

            @Override
            public int describeContents() {
                return 0;
            }

            @Override
            public void writeToParcel(Parcel dest, int flags) { }
        });

        ExecutorService app = Executors.newSingleThreadExecutor();
        Future<Boolean> enabled = app.submit((Callable<Boolean>) printer::enable);
        Thread.sleep(300);
        BluetoothDevice named = ShadowBluetoothDevice.newInstance("AA:BB:CC:DD:EE:01");
        shadowOf(named).setName("ATOL 11F");
        BluetoothDevice unnamed = ShadowBluetoothDevice.newInstance("AA:BB:CC:DD:EE:02");
        for (BluetoothDevice device : new BluetoothDevice[]{named, unnamed, named})
            ctx.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        ctx.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(enabled.get(5, TimeUnit.SECONDS));

        printer.onEnabled();
        assertArrayEquals(new String[]{"ATOL 11F", "AA:BB:CC:DD:EE:02"}, found[0]);
        assertArrayEquals(new String[]{"AA:BB:CC:DD:EE:01", "AA:BB:CC:DD:EE:02"}, found[1]);
    }
}
