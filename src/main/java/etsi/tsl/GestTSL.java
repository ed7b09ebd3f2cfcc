package etsi.tsl;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.Provider;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Hashtable;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.xmlbeans.XmlOptions;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import evvalio.utils;
import exceptions.SchemaValidationException;

/**
 * Gestione di una TSL (lista italiana, lista europea delle liste, lista di una nazione): lettura e
 * validazione rispetto allo schema ETSI, verifica della firma XML enveloped e del suo firmatario,
 * lettura dei rimandi ad altre liste.
 */
public class GestTSL extends TSL {

	public static final String NS_TSL = "http://uri.etsi.org/02231/v2#";
	public static final String MIME_TSL = "application/vnd.etsi.tsl+xml";

	private Provider provider = null;
	private Document documento = null;

	private GestTSL(String file, Provider provider) {
		super(file);
		this.provider = provider;
	}

	/**
	 * Legge la TSL e la valida rispetto allo schema ETSI TS 119 612.
	 * @param file la TSL in formato XML
	 * @param provider il provider di firma XML, null per quello della JVM
	 * @throws SchemaValidationException se la lista non e' valida rispetto allo schema
	 */
	public static GestTSL getInstance(String file, Provider provider) throws Exception {
		GestTSL tsl = new GestTSL(file, provider);
		ArrayList errori = new ArrayList();
		if (!tsl.parse().validate(new XmlOptions().setErrorListener(errori))) {
			utils.writeLog2("TSL " + file + " non valida: " + errori.get(0));
			throw new SchemaValidationException(String.valueOf(errori.get(0)));
		}
		tsl.documento = leggi(new FileInputStream(file));
		return tsl;
	}

	private static Document leggi(InputStream is) throws Exception {
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setNamespaceAware(true);
			return dbf.newDocumentBuilder().parse(is);
		} finally {
			is.close();
		}
	}

	/**
	 * Verifica la firma della TSL italiana: il firmatario deve essere ITCERT o ITCERTCNS.
	 * @return 0 o un codice di Parameters
	 */
	public int verifyITSignature() {
		return verifica(documento, Parameters.ITCERT, Parameters.ITCERTCNS);
	}

	/**
	 * Verifica la firma della lista europea delle liste: il firmatario deve essere EUCERT.
	 * @return 0 o un codice di Parameters
	 */
	public int verifyEUSignature() {
		return verifica(documento, Parameters.EUCERT);
	}

	/**
	 * Verifica la firma della TSL di una nazione: il firmatario deve essere il certificato del file
	 * indicato (quello che la lista europea da' per la nazione).
	 * @return 0 o un codice di Parameters
	 */
	public int verifyNationSignature(InputStream tsl, String certificatoFirma) throws Exception {
		FileInputStream fis = new FileInputStream(certificatoFirma);
		X509Certificate cert;
		try {
			cert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(fis);
		} finally {
			fis.close();
		}
		return verifica(leggi(tsl), impronta(cert));
	}

	/**
	 * Impronta di un certificato nella forma di Parameters: Base64 dello SHA-1 della codifica DER.
	 */
	public static String impronta(X509Certificate cert) throws Exception {
		return Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1").digest(cert.getEncoded()));
	}

	/**
	 * La lista deve avere una sola firma, con il certificato del firmatario nel KeyInfo; il
	 * firmatario deve avere una delle impronte ammesse e la firma, enveloped, deve essere integra.
	 */
	private int verifica(Document doc, String... ammesse) {
		try {
			NodeList firme = doc.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature");
			if (firme.getLength() == 0) return Parameters.ERR_NO_SIGNATURE_IN_TSL;
			if (firme.getLength() > 1) return Parameters.ERR_MULTIPLE_SIGNATURES_NOT_ALLOWED;
			Element firma = (Element) firme.item(0);
			NodeList certs = firma.getElementsByTagNameNS(XMLSignature.XMLNS, "X509Certificate");
			if (certs.getLength() == 0) return Parameters.ERR_CERT_NOT_FOUND_IN_SIGNATURE;
			X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(
					new ByteArrayInputStream(Base64.getMimeDecoder().decode(certs.item(0).getTextContent())));
			String impronta = impronta(cert);
			boolean ammesso = false;
			for (int i = 0; i < ammesse.length; i++)
				if (impronta.equals(ammesse[i])) ammesso = true;
			if (!ammesso) {
				utils.writeLog2("Firmatario della TSL non ammesso: " + cert.getSubjectDN() + " impronta " + impronta);
				return Parameters.ERR_SIGNATURE_CERTIFICATE_NOT_ALLOWED;
			}
			XMLSignatureFactory fac = provider == null ? XMLSignatureFactory.getInstance("DOM")
					: XMLSignatureFactory.getInstance("DOM", provider);
			DOMValidateContext ctx = new DOMValidateContext(cert.getPublicKey(), firma);
			// le liste firmate con SHA-1 devono ancora essere verificate
			ctx.setProperty("org.jcp.xml.dsig.secureValidation", Boolean.FALSE);
			// destinazioni dei riferimenti: gli Id dentro la firma (SignedProperties) e, per ultimo, quello della radice
			Element radice = doc.getDocumentElement();
			NodeList interni = firma.getElementsByTagNameNS("*", "*");
			for (int i = 0; i < interni.getLength(); i++) {
				Element el = (Element) interni.item(i);
				if (el.hasAttribute("Id")) ctx.setIdAttributeNS(el, null, "Id");
			}
			if (radice.hasAttribute("Id")) ctx.setIdAttributeNS(radice, null, "Id");
			XMLSignature xs = fac.unmarshalXMLSignature(ctx);
			// la firma e' enveloped: figlia della radice, con un riferimento all'intero documento
			boolean intera = false;
			for (Object r : xs.getSignedInfo().getReferences()) {
				String uri = ((Reference) r).getURI();
				intera |= "".equals(uri) || ("#" + radice.getAttribute("Id")).equals(uri);
			}
			if (firma.getParentNode() == radice && intera && xs.validate(ctx)) return 0;
			utils.writeLog2("Firma della TSL non valida");
			return Parameters.ERR_VERIFY_SIGNATURE;
		} catch (MarshalException e) {
			utils.writeLog2("Firma della TSL malformata: " + e.getMessage());
			return Parameters.FORMAT_ERROR;
		} catch (Exception e) {
			utils.writeLog2("Errore nella verifica della firma della TSL: " + e);
			return Parameters.INTERNAL_ERROR;
		}
	}

	/**
	 * I rimandi (OtherTSLPointer) a liste in formato XML: quelli con un MimeType diverso
	 * (la versione PDF della stessa lista) sono scartati.
	 */
	private ArrayList<Element> rimandi() {
		ArrayList<Element> l = new ArrayList<Element>();
		NodeList p = documento.getElementsByTagNameNS(NS_TSL, "OtherTSLPointer");
		for (int i = 0; i < p.getLength(); i++) {
			String mime = testo((Element) p.item(i), "*", "MimeType");
			if (mime == null || mime.equals(MIME_TSL)) l.add((Element) p.item(i));
		}
		return l;
	}

	private static String testo(Element el, String ns, String nome) {
		NodeList l = el.getElementsByTagNameNS(ns, nome);
		return l.getLength() == 0 ? null : l.item(0).getTextContent().trim();
	}

	/**
	 * Gli indirizzi delle liste cui la TSL rimanda (per la lista italiana quello della lista
	 * europea), separati da uno spazio.
	 * @return "" se non ce ne sono
	 */
	public String getPointersToOtherTSL() {
		String urls = "";
		for (Element p : rimandi())
			urls += (urls.length() > 0 ? " " : "") + testo(p, NS_TSL, "TSLLocation");
		return urls;
	}

	/**
	 * Dalla lista europea: per ogni lista nazionale salva nella cartella i certificati dei suoi
	 * firmatari come <nazione>_<n>.cer.
	 * @return per indirizzo, la coppia {nazione, indirizzo}
	 */
	public Hashtable getTSLNazioniUrlandCerts(String cartella) throws Exception {
		Hashtable tabella = new Hashtable();
		for (Element p : rimandi()) {
			String nazione = testo(p, NS_TSL, "SchemeTerritory");
			String url = testo(p, NS_TSL, "TSLLocation");
			tabella.put(url, new String[] {nazione, url});
			NodeList certs = p.getElementsByTagNameNS(NS_TSL, "X509Certificate");
			for (int i = 0; i < certs.getLength(); i++) {
				FileOutputStream fos = new FileOutputStream(cartella + "/" + nazione + "_" + (i + 1) + ".cer");
				fos.write(Base64.getMimeDecoder().decode(certs.item(i).getTextContent()));
				fos.close();
			}
		}
		return tabella;
	}

	/**
	 * Come printInfoandSaveCertificates(String); con crea a true la cartella e' prima creata se
	 * non esiste.
	 */
	public void printInfoandSaveCertificates(String saveDir, boolean crea) throws Exception {
		if (crea && saveDir != null) new File(saveDir).mkdirs();
		printInfoandSaveCertificates(saveDir);
	}
}
