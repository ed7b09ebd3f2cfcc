/*
 * Exercises time-stamping against two local TSA services created from prove/tsa.p12: one open, one
 * requiring a user and password. Class setup signs marca.txt so every test has marca.txt.p7m to
 * stamp, and both services are stopped after all tests. The tests cover adding a timestamp to a
 * P7M signer, HTTP authentication, creating and renewing TSD files, TSD validation, and checking a
 * token against a document. They also cover the failure codes the token validator and integrity
 * check report.
 */
package tsa;

import static evvalio.Ambiente.scrivi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;

import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.tsp.TSPValidationException;
import org.bouncycastle.tsp.TimeStampRequestGenerator;
import org.bouncycastle.tsp.TimeStampResponse;
import org.bouncycastle.tsp.TimeStampToken;
import org.bouncycastle.tsp.cms.CMSTimeStampedData;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import esempi.EsRichiestaMarca;
import exceptions.MalformedDataException;
import esempi.EsValidazioneTSD;
import esempi.EsVerificaMarcaConLettStr;
import evvalio.Buste;
import evvalio.Ambiente;
import evvalio.EvvaLio;
import evvalio.RisultatiVerificaMarca;
import evvalio.Verifyutil;
import evvalio.parameters;
import patchbc.TimeStampTokenValidator;
import stubs.AutoritaCertificazione;
import stubs.ServizioMarcaTemporale;

public class MarcaTemporaleTest {

	static final String ENV = "conf/Evvalio.properties", POLICY = "conf/Policy.properties";
	/**
	 * Credentials the protected service is built with; requests to it succeed only when they are
	 * sent.
	 */
	static final String UTENTE = "YOUR_TSA_USERNAME", PWD = "YOUR_TSA_PASSWORD";
	/**
	 * Static because the class-level setup and teardown that start and stop them are static, and
	 * every test shares them.
	 */
	static ServizioMarcaTemporale libero, protetto;
	static String urlLibero, urlProtetto;

	@BeforeClass
	public static void avvia() throws Exception {
		Ambiente.prepara();
		libero = ServizioMarcaTemporale.daP12("prove/tsa.p12", Ambiente.PASSWORD, null, null);
		protetto = ServizioMarcaTemporale.daP12("prove/tsa.p12", Ambiente.PASSWORD, UTENTE, PWD);
		urlLibero = libero.avvia(0);
		urlProtetto = protetto.avvia(0);
		scrivi("marca.txt", "documento da marcare");
		// Creates marca.txt.p7m, the signed envelope the TSD and stamping tests start from.
		EvvaLio.main(new String[] { ENV, POLICY, "FIRMA", "marca.txt", Ambiente.PASSWORD });
	}

	@AfterClass
	public static void ferma() {
		libero.ferma();
		protetto.ferma();
	}

	@Test
	public void richiestaMarcaPerLaFirmaDiUnP7m() throws Exception {
		// EsRichiestaMarca works on these fixed paths, so the test writes its envelope and a trust
		// store there before running it.
		String p7m = "C:\\FirmaEVerifica\\out.p7m", jks = "D:\\Progetti\\workspacecrypto15\\cryptotools15\\arubaca.jks";
		Files.copy(Paths.get("marca.txt.p7m"), Paths.get(p7m), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		KeyStore ks = KeyStore.getInstance("JKS");
		ks.load(null, null);
		// The JKS holds only the test CA certificate, the issuer of the TSA certificate.
		ks.setCertificateEntry("ca", Ambiente.ca.getCertificato());
		FileOutputStream out = new FileOutputStream(jks);
		ks.store(out, "YOUR_KEYSTORE_PASSWORD".toCharArray());
		out.close();
		// The base environment plus URLTSSRESPONDER pointing at the protected service.
		scrivi("conf/EvvalioTSA.properties", new String(Files.readAllBytes(Paths.get(ENV))) + "URLTSSRESPONDER=" + urlProtetto + "\n");
		// Saved because running the example loads the new environment into parameters; it is put
		// back in finally so other tests keep their responder URL.
		String prima = parameters.PAR_URLTSSRESPONDER;
		// Taken before stamping and later compared with the imprint in the returned token.
		byte[] impronta = TSASendReceive.getSignature(null, p7m);
		// Deleted first so the read below proves this run wrote the response.
		Files.deleteIfExists(Paths.get("MARCAARUBA.tsr"));
		try {
			EsRichiestaMarca.main(new String[] { "", "conf/EvvalioTSA.properties" });
		} finally {
			parameters.PAR_URLTSSRESPONDER = prima;
		}
		byte[] tsr = Files.readAllBytes(Paths.get("MARCAARUBA.tsr"));
		assertArrayEquals(impronta, new TimeStampToken(new CMSSignedData(tsr)).getTimeStampInfo().getMessageImprintDigest());
		SignerInformation si = (SignerInformation) new CMSSignedData(Files.readAllBytes(Paths.get(p7m))).getSignerInfos().getSigners().iterator().next();
		// The envelope is rewritten in place: the signer must now carry the same token as its
		// signatureTimeStampToken unsigned attribute, compared as ASN.1.
		assertEquals(ASN1Primitive.fromByteArray(tsr), si.getUnsignedAttributes().get(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken)
				.getAttrValues().getObjectAt(0).toASN1Primitive());
	}

	@Test
	public void autenticazioneRifiutata() throws Exception {
		// Two cases: a wrong password with the right user, and no credentials at all. Both must
		// fail with a message ending in 401.
		for (String pwd : new String[] { "sbagliata", null }) {
			try {
				new TSASendReceive(urlProtetto, false, pwd == null ? null : UTENTE, pwd).getTimeStampToken("SHA256", new byte[32]);
				fail();
			} catch (Exception e) {
				assertTrue(e.getMessage(), e.getMessage().endsWith("401"));
			}
		}
		assertTrue(new TSASendReceive(urlProtetto, true, UTENTE, PWD).getTimeStampToken("SHA256", new byte[32]) != null);
	}

	@Test
	public void tsdCreatoERinnovato() throws Exception {
		// The first stamp comes from the open service, and the renewal from the protected one with
		// credentials.
		TSDUtils.generate("marca.txt.p7m", urlLibero, "marca.tsd");
		TSDUtils.addTimeStamp("marca.tsd", urlProtetto, "marca2.tsd", UTENTE, PWD);
		byte[] contenuto = Files.readAllBytes(Paths.get("marca.txt.p7m"));
		// Validating every token returns the original envelope bytes as content.
		assertArrayEquals(contenuto, TSDUtils.validateAll(Files.readAllBytes(Paths.get("marca2.tsd"))));
		TimeStampToken[] marche = new CMSTimeStampedData(Files.readAllBytes(Paths.get("marca2.tsd"))).getTimeStampTokens();
		assertEquals(2, marche.length);
		// la seconda marca copre la catena delle marche, non il contenuto
		byte[] hashContenuto = MessageDigest.getInstance("SHA-256").digest(contenuto);
		assertArrayEquals(hashContenuto, marche[0].getTimeStampInfo().getMessageImprintDigest());
		assertFalse(MessageDigest.isEqual(hashContenuto, marche[1].getTimeStampInfo().getMessageImprintDigest()));
		// marca di una TSA emessa da una CA che non e' nel certstore delle marche: niente contenuto
		AutoritaCertificazione altra = new AutoritaCertificazione("CN=Altra CA, O=Stand-in, C=IT", Ambiente.URL_CRL);
		KeyPair kp = AutoritaCertificazione.nuovaChiave();
		// The TSA certificate is issued by the other CA, with a critical timeStamping extended key
		// usage.
		ServizioMarcaTemporale estranea = new ServizioMarcaTemporale(kp.getPrivate(), new X509Certificate[] {
				altra.emetti(kp.getPublic(), "CN=TSA Altra", KeyUsage.digitalSignature, KeyPurposeId.id_kp_timeStamping, false) }, null, null);
		TSDUtils.generate("marca.txt.p7m", estranea.avvia(0), "estranea.tsd");
		// Stopped right after the one token it is needed for.
		estranea.ferma();
		Files.deleteIfExists(Paths.get("estranea.out"));
		// The exception is caught inside the lambda, so Buste.uscita still returns the output for
		// the untrusted-CA check.
		String log = Buste.uscita(() -> {
			try {
				TSDUtils.validateAll("estranea.tsd", "estranea.out");
				fail();
			} catch (Exception e) {
				assertEquals("Marca temporale 1 non valida", e.getMessage());
			}
		});
		assertTrue(log, log.contains("CA non attendibile"));
		assertFalse(Files.exists(Paths.get("estranea.out")));
	}

	@Test
	public void validazioneTSD() throws Exception {
		// Both stamps come from the open service, so no credentials are needed for the renewal.
		TSDUtils.generate("marca.txt.p7m", urlLibero, "valida.tsd");
		TSDUtils.addTimeStamp("valida.tsd", urlLibero, "valida2.tsd", null, null);
		String log = Buste.uscita(() -> {
			EsValidazioneTSD.main(new String[] { ENV, POLICY, "valida2.tsd" });
		});
		assertTrue(log, log.contains("Verifica integrita' OK"));
		RisultatiVerificaTSD r = new RisultatiVerificaTSD();
		new TSDVerifier("valida2.tsd").validateAllTokens(r);
		assertEquals("file firmato pkcs7", r.getMimeType());
		assertEquals(0, r.getRisultatiVerificaFirma().topRisultati()[0].getVerifyChecks().checksWithErrors());
		for (RisultatiVerificaMarca m : r.getRisultatiVerificaMarca()) {
			assertEquals(0, m.getVerifyChecks().checksWithErrors());
			// Each token must have no failed checks and a signer trust code of 0.
			assertEquals(0, m.getVerifyChecks().getSignerTrustCodeCheck());
		}
		assertFalse(log, log.contains("Il documento non corrisponde"));
		// un byte del contenuto cambiato: nessuna marca corrisponde piu'
		byte[] tsd = Files.readAllBytes(Paths.get("valida2.tsd"));
		// With ISO-8859-1 the index equals the byte offset of the embedded content, so flipping
		// its low bit changes only the data the stamps cover.
		int i = new String(tsd, "ISO-8859-1").indexOf("documento da marcare");
		tsd[i] ^= 1;
		Files.write(Paths.get("cambiato.tsd"), tsd);
		log = Buste.uscita(() -> EsValidazioneTSD.main(new String[] { ENV, POLICY, "cambiato.tsd" }));
		// Splitting on the pattern gives 3 pieces only when it appears twice. That means two
		// separate reports, each with one format error followed two lines later by the mismatch
		// message.
		assertEquals(log, 3, log.split("ERRORI FORMATO PRESENTI: 1\n.*\n *Il documento non corrisponde alla marca temporale").length);
	}

	@Test
	public void verificaMarcaEDocumento() throws Exception {
		byte[] doc = "documento da marcare".getBytes();
		// The imprint is the SHA-256 of doc, so doc.dat matches the token and altro.dat does not.
		TimeStampToken marca = new TSASendReceive(urlLibero, false, null, null).getTimeStampToken("SHA256",
				MessageDigest.getInstance("SHA-256").digest(doc));
		Files.write(Paths.get("doc.tst"), marca.getEncoded());
		Files.write(Paths.get("doc.dat"), doc);
		scrivi("altro.dat", "altro documento");
		// firma della marca alterata
		byte[] tst = marca.toCMSSignedData().toASN1Structure().getEncoded("DER");
		tst[tst.length - 1] ^= 1;
		// The altered token is expected to produce a format error for the TSA signer with a failed
		// integrity check.
		Files.write(Paths.get("alterata.tst"), tst);
		for (String documento : new String[] { "doc.dat", "altro.dat" }) {
			// Both the VERIFICAMARCA command and the stream example run in one capture, so the log
			// holds the output of both.
			String log = Buste.uscita(() -> {
				EvvaLio.main(new String[] { ENV, POLICY, "VERIFICAMARCA", "doc.tst", documento });
				EsVerificaMarcaConLettStr.main(new String[] { ENV, POLICY, "doc.tst", documento });
			});
			assertTrue(log, log.contains("Profilo certificato corretto") && log.contains("Firma integra"));
			String[] parti = log.split("MARCA: doc.tst");
			for (String parte : parti)
				assertEquals(log, !documento.equals("doc.dat"), parte.contains("Il documento non corrisponde alla marca temporale"));
			// Format errors must be absent for the matching document and present for the other
			// one.
			assertEquals(log, documento.equals("doc.dat"), !log.contains("Errori formato per") && !log.contains("ERRORI FORMATO"));
		}
		String log = Buste.uscita(() -> EvvaLio.main(new String[] { ENV, POLICY, "VERIFICAMARCA", "alterata.tst", "doc.dat" }));
		assertTrue(log, log.contains("Errori formato per CN=TSA Stand-in,O=Stand-in,C=IT: 1\n        Verifica di integrita' della firma fallita"));
		// risposta di rifiuto della TSA (algoritmo non accettato): nessuna marca da verificare
		Files.write(Paths.get("rifiutata.tsr"), libero.rispondi(new TimeStampRequestGenerator().generate("1.2.3.4", new byte[32]).getEncoded()));
		try {
			// A rejection response carries no token, so VERIFICAMARCA must throw
			// MalformedDataException reporting status 2.
			EvvaLio.main(new String[] { ENV, POLICY, "VERIFICAMARCA", "rifiutata.tsr", "doc.dat" });
			fail();
		} catch (MalformedDataException e) {
			assertEquals("Risposta senza marca temporale, stato 2", e.getMessage());
		}
	}

	@Test
	public void codiciDelValidatoreDellaMarca() throws Exception {
		TimeStampRequestGenerator g = new TimeStampRequestGenerator();
		// Asks the TSA to include its certificate in the token.
		g.setCertReq(true);
		byte[] richiesta = g.generate("2.16.840.1.101.3.4.2.1", new byte[32]).getEncoded();
		TimeStampToken buona = new TimeStampResponse(libero.rispondi(richiesta)).getTimeStampToken();
		// certificato diverso da quello della marca
		try {
			// Validating against a different certificate than the signer's must fail with
			// CERTHASH_NOT_MATCH.
			new TimeStampTokenValidator(buona).validate(
					Ambiente.ca.emetti(AutoritaCertificazione.nuovaChiave().getPublic(), "CN=Altra TSA", KeyUsage.digitalSignature, KeyPurposeId.id_kp_timeStamping, false), "BC");
			fail();
		} catch (TSPValidationException e) {
			assertEquals(parameters.CERTHASH_NOT_MATCH, e.getFailureCode());
		}
		// data della marca fuori dalla validita' del certificato TSA
		KeyPair kp = AutoritaCertificazione.nuovaChiave();
		long ora = System.currentTimeMillis();
		// Valid from ten days ago to five days ago, so a token generated now falls after the
		// certificate's end date.
		X509Certificate scaduto = Ambiente.ca.emetti(kp.getPublic(), "CN=TSA Scaduta", KeyUsage.digitalSignature,
				KeyPurposeId.id_kp_timeStamping, false, new java.util.Date(ora - 10 * AutoritaCertificazione.GIORNO),
				new java.util.Date(ora - 5 * AutoritaCertificazione.GIORNO));
		// The chain passed to the service is the expired TSA certificate followed by the CA
		// certificate.
		ServizioMarcaTemporale tsa = new ServizioMarcaTemporale(kp.getPrivate(), new X509Certificate[] { scaduto, Ambiente.ca.getCertificato() }, null, null);
		RisultatiVerificaMarca r = new RisultatiVerificaMarca();
		// The integrity check stores its outcome in r; the expected signature integrity code is
		// GENTIME_INVALID.
		Verifyutil.checkintegrityMarca(r, new TimeStampResponse(tsa.rispondi(richiesta)).getTimeStampToken(), true);
		assertEquals(parameters.GENTIME_INVALID, r.getVerifyChecks().getSignatureIntegrityCodeCheck());
	}
}
