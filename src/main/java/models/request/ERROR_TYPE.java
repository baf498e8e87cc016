package models.request;

/**
 * Categories of failure reported for a request.
 */
public enum ERROR_TYPE {

	MONGODB_CONNEXION_REFUSED,
	JVM_NOT_64,
	CAPTURE_SERVER_DISCONNECTED,


	OTHER

}
