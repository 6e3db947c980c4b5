/*
 * Runs Bluetooth device discovery through the default adapter as a single shared instance and
 * reports results to one listener. The constructor registers an inner receiver for device-found
 * and discovery-finished broadcasts. StartSearch resets the device list and starts discovery. The
 * receiver adds each new device and notifies the listener, then passes the whole list when
 * discovery ends. Stop and unregisterReceiver remove the receiver, registerReceiver restores it,
 * and onDestroy clears the instance so the next getInstance builds a new one.
 */
package ru.valvovo.hardware;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import java.util.ArrayList;

public class BluetoothManager
{
	/**
	 * Created by the first getInstance call and set back to null by onDestroy.
	 */
	private static BluetoothManager Instance = null;

    // Member fields
    private BluetoothAdapter mBluetoothAdapter;
    private PosBroadcastReceiver posReceiver;
    /**
     * Devices found in the current search, with no duplicates. StartSearch replaces the whole
     * list, so a list returned earlier keeps its old contents.
     */
    private ArrayList<BluetoothDevice> mDevices = new ArrayList<BluetoothDevice>();
    private Context mContext;
    private DeviceFoundListener mDeviceFoundListener;

    public interface DeviceFoundListener
	{
		public void onDeviceFound(BluetoothDevice device);
		public void onSearchFinished(final ArrayList<BluetoothDevice> devices);
    }


    private BluetoothManager(Context context)
	{

        // Получаем адаптер Bluetooth
        mBluetoothAdapter=BluetoothAdapter.getDefaultAdapter();
        mContext=context;

        // Регистрируем приемник PosBroadcastReceiver
        posReceiver= new PosBroadcastReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        mContext.registerReceiver(posReceiver, filter);

	}

    /**
     * Only the context from the first call is kept; later contexts are ignored until onDestroy
     * resets Instance. The null check is not synchronized.
     */
    public static BluetoothManager getInstance(Context ctx)
	{
        if(Instance == null)
        	Instance = new BluetoothManager(ctx);

        return Instance;
    }


    /**
     * When enable() returns false, the system enable-Bluetooth screen is started instead. NEW_TASK
     * is needed because the stored context may not be an activity.
     */
    public void Start(){
        // Включаем bluetooth, если он не включен
        if(!mBluetoothAdapter.enable())
        {
            // Intent для включения Bluetooth
            Intent enableBlIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            enableBlIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Start
            mContext.startActivity(enableBlIntent);
        }
    }

    public void StartSearch()
	{
		// A new list keeps the previous search's devices out of this one.
		mDevices = new ArrayList<BluetoothDevice>();
        mBluetoothAdapter.startDiscovery();
    }

    public void StopSearch()
    {
    	mBluetoothAdapter.cancelDiscovery();
    }

    public void cancelDiscovery()
	{
		mBluetoothAdapter.cancelDiscovery();
    }

    public void Stop()
	{
        StopSearch();
		// The null check stops a second unregister, which Android rejects with an
		// IllegalArgumentException.
		if(posReceiver!=null)
		{
			mContext.unregisterReceiver(posReceiver);
			posReceiver=null;
		}
    }

    /**
     * Registers the receiver again after Stop or unregisterReceiver; does nothing while one is
     * already registered.
     */
    public void registerReceiver()
	{
		if(posReceiver==null)
		{
			posReceiver= new PosBroadcastReceiver();
			IntentFilter filter = new IntentFilter();
			filter.addAction(BluetoothDevice.ACTION_FOUND);
			filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
			mContext.registerReceiver(posReceiver, filter);
		}
    }

    public void unregisterReceiver()
	{
    	if(posReceiver!=null)
    		mContext.unregisterReceiver(posReceiver);
    	posReceiver=null;
    }

    public void onDestroy()
    {
		mBluetoothAdapter.cancelDiscovery();
		if(posReceiver!=null)
		{
			mContext.unregisterReceiver(posReceiver);
			posReceiver=null;
		}
		Stop();
		mDevices=null;
		mDeviceFoundListener=null;
		Instance = null;
    }


    /**
     * Returns the live list, which keeps growing while discovery runs; it is null after onDestroy.
     */
    public ArrayList<BluetoothDevice> getAdaptersList()
    {
    	return mDevices;
    }



    public void setDeviceFoundListener(DeviceFoundListener listener)
    {
    	mDeviceFoundListener=listener;
    }


    // Broadcast Receiver получения bluetooth-устройств
    private class PosBroadcastReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
		{
			try
			{
				// Получаем тип action
				final String action = intent.getAction();
				// Если был найден девайс
				if(BluetoothDevice.ACTION_FOUND.equals(action))
				{
					// Получаем данные переданные в intent, он содержит много данных
					BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
					// Игнорируем bluetooth адаптер с одинаковыми MAC адресами

					if(!mDevices.contains(device))
					{
						// A device is added only if it is not in the list yet. BluetoothDevice
						// equality goes by address, so a device reported twice notifies the
						// listener once.
						mDevices.add(device);
						if(mDeviceFoundListener!=null)
							mDeviceFoundListener.onDeviceFound(device);
					}

					Log.i("DEVICE FOUND",String.format("CLASS: %s \n| NAME: %s \n| MAC: %s",String.valueOf(device.getBluetoothClass()),device.getName(),device.getAddress()));

				}
				// Each intent carries one action, so at most one of the two branches runs.
				if (intent.getAction().equals(BluetoothAdapter.ACTION_DISCOVERY_FINISHED))
				{
					Log.i("SEARCHING FINISHED","ok");
					if(mDeviceFoundListener!=null)
						mDeviceFoundListener.onSearchFinished(mDevices);
				}
			}catch(Exception e)
			{
				// Any failure while handling a broadcast stops discovery and unregisters this
				// receiver. No further results arrive until registerReceiver is called.
				StopSearch();
				if(posReceiver!=null)
				{
					mContext.unregisterReceiver(posReceiver);
					posReceiver=null;
				}
				e.printStackTrace();
			}
        }
    }
}
