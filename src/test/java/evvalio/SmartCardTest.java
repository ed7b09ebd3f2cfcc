/*
 * Signs a file from the EvvaLio command line with a key held on a SoftHSM2 token, first with a
 * wrong PIN and then with the right one, and checks the resulting envelope. The test issues a
 * certificate, runs the shell script that loads it into the token, and registers a SunPKCS11
 * provider built from the script's security file. It then writes a properties file that selects
 * the smartcard key. The finally block restores the global state it changes (the signing key in
 * parameters and the registered provider), so later tests keep signing with the PKCS#12 key.
 */
package evvalio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.Provider;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.Properties;

import javax.security.auth.login.FailedLoginException;

import org.bouncycastle.asn1.x509.KeyUsage;
import org.junit.Assume;
import org.junit.Test;

import stubs.AutoritaCertificazione;

/**
 * Firma da riga di comando con la chiave sulla smart card: il token SoftHSM2 preparato da
 * stubs/smartcard.sh, registrato come SunPKCS11-smartcard con la configurazione di
 * stubs/smartcard.security. Senza softhsm2 il test e' saltato, tranne in CI.
 */
public class SmartCardTest {

	/**
	 * Passed to the setup script as the token PIN and later as the correct last argument of FIRMA;
	 * "0000" is used as the wrong one.
	 */
	private static final String PIN = "4321";

	@Test
	public void firmaConSmartCard() throws Exception {
		// The test is skipped only when the library is absent and CI is unset; under CI a missing
		// library makes it fail later instead.
		Assume.assumeTrue(new File("/usr/lib/softhsm/libsofthsm2.so").exists() || System.getenv("CI") != null);
		AutoritaCertificazione ca = Ambiente.prepara();
		X509Certificate carta = ca.emettiESalva(Ambiente.PROVE, "carta", Ambiente.PASSWORD,
				"CN=NERI PAOLA, SURNAME=NERI, GIVENNAME=PAOLA, SERIALNUMBER=TINIT-NRIPLA70A41H501X, O=Stand-in, C=IT",
				KeyUsage.nonRepudiation, null, true);
		// The basedir system property locates the stubs folder; without it the path falls back to
		// two directories above the working folder.
		String stubs = new File(System.getProperty("basedir", "../.."), "stubs").getAbsolutePath();
		ProcessBuilder pb = new ProcessBuilder("bash", stubs + "/smartcard.sh", PIN, Ambiente.PROVE + "/carta.p12",
				Ambiente.PASSWORD).inheritIO();
		// Points the script at the JVM running the test, so its tools match this runtime.
		pb.environment().put("JAVA_HOME", System.getProperty("java.home"));
		// A non-zero exit stops the test before any provider is configured.
		assertEquals(0, pb.start().waitFor());
		Properties sicurezza = new Properties();
		FileInputStream in = new FileInputStream(stubs + "/smartcard.security");
		sicurezza.load(in);
		in.close();
		// The provider line in the security file has the form "SunPKCS11 <config>"; stripping the
		// prefix leaves the configuration that configure needs, and configure returns a new
		// provider whose name is later used to remove it.
		Provider p = Security.getProvider("SunPKCS11")
				.configure(sicurezza.getProperty("security.provider.13").substring("SunPKCS11 ".length()));
		Security.addProvider(p);
		FileWriter env = new FileWriter("conf/Carta.properties");
		// Copies the base properties and appends SIGNKEY=smartcard, so the run differs from the
		// normal environment only in the key it signs with.
		env.write(new String(Files.readAllBytes(Paths.get("conf/Evvalio.properties"))) + "\nSIGNKEY=smartcard\n");
		env.close();
		env = new FileWriter("carta.txt");
		env.write("prova di firma con la smart card");
		env.close();
		// Saved so the finally block can put back the key that the smartcard run replaces.
		String chiave = parameters.PAR_SIGNKEY;
		try {
			// prima il PIN errato: dopo un login riuscito il provider non ripete il login
			try {
				EvvaLio.main(new String[] { "conf/Carta.properties", "conf/Policy.properties", "FIRMA", "carta.txt", "0000" });
				fail("firma con PIN errato");
			} catch (Exception e) {
				Throwable t = e;
				while (t != null && !(t instanceof FailedLoginException)) t = t.getCause();
				assertTrue("login fallito: " + e, t != null);
			}
			EvvaLio.main(new String[] { "conf/Carta.properties", "conf/Policy.properties", "FIRMA", "carta.txt", PIN });
			PilaRisultatiVerifica pila = new PilaRisultatiVerifica();
			// Opens the new envelope; the first result must have no failed checks and name the
			// card's certificate as the first in the path.
			verifier.desecure("carta.txt.p7m", "carta.estratto", pila);
			RisultatiVerifica r = pila.topRisultati()[0];
			assertEquals(0, r.getVerifyChecks().checksWithErrors());
			assertEquals(carta, r.getCertPath().getCertificates().get(0));
		} finally {
			parameters.PAR_SIGNKEY = chiave;
			Security.removeProvider(p.getName());
			// Reloads the signing environment with the saved key as a PKCS#12 vault, so tests that
			// run afterwards sign as before.
			initEnv.loadSignEnv(chiave, Ambiente.PASSWORD, parameters.TIPOVAULT_PKCS12);
		}
	}
}
