package evvalio;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

import org.bouncycastle.util.encoders.Hex;

/**
 * Funzioni di servizio interne alla verifica.
 */
public class utilInner {

	/**
	 * Toglie da un testo PEM le righe di intestazione e chiusura ("-----...") e gli spazi,
	 * lasciando il solo Base64.
	 */
	public static ByteArrayOutputStream pemToB64(ByteArrayInputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		BufferedReader reader = new BufferedReader(new InputStreamReader(in, "ISO-8859-1"));
		String riga;
		while ((riga = reader.readLine()) != null) {
			if (riga.startsWith("-----")) continue;
			out.write(riga.replaceAll("\\s", "").getBytes("ISO-8859-1"));
		}
		return out;
	}

	/**
	 * Identificativo esadecimale di un valore binario (ad esempio un numero di serie).
	 */
	public static String newUniqueId(byte[] valore) {
		return Hex.toHexString(valore);
	}
}
