package evvalio;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;

import batch.AggiornaCertStore;
import stubs.AutoritaCertificazione;
import stubs.DirectoryCrl;
import stubs.ServerCrl;

/**
 * Ambiente di prova comune ai test, preparato una volta per JVM nella cartella di lavoro dei
 * test (target/lavoro): la CA stand-in con le chiavi in prove/, conf/Evvalio.properties,
 * conf/Policy.properties (quello distribuito) e i certstore CNIPA e TSACNIPA con la CA importata.
 * Il controllo CRL e' spento; i test che lo usano lo accendono. Prima della CA parte lo stand-in
 * HTTP delle CRL e dell'archivio (i certificati ne nominano la porta), poi la directory LDAP con
 * la CRL sotto BASI_LDAP; conf/Evvalio.properties punta a entrambi.
 */
public class Ambiente {

	public static final String PASSWORD = "1234";
	public static final String PROVE = "prove";
	public static final String[] BASI_LDAP = {"o=Stand-in,c=it", "cn=CA Uno,o=Uno,c=it", "cn=CA Due,o=Due,c=it", "cn=CA Tre,o=Tre,c=it"};
	public static String URL_CRL;
	public static AutoritaCertificazione ca;
	public static ServerCrl server;
	public static DirectoryCrl ldap;

	/**
	 * Scrive il testo nel file (creando la cartella) e ne restituisce i byte.
	 */
	public static byte[] scrivi(String file, String testo) throws Exception {
		new File(file).getAbsoluteFile().getParentFile().mkdirs();
		Files.write(new File(file).toPath(), testo.getBytes());
		return testo.getBytes();
	}

	public static synchronized AutoritaCertificazione prepara() throws Exception {
		if (ca != null) return ca;
		if (new File("CertStore").exists())
			Files.walk(new File("CertStore").toPath()).sorted(java.util.Comparator.reverseOrder()).map(java.nio.file.Path::toFile).forEach(File::delete);
		server = new ServerCrl(PROVE, 0);
		String http = "http://127.0.0.1:" + server.getPorta();
		URL_CRL = http + "/crl/ca.crl";
		ca = AutoritaCertificazione.creaProve(PROVE, URL_CRL, PASSWORD);
		ldap = new DirectoryCrl(0, PROVE + "/ca.crl", BASI_LDAP);
		new File("conf").mkdirs();
		FileWriter env = new FileWriter("conf/Evvalio.properties");
		env.write("SIGNKEY=" + PROVE + "/firmatario.p12\nDECRYPTKEY=" + PROVE + "/cifratura.p12\n"
				+ "CERTSTOREKEY=" + PROVE + "/check.p12\nCERTSSTORE=CertStore\nENABLECRLCHECK=0\nSIGNASCADES=1\n"
				+ "PROXYCRLHOST=127.0.0.1\nPROXYCRLPORT=" + server.getPorta() + "\nLISTACER=" + http + "/lista/LISTACER.zip.p7m\n"
				+ "LDAP_HOST=127.0.0.1\nLDAP_PORT=" + ldap.getPorta() + "\nLDAPBASE=" + BASI_LDAP[0] + "\nSEARCHBASE1=" + BASI_LDAP[1]
				+ "\nSEARCHBASE2=" + BASI_LDAP[2] + "\nSEARCHBASE3=" + BASI_LDAP[3] + "\n");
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
