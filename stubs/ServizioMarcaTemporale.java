package stubs;

import java.io.FileInputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.operator.DigestCalculatorProvider;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampResponseGenerator;
import org.bouncycastle.tsp.TimeStampTokenGenerator;
import org.bouncycastle.util.encoders.Base64;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * STAND-IN di un servizio di marcatura temporale RFC 3161 (non e' una TSA reale) su HTTP,
 * solo su 127.0.0.1: legge la TimeStampReq (DER o base64; in base64 risponde in base64), controlla l'autenticazione Basic se configurata (401 se
 * manca o e' errata) e risponde con TimeStampResponseGenerator firmando con la chiave TSA.
 *
 * Uso: java stubs.ServizioMarcaTemporale tsa.p12 password porta [utente passwordUtente]
 * (tsa.p12 e' quello scritto da AutoritaCertificazione); l'indirizzo e'
 * http://127.0.0.1:porta/tsa
 */
public class ServizioMarcaTemporale {

	private final PrivateKey chiave;
	private final X509Certificate[] catena;
	private final String utente, password;
	private HttpServer server;
	private long seriale = 1;

	public ServizioMarcaTemporale(PrivateKey chiave, X509Certificate[] catena, String utente, String password) {
		this.chiave = chiave;
		this.catena = catena;
		this.utente = utente;
		this.password = password;
	}

	/**
	 * Servizio con la chiave TSA e la sua catena lette da un PKCS#12.
	 */
	public static ServizioMarcaTemporale daP12(String p12, String pwdP12, String utente, String password) throws Exception {
		KeyStore ks = KeyStore.getInstance("PKCS12");
		FileInputStream in = new FileInputStream(p12);
		ks.load(in, pwdP12.toCharArray());
		in.close();
		String alias = ks.aliases().nextElement();
		java.security.cert.Certificate[] c = ks.getCertificateChain(alias);
		return new ServizioMarcaTemporale((PrivateKey) ks.getKey(alias, pwdP12.toCharArray()),
				Arrays.copyOf(c, c.length, X509Certificate[].class), utente, password);
	}

	/**
	 * Risposta a una richiesta di marca, firmata con la chiave TSA.
	 */
	public synchronized byte[] rispondi(byte[] richiesta) throws Exception {
		DigestCalculatorProvider dcp = new JcaDigestCalculatorProviderBuilder().build();
		TimeStampTokenGenerator tg = new TimeStampTokenGenerator(
				new JcaSignerInfoGeneratorBuilder(dcp).build(new JcaContentSignerBuilder("SHA256withRSA").build(chiave), catena[0]),
				dcp.get(new org.bouncycastle.asn1.x509.AlgorithmIdentifier(TSPAlgorithms.SHA256)),
				new ASN1ObjectIdentifier("1.3.6.1.4.1.99999.1"));
		tg.addCertificates(new JcaCertStore(Arrays.asList(catena)));
		TimeStampResponseGenerator rg = new TimeStampResponseGenerator(tg, TSPAlgorithms.ALLOWED);
		return rg.generate(new TimeStampRequest(richiesta), BigInteger.valueOf(seriale++), new Date()).getEncoded();
	}

	/**
	 * Avvia il servizio su 127.0.0.1 (porta 0: una libera) e restituisce l'indirizzo.
	 */
	public String avvia(int porta) throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", porta), 0);
		server.createContext("/tsa", this::gestisci);
		server.start();
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/tsa";
	}

	public void ferma() {
		server.stop(0);
	}

	private void gestisci(HttpExchange ex) throws java.io.IOException {
		try {
			String atteso = "Basic " + new String(Base64.encode((utente + ":" + password).getBytes("UTF-8")));
			if (utente != null && !atteso.equals(ex.getRequestHeaders().getFirst("Authorization"))) {
				ex.sendResponseHeaders(401, -1);
				return;
			}
			byte[] corpo = ex.getRequestBody().readAllBytes();
			// Content-Transfer-Encoding e' tra le intestazioni che HttpURLConnection non invia:
			// una richiesta DER inizia con SEQUENCE (0x30), altrimenti e' in base64
			boolean b64 = corpo.length > 0 && corpo[0] != 0x30;
			byte[] risposta = rispondi(b64 ? Base64.decode(corpo) : corpo);
			if (b64) {
				risposta = Base64.encode(risposta);
				ex.getResponseHeaders().set("Content-Transfer-Encoding", "base64");
			}
			ex.getResponseHeaders().set("Content-Type", "application/timestamp-reply");
			ex.sendResponseHeaders(200, risposta.length);
			OutputStream out = ex.getResponseBody();
			out.write(risposta);
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
			ex.sendResponseHeaders(400, -1);
		} finally {
			ex.close();
		}
	}

	public static void main(String[] args) throws Exception {
		if (args.length < 3) {
			System.out.println("Uso: ServizioMarcaTemporale tsa.p12 password porta [utente passwordUtente]");
			return;
		}
		ServizioMarcaTemporale s = daP12(args[0], args[1], args.length > 4 ? args[3] : null,
				args.length > 4 ? args[4] : null);
		System.out.println("Servizio di marcatura stand-in su " + s.avvia(Integer.parseInt(args[2])));
	}
}
