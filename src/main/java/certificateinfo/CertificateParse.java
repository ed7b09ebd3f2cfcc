package certificateinfo;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Date;
import java.util.Vector;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1GeneralizedTime;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x509.Attribute;
import org.bouncycastle.asn1.x509.AuthorityKeyIdentifier;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.IssuingDistributionPoint;
import org.bouncycastle.asn1.x509.SubjectDirectoryAttributes;
import org.bouncycastle.asn1.x509.SubjectKeyIdentifier;
import org.bouncycastle.asn1.x509.qualified.ETSIQCObjectIdentifiers;
import org.bouncycastle.asn1.x509.qualified.MonetaryValue;
import org.bouncycastle.asn1.x509.qualified.QCStatement;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.util.encoders.Hex;

/**
 * Lettura delle informazioni di certificati e CRL: parti del DN, identificativi di chiave,
 * impronta, QcStatement, punti di distribuzione.
 */
public class CertificateParse {

	/**
	 * Valore di un attributo del DN in forma testuale ("CN=..., O=..."). L'attributo si indica
	 * per nome (senza distinzione di maiuscole) o per OID, e il confronto avviene anche tra nome
	 * e OID.
	 * @return il valore, oppure null se l'attributo non e' presente
	 */
	public static String getPartFromDN(String dn, String attr) {
		if (dn == null) return null;
		String oid = oidAttributo(attr);
		StringBuilder parte = new StringBuilder();
		boolean virgolette = false;
		for (int i = 0; i <= dn.length(); i++) {
			char c = i < dn.length() ? dn.charAt(i) : ',';
			if (c == '\\' && i + 1 < dn.length()) {
				parte.append(c).append(dn.charAt(++i));
				continue;
			}
			if (c == '"') virgolette = !virgolette;
			if ((c == ',' || c == '+') && !virgolette) {
				String valore = valoreSe(parte.toString(), attr, oid);
				if (valore != null) return valore;
				parte.setLength(0);
			}
			else parte.append(c);
		}
		return null;
	}

	private static String valoreSe(String tipoValore, String attr, String oid) {
		int uguale = tipoValore.indexOf('=');
		if (uguale < 0) return null;
		String tipo = tipoValore.substring(0, uguale).trim();
		if (tipo.toUpperCase().startsWith("OID.")) tipo = tipo.substring(4);
		if (!tipo.equalsIgnoreCase(attr) && (oid == null || !oid.equals(oidAttributo(tipo)))) return null;
		String valore = tipoValore.substring(uguale + 1).trim();
		if (valore.startsWith("\"") && valore.endsWith("\"") && valore.length() > 1)
			valore = valore.substring(1, valore.length() - 1);
		return valore.replaceAll("\\\\(.)", "$1");
	}

	private static String oidAttributo(String nome) {
		if (nome.matches("[0-9]+(\\.[0-9]+)+")) return nome;
		try {
			return BCStyle.INSTANCE.attrNameToOID(nome).getId();
		} catch (RuntimeException e) {
			return null;
		}
	}

	/**
	 * Impronta SHA-1 del certificato in esadecimale minuscolo.
	 */
	public static String getFingerprintAsString(X509Certificate cert) throws Exception {
		return Hex.toHexString(MessageDigest.getInstance("SHA1").digest(cert.getEncoded()));
	}

	/**
	 * keyIdentifier dell'Authority Key Identifier, null se assente.
	 */
	public static byte[] getAuthorityKeyId(X509Certificate cert) throws Exception {
		ASN1Primitive aki = getExtensionValue(cert, Extension.authorityKeyIdentifier.getId());
		return aki == null ? null : AuthorityKeyIdentifier.getInstance(aki).getKeyIdentifier();
	}

	/**
	 * keyIdentifier dell'Authority Key Identifier in esadecimale, null se assente.
	 */
	public static String getAuthorityKeyIdAsString(X509Certificate cert) throws Exception {
		byte[] aki = getAuthorityKeyId(cert);
		return aki == null ? null : Hex.toHexString(aki);
	}

	/**
	 * Subject Key Identifier in esadecimale, null se assente.
	 */
	public static String getSubjectKeyIdAsString(X509Certificate cert) throws Exception {
		ASN1Primitive ski = getExtensionValue(cert, Extension.subjectKeyIdentifier.getId());
		return ski == null ? null : Hex.toHexString(SubjectKeyIdentifier.getInstance(ski).getKeyIdentifier());
	}

	/**
	 * Valore decodificato di un'estensione del certificato, null se assente.
	 */
	public static ASN1Primitive getExtensionValue(X509Certificate cert, String oid) throws Exception {
		byte[] valore = cert.getExtensionValue(oid);
		return valore == null ? null : JcaX509ExtensionUtils.parseExtensionValue(valore);
	}

	/**
	 * Primo URI di un DistributionPointName o di un GeneralNames, null se non ce n'e'.
	 */
	public static String getStringFromGeneralNames(ASN1Primitive nomi) {
		GeneralNames gns;
		if (nomi instanceof ASN1TaggedObject) {
			DistributionPointName dpn = DistributionPointName.getInstance(nomi);
			if (dpn.getType() != DistributionPointName.FULL_NAME) return null;
			gns = GeneralNames.getInstance(dpn.getName());
		}
		else gns = GeneralNames.getInstance(nomi);
		GeneralName[] gn = gns.getNames();
		for (int i = 0; i < gn.length; i++) {
			if (gn[i].getTagNo() == GeneralName.uniformResourceIdentifier)
				return ((ASN1String) gn[i].getName()).getString();
		}
		return null;
	}

	/**
	 * Data di nascita (aaaammgg) dal Subject Directory Attributes, null se assente.
	 */
	public static String getSubjectDirectoryDateOfBirth(X509Certificate cert) throws Exception {
		ASN1Primitive sda = getExtensionValue(cert, Extension.subjectDirectoryAttributes.getId());
		if (sda == null) return null;
		Vector attributi = SubjectDirectoryAttributes.getInstance(sda).getAttributes();
		for (int i = 0; i < attributi.size(); i++) {
			Attribute a = (Attribute) attributi.get(i);
			if (a.getAttrType().equals(BCStyle.DATE_OF_BIRTH))
				return ASN1GeneralizedTime.getInstance(a.getAttributeValues()[0]).getTimeString().substring(0, 8);
		}
		return null;
	}

	/**
	 * OID dei QcStatement del certificato; collezione vuota se non ce ne sono.
	 */
	public static Collection getQcStatementIds(X509Certificate cert) throws Exception {
		Vector ids = new Vector();
		ASN1Sequence qcs = qcStatements(cert);
		for (int i = 0; qcs != null && i < qcs.size(); i++) {
			ids.add(QCStatement.getInstance(qcs.getObjectAt(i)).getStatementId().getId());
		}
		return ids;
	}

	/**
	 * Limite di valore (QcEuLimitValue) come "importo valuta", null se assente.
	 */
	public static String getQcStatementValueLimit(X509Certificate cert) throws Exception {
		ASN1Encodable info = qcStatementInfo(cert, ETSIQCObjectIdentifiers.id_etsi_qcs_LimiteValue);
		if (info == null) return null;
		MonetaryValue mv = MonetaryValue.getInstance(info);
		BigInteger importo = mv.getAmount().multiply(BigInteger.TEN.pow(mv.getExponent().intValue()));
		String valuta = mv.getCurrency().isAlphabetic() ? mv.getCurrency().getAlphabetic()
				: String.valueOf(mv.getCurrency().getNumeric());
		return importo + " " + valuta;
	}

	/**
	 * Anni di conservazione (QcRetentionPeriod), -1 se assente.
	 */
	public static int getQcStatementRetentionLimit(X509Certificate cert) throws Exception {
		ASN1Encodable info = qcStatementInfo(cert, ETSIQCObjectIdentifiers.id_etsi_qcs_RetentionPeriod);
		return info == null ? -1 : ASN1Integer.getInstance(info).getValue().intValue();
	}

	private static ASN1Sequence qcStatements(X509Certificate cert) throws Exception {
		ASN1Primitive qcs = getExtensionValue(cert, Extension.qCStatements.getId());
		return qcs == null ? null : ASN1Sequence.getInstance(qcs);
	}

	private static ASN1Encodable qcStatementInfo(X509Certificate cert, ASN1ObjectIdentifier id) throws Exception {
		ASN1Sequence qcs = qcStatements(cert);
		for (int i = 0; qcs != null && i < qcs.size(); i++) {
			QCStatement qc = QCStatement.getInstance(qcs.getObjectAt(i));
			if (qc.getStatementId().equals(id)) return qc.getStatementInfo();
		}
		return null;
	}

	/**
	 * Data dell'estensione ExpiredCertsOnCRL della CRL, null se assente.
	 */
	public static Date getExpiredCertsOnCRL(X509CRL crl) throws Exception {
		// 2.5.29.60: ExpiredCertsOnCRL
		byte[] valore = crl.getExtensionValue("2.5.29.60");
		if (valore == null) return null;
		return ASN1GeneralizedTime.getInstance(JcaX509ExtensionUtils.parseExtensionValue(valore)).getDate();
	}

	/**
	 * URI dell'Issuing Distribution Point della CRL, null se assente.
	 */
	public static String getIDP(X509CRL crl) throws Exception {
		IssuingDistributionPoint idp = idp(crl);
		if (idp == null || idp.getDistributionPoint() == null) return null;
		return getStringFromGeneralNames(idp.getDistributionPoint().toASN1Primitive());
	}

	/**
	 * true se la CRL copre solo certificati di CA (ARL).
	 */
	public static boolean getIDPOnlyContainsCACerts(X509CRL crl) throws Exception {
		IssuingDistributionPoint idp = idp(crl);
		return idp != null && idp.onlyContainsCACerts();
	}

	private static IssuingDistributionPoint idp(X509CRL crl) throws Exception {
		byte[] valore = crl.getExtensionValue(Extension.issuingDistributionPoint.getId());
		return valore == null ? null : IssuingDistributionPoint.getInstance(JcaX509ExtensionUtils.parseExtensionValue(valore));
	}
}
