package evvalio;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;

import batch.AggiornaCertStore;
import stubs.AutoritaCertificazione;

/**
 * Ambiente di prova comune ai test, preparato una volta per JVM nella cartella di lavoro dei
 * test (target/lavoro): la CA stand-in con le chiavi in prove/, conf/Evvalio.properties,
 * conf/Policy.properties (quello distribuito) e i certstore CNIPA e TSACNIPA con la CA importata.
 * Il controllo CRL e' spento; i test che lo usano lo accendono.
 */
public class Ambiente {

	public static final String PASSWORD = "1234";
	public static final String PROVE = "prove";
	public static final String URL_CRL = "http://127.0.0.1:1/crl/ca.crl";
	public static AutoritaCertificazione ca;

	public static synchronized AutoritaCertificazione prepara() throws Exception {
		if (ca != null) return ca;
		if (new File("CertStore").exists())
			Files.walk(new File("CertStore").toPath()).sorted(java.util.Comparator.reverseOrder()).map(java.nio.file.Path::toFile).forEach(File::delete);
		ca = AutoritaCertificazione.creaProve(PROVE, URL_CRL, PASSWORD);
		new File("conf").mkdirs();
		FileWriter env = new FileWriter("conf/Evvalio.properties");
		env.write("SIGNKEY=" + PROVE + "/firmatario.p12\nDECRYPTKEY=" + PROVE + "/cifratura.p12\n"
				+ "CERTSTOREKEY=" + PROVE + "/check.p12\nCERTSSTORE=CertStore\nENABLECRLCHECK=0\nSIGNASCADES=1\n");
		env.close();
		File policy = new File(System.getProperty("basedir", "../.."), "conf/Policy.properties");
		Files.copy(policy.toPath(), new File("conf/Policy.properties").toPath(),
				java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		initEnv.loadEnv("conf/Evvalio.properties");
		AggiornaCertStore.aggiorna("CNIPA", PROVE + "/ca.cer", PASSWORD);
		AggiornaCertStore.aggiorna("TSACNIPA", PROVE + "/ca.cer", PASSWORD);
		initEnv.loadVerifyEnv(PASSWORD, "conf/Policy.properties");
		return ca;
	}
}
