/*
 * Holds check results for a timestamp. It adds a document-correspondence flag and its code to the
 * inherited Checks fields, and it overrides the summary methods to sum only the flags that apply
 * to a timestamp.
 */
package evvalio;

public class VerifyChecksMarca extends Checks {
	
	private int DOCUMENT_CORRISPONDENCE = 0;
	private int DOCUMENT_CORRISPONDENCE_CODE = parameters.UNKNOWN_DOCUMENT_CORRISPONDENCE;
	
	
	/**
	 * Counts CERTIFICATE_POLICY and KEY_USAGE here as well as in erroriFormatoCertificato. A
	 * single failure therefore raises both totals.
	 */
	@Override
	public int checksWithErrors() {
		int r = SIGNATURE_INTEGRITY + SIGNER_TRUST + KEY_USAGE + DOCUMENT_CORRISPONDENCE + SHA_256 + CERTIFICATE_POLICY + CRL + ISSUING_CERT_CHECK + CERTIFICATE_VALIDITY;
		return r;
	}
	
	/**
	 * Only IS_PKCS7 yields a CAdES warning here, while the signature variant also counts
	 * IS_CADES_V1.
	 */
	@Override
	public int checksWithWarnings() {
		int r = 0;
		if (CADESCHECK == 0 && CADESCHECK_CODE == parameters.IS_PKCS7)
			r += 1;
		if (SHA_256 == 0 && SHA_256_CODE == parameters.DIGEST_ALGORITHM_NOT_EXPECTED)
			r += 1;
		return r;
	}

	/**
	 * Same value as erroriFormatoCertificato.
	 */
	public int erroriFormato() {
		return erroriFormatoCertificato();
	}
	
	@Override
	public int erroriFormatoCertificato() {
		int r = EXKEYUSAGE + CERTIFICATE_POLICY + AKI + KEY_USAGE;
		return r;
	}

	@Override
	public int erroriFormatoBusta() {
		// SHA_256 and DOCUMENT_CORRISPONDENCE count here and in checksWithErrors.
		int r = ISSUING_CERT_CHECK + SHA_256 + DOCUMENT_CORRISPONDENCE + OTHER_FORMAT_ERRORS;
		return r;
	}

	@Override
	public void reset(){
		super.reset();
		DOCUMENT_CORRISPONDENCE = 0;
		DOCUMENT_CORRISPONDENCE_CODE = parameters.UNKNOWN_DOCUMENT_CORRISPONDENCE;
	}

	public int getDocumentCorrespondenceCheck(){
		return DOCUMENT_CORRISPONDENCE;
	}
	public int getDocumentCorrespondenceCodeCheck(){
		return DOCUMENT_CORRISPONDENCE_CODE;
	}
	public void setDocumentCorrespondenceCheck(int doccorr){
		this.DOCUMENT_CORRISPONDENCE = doccorr;
	}

	public void setDocumentCorrespondenceCodeCheck(int doccorrcode){
		this.DOCUMENT_CORRISPONDENCE_CODE = doccorrcode;
	}
}
