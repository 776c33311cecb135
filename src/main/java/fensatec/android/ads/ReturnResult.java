package fensatec.android.ads;

/**
 * Result of an ads feed call: the feed's error code and message, and its Data parsed into a
 * model (null when the feed sent none).
 */
public class ReturnResult {
	private int ErrorCode;
	private String ErrorMessage;
	private Object Data;

	public void setErrorCode(int errorCode) {
		ErrorCode = errorCode;
	}

	public void setErrorMessage(String errorMessage) {
		ErrorMessage = errorMessage;
	}

	public Object getData() {
		return Data;
	}

	public void setData(Object data) {
		Data = data;
	}
}
