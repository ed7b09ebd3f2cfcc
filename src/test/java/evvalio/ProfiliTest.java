/*
 * Issues certificates from the test CA, each with a chosen DN, key usage, extended key usage and
 * QC flag. It validates each one under a named policy and asserts the code reported by each
 * profile check. policyProfili must run first: it writes and loads the policy file that maps each
 * VER_P_ name to a profile on the CNIPA store. The second test runs the
 * EsempioValidazioneCertificato sample and checks its printed messages.
 */
package evvalio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.FileWriter;
import java.math.BigInteger;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;
import java.util.Vector;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.Test;

import certstore.CertStorePool;
import esempi.EsempioValidazioneCertificato;
import stubs.AutoritaCertificazione;
import utility.Errors;
import utility.VerifyUtils;

/**
 * La validazione di un certificato con i profili (classi Certificato) nominati dalle policy.
 */
public class ProfiliTest {

	/**
	 * Short names for the KeyUsage bits. They are OR'd together when several usages are needed,
	 * for example NR | DS.
	 */
	private static final int NR = KeyUsage.nonRepudiation, DS = KeyUsage.digitalSignature;

	/** Policy di prova: un profilo sul certstore CNIPA (quello della CA stand-in). */
	private static void policyProfili() throws Exception {
		Ambiente.prepara();
		FileWriter w = new FileWriter("conf/Profili.properties");
		// Each line has the form VER_P_CIFRA=CIFRA,CNIPA, meaning policy name = profile,
		// certstore.
		for (String p : new String[] { "CIFRA", "SSLCLIENT", "ENTRATE", "TERRITORIO", "DOGANE", "CERTIFICATOBASE" })
			w.write("VER_P_" + p + "=" + p + ",CNIPA\n");
		w.close();
		// The writer is closed before loading, so the whole file is on disk when CertStorePool
		// reads it.
		CertStorePool.load(Ambiente.PASSWORD, "conf/Profili.properties", true);
	}

	private static X509Certificate emetti(String dn, int ku, KeyPurposeId eku, boolean qc) throws Exception {
		// Each certificate gets a new key pair, and only its public key goes into the certificate.
		return Ambiente.ca.emetti(AutoritaCertificazione.nuovaChiave().getPublic(), dn, ku, eku, qc);
	}

	private static RisultatiVerifica valida(X509Certificate cert, String policy) throws Exception {
		RisultatiVerifica r = new RisultatiVerifica();
		// eseguiControlli must return 0 even when single checks fail. Those failures show up only
		// as codes in VerifyChecks.
		assertEquals(0, new ValidaCertificato(cert, policy, null).eseguiControlli(r));
		return r;
	}

	@Test
	public void regoleDeiProfili() throws Exception {
		policyProfili();
		String dogane = "CN=RSSMRA70A01H501U-1, O=Agenzia delle Dogane, C=IT", altro = "CN=RSSMRA70A01H501U-1, O=Altro, C=IT";
		// Under CIFRA, keyEncipherment passes both key usage and trust. Under the same profile,
		// digitalSignature alone gives 163 on key usage and 92 on trust.
		VerifyChecks ok = valida(emetti("CN=BIANCHI ANNA, C=IT", KeyUsage.keyEncipherment, null, false), "VER_P_CIFRA").getVerifyChecks();
		assertEquals(0, ok.getKeyUsageCodeCheck());
		assertEquals(0, ok.getSignerTrustCodeCheck());
		VerifyChecks ko = valida(emetti("CN=BIANCHI ANNA, C=IT", DS, null, false), "VER_P_CIFRA").getVerifyChecks();
		assertEquals(163, ko.getKeyUsageCodeCheck());
		assertEquals(92, ko.getSignerTrustCodeCheck());

		// Under SSLCLIENT, clientAuth gives 0 on the extended key usage check and serverAuth gives
		// 151.
		assertEquals(0, valida(emetti("CN=client, C=IT", DS, KeyPurposeId.id_kp_clientAuth, false), "VER_P_SSLCLIENT").getVerifyChecks().getExtendedKeyUsageCodeCheck());
		assertEquals(151, valida(emetti("CN=client, C=IT", DS, KeyPurposeId.id_kp_serverAuth, false), "VER_P_SSLCLIENT").getVerifyChecks().getExtendedKeyUsageCodeCheck());

		// Under DOGANE, getSignerCF returns the CN value without its "-1" suffix, and the CF check
		// passes. The ENTRATE and TERRITORIO profiles accept the same CN when it is paired with
		// their own organization name.
		RisultatiVerifica r = valida(emetti(dogane, NR, null, false), "VER_P_DOGANE");
		assertEquals(0, r.getVerifyChecks().getCFCodeCheck());
		assertEquals("RSSMRA70A01H501U", r.getSignerCF());
		assertEquals(0, r.getVerifyChecks().getKeyUsageCodeCheck());
		assertEquals(0, valida(emetti(dogane.replace("Dogane", "Entrate"), NR, null, false), "VER_P_ENTRATE").getVerifyChecks().getCFCodeCheck());
		assertEquals(0, valida(emetti(dogane.replace("delle Dogane", "del Territorio"), NR, null, false), "VER_P_TERRITORIO").getVerifyChecks().getCFCodeCheck());
		for (String p : new String[] { "VER_P_DOGANE", "VER_P_ENTRATE", "VER_P_TERRITORIO" }) {
			// With organization "Altro", each of the three profiles gives 166 on the CF check. The
			// NR | DS usage gives 163 on key usage.
			VerifyChecks vc = valida(emetti(altro, NR | DS, null, false), p).getVerifyChecks();
			assertEquals(p, 166, vc.getCFCodeCheck());
			// TELEMATICO: solo nonRepudiation
			assertEquals(p, 163, vc.getKeyUsageCodeCheck());
		}

		// Under VER_FIRMA, a QC certificate with nonRepudiation passes the QC check. A non-QC
		// certificate with digitalSignature alone gives 158 on QC and 163 on key usage.
		assertEquals(0, valida(emetti("CN=ROSSI MARIO, C=IT", NR, null, true), "VER_FIRMA").getVerifyChecks().getQCCodeCheck());
		VerifyChecks firma = valida(emetti("CN=ROSSI MARIO, C=IT", DS, null, false), "VER_FIRMA").getVerifyChecks();
		assertEquals(158, firma.getQCCodeCheck());
		assertEquals(163, firma.getKeyUsageCodeCheck());
		// CERTIFICATOBASE reports no errors for a certificate that has only digitalSignature.
		assertEquals(0, valida(emetti("CN=X, C=IT", DS, null, false), "VER_P_CERTIFICATOBASE").getVerifyChecks().checksWithErrors());

		// DIGITPA: l'impronta non e' quella attesa
		RisultatiVerifica digitpa = valida(emetti("CN=ROSSI MARIO, C=IT", NR, null, true), "VER_DIGITPA");
		// VER_DIGITPA gives 90 on the fingerprint check. getVerifyResults fills the vector with
		// Errors objects, and the first one lists 90 among its certificate error codes.
		assertEquals(90, digitpa.getVerifyChecks().getFingerprintCodeCheck());
		Vector errori = new Vector();
		VerifyUtils.getVerifyResults(digitpa, errori);
		assertTrue(Arrays.asList(((Errors) errori.get(0)).getCodiciErroriCertificato()).contains(90));
	}

	@Test
	public void esempioValidazioneCertificato() throws Exception {
		policyProfili();
		// The certificate has digitalSignature, keyEncipherment and dataEncipherment. CIFRA
		// rejects it, and the sample prints the usages in that order.
		AutoritaCertificazione.salva("cifra.cer", emetti("CN=BIANCHI ANNA, C=IT", DS | KeyUsage.keyEncipherment | KeyUsage.dataEncipherment, null, false).getEncoded());
		// Buste.uscita runs the program and returns the text it printed.
		String uscita = Buste.uscita(new Buste.Programma() {
			public void esegui() throws Exception {
				EsempioValidazioneCertificato.main(new String[] { "conf/Evvalio.properties", "conf/Profili.properties", "cifra.cer", "VER_P_CIFRA" });
			}
		});
		assertTrue(uscita.contains("VERIFICA TERMINATA CON ERRORE"));
		assertTrue(uscita.contains("Key usage non valido: digitalSignature,keyEncipherment,dataEncipherment"));

		// SSLCLIENT: client authentication dopo server authentication nell'extended key usage
		long ora = System.currentTimeMillis();
		// The certificate is built by hand rather than with emetti so that the extended key usage
		// can list two purposes in a set order. The serial is the current time in milliseconds,
		// and validity is one day either side of now.
		JcaX509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(Ambiente.ca.getCertificato(), BigInteger.valueOf(ora), new Date(ora - AutoritaCertificazione.GIORNO),
				new Date(ora + AutoritaCertificazione.GIORNO), new X500Name("CN=client, C=IT"), AutoritaCertificazione.nuovaChiave().getPublic());
		b.addExtension(Extension.keyUsage, true, new KeyUsage(DS));
		// The authority key identifier is taken from the CA certificate.
		b.addExtension(Extension.authorityKeyIdentifier, false, new JcaX509ExtensionUtils().createAuthorityKeyIdentifier(Ambiente.ca.getCertificato()));
		// serverAuth comes before clientAuth in the list, and SSLCLIENT still reports the extended
		// key usage as correct.
		b.addExtension(Extension.extendedKeyUsage, false, new ExtendedKeyUsage(new KeyPurposeId[] { KeyPurposeId.id_kp_serverAuth, KeyPurposeId.id_kp_clientAuth }));
		// Signed with SHA256withRSA using the test CA's private key, then saved as DER in
		// client.cer.
		AutoritaCertificazione.salva("client.cer", b.build(new JcaContentSignerBuilder("SHA256withRSA").build(Ambiente.ca.getChiavePrivata())).getEncoded());
		uscita = Buste.uscita(new Buste.Programma() {
			public void esegui() throws Exception {
				EsempioValidazioneCertificato.main(new String[] { "conf/Evvalio.properties", "conf/Profili.properties", "client.cer", "VER_P_SSLCLIENT" });
			}
		});
		assertTrue(uscita.contains("VERIFICA TERMINATA SENZA ERRORI"));
		assertTrue(uscita.contains("ExtendedKeyUsage corretto"));
	}
}
