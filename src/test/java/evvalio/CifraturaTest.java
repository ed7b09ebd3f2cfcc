/*
 * Tests encryption and decryption through EvvaLio's CIFRA and DECIFRA commands and through
 * encrypter and decrypter directly. Keys and certificates come from the shared prove/ folder.
 * Recipients whose certificate lacks keyEncipherment are expected to be skipped, and a request
 * with none left is refused. Tests that load DECRYPTKEY from a properties file save the static
 * parameters.PAR_DECRYPTKEY first and restore it in finally.
 */
package evvalio;

import static evvalio.Ambiente.scrivi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cms.CMSEnvelopedData;
import org.bouncycastle.cms.CMSEnvelopedDataGenerator;
import org.junit.Test;

import exceptions.RepositoryException;
import stubs.AutoritaCertificazione;

public class CifraturaTest {

	private static final String TESTO = "documento riservato";
	private static final String P = Ambiente.PROVE + "/";

	static String leggi(String file) throws Exception {
		return new String(Files.readAllBytes(Paths.get(file)));
	}

	/**
	 * E10, E12: cifra per due destinatari (il certificato di firma, senza keyEncipherment, e' scartato)
	 * e ciascuno decifra con la propria chiave, indicata da DECRYPTKEY.
	 */
	@Test
	public void cifraEDecifraDaRigaDiComando() throws Exception {
		// Issues a second encryption key and certificate with keyEncipherment only, saved as
		// cifratura2 under prove/.
		Ambiente.prepara().emettiESalva(Ambiente.PROVE, "cifratura2", Ambiente.PASSWORD, "CN=NERI ANNA, O=Stand-in, C=IT",
				KeyUsage.keyEncipherment, null, false);
		scrivi("riservato.txt", TESTO);
		// Three candidate recipients: firmatario.cer is expected to be dropped, leaving two.
		EvvaLio.main(new String[] { "CIFRA", "riservato.txt", P + "cifratura.cer", P + "firmatario.cer", P + "cifratura2.cer" });
		String chiave = parameters.PAR_DECRYPTKEY;
		try {
			for (String k : new String[] { "cifratura", "cifratura2" }) {
				scrivi("decifra.properties", "DECRYPTKEY=" + P + k + ".p12\n");
				// Deleting the plaintext first proves that the read below comes from this
				// decryption.
				new File("riservato.txt").delete();
				EvvaLio.main(new String[] { "DECIFRA", "decifra.properties", "riservato.txt.enc", Ambiente.PASSWORD });
				assertEquals(TESTO, leggi("riservato.txt"));
			}
		} finally {
			parameters.PAR_DECRYPTKEY = chiave;
		}
	}

	/**
	 * Rifiuti: nessun destinatario con keyEncipherment; chiave di decifratura senza keyEncipherment;
	 * password del keystore errata.
	 */
	@Test
	public void rifiutiDiCifraEDecifra() throws Exception {
		Ambiente.prepara();
		scrivi("rifiuto.txt", TESTO);
		try {
			// The only recipient is the signing certificate, so the whole request must be refused
			// with this message.
			EvvaLio.main(new String[] { "CIFRA", "rifiuto.txt", P + "firmatario.cer" });
			fail();
		} catch (Exception e) {
			assertEquals("I certificati specificati non sono adeguati per la cifra", e.getMessage());
		}
		EvvaLio.main(new String[] { "CIFRA", "rifiuto.txt", P + "cifratura.cer" });
		String chiave = parameters.PAR_DECRYPTKEY;
		try {
			// The signing key lacks keyEncipherment, so decryption must fail with a
			// RepositoryException as the cause.
			scrivi("firma.properties", "DECRYPTKEY=" + P + "firmatario.p12\n");
			try {
				EvvaLio.main(new String[] { "DECIFRA", "firma.properties", "rifiuto.txt.enc", Ambiente.PASSWORD });
				fail();
			} catch (Exception e) {
				assertTrue(e.getCause() instanceof RepositoryException);
			}
			scrivi("decifra.properties", "DECRYPTKEY=" + P + "cifratura.p12\n");
			try {
				// With a wrong password the RepositoryException is thrown directly, not wrapped.
				EvvaLio.main(new String[] { "DECIFRA", "decifra.properties", "rifiuto.txt.enc", "sbagliata" });
				fail();
			} catch (RepositoryException e) {
			}
		} finally {
			parameters.PAR_DECRYPTKEY = chiave;
		}
	}

	/**
	 * La busta in memoria usa PAR_ENCRYPTION_ALG (AES-256), quella in streaming 3DES: ciascuna si apre con
	 * l'altro modo di decifrare; decryptLargeData2 decifra con la chiave del keystore che corrisponde al destinatario,
	 * senza Vault predefinito. Un certificato senza keyUsage e' scartato.
	 */
	@Test
	public void bustaInMemoriaEInStreaming() throws Exception {
		// A key usage of 0 gives a certificate that encrypt must leave out, so two certificates
		// yield one RecipientInfo.
		X509Certificate senzaKU = Ambiente.prepara().emetti(AutoritaCertificazione.nuovaChiave().getPublic(), "CN=SENZA KU, C=IT", 0, null, false);
		X509Certificate[] certs = { CertificateUtils.makeX509Cert(P + "cifratura.cer"), senzaKU };
		Vault v = new Vault(P + "cifratura.p12", "PKCS12");
		v.Open(Ambiente.PASSWORD);
		byte[] inMemoria = encrypter.encrypt(TESTO.getBytes(), certs);
		assertEquals(CMSEnvelopedDataGenerator.AES256_CBC, new CMSEnvelopedData(inMemoria).getEncryptionAlgOID());
		assertEquals(1, new CMSEnvelopedData(inMemoria).getRecipientInfos().size());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The in-memory envelope opened by the streaming decrypter shows the two formats
		// interoperate.
		decrypter.desecureLargeData(new ByteArrayInputStream(inMemoria), out, v, null);
		assertEquals(TESTO, out.toString());

		out = new ByteArrayOutputStream();
		encrypter.stream_encrypt(new ByteArrayInputStream(TESTO.getBytes()), out, certs);
		byte[] streaming = out.toByteArray();
		assertEquals(CMSEnvelopedDataGenerator.DES_EDE3_CBC, new CMSEnvelopedData(streaming).getEncryptionAlgOID());
		assertEquals(TESTO, new String(decrypter.desecure(new ByteArrayInputStream(streaming), v)));

		Files.write(Paths.get("streaming.enc"), streaming);
		KeyStore ks = KeyStore.getInstance("PKCS12");
		ks.load(new FileInputStream(P + "cifratura.p12"), Ambiente.PASSWORD.toCharArray());
		// Clears the decrypter's default Vault, so decryptLargeData2 must take the key from ks; it
		// returns 0 on success.
		decrypter.setVault(null);
		assertEquals(0, decrypter.decryptLargeData2(ks, Ambiente.PASSWORD, "streaming.enc", "streaming.txt", "BC", new String[1]));
		assertEquals(TESTO, leggi("streaming.txt"));
	}
}
