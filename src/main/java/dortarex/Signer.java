/*
 * Builds enveloped XML signatures with XAdES qualifying properties, and adds counter signatures
 * and signature time stamps to documents that are already signed, through the javax.xml.crypto DOM
 * signature API. Each entry point parses its input with getDocument and obtains an
 * XMLSignatureFactory from the static provider, or the default lookup when it is null. Signing
 * paths build References and a QualifyingProperties tree, hand them to genSignature with the
 * Vault's key and certificate, and then serialize the whole DOM to the output stream, or to
 * System.out when that stream is null. Counter signatures and time stamps locate the target
 * signature by its Id and grow UnsignedProperties/UnsignedSignatureProperties inside its
 * QualifyingProperties. Wherever parameters.PAR_SHAALGORITHM is checked, "1" selects SHA-1 and any
 * other value selects SHA-256.
 */
package dortarex;

import evvalio.Vault;
import evvalio.parameters;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyStore;
import java.security.Provider;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;

import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLObject;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.keyinfo.X509Data;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.XPathFilter2ParameterSpec;
import javax.xml.crypto.dsig.spec.XPathType;
import javax.xml.crypto.dsig.spec.XSLTTransformParameterSpec;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

import org.bouncycastle.util.encoders.Base64;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Signer {

	private String keystorepath="";
	private KeyStore ks = null;



	/**
	 * The XAdES namespace for every xades: element built here. dsNS is the XML-DSig namespace,
	 * which genSignature also binds to the ds prefix.
	 */
	private static String xadesNS = "http://uri.etsi.org/01903/v1.3.2#";
	private static String dsNS = "http://www.w3.org/2000/09/xmldsig#";
	private static String signedPropID = "SignedProperties_1";

	private static String xpathNS = "http://www.w3.org/2002/06/xmldsig-filter2";
	private static String xpathPrefix = "dsig-xpath";

	private static Logger theLogger = Logger.getLogger(Signer.class.getName());

	/**
	 * This field is static, so each constructor call replaces the provider for every Signer in the
	 * JVM. When it is null, each method falls back to XMLSignatureFactory.getInstance("DOM") with
	 * the default provider lookup.
	 */
	private static Provider provider = null;


	private KeyStore getKeyStore() {
		return ks;
	}

	/**
	 * Null is accepted and leaves later factories on the default provider lookup.
	 */
	public Signer(Provider _provider) throws Exception{
		provider = _provider;
	}
	
	/**
	 * Builds a QualifyingProperties tree with the doc as its factory but does not insert it into
	 * doc. Callers wrap it in a ds:Object through getSignatureObjects and pass it to genSignature.
	 * IDSig must be the Id given to the ds:Signature, because Target points to it. IDSP must equal
	 * the fragment of the SignedProperties reference ("#" + IDSP).
	 */
	public Element setQualifyingSignedProperties(Document doc, X509Certificate cert, String IDSP, String IDSig) throws Exception {

		
		
		// QualifyingPropertiesElement
		Element QPElement = doc.createElementNS(xadesNS, "xades:QualifyingProperties");
		// createElementNS records the namespace but adds no xmlns attribute. Declaring it
		// explicitly puts the binding into the DOM itself, so canonicalizing the subtree during
		// signing emits it.
		QPElement.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:xades", xadesNS);
		QPElement.setAttributeNS(null, "Target", "#" + IDSig);

		// SignedPropertiesElement
		Element SPElement = doc.createElementNS(xadesNS, "xades:SignedProperties");
		SPElement.setAttributeNS(null, "Id", IDSP);
		// Registers Id as a DOM ID attribute so the same-document reference "#" + IDSP can be
		// dereferenced while the signature is computed. Without it, the SignedProperties reference
		// cannot be resolved.
		SPElement.setIdAttribute("Id", true);
		QPElement.appendChild(SPElement);

		// SignedSignaturePropertiesElement
		Element SignedSignaturePropertiesElement = doc.createElementNS(xadesNS, "xades:SignedSignatureProperties");
		SPElement.appendChild(SignedSignaturePropertiesElement);

		// SigningTimeElement
		Element SigningTimeElement = doc.createElementNS(xadesNS, "xades:SigningTime");
		// The signing time is taken while the properties are built, immediately before
		// genSignature, and is covered by the SignedProperties digest.
		String data = Utils.getUTCDate() ;
		SigningTimeElement.setTextContent(data);
		SignedSignaturePropertiesElement.appendChild(SigningTimeElement);

		// SigningCertificateElement
		Element SigningCertificateElement = doc.createElementNS(xadesNS, "xades:SigningCertificate");
		SignedSignaturePropertiesElement.appendChild(SigningCertificateElement);

		// CertElement
		Element CertElement = doc.createElementNS(xadesNS, "xades:Cert");
		SigningCertificateElement.appendChild(CertElement);

		// CertDigestElement
		Element CertDigestElement = doc.createElementNS(xadesNS, "xades:CertDigest");
		CertElement.appendChild(CertDigestElement);

		// DigestMethodElement
		Element DigestMethodElement = doc.createElementNS(dsNS, "ds:DigestMethod");
		// Uses the same switch as the hash below. The Algorithm URI must name the algorithm
		// actually used for DigestValue, or a verifier recomputing the certificate digest will
		// disagree.
		if (parameters.PAR_SHAALGORITHM.equals("1"))
			DigestMethodElement.setAttributeNS(null, "Algorithm", "http://www.w3.org/2000/09/xmldsig#sha1");
		else
			DigestMethodElement.setAttributeNS(null, "Algorithm", "http://www.w3.org/2001/04/xmlenc#sha256");
		CertDigestElement.appendChild(DigestMethodElement);

		// DigestValueElement
		Element DigestValueElement = doc.createElementNS(dsNS, "ds:DigestValue");
		String hash = null;
		// The helper receives the full encoded certificate together with the algorithm name that
		// matches the DigestMethod URI written above.
		if (parameters.PAR_SHAALGORITHM.equals("1"))
			hash = Utils.digestInputEqualB64(cert.getEncoded(), "SHA1");
		else
			hash = Utils.digestInputEqualB64(cert.getEncoded(), "SHA256");

			
		DigestValueElement.setTextContent(hash);

		CertDigestElement.appendChild(DigestValueElement);

		Element IssuerSerialElement = doc.createElementNS(xadesNS, "xades:IssuerSerial");
		CertElement.appendChild(IssuerSerialElement);

		Element X509IssuerNameElement = doc.createElementNS(dsNS, "ds:X509IssuerName");
		// IssuerSerial pairs the issuer DN string with the serial number in decimal through
		// BigInteger.toString. For example, serial 255 is written as "255".
		X509IssuerNameElement.setTextContent(cert.getIssuerDN().getName());
		IssuerSerialElement.appendChild(X509IssuerNameElement);

		Element X509SerialNumberElement = doc.createElementNS(dsNS, "ds:X509SerialNumber");
		X509SerialNumberElement.setTextContent(cert.getSerialNumber().toString());
		IssuerSerialElement.appendChild(X509SerialNumberElement);

		return QPElement;
	}


	/**
	 * time stamping di signature
	 * add time stamp to signature
	 */
	public Element setSignatureTimeStamp(Document doc, Element unsignedProperties, String id_ts, byte[] ts, String SignatureValue_id) throws Exception{
		Element UnsignedSignaturePropertiesElement = null;
		boolean trovato=false;

		// Expects the UnsignedProperties element (see addTimeStamp). Reuses the first
		// child whose local name is UnsignedSignatureProperties, whatever its prefix, and creates
		// one only when none exists. Repeated time stamps therefore share one container.
		NodeList children = unsignedProperties.getChildNodes();

		for (int i=0; i<children.getLength(); i++){
			// Whitespace text nodes have a null local name; comparing from the constant side makes
			// those simply not match instead of throwing.
			String nodeName = children.item(i).getLocalName();

			if ("UnsignedSignatureProperties".equals(nodeName)){

				UnsignedSignaturePropertiesElement = (Element)children.item(i);
				trovato=true;
				break;
			}
		}

		if (!trovato){
			// UnsignedSignaturePropertiesElement
			UnsignedSignaturePropertiesElement = createElement(doc, "UnsignedSignatureProperties", "xades", xadesNS);
			
			
			
			unsignedProperties.appendChild(UnsignedSignaturePropertiesElement);
		}

		// SignatureTimeStampElement
		Element timeStampElement = createElement(doc, "SignatureTimeStamp", "xades", xadesNS);
		// The Id is set as a plain attribute and is not registered as a DOM ID, which is harmless
		// here because nothing references it during this call.
		timeStampElement.setAttributeNS(null, "Id", id_ts);
		timeStampElement.setAttributeNS(null, "type", "TimeStampType");

		UnsignedSignaturePropertiesElement.appendChild(timeStampElement);

		// CanonicalizationMethod
		Element transformElement = createElement(doc, "CanonicalizationMethod", "ds", dsNS);
		// The inclusive C14N URI is only recorded on the time stamp element; no canonicalization
		// is performed here.
		transformElement.setAttributeNS(null, "Algorithm", "http://www.w3.org/TR/2001/REC-xml-c14n-20010315");
		timeStampElement.appendChild(transformElement);


		// EncapsulatedTimeStamp
		Element encapsulatedTimeStampNode = createElement(doc, "EncapsulatedTimeStamp", "xades", xadesNS);
		// ts arrives as Base64 text bytes (addTimeStamp encodes it). new String decodes with the
		// platform default charset, which on any ASCII-compatible default reproduces the Base64
		// characters exactly.
		encapsulatedTimeStampNode.appendChild(doc.createTextNode(new String(ts)));
		timeStampElement.appendChild(encapsulatedTimeStampNode);


		return timeStampElement;

	}


	/**
	 * Returns the UnsignedProperties element of the qualifying properties,
	 * creating it when missing.
	 */
	public Element getUnsignedProperties(Document doc, Element QPElement) throws Exception{
		// Returns the first child whose local name is UnsignedProperties, whatever its prefix;
		// otherwise it appends a new one after the existing children such as SignedProperties. A
		// null QPElement, which getQualifyingPropertiesElement returns for an unknown Id, ends in
		// a NullPointerException here.
		NodeList children = QPElement.getChildNodes();

		for (int i=0; i<children.getLength(); i++){
			String nodeName = children.item(i).getLocalName();

			if ("UnsignedProperties".equals(nodeName)){

				return (Element)children.item(i);
			}
		}

		Element UPElement = doc.createElementNS(xadesNS, "xades:UnsignedProperties");
		QPElement.appendChild(UPElement);

		return UPElement;

	}


	/**
	 * add counter signature 
	 * 
	 */

	public Element getCounterSignature(Document doc, Element unsignedProperties) throws Exception{

		Element UnsignedSignaturePropertiesElement = null;
		boolean trovato=false;

		// Uses the same reuse-or-create lookup for UnsignedSignatureProperties as
		// setSignatureTimeStamp, so counter signatures and time stamps share one container.
		NodeList children = unsignedProperties.getChildNodes();

		for (int i=0; i<children.getLength(); i++){
			String nodeName = children.item(i).getLocalName();

			if ("UnsignedSignatureProperties".equals(nodeName)){
				UnsignedSignaturePropertiesElement = (Element)children.item(i);
				trovato=true;
				break;
			}
		}

		if (!trovato){
			// UnsignedSignaturePropertiesElement
			UnsignedSignaturePropertiesElement = createElement(doc, "UnsignedSignatureProperties", "xades", xadesNS);
			unsignedProperties.appendChild(UnsignedSignaturePropertiesElement);
		}

		// CounterSignature
		Element CounterSignatureElement = createElement(doc, "CounterSignature", "xades", xadesNS);		
		UnsignedSignaturePropertiesElement.appendChild(CounterSignatureElement);

		return CounterSignatureElement;

	}

	/**
	 * getElementsByTagName matches the qualified name literally, so only signatures serialized
	 * with the ds prefix are found; genSignature forces that prefix. Id matching ignores case, so
	 * "Sig1" also matches "SIG1". Nested counter signatures are in the list too, and the first
	 * match in document order that has a ds:Object wins. Only that signature's first ds:Object is
	 * searched, and its first xades:QualifyingProperties is returned. The method returns null when
	 * nothing matches or when that object holds no such element.
	 */
	public Element getQualifyingPropertiesElement(Document doc, String signature_identifier){

		/** è possibile che vi siano piu qualifying */
		NodeList listOfsignatures = doc.getElementsByTagName("ds:Signature");
		
		int numSignatures = listOfsignatures.getLength();
		
		for (int i=0;i<numSignatures;i++){
			Element signature = (Element)listOfsignatures.item(i);
			String attr = signature.getAttribute("Id");
			if (attr.equalsIgnoreCase(signature_identifier)){
				NodeList Obs = signature.getElementsByTagName("ds:Object");
				Element Ob = (Element)Obs.item(0);

				if (Ob!=null){
					NodeList QPs = Ob.getElementsByTagName("xades:QualifyingProperties");
					return (Element)QPs.item(0);
				}
			}
		}
		return null;
	}


	public void addSignature(String file_to_sign, String signed_file, String URI, Vault vault, String _signatureID, String _signatureValueID, String IDSP) throws Exception{
		// Try-with-resources closes both streams even when signing throws. The output file is
		// opened first, so it is created or truncated before the input file is opened.
		try (FileOutputStream signed_file_os = new FileOutputStream(signed_file);
				FileInputStream file_to_sign_is = new FileInputStream(file_to_sign)) {
			addSignature(file_to_sign_is,signed_file_os,URI, vault,_signatureID, _signatureValueID, IDSP);
		}

	}

	public void addSignature(InputStream file_to_sign, OutputStream signed_file, String URI, Vault vault, String _signatureID, String _signatureValueID, String IDSP) throws Exception{


		Document doc = getDocument(file_to_sign);

		XMLSignatureFactory fac = null;
		if (provider!=null){
			fac = XMLSignatureFactory.getInstance("DOM", provider);
		}else{
			fac = XMLSignatureFactory.getInstance("DOM");
		}

		// The XPath Filter 2.0 subtract removes every ds:Signature from the referenced data, so
		// the digest excludes the signature about to be appended inside the document element, as
		// well as any earlier ones.
		XPathType xpathtype = new XPathType("/descendant::ds:Signature", XPathType.Filter.SUBTRACT);

		// Create transform
		XPathFilter2ParameterSpec params = new XPathFilter2ParameterSpec(Collections.singletonList(xpathtype));
		List<Reference> refs = new ArrayList<Reference>();
		Transform transf = fac.newTransform("http://www.w3.org/2002/06/xmldsig-filter2", params);

		Reference ref = null;
		if (parameters.PAR_SHAALGORITHM.equals("1")) 
			ref = fac.newReference(URI,fac.newDigestMethod("http://www.w3.org/2000/09/xmldsig#sha1", null),Collections.singletonList(transf), null, "reference-document"); 
		else
			ref = fac.newReference(URI,fac.newDigestMethod("http://www.w3.org/2001/04/xmlenc#sha256", null),Collections.singletonList(transf), null, "reference-document");
		
		
		
		refs.add(ref);
		

		// The type URI marks this as the XAdES SignedProperties reference. It resolves only once
		// setQualifyingSignedProperties has registered the Id IDSP, which happens below and before
		// genSignature.
		Reference ref2 = fac.newReference("#" + IDSP, fac.newDigestMethod("http://www.w3.org/2001/04/xmlenc#sha256", null),null,"http://uri.etsi.org/01903/v1.3.2#SignedProperties", "Reference-signedproperties");
		refs.add(ref2);
		
		X509Certificate signingCert = getCertificate(vault);

		Element QPElement = setQualifyingSignedProperties(doc, signingCert, IDSP, _signatureID);

		List objects = getSignatureObjects(QPElement, fac, IDSP);

		// The sign context is the document element, so the new ds:Signature is appended as its
		// last child.
		genSignature(fac, refs, vault, doc.getDocumentElement(), objects, _signatureID, _signatureValueID);
		

		OutputStream os;
		if (signed_file != null){
			os = signed_file;
		}else
			os=System.out;


		// The default identity Transformer writes the DOM as it is, without indentation. Any
		// whitespace change inside signed content would break the digests.
		TransformerFactory tf = TransformerFactory.newInstance();
		Transformer trans = tf.newTransformer();
		trans.transform(new DOMSource(doc), new StreamResult(os));

	}



	/**
	 * add counter signature
	 * @param file_to_sign
	 * @param signed_file
	 * @param vault
	 * @param signatureID_dest
	 * @param signatureValueID_dest
	 * @param signatureID
	 * @param _signatureValueID
	 * @param IDSP
	 * @throws Exception
	 */
	public void addCounterSignature(String file_to_sign, String signed_file, Vault vault, String signatureID_dest, String signatureValueID_dest, String signatureID, String _signatureValueID, String IDSP) throws Exception{
		try (FileOutputStream signed_file_os = new FileOutputStream(signed_file);
				FileInputStream file_to_sign_is = new FileInputStream(file_to_sign)) {
			addCounterSignature(file_to_sign_is, signed_file_os, vault, signatureID_dest, signatureValueID_dest, signatureID, _signatureValueID, IDSP);
		}

	}

	/**
	 * Counter-signs the signature whose Id is signatureID_dest. The new signature covers that
	 * signature's SignatureValue plus its own SignedProperties, and it is nested in a new
	 * CounterSignature under the target's UnsignedSignatureProperties.
	 */
	public void addCounterSignature(InputStream file_to_sign, OutputStream signed_file, Vault vault, String signatureID_dest, String signatureValueID_dest, String _signatureID, String _signatureValueID, String IDSP) throws Exception{

		X509Certificate signingCert = getCertificate(vault);

		Document doc = getDocument(file_to_sign);

		XMLSignatureFactory fac = null;
		if (provider!=null){
			fac = XMLSignatureFactory.getInstance("DOM", provider);
		}else{
			fac = XMLSignatureFactory.getInstance("DOM");
		}

		// If no ds:Signature with that Id exists, this is null and getUnsignedProperties throws.
		Element QPElement = getQualifyingPropertiesElement(doc, signatureID_dest);
		Element unsignedProperties = getUnsignedProperties(doc, QPElement);
		Element CounterSignatureElement = getCounterSignature(doc,unsignedProperties);

		// Create transform
		List<Reference> refs = new ArrayList<Reference>();


		XPathType xpathtype = new XPathType("/descendant::ds:Object", XPathType.Filter.SUBTRACT);
		XPathFilter2ParameterSpec params = new XPathFilter2ParameterSpec(Collections.singletonList(xpathtype));
		fac.newTransform("http://www.w3.org/2002/06/xmldsig-filter2", params);

		Reference ref = null;
		// Points at the target signature's SignatureValue by its Id, with the XAdES
		// CountersignedSignature type, so the counter signature covers that value. The parsed
		// document knows no ID attributes: the Id is registered so the reference resolves.
		NodeList sv = doc.getElementsByTagNameNS(dsNS, "SignatureValue");
		// Every SignatureValue carrying the requested Id is registered. When none matches, "#" +
		// signatureValueID_dest cannot be resolved once genSignature digests the references.
		for (int i = 0; i < sv.getLength(); i++)
			if (signatureValueID_dest.equals(((Element) sv.item(i)).getAttribute("Id")))
				((Element) sv.item(i)).setIdAttribute("Id", true);
		ref = fac.newReference("#" + signatureValueID_dest, fac.newDigestMethod("http://www.w3.org/2001/04/xmlenc#sha256", null),null,"http://uri.etsi.org/01903#CountersignedSignature", null);
		

		refs.add(ref);

		// SignedProperties
		Element QPElement2 = setQualifyingSignedProperties(doc, signingCert, IDSP, _signatureID);
		refs.add(fac.newReference("#" + IDSP, fac.newDigestMethod("http://www.w3.org/2001/04/xmlenc#sha256", null),null,"http://uri.etsi.org/01903/v1.3.2#SignedProperties", null));

		List objects = getSignatureObjects(QPElement2, fac, null);

		// Because the parent is CounterSignatureElement, the signature ends up inside the target
		// signature's ds:Object and leaves the signed parts of the target untouched.
		genSignature(fac, refs, vault, CounterSignatureElement, objects, _signatureID, _signatureValueID);


		System.out.println("**************************SUBITO DOPO LA FIRMA");
		Utils.debugRef(ref,null,true);
		
		OutputStream os;
		if (signed_file != null){
			os = signed_file;
		}else
			os=System.out;


		TransformerFactory tf = TransformerFactory.newInstance();
		Transformer trans = tf.newTransformer();
		trans.transform(new DOMSource(doc), new StreamResult(os));

	}

	
	/**
	 * add time stamp
	 * 
	 */
	
	public void addTimeStamp(String signed_file, String file_with_ts, String signatureID_dest, byte[] ts, String signatureTsID) throws Exception{
		try (FileOutputStream file_with_ts_os = new FileOutputStream(file_with_ts);
				FileInputStream signed_file_is = new FileInputStream(signed_file)) {
			addTimeStamp(signed_file_is,file_with_ts_os,signatureID_dest,ts, signatureTsID);
		}

	}

	/**
	 * Attaches an already obtained time stamp token to the signature whose Id is signatureID_dest.
	 * Nothing is signed, so no Vault is needed.
	 */
	public void addTimeStamp(InputStream signed_file, OutputStream file_with_ts, String signatureID_dest, byte[] ts, String signatureTsID) throws Exception{
	
		Document doc = getDocument(signed_file);

		XMLSignatureFactory fac = null;
		if (provider != null){
			fac = XMLSignatureFactory.getInstance("DOM", provider);
		}else{
			fac = XMLSignatureFactory.getInstance("DOM");
		}
		Element QPElement = getQualifyingPropertiesElement(doc, signatureID_dest);
		Element unsignedProperties = getUnsignedProperties(doc, QPElement);

		// SignatureTimeStamp
		byte[] ts_b64 = Base64.encode(ts);
		// The time stamp lands at
		// QualifyingProperties/UnsignedProperties/UnsignedSignatureProperties/SignatureTimeStamp.
		setSignatureTimeStamp(doc, unsignedProperties, signatureTsID, ts_b64, signatureID_dest);


		OutputStream os;
		if (file_with_ts != null){
			os = file_with_ts;
		}else
			os=System.out;


		TransformerFactory tf = TransformerFactory.newInstance();
		Transformer trans = tf.newTransformer();
		trans.transform(new DOMSource(doc), new StreamResult(os));

	}


	/**
	 * Builds SignedInfo with exclusive C14N and RSA with SHA-1 or SHA-256, puts the signing
	 * certificate in KeyInfo, and signs into node, appending the signature as node's last child.
	 * During sign() the objects are marshalled into the new signature before the references are
	 * digested. That is how "#" + IDSP finds the SignedProperties that exist only inside the
	 * QualifyingProperties object. Every other referenced Id must already be registered in the
	 * DOM.
	 */
	public XMLSignature genSignature(XMLSignatureFactory fac, List<Reference> refs, Vault vault, Element node, List objects, String _SignatureId, String _SignatureValueId)throws Exception{

		SignedInfo si = null;
		if (parameters.PAR_SHAALGORITHM.equals("1"))
			si = fac.newSignedInfo(fac.newCanonicalizationMethod("http://www.w3.org/2001/10/xml-exc-c14n#",(C14NMethodParameterSpec) null), fac.newSignatureMethod("http://www.w3.org/2000/09/xmldsig#rsa-sha1", null),refs);
		else{

			SignatureMethod rsaSha256 = fac.newSignatureMethod("http://www.w3.org/2001/04/xmldsig-more#rsa-sha256", null);
			si = fac.newSignedInfo(fac.newCanonicalizationMethod("http://www.w3.org/2001/10/xml-exc-c14n#",(C14NMethodParameterSpec) null), rsaSha256, refs);

		}

		KeyInfoFactory kif = fac.getKeyInfoFactory();

		List xds = new ArrayList();
		// KeyInfo carries just this one certificate, the NON_REPUDIATION certificate whose digest
		// went into SigningCertificate.
		X509Certificate cert = getCertificate(vault);
		xds.add(cert);
		X509Data x509 = kif.newX509Data(xds);
		KeyInfo ki = kif.newKeyInfo(Collections.singletonList(x509));

		XMLSignature signature = fac.newXMLSignature(si, ki, objects, _SignatureId, _SignatureValueId);

		// The private key is selected by PAR_KEYUSAGEALLOWED parsed as an integer; a non-numeric
		// value throws NumberFormatException before anything is signed.
		DOMSignContext dsc = new DOMSignContext(vault.getPrivateKey(new Integer(parameters.PAR_KEYUSAGEALLOWED).intValue()), node);
		// Caching makes each Reference keep the octets it digested, so getDigestInputStream
		// returns them after signing. The dump at the end of sign(Document, ...) reads them.
		dsc.setProperty("javax.xml.crypto.dsig.cacheReference", Boolean.TRUE);
		// Forces the ds prefix on generated elements. getQualifyingPropertiesElement depends on
		// this when it later searches for "ds:Signature" and "ds:Object".
		dsc.putNamespacePrefix("http://www.w3.org/2000/09/xmldsig#", "ds");
		signature.sign(dsc);
		
	
		return signature;
	}
	


	/**
	 * Wraps QPElement in exactly one ds:Object with no Id, MimeType or Encoding, returned as a
	 * one-element list for newXMLSignature.
	 */
	public List getSignatureObjects(Element QPElement, XMLSignatureFactory fac, String IDQP)throws Exception{
		DOMStructure qualifPropStruct = new DOMStructure(QPElement);
		List<DOMStructure> xmlObj = new ArrayList<DOMStructure>();
		xmlObj.add(qualifPropStruct);
		XMLObject object = fac.newXMLObject(xmlObj, null, null, null);

		return Collections.singletonList(object);

	}


	/**
	 * Sign an enveloped document read from a file, writing the result to another file
	 * @param file_to_sign
	 * @param signed_file
	 * @param URI
	 * @param vault
	 * @throws Exception
	 */
	public void sign(String file_to_sign, String signed_file, String URI, Vault vault, String _SignatureID, String _signatureValueID, String IDSP) throws Exception{
		try (FileOutputStream signed_file_os = new FileOutputStream(signed_file);
				FileInputStream file_to_sign_is = new FileInputStream(file_to_sign)) {
			sign(file_to_sign_is, signed_file_os,URI,vault,_SignatureID, _signatureValueID,IDSP);
		}

	}



	/**
	 * Both SigningCertificate and KeyInfo use this certificate, selected by the NON_REPUDIATION
	 * key usage.
	 */
	public X509Certificate getCertificate(Vault vault) throws Exception{
		return vault.getCertificate(parameters.NON_REPUDIATION);

	}



	/**
	 * Namespace awareness is required. Without it, getLocalName returns null and
	 * getElementsByTagNameNS finds nothing, so the lookups in this class would fail, and the
	 * signature API works on namespaced nodes.
	 */
	public Document getDocument(InputStream file_to_sign) throws Exception{

		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		// block external entities
		dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

		DocumentBuilder builder = dbf.newDocumentBuilder();

		return builder.parse(file_to_sign);

	}





	/**
	 * Parses and validates against the XML Schema loaded from schema_file. Ignoring element
	 * content whitespace only takes effect because validation is switched on.
	 */
	public Document getDocument(InputStream file_to_sign, String schema_file) throws Exception{

		DocumentBuilderFactory builderFactory = DocumentBuilderFactory .newInstance();
		builderFactory.setNamespaceAware(true);

		SchemaFactory sf = SchemaFactory.newInstance("http://www.w3.org/2001/XMLSchema");

		// In JAXP, setValidating controls DTD validation; schema validation comes from setSchema
		// below, so both are in force.
		builderFactory.setValidating(true);

		// schema_file is resolved by getResourceAsStream relative to the dortarex package unless it
		// starts with "/".
		Schema schema = sf.newSchema(new StreamSource(getClass().getResourceAsStream(schema_file)));
		builderFactory.setSchema(schema);

		builderFactory.setIgnoringElementContentWhitespace(true);
		builderFactory.setIgnoringComments(true);
		// block external entities
		builderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		builderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

		DocumentBuilder builder = builderFactory.newDocumentBuilder();


		return builder.parse(file_to_sign);

	}


	/**
	 * The reference transforms run in list order: first the ds:Signature subtract filter, then the
	 * XSLT stylesheet, and the digest covers the stylesheet output.
	 */
	public void sign(InputStream file_to_sign, InputStream xslt_file_to_sign,  FileOutputStream signed_file, String URI, Vault vault, String _SignatureID, String _signatureValueID, String IDSP) throws Exception{

		XMLSignatureFactory fac = null;
		if (provider!=null){
			fac = XMLSignatureFactory.getInstance("DOM", provider);
		}else{
			fac = XMLSignatureFactory.getInstance("DOM");
		}


		List<Transform> transform_list = new ArrayList<Transform>();

		transform_list = addXpathTransform(fac, transform_list);
		transform_list.add(addXsltTransform(xslt_file_to_sign, fac, transform_list));

		sign(file_to_sign, signed_file, transform_list, fac, URI, vault, _SignatureID, _signatureValueID, IDSP);

	}



	private List<Transform> addXpathTransform(XMLSignatureFactory fac, List<Transform> transform_list) throws Exception{
		XPathType xpathtype = new XPathType("/descendant::ds:Signature", XPathType.Filter.SUBTRACT);

		// Create transform
		XPathFilter2ParameterSpec params = new XPathFilter2ParameterSpec(Collections.singletonList(xpathtype));
		Transform transf = fac.newTransform("http://www.w3.org/2002/06/xmldsig-filter2", params);
		transform_list.add(transf);
		return transform_list;
	}


	/**
	 * Parses the stylesheet namespace-aware and removes document-level processing instructions
	 * such as xml-stylesheet. It then uses the first remaining document child as the XSLT
	 * transform's stylesheet.
	 */
	private static  Transform addXsltTransform(InputStream xslt_file, XMLSignatureFactory fac, List<Transform> transform_list) throws Exception{
		DocumentBuilderFactory dbf3 = DocumentBuilderFactory.newInstance();
		dbf3.setNamespaceAware(true);

		DocumentBuilder builder3 = dbf3.newDocumentBuilder();
		Document doc3 = builder3.parse(xslt_file);
		NodeList list3 = doc3.getChildNodes();
		
		System.out.println(list3.getLength());
		for (int i=0; i<list3.getLength(); i++){
			Node n3 = list3.item(i);
			System.out.println(n3.getNodeName());
			short type = n3.getNodeType();
			System.out.println("type: " + type);
			if (type==Node.PROCESSING_INSTRUCTION_NODE)
				doc3.removeChild(n3);
		}
		System.out.flush();
		// The first remaining child is taken as the stylesheet, so the input must have its root
		// element first once processing instructions are gone, for example with no comment before
		// it.
		Node element = list3.item(0);
		DOMStructure stylesheet = new DOMStructure(element);
		XSLTTransformParameterSpec spec = new XSLTTransformParameterSpec(stylesheet);

		return fac.newTransform("http://www.w3.org/TR/1999/REC-xslt-19991116", spec);

	}

	private List<Transform> addXsltTransform(XMLSignatureFactory fac, List<Transform> transform_list) throws Exception{
		XPathType xpathtype = new XPathType("/descendant::ds:Signature", XPathType.Filter.SUBTRACT);

		// Create transform
		XPathFilter2ParameterSpec params = new XPathFilter2ParameterSpec(Collections.singletonList(xpathtype));
		Transform transf = fac.newTransform("http://www.w3.org/2002/06/xmldsig-filter2", params);
		transform_list.add(transf);
		return transform_list;
	}



	/**
	 * Signs with only the ds:Signature subtract filter, so the digest covers the document as it
	 * is, minus any signatures.
	 */
	public void sign(InputStream file_to_sign, OutputStream signed_file, String URI, Vault vault, String _SignatureID, String _signatureValueID, String IDSP) throws Exception{

		XMLSignatureFactory fac = null;
		if (provider!=null){
			fac = XMLSignatureFactory.getInstance("DOM", provider);
		}else{
			fac = XMLSignatureFactory.getInstance("DOM");
		}


		List<Transform> transform_list = new ArrayList<Transform>();

		transform_list = addXpathTransform(fac, transform_list);

		sign(file_to_sign, signed_file, transform_list, fac, URI, vault, _SignatureID, _signatureValueID, IDSP);

	}


	/**
	 * Sign an enveloped document using the given transforms
	 * @param file_to_sign
	 * @param signed_file
	 * @param transform_list
	 * @param fac
	 * @param URI
	 * @param vault
	 * @throws Exception
	 */
	public void sign(InputStream file_to_sign, OutputStream signed_file, List<Transform> transform_list, XMLSignatureFactory fac, String URI, Vault vault, String _SignatureID, String _signatureValueID, String IDSP) throws Exception{
		Document doc = getDocument(file_to_sign);

		sign(doc, signed_file, transform_list, fac, URI, vault, _SignatureID, _signatureValueID, IDSP);

	}

	/**
	 * The shared signing core: the document reference with caller-supplied transforms, a
	 * SignedProperties reference, and a signature appended to the root. Both references carry
	 * fixed Ids that are the same on every signature produced by this method.
	 */
	public void sign(Document doc, OutputStream signed_file, List<Transform> transform_list, XMLSignatureFactory fac, String URI, Vault vault, String _SignatureID, String _signatureValueID, String IDSP) throws Exception{

		List<Reference> refs = new ArrayList<Reference>();

		

		Reference ref = null;
		// Both the document reference and the SignedProperties reference follow PAR_SHAALGORITHM
		// here.
		if (parameters.PAR_SHAALGORITHM.equals("1")) 
			ref = fac.newReference(URI,fac.newDigestMethod("http://www.w3.org/2000/09/xmldsig#sha1", null),transform_list, null, "reference-document"); 
		else
			ref = fac.newReference(URI,fac.newDigestMethod("http://www.w3.org/2001/04/xmlenc#sha256", null),transform_list, null, "reference-document");

		refs.add(ref);
		

		Reference ref2 = null;
		if (parameters.PAR_SHAALGORITHM.equals("1")) 
			ref2 = fac.newReference("#" + IDSP, fac.newDigestMethod("http://www.w3.org/2000/09/xmldsig#sha1", null),null,"http://uri.etsi.org/01903/v1.3.2#SignedProperties", "reference-signedpropeties");
		else
			ref2 = fac.newReference("#" + IDSP, fac.newDigestMethod("http://www.w3.org/2001/04/xmlenc#sha256", null),null,"http://uri.etsi.org/01903/v1.3.2#SignedProperties", "reference-signedpropeties");
		refs.add(ref2);
		

		X509Certificate signingCert = getCertificate(vault);

		// Must run before genSignature, which registers IDSP and supplies the Target Id that ref2
		// and the signature share.
		Element QPElement = setQualifyingSignedProperties(doc, signingCert, IDSP, _SignatureID);
		List objects = getSignatureObjects(QPElement, fac, null);
		XMLSignature signature = genSignature(fac, refs, vault, doc.getDocumentElement(), objects, _SignatureID, _signatureValueID);
		

		OutputStream os;
		if (signed_file != null){
			os = signed_file;
		}else
			os=System.out;


		TransformerFactory tf = TransformerFactory.newInstance();
		Transformer trans = tf.newTransformer();
		trans.transform(new DOMSource(doc), new StreamResult(os));

		// print the digest input of every reference
		Iterator i = signature.getSignedInfo().getReferences().iterator();
		while (i.hasNext()) {
			Reference ref_test = (Reference)i.next();
			System.out.println("digest input:");
			InputStream digestInput = ref_test.getDigestInputStream();
			byte buf[] = new byte[1024]; int count;
			while ((count=digestInput.read(buf))!=-1) {
				System.out.write(buf,0,count);
			}
			System.out.println("\n");
		}
	
	
	}




	/**
	 * A null prefix gives an unprefixed qualified name in nsURI. For example, ("Cert", "xades",
	 * xadesNS) yields "xades:Cert", and ("Cert", null, xadesNS) yields "Cert" in the same
	 * namespace.
	 */
	public static Element createElement(Document doc, String tag, String prefix, String nsURI){
		String qName = prefix==null?tag:(prefix +":"+tag);
		return doc.createElementNS(nsURI, qName);
	}


}
