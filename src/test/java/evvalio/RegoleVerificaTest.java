/*
 * Builds envelopes in memory with Buste and signer and verifies them with verifier. It asserts the
 * codes for trust, validity window, integrity, CAdES versus PKCS#7, nested envelopes,
 * countersignatures, detached signatures and timestamps. verifica runs a full desecure and returns
 * the result stack, and primo picks the first result of the top entry. The test that changes
 * PAR_TIMESTAMP_MUST_BE_PRESENT puts it back in a finally block.
 */
package evvalio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.tsp.TSPValidationException;
import org.bouncycastle.tsp.TimeStampToken;
import org.junit.Test;

import patchbc.TimeStampTokenValidator;
import stubs.AutoritaCertificazione;

/**
 * Le regole su cui poggia la verifica: attendibilita', validita' e integrita', data di
 * riferimento, formato CAdES/PKCS#7, buste annidate, controfirme, firme staccate, marche.
 */
public class RegoleVerificaTest {

	/**
	 * The content signed in every envelope. The tampering step later searches for its "contenuto"
	 * text.
	 */
	private static final byte[] DATI = "contenuto firmato".getBytes();
	private static final long GIORNO = AutoritaCertificazione.GIORNO;

	/** Verifica completa (certificato e formato, senza CRL) della busta: la pila dei risultati. */
	private static PilaRisultatiVerifica verifica(byte[] busta, int rif_date, ByteArrayOutputStream contenuto) throws Exception {
		// rif_date picks the reference date. This file uses 501 and 500, and an expired
		// certificate gives 83 under 501 but 0 under 500.
		PilaRisultatiVerifica pila = new PilaRisultatiVerifica();
		// Reads the static PAR_TIMESTAMP_MUST_BE_PRESENT on every call, so changes made by
		// marcaTemporaleNellaFirma take effect.
		verifier.desecure(new ByteArrayInputStream(busta), contenuto, pila, null, null, null, rif_date, true, false, true, false,
				parameters.PAR_TIMESTAMP_MUST_BE_PRESENT, true);
		return pila;
	}

	private static RisultatiVerifica primo(byte[] busta, int rif_date) throws Exception {
		return verifica(busta, rif_date, new ByteArrayOutputStream()).topRisultati()[0];
	}

	/**
	 * Issues a QC certificate with nonRepudiation for kp, valid from inizio to fine, both in epoch
	 * milliseconds.
	 */
	private static X509Certificate qualificato(AutoritaCertificazione ca, KeyPair kp, long inizio, long fine) throws Exception {
		return ca.emetti(kp.getPublic(), "CN=ROSSI MARIO, O=Stand-in, C=IT", KeyUsage.nonRepudiation, null, true, new Date(inizio), new Date(fine));
	}

	@Test
	public void attendibilitaValiditaIntegritaEDataDiRiferimento() throws Exception {
		AutoritaCertificazione ca = Ambiente.prepara();
		long ora = System.currentTimeMillis();
		KeyPair kp = AutoritaCertificazione.nuovaChiave();
		// certificato scaduto ieri, firma apposta quando era valido
		byte[] busta = Buste.firma(DATI, kp, qualificato(ca, kp, ora - 10 * GIORNO, ora - GIORNO), new Date(ora - 5 * GIORNO), true);
		// Under 501, trust and integrity are 0 but validity is 83. Under 500, the same envelope
		// gives validity 0.
		RisultatiVerifica oggi = primo(busta, 501);
		assertEquals(0, oggi.getVerifyChecks().getSignerTrustCodeCheck());
		assertEquals(0, oggi.getVerifyChecks().getSignatureIntegrityCodeCheck());
		assertEquals(83, oggi.getVerifyChecks().getCertificateValidityCodeCheck());
		assertEquals(0, primo(busta, 500).getVerifyChecks().getCertificateValidityCodeCheck());
		PilaRisultatiVerifica pila = new PilaRisultatiVerifica();
		// streamDesecure with 500 agrees with desecure on the validity code.
		verifier.streamDesecure(new ByteArrayInputStream(busta), pila, null, null, null, 500, false, true, 2, true, false);
		assertEquals(0, pila.topRisultati()[0].getVerifyChecks().getCertificateValidityCodeCheck());

		// The certificate only becomes valid tomorrow, so signing now gives 82.
		byte[] futuro = Buste.firma(DATI, kp, qualificato(ca, kp, ora + GIORNO, ora + 2 * GIORNO), new Date(), true);
		assertEquals(82, primo(futuro, 501).getVerifyChecks().getCertificateValidityCodeCheck());

		byte[] manomessa = Buste.firma(DATI, kp, qualificato(ca, kp, ora - GIORNO, ora + GIORNO), new Date(), true);
		// ISO-8859-1 maps each byte to one char, so the string index of "contenuto" is its byte
		// offset. Flipping the low bit of that byte changes the embedded content and gives
		// integrity code 400.
		manomessa[new String(manomessa, "ISO-8859-1").indexOf("contenuto")] ^= 1;
		assertEquals(400, primo(manomessa, 501).getVerifyChecks().getSignatureIntegrityCodeCheck());

		AutoritaCertificazione estranea = new AutoritaCertificazione("CN=Altra CA, C=IT", Ambiente.URL_CRL);
		// The issuing CA is not in the store, so the trust check gives 89 and the certificate type
		// is GENERICO.
		byte[] nonAttendibile = Buste.firma(DATI, kp, qualificato(estranea, kp, ora - GIORNO, ora + GIORNO), new Date(), true);
		RisultatiVerifica r = primo(nonAttendibile, 501);
		assertEquals(89, r.getVerifyChecks().getSignerTrustCodeCheck());
		assertEquals("GENERICO", r.getTipoCertificato());

		// la policy data a desecure(file, pila, policy): il profilo della marca, non quello della firma
		java.nio.file.Files.write(new java.io.File("politica.p7m").toPath(), Buste.firma(DATI, kp, qualificato(ca, kp, ora - GIORNO, ora + GIORNO), new Date(), true));
		PilaRisultatiVerifica politica = new PilaRisultatiVerifica();
		// This overload reads the envelope from disk, which is why it was written to politica.p7m
		// first.
		verifier.desecure("politica.p7m", politica, "VER_MARCATEMPORALE");
		assertEquals("CERTIFICATOBASE", politica.topRisultati()[0].getTipoCertificato());
	}

	@Test
	public void formatoCadesEPkcs7() throws Exception {
		AutoritaCertificazione ca = Ambiente.prepara();
		long ora = System.currentTimeMillis();
		KeyPair kp = AutoritaCertificazione.nuovaChiave();
		X509Certificate cert = qualificato(ca, kp, ora - GIORNO, ora + GIORNO);
		// Passing true makes a CAdES signature: format 299, IsCades 0 and no warnings.
		RisultatiVerifica cades = primo(Buste.firma(DATI, kp, cert, new Date(), true), 501);
		assertEquals(299, cades.getSignatureFormat());
		assertEquals(0, cades.getVerifyChecks().getIsCadesCodeCheck());
		assertEquals(0, cades.getVerifyChecks().checksWithWarnings());
		// Passing false makes a PKCS#7 signature: format 301, IsCades 301, one warning and no
		// errors.
		RisultatiVerifica pkcs7 = primo(Buste.firma(DATI, kp, cert, new Date(), false), 501);
		assertEquals(301, pkcs7.getSignatureFormat());
		assertEquals(301, pkcs7.getVerifyChecks().getIsCadesCodeCheck());
		assertEquals(1, pkcs7.getVerifyChecks().checksWithWarnings());
		assertEquals(0, pkcs7.getVerifyChecks().checksWithErrors());
	}

	@Test
	public void busteAnnidateControfirmeEFirmeStaccate() throws Exception {
		Ambiente.prepara();
		Vault[] vault = { initEnv.loadSignEnv(Ambiente.PROVE + "/firmatario.p12", Ambiente.PASSWORD, 1) };
		ByteArrayOutputStream una = new ByteArrayOutputStream(), due = new ByteArrayOutputStream();
		X509Certificate[] cert = new X509Certificate[1];
		// cert receives the signer certificate, which is needed later to name the signature being
		// countersigned.
		CMSSignedData interna = signer.sign(new ByteArrayInputStream(DATI), una, vault, cert, null);
		// Signs the bytes of the first envelope again, which wraps it in a second envelope.
		signer.sign(new ByteArrayInputStream(una.toByteArray()), due, vault, null, null);
		ByteArrayOutputStream contenuto = new ByteArrayOutputStream();
		// Verification unwraps both levels. The stack holds two entries and the extracted content
		// is the original DATI.
		PilaRisultatiVerifica pila = verifica(due.toByteArray(), 501, contenuto);
		assertEquals(2, pila.numeroElementi());
		assertEquals(new String(DATI), contenuto.toString());
		assertEquals(0, pila.topRisultati()[0].getVerifyChecks().checksWithErrors());
		assertEquals(0, pila.topRisultati()[0].getVerifyChecks().checksWithErrors());

		// The raw signature value of the inner signer. Together with its certificate it tells
		// addCounterSignature which signature to countersign.
		byte[] firma = ((SignerInformation) interna.getSignerInfos().getSigners().iterator().next()).getSignature();
		byte[] controfirmata = countersigner.addCounterSignature(interna, cert[0], firma, vault).getEncoded();
		RisultatiVerifica[] controfirme = primo(controfirmata, 501).getListCounterSigners();
		assertEquals(1, controfirme.length);
		assertEquals(0, controfirme[0].getVerifyChecks().checksWithErrors());
		assertEquals(0, controfirme[0].getVerifyChecks().getSignatureIntegrityCodeCheck());

		ByteArrayOutputStream staccata = new ByteArrayOutputStream();
		// Passing false leaves the content out. Verifying that envelope alone gives integrity code
		// 407.
		signer.streamSign(new ByteArrayInputStream(DATI), staccata, vault, null, null, false);
		assertEquals(407, primo(staccata.toByteArray(), 501).getVerifyChecks().getSignatureIntegrityCodeCheck());
		// The matching data gives 0 and other data gives 400. The detached call takes the
		// signature first, while streamDesecure takes the data first.
		String[] dati = { new String(DATI), "altro contenuto" };
		int[] attesi = { 0, 400 };
		for (int i = 0; i < dati.length; i++) {
			pila = new PilaRisultatiVerifica();
			verifier.streamDetachedDesecure(new ByteArrayInputStream(staccata.toByteArray()), new ByteArrayInputStream(dati[i].getBytes()),
					pila, parameters.PAR_POLICY_FIRMA, null, null, 501, false, true, 2, true, false);
			assertEquals(attesi[i], pila.topRisultati()[0].getVerifyChecks().getSignatureIntegrityCodeCheck());
			pila = new PilaRisultatiVerifica();
			verifier.streamDesecure(new ByteArrayInputStream(dati[i].getBytes()), new ByteArrayInputStream(staccata.toByteArray()),
					pila, parameters.PAR_POLICY_FIRMA, null, null, 501, false, true, 2, true, false);
			assertEquals(attesi[i], pila.topRisultati()[0].getVerifyChecks().getSignatureIntegrityCodeCheck());
		}
	}

	@Test
	public void marcaTemporaleNellaFirma() throws Exception {
		AutoritaCertificazione ca = Ambiente.prepara();
		long ora = System.currentTimeMillis();
		// The signer and the TSA use separate key pairs. The TSA certificate carries the
		// timeStamping extended key usage.
		KeyPair kp = AutoritaCertificazione.nuovaChiave(), kpTsa = AutoritaCertificazione.nuovaChiave();
		X509Certificate tsa = ca.emetti(kpTsa.getPublic(), "CN=TSA, C=IT", KeyUsage.digitalSignature, KeyPurposeId.id_kp_timeStamping, false);
		// The signing time, half a day ago, lies inside the certificate's one-day-either-side
		// window.
		byte[] busta = Buste.firma(DATI, kp, qualificato(ca, kp, ora - GIORNO, ora + GIORNO), new Date(ora - GIORNO / 2), true);
		TimeStampToken marca = Buste.marca(busta, kpTsa, tsa);
		byte[] conMarca = Buste.conMarca(busta, marca);
		int prima = parameters.PAR_TIMESTAMP_MUST_BE_PRESENT;
		try {
			// With value 2, an envelope carrying a token gives 310, and the token's own results
			// have no errors. The verification date becomes the token's genTime.
			parameters.PAR_TIMESTAMP_MUST_BE_PRESENT = 2;
			RisultatiVerifica r = primo(conMarca, 501);
			assertEquals(310, r.getVerifyChecks().getTimeStampInCadesCodeCheck());
			assertNotNull(r.getRisultatiVerificaMarca());
			assertEquals(0, r.getRisultatiVerificaMarca().getVerifyChecks().checksWithErrors());
			assertEquals(marca.getTimeStampInfo().getGenTime(), r.getVerificaRispettoA());
			assertEquals(0, r.getVerifyChecks().checksWithErrors());
			// With value 0, the same envelope gives 307. With value 1, the envelope without a
			// token gives 309.
			parameters.PAR_TIMESTAMP_MUST_BE_PRESENT = 0;
			assertEquals(307, primo(conMarca, 501).getVerifyChecks().getTimeStampInCadesCodeCheck());
			parameters.PAR_TIMESTAMP_MUST_BE_PRESENT = 1;
			assertEquals(309, primo(busta, 501).getVerifyChecks().getTimeStampInCadesCodeCheck());
		} finally {
			parameters.PAR_TIMESTAMP_MUST_BE_PRESENT = prima;
		}
		// The token validates against the TSA certificate that issued it.
		new TimeStampTokenValidator(marca).validate(tsa, "BC");
		// The certificate has the same public key but a different subject. The validator still
		// rejects it with failure code 352.
		X509Certificate altra = ca.emetti(kpTsa.getPublic(), "CN=ALTRA TSA, C=IT", KeyUsage.digitalSignature, KeyPurposeId.id_kp_timeStamping, false);
		try {
			new TimeStampTokenValidator(marca).validate(altra, "BC");
			throw new AssertionError("marca accettata con un altro certificato");
		} catch (TSPValidationException e) {
			assertEquals(352, e.getFailureCode());
		}
	}
}
