package exceptions;

/**
 * Eccezione sollevata nell'apertura di un repository di chiavi. Il codice vale
 * 0 nessun certificato (per il keyusage richiesto), 1 repository assente,
 * 2 repository non leggibile o JCE Policy Files mancanti, 3 password errata o
 * formato non riconosciuto, 4 piu' certificati per il keyusage richiesto.
 */
public class RepositoryException extends Exception {

	public RepositoryException(String msg, int codice) {
		super(msg);
	}
}
