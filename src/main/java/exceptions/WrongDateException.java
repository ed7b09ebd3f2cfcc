package exceptions;

/**
 * Eccezione sollevata quando la data di riferimento della verifica non e' accettabile.
 */
public class WrongDateException extends Exception {

	public WrongDateException(String msg) {
		super(msg);
	}
}
