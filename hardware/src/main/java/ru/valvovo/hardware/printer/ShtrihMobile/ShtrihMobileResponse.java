/*
 * Holds a reply's code and data bytes, reading data byte 0 as the error code, and lets the reply
 * travel through an Android Parcel. Subclasses add field readers over the same data array.
 */
package ru.valvovo.hardware.printer.ShtrihMobile;

import android.os.Parcel;
import android.os.Parcelable;

import ru.valvovo.hardware.printer.PrinterResponse;

public class ShtrihMobileResponse implements PrinterResponse {

	protected static final int ERRORCODE_BYTE = 0;

	protected byte[] mMessageContent;
	protected int mCode;

	public ShtrihMobileResponse(int responseCode, byte[] messageContent) {
		mCode = responseCode;
		mMessageContent = messageContent;
	}

	private ShtrihMobileResponse(Parcel source) {
		readFromParcel(source);
	}

	/**
	 * Always rebuilds a plain ShtrihMobileResponse, whatever subclass was written, so subclass
	 * accessors are not available after unparcelling.
	 */
	public static final Parcelable.Creator<ShtrihMobileResponse> CREATOR = new Parcelable.Creator<ShtrihMobileResponse>() {

		@Override
		public ShtrihMobileResponse[] newArray(int size) {
			return new ShtrihMobileResponse[size];
		}

		@Override
		public ShtrihMobileResponse createFromParcel(Parcel source) {
			return new ShtrihMobileResponse(source);
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// readFromParcel reads in this same order: code first, then the array.
		dest.writeInt(mCode);
		dest.writeByteArray(mMessageContent);

	}

	private void readFromParcel(Parcel source) {
		mCode = source.readInt();
		mMessageContent = source.createByteArray();
	}

	public int getCode() {
		return mCode;
	}

	@Override
	public int getErrorCode() {
		// The error byte is returned signed, so 0xC0 gives -64. isError treats any nonzero value
		// as an error.
		return mMessageContent[ERRORCODE_BYTE];
	}

	@Override
	public boolean isError() {
		if (getErrorCode() == 0) {
			return false;
		}
		return true;
	}

	@Override
	public String getErrorMessage() {
		return ResponseFactory.getErrorDescriprion(mMessageContent[ERRORCODE_BYTE]);
	}

	public byte[] getContent() {
		return mMessageContent;
	}

	public byte[] getResponse() {
		// Copies the data after the error byte, so five data bytes give four.
		byte[] response = new byte[mMessageContent.length - 1];
		System.arraycopy(mMessageContent, 1, response, 0, response.length);
		return response;
	}
}
