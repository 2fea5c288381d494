/*
 * Error of the signer daemon: a numeric code (1040-1061 token and signing, 1099 login cancelled,
 * 1101 server start, 1999 login failed) with a message and an optional cause.
 */
package in.gov.selteza.gst.exception;

public class DSCException extends Exception {

	private static final long serialVersionUID = 4426712407935416651L;

	private final int errorCode;

	public DSCException(int errorCode, String message) {
		super(message);
		this.errorCode = errorCode;
	}

	public DSCException(int errorCode, String message, Throwable cause) {
		super(message, cause);
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}

}
