package evvalio;

import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.security.KeyStore;
import java.util.Properties;

import org.bouncycastle.util.encoders.Base64;

import certstore.CertStorePool;
import crl.CrlAccelerator;

/**
 * Caricamento dell'ambiente: parametri, provider, certstore e repository delle chiavi.
 * Nel file di proprieta' ogni chiave e' il nome del campo di parameters senza "PAR_"
 * (ad esempio SIGNKEY, LOG_LEVEL), con il valore nel tipo del campo.
 */
public class initEnvutil {

	public initEnvutil() {
	}

	/**
	 * Imposta le proprieta' di sistema del proxy (se PAR_ENABLEPROXYSETTINGS vale 1) e, se
	 * PAR_PROXYAUTHORIZATION vale "1", l'intestazione PAR_AUTH di autenticazione al proxy.
	 */
	public static void setSystemProperties() {
		if (parameters.PAR_ENABLEPROXYSETTINGS == 1) {
			System.setProperty("proxySet", parameters.PAR_PROXYSET);
			System.setProperty("http.proxyHost", parameters.PAR_PROXYHOST);
			System.setProperty("http.proxyPort", parameters.PAR_PROXYPORT);
			System.setProperty("https.proxyHost", parameters.PAR_PROXYHOST);
			System.setProperty("https.proxyPort", parameters.PAR_PROXYPORT);
		}
		if (parameters.PAR_PROXYAUTHORIZATION.equals("1")) {
			String credenziali = parameters.PAR_PROXYUSER + ":" + parameters.PAR_PROXYPASSWORD;
			parameters.PAR_AUTH = "Basic " + new String(Base64.encode(credenziali.getBytes()));
		}
	}

	/**
	 * Legge i parametri dal file, installa il provider BouncyCastle e imposta le proprieta' di sistema.
	 */
	public static void loadEnv(String propfile) throws Exception {
		leggiProperties(propfile);
		loadProvider();
		setSystemProperties();
	}

	public static void loadProvider() {
		CertificateUtils.installBCProvider();
	}

	/**
	 * Legge il file e assegna ai campi di parameters i valori che vi compaiono.
	 */
	public static void leggiProperties(String propfile) throws Exception {
		applica(carica(propfile));
	}

	private static Properties carica(String propfile) throws Exception {
		Properties p = new Properties();
		FileInputStream in = new FileInputStream(propfile);
		try {
			p.load(in);
		} finally {
			in.close();
		}
		return p;
	}

	private static void applica(Properties p) throws Exception {
		Field[] campi = parameters.class.getFields();
		for (int i = 0; i < campi.length; i++) {
			Field f = campi[i];
			if (!f.getName().startsWith("PAR_") || Modifier.isFinal(f.getModifiers())) continue;
			String valore = p.getProperty(f.getName().substring(4));
			if (valore == null) continue;
			valore = valore.trim();
			if (f.getType() == int.class) f.setInt(null, Integer.parseInt(valore));
			else if (f.getType() == boolean.class) f.setBoolean(null, Boolean.parseBoolean(valore));
			else f.set(null, valore);
		}
	}

	/**
	 * Carica le policy e i certstore del file e prepara la cache delle CRL.
	 */
	public static void loadVerifyEnv(String password, String propFile) throws Exception {
		CertStorePool.load(password, propFile, true);
		new CrlAccelerator();
	}

	public static void loadVerifyEnv(String password, String propFile, String policy) throws Exception {
		CertStorePool.load(password, propFile, policy, true);
		new CrlAccelerator(policy);
	}

	/**
	 * Crea e apre il Vault del tipo indicato (parameters.TIPOVAULT_*) senza renderlo predefinito.
	 */
	public static Vault makeVault(String password, String keyStoreFileName, int type) throws Exception {
		Vault v;
		if (type == parameters.TIPOVAULT_SMARTCARD) v = new Vault("smartcard", "PKCS11");
		else v = new Vault(keyStoreFileName, type == parameters.TIPOVAULT_PKCS12 ? "PKCS12" : "JKS");
		v.Open(password);
		return v;
	}

	public static KeyStore loadCryptographyEnv(String keyStoreFileName, String password, int type) throws Exception {
		vaultutil vu = new vaultutil(type == parameters.TIPOVAULT_SMARTCARD ? "smartcard" : keyStoreFileName,
				type == parameters.TIPOVAULT_PKCS12 ? "PKCS12" : "JKS");
		vu.Open(password);
		return vu.loadCryptographyEnv();
	}

	/**
	 * Apre il Vault e lo rende quello predefinito per la firma e la controfirma.
	 */
	public static Vault loadSignEnv(String keyStoreFileName, String password, int type) throws Exception {
		Vault v = makeVault(password, keyStoreFileName, type);
		signer.setVault(v);
		return v;
	}

	/**
	 * Come sopra, con il tipo dedotto dal nome: "smartcard", un file .p12/.pfx/.pkcs12, altrimenti JKS.
	 */
	public static Vault loadSignEnv(String keyStoreFileName, String password) throws Exception {
		String nome = keyStoreFileName.toLowerCase();
		int tipo = parameters.TIPOVAULT_KS;
		if (nome.equals("smartcard")) tipo = parameters.TIPOVAULT_SMARTCARD;
		else if (nome.endsWith("p12") || nome.endsWith("pfx") || nome.endsWith("pkcs12")) tipo = parameters.TIPOVAULT_PKCS12;
		return loadSignEnv(keyStoreFileName, password, tipo);
	}

	/**
	 * Carica l'ambiente di firma da un file di configurazione: i parametri che nomina (SIGNKEY il
	 * repository, SIGNATURE_PWD la password, ...) e TIPOVAULT, il tipo di vault (default 1, PKCS12;
	 * 0 smart card).
	 */
	public static Vault loadSignEnv(String configurazione) throws Exception {
		Properties p = carica(configurazione);
		applica(p);
		int tipo = Integer.parseInt(p.getProperty("TIPOVAULT", "" + parameters.TIPOVAULT_PKCS12).trim());
		return loadSignEnv(parameters.PAR_SIGNKEY, parameters.PAR_SIGNATURE_PWD, tipo);
	}

	/**
	 * Apre il Vault e lo rende quello predefinito per la decifratura.
	 */
	public static Vault loadDecryptEnv(String keyStoreFileName, String password, int type) throws Exception {
		Vault v = makeVault(password, keyStoreFileName, type);
		decrypter.setVault(v);
		return v;
	}

	/**
	 * Scrive nel log i valori correnti dei parametri (le password non sono mostrate).
	 */
	public static void printParameters() {
		Field[] campi = parameters.class.getFields();
		for (int i = 0; i < campi.length; i++) {
			String nome = campi[i].getName();
			if (!nome.startsWith("PAR_")) continue;
			try {
				Object valore = nome.contains("PWD") || nome.contains("PASSWORD") ? "****" : campi[i].get(null);
				utils.writeLog2(nome + " = " + valore);
			} catch (IllegalAccessException e) {
				utils.writeLog1(nome + ": " + e.getMessage());
			}
		}
	}
}
