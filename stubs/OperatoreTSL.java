package stubs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.StringReader;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.TimeZone;

import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.bouncycastle.asn1.x509.KeyUsage;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * STAND-IN di un operatore di liste di fiducia (TSL), non un operatore reale: scrive a run time
 * liste conformi allo schema ETSI TS 119 612 e le firma (firma XML enveloped) con una chiave il
 * cui certificato e' emesso dalla CA stand-in. Le impronte dei firmatari reali (etsi.tsl.Parameters)
 * non corrispondono a questa chiave.
 *
 * Uso: java stubs.OperatoreTSL cartella [urlBase]
 * scrive in cartella: firmatario-tsl.cer (il certificato che firma le liste), ca.cer (la CA stand-in),
 * it.xml (lista italiana con la CA stand-in e il rimando a urlBase/eu.xml), eu.xml (lista europea
 * delle liste con il rimando a urlBase/xx.xml e il certificato del suo firmatario) e xx.xml (lista
 * della nazione XX con la CA stand-in).
 */
public class OperatoreTSL {

	private static final String CA_QC = "http://uri.etsi.org/TrstSvc/Svctype/CA/QC";
	private final PrivateKey chiave;
	private final X509Certificate certificato;

	public OperatoreTSL(AutoritaCertificazione ca) throws Exception {
		KeyPair kp = AutoritaCertificazione.nuovaChiave();
		chiave = kp.getPrivate();
		certificato = ca.emetti(kp.getPublic(), "CN=Operatore TSL Stand-in, O=Stand-in, C=IT",
				KeyUsage.digitalSignature | KeyUsage.nonRepudiation, null, false);
	}

	public X509Certificate getCertificato() {
		return certificato;
	}

	private static String b64(X509Certificate c) throws Exception {
		return Base64.getEncoder().encodeToString(c.getEncoded());
	}

	private static String nome(String tag, String testo) {
		return "<tsl:" + tag + "><tsl:Name xml:lang=\"it\">" + testo + "</tsl:Name></tsl:" + tag + ">";
	}

	private static String indirizzo(String tag) {
		return "<tsl:" + tag + "><tsl:PostalAddresses><tsl:PostalAddress xml:lang=\"it\"><tsl:StreetAddress>Via Prova 1"
				+ "</tsl:StreetAddress><tsl:Locality>Roma</tsl:Locality><tsl:CountryName>IT</tsl:CountryName>"
				+ "</tsl:PostalAddress></tsl:PostalAddresses><tsl:ElectronicAddress><tsl:URI xml:lang=\"it\">"
				+ "http://127.0.0.1/</tsl:URI></tsl:ElectronicAddress></tsl:" + tag + ">";
	}

	/**
	 * Testo di una lista non firmata.
	 * @param nazione SchemeTerritory della lista
	 * @param url indirizzo della lista cui rimanda, o null
	 * @param nazioneUrl SchemeTerritory della lista cui rimanda
	 * @param firmatarioUrl certificato del firmatario della lista cui rimanda, o null
	 * @param ca certificato del servizio CA/QC elencato, o null per una lista delle liste
	 */
	public static String lista(String nazione, String url, String nazioneUrl, X509Certificate firmatarioUrl,
			X509Certificate ca) throws Exception {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		long ora = System.currentTimeMillis();
		String x = "<tsl:TrustServiceStatusList xmlns:tsl=\"http://uri.etsi.org/02231/v2#\" "
				+ "xmlns:tie=\"http://uri.etsi.org/02231/v2/additionaltypes#\" Id=\"TSL-" + nazione
				+ "\" TSLTag=\"http://uri.etsi.org/19612/TSLTag\"><tsl:SchemeInformation>"
				+ "<tsl:TSLVersionIdentifier>5</tsl:TSLVersionIdentifier><tsl:TSLSequenceNumber>1</tsl:TSLSequenceNumber>"
				+ "<tsl:TSLType>http://uri.etsi.org/TrstSvc/TrustedList/TSLType/EU" + (ca == null ? "listofthelists" : "generic")
				+ "</tsl:TSLType>" + nome("SchemeOperatorName", "Operatore TSL Stand-in") + indirizzo("SchemeOperatorAddress")
				+ nome("SchemeName", nazione + ": lista stand-in")
				+ "<tsl:SchemeInformationURI><tsl:URI xml:lang=\"it\">http://127.0.0.1/</tsl:URI></tsl:SchemeInformationURI>"
				+ "<tsl:StatusDeterminationApproach>http://uri.etsi.org/TrstSvc/TrustedList/StatusDetn/EUappropriate"
				+ "</tsl:StatusDeterminationApproach><tsl:SchemeTerritory>" + nazione + "</tsl:SchemeTerritory>"
				+ "<tsl:HistoricalInformationPeriod>65535</tsl:HistoricalInformationPeriod>";
		if (url != null) {
			x += "<tsl:PointersToOtherTSL><tsl:OtherTSLPointer>";
			if (firmatarioUrl != null)
				x += "<tsl:ServiceDigitalIdentities><tsl:ServiceDigitalIdentity><tsl:DigitalId><tsl:X509Certificate>"
						+ b64(firmatarioUrl) + "</tsl:X509Certificate></tsl:DigitalId></tsl:ServiceDigitalIdentity>"
						+ "</tsl:ServiceDigitalIdentities>";
			x += "<tsl:TSLLocation>" + url + "</tsl:TSLLocation><tsl:AdditionalInformation><tsl:OtherInformation>"
					+ "<tsl:SchemeTerritory>" + nazioneUrl + "</tsl:SchemeTerritory></tsl:OtherInformation>"
					+ "<tsl:OtherInformation><tie:MimeType>application/vnd.etsi.tsl+xml</tie:MimeType></tsl:OtherInformation>"
					+ "</tsl:AdditionalInformation></tsl:OtherTSLPointer></tsl:PointersToOtherTSL>";
		}
		x += "<tsl:ListIssueDateTime>" + f.format(new Date(ora)) + "</tsl:ListIssueDateTime><tsl:NextUpdate><tsl:dateTime>"
				+ f.format(new Date(ora + 180 * AutoritaCertificazione.GIORNO)) + "</tsl:dateTime></tsl:NextUpdate>"
				+ "</tsl:SchemeInformation>";
		if (ca != null)
			x += "<tsl:TrustServiceProviderList><tsl:TrustServiceProvider><tsl:TSPInformation>"
					+ nome("TSPName", "TSP Stand-in") + indirizzo("TSPAddress")
					+ "<tsl:TSPInformationURI><tsl:URI xml:lang=\"it\">http://127.0.0.1/</tsl:URI></tsl:TSPInformationURI>"
					+ "</tsl:TSPInformation><tsl:TSPServices><tsl:TSPService><tsl:ServiceInformation>"
					+ "<tsl:ServiceTypeIdentifier>" + CA_QC + "</tsl:ServiceTypeIdentifier>"
					+ nome("ServiceName", "CA Stand-in") + "<tsl:ServiceDigitalIdentity><tsl:DigitalId><tsl:X509Certificate>"
					+ b64(ca) + "</tsl:X509Certificate></tsl:DigitalId></tsl:ServiceDigitalIdentity>"
					+ "<tsl:ServiceStatus>http://uri.etsi.org/TrstSvc/TrustedList/Svcstatus/granted</tsl:ServiceStatus>"
					+ "<tsl:StatusStartingTime>" + f.format(new Date(ora)) + "</tsl:StatusStartingTime>"
					+ "</tsl:ServiceInformation></tsl:TSPService></tsl:TSPServices></tsl:TrustServiceProvider>"
					+ "</tsl:TrustServiceProviderList>";
		return x + "</tsl:TrustServiceStatusList>";
	}

	/**
	 * Firma la lista (firma enveloped in coda alla radice, riferimento al suo Id) e la scrive nel file.
	 * @param sha1 se true digest e firma SHA-1, altrimenti SHA-256
	 */
	public void firma(String xml, String file, boolean sha1) throws Exception {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		Document doc = dbf.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
		XMLSignatureFactory fac = XMLSignatureFactory.getInstance("DOM");
		Reference ref = fac.newReference("#" + doc.getDocumentElement().getAttribute("Id"),
				fac.newDigestMethod(sha1 ? DigestMethod.SHA1 : DigestMethod.SHA256, null),
				java.util.Arrays.asList(fac.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null),
						fac.newTransform(CanonicalizationMethod.EXCLUSIVE, (TransformParameterSpec) null)), null, null);
		SignedInfo si = fac.newSignedInfo(fac.newCanonicalizationMethod(CanonicalizationMethod.EXCLUSIVE,
				(C14NMethodParameterSpec) null), fac.newSignatureMethod(sha1 ? SignatureMethod.RSA_SHA1
				: "http://www.w3.org/2001/04/xmldsig-more#rsa-sha256", null), Collections.singletonList(ref));
		KeyInfoFactory kif = fac.getKeyInfoFactory();
		DOMSignContext ctx = new DOMSignContext(chiave, doc.getDocumentElement());
		ctx.setIdAttributeNS(doc.getDocumentElement(), null, "Id");
		ctx.setDefaultNamespacePrefix("ds");
		fac.newXMLSignature(si, kif.newKeyInfo(Collections.singletonList(
				kif.newX509Data(Collections.singletonList(certificato))))).sign(ctx);
		FileOutputStream out = new FileOutputStream(file);
		TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(out));
		out.close();
	}

	/**
	 * Scrive nella cartella le liste descritte in testa alla classe, firmate SHA-256.
	 */
	public static OperatoreTSL creaListe(AutoritaCertificazione ca, String cartella, String urlBase) throws Exception {
		new File(cartella).mkdirs();
		OperatoreTSL op = new OperatoreTSL(ca);
		AutoritaCertificazione.salva(cartella + "/firmatario-tsl.cer", op.certificato.getEncoded());
		AutoritaCertificazione.salva(cartella + "/ca.cer", ca.getCertificato().getEncoded());
		op.firma(lista("IT", urlBase + "/eu.xml", "EU", op.certificato, ca.getCertificato()), cartella + "/it.xml", false);
		op.firma(lista("EU", urlBase + "/xx.xml", "XX", op.certificato, null), cartella + "/eu.xml", false);
		op.firma(lista("XX", null, null, null, ca.getCertificato()), cartella + "/xx.xml", false);
		return op;
	}

	public static void main(String[] args) throws Exception {
		if (args.length < 1) {
			System.out.println("Uso: OperatoreTSL cartella [urlBase]");
			return;
		}
		AutoritaCertificazione ca = new AutoritaCertificazione("CN=CA Stand-in, O=Stand-in, C=IT", "http://127.0.0.1:1/crl/ca.crl");
		creaListe(ca, args[0], args.length > 1 ? args[1] : "http://127.0.0.1:8080/tsl");
		System.out.println("Liste stand-in scritte in " + args[0]);
	}
}
