package evvalio;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.bouncycastle.asn1.x509.KeyPurposeId;

/**
 * Scrittura dei messaggi di log. Il livello 1 e' per gli errori, 2 per i messaggi
 * all'utente, 3 per i dettagli, 4 per il debug; un messaggio e' mostrato quando
 * il suo livello non supera parameters.PAR_LOG_LEVEL.
 */
public class utils {

	public static void writeLog1(String msg) {
		scrivi(1, msg);
	}

	public static void writeLog2(String msg) {
		scrivi(2, msg);
	}

	public static void writeLog3(String msg) {
		scrivi(3, msg);
	}

	public static void writeLog4(String msg) {
		scrivi(4, msg);
	}

	public static void Log2(String msg) {
		writeLog2(msg);
	}

	public static void Log3(String msg) {
		writeLog3(msg);
	}

	private static void scrivi(int livello, String msg) {
		int massimo = 3;
		try {
			massimo = Integer.parseInt(parameters.PAR_LOG_LEVEL.trim());
		} catch (RuntimeException e) {
			// livello non numerico: resta quello predefinito
		}
		if (livello <= massimo) System.out.println(msg);
	}

	/**
	 * Scarica l'archivio delle CA accreditate PAR_LISTACER in "temp/" + ultimo segmento dell'URL,
	 * tramite il proxy PAR_PROXYHOST:PAR_PROXYPORT se PAR_ENABLEPROXYSETTINGS vale 1 e con
	 * l'intestazione Proxy-Authorization PAR_AUTH se PAR_PROXYAUTHORIZATION vale "1".
	 * @return 0 ok, 1 errore
	 */
	public static int getCAZipFromProxy() {
		String uri = parameters.PAR_LISTACER;
		String nome = "temp/" + uri.substring(uri.lastIndexOf("/") + 1);
		try {
			URL url = new URL(uri);
			HttpURLConnection connection = null;
			if (parameters.PAR_ENABLEPROXYSETTINGS == 1 && !parameters.PAR_PROXYHOST.trim().equals("")) {
				Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(parameters.PAR_PROXYHOST, Integer.parseInt(parameters.PAR_PROXYPORT.trim())));
				connection = (HttpURLConnection) url.openConnection(proxy);
			} else {
				connection = (HttpURLConnection) url.openConnection();
			}
			if (parameters.PAR_PROXYAUTHORIZATION.equals("1") && parameters.PAR_AUTH != null)
				connection.setRequestProperty("Proxy-Authorization", parameters.PAR_AUTH);
			GestoreCRL.setTimeOutConnection(connection);
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				writeLog1("Errore di scarico di " + uri + ": http " + connection.getResponseCode());
				return 1;
			}
			new File("temp").mkdirs();
			util.fromInToOut(connection.getInputStream(), new FileOutputStream(nome), 0);
			writeLog2("Scaricato " + uri + " in " + nome);
			return 0;
		} catch (Exception e) {
			writeLog1("Errore di scarico di " + uri + ": " + e.getMessage());
			return 1;
		}
	}

	/**
	 * Estrae i certificati dall'archivio zip: quelli di CA (basicConstraints CA) in caDir, quelli di
	 * TSA (extendedKeyUsage timeStamping) in tsaDir; le altre voci sono ignorate.
	 * @param tipo TIPO_CA solo le CA, TIPO_TSA solo le TSA, TIPO_ALL entrambe
	 * @return 0 ok, 1 se l'archivio non e' leggibile o non contiene certificati
	 */
	public static int apriArchivioCNIPA(String zipFile, String caDir, String tsaDir, String tipo) {
		boolean ca = tipo.equals(parameters.TIPO_CA) || tipo.equals(parameters.TIPO_ALL);
		boolean tsa = tipo.equals(parameters.TIPO_TSA) || tipo.equals(parameters.TIPO_ALL);
		int estratti = 0;
		try (ZipInputStream zin = new ZipInputStream(new FileInputStream(zipFile))) {
			ZipEntry voce = null;
			while ((voce = zin.getNextEntry()) != null) {
				if (voce.isDirectory()) continue;
				X509Certificate cert = null;
				try {
					cert = CertificateUtils.makeX509Cert(zin.readAllBytes());
				} catch (Exception e) {
					cert = null;
				}
				if (cert == null) {
					writeLog3(voce.getName() + " non e' un certificato");
					continue;
				}
				String dir = null;
				if (CertificateUtils.isCA(cert)) {
					if (ca) dir = caDir;
				} else {
					List eku = cert.getExtendedKeyUsage();
					if (tsa && eku != null && eku.contains(KeyPurposeId.id_kp_timeStamping.getId())) dir = tsaDir;
				}
				if (dir != null) {
					new File(dir).mkdirs();
					CertificateUtils.saveCertificate(cert, dir + "/" + new File(voce.getName()).getName());
					estratti++;
				}
			}
		} catch (Exception e) {
			writeLog1("Errore di apertura dell'archivio " + zipFile + ": " + e.getMessage());
			return 1;
		}
		writeLog2("Estratti " + estratti + " certificati da " + zipFile);
		if (estratti == 0) return 1;
		return 0;
	}
}
