package evvalio;

import java.security.cert.CertPath;
import java.security.cert.CertPathValidator;
import java.security.cert.CertificateFactory;
import java.security.cert.PKIXCertPathValidatorResult;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.util.Store;

/**
 * Costruzione e validazione del certpath di un firmatario a partire dai certificati
 * contenuti nella busta CMS.
 */
public class CertPathVerifier {

	/**
	 * Costruisce la catena dal certificato del firmatario risalendo agli emittenti presenti
	 * nella busta; la root (certificato autofirmato) non e' inclusa.
	 * @param cs lo store di certificati della CMS
	 * @param ultimo in ultimo[0] e' scritto l'ultimo certificato della catena
	 * @param signer il certificato del firmatario
	 * @return il certpath, vuoto se non c'e' alcun certificato
	 * @throws Exception
	 */
	public static CertPath getCertPath(Store cs, X509Certificate[] ultimo, X509Certificate signer) throws Exception {
		List catena = new ArrayList();
		Collection certificati = cs.getMatches(null);
		X509Certificate corrente = signer;
		while (corrente != null && !corrente.getSubjectX500Principal().equals(corrente.getIssuerX500Principal())
				&& !catena.contains(corrente)) {
			catena.add(corrente);
			ultimo[0] = corrente;
			// cerco l'emittente tra i certificati della busta
			X509Certificate emittente = null;
			Iterator it = certificati.iterator();
			while (emittente == null && it.hasNext()) {
				X509Certificate c = CertificateUtils.makeX509Cert(((X509CertificateHolder) it.next()).getEncoded());
				if (c.getSubjectX500Principal().equals(corrente.getIssuerX500Principal())) emittente = c;
			}
			corrente = emittente;
		}
		return CertificateFactory.getInstance("X.509", "BC").generateCertPath(catena);
	}

	/**
	 * Valida il certpath alla data indicata (riportata nel periodo di validita' del firmatario) con la
	 * CA del certstore come trust anchor; la revoca non e' controllata qui (CRL gestite a parte).
	 * @param certpath il certpath da validare
	 * @param data la data di validazione, null per la data corrente
	 * @param ca il certificato della CA
	 * @return il risultato della validazione PKIX
	 * @throws Exception se il certpath non e' valido
	 */
	public static PKIXCertPathValidatorResult verifyCertificate(CertPath certpath, Date data, X509Certificate ca) throws Exception {
		PKIXParameters param = new PKIXParameters(Collections.singleton(new TrustAnchor(ca, null)));
		param.setRevocationEnabled(false);
		// la validita' del firmatario ha i suoi codici (82, 83)
		X509Certificate firmatario = (X509Certificate) certpath.getCertificates().get(0);
		Date d = data == null ? new Date() : data;
		if (d.after(firmatario.getNotAfter())) d = firmatario.getNotAfter();
		if (d.before(firmatario.getNotBefore())) d = firmatario.getNotBefore();
		param.setDate(d);
		return (PKIXCertPathValidatorResult) CertPathValidator.getInstance("PKIX", "BC").validate(certpath, param);
	}
}
