package patchbc;

import evvalio.CADESUtils;
import evvalio.parameters;

import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.Collections;

import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.tsp.TSPException;
import org.bouncycastle.tsp.TSPUtil;
import org.bouncycastle.tsp.TSPValidationException;
import org.bouncycastle.tsp.TimeStampToken;

/**
 * Validazione di una marca temporale rispetto al certificato della TSA, come
 * TimeStampToken.validate, ma con il codice dell'errore nella TSPValidationException.
 */
public class TimeStampTokenValidator {

	private TimeStampToken tsToken;

	public TimeStampTokenValidator(TimeStampToken tsToken) {
		this.tsToken = tsToken;
	}

	/**
	 * Verifica che il certificato sia quello indicato nel signingCertificate della marca
	 * (codici 350, 351, 352), che sia un certificato di TSA, che la data della marca cada nella
	 * sua validita' (354) e che la firma della marca sia stata fatta con esso (400).
	 * @param cert il certificato della TSA
	 * @param provider il provider per la verifica della firma
	 * @throws TSPValidationException con il codice del controllo fallito
	 * @throws TSPException per errori nella struttura della marca
	 * @throws Exception
	 */
	public void validate(X509Certificate cert, String provider) throws TSPException, TSPValidationException, Exception {
		SignerInformation signer = (SignerInformation) tsToken.toCMSSignedData().getSignerInfos().getSigners().iterator().next();
		JcaX509CertificateHolder certHolder = new JcaX509CertificateHolder(cert);

		// impronta, seriale ed emittente del certificato rispetto all'ESSCertID
		int code = new CADESUtils(signer).checkSigningCertificate(Collections.singletonList(certHolder), new X509Certificate[1]);
		if (code != 0) throw new TSPValidationException("Il certificato non corrisponde al signingCertificate della marca: " + code, code);

		// extended key usage timeStamping
		TSPUtil.validateCertificate(certHolder);

		try {
			cert.checkValidity(tsToken.getTimeStampInfo().getGenTime());
		}
		catch (CertificateExpiredException | CertificateNotYetValidException e) {
			throw new TSPValidationException("Data della marca fuori dalla validita' del certificato", parameters.GENTIME_INVALID);
		}

		if (!tsToken.isSignatureValid(new JcaSimpleSignerInfoVerifierBuilder().setProvider(provider).build(cert)))
			throw new TSPValidationException("Firma della marca non eseguita con il certificato", parameters.SIGNATURE_INTEGRITY_CHECK_FAILED);
	}
}
