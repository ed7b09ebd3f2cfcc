package evvalio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.util.Vector;

import org.junit.Test;

import utility.Errors;

public class RisultatiTest {

	@Test
	public void resetTieneIControlliDiFirmaELetturaDelCertificato() {
		RisultatiVerifica r = new RisultatiVerifica();
		VerifyChecks vc = r.getVerifyChecks();
		vc.setDataInsideCMSCheck(1);
		vc.setSignatureIntegrityCodeCheck(407);
		vc.setCertificateValidityCodeCheck(83);
		vc.setAuthorityKeyIdentifierCodeCheck(157);
		vc.setSignerTrustCodeCheck(89);
		vc.setCRLCodeCheck(111);
		vc.setKeyUsageCodeCheck(163);
		vc.setCFCodeCheck(150);
		r.addNonConfomeAProfilo("CNIPA");
		r.reset();
		assertEquals(1, vc.getDataInsideCMSCheck());
		assertEquals(407, vc.getSignatureIntegrityCodeCheck());
		assertEquals(83, vc.getCertificateValidityCodeCheck());
		assertEquals(157, vc.getAuthorityKeyIdentifierCodeCheck());
		assertEquals(parameters.UNKNOWN_CERTIFICATE_TRUST_STATE, vc.getSignerTrustCodeCheck());
		assertEquals(parameters.UNKNOWN_CERTIFICATE_REVOCATION_STATUS, vc.getCRLCodeCheck());
		assertEquals(parameters.UNKNOWN_KEY_USAGE, vc.getKeyUsageCodeCheck());
		assertEquals(parameters.UNKNOWN_USER_IDENTITY, vc.getCFCodeCheck());
		assertEquals("CNIPA", r.getNonConfomeAProfilo());
	}

	@Test
	public void pilaLifoECopiaIndipendente() {
		PilaRisultatiVerifica pila = new PilaRisultatiVerifica();
		RisultatiVerifica[] esterna = { new RisultatiVerifica() };
		RisultatiVerifica[] interna = { new RisultatiVerifica() };
		pila.pushRisultati(esterna);
		pila.pushRisultati(interna);
		PilaRisultatiVerifica copia = pila.copia();
		assertSame(interna, copia.topRisultati());
		assertSame(esterna, copia.topRisultati());
		assertNull(copia.topRisultati());
		assertEquals(2, pila.numeroElementi());
		assertSame(interna, pila.headRisultati());
	}

	@Test
	public void erroriContanoMarcaEControfirme() {
		Vector[] vuoto = { new Vector(), new Vector() };
		Vector[] uno = { new Vector(), new Vector() };
		uno[0].add(util.getMessage(83));
		uno[1].add(Integer.valueOf(83));
		Errors firma = new Errors("RSSMRA", vuoto, uno, vuoto);
		assertNull(firma.getCodiciErroriCertificato());
		assertEquals(Integer.valueOf(83), firma.getCodiciErroriFormato()[0]);
		firma.setErroriMarca(new Errors("TSA", uno, vuoto, uno));
		firma.setListCounterSigners(new Errors[] { new Errors("CF", uno, uno, vuoto) });
		assertEquals(4, firma.getNumErrori());
		assertEquals(1, firma.getNumWarnings());
	}
}
