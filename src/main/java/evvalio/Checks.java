/*
 * Each check is kept as two int fields, an outcome and a code, which the verification code writes
 * through separate setters and reads back through the code getters. The abstract counters leave
 * the tally of errors and warnings to subclasses, while warningsFormatoCertificato computes its
 * tally here from the shared fields. reset clears only the checks tied to one class and certstore
 * pair, so the same object can be reused when a certificate is retried against another pair
 * without earlier trust, revocation or usage results carrying over.
 */
package evvalio;

/**
 * Insieme dei controlli di una verifica. Ogni controllo ha un esito (0 superato, 1 fallito,
 * -1 non valutato) e un codice di parameters; il codice iniziale e' quello UNKNOWN_* del controllo.
 * Le sottoclassi contano gli esiti per tipo di errore.
 */
public abstract class Checks {

	/**
	 * Outcomes start at 0, the same value as a passed check, so an untouched check looks passed;
	 * only its code, still at the UNKNOWN_* value, shows that it was never evaluated.
	 */
	protected int SIGNATURE_INTEGRITY = 0;
	protected int SIGNATURE_INTEGRITY_CODE = parameters.UNKNOWN_SIGNATURE_INTEGRITY;
	protected int CERTIFICATE_VALIDITY = 0;
	protected int CERTIFICATE_VALIDITY_CODE = parameters.UNKNOWN_CERTIFICATE_EXPIRATION;
	protected int SIGNER_TRUST = 0;
	protected int SIGNER_TRUST_CODE = parameters.UNKNOWN_CERTIFICATE_TRUST_STATE;
	protected int AKI = 0;
	protected int AKI_CODE = parameters.UNKNOWN_AUTHORITY_KEY_IDENTIFIER;
	protected int CRL = 0;
	protected int CRL_CODE = parameters.UNKNOWN_CERTIFICATE_REVOCATION_STATUS;
	protected int KEY_USAGE = 0;
	protected int KEY_USAGE_CODE = parameters.UNKNOWN_KEY_USAGE;
	protected int CADESCHECK = 0;
	protected int CADESCHECK_CODE = parameters.UNKNOWN_SIGNATURE_FORMAT;
	protected int SHA_256 = 0;
	protected int SHA_256_CODE = parameters.UNKNOWN_DIGEST_ALGORITHM;
	protected int ISSUING_CERT_CHECK = 0;
	protected int ISSUING_CERT_CHECK_CODE = parameters.UNKNOWN_SIGNING_CERTIFICATE;
	protected int EXKEYUSAGE = 0;
	protected int EXKEYUSAGE_CODE = parameters.UNKNOWN_EXTENDED_KEYUSAGE;
	/**
	 * The policy check has an outcome but no paired code, and inside this class only reset writes
	 * it.
	 */
	protected int CERTIFICATE_POLICY = 0;
	protected int OTHER_FORMAT_ERRORS = 0;
	protected int OTHER_FORMAT_ERRORS_CODE = parameters.UNKNOWN_OTHERFORMATERROR;
	protected String OTHER_FORMAT_MESSAGE = "";

	public Checks() {
	}

	/**
	 * Riporta ai valori iniziali i controlli che dipendono dalla coppia (classe, certstore) con cui
	 * si valida il certificato: attendibilita', CRL, key usage, extended key usage e policy.
	 * Restano i controlli sulla firma e quelli letti una sola volta dal certificato (scadenza, AKI).
	 */
	public void reset() {
		SIGNER_TRUST = 0;
		SIGNER_TRUST_CODE = parameters.UNKNOWN_CERTIFICATE_TRUST_STATE;
		CRL = 0;
		CRL_CODE = parameters.UNKNOWN_CERTIFICATE_REVOCATION_STATUS;
		KEY_USAGE = 0;
		KEY_USAGE_CODE = parameters.UNKNOWN_KEY_USAGE;
		EXKEYUSAGE = 0;
		EXKEYUSAGE_CODE = parameters.UNKNOWN_EXTENDED_KEYUSAGE;
		// The policy check has no code field, so clearing its outcome is all that reset does for
		// it.
		CERTIFICATE_POLICY = 0;
	}

	public abstract int checksWithErrors();

	public abstract int checksWithWarnings();

	/**
	 * Format errors are counted in two groups, one for the certificate and one for the envelope;
	 * only the certificate group has a warning counterpart in this class.
	 */
	public abstract int erroriFormatoCertificato();

	public abstract int erroriFormatoBusta();

	/**
	 * Conta i controlli di formato del certificato superati con un codice diverso da 0 e da
	 * quello iniziale.
	 */
	public int warningsFormatoCertificato() {
		// Only the key usage, AKI and extended key usage checks are counted, so the result is
		// between 0 and 3. A check with outcome 1 is never counted, whatever its code. A check
		// with outcome 0 is not counted when its code is 0 or was left at its UNKNOWN_* value.
		int r = 0;
		if (KEY_USAGE == 0 && KEY_USAGE_CODE != 0 && KEY_USAGE_CODE != parameters.UNKNOWN_KEY_USAGE)
			r += 1;
		if (AKI == 0 && AKI_CODE != 0 && AKI_CODE != parameters.UNKNOWN_AUTHORITY_KEY_IDENTIFIER)
			r += 1;
		if (EXKEYUSAGE == 0 && EXKEYUSAGE_CODE != 0 && EXKEYUSAGE_CODE != parameters.UNKNOWN_EXTENDED_KEYUSAGE)
			r += 1;
		return r;
	}

	/**
	 * Each outcome setter and its code setter are independent. Marking a check as failed without
	 * also setting its code leaves the code at its UNKNOWN_* value.
	 */
	public void setSignatureIntegrityCheck(int v) {
		SIGNATURE_INTEGRITY = v;
	}
	public void setSignatureIntegrityCodeCheck(int v) {
		SIGNATURE_INTEGRITY_CODE = v;
	}
	public int getSignatureIntegrityCodeCheck() {
		return SIGNATURE_INTEGRITY_CODE;
	}

	public void setCertificateValidityCheck(int v) {
		CERTIFICATE_VALIDITY = v;
	}
	public void setCertificateValidityCodeCheck(int v) {
		CERTIFICATE_VALIDITY_CODE = v;
	}
	public int getCertificateValidityCodeCheck() {
		return CERTIFICATE_VALIDITY_CODE;
	}

	public void setSignerTrustCheck(int v) {
		SIGNER_TRUST = v;
	}
	public void setSignerTrustCodeCheck(int v) {
		SIGNER_TRUST_CODE = v;
	}
	public int getSignerTrustCodeCheck() {
		return SIGNER_TRUST_CODE;
	}

	public void setAuthorityKeyIdentifierCheck(int v) {
		AKI = v;
	}
	public void setAuthorityKeyIdentifierCodeCheck(int v) {
		AKI_CODE = v;
	}
	public int getAuthorityKeyIdentifierCodeCheck() {
		return AKI_CODE;
	}

	public void setCRLCheck(int v) {
		CRL = v;
	}
	public void setCRLCodeCheck(int v) {
		CRL_CODE = v;
	}
	public int getCRLCodeCheck() {
		return CRL_CODE;
	}

	public void setKeyUsageCheck(int v) {
		KEY_USAGE = v;
	}
	public void setKeyUsageCodeCheck(int v) {
		KEY_USAGE_CODE = v;
	}
	public int getKeyUsageCodeCheck() {
		return KEY_USAGE_CODE;
	}

	public void setIsCadesCheck(int v) {
		CADESCHECK = v;
	}
	/**
	 * The format check and the digest check are the only ones here with public getters for their
	 * outcome. For the other checks, the outcome can be read only through the protected fields.
	 */
	public int getIsCadesCheck() {
		return CADESCHECK;
	}
	public void setIsCadesCodeCheck(int v) {
		CADESCHECK_CODE = v;
	}
	public int getIsCadesCodeCheck() {
		return CADESCHECK_CODE;
	}

	public void setDigestAlgorithmOidCheck(int v) {
		SHA_256 = v;
	}
	public int getDigestAlgorithmOidCheck() {
		return SHA_256;
	}
	public void setDigestAlgorithmOidCodeCheck(int v) {
		SHA_256_CODE = v;
	}
	public int getDigestAlgorithmOidCodeCheck() {
		return SHA_256_CODE;
	}

	public void setSigningCertCheck(int v) {
		ISSUING_CERT_CHECK = v;
	}
	public void setSigningCertCodeCheck(int v) {
		ISSUING_CERT_CHECK_CODE = v;
	}
	public int getSigningCertCodeCheck() {
		return ISSUING_CERT_CHECK_CODE;
	}

	public void setExtendedKeyUsageCheck(int v) {
		EXKEYUSAGE = v;
	}
	public void setExtendedKeyUsageCodeCheck(int v) {
		EXKEYUSAGE_CODE = v;
	}
	public int getExtendedKeyUsageCodeCheck() {
		return EXKEYUSAGE_CODE;
	}

	public void setOtherFormatCheck(int v) {
		OTHER_FORMAT_ERRORS = v;
	}
	public void setOtherFormatCodeCheck(int v) {
		OTHER_FORMAT_ERRORS_CODE = v;
	}
	public int getOtherFormatCodeCheck() {
		return OTHER_FORMAT_ERRORS_CODE;
	}
	/**
	 * The message is stored as given, so the getter returns exactly what was last passed in,
	 * including null.
	 */
	public void setOtherFormatMessageCheck(String msg) {
		OTHER_FORMAT_MESSAGE = msg;
	}
	public String getOtherFormatMessageCheck() {
		return OTHER_FORMAT_MESSAGE;
	}
}
