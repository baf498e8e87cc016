package models.request;

/**
 * Error answered to the client with its category.
 */
public class CaptureError {

	private final String message;

	private final ERROR_TYPE type;

	public CaptureError(String message, ERROR_TYPE type) {
		this.message = message;
		this.type = type;
	}

	public String getMessage() {
		return message;
	}

	public ERROR_TYPE getType() {
		return type;
	}
}
