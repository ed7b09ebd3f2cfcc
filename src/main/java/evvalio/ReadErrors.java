package evvalio;

import java.io.InputStream;
import java.util.Properties;

/**
 * Catalogo dei testi dei codici di risultato, letto dal file errori.properties del package.
 */
public class ReadErrors {

	private static Properties testi = null;

	/**
	 * @param codice il codice di risultato
	 * @param stampa se true il testo e' anche scritto nel log
	 * @return il testo del codice
	 */
	public static synchronized String getMessage(int codice, boolean stampa) {
		if (testi == null) {
			testi = new Properties();
			try (InputStream in = ReadErrors.class.getResourceAsStream("errori.properties")) {
				testi.load(in);
			} catch (Exception e) {
				utils.writeLog1("Impossibile leggere il catalogo dei messaggi: " + e.getMessage());
			}
		}
		String testo = testi.getProperty(String.valueOf(codice), "Codice sconosciuto: " + codice);
		if (stampa) utils.writeLog2(testo);
		return testo;
	}
}
