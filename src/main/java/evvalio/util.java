package evvalio;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.security.MessageDigest;

import org.bouncycastle.util.encoders.Hex;

/**
 * Funzioni di servizio per la lettura dei dati, gli identificativi e i messaggi.
 */
public class util {

	/**
	 * Legge un file per intero.
	 * @param filename il path del file
	 * @return i byte del file, oppure null se il file non esiste o non puo' essere letto
	 */
	public static byte[] getBytesFromFile(String filename) throws IOException {
		File f = new File(filename);
		if (!f.isFile() || !f.canRead()) return null;
		return Files.readAllBytes(f.toPath());
	}

	/**
	 * Legge lo stream fino alla fine.
	 * @param len dimensione del buffer di lettura (0 per quella predefinita)
	 */
	public static byte[] getBytesFromIs(InputStream is, int len) throws IOException {
		return is.readAllBytes();
	}

	/**
	 * Copia l'input nell'output, poi chiude l'output (completando ad esempio una busta in streaming).
	 * @param len dimensione del buffer di copia (0 per parameters.PAR_STREAMBUFFERSIZE)
	 */
	public static void fromInToOut(InputStream in, OutputStream out, int len) throws IOException {
		byte[] buffer = new byte[len > 0 ? len : parameters.PAR_STREAMBUFFERSIZE];
		int letti;
		while ((letti = in.read(buffer)) >= 0) {
			out.write(buffer, 0, letti);
		}
		out.close();
	}

	/**
	 * Identificativo univoco di un testo: l'impronta esadecimale calcolata con l'algoritmo indicato.
	 */
	public static String newUniqueId(String testo, String alg) throws Exception {
		MessageDigest md = MessageDigest.getInstance(alg);
		return Hex.toHexString(md.digest(testo.getBytes("UTF-8")));
	}

	/**
	 * Testo associato a un codice di risultato di parameters.
	 */
	public static String getMessage(int codice) {
		return ReadErrors.getMessage(codice, false);
	}
}
