/*
 * Runs the verification example programs through their main methods against envelopes built in the
 * test, and checks what they print to System.out, captured by Buste.uscita. Each test first loads
 * a signing Vault from the shared environment, then writes the files the example reads into the
 * working directory. It then asserts on counted or contained phrases of the captured output. The
 * third test also changes the static CRL-proxy setting and System.in, and restores both in finally
 * so that later tests in the same JVM see the original values.
 */
package esempi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.cert.X509Certificate;

import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.junit.Test;

import evvalio.Ambiente;
import evvalio.Buste;
import evvalio.Vault;
import evvalio.countersigner;
import evvalio.initEnv;
import evvalio.parameters;
import evvalio.signer;

/**
 * Gli esempi di verifica, eseguiti dal loro main sugli argomenti documentati.
 */
public class EsempiVerificaTest {

	/**
	 * ENV and POLICY are the files that Ambiente.prepara writes into conf/, and they are passed as
	 * the first arguments of each example.
	 */
	private static final String ENV = "conf/Evvalio.properties", POLICY = "conf/Policy.properties";
	private static final byte[] DATI = "documento degli esempi".getBytes();

	/**
	 * Ambiente.prepara returns at once after its first run. The single Vault is wrapped in an
	 * array because signer and countersigner take Vault arrays.
	 */
	private static Vault[] vault() throws Exception {
		Ambiente.prepara();
		return new Vault[] { initEnv.loadSignEnv(Ambiente.PROVE + "/firmatario.p12", Ambiente.PASSWORD, 1) };
	}

	private static int conta(String testo, String parte) {
		// Counts occurrences by splitting. The limit -1 keeps trailing empty pieces, so "aXbX"
		// split on "X" gives ["a","b",""], and 3 - 1 = 2. Pattern.quote makes apostrophes and dots
		// match literally.
		return testo.split(java.util.regex.Pattern.quote(parte), -1).length - 1;
	}

	/** L9: busta controfirmata e poi firmata di nuovo, verificata in memoria. */
	@Test
	public void verificaConLetturaStream() throws Exception {
		Vault[] v = vault();
		X509Certificate[] cert = new X509Certificate[1];
		// cert is an out-parameter: sign fills cert[0] with the signer's certificate, which the
		// countersignature call below needs.
		CMSSignedData interna = signer.sign(new ByteArrayInputStream(DATI), new java.io.ByteArrayOutputStream(), v, cert, null);
		byte[] firma = ((SignerInformation) interna.getSignerInfos().getSigners().iterator().next()).getSignature();
		byte[] controfirmata = countersigner.addCounterSignature(interna, cert[0], firma, v).getEncoded();
		FileOutputStream out = new FileOutputStream("annidata.p7m");
		// The countersigned envelope becomes the content of a new signature. That gives three
		// signatures, the inner one, its countersignature and the outer one, hence the counts of 3
		// below.
		signer.sign(new ByteArrayInputStream(controfirmata), out, v, null, null);
		out.close();
		String uscita = Buste.uscita(new Buste.Programma() {
			public void esegui() throws Exception {
				EsVerificaConLettStr.main(new String[] { ENV, POLICY, "annidata.p7m" });
			}
		});
		assertEquals(3, conta(uscita, "Firma integra"));
		assertEquals(3, conta(uscita, "Certificato attendibile"));
		// The example writes the innermost extracted content next to its input, with the suffix
		// _verificato.
		assertEquals(new String(DATI), new String(Files.readAllBytes(new File("annidata.p7m_verificato").toPath())));
	}

	/** L10: firma staccata e verifica della sola integrita'. */
	@Test
	public void verificaStaccataESoloIntegrita() throws Exception {
		Vault[] v = vault();
		Files.write(new File("staccato.txt").toPath(), DATI);
		Files.write(new File("altro.txt").toPath(), "altro".getBytes());
		signer.streamSign("staccato.txt", "staccato.p7s", v, null, null, false);
		signer.sign("staccato.txt", "intera.p7m", v, null, null);
		String[] dati = { "staccato.txt", "altro.txt" };
		String[] attesi = { "Firma integra", "Verifica di integrita' della firma fallita" };
		// The same detached signature is checked against the signed file, expecting success, and
		// against a different file, expecting the integrity failure. attesi[i] doubles as the
		// assertion message.
		for (int i = 0; i < dati.length; i++) {
			// A final copy is needed because the anonymous class captures it.
			final String file = dati[i];
			assertTrue(attesi[i], Buste.uscita(new Buste.Programma() {
				public void esegui() throws Exception {
					EsVerificaDetached.main(new String[] { ENV, POLICY, "staccato.p7s", file });
				}
			}).contains(attesi[i]));
		}
		assertTrue(Buste.uscita(new Buste.Programma() {
			public void esegui() throws Exception {
				// This example takes only the environment file, with no policy, and checks the
				// attached envelope.
				EsVerificaSoloIntegritaFirma.main(new String[] { ENV, "intera.p7m" });
			}
		}).contains("Firma integra"));
	}

	/** L11: verifica a blocchi con il controllo del certificato e il menu che la guida. */
	@Test
	public void verificaABlocchiEMenu() throws Exception {
		Vault[] v = vault();
		Files.write(new File("blocchi.txt").toPath(), DATI);
		signer.sign("blocchi.txt", "blocchi.p7m", v, null, null);
		byte[] manomessa = Files.readAllBytes(new File("blocchi.p7m").toPath());
		// Flips the lowest bit of the first content byte. Decoding as ISO-8859-1 maps each byte to
		// one char, so the string index equals the byte offset.
		manomessa[new String(manomessa, "ISO-8859-1").indexOf("documento")] ^= 1;
		Files.write(new File("blocchi_manomesso.p7m").toPath(), manomessa);
		// l'esempio chiede la CRL: la si cerca al CDP dei certificati della CA stand-in (127.0.0.1)
		int proxy = parameters.PAR_USECRLPROXY;
		// The original System.in is saved so the scripted menu input can be undone in finally.
		InputStream in = System.in;
		try {
			// Set only for the two runs below; the previous value is put back in finally.
			parameters.PAR_USECRLPROXY = 0;
			String uscita = Buste.uscita(new Buste.Programma() {
				public void esegui() throws Exception {
					EsempioVerificaABlocchi.main(new String[] { ENV, POLICY, "blocchi.p7m", "true", "VER_FIRMA", "true", "FIRMAEUROPEA",
							"VER_MARCATEMPORALE" });
				}
			});
			assertTrue(uscita.contains("Certificato attendibile"));
			assertTrue(uscita.contains("Firma integra"));
			// Scripted menu answers, one per line: choice 2, the tampered file, an empty line,
			// then 5. After these the program is expected to end and print its termination
			// message.
			System.setIn(new ByteArrayInputStream("2\nblocchi_manomesso.p7m\n\n5\n".getBytes()));
			uscita = Buste.uscita(new Buste.Programma() {
				public void esegui() throws Exception {
					ScegliTipoVerifica.main(new String[] { ENV, POLICY, "blocchi.p7m" });
				}
			});
			// blocchi.p7m verified above, so the integrity failure can only come from the tampered
			// file named on stdin.
			assertTrue(uscita.contains("Verifica di integrita' della firma fallita"));
			assertTrue(uscita.contains("Il programma e' terminato"));
		} finally {
			parameters.PAR_USECRLPROXY = proxy;
			System.setIn(in);
		}
	}
}
