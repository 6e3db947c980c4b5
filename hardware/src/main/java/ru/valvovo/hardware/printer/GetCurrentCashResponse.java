/*
 * Holds the current cash amount from the printer, or an error code and message, and can be sent
 * through a Parcel. Only a nonzero code counts as an error. The amount constructor leaves the code
 * 0 and the message null, and the error constructor leaves the amount 0; an error built with code
 * 0 is therefore not reported as an error.
 */
package ru.valvovo.hardware.printer;

import android.os.Parcel;
import android.os.Parcelable;

public class GetCurrentCashResponse implements PrinterResponse {
    private long amount;
    private int errorCode;
    private String errorMsg;

    public GetCurrentCashResponse(long currCash) {
        amount = currCash;
    }

    public GetCurrentCashResponse(int errorCode, String errorMsg) {
        this.errorCode = errorCode;
        this.errorMsg = errorMsg;
    }

    /**
     * Reads the fields in the order writeToParcel writes them: amount, code, message.
     */
    private GetCurrentCashResponse(Parcel parcel) {
        this.amount = parcel.readLong();
        this.errorCode = parcel.readInt();
        this.errorMsg = parcel.readString();
    }
    public long getAmount() {
        return amount;
    }

    @Override
    public boolean isError() {
        return getErrorCode() != 0;
    }

    @Override
    public String getErrorMessage() {
        return errorMsg;
    }

    @Override
    public int getErrorCode() {
        return errorCode;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeLong(amount);
        parcel.writeInt(errorCode);
        parcel.writeString(errorMsg);
    }

    public static final Parcelable.Creator<GetCurrentCashResponse> CREATOR = new Parcelable.Creator<GetCurrentCashResponse>() {
        public GetCurrentCashResponse[] newArray(int size) {
            return new GetCurrentCashResponse[size];
        }

        public GetCurrentCashResponse createFromParcel(Parcel source) {
            return new GetCurrentCashResponse(source);
        }

    };
}
