package utils.dataservice;

/**
 * Thrown when no data list can be made for a value type.
 */
public class UnsupportedDataTypeException extends Exception {

	public UnsupportedDataTypeException(String message) {
		super(message);
	}

	public UnsupportedDataTypeException(String message, Throwable cause) {
		super(message, cause);
	}
}
