/*
 * Returns the register data as one string or carries an error code and message, and can be sent
 * through a Parcel. Only a nonzero code counts as an error.
 */
package ru.valvovo.hardware.printer;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Ответ на запрос чтения Регистров ККТ
 *
 */
public class GetRegistersResponse implements PrinterResponse {

    private String registersDOM;
    private int errorCode;
    private String errorMessage;

    /**
     * A success response: code 0 and an empty message.
     */
    public GetRegistersResponse(String regDOM) {
        this.registersDOM = regDOM;
        this.errorCode = 0;
        this.errorMessage = "";
    }

    /**
     * Copies another response's code and message and leaves the data null. If that response has
     * code 0, the result is not an error yet holds no register data; the argument must not be
     * null.
     */
    public GetRegistersResponse(PrinterResponse response) {
        this.registersDOM = null;
        this.errorCode = response.getErrorCode();
        this.errorMessage = response.getErrorMessage();
    }

    /**
     * Leaves registersDOM null, so the getter returns null even when eCode is 0.
     */
    public GetRegistersResponse(int eCode, String message) {
        this.errorCode = eCode;
        this.errorMessage = message;
    }

    /**
     * Reads in the order writeToParcel writes: data string, code, message; a null string written
     * on one side comes back null.
     */
    private GetRegistersResponse(Parcel source) {
        this.registersDOM = source.readString();
        this.errorCode = source.readInt();
        this.errorMessage = source.readString();
    }

    @Override
    public boolean isError() {
        return getErrorCode() != 0;
    }

    @Override
    public String getErrorMessage() {
        return errorMessage;
    }

    @Override
    public int getErrorCode() {
        return this.errorCode;
    }

    /**
     * Функция получения регистров ККТ  от устройства
     * @return Результирующим значением является строка DOM объекта
     */
    public String getRegistersDOM() {
        return this.registersDOM;
    }

    public static final Parcelable.Creator<GetRegistersResponse> CREATOR = new Parcelable.Creator<GetRegistersResponse>() {
        public GetRegistersResponse[] newArray(int size) {
            return new GetRegistersResponse[size];
        }

        public GetRegistersResponse createFromParcel(Parcel source) {
            return new GetRegistersResponse(source);
        }

    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.registersDOM);
        dest.writeInt(this.errorCode);
        dest.writeString(this.errorMessage);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
