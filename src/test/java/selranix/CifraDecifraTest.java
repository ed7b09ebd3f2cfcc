/*
 * Encrypts a file for three recipient certificates and decrypts it with the cifratura private key.
 * Of the three certificates, only cifratura.cer carries keyEncipherment.
 */
package selranix;

import static org.junit.Assert.assertEquals;

import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.PrivateKey;

import org.junit.Test;

import evvalio.Ambiente;
import stubs.AutoritaCertificazione;

public class CifraDecifraTest {

	/**
	 * selranix: cifra un file per i certificati (quelli senza keyEncipherment o senza keyUsage sono scartati) e lo
	 * decifra con la chiave privata.
	 */
	@Test
	public void cifraEDecifraUnFile() throws Exception {
		// A keyUsage of 0 makes emetti omit the extension entirely; firmatario.cer has
		// nonRepudiation only.
		AutoritaCertificazione.salva("senzaku.cer", Ambiente.prepara().emetti(AutoritaCertificazione.nuovaChiave().getPublic(), "CN=SENZA KU, C=IT", 0, null, false).getEncoded());
		String p = Ambiente.PROVE + "/";
		Files.write(Paths.get("selranix.txt"), "documento riservato".getBytes());
		cifra.encrypt("selranix.txt", "selranix.enc", new String[] { p + "firmatario.cer", "senzaku.cer", p + "cifratura.cer" });
		KeyStore ks = KeyStore.getInstance("PKCS12");
		ks.load(new FileInputStream(p + "cifratura.p12"), Ambiente.PASSWORD.toCharArray());
		// emettiESalva stores each key under its own name as alias, so the cifratura key is read
		// under "cifratura".
		decifra.desecure("selranix.enc", "selranix.dec", (PrivateKey) ks.getKey("cifratura", Ambiente.PASSWORD.toCharArray()));
		assertEquals("documento riservato", new String(Files.readAllBytes(Paths.get("selranix.dec"))));
	}
}
