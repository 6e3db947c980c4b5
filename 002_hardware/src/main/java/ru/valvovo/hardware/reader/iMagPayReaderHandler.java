package ru.valvovo.hardware.reader;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.imagpay.Settings;
import com.imagpay.SwipeEvent;
import com.imagpay.SwipeHandler;
import com.imagpay.SwipeListener;

public final class iMagPayReaderHandler implements IReaderHandler, SwipeListener {

	private static final String LOGTAG = "IMagPay";
	
	private SwipeHandler mSwipeHandler = null;
	private Context mContext = null;
	private Settings mSettings;
	
	private boolean mStarting = false;
	private volatile boolean isConnected;
	
	private StartThread startThread;
	private InitThread initThread;
	
	private ListenerHandler listenerHanler = new ListenerHandler();
	
	protected iMagPayReaderHandler(Context context) {
		this(context, null);
	}
	
	protected iMagPayReaderHandler(Context context, ReaderListener listener) {
		SetListener(listener);
		mContext = context;
	}
	
	@Override
	public void requestInsertCard() {
		
		// Posts waiting-for-card after one second; an interrupt cancels it.
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				try { Thread.sleep(1000); } catch (InterruptedException e) { return; }
				listenerHanler.sendMessage(listenerHanler.obtainMessage(ListenerHandler.WAITING_FOR_CARD));
			}
		}).start();
	}
	
	@Override
	public void requestPin() {
	}
	
	@Override
	public void onConnected(SwipeEvent event) {
		// With no handler (after Stop or pause), only the flag is set and no start is triggered.
		isConnected = true;
		if (mSwipeHandler != null)
		{
			Log.i(LOGTAG, "Reader connected");
			Start();
			// The one-second delay lets StartThread's 500 ms wait and power-on go first, so
			// waiting-for-card is reported after init begins.
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					try { Thread.sleep(1000); } catch (InterruptedException e) { return; }
					listenerHanler.sendMessage(listenerHanler.obtainMessage(ListenerHandler.WAITING_FOR_CARD));
				}
			}).start();
		}
	}
	
	public void onDestroy() {
		if (mSwipeHandler != null)
		{
			mSwipeHandler.powerOff();
			mSwipeHandler.onDestroy();
			mSwipeHandler = null;
		}
	}
	
	@Override
	public void onDisconnected(SwipeEvent event) {
		// Ignores repeated disconnect events so the listener is told only once per connection.
		if (!isConnected) return;
		
		isConnected = false;
		
		Log.i(LOGTAG, "Reader disconnected");
		
		// Stops pending start and init work so it cannot power on or report a connection after the
		// reader is gone.
		if (initThread!=null) initThread.interrupt();
		if (startThread!=null) startThread.interrupt();
		
		listenerHanler.sendMessage(listenerHanler.obtainMessage(ListenerHandler.DISCONNECTED));
		// Builds a fresh SwipeHandler so the next plug-in raises onConnected and Start can run
		// again; it is skipped after Stop has cleared the handler.
		if (mSwipeHandler != null)
        {
			mSwipeHandler.powerOff();
			mSwipeHandler.onDestroy();
			mSwipeHandler = new SwipeHandler(mContext);
			mSwipeHandler.setReadonly(true);
			mSwipeHandler.addSwipeListener(this);
			mSettings = new Settings(mSwipeHandler);
        }
	}
	
	/**
	 * Pads each standalone single character with a leading zero and drops all spaces, so "A 12 3"
	 * becomes "0A1203". Shorter results are dropped as partial reads and never reported.
	 */
	@Override
	public void onParseData(SwipeEvent event) {
		String value = event.getValue();
		// Pad every standalone single character with a leading zero, then drop all spaces
		String regularExpression = "(?<!\\S)(.)(?!\\S)\\s*";
		String replacement = "0$1 ";
		String modstring = value.replaceAll (regularExpression, replacement).replace(" ", "");
		
		if (modstring.length() > 100) {
			listenerHanler.sendMessage(listenerHanler.obtainMessage(ListenerHandler.CARD_SWIPED, modstring));
		}
	}
	
	@Override
	public void onReadData(SwipeEvent event) {
	}
	
	@Override
	public void onStarted(SwipeEvent event) {
	}
	
	@Override
	public void onStopped(SwipeEvent event) {
	}
	
	@Override
	public void Stop() {
		if (mSwipeHandler!=null)
		{
			mSwipeHandler.powerOff();
			mSwipeHandler.onDestroy();
			mSwipeHandler = null;
		}
	}
	
	@Override
	public void StartEMVTransaction(double sum, String currency, int decimalNum) {
		
	}
	
	/**
	 * Creates the handler lazily and starts init only when a reader is connected and no start is
	 * in progress; mStarting is cleared by InitThread.
	 */
	@Override
	public void Start() {
       if (mSwipeHandler==null){
			mSwipeHandler = new SwipeHandler(mContext);
			mSwipeHandler.setReadonly(true);
			mSwipeHandler.addSwipeListener(this);
			mSettings = new Settings(mSwipeHandler);
       }
      
       if (!mSwipeHandler.isConnected()) return;
      
       if (mStarting) return;
       
       mStarting = true;
       startThread = new StartThread();
       startThread.start();
	}
	
	@Override
	public void pause() {
		Stop();
	}
	
	@Override
	public void resume() {
		Start();
	}
	
	@Override
	public boolean isConnected() {
		if (mSwipeHandler!=null) {
			return mSwipeHandler.isConnected();
		}
		return false;
	}

	@Override
	public void setAcceptEMV(boolean doEMV) {
	}

	@Override
	public void SetListener(ReaderListener listener) {
		listenerHanler.readerListener = listener;
	}
	
	@Override
	public boolean EMVSupported() {
		return false;
	}
	
	@Override
	public void setCurrencyName(String sCurrency) {
	}

	@Override
	public boolean requestSignForSwipe() {
		return true;
	}
	
	@Override
	public boolean requestSignForEMV() {
		return true;
	}
	
	@Override
	public boolean isWireless() {
		return false;
	}
	
	@Override
	public boolean canDetectChip() {
		return false;
	}
	
	@Override
	public void cancelRequestPin() {
	}
	
	@Override
	public boolean isPinInputSupported() {
		return false;
	}
	
	
	/**
	 * Waits 500 ms, posts START_INIT, then runs InitThread; neither message reaches the listener
	 * because ListenerHandler ignores START_INIT and STOP_INIT.
	 */
	private class StartThread extends Thread
	{
		@Override
		public void run() {
			try { Thread.sleep(500); } catch (Exception e){e.printStackTrace();}
			
			try
			{
				listenerHanler.sendMessage(listenerHanler.obtainMessage(ListenerHandler.START_INIT));
				initThread = new InitThread();
				initThread.start();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Reports CONNECTED only if power-on went through and the reader is still connected after it;
	 * any exception counts as a failure.
	 */
	private class InitThread extends Thread
	{
		@Override
		public void run() {
			boolean isConnected = true;
			try
			{
				if (mSwipeHandler != null)
				{
					if (mSwipeHandler.isConnected()) {
						if (!mSwipeHandler.isPowerOn())
						{
							mSwipeHandler.powerOn();
						}
					} else isConnected = false;
				} else isConnected = false;
			}
			catch (Exception e)
			{
				e.printStackTrace();
				isConnected = false;
			}
			finally
			{
				final boolean isInitialized = isConnected;
				
				// Cleared in finally so a failed init does not block later Start calls.
				mStarting = false;
				
				listenerHanler.sendMessage(listenerHanler.obtainMessage(ListenerHandler.STOP_INIT));
				listenerHanler.sendMessage(listenerHanler.obtainMessage(isInitialized && isConnected() ? ListenerHandler.CONNECTED : ListenerHandler.DISCONNECTED));
			}
		}
	}
	
	/**
	 * Bound to the looper of the thread that builds the reader handler, so listener callbacks run
	 * there and never on the worker threads.
	 */
	private static class ListenerHandler extends Handler
	{
		static final int CONNECTED       = 1;
		static final int DISCONNECTED    = 2;
		static final int CARD_SWIPED     = 3;
		static final int WAITING_FOR_CARD = 4;
		static final int START_INIT = 5;
		static final int STOP_INIT = 6;
		
		private ReaderListener readerListener;
		
		@Override
		public void handleMessage(Message msg) {
			// Messages are dropped while no listener is set.
			if (readerListener == null) return;
			
			switch (msg.what) {
			case CONNECTED:
				readerListener.onConnectionChanged(true);
				break;
			case DISCONNECTED:
				readerListener.onConnectionChanged(false);
				break;
			case CARD_SWIPED:
				readerListener.onCardSwiped(String.valueOf(msg.obj));
				break;
			case WAITING_FOR_CARD:
				readerListener.onWaitingForCard();
				break;
			}
		}
	}
}
