package dortarex;

import evvalio.utils;

import java.io.InputStream;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.XMLValidateContext;

import org.bouncycastle.util.encoders.Base64;

/**
 * Funzioni di servizio della firma XML.
 */
public class Utils {

	/**
	 * Data e ora correnti in UTC nel formato xsd:dateTime (es. 2013-05-02T10:11:12Z), per
	 * xades:SigningTime.
	 */
	public static String getUTCDate() {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f.format(new Date());
	}

	/**
	 * Impronta dei dati in Base64.
	 * @param data i dati
	 * @param alg l'algoritmo di digest ("SHA1", "SHA256")
	 */
	public static String digestInputEqualB64(byte[] data, String alg) throws Exception {
		return new String(Base64.encode(MessageDigest.getInstance(alg).digest(data)), "US-ASCII");
	}

	/**
	 * Scrive nel log (livello 4) URI e impronta di un riferimento; con un contesto ne scrive
	 * anche l'esito della validazione, con digestInput i dati su cui e' calcolata l'impronta
	 * (disponibili se il contesto di firma ha javax.xml.crypto.dsig.cacheReference).
	 */
	public static void debugRef(Reference ref, XMLValidateContext ctx, boolean digestInput) throws Exception {
		utils.writeLog4("Reference " + ref.getURI() + " digest " + new String(Base64.encode(ref.getDigestValue())));
		if (ctx != null)
			utils.writeLog4("Reference " + ref.getURI() + " valida: " + ref.validate(ctx));
		InputStream in = digestInput ? ref.getDigestInputStream() : null;
		if (in != null)
			utils.writeLog4("digest input: " + new String(in.readAllBytes(), "UTF-8"));
	}
}
