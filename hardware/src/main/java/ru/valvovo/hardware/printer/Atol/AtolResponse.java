/*
 * Wraps a raw device reply: the constructor removes DLE escaping and takes the second byte as the
 * error code, and subclasses then read fields from the unescaped mContent. A second constructor
 * overrides that code, which is how replies with no content are built. The object can also travel
 * through an Android Parcel.
 */
package ru.valvovo.hardware.printer.Atol;

import android.os.Parcel;
import android.os.Parcelable;

import static ru.valvovo.hardware.printer.Atol.AtolAdapter.KeyWords.DLE;
import static ru.valvovo.hardware.printer.Atol.AtolAdapter.KeyWords.ETX;

import java.util.ArrayList;

import ru.valvovo.hardware.printer.PrinterResponse;

public class AtolResponse implements PrinterResponse {
    protected byte[] mContent;
    /**
     * Zero means success; the negative codes mark replies that never arrived.
     */
    private int errorCode;
    private static int NO_RESPONSE_CODE = -2;

    public AtolResponse(byte[] response) {
        mContent = response;
        // убрать экранирование байтов
        if(mContent != null && mContent.length > 0){
            byte temp[] = mContent.clone();
            ArrayList<Byte> content = new ArrayList<Byte>(mContent.length);
            // A DLE followed by DLE or ETX is replaced by the following byte alone; a DLE before
            // any other byte is kept.
            for (int i = 0; i < temp.length-1; i++) {
                if(temp[i] == DLE && (temp[i+1] == DLE || temp[i+1] == ETX)){
                    content.add(temp[++i]);
                }else{
                    content.add(temp[i]);
                }
            }
            // TODO handle last byte
            mContent = new byte[content.size()];
            int j = 0;
            for (Byte b : content) {
                mContent[j++] = b;
            }
            // Byte 1 of the unescaped reply is the error code, read unsigned; the reply must
            // unescape to at least two bytes or this throws.
            errorCode = mContent[1] & 0xFF;
        }
    }

    public AtolResponse(int errorCode, byte[] response) {
        this(response);

        // This is set after this(response), so it replaces any code read from the reply; with a
        // null reply only this value exists.
        this.errorCode = errorCode;
    }

    @Override
    public boolean isError() {
        // Any nonzero code counts as an error, the negative no-response codes included.
        if (errorCode == 0)
            return false;
        else
            return true;
    }

    @Override
    public String getErrorMessage() {
        return "";
    }

    @Override
    public int getErrorCode() {
        if (isError())
            return this.errorCode;

        return 0;
    }

    public byte[] getContent(){
        return mContent;
    }

    public static class noResponse extends AtolResponse{

        public noResponse() {
            super(NO_RESPONSE_CODE, null);
        }
    }

    // Parcelling part
    private AtolResponse(Parcel source) {
        readFromParcel(source);
    }

    public static final Parcelable.Creator<AtolResponse> CREATOR = new Parcelable.Creator<AtolResponse>() {
        public AtolResponse[] newArray(int size) {
            return new AtolResponse[size];
        }

        public AtolResponse createFromParcel(Parcel source) {
            return new AtolResponse(source);
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The field order here must match readFromParcel.
        dest.writeByteArray(mContent);
        dest.writeInt(errorCode);
    }

    private void readFromParcel(Parcel source) {
        mContent = source.createByteArray();
        errorCode = source.readInt();
    }

    /**
     * Uses the same two-digits-per-byte decoding as AtolMessage.BCDtoLong, for subclasses that
     * read numeric fields.
     */
    protected static long BCDtoLong(byte[] bcd, int start, int end){
        long result = 0;
        for(int i = start; i<end; i++) {
            result *= 100;
            result += bcd[i] & (byte)0x0F;
            result += 10 * (((0xFF & bcd[i]) >> 4) & (byte)0x0F);
        }
        return result;
    }
}
