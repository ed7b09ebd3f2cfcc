/*
 * Runs the EvvaLio verification commands through main and checks their captured output by
 * substring. Each test calls Ambiente.prepara to get the test CA and keys. It then builds its own
 * inputs: certificates with chosen validity windows, a good, a tampered and a foreign-CA envelope,
 * or a certificate placed in the certificati folder.
 */
package evvalio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.security.KeyPair;
import java.util.Date;

import org.bouncycastle.asn1.x509.KeyUsage;
import org.junit.Test;

import stubs.AutoritaCertificazione;

/**
 * I comandi di verifica di EvvaLio: SCADENZA, VERIFICA, VERIFICASTREAM, VERIFICACERTIFICATO.
 */
public class VerificaComandiTest {

	/**
	 * The first two arguments for commands that need an environment; SCADENZA and
	 * VERIFICACERTIFICATO are called without them.
	 */
	private static final String ENV = "conf/Evvalio.properties", POLICY = "conf/Policy.properties";

	/**
	 * Runs main with the given arguments and returns the text that Buste.uscita collects while it
	 * runs, so assertions can search the command's messages.
	 */
	private static String evvalio(final String... args) throws Exception {
		return Buste.uscita(new Buste.Programma() {
			public void esegui() throws Exception {
				EvvaLio.main(args);
			}
		});
	}

	@Test
	public void scadenza() throws Exception {
		AutoritaCertificazione ca = Ambiente.prepara();
		long ora = System.currentTimeMillis(), g = AutoritaCertificazione.GIORNO;
		// Three windows measured from now: yesterday to tomorrow (valid), two days ago to
		// yesterday (expired), and tomorrow to the day after (not yet valid). Each index matches
		// the expected text in attese.
		long[][] periodi = { { ora - g, ora + g }, { ora - 2 * g, ora - g }, { ora + g, ora + 2 * g } };
		String[] attese = { "SCADRA' IL", "SCADUTO IL", "NON ANCORA VALIDO" };
		for (int i = 0; i < periodi.length; i++) {
			// Each pass overwrites the same scadenza.cer with a fresh key and the window for that
			// index.
			AutoritaCertificazione.salva("scadenza.cer", ca.emetti(AutoritaCertificazione.nuovaChiave().getPublic(), "CN=PROVA, C=IT",
					KeyUsage.nonRepudiation, null, false, new Date(periodi[i][0]), new Date(periodi[i][1])).getEncoded());
			assertTrue(attese[i], evvalio("SCADENZA", "scadenza.cer", "-").contains(attese[i]));
		}
		// il terzo argomento, inutilizzato, si puo' omettere
		assertTrue(evvalio("SCADENZA", "scadenza.cer").contains("NON ANCORA VALIDO"));
	}

	@Test
	public void verificaEVerificaStream() throws Exception {
		Ambiente.prepara();
		FileWriter w = new FileWriter("verifica.txt");
		w.write("documento da verificare");
		w.close();
		// Produces verifica.txt.p7m with the content included, which is why the text can be found
		// inside the envelope bytes below.
		evvalio(ENV, POLICY, "FIRMA", "verifica.txt", Ambiente.PASSWORD);
		byte[] busta = Files.readAllBytes(new File("verifica.txt.p7m").toPath());
		// ISO-8859-1 maps each byte to one char, so the string index is also the byte offset.
		// Flipping the low bit of the first byte of "documento" changes the signed content but
		// keeps the structure parseable.
		busta[new String(busta, "ISO-8859-1").indexOf("documento")] ^= 1;
		Files.write(new File("manomesso.p7m").toPath(), busta);
		// A CA that is not in the trust store; the envelope it certifies must be reported as
		// untrusted.
		AutoritaCertificazione altra = new AutoritaCertificazione("CN=Altra CA, C=IT", Ambiente.URL_CRL);
		KeyPair kp = AutoritaCertificazione.nuovaChiave();
		Files.write(new File("estranea.p7m").toPath(), Buste.firma("x".getBytes(), kp,
				altra.emetti(kp.getPublic(), "CN=ESTRANEO, C=IT", KeyUsage.nonRepudiation, null, true), new Date(), true));
		for (String comando : new String[] { "VERIFICA", "VERIFICASTREAM" }) {
			// Deleting the extracted file first means the content check below proves this command
			// wrote it again.
			new File("verifica.txt").delete();
			String buona = evvalio(ENV, POLICY, comando, "verifica.txt.p7m");
			assertEquals("documento da verificare", new String(Files.readAllBytes(new File("verifica.txt").toPath())));
			assertTrue(buona.contains("Certificato attendibile") && buona.contains("Firma integra"));
			assertTrue(evvalio(ENV, POLICY, comando, "manomesso.p7m").contains("Verifica di integrita' della firma fallita"));
			assertTrue(evvalio(ENV, POLICY, comando, "estranea.p7m").contains("CA non attendibile"));
		}
	}

	@Test
	public void verificaCertificato() throws Exception {
		Ambiente.prepara();
		new File("certificati").mkdirs();
		// VERIFICACERTIFICATO run with "-" reports on certificati/EntrateTF.cer, so the signer
		// certificate is copied to that name, replacing any earlier copy.
		Files.copy(new File(Ambiente.PROVE, "firmatario.cer").toPath(), new File("certificati/EntrateTF.cer").toPath(),
				java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		String uscita = evvalio("VERIFICACERTIFICATO", "-", "-");
		assertTrue(uscita.contains("Certificato attendibile"));
		assertTrue(uscita.contains("certificati/EntrateTF.cer senza errori"));
	}
}
