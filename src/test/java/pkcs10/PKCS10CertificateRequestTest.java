/*
 * Drives PKCS10CertificateRequest end to end in a fixed working folder. CERTREQ makes a key and a
 * request, the test CA issues certificates from requests, CERTIMP imports a certificate back, and
 * ELENCO lists the aliases. The test checks the request's signature, subject, key size and that
 * its key is the one stored in UTEF.P12. It also checks that CERTIMP accepts only a certificate
 * matching the selected key and leaves the keystore unchanged when it rejects one.
 */
package pkcs10;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequest;
import org.junit.Test;

import evvalio.Ambiente;
import evvalio.parameters;
import stubs.AutoritaCertificazione;

/**
 * Richiesta PKCS#10 (CERTREQ), importazione del certificato emesso (CERTIMP) ed elenco degli
 * alias, con i percorsi fissi del main relativi alla cartella di lavoro.
 */
public class PKCS10CertificateRequestTest {

	/**
	 * The folder where the main entry reads and writes its files; the test creates it before
	 * CERTREQ.
	 */
	private static final String DIR = "D:/Progetti/Selranix/commons/pkcs10";

	/**
	 * Opens a PKCS#12 from DIR with the BouncyCastle provider, using the same password the test
	 * passes to generateCertificate.
	 */
	private static KeyStore carica(String file) throws Exception {
		KeyStore ks = KeyStore.getInstance("PKCS12", "BC");
		FileInputStream in = new FileInputStream(DIR + "/" + file);
		ks.load(in, "PASSWORD".toCharArray());
		in.close();
		return ks;
	}

	@Test
	public void richiestaImportazioneEElenco() throws Exception {
		AutoritaCertificazione ca = Ambiente.prepara();
		Files.createDirectories(Paths.get(DIR));
		PKCS10CertificateRequest.main(new String[] { "CERTREQ" });
		byte[] richiesta = Files.readAllBytes(Paths.get(DIR, "reqfirma.p10"));
		JcaPKCS10CertificationRequest r = new JcaPKCS10CertificationRequest(richiesta);
		assertTrue(r.isSignatureValid(new JcaContentVerifierProviderBuilder().build(r.getPublicKey())));
		// The request subject must be PAR_ENROLLDN with the fixed identifier appended; X500Name
		// equality compares the parsed names.
		assertEquals(new X500Name(parameters.PAR_ENROLLDN + "XXXYYY00A00Z000K"), r.getSubject());
		// CERTREQ must produce a 2048-bit RSA key.
		assertEquals(2048, ((RSAPublicKey) r.getPublicKey()).getModulus().bitLength());
		// The key in the request must be the one stored under alias utec, proving CERTREQ saved
		// the key it certified.
		assertEquals(r.getPublicKey(), carica("UTEF.P12").getCertificate("utec").getPublicKey());

		// CERTIMP legge UTEC.P12, alias Crypt_Keypair0: la chiave e la sua richiesta vengono dalla
		// stessa chiamata di libreria che usa CERTREQ; l'altra chiave del keystore resta
		new PKCS10CertificateRequest().generateCertificate("XXXYYY00A00Z000K", "PASSWORD", "00000000", "UTEC.P12",
				"Crypt_Keypair0", DIR, "reqcifra.p10");
		// A second entry under another alias: the import must leave it in place, and ELENCO must
		// list it.
		new PKCS10CertificateRequest().generateCertificate("XXXYYY00A00Z000K", "PASSWORD", "00000000", "UTEC.P12",
				"altra", DIR, "altra.p10");
		// Issues a certificate for the Crypt_Keypair0 request; CERTIMP reads it from
		// publicCert.cer in DIR.
		X509Certificate emesso = ca.emettiDaRichiesta(Files.readAllBytes(Paths.get(DIR, "reqcifra.p10")));
		AutoritaCertificazione.salva(DIR + "/publicCert.cer", emesso.getEncoded());
		PKCS10CertificateRequest.main(new String[] { "CERTIMP" });
		assertEquals(emesso, carica("UTEC.P12").getCertificate("Crypt_Keypair0"));

		// un certificato emesso per un'altra chiave (quella di CERTREQ) e' rifiutato
		AutoritaCertificazione.salva(DIR + "/publicCert.cer", ca.emettiDaRichiesta(richiesta).getEncoded());
		// The certificate now in publicCert.cer is for the CERTREQ key, so the import must fail
		// with this exact message and leave the stored certificate as it was.
		try {
			PKCS10CertificateRequest.main(new String[] { "CERTIMP" });
			fail("importato un certificato di un'altra chiave");
		} catch (Exception e) {
			assertEquals("Il certificato non corrisponde alla chiave selezionata", e.getMessage());
		}
		assertEquals(emesso, carica("UTEC.P12").getCertificate("Crypt_Keypair0"));

		// System.out is swapped to capture the listing and restored in finally, even if main
		// throws.
		PrintStream out = System.out;
		ByteArrayOutputStream elenco = new ByteArrayOutputStream();
		System.setOut(new PrintStream(elenco));
		try {
			PKCS10CertificateRequest.main(new String[] { "ELENCO" });
		} finally {
			System.setOut(out);
		}
		assertTrue(elenco.toString().contains("Trovato alias Crypt_Keypair0"));
		assertTrue(elenco.toString().contains("Trovato alias altra"));
	}
}
