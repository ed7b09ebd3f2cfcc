package exceptions;

/**
 * Eccezione sollevata quando i dati in ingresso (busta CMS, marca, tsd) non sono
 * nel formato atteso.
 */
public class MalformedDataException extends Exception {

	public MalformedDataException(String msg) {
		super(msg);
	}

	public MalformedDataException(String msg, Throwable causa) {
		super(msg, causa);
	}
}
