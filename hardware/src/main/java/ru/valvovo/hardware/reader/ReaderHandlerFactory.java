/*
 * Picks and builds the reader handler that matches the reader type stored in the app's shared
 * preferences. setReaderType writes the type's string to the preferences file named after the
 * package. getReaderType reads that string back, falling back to the iMagPay swipe string when
 * nothing is stored, and maps it to an enum value or to null. Both getHandler overloads choose a
 * handler from that value. Only the overload that takes an address can return the WisePad handler,
 * which is kept in a static field and reused with the new listener on later calls.
 */
package ru.valvovo.hardware.reader;

import android.content.Context;

import ru.valvovo.hardware.reader.bbpos.EMVSwipeHandler;
import ru.valvovo.hardware.reader.bbpos.cswiper.CSwiperReaderHandler;
import ru.valvovo.hardware.reader.wisepad.WisePadReaderHandler;

public class ReaderHandlerFactory {
    public static final String READER_TYPE_KEY = "readerType";

    public enum ReaderType {
        iMagPay_SWIPE (false, "MSR001"),
        BBPOS_EMVSWIPE (false, "BBPos_uEMVSwipe"),
        WisePad_BT_EMVSWIPE(true, "BBPos_WisePad"),
        BBPOS_CSWIPER(false,"BBPos_CSwiper");
        private String type;

        ReaderType(boolean _isWireless, String _type){
            isWireless = _isWireless;
            type = _type;
        }

        private boolean isWireless;

        public String getType(){
            return type;
        }
        public boolean isWireless(){
            return isWireless;
        }

        /**
         * Compares each constant's type string without regard to case and returns null when none
         * matches. A null argument throws NullPointerException at equalsIgnoreCase.
         */
        public static ReaderType fromType(String type){
            for (int i=0;i<ReaderType.values().length;i++)
                if (type.equalsIgnoreCase(ReaderType.values()[i].getType()))
                    return ReaderType.values()[i];

            return null;
        }

        public String toString(){
            return getType();
        }

    }

    /**
     * Built on the first WisePad request and reused afterwards, so its context and address come
     * from that first call only.
     */
    private static WisePadReaderHandler WisePadInstance = null;

    /**
     * Reads the stored type up to twice. WisePad and unknown types both fall through to
     * EMVSwipeHandler in this overload.
     */
    public static IReaderHandler getHandler(Context ctx, ReaderListener listener){
        if (getReaderType(ctx) == ReaderType.iMagPay_SWIPE) return new iMagPayReaderHandler(ctx, listener);
        else if (getReaderType(ctx) == ReaderType.BBPOS_CSWIPER) return new CSwiperReaderHandler(ctx, listener);
        else return new EMVSwipeHandler(ctx, listener);
    }
    public static IReaderHandler getHandler(Context ctx, ReaderListener listener, String address){
        // An unknown stored string makes getReaderType return null, which gets the default
        // handler too.
        ReaderType readerType = getReaderType(ctx);
        if (readerType == null)
            return new EMVSwipeHandler(ctx, listener);
        switch (readerType) {
            case BBPOS_EMVSWIPE:
                return new EMVSwipeHandler(ctx, listener);
            case iMagPay_SWIPE:
                return new iMagPayReaderHandler(ctx, listener);
            case WisePad_BT_EMVSWIPE:
                if (WisePadInstance==null)
                    WisePadInstance = new WisePadReaderHandler(ctx, address, listener);
                else
                    WisePadInstance.SetListener(listener);
                return WisePadInstance;
            case BBPOS_CSWIPER:
                return new CSwiperReaderHandler(ctx, listener);
            default:
                return new EMVSwipeHandler(ctx, listener);
        }
}

    public static void setReaderType(Context ctx, ReaderType readerType){
        // commit writes to storage synchronously before returning.
        ctx.getSharedPreferences(ctx.getPackageName(), 0).edit().putString(READER_TYPE_KEY, readerType.toString()).commit();
    }

    public static ReaderType getReaderType(Context ctx) {
        return ReaderType.fromType(ctx.getSharedPreferences(ctx.getPackageName(), 0).getString(READER_TYPE_KEY, ReaderType.iMagPay_SWIPE.toString()));
    }

}
