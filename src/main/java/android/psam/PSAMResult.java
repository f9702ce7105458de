/*
 * Carries the outcome of a PSAM operation across Binder as a result code, a payload byte array and
 * a length, serialized field by field through Parcelable.
 */
package android.psam;

import android.os.Parcel;
import android.os.Parcelable;

public class PSAMResult implements Parcelable {
	public int resCode;
	public byte[] msgBytes;
	public int resLength;
	
	/**
	 * 0 means success and each negative value names one kind of failure.
	 */
	public static int RET_SUCESS = 0;
	public static int RET_FAIL = -1;
    public static int RET_TIMEOUT = -2;
    public static int RET_REMOTE_EXCEPTION = -3;
    public static int RET_MEM_FAIL = -4;
    public static int RET_PARAM_ERR = -5;
    public static int RET_ALREADY_POWERED_ON = -6;
    public static int RET_ALREADY_POWERED_OFF = -7;

	/**
	 * Leaves every field at its default; CREATOR builds instances through the no-argument
	 * constructor and the setters instead.
	 */
	public PSAMResult(Parcel in) {
		
	}
	
	public PSAMResult() {
		
	}

	public void setCode(int code) {
		resCode = code;
	}
	
	public void setBytes(byte[] bytes) {
		msgBytes = bytes;
	}
	
	public void setLength(int len) {
		resLength = len;
	}
	

	public int describeContents() {
		return 0;
	}

	/**
	 * Write order must match createFromParcel exactly: int code, byte array, int length; a null
	 * msgBytes is written as a null array and read back as null.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(resCode);
		dest.writeByteArray(msgBytes);
		dest.writeInt(resLength);
	}

	public static final Parcelable.Creator<PSAMResult> CREATOR = new Parcelable.Creator<PSAMResult>() {
		public PSAMResult createFromParcel(Parcel src) {
			int code = src.readInt();
			byte[] bytes = src.createByteArray();
			int len = src.readInt();
			PSAMResult result = new PSAMResult();
			result.setCode(code);
			result.setBytes(bytes);
			result.setLength(len);
			return result;
		}

		public PSAMResult[] newArray(int size) {
			return new PSAMResult[size];
		}
	};
	
}
