/*
 * Writes data to a GATT characteristic, one send per instance at a time. For the ACK
 * characteristic the whole array goes in one write, and the call blocks on the shared lock until
 * another thread notifies it. Any other characteristic gets the data in chunks sent 50 ms apart.
 */
package com.bbpos.transport;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

final class BluetoothGattSender extends DataSender
{
	private BluetoothGatt gatt;
	private BluetoothGattCharacteristic characteristic;
	private Object lock;

	protected BluetoothGattSender(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, Object lock)
	{
		this.gatt = gatt;
		this.characteristic = characteristic;
		this.lock = lock;
	}

	@Override
	@SuppressLint("NewApi")
	protected synchronized final void send(byte[] data)
	{
		if (characteristic.getUuid().equals(GattUuids.ACK_CHARACTERISTIC))
		{
			characteristic.setValue(data);

			// The write starts inside the lock, so its completion cannot notify before the wait;
			// a rejected write is never completed and is not waited for.
			synchronized (lock)
			{
				try
				{
					if (gatt.writeCharacteristic(characteristic))
						lock.wait();
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}
			}
		}
		else
		{
			int offset = 0;

			while (offset < data.length)
			{
				// Each chunk holds at most 18 bytes, so 40 bytes go out as 18, 18 and 4.
				byte[] toSend = new byte[Math.min(20 - 2, data.length - offset)];
				System.arraycopy(data, offset, toSend, 0, toSend.length);
				characteristic.setValue(toSend);
				gatt.writeCharacteristic(characteristic);
				offset += 18;
				
				try
				{
					Thread.sleep(50);
				}
				catch (InterruptedException e)
				{
				}
			}
		}
	}
}
