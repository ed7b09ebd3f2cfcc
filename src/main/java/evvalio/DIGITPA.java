/*
 * Checks a certificate by comparing its fingerprint string from CertificateParse with fixed hex
 * values. Check records the outcome in the VerifyChecks of a RisultatiVerifica, and
 * getCertificateFormatErrors later reads that code back to add a message, so Check must run first.
 * The static ChekFingerprintSigner does the same comparison against a single value with no
 * recorded result. The other overrides return null, false or 0, or do nothing.
 */
package evvalio;

import certificateinfo.CertificateParse;

import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Vector;

/** <p>Title: DIGITPA</p>
 * <p>Description: Classe di verifica del certificato digitpa. 
 * <ul>
 * <li> Viene verificato il fingerprint del certificato</li>
 * </ul>
 *
 */

public class DIGITPA extends Certificato {

	public DIGITPA(X509Certificate _certificato, String _cartella, Boolean _check_crl) throws Exception {
		super(_certificato, _cartella, _check_crl);
	}

	/**
     * Verifica che il fingerprint del certificato del firmatario
     * corrisponda al valore atteso.
     *
     * @param signer X509Certificate
     * @throws Exception
     * @return boolean
     */
	public static boolean ChekFingerprintSigner(X509Certificate signer) throws Exception {
		// The initial value is always overwritten; the result depends only on the string
		// comparison below.
		boolean corrisponde = true;
		String fingerprint;
		try {
			fingerprint = CertificateParse.getFingerprintAsString(signer);
		} catch (Exception e) {
			// If the fingerprint cannot be computed, the method returns false without logging, so
			// this is indistinguishable from a mismatch.
			return false;
		}

		String s = "6b1103d8f8f8899b938c5e080053240a6b19fd21";
		utils.writeLog2("fingerprint found: " + fingerprint);
		utils.writeLog2("fingerprint to compare: " + s);
		// equals is case-sensitive, so the computed fingerprint must use the same lowercase hex
		// form with no separators.
		if (fingerprint.equals(s)) {
			corrisponde = true;
		} else {
			corrisponde = false;
		}
		return corrisponde;

	}

	public boolean Check(Risultati risultati) throws Exception {
		// The cast requires a RisultatiVerifica; any other Risultati subtype throws
		// ClassCastException here.
		VerifyChecks vc = ( (RisultatiVerifica) risultati).getVerifyChecks();
		//////////////////////////////////////////////////////////////////
		// fingerprint check
		boolean corrisponde = true;
		String fingerprint;
		try {
			fingerprint = CertificateParse.getFingerprintAsString(cert);
		} catch (Exception e) {
			// Returning here leaves both fingerprint fields untouched, so
			// getCertificateFormatErrors sees whatever code was set before.
			return false;
		}

		String s1 = "20ea4fb83593db5c4407a538c920ebc3c5b1559c";
		String s2 = "6664799c0483e62fa7c347156835797ddca4c9ee";
		utils.writeLog3("fingerprint found: " + fingerprint);
		utils.writeLog3("expected: " + s1 + " or " + s2);
		// Both accepted values set the flag and code to 0. Any other value sets flag 1 and
		// FINGERPRINT_CHECK_FAILED, which is the only code that produces an error message later.
		if (fingerprint.equals(s1)) {
			vc.setFingerprintCheck(0);
			vc.setFingerprintCodeCheck(0);
			corrisponde = true;
		} else if (fingerprint.equals(s2)) {
			corrisponde = true;
			vc.setFingerprintCheck(0);
			vc.setFingerprintCodeCheck(0);
		} else {
			corrisponde = false;
			vc.setFingerprintCheck(1);
			vc.setFingerprintCodeCheck(parameters.FINGERPRINT_CHECK_FAILED);
		}
		return corrisponde;
	}

	public String leggiIDSigner() {
		return null;
	}

	public boolean KUCheck(Risultati risultati) throws Exception {
		return false;
	}

	public String[] leggiNome() {
		return null;
	}

	/**
	 * getCertificateFormatErrors
	 *
	 * @param risultati Risultati
	 * @throws Exception
	 * @return Vector[]
	 */
	public Vector[] getCertificateFormatErrors(Risultati risultati) throws Exception {
		// Starts from the superclass vectors, where index 0 holds messages and index 1 holds the
		// matching codes at the same position.
		Vector vett[] = super.getCertificateFormatErrors(risultati);
		String err = "";
		VerifyChecks vc = ( (RisultatiVerifica) risultati).getVerifyChecks();
		int code = vc.getFingerprintCodeCheck();
		switch (code) {
			case 0:
				utils.writeLog3("Fingerprint verificato correttamente");
				break;
			case parameters.UNKNOWN_FINGERPRINT:
			case parameters.UNKNOWN:
				utils.writeLog4("Fingerprint non valutato");
				break;
			case parameters.FINGERPRINT_CHECK_FAILED:
				err = "Fingerprint non verificato";
				break;
			default:
				utils.writeLog3("*Fingerprint non valutato*");
		}
		// An empty err means the code was 0, unknown or unexpected; those cases only log and add
		// nothing.
		if (!err.equals("")) {
			vett[0].add(err);
			vett[1].add(new Integer(code));
			utils.writeLog2(err);
		}
		return vett;
	}

	/**
	 * getErrors
	 *
	 * @param risultati Risultati
	 * @throws Exception
	 * @return Vector[]
	 */
	public Vector[] getErrors(Risultati risultati) throws Exception {
		return super.getErrors(risultati);
	}

	/**
	 * The integrity and format checks do nothing, and certificateStatus reports 0 whatever CRL or
	 * date it is given.
	 */
	public void verificaIntegrita(Risultati risultati, Date data) throws Exception {}

	public void verificaFormato(Risultati risultati, Date dataverifica) throws Exception {}

	public int certificateStatus(X509Certificate cert, X509CRL crl, Risultati risultati, Date datarif, boolean is_valid) throws Exception {
		return 0;
	}
}
