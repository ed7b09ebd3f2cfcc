/*
 * Runs the encryption and envelope example programs and checks their outputs against the original
 * text. One test encrypts and decrypts with the streaming and the in-memory examples, including a
 * recipient the in-memory example refuses. Another turns data and its detached signature into an
 * attached PKCS#7 envelope and verifies it. The last checks that the 3DES key written by DESUtils
 * decrypts text encrypted with it.
 */
package esempi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.cert.X509Certificate;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.util.Arrays;
import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.util.encoders.Hex;
import org.junit.Test;

import evvalio.Ambiente;
import evvalio.PilaRisultatiVerifica;
import evvalio.decrypter;
import evvalio.initEnv;
import evvalio.signer;
import evvalio.verifier;

public class CifraturaEsempiTest {

	private static final String TESTO = "documento riservato";

	private static String leggi(String file) throws Exception {
		return new String(Files.readAllBytes(Paths.get(file)));
	}

	/**
	 * EsempioCifraDecifraStreaming (chiave da DECRYPTKEY dell'env) ed EsempioCifraturaDecifratura
	 * (keystore nel percorso fisso D:/Progetti/..., relativo fuori da Windows), che si ferma
	 * se la cifratura fallisce.
	 */
	@Test
	public void cifraturaEDecifraturaInStreamingEInMemoria() throws Exception {
		String cartella = "D:/Progetti/Selranix/certificati";
		new File(cartella).mkdirs();
		// Ambiente.prepara returns the test CA, which issues a key-encipherment certificate and
		// keystore named EntrateTC in the folder the in-memory example reads.
		Ambiente.prepara().emettiESalva(cartella, "EntrateTC", "KEYSTORE_PASSWORD", "CN=ENTRATE, O=Stand-in, C=IT",
				KeyUsage.keyEncipherment, null, false);
		Files.write(Paths.get("esempio.txt"), TESTO.getBytes());
		EsempioCifraDecifraStreaming.main(new String[] { "conf/Evvalio.properties", "esempio.txt", Ambiente.PASSWORD,
				Ambiente.PROVE + "/cifratura.cer" });
		// The streaming example writes the recovered plaintext to the input name plus .decrypted.
		assertEquals(TESTO, leggi("esempio.txt.decrypted"));
		// The output is deleted so the next assertion reads only what the second example writes.
		new File("esempio.txt.decrypted").delete();
		EsempioCifraturaDecifratura.main(new String[] { "conf/Evvalio.properties", "esempio.txt", "", cartella + "/EntrateTC.cer" });
		assertEquals(TESTO, leggi("esempio.txt.decrypted"));
		// un destinatario senza keyEncipherment ferma l'esempio gia' alla cifratura
		try {
			EsempioCifraturaDecifratura.main(new String[] { "conf/Evvalio.properties", "esempio.txt", "", Ambiente.PROVE + "/firmatario.cer" });
			fail();
		} catch (Exception e) {
			assertEquals("I certificati specificati non sono adeguati per la cifra", e.getMessage());
		}
	}

	/**
	 * EsCreabustapkcs7: i dati e la loro firma detached (signer.streamSign) diventano una busta attached che si verifica.
	 */
	@Test
	public void bustaAttachedDaFirmaDetached() throws Exception {
		Ambiente.prepara();
		Files.write(Paths.get("dati.txt"), TESTO.getBytes());
		// The signing environment is loaded from the signer's keystore before streamSign writes
		// the detached signature to dati.sig.
		initEnv.loadSignEnv(Ambiente.PROVE + "/firmatario.p12", Ambiente.PASSWORD, 1);
		signer.streamSign("dati.txt", "dati.sig", null, new X509Certificate[1], null, false);
		EsCreabustapkcs7.main(new String[] { "conf/Evvalio.properties", "dati.txt", "dati.sig", "dati.txt.p7m" });
		PilaRisultatiVerifica pila = new PilaRisultatiVerifica();
		// Verifying the attached envelope extracts the data, which must match the original text
		// with no failed checks.
		verifier.desecure("dati.txt.p7m", "dati.estratto", pila);
		assertEquals(0, pila.topRisultati()[0].getVerifyChecks().checksWithErrors());
		assertEquals(TESTO, leggi("dati.estratto"));
	}

	/**
	 * DESUtils: la chiave 3DES condivisa di sharedkey.bin apre con decrypter.doDecipher un testo cifrato DESede/CBC.
	 */
	@Test
	public void chiaveCondivisa3DES() throws Exception {
		DESUtils.main(new String[0]);
		byte[] chiave = Files.readAllBytes(Paths.get("sharedkey.bin"));
		// sharedkey.hex must hold the same key as lowercase hex text.
		assertEquals(new String(Hex.encode(chiave)), leggi("sharedkey.hex"));
		Cipher c = Cipher.getInstance("DESede/CBC/PKCS5Padding");
		c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(chiave, "DESede"));
		byte[] cifrato = c.doFinal(TESTO.getBytes());
		// doDecipher receives the Base64 of the cipher's IV followed by the CBC ciphertext, and
		// must return the original text.
		assertEquals(TESTO, decrypter.doDecipher(chiave, new String(Base64.encode(Arrays.concatenate(c.getIV(), cifrato)))));
	}
}
