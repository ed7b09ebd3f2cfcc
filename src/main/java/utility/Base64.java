package utility;

/**
 * Decodifica Base64 con la firma (testo, opzioni); le opzioni riguardano solo la codifica
 * (ad esempio 8, nessun a capo) e sono ignorate.
 */
public class Base64 {

	public static byte[] decode(String testo, int opzioni) {
		return org.bouncycastle.util.encoders.Base64.decode(testo);
	}
}
