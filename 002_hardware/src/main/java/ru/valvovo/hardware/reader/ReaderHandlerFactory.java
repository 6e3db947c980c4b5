package ru.valvovo.hardware.reader;

import android.content.Context;

import ru.valvovo.hardware.reader.bbpos.EMVSwipeHandler;
import ru.valvovo.hardware.reader.bbpos.cswiper.CSwiperReaderHandler;
import ru.valvovo.hardware.reader.wisepad.WisePadReaderHandler;

public class ReaderHandlerFactory 
{
	public static final String READER_TYPE_KEY = "readerType";
	
	public enum ReaderType
	{
		iMagPay_SWIPE(false, "MSR001"),
		BBPOS_EMVSWIPE(false, "BBPos_uEMVSwipe"),
		WisePad_BT_EMVSWIPE(true, "BBPos_WisePad"),
		BBPOS_CSWIPER(false, "BBPos_CSwiper");
		
		private boolean isWireless;
		private String type;
		
		private ReaderType(boolean isWireless, String type) 
		{
			this.isWireless = isWireless;
			this.type = type;
		}
		
		public String getType() {
			return type;
		}
		
		public boolean isWireless() {
			return isWireless;
		}
		
		/**
		 * Returns null for an unknown string; a null argument throws because equalsIgnoreCase is
		 * called on it.
		 */
		public static ReaderType fromType(String type)
		{
			for (int i=0;i<values().length;i++) {
				if (type.equalsIgnoreCase(values()[i].getType())) {
					return values()[i];
				}
			}
			return null;
		}
		public String toString() {
			return getType().toString();
		}
	}
	
	/**
	 * The WisePad type falls to the EMVSwipe branch here, since this overload has no address;
	 * getReaderType is read twice from preferences.
	 */
	public static IReaderHandler getHandler(Context ctx, ReaderListener listener) 
	{
		if (getReaderType(ctx) == ReaderType.iMagPay_SWIPE) {
			return new iMagPayReaderHandler(ctx, listener);
		} else if (getReaderType(ctx) == ReaderType.BBPOS_CSWIPER) {
			return new CSwiperReaderHandler(ctx, listener);
		} else {
			return new EMVSwipeHandler(ctx, listener);
		}
	}
	
	/**
	 * Returns EMVSwipeHandler when the stored type matches no enum value, since the switch on null
	 * from fromType would throw first.
	 */
	public static IReaderHandler getHandler(Context ctx, ReaderListener listener, String address) 
	{
		switch (getReaderType(ctx)) {
		case BBPOS_EMVSWIPE: return new EMVSwipeHandler(ctx, listener);
		case iMagPay_SWIPE: return new iMagPayReaderHandler(ctx, listener);
		case WisePad_BT_EMVSWIPE: return new WisePadReaderHandler(ctx, address, listener);
		case BBPOS_CSWIPER: return new CSwiperReaderHandler(ctx, listener);
		}

		return new EMVSwipeHandler(ctx, listener);
	}
	
	public static void setReaderType(Context ctx, ReaderType type)
	{
		ctx.getSharedPreferences(ctx.getPackageName(), 0).edit().putString(READER_TYPE_KEY, type.toString()).commit();
	}

	public static ReaderType getReaderType(Context ctx)
	{
		// Stores the enum's type string, not its name, because fromType matches on that string; it
		// is read back case-insensitively.
		return ReaderType.fromType(ctx.getSharedPreferences(ctx.getPackageName(), 0).getString(READER_TYPE_KEY, ReaderType.iMagPay_SWIPE.toString()));
	}
}
