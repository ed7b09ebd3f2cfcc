package utility;

import java.io.InputStream;
import java.io.OutputStream;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;

import evvalio.util;

/**
 * Utility sulle buste PKCS#7.
 */
public class Pkcs7Utils {

	/**
	 * Ricompone la busta pkcs7 con il contenuto (attached) a partire dai dati e dalla firma detached:
	 * firmatari, certificati e CRL sono quelli della firma detached.
	 *
	 * @param data i dati firmati
	 * @param detachedSignature la firma detached
	 * @param out dove scrivere la busta ricomposta
	 */
	public static void DetachedToEncapsulated(InputStream data, InputStream detachedSignature, OutputStream out) throws Exception {
		byte[] dati = util.getBytesFromIs(data, 0);
		CMSSignedData firma = new CMSSignedData(new CMSProcessableByteArray(dati), util.getBytesFromIs(detachedSignature, 0));
		CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
		gen.addSigners(firma.getSignerInfos());
		gen.addCertificates(firma.getCertificates());
		gen.addCRLs(firma.getCRLs());
		CMSProcessableByteArray contenuto = new CMSProcessableByteArray(new ASN1ObjectIdentifier(firma.getSignedContentTypeOID()), dati);
		out.write(gen.generate(contenuto, true).getEncoded());
	}
}
