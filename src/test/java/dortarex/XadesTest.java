/*
 * Signs a sample electronic invoice as XAdES with Signer and PKCS#12 vaults, then validates it
 * with Verifier and checks the codes it reports, including runs of the packaged example programs.
 * The firma helper writes the invoice, signs it with the fixed ids Signature1, SignatureValue1 and
 * SignedProperties_1, and returns the output file name. The verifica helper validates a file under
 * policy VER_ALL and returns the top level of the result stack. Tests tamper with signed text,
 * override Signer hooks in anonymous subclasses, counter-sign and time-stamp through a local TSA,
 * or sign with a CA outside the store. Static parameters changed by a test are restored in finally
 * blocks.
 */
package dortarex;

import static evvalio.Ambiente.scrivi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.List;

import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.parsers.DocumentBuilderFactory;

import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.util.encoders.Base64;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import esempi.FirmaXML;
import esempi.VerificaXML;
import esempi.VerificaXMLSoloIntegrita;
import esempi.VerificaXMLSoloIntegritaFormato;
import evvalio.Buste;
import evvalio.Ambiente;
import evvalio.PilaRisultatiVerifica;
import evvalio.RisultatiVerifica;
import evvalio.Vault;
import evvalio.VerifyChecks;
import evvalio.parameters;
import stubs.AutoritaCertificazione;
import stubs.ServizioMarcaTemporale;

/**
 * Firma XAdES (Signer, esempi.FirmaXML) e sua verifica (Verifier, esempi.VerificaXML*).
 */
public class XadesTest {

	/**
	 * Fixed folders the example programs read and write. The tests create the files the examples
	 * expect there before running them.
	 */
	static final String SELRANIX = "D:/Progetti/Selranix/", CARTELLA = "D:/Progetti/WorkSpaceFirmaXML16/FirmaXML16/";
	/**
	 * Total of 122.00 is the value the tampering test edits and the stylesheet test extracts.
	 */
	static final String FATTURA = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<p:FatturaElettronica xmlns:p=\"http://ivaservizi.agenziaentrate.gov.it/docs/xsd/fatture/v1.2\" versione=\"FPR12\">\n"
			+ "<FatturaElettronicaBody><DatiGeneraliDocumento><Numero>1</Numero><ImportoTotaleDocumento>122.00</ImportoTotaleDocumento></DatiGeneraliDocumento></FatturaElettronicaBody>\n</p:FatturaElettronica>\n";

	/**
	 * The vault is opened with the shared test password before it is handed to Signer.
	 */
	static Vault vault(String p12) throws Exception {
		Vault v = new Vault(p12, "PKCS12");
		v.Open(Ambiente.PASSWORD);
		return v;
	}

	static String firma(Signer s, String nome, String p12) throws Exception {
		scrivi(nome + ".xml", FATTURA);
		s.sign(nome + ".xml", nome + ".firmato.xml", "", vault(p12), "Signature1", "SignatureValue1", "SignedProperties_1");
		return nome + ".firmato.xml";
	}

	static RisultatiVerifica[] verifica(String file) throws Exception {
		PilaRisultatiVerifica pila = new PilaRisultatiVerifica();
		// The extracted document goes to the file name plus .out, and each signer's results are
		// pushed on the stack.
		new Verifier(Environment.setXmlDsigProvider("XMLDSig")).desecure(file, file + ".out", pila, "VER_ALL");
		return pila.topRisultati();
	}

	static void copia(String da, String a) throws Exception {
		// The destination folder is created first because the example paths may not exist yet.
		new File(a).getParentFile().mkdirs();
		Files.copy(Paths.get(da), Paths.get(a), StandardCopyOption.REPLACE_EXISTING);
	}

	/**
	 * Gli esempi con i loro percorsi fissi (relativi su Linux): FirmaXML firma la fattura con il
	 * PKCS#12, VerificaXML e VerificaXMLSoloIntegritaFormato (senza controllo del certificato) la
	 * verificano e stampano il SigningTime senza errori, e il documento senza firma; a
	 * VerificaXMLSoloIntegrita manca il provider IBMXMLCRYPTO.
	 */
	@Test
	public void esempiFirmaXMLEVerificaXML() throws Exception {
		Ambiente.prepara();
		// Both flags are saved here and put back in finally, so changes made while the examples
		// run do not leak into later tests.
		String formato = parameters.PAR_FORMATCHECK, certificato = parameters.PAR_CERTIFICATECHECK;
		try {
			copia("conf/Evvalio.properties", SELRANIX + "conf/Evvalio.properties");
			copia("conf/Policy.properties", SELRANIX + "conf/Policy.properties");
			// Evvalio_2 is the base configuration plus CERTIFICATECHECK=0, the variant without
			// certificate checks.
			scrivi(SELRANIX + "conf/Evvalio_2.properties", new String(Files.readAllBytes(Paths.get("conf/Evvalio.properties"))) + "CERTIFICATECHECK=0\n");
			new File(SELRANIX + "certificati/sdi_firma_prod.p12").delete();
			new File(SELRANIX + "certificati").mkdirs();
			// The test signer's keystore is copied under the file name and password that FirmaXML
			// loads.
			vault(Ambiente.PROVE + "/firmatario.p12").copiaKs("KEYSTORE_PASSWORD_PLACEHOLDER", SELRANIX + "certificati/sdi_firma_prod.p12", "PKCS12");
			scrivi(CARTELLA + "IT01234567890_11111.xml", FATTURA);
			FirmaXML.main(new String[0]);

			// Each verifying example reads its own fixed input name, so the signed invoice is
			// copied under that name before the run.
			copia(CARTELLA + "IT01234567890_11111.firmato.xml", CARTELLA + "IT03166090633_33333.xml");
			String out = Buste.uscita(() -> VerificaXML.main(new String[0]));
			assertTrue(out, out.contains("SigningTime di firmatario[0]: "));
			assertFalse(out, out.contains("ERRORI"));
			// The verified output must keep the invoice content and drop every Signature element.
			String doc = new String(Files.readAllBytes(Paths.get("Filefirmato.verificato.xml")));
			assertTrue(doc.contains("<ImportoTotaleDocumento>122.00</ImportoTotaleDocumento>") && !doc.contains("Signature"));

			copia(CARTELLA + "IT01234567890_11111.firmato.xml", CARTELLA + "IT05601991004_61A8A.xml");
			out = Buste.uscita(() -> VerificaXMLSoloIntegritaFormato.main(new String[0]));
			assertTrue(out, out.contains("SigningTime di firmatario[0]: "));
			assertFalse(out, out.contains("ERRORI"));

			copia(CARTELLA + "IT01234567890_11111.firmato.xml", CARTELLA + "Ricevuta_primadellafirma_IT02215760154_00011_NS_001.firmato.xml");
			// Deleting ddd first means its absence afterwards shows no output was written before
			// the exception.
			new File("ddd").delete();
			try {
				VerificaXMLSoloIntegrita.main(new String[0]);
				fail();
			} catch (Exception e) {
				// The missing provider surfaces as an exception whose message mentions Provider.
				assertTrue(e.getMessage().contains("Provider"));
			}
			assertFalse(new File("ddd").exists());
		} finally {
			parameters.PAR_FORMATCHECK = formato;
			parameters.PAR_CERTIFICATECHECK = certificato;
		}
	}

	/**
	 * Controfirma e marca temporale (dallo stand-in della TSA) su una firma: il Verifier accetta
	 * firma e controfirma. La firma con foglio di stile applica la trasformazione XSLT.
	 */
	@Test
	public void controfirmaMarcaEFoglioDiStile() throws Exception {
		Ambiente.prepara();
		Signer s = new Signer(Environment.setXmlDsigProvider("XMLDSig"));
		String firmato = firma(s, "cf", Ambiente.PROVE + "/firmatario.p12");
		// The counter-signature comes from a second keystore, targets Signature1, and has its own
		// ids Signature2, SignatureValue2 and SignedProperties_2.
		s.addCounterSignature(firmato, "cf.controfirmato.xml", vault(Ambiente.PROVE + "/check.p12"), "Signature1", "SignatureValue1",
				"Signature2", "SignatureValue2", "SignedProperties_2");
		Document d = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse("cf.controfirmato.xml");
		// The first ds:SignatureValue in document order belongs to the main signature, and its
		// SHA-256 digest is what the time stamp token covers.
		byte[] valore = Base64.decode(d.getElementsByTagName("ds:SignatureValue").item(0).getTextContent());
		ServizioMarcaTemporale tsa = ServizioMarcaTemporale.daP12(Ambiente.PROVE + "/tsa.p12", Ambiente.PASSWORD, null, null);
		// avvia returns the URL to request, and ferma in finally stops the TSA even if the request
		// or the embedding fails.
		String url = tsa.avvia(0);
		try {
			byte[] marca = new tsa.TSASendReceive(url, false, null, null)
					.getTimeStampToken("SHA256", MessageDigest.getInstance("SHA-256").digest(valore)).getEncoded();
			// The encoded token is attached to Signature1 under id TimeStamp1 and appears as
			// EncapsulatedTimeStamp.
			s.addTimeStamp("cf.controfirmato.xml", "cf.marcato.xml", "Signature1", marca, "TimeStamp1");
		} finally {
			tsa.ferma();
		}
		String marcato = new String(Files.readAllBytes(Paths.get("cf.marcato.xml")));
		assertTrue(marcato.contains("EncapsulatedTimeStamp"));
		assertTrue(marcato, marcato.contains("<ds:CanonicalizationMethod Algorithm=\"http://www.w3.org/TR/2001/REC-xml-c14n-20010315\"/>"));
		RisultatiVerifica[] r = verifica("cf.marcato.xml");
		// The counter-signature is not a separate top result but a counter-signer of the main one.
		// Both must be error-free XAdES with trust code 0.
		assertEquals(1, r.length);
		RisultatiVerifica cf = r[0].getListCounterSigners()[0];
		for (RisultatiVerifica x : new RisultatiVerifica[] { r[0], cf }) {
			assertEquals(0, x.getVerifyChecks().checksWithErrors());
			assertEquals(parameters.IS_XADES, x.getSignatureFormat());
			assertEquals(0, x.getVerifyChecks().getSignerTrustCodeCheck());
		}
		// The counter-signer's subject, from check.p12, must contain Indice CertStore.
		assertTrue(cf.getSignerCert().getSubjectX500Principal().getName().contains("Indice CertStore"));

		// The stylesheet outputs only the invoice total as text. Signing with it must add an XSLT
		// transform, recognised by its REC-xslt-19991116 algorithm URI.
		scrivi("stile.xsl", "<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\"><xsl:output method=\"text\"/>"
				+ "<xsl:template match=\"/\"><xsl:value-of select=\"//ImportoTotaleDocumento\"/></xsl:template></xsl:stylesheet>");
		// cf.xml is the invoice that firma wrote earlier in this test.
		s.sign(new FileInputStream("cf.xml"), new FileInputStream("stile.xsl"), new FileOutputStream("cf.xslt.xml"), "",
				vault(Ambiente.PROVE + "/firmatario.p12"), "S", "SV", "SP");
		assertTrue(new String(Files.readAllBytes(Paths.get("cf.xslt.xml"))).contains("REC-xslt-19991116"));
		assertEquals(0, verifica("cf.xslt.xml")[0].getVerifyChecks().checksWithErrors());
	}

	/**
	 * L'impronta del certificato in SigningCertificate e' quella del certificato di firma.
	 * Integrita': un elemento del documento o il SigningTime cambiati danno 400; una firma SHA-1
	 * (PAR_SHAALGORITHM="1") e' integra nonostante la secure validation di Java 17.
	 */
	@Test
	public void codiciDiIntegrita() throws Exception {
		Ambiente.prepara();
		Signer s = new Signer(Environment.setXmlDsigProvider("XMLDSig"));
		String firmato = firma(s, "integro", Ambiente.PROVE + "/firmatario.p12");
		String testo = new String(Files.readAllBytes(Paths.get(firmato)));
		// The expected SigningCertificate digest is SHA-256 over the DER certificate file,
		// Base64-encoded, inside a ds:DigestValue.
		byte[] impronta = MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(Paths.get(Ambiente.PROVE + "/firmatario.cer")));
		assertTrue(testo.contains("<ds:DigestValue>" + Base64.toBase64String(impronta) + "</ds:DigestValue>"));
		// One copy changes the signed total from 122.00 to 1122.00. The other changes the
		// SigningTime year to 2001, inside the signed properties. Both must give
		// SIGNATURE_INTEGRITY_CHECK_FAILED.
		scrivi("cambiato.xml", testo.replace("122.00", "1122.00"));
		scrivi("orario.xml", testo.replaceFirst("<xades:SigningTime>\\d{4}", "<xades:SigningTime>2001"));
		for (String f : new String[] { "cambiato.xml", "orario.xml" }) {
			VerifyChecks vc = verifica(f)[0].getVerifyChecks();
			assertEquals(f, parameters.SIGNATURE_INTEGRITY_CHECK_FAILED, vc.getSignatureIntegrityCodeCheck());
		}
		String sha = parameters.PAR_SHAALGORITHM;
		// PAR_SHAALGORITHM is global, so it is set to 1 only around this one signing.
		parameters.PAR_SHAALGORITHM = "1";
		try {
			firmato = firma(s, "sha1", Ambiente.PROVE + "/firmatario.p12");
		} finally {
			parameters.PAR_SHAALGORITHM = sha;
		}
		// The SHA-1 signing shows as an rsa-sha1 algorithm URI. Verification must still report no
		// errors and a matching signing certificate.
		assertTrue(new String(Files.readAllBytes(Paths.get(firmato))).contains("rsa-sha1"));
		RisultatiVerifica r = verifica(firmato)[0];
		assertEquals(0, r.getVerifyChecks().checksWithErrors());
		assertEquals(0, r.getVerifyChecks().getSigningCertCodeCheck());
	}

	/**
	 * SignedProperties: un xades:SigningCertificate che non corrisponde al certificato di KeyInfo
	 * da' 352 (impronta) o 351 (seriale) con la firma integra; una firma che non referenzia le
	 * SignedProperties non e' XAdES (297).
	 */
	@Test
	public void codiciDelleSignedProperties() throws Exception {
		Ambiente.prepara();
		// Each round corrupts one SigningCertificate field: the digest becomes AAAA in the first,
		// the serial becomes 1 in the second.
		String[] campo = { "ds:DigestValue", "ds:X509SerialNumber" };
		int[] atteso = { parameters.CERTHASH_NOT_MATCH, parameters.CERTSERIAL_NOT_MATCH };
		for (int i = 0; i < campo.length; i++) {
			final String c = campo[i];
			// The override lets the base class build the signed properties and edits them before
			// signing. The signature stays intact, giving integrity code 0, while the
			// signing-certificate check reports the expected mismatch.
			Signer s = new Signer(Environment.setXmlDsigProvider("XMLDSig")) {
				public Element setQualifyingSignedProperties(Document doc, X509Certificate cert, String IDSP, String IDSig) throws Exception {
					Element qp = super.setQualifyingSignedProperties(doc, cert, IDSP, IDSig);
					qp.getElementsByTagName(c).item(0).setTextContent(c.endsWith("Number") ? "1" : "AAAA");
					return qp;
				}
			};
			RisultatiVerifica r = verifica(firma(s, "sp" + i, Ambiente.PROVE + "/firmatario.p12"))[0];
			assertEquals(0, r.getVerifyChecks().getSignatureIntegrityCodeCheck());
			assertEquals(atteso[i], r.getVerifyChecks().getSigningCertCodeCheck());
		}
		// Keeping only the first reference leaves the SignedProperties unreferenced, which is why
		// the result is NOT_XADES while integrity still holds.
		Signer s = new Signer(Environment.setXmlDsigProvider("XMLDSig")) {
			public XMLSignature genSignature(XMLSignatureFactory fac, List<Reference> refs, Vault vault, Element node, List objects,
					String id, String idValue) throws Exception {
				return super.genSignature(fac, refs.subList(0, 1), vault, node, objects, id, idValue);
			}
		};
		RisultatiVerifica r = verifica(firma(s, "nonxades", Ambiente.PROVE + "/firmatario.p12"))[0];
		assertEquals(0, r.getVerifyChecks().getSignatureIntegrityCodeCheck());
		assertEquals(parameters.NOT_XADES, r.getVerifyChecks().getIsCadesCodeCheck());
		// Without counter-signatures the counter-signer list is null, not empty.
		assertNull(r.getListCounterSigners());
	}

	/**
	 * Attendibilita': il firmatario di una CA fuori dal certstore ha la firma integra e la CA non
	 * attendibile (89): il tipo di certificato diventa GENERICO.
	 */
	@Test
	public void firmatarioFuoriDalCertstore() throws Exception {
		Ambiente.prepara();
		new File("altra").mkdirs();
		// A CA unknown to the certstore issues a non-repudiation certificate, saved with its
		// keystore as altra/firmatario.p12.
		AutoritaCertificazione altra = new AutoritaCertificazione("CN=CA Estranea, O=Altra, C=IT", Ambiente.URL_CRL);
		altra.emettiESalva("altra", "firmatario", Ambiente.PASSWORD, "CN=NERI PIA, SERIALNUMBER=TINIT-NREPIA70A41H501X, O=Altra, C=IT",
				KeyUsage.nonRepudiation, null, true);
		String firmato = firma(new Signer(Environment.setXmlDsigProvider("XMLDSig")), "estraneo", "altra/firmatario.p12");
		RisultatiVerifica r = verifica(firmato)[0];
		assertEquals(0, r.getVerifyChecks().getSignatureIntegrityCodeCheck());
		// The signature verifies but the issuer is untrusted, and the certificate type falls back
		// to GENERICO.
		assertEquals(parameters.CA_NOT_TRUSTED, r.getVerifyChecks().getSignerTrustCodeCheck());
		assertEquals("GENERICO", r.getTipoCertificato());
	}
}
