/*
 * Signals that signer settings could not be loaded, carrying a numeric error code with the message
 * and an optional cause.
 */
package in.gov.selteza.gst.exception;

public class SignerConfigurationException extends DSCException {

	private static final long serialVersionUID = -1103911125749637397L;

	public SignerConfigurationException(int errorCode, String message) {
		super(errorCode, message);
	}

	public SignerConfigurationException(int errorCode, String message, Throwable cause) {
		super(errorCode, message, cause);
	}

}
