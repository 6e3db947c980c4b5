/*
 * A printer operation's result (error flag, message and numeric code) declared as a Parcelable
 * interface.
 */
package ru.valvovo.hardware.printer;

import android.os.Parcel;
import android.os.Parcelable;

public interface PrinterResponse extends Parcelable {


    boolean isError();

    String getErrorMessage();

    int getErrorCode();

    Parcelable.Creator<PrinterResponse> CREATOR = new Parcelable.Creator<PrinterResponse>() {

        @Override
        public PrinterResponse[] newArray(int size) {

            return null;
        }

        @Override
        public PrinterResponse createFromParcel(Parcel source) {

            return null;
        }
    };
}
