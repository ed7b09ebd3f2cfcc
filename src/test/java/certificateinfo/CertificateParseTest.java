/*
 * Checks the static helpers of CertificateParse against certificates and a CRL from a test
 * certificate authority built once before all tests. Two end-entity certificates are issued up
 * front and every test reads them. The non-repudiation one has a rich subject and QC statements.
 * The key-encipherment one has neither and serves as the empty case. Tests only read the shared
 * static fields, so their order does not matter.
 */
package certificateinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.security.MessageDigest;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Collection;

import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.qualified.ETSIQCObjectIdentifiers;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.encoders.Hex;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.AutoritaCertificazione;

public class CertificateParseTest {

	/**
	 * The CA is built with this URL, and puntoDiDistribuzioneEIdp expects it back both from the
	 * certificate's CRL distribution point and from the CRL's issuing distribution point.
	 */
	private static final String URL = "http://127.0.0.1:8080/crl/ca.crl";
	private static AutoritaCertificazione ca;
	private static X509Certificate firmatario;
	private static X509Certificate cifratura;

	/**
	 * Runs once for the whole class. Each nuovaChiave call gives a fresh key pair, and only its
	 * public half is certified.
	 */
	@BeforeClass
	public static void emetti() throws Exception {
		ca = new AutoritaCertificazione("CN=CA Prova, O=Prova, C=IT", URL);
		firmatario = ca.emetti(AutoritaCertificazione.nuovaChiave().getPublic(),
				"CN=ROSSI MARIO, SURNAME=ROSSI, GIVENNAME=MARIO, T=Dirigente, 2.5.4.13=IT123, O=Prova\\, Srl, C=IT",
				KeyUsage.nonRepudiation, null, true);
		cifratura = ca.emetti(AutoritaCertificazione.nuovaChiave().getPublic(), "CN=BIANCHI ANNA, C=IT",
				KeyUsage.keyEncipherment, null, false);
	}

	@Test
	public void partiDelDN() throws Exception {
		String dn = firmatario.getSubjectDN().toString();
		// Attribute names are matched whatever their case, so cn, GivenName and t all find their
		// values.
		assertEquals("ROSSI MARIO", CertificateParse.getPartFromDN(dn, "cn"));
		assertEquals("MARIO", CertificateParse.getPartFromDN(dn, "GivenName"));
		assertEquals("ROSSI", CertificateParse.getPartFromDN(dn, "SurName"));
		assertEquals("Dirigente", CertificateParse.getPartFromDN(dn, "t"));
		assertEquals("Prova, Srl", CertificateParse.getPartFromDN(dn, "o"));
		// A name with no match in the DN string gives null, not an empty string.
		assertNull(CertificateParse.getPartFromDN(dn, "description"));
		// il provider SUN scrive OID.2.5.4.13 e il valore tra virgolette, BC 2.5.4.13 e la virgola con \\
		assertEquals("IT123", CertificateParse.getPartFromDN(dn, "2.5.4.13"));
		// The same encoding is parsed again with Bouncy Castle so the OID lookup is also checked
		// against that provider's DN string style.
		X509Certificate bc = (X509Certificate) CertificateFactory.getInstance("X.509", new BouncyCastleProvider())
				.generateCertificate(new ByteArrayInputStream(firmatario.getEncoded()));
		assertEquals("IT123", CertificateParse.getPartFromDN(bc.getSubjectDN().toString(), "2.5.4.13"));
		assertNull(CertificateParse.getPartFromDN(bc.getSubjectDN().toString(), "l"));
	}

	@Test
	public void identificativiEImpronta() throws Exception {
		// The issued certificate's authority key identifier must equal the CA's subject key
		// identifier. A 40-character string is 20 bytes in hex. The CA certificate has no
		// authority key identifier, so getAuthorityKeyId gives null.
		assertEquals(CertificateParse.getSubjectKeyIdAsString(ca.getCertificato()),
				CertificateParse.getAuthorityKeyIdAsString(firmatario));
		assertEquals(40, CertificateParse.getSubjectKeyIdAsString(firmatario).length());
		assertNull(CertificateParse.getAuthorityKeyId(ca.getCertificato()));
		// The fingerprint must be the lowercase hex SHA-1 of the whole DER encoding, as
		// Hex.toHexString renders it.
		assertEquals(Hex.toHexString(MessageDigest.getInstance("SHA-1").digest(firmatario.getEncoded())),
				CertificateParse.getFingerprintAsString(firmatario));
	}

	@Test
	public void qcStatement() throws Exception {
		// Four statement OIDs are expected, QcSSCD among them. The value limit comes back as
		// amount and currency joined by a space, and the retention period as an int.
		Collection ids = CertificateParse.getQcStatementIds(firmatario);
		assertEquals(4, ids.size());
		assertTrue(ids.contains(ETSIQCObjectIdentifiers.id_etsi_qcs_QcSSCD.getId()));
		assertEquals("10000 EUR", CertificateParse.getQcStatementValueLimit(firmatario));
		assertEquals(20, CertificateParse.getQcStatementRetentionLimit(firmatario));
		// A certificate without QC statements gives an empty collection and a retention of -1
		// rather than an exception. The subject directory date of birth is null.
		assertTrue(CertificateParse.getQcStatementIds(cifratura).isEmpty());
		assertEquals(-1, CertificateParse.getQcStatementRetentionLimit(cifratura));
		assertNull(CertificateParse.getSubjectDirectoryDateOfBirth(cifratura));
	}

	@Test
	public void puntoDiDistribuzioneEIdp() throws Exception {
		// percorso dell'estensione come in GestoreCRL.GetCRLDP1
		ASN1Sequence dp = (ASN1Sequence) ((ASN1Sequence) CertificateParse.getExtensionValue(firmatario,
				Extension.cRLDistributionPoints.getId())).getObjectAt(0);
		ASN1TaggedObject nome = (ASN1TaggedObject) dp.getObjectAt(0);
		assertEquals(URL, CertificateParse.getStringFromGeneralNames(nome.getObject()));

		// The CA's CRL must carry the same URL as its issuing distribution point and must not be
		// limited to CA certificates. The expired-certs-on-CRL date must equal the CA
		// certificate's notBefore.
		X509CRL crl = ca.crl();
		assertEquals(URL, CertificateParse.getIDP(crl));
		assertFalse(CertificateParse.getIDPOnlyContainsCACerts(crl));
		assertEquals(ca.getCertificato().getNotBefore(), CertificateParse.getExpiredCertsOnCRL(crl));
	}
}
