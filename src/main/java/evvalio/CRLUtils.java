package evvalio;

import certstore.CertsStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.cert.CRLException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509CRLEntry;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.asn1.x509.AuthorityKeyIdentifier;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.util.encoders.Hex;

/**
 * Lettura e controllo delle CRL.
 */
public class CRLUtils {

	/**
	 * Legge una CRL (DER o PEM) con il provider BC.
	 * @throws CRLException se lo stream non contiene una CRL
	 */
	public static X509CRL makeX509CRL(InputStream is) throws Exception {
		CertificateFactory cf = CertificateFactory.getInstance("X.509", "BC");
		X509CRL crl = (X509CRL) cf.generateCRL(is);
		if (crl == null) throw new CRLException("CRL non presente nello stream");
		return crl;
	}

	public static X509CRL makeX509CRL(String path) throws Exception {
		try (FileInputStream in = new FileInputStream(path)) {
			return makeX509CRL(in);
		}
	}

	/**
	 * La CRL dir/fileName, null se il file non esiste.
	 */
	public static X509CRL getCRLByName(String fileName, String dir) throws Exception {
		File f = new File(dir, fileName);
		if (!f.exists()) return null;
		return makeX509CRL(f.getPath());
	}

	/**
	 * Id nel certstore della CA che ha emesso la CRL, come CertificateUtils.getCertificateId:
	 * "<authority key id esadecimale>-<hash esadecimale dell'issuerDN>" ("-<hash>" senza AKI).
	 */
	public static String getIdCRL(X509CRL crl) throws Exception {
		String aki = "";
		byte[] valore = crl.getExtensionValue(Extension.authorityKeyIdentifier.getId());
		if (valore != null) {
			byte[] id = AuthorityKeyIdentifier.getInstance(JcaX509ExtensionUtils.parseExtensionValue(valore)).getKeyIdentifier();
			if (id != null) aki = Hex.toHexString(id);
		}
		return aki + "-" + Integer.toHexString(crl.getIssuerDN().toString().hashCode());
	}

	/**
	 * Valida la CRL con la CA id del certstore alla data indicata (null = adesso).
	 * @return 0 se valida; CRL_ISSUER_NOT_TRUSTED (118) se la CA non e' nel certstore,
	 *         CA_CERTIFICATE_NOT_YET_VALID (87), CA_CERTIFICATE_EXPIRED (88), CRL_NOT_TRUSTED (117)
	 *         se la firma non e' valida, CRL_NOT_YET_VALID (114), CRL_EXPIRED (116)
	 */
	public static int checkCRLStatus(String id, X509CRL crl, String name, CertsStore cs, Date data) throws Exception {
		if (data == null) data = new Date();
		X509Certificate ca = cs.getCertificate(id, parameters.TIPO_CA);
		if (ca == null) {
			utils.writeLog3("CA della crl " + name + " non presente nel certstore " + cs.getCartella());
			return parameters.CRL_ISSUER_NOT_TRUSTED;
		}
		if (data.before(ca.getNotBefore())) return parameters.CA_CERTIFICATE_NOT_YET_VALID;
		if (data.after(ca.getNotAfter())) return parameters.CA_CERTIFICATE_EXPIRED;
		try {
			crl.verify(ca.getPublicKey(), "BC");
		} catch (Exception e) {
			utils.writeLog2("Firma della crl " + name + " non valida: " + e.getMessage());
			return parameters.CRL_NOT_TRUSTED;
		}
		if (crl.getThisUpdate().after(data)) return parameters.CRL_NOT_YET_VALID;
		if (crl.getNextUpdate() != null && crl.getNextUpdate().before(data)) return parameters.CRL_EXPIRED;
		return parameters.RES_OK;
	}

	/**
	 * Controlla che il certificato non sia revocato nella CRL letta dallo stream.
	 * @param data data di riferimento: il certificato e' revocato se la revoca non e' successiva
	 *             a questa data; null = qualunque revoca presente nella CRL
	 * @throws Exception se la CRL non e' leggibile o il certificato e' revocato
	 */
	public static void checkCRL(InputStream crl, X509Certificate cert, Date data) throws Exception {
		X509CRLEntry voce = makeX509CRL(crl).getRevokedCertificate(cert.getSerialNumber());
		if (voce != null && (data == null || !voce.getRevocationDate().after(data)))
			throw new Exception("Certificato " + cert.getSerialNumber() + " revocato il " + voce.getRevocationDate());
	}
}
