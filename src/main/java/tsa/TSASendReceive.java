package tsa;

import evvalio.GestoreCRL;
import evvalio.util;
import evvalio.utils;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.operator.DefaultDigestAlgorithmIdentifierFinder;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampRequestGenerator;
import org.bouncycastle.tsp.TimeStampResponse;
import org.bouncycastle.tsp.TimeStampToken;
import org.bouncycastle.util.encoders.Base64;

/**
 * Client RFC 3161 di un servizio di marcatura temporale su HTTP(S): invia l'impronta, riceve
 * la marca. Con l'utente indicato usa l'autenticazione Basic; con caks verifica il certificato
 * del server HTTPS rispetto alle CA del keystore.
 */
public class TSASendReceive {

	private String url;
	private boolean useBase64TransferEncoding;
	private String user;
	private String password;
	private KeyStore caks;

	public TSASendReceive(String url, boolean useBase64TransferEncoding, String user, String password) {
		this(url, useBase64TransferEncoding, user, password, null);
	}

	public TSASendReceive(String url, boolean useBase64TransferEncoding, String user, String password, KeyStore caks) {
		this.url = url;
		this.useBase64TransferEncoding = useBase64TransferEncoding;
		this.user = user;
		this.password = password;
		this.caks = caks;
	}

	/**
	 * Richiede una marca temporale per un'impronta gia' calcolata.
	 * @param digestAlgorithm algoritmo dell'impronta (es. SHA256)
	 * @param digest l'impronta
	 * @return la marca, oppure null se il servizio non la concede
	 */
	public TimeStampToken getTimeStampToken(String digestAlgorithm, byte[] digest) throws Exception {
		TimeStampRequestGenerator gen = new TimeStampRequestGenerator();
		gen.setCertReq(true);
		String oid = new DefaultDigestAlgorithmIdentifierFinder().find(digestAlgorithm.toUpperCase().replaceFirst("^SHA(?!-)", "SHA-"))
				.getAlgorithm().getId();
		TimeStampRequest req = gen.generate(oid, digest, BigInteger.valueOf(new SecureRandom().nextLong()));
		byte[] richiesta = req.getEncoded();

		HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
		if (caks != null && con instanceof HttpsURLConnection) {
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init(caks);
			SSLContext ctx = SSLContext.getInstance("TLS");
			ctx.init(null, tmf.getTrustManagers(), null);
			((HttpsURLConnection) con).setSSLSocketFactory(ctx.getSocketFactory());
		}
		GestoreCRL.setTimeOutConnection(con);
		con.setDoOutput(true);
		con.setRequestMethod("POST");
		con.setRequestProperty("Content-Type", "application/timestamp-query");
		if (user != null)
			con.setRequestProperty("Authorization", "Basic " + new String(Base64.encode((user + ":" + password).getBytes("UTF-8"))));
		if (useBase64TransferEncoding) {
			con.setRequestProperty("Content-Transfer-Encoding", "base64");
			richiesta = Base64.encode(richiesta);
		}
		OutputStream out = con.getOutputStream();
		out.write(richiesta);
		out.close();
		int codice = con.getResponseCode();
		if (codice != HttpURLConnection.HTTP_OK)
			throw new Exception("Il servizio di marcatura " + url + " ha risposto " + codice);
		byte[] risposta = util.getBytesFromIs(con.getInputStream(), 0);
		if ("base64".equalsIgnoreCase(con.getHeaderField("Content-Transfer-Encoding")))
			risposta = Base64.decode(risposta);

		TimeStampResponse resp = new TimeStampResponse(risposta);
		resp.validate(req);
		utils.writeLog3("Risposta del servizio di marcatura: stato " + resp.getStatus());
		return resp.getTimeStampToken();
	}

	/**
	 * Impronta SHA-256 del valore di firma di un firmatario di una busta p7m (l'impronta da
	 * marcare per una firma CAdES-T).
	 * @param firmatario il certificato del firmatario; null per il primo firmatario
	 * @param p7m il file firmato
	 */
	public static byte[] getSignature(X509Certificate firmatario, String p7m) throws Exception {
		CMSSignedData sd = new CMSSignedData(util.getBytesFromFile(p7m));
		for (Object o : sd.getSignerInfos().getSigners()) {
			SignerInformation si = (SignerInformation) o;
			if (firmatario == null || si.getSID().match(new JcaX509CertificateHolder(firmatario)))
				return MessageDigest.getInstance("SHA-256").digest(si.getSignature());
		}
		return null;
	}

	/**
	 * Aggiunge la marca come attributo non firmato signatureTimeStampToken al firmatario la cui
	 * impronta della firma e' impronta (vedi getSignature) e riscrive il file p7m.
	 */
	public static void addTimestamp(String p7m, byte[] impronta, TimeStampToken tst) throws Exception {
		CMSSignedData sd = new CMSSignedData(util.getBytesFromFile(p7m));
		List<SignerInformation> firmatari = new ArrayList<SignerInformation>();
		for (Object o : sd.getSignerInfos().getSigners()) {
			SignerInformation si = (SignerInformation) o;
			if (Arrays.equals(MessageDigest.getInstance("SHA-256").digest(si.getSignature()), impronta)) {
				AttributeTable attr = si.getUnsignedAttributes() != null ? si.getUnsignedAttributes() : new AttributeTable(new java.util.Hashtable());
				si = SignerInformation.replaceUnsignedAttributes(si, attr.add(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken,
						ASN1Primitive.fromByteArray(tst.getEncoded())));
			}
			firmatari.add(si);
		}
		FileOutputStream fos = new FileOutputStream(p7m);
		fos.write(CMSSignedData.replaceSigners(sd, new SignerInformationStore(firmatari)).getEncoded());
		fos.close();
	}
}
