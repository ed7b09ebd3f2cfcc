package evvalio;

import java.security.Signature;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;

/**
 * Firma e verifica RSA di un blocco di dati (indice del CertStore, corrispondenza chiave-certificato).
 * Lo stato e' statico: setData prepara la coppia di chiavi e i dati per la firma successiva.
 */
public class RSA {

	private static final String ALGORITMO = "SHA256withRSA";
	private static RSAPublicKey chiavePubblica = null;
	private static byte[] dati = null;

	public static void setData(RSAPrivateKey privata, RSAPublicKey pubblica, byte[] data) {
		chiavePubblica = pubblica;
		dati = data;
	}

	/**
	 * Firma i dati impostati con setData.
	 */
	public static byte[] sign(RSAPrivateKey privata) throws Exception {
		Signature s = Signature.getInstance(ALGORITMO);
		s.initSign(privata);
		s.update(dati);
		return s.sign();
	}

	/**
	 * Verifica la firma dei dati passati con la chiave pubblica impostata con setData.
	 */
	public static boolean verify(byte[] firma, byte[] data) throws Exception {
		Signature s = Signature.getInstance(ALGORITMO);
		s.initVerify(chiavePubblica);
		s.update(data);
		return s.verify(firma);
	}
}
