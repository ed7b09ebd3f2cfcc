/*
 * Parses the signed file with external entities turned off, registers every unqualified "Id"
 * attribute as an XML ID, then verifies each top-level ds:Signature through verifica. verifica
 * unmarshals the signature with a KeySelector fed by the first X509 certificate in KeyInfo, then
 * sets integrity, XAdES format, signing-certificate and policy results on a new RisultatiVerifica.
 * It calls itself for every nested xades:CounterSignature. Once all signatures are verified,
 * desecure removes them, writes the remaining document to outFile and only then pushes the results
 * onto the pile.
 */
package dortarex;

import evvalio.PilaRisultatiVerifica;
import evvalio.RisultatiVerifica;
import evvalio.ValidaCertificato;
import evvalio.VerifyChecks;
import evvalio.parameters;
import evvalio.utils;

import exceptions.MalformedDataException;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.security.Provider;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.security.auth.x500.X500Principal;
import javax.xml.crypto.KeySelector;
import javax.xml.crypto.KeySelectorException;
import javax.xml.crypto.KeySelectorResult;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.X509Data;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Verifica delle firme XML (XAdES) come le scrive Signer: firme enveloped ds:Signature con
 * xades:QualifyingProperties nel ds:Object e controfirme in xades:CounterSignature.
 */
public class Verifier {

	/**
	 * The namespace ends in '#', so xadesNS + "SignedProperties" gives the Reference Type URI that
	 * verifica compares against.
	 */
	private static String xadesNS = "http://uri.etsi.org/01903/v1.3.2#";
	private static String dsNS = XMLSignature.XMLNS;

	/**
	 * Assigned only by the constructor, which rejects null, so XMLSignatureFactory.getInstance
	 * always receives a provider.
	 */
	private Provider provider = null;

	/**
	 * @param _provider il provider di firma XML (Environment.setXmlDsigProvider)
	 * @throws Exception se il provider e' null: senza provider non si verifica
	 */
	public Verifier(Provider _provider) throws Exception {
		if (_provider == null)
			throw new Exception("Provider di firma XML non disponibile");
		provider = _provider;
	}

	/**
	 * Verifica ogni firma XML del documento, scrive il documento senza le firme e inserisce nella
	 * pila un RisultatiVerifica per firma (le controfirme in getListCounterSigners). Il
	 * certificato del firmatario e' validato rispetto alla policy se PAR_CERTIFICATECHECK vale "1",
	 * il certificato di firma (xades:SigningCertificate) e' controllato se PAR_FORMATCHECK vale "1".
	 * @param signedFile il documento firmato
	 * @param outFile il documento senza le firme
	 * @param pila la pila dei risultati
	 * @param policy la policy di verifica del certificato; se null PAR_POLICY_FIRMA
	 * @throws MalformedDataException se il documento non e' XML o non contiene firme
	 */
	public void desecure(String signedFile, String outFile, PilaRisultatiVerifica pila, String policy) throws Exception {
		if (policy == null)
			policy = parameters.PAR_POLICY_FIRMA;
		Document doc = null;
		// The stream is closed in finally even when parsing fails; any parse error comes out as
		// MalformedDataException with the cause attached.
		InputStream in = new FileInputStream(signedFile);
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setNamespaceAware(true);
			// With both features off, the parser does not resolve external general or parameter
			// entities declared in the document.
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			doc = dbf.newDocumentBuilder().parse(in);
		} catch (Exception e) {
			throw new MalformedDataException("Documento XML non leggibile: " + e.getMessage(), e);
		} finally {
			in.close();
		}
		// i riferimenti "#Id" (SignedProperties, SignatureValue) si risolvono solo sugli attributi ID
		NodeList tutti = doc.getElementsByTagName("*");
		// getElementsByTagName("*") returns every element in document order; only the attribute
		// with no namespace is registered.
		for (int i = 0; i < tutti.getLength(); i++) {
			Element el = (Element) tutti.item(i);
			if (el.hasAttributeNS(null, "Id"))
				el.setIdAttributeNS(null, "Id", true);
		}
		List<Element> firme = new ArrayList<Element>();
		NodeList nl = doc.getElementsByTagNameNS(dsNS, "Signature");
		for (int i = 0; i < nl.getLength(); i++) {
			// Walks up the ancestors. If any of them is a ds:Signature, the element is a nested
			// signature and is skipped here; verifica reaches it through its CounterSignature
			// instead.
			Node p = nl.item(i).getParentNode();
			while (p != null && !(dsNS.equals(p.getNamespaceURI()) && "Signature".equals(p.getLocalName())))
				p = p.getParentNode();
			// le firme dentro un'altra firma sono controfirme
			if (p == null)
				firme.add((Element) nl.item(i));
		}
		if (firme.isEmpty())
			throw new MalformedDataException("Il documento non contiene firme XML");

		// One factory serves every top-level signature and, through recursion, every
		// counter-signature.
		XMLSignatureFactory fac = XMLSignatureFactory.getInstance("DOM", provider);
		RisultatiVerifica[] risultati = new RisultatiVerifica[firme.size()];
		for (int i = 0; i < risultati.length; i++) {
			// The result's id is the signature's position among top-level signatures, so the first
			// one gets 0.
			risultati[i] = verifica(fac, firme.get(i), policy);
			risultati[i].setId(i);
		}

		// Removal waits until every signature has been verified, so each verification works on the
		// document as it was read.
		for (Element f : firme)
			f.getParentNode().removeChild(f);
		FileOutputStream out = new FileOutputStream(outFile);
		try {
			TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(out));
		} finally {
			out.close();
		}
		// Results are pushed only after the output file is written; a failure while writing throws
		// first, so nothing reaches the pile.
		pila.pushRisultati(risultati);
	}

	/**
	 * Verifica una firma (integrita', formato XAdES, certificato di firma, certificato) e le sue
	 * controfirme.
	 */
	private RisultatiVerifica verifica(XMLSignatureFactory fac, Element firma, String policy) throws Exception {
		RisultatiVerifica r = new RisultatiVerifica();
		VerifyChecks vc = r.getVerifyChecks();
		Date data = new Date();
		// The same instant is used as the reference date for certificate validation below.
		r.setVerificaRispettoA(data);

		Element qp = null, sp = null;
		// Among all ds:Object children, only the first QualifyingProperties found is kept.
		for (Element ob : figli(firma, dsNS, "Object"))
			for (Element q : figli(ob, xadesNS, "QualifyingProperties"))
				if (qp == null)
					qp = q;
		List<Element> l = qp == null ? new ArrayList<Element>() : figli(qp, xadesNS, "SignedProperties");
		if (!l.isEmpty()) {
			sp = l.get(0);
			NodeList st = sp.getElementsByTagNameNS(xadesNS, "SigningTime");
			// SigningTime is parsed as xsd:dateTime, e.g. "2013-05-02T10:11:12Z", which is the
			// form Utils.getUTCDate produces.
			if (st.getLength() > 0)
				r.setSigningTime(DatatypeFactory.newInstance().newXMLGregorianCalendar(st.item(0).getTextContent().trim())
						.toGregorianCalendar().getTime());
		}

		// la secure validation di Java 17 rifiuta SHA-1 (PAR_SHAALGORITHM="1")
		DOMValidateContext ctx = new DOMValidateContext(new KeySelector() {
			// Called during sig.validate. It returns the public key of the first KeyInfo
			// certificate through a method reference, or throws when there is none, which lands in
			// the catch below.
			public KeySelectorResult select(KeyInfo ki, Purpose p, javax.xml.crypto.AlgorithmMethod m,
					javax.xml.crypto.XMLCryptoContext c) throws KeySelectorException {
				X509Certificate x = certificato(ki);
				if (x == null)
					throw new KeySelectorException("Nessun certificato in KeyInfo");
				return x::getPublicKey;
			}
		}, firma);
		ctx.setProperty("org.jcp.xml.dsig.secureValidation", Boolean.FALSE);
		X509Certificate cert = null;
		int formato = parameters.NOT_XADES;
		// Any exception from unmarshalling or validation marks both the format check and the
		// integrity check with OTHER_FORMAT_ERRORS.
		try {
			XMLSignature sig = fac.unmarshalXMLSignature(ctx);
			cert = certificato(sig.getKeyInfo());
			Iterator it = sig.getSignedInfo().getReferences().iterator();
			while (it.hasNext()) {
				Reference ref = (Reference) it.next();
				// The signature counts as XAdES only if a Reference has the SignedProperties Type
				// and points at its Id; for Id="xp1" the URI must be "#xp1".
				if (sp != null && (xadesNS + "SignedProperties").equals(ref.getType())
						&& ("#" + sp.getAttribute("Id")).equals(ref.getURI()))
					formato = parameters.IS_XADES;
			}
			// Without a certificate no key is available, so validate is skipped and integrity
			// fails with the NO_CERT code.
			if (cert == null) {
				vc.setSignatureIntegrityCheck(1);
				vc.setSignatureIntegrityCodeCheck(parameters.SIGNATURE_INTEGRITY_CHECK_FAILED_NO_CERT);
			} else if (sig.validate(ctx)) {
				vc.setSignatureIntegrityCheck(0);
				vc.setSignatureIntegrityCodeCheck(0);
			} else {
				// On failure, every reference's URI, digest and individual validity is logged to
				// help locate the mismatch.
				utils.writeLog3("Firma XML non integra");
				for (Object ref : sig.getSignedInfo().getReferences())
					Utils.debugRef((Reference) ref, ctx, false);
				vc.setSignatureIntegrityCheck(1);
				vc.setSignatureIntegrityCodeCheck(parameters.SIGNATURE_INTEGRITY_CHECK_FAILED);
			}
		} catch (Exception e) {
			utils.writeLog3("Errore durante la verifica della firma XML: " + e.getMessage());
			vc.setOtherFormatCheck(1);
			vc.setOtherFormatMessageCheck(e.getMessage());
			vc.setOtherFormatCodeCheck(parameters.OTHER_FORMAT_ERRORS);
			vc.setSignatureIntegrityCheck(1);
			vc.setSignatureIntegrityCodeCheck(parameters.OTHER_FORMAT_ERRORS);
		}
		r.setSignatureFormat(formato);
		// The check itself is set to 0; the code field carries the detected format, IS_XADES or
		// NOT_XADES.
		vc.setIsCadesCheck(0);
		vc.setIsCadesCodeCheck(formato);

		if (cert != null) {
			r.setSignerCert(cert);
			if (parameters.PAR_FORMATCHECK.equals("1")) {
				// Without SignedProperties there is no SigningCertificate to compare, so the hash
				// mismatch code is used directly.
				int codice = sp == null ? parameters.CERTHASH_NOT_MATCH : signingCertificate(sp, cert);
				vc.setSigningCertCheck(codice == 0 ? 0 : 1);
				vc.setSigningCertCodeCheck(codice);
			}
			if (parameters.PAR_CERTIFICATECHECK.equals("1")) {
				ValidaCertificato valida = new ValidaCertificato(cert, policy, data, parameters.PAR_ENABLECRLCHECK.equals("1"));
				// POL_NULL means the policy could not be applied; the exception leaves desecure
				// without pushing any result.
				if (valida.eseguiControlli(r) == parameters.POL_NULL)
					throw new Exception("Policy " + policy + " non corretta");
				// Any trust code other than 0, a not-yet-valid or expired CA, or no compliant
				// profile downgrades the certificate type to GENERICO.
				int trust = vc.getSignerTrustCodeCheck();
				if (trust != 0 && trust != parameters.CA_CERTIFICATE_NOT_YET_VALID && trust != parameters.CA_CERTIFICATE_EXPIRED && trust != parameters.NO_COMPLIANT_PROFILE_FOUND)
					r.setTipoCertificato("GENERICO");
			} else
				r.setTipoCertificato("GENERICO");
		}

		// controfirme: QualifyingProperties/UnsignedProperties/UnsignedSignatureProperties/CounterSignature
		List<RisultatiVerifica> controfirme = new ArrayList<RisultatiVerifica>();
		// Each counter-signature is verified recursively with the same policy and numbered from 0
		// in document order; deeper nesting is handled by the same recursion.
		for (Element up : qp == null ? new ArrayList<Element>() : figli(qp, xadesNS, "UnsignedProperties"))
			for (Element usp : figli(up, xadesNS, "UnsignedSignatureProperties"))
				for (Element cs : figli(usp, xadesNS, "CounterSignature"))
					for (Element f : figli(cs, dsNS, "Signature")) {
						RisultatiVerifica c = verifica(fac, f, policy);
						c.setCounterSignature(true);
						c.setId(controfirme.size());
						controfirme.add(c);
					}
		if (!controfirme.isEmpty())
			r.setListCounterSigners(controfirme.toArray(new RisultatiVerifica[0]));
		return r;
	}

	/**
	 * Confronta il certificato con xades:SigningCertificate: 0 se un xades:Cert ha la sua impronta,
	 * l'emittente e il seriale; altrimenti CERTHASH_NOT_MATCH, CERTNAME_NOT_MATCH o
	 * CERTSERIAL_NOT_MATCH.
	 */
	private static int signingCertificate(Element sp, X509Certificate cert) throws Exception {
		// Starts as a hash mismatch. A Cert whose digest does not match, or whose algorithm is
		// neither SHA-1 nor SHA-256, leaves the code unchanged. A Cert with a matching digest sets
		// it to the name or serial code, or to 0, which ends the loop.
		int codice = parameters.CERTHASH_NOT_MATCH;
		NodeList certs = sp.getElementsByTagNameNS(xadesNS, "Cert");
		for (int i = 0; i < certs.getLength() && codice != 0; i++) {
			Element c = (Element) certs.item(i);
			NodeList dm = c.getElementsByTagNameNS(dsNS, "DigestMethod");
			String alg = dm.getLength() == 0 ? "" : ((Element) dm.item(0)).getAttribute("Algorithm");
			// The algorithm is recognised only by its URI suffix; any other suffix skips that
			// Cert.
			String nome = alg.endsWith("#sha1") ? "SHA1" : alg.endsWith("#sha256") ? "SHA256" : null;
			if (nome == null || !Utils.digestInputEqualB64(cert.getEncoded(), nome).equals(testo(c, dsNS, "DigestValue")))
				continue;
			String emittente = testo(c, dsNS, "X509IssuerName");
			boolean stessoEmittente = false;
			try {
				// An issuer name that X500Principal cannot parse throws IllegalArgumentException
				// and is treated as a different issuer.
				stessoEmittente = emittente != null && new X500Principal(emittente).equals(cert.getIssuerX500Principal());
			} catch (IllegalArgumentException e) {
			}
			if (!stessoEmittente)
				codice = parameters.CERTNAME_NOT_MATCH;
			else if (!cert.getSerialNumber().toString().equals(testo(c, dsNS, "X509SerialNumber")))
				codice = parameters.CERTSERIAL_NOT_MATCH;
			else
				codice = 0;
		}
		return codice;
	}

	/** Il primo certificato X509 di KeyInfo, null se non c'e'. */
	private static X509Certificate certificato(KeyInfo ki) {
		if (ki == null)
			return null;
		// Returns the first X509Certificate of the first X509Data that contains one; other KeyInfo
		// content is ignored.
		for (Object o : ki.getContent())
			if (o instanceof X509Data)
				for (Object c : ((X509Data) o).getContent())
					if (c instanceof X509Certificate)
						return (X509Certificate) c;
		return null;
	}

	private static String testo(Element padre, String ns, String nome) {
		// Searches all descendants, not only direct children, and trims the text of the first
		// match.
		NodeList nl = padre.getElementsByTagNameNS(ns, nome);
		return nl.getLength() == 0 ? null : nl.item(0).getTextContent().trim();
	}

	/**
	 * Unlike testo, only direct children count, so nested signatures' own elements are not
	 * collected.
	 */
	private static List<Element> figli(Element padre, String ns, String nome) {
		List<Element> l = new ArrayList<Element>();
		for (Node n = padre.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element && ns.equals(n.getNamespaceURI()) && nome.equals(n.getLocalName()))
				l.add((Element) n);
		return l;
	}
}
