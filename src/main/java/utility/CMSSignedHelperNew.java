package utility;

import java.util.HashMap;
import java.util.Map;

import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.oiw.OIWObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.teletrust.TeleTrusTObjectIdentifiers;

/**
 * Nome JCA dell'algoritmo di digest dato il suo OID, come in una busta CMS.
 */
public class CMSSignedHelperNew {

	private static final Map<String, String> DIGEST = new HashMap<String, String>();

	static {
		DIGEST.put(PKCSObjectIdentifiers.md5.getId(), "MD5");
		DIGEST.put(OIWObjectIdentifiers.idSHA1.getId(), "SHA1");
		DIGEST.put(NISTObjectIdentifiers.id_sha224.getId(), "SHA224");
		DIGEST.put(NISTObjectIdentifiers.id_sha256.getId(), "SHA256");
		DIGEST.put(NISTObjectIdentifiers.id_sha384.getId(), "SHA384");
		DIGEST.put(NISTObjectIdentifiers.id_sha512.getId(), "SHA512");
		DIGEST.put(TeleTrusTObjectIdentifiers.ripemd160.getId(), "RIPEMD160");
	}

	/**
	 * @return il nome dell'algoritmo, oppure l'OID stesso se non e' noto
	 */
	public String getDigestAlgName(String oid) {
		String nome = DIGEST.get(oid);
		return nome != null ? nome : oid;
	}
}
