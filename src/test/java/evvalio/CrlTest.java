/*
 * Tests how CRLs are handled in three ways. First, CRLs are downloaded into the CertStore/CRL
 * cache through the GetCrl and EvvaLio GETCRL entry points. Second, a CRL is fetched while a
 * certificate is validated, both through the CRL proxy and directly. Third, the test checks the
 * codes that CRLUtils.checkCRLStatus returns for shifted dates and for untrusted issuers. Every
 * test first calls Ambiente.prepara(). svuotaCache empties the cache before each download, so the
 * file checks only see what the call under test wrote.
 */
package evvalio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.security.cert.X509CRL;
import java.util.Date;

import org.junit.Test;

import certstore.CertsStore;
import stubs.AutoritaCertificazione;

public class CrlTest {

	private static final String P = Ambiente.PROVE + "/";

	/**
	 * Deletes every file in CertStore/CRL. listFiles returns null when the directory does not
	 * exist, and the null check skips that case.
	 */
	private static void svuotaCache() {
		File[] f = new File("CertStore/CRL").listFiles();
		if (f != null) for (File x : f) x.delete();
	}

	@Test
	public void scaricoDelleCrlDallaDirectory() throws Exception {
		Ambiente.prepara();
		// The cache file name and the index key are util.newUniqueId of the CRL issuer DN hashed
		// with SHA1.
		String id = util.newUniqueId(CRLUtils.makeX509CRL(P + "ca.crl").getIssuerDN().toString(), "SHA1");
		svuotaCache();
		GetCrl.main(new String[] {"conf/Evvalio.properties", "ALL"});
		assertTrue(new File("CertStore/CRL/" + id + ".crl").exists());
		svuotaCache();
		EvvaLio.main(new String[] {"GETCRL", "ALL"});
		assertTrue(new File("CertStore/CRL/" + id + ".crl").exists());
		// The first value of the index entry is the URL the CRL was fetched from, and here it must
		// point to the local LDAP server.
		assertTrue(((String) CertsStore.getIndexCRL().getValue(id)[0]).startsWith("ldap://127.0.0.1:"));
	}

	@Test
	public void crlDalGatewayEDalPuntoDiDistribuzione() throws Exception {
		Ambiente.prepara();
		// Here the id hashes the issuer DN followed by Ambiente.URL_CRL, not the DN alone as in
		// the download test.
		String id = util.newUniqueId(CertificateUtils.makeX509Cert(P + "firmatario.cer").getIssuerDN().toString() + Ambiente.URL_CRL, "SHA1");
		// PAR_USECRLPROXY is static state shared by every test, so the finally block puts the
		// saved value back.
		int proxy = parameters.PAR_USECRLPROXY;
		try {
			// The loop runs twice, with the proxy (1) and then directly (0). The cache is cleared
			// each time, so the CRL must be fetched again by that route.
			for (int usaProxy = 1; usaProxy >= 0; usaProxy--) {
				parameters.PAR_USECRLPROXY = usaProxy;
				svuotaCache();
				assertEquals(0, codiceCrl("firmatario"));
				assertTrue(new File("CertStore/CRL/" + id + ".crl").exists());
				String url = (String) CertsStore.getIndexCRL().getValue(id)[0];
				// The URL is used as the assertion message. It must contain the proxy path exactly
				// when usaProxy is 1.
				assertEquals(url, usaProxy == 1, url.contains("crlproxy/crlproxy?uri="));
				assertEquals(parameters.CERTIFICATE_REVOKED, codiceCrl("revocato"));
			}
		} finally {
			parameters.PAR_USECRLPROXY = proxy;
		}
	}

	/**
	 * Validates the named test certificate under policy VER_FIRMA and returns the CRL check code
	 * from the single result written into r[0].
	 */
	private static int codiceCrl(String nome) throws Exception {
		Risultati[] r = new Risultati[1];
		new ValidaCertificato(CertificateUtils.makeX509Cert(P + nome + ".cer"), "VER_FIRMA", null, true).eseguiControlli(r);
		return r[0].getVerifyChecks().getCRLCodeCheck();
	}

	@Test
	public void codiciDiCheckCRLStatus() throws Exception {
		Ambiente.prepara();
		X509CRL crl = CRLUtils.makeX509CRL(P + "ca.crl");
		String id = CRLUtils.getIdCRL(crl);
		CertsStore cs = CertsStore.getInstance("CNIPA");
		long ora = System.currentTimeMillis();
		long giorno = AutoritaCertificazione.GIORNO;
		// With a null date the status is 0. Moving the reference date gives these codes: two days
		// back gives CA_CERTIFICATE_NOT_YET_VALID, 3651 days ahead gives CA_CERTIFICATE_EXPIRED,
		// two hours back gives CRL_NOT_YET_VALID, and eight days ahead gives CRL_EXPIRED.
		assertEquals(0, CRLUtils.checkCRLStatus(id, crl, "ca", cs, null));
		assertEquals(parameters.CA_CERTIFICATE_NOT_YET_VALID, CRLUtils.checkCRLStatus(id, crl, "ca", cs, new Date(ora - 2 * giorno)));
		assertEquals(parameters.CA_CERTIFICATE_EXPIRED, CRLUtils.checkCRLStatus(id, crl, "ca", cs, new Date(ora + 3651 * giorno)));
		assertEquals(parameters.CRL_NOT_YET_VALID, CRLUtils.checkCRLStatus(id, crl, "ca", cs, new Date(ora - 2 * 3600 * 1000)));
		assertEquals(parameters.CRL_EXPIRED, CRLUtils.checkCRLStatus(id, crl, "ca", cs, new Date(ora + 8 * giorno)));
		// A store named VUOTO holds no issuer certificate, so the CRL issuer is reported as not
		// trusted.
		assertEquals(parameters.CRL_ISSUER_NOT_TRUSTED, CRLUtils.checkCRLStatus(id, crl, "ca", new CertsStore("VUOTO"), null));
		// A CRL from a newly created CA with a different DN, checked under the id of the real CRL,
		// yields CRL_NOT_TRUSTED.
		X509CRL falsa = new AutoritaCertificazione("CN=CA Stand-in, O=Stand-in, C=IT", Ambiente.URL_CRL).crl();
		assertEquals(parameters.CRL_NOT_TRUSTED, CRLUtils.checkCRLStatus(id, falsa, "falsa", cs, null));
	}
}
