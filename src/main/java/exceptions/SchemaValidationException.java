package exceptions;

/**
 * Eccezione sollevata quando un documento XML non e' valido rispetto al suo schema.
 */
public class SchemaValidationException extends Exception {

	public SchemaValidationException(String msg) {
		super(msg);
	}
}
