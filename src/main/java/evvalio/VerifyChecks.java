/*
 * Holds the results of the checks run when a signature is verified. Each check has an int flag,
 * where 0 means passed and a positive value counts as an error. Many checks also carry a code,
 * which starts at its UNKNOWN_ constant. The summary methods add these flags, together with those
 * inherited from Checks, into counts of errors split between certificate format and envelope
 * format, plus warning counts. The warnings come from checks that passed but report a specific
 * code.
 */
package evvalio;

public class VerifyChecks extends Checks {

	/**
	 * Serves both the tax-code check and the serial number check: setCFCheck and
	 * setSerialNumberCheck both write CF, and setCFCodeCheck and setSerialNumberCodeCheck both
	 * write CF_CODE.
	 */
	private int CF     = 0;
	private int CF_CODE = parameters.UNKNOWN_USER_IDENTITY;
	private int NOME   = 0;
	private int QC     = 0;
	private int QC_CODE     = parameters.UNKNOWN_QCSTATEMENT;
	private int CMS_DATA  = 0;
	private int USER_NOTICE = 0;
	private int USER_NOTICE_CODE = parameters.UNKNOWN_USER_NOTICE;
	private int FINGERPRINT = 0;
	private int FINGERPRINT_CODE = 0;
	private int ENCRYPTIONALG = 0; //controllo che l'algoritmo di criptazione sia valido
	private int ENCRYPTIONALG_CODE = parameters.UNKNOWN_ENCRYPTION_ALGORITHM;

	private int TIMESTAMP_IN_CADEST = 0; //controllo sulla data contenuta nella firma cades
	private int TIMESTAMP_IN_CADEST_CODE = parameters.UNKNOWN_TIMESTAMP;


	public VerifyChecks(){
		super();
	}

	/**
	 * Runs the base reset first. It then puts the CF, name, QC, user notice and fingerprint flags
	 * back to 0 and their codes back to the starting values.
	 */
	@Override
	public void reset(){
		super.reset();
		CF     = 0;
		CF_CODE = parameters.UNKNOWN_USER_IDENTITY;
		NOME   = 0;
		QC     = 0;
		QC_CODE = parameters.UNKNOWN_QCSTATEMENT;
		USER_NOTICE = 0;
		USER_NOTICE_CODE = parameters.UNKNOWN_USER_NOTICE;
		FINGERPRINT = 0;
		FINGERPRINT_CODE = 0;
	}

	/**
	 * Adds sixteen flags, so the result is the number of failed checks when each flag is 0 or 1;
	 * for example, with only CRL and SHA_256 set to 1 the result is 2. NOME, FINGERPRINT and
	 * CMS_DATA are not part of the sum.
	 */
	@Override
	public int checksWithErrors() {
		int r = SIGNATURE_INTEGRITY + SIGNER_TRUST + CERTIFICATE_VALIDITY
				+ CRL + CF + QC + KEY_USAGE
				+ AKI + EXKEYUSAGE + USER_NOTICE + CERTIFICATE_POLICY + ISSUING_CERT_CHECK + CADESCHECK
				+ ENCRYPTIONALG + SHA_256 +	TIMESTAMP_IN_CADEST ;
		return r;
	}


	/**
	 * Adds the certificate-format flags and writes one log line for each of them that is positive.
	 * The logging only runs when the total is above 0.
	 */
	@Override
	public int erroriFormatoCertificato() {
		int r = CF + QC + KEY_USAGE	+ AKI + EXKEYUSAGE + USER_NOTICE + CERTIFICATE_POLICY;
		if (r > 0){
			if (CF>0)
				utils.writeLog4("CF non conforme");
			if (QC>0)
				utils.writeLog4("QC non conforme");
			if (KEY_USAGE>0)
				utils.writeLog4("KEYUSAGE non conforme");
			if (AKI>0)
				utils.writeLog4("AKI non conforme");
			if (EXKEYUSAGE>0 )
				utils.writeLog4("EXKEYUSAGE non conforme");
			if (USER_NOTICE > 0)
				utils.writeLog4("USER_NOTICE non conforme");
			if (CERTIFICATE_POLICY > 0)
				utils.writeLog4("CERTIFICATE_POLICY non conforme");
		}

		return r;
	}

	/**
	 * Adds one warning to the inherited count for each check that passed but carries a code other
	 * than 0 and its UNKNOWN_ default. For example, CF at 0 with a concrete CF_CODE adds 1. The
	 * user notice code counts whatever the USER_NOTICE flag holds.
	 */
	@Override
	public int warningsFormatoCertificato()
	{
		int ret = super.warningsFormatoCertificato();				 
		if (CF == 0 && CF_CODE!=0 && CF_CODE!=parameters.UNKNOWN_USER_IDENTITY)
			ret += 1;
		if (QC == 0 && QC_CODE!= 0 && QC_CODE!=parameters.UNKNOWN_QCSTATEMENT)
			ret += 1;
		if (USER_NOTICE_CODE!= 0 && USER_NOTICE_CODE !=parameters.UNKNOWN_USER_NOTICE)
			ret += 1;
		return ret;
	}


	/**
	 * Envelope-format flags plus the inherited OTHER_FORMAT_ERRORS. ISSUING_CERT_CHECK,
	 * CADESCHECK, ENCRYPTIONALG, SHA_256 and TIMESTAMP_IN_CADEST also feed checksWithErrors.
	 */
	@Override
	public int erroriFormatoBusta() {
		int r = ISSUING_CERT_CHECK + 	CADESCHECK + 
				ENCRYPTIONALG + SHA_256 + TIMESTAMP_IN_CADEST +
				OTHER_FORMAT_ERRORS;
		return r;
	}

	/**
	 * Returns 0, 1 or 2. It counts one when SHA_256 passed with the DIGEST_ALGORITHM_NOT_EXPECTED
	 * code. It counts one more when CADESCHECK passed with the IS_CADES_V1 or IS_PKCS7 code.
	 */
	@Override
	public int checksWithWarnings() {
		int r = 0;
		if (SHA_256 == 0 && SHA_256_CODE == parameters.DIGEST_ALGORITHM_NOT_EXPECTED)
			r += 1;
		if (CADESCHECK == 0 && (CADESCHECK_CODE == parameters.IS_CADES_V1 || CADESCHECK_CODE == parameters.IS_PKCS7))
			r += 1;
		return r;
	}

	public int getCFCheck() {
		return CF;
	}
	/**
	 * Returns the same field as getCFCodeCheck.
	 */
	public int getSerialNumberCodeCheck() {
		return CF_CODE;
	}
	public int getCFCodeCheck() {
		return CF_CODE;
	}
	public int getNomeCheck() {
		return NOME;
	}
	public int getQCCheck() {
		return QC;
	}
	public int getQCCodeCheck() {
		return QC_CODE;
	}
	public int getDataInsideCMSCheck() {
		return CMS_DATA;
	}
	public int getUserNoticeCheck() {
		return USER_NOTICE;
	}
	public int getUserNoticeCodeCheck() {
		return USER_NOTICE_CODE;
	}
	public int getEncryptionAlgCheck() {
		return ENCRYPTIONALG;
	}
	public int getEncryptionAlgCodeCheck() {
		return ENCRYPTIONALG_CODE;
	}
	public int getFingerprintCheck() {
		return FINGERPRINT;
	}
	public int getFingerprintCodeCheck() {
		return FINGERPRINT_CODE;
	}
	
	public int getTimeStampInCadesCheck() {
		return TIMESTAMP_IN_CADEST;
	}
	
	public int getTimeStampInCadesCodeCheck() {
		return TIMESTAMP_IN_CADEST_CODE;
	}
	
	public void setEncryptionAlgCheck( int encryptionalg) {
		 this.ENCRYPTIONALG= encryptionalg;
	}
		
	public void setEncryptionAlgCodeCheck(int encryptionalg_code) {
		 this.ENCRYPTIONALG_CODE= encryptionalg_code;
	}
	
	public void setCFCheck(int cf) {
		this.CF=cf;
	}
	public void setCFCodeCheck(int cf_code) {
		this.CF_CODE=cf_code;
	}
	public void setSerialNumberCodeCheck(int serial_code) {
		this.CF_CODE=serial_code;
	}
	
	public void setSerialNumberCheck(int serial) {
		this.CF=serial;
	}
	public void setQCCheck(int qc) {
		this.QC=qc;
	}
	public void setQCCodeCheck(int qc_code) {
		this.QC_CODE=qc_code;
	}	
	
	public void setUserNoticeCheck(int user_notice) {
		this.USER_NOTICE=user_notice;
	}
	public void setUserNoticeCodeCheck(int user_notice_code) {
		this.USER_NOTICE_CODE=user_notice_code;
	}	
	public void setDataInsideCMSCheck(int data_cms) {
		this.CMS_DATA=data_cms;
	}
	
	public void setFingerprintCheck(int fingerprint) {
		this.FINGERPRINT=fingerprint;
	}
	public void setFingerprintCodeCheck(int fingerprint_code) {
		this.FINGERPRINT_CODE=fingerprint_code;
	}
	public void setTimeStampInCadesCheck(int timestampincades) {
		this.TIMESTAMP_IN_CADEST=timestampincades;
	}
	public void setTimeStampInCadesCodeCheck(int timestampincades_code) {
		this.TIMESTAMP_IN_CADEST_CODE=timestampincades_code;
	}
	
	
	/**
	 * Sets the five inherited flags to -1, each of which checksWithErrors adds. If every other
	 * flag is 0, checksWithErrors then returns -5.
	 */
	public void setNULL() {
		SIGNATURE_INTEGRITY = -1;
		SIGNER_TRUST = -1;
		CERTIFICATE_VALIDITY = -1;
		CRL = -1;
		KEY_USAGE = -1;
	}
}
