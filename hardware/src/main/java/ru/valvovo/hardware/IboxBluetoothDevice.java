package ru.valvovo.hardware;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.UUID;

public abstract class IboxBluetoothDevice
{
    protected BluetoothDevice mDevice;
    protected BluetoothManager mBluetoothManager;
    protected UUID MY_UUID; // UUID сервиса SPP
    protected Context mContext; // Контекст приложения
    
    /**
     * Read across threads, hence volatile; the plain flags below are written from ConnectThread
     * without that guarantee.
     */
    protected volatile boolean isCancelled=false;
	protected boolean searchFinished=false; // Признак, закончен ли поиск устройств
	protected boolean failedConnection=false; // Признак неудачного подключения
	protected ArrayList<BluetoothDevice> mDevices; // Массив найденных Bluetooth устройств

	// Threads
	protected DeviceThread deviceThread=null; // Поток обработки подключенного устройства
	protected ConnectThread connectThread=null; // Поток подключения Bluetooth устройства



    protected IboxBluetoothDevice(Context context)
	{
        mContext=context;
        // Устанавливаем UUID сервиса SPP (0x1101)
        MY_UUID = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");
        // Every device shares the single BluetoothManager, so Disconnect or onDestroy elsewhere
        // affects all of them.
        mBluetoothManager = BluetoothManager.getInstance(mContext);
	}



    protected abstract void manageConnectedSocket(BluetoothSocket socket);


    /**
     * Метод соединения с девайсом
     * @param posDevice девайс
     */
    public void Connect(BluetoothDevice posDevice)
    {
    	mDevice=posDevice;
    	// cancel any thread attempting to make a connection
    	if(connectThread==null)
		{
			deviceThread=null;
			// Clears deviceThread without cancelling it; any earlier DeviceThread keeps its socket
			// until cancelled elsewhere.
			connectThread = new ConnectThread(mDevice);
			connectThread.start();
		}else
		{
			// Closing the old socket makes a blocked connect() fail, so the old thread exits
			// through its IOException path; that path calls Disconnect only while it is still the
			// current attempt, so the new attempt is left alone.
			connectThread.cancel();
			connectThread=null;
			// Recursion runs at most once more, because connectThread is null on the second entry.
			Connect(posDevice);
		}
    }

    /**
     * Метод отключения от девайса
     */
    public void Disconnect()
	{
		if(deviceThread!=null)
		{
			deviceThread.cancel();
			deviceThread=null;
		}
		if(connectThread!=null)
		{
			connectThread.cancel();
			connectThread=null;
		}
		mDevice=null;
    }

    public boolean isConnected()
	{
		// Reports the ConnectThread state only; a DeviceThread write failure clears connectThread,
		// which makes this return false.
		if(connectThread==null)
			return false;
		else
			return connectThread.isConnected();
	}

    // Класс устанавливающий соединение
    public class ConnectThread extends Thread
    {
        private final BluetoothSocket mmSocket;
        public volatile boolean connected=false;

        public ConnectThread(BluetoothDevice device)
		{
            BluetoothSocket tmp = null;
            try
			{
                tmp = device.createRfcommSocketToServiceRecord(MY_UUID);
            }catch(SecurityException e)
			{
				// A SecurityException leaves mmSocket null, so run() ends immediately through
				// Disconnect, and cancel() has no socket to close.
				failedConnection=true;
				e.printStackTrace();
            }catch(Exception e)
			{
                e.printStackTrace();
            }
		    mmSocket = tmp;
        }

		@Override
		public void run()
		{
			// Discovery is cancelled before connect(), which is slow or fails while a search is
			// running.
			mBluetoothManager.cancelDiscovery();
			if(mmSocket == null)
			{
				connected=false;
				if(connectThread == this)
					Disconnect();
				return;
        	}else try
			{
				// Blocks until connected or until cancel() closes the socket.
				mmSocket.connect();
			} catch (IOException connectException)
			{
				failedConnection=true;
				connected=false;
				// Unable to connect; close the socket and get out
				connectException.printStackTrace();
				if(connectThread == this)
					Disconnect();
				return;
			}
			// Do work to manage the connection; connected only once the device thread is there
			manageConnectedSocket(mmSocket);
			connected=true;
        }

		public void cancel()
		{
			try
			{
				if(mmSocket != null)
					mmSocket.close();
			}catch(IOException e)
			{
			}
			finally
			{
				connected=false;
			}
        }

		public boolean isConnected()
		{
			return connected;
		}

    }

    public abstract class DeviceThread extends Thread
	{
		protected final BluetoothSocket mmSocket;
		protected final InputStream mmInStream;
		protected final OutputStream mmOutStream;
		protected volatile boolean connected=false;

        public DeviceThread(BluetoothSocket socket)
		{
            mmSocket = socket;
            InputStream tmpIn = null;
            OutputStream tmpOut = null;


            // Get the input and output streams, using temp objects because
            // member streams are final
            try
			{
                tmpIn = socket.getInputStream();
                tmpOut = socket.getOutputStream();
				// Set only when both streams were obtained; otherwise a stream stays null and
				// write or cancel will throw.
				connected=true;
            }catch(IOException e)
			{

			}
            mmInStream = tmpIn;
            mmOutStream = tmpOut;
        }

        public abstract void run();

        /* Send data to the remote device */
        public void write(byte[] bytes)
		{
            try
			{
                mmOutStream.write(bytes);
            } catch (IOException e)
			{
				e.printStackTrace();
				connected=false;
				// A failed write drops both thread references without closing the socket.
				connectThread=null;
				deviceThread=null;
            }
        }

        /* Shut down the connection */
        public void cancel()
		{
            try
			{
                // If closing the output stream throws, the input stream and socket are not closed.
                mmOutStream.close();
                mmInStream.close();
                mmSocket.close();
            }catch (IOException e)
			{

            }
            finally
			{
				connected=false;
			}
        }

		public boolean isConnected()
		{
			return connected;
		}
    }

	private final char[] hexArray = "0123456789ABCDEF".toCharArray();
	protected String bytesToHex(byte[] bytes, int count)
	{
		// Three characters per byte: two hex digits and a trailing space, e.g. {0x1F, 0xA0} with
		// count 2 gives "1F A0 ". count must not exceed bytes.length.
		char[] hexChars = new char[count * 3];
		for ( int j = 0; j < count; j++)
		{
			int v = bytes[j] & 0xFF;
			hexChars[j * 3] = hexArray[v >>> 4];
			hexChars[j * 3 + 1] = hexArray[v & 0x0F];
			hexChars[j * 3 + 2] = (byte)0x20;
		}
		return new String(hexChars);
	}

	protected String bytesToHex(byte b)
	{
		char[] hexChars = new char[2];
			int v = b & 0xFF;
			hexChars[0] = hexArray[v >>> 4];
			hexChars[1] = hexArray[v & 0x0F];
		return new String(hexChars);
	}
}
