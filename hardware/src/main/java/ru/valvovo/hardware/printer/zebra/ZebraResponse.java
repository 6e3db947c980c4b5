/*
 * Holds the result of a printer exchange, either reply bytes or an error code, and can be passed
 * between Android components through a Parcel. Content takes precedence: getErrorCode reports 0
 * whenever content is set, so isError and getErrorMessage treat any content response as success.
 */
package ru.valvovo.hardware.printer.zebra;

import android.os.Parcel;
import android.os.Parcelable;

import ru.valvovo.hardware.printer.PrinterResponse;

public class ZebraResponse implements PrinterResponse {

    protected byte[] content;
    protected int errorCode;

    protected ZebraResponse() {
    }

    public ZebraResponse(byte[] content) {
        this.content = content;
        this.errorCode = 0;
    }

    public ZebraResponse(int errorCode) {
        this.errorCode = errorCode;
        this.content = null;
    }

    public byte[] getContent() {
        return content;
    }

    @Override
    public boolean isError() {
        return getErrorCode() != 0;
    }

    @Override
    public String getErrorMessage() {
        // Error code 5 yields "Error5"; no error yields an empty string.
        return (isError()) ? "Error" + String.valueOf(getErrorCode()) : "";
    }

    @Override
    public int getErrorCode() {
        return (content == null) ? errorCode : 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeByteArray(this.content);
        parcel.writeInt(this.errorCode);
    }

    private ZebraResponse(Parcel parcel) {
        readFromParcel(parcel);
    }

    public static final Parcelable.Creator<ZebraResponse> CREATOR = new Parcelable.Creator<ZebraResponse>() {
        @Override
        public ZebraResponse[] newArray(int _size) {
            return new ZebraResponse[_size];
        }

        @Override
        public ZebraResponse createFromParcel(Parcel _parcel) {
            return new ZebraResponse(_parcel);
        }
    };

    private void readFromParcel(Parcel parcel) {
        // Must follow the writeToParcel order: the byte array first, then the int.
        this.content = parcel.createByteArray();
        this.errorCode = parcel.readInt();
    }

}
