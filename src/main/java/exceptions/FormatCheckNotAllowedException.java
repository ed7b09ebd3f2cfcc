package exceptions;

/**
 * Eccezione sollevata quando la verifica del formato non e' prevista per il tipo di certificato.
 */
public class FormatCheckNotAllowedException extends Exception {

	public FormatCheckNotAllowedException(String msg) {
		super(msg);
	}
}
