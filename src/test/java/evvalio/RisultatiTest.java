/*
 * Checks that RisultatiVerifica.reset keeps the integrity and certificate-reading codes: data
 * inside CMS, signature integrity, validity and authority key identifier. It also checks that
 * reset sets the trust, CRL, key usage and CF codes to their UNKNOWN_ constants and keeps the
 * non-conforming profile name.
 */
package evvalio;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class RisultatiTest {

	@Test
	public void resetTieneIControlliDiFirmaELetturaDelCertificato() {
		RisultatiVerifica r = new RisultatiVerifica();
		// vc is taken before reset. The later checks read this same object, which shows reset
		// changes it in place.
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
}
