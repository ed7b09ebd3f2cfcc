/*
 * Verifies a signed file and logs a report for its first signer. main loads the general
 * environment from args[0], then the verification environment from args[1], then verifies the file
 * in args[2], collecting results in a PilaRisultatiVerifica. printErrori logs the signer and
 * certificate details. It then runs three checks: certificate validity, signer trust and signature
 * integrity. For each check, OK and unknown codes are logged with writeLog3, failure codes are
 * logged with writeLog2, and any other code is logged as not handled.
 */
package esempi;

import evvalio.PilaRisultatiVerifica;
import evvalio.RisultatiVerifica;
import evvalio.VerifyChecks;
import evvalio.initEnv;
import evvalio.parameters;
import evvalio.util;
import evvalio.utils;
import evvalio.verifier;

public class EsempioVerificaEntratel {

	public static void main(String[] args) throws Exception {
         new initEnv();
         // At least three arguments are needed, otherwise an ArrayIndexOutOfBoundsException is
         // thrown; the environments must be loaded before streamDesecure runs.
         initEnv.loadEnv(args[0]);
         PilaRisultatiVerifica pilaRisultati = new PilaRisultatiVerifica();
         utils.writeLog2("Sto eseguendo la verifica...");
         initEnv.loadVerifyEnv("1234", args[1]);
         // The output name is the input name with ".verificato" appended, so "doc.p7m" becomes
         // "doc.p7m.verificato".
         verifier.streamDesecure(args[2], args[2] + ".verificato", pilaRisultati);
         utils.writeLog2("....verifica eseguita");
         RisultatiVerifica[] risultati = pilaRisultati.topRisultati();
                 // Only element 0 of the top array is reported, and an empty array throws here.
                 printErrori ( risultati [0]);

	}
	/**
	 * stampa gli errori eventualmente riscontrati nella verifica di firma
	 * @param risultati
	 */
	public static void printErrori ( RisultatiVerifica risultati ) {

		VerifyChecks vc = risultati.getVerifyChecks();
		//monta messaggio
		utils.writeLog3 ("");
		utils.writeLog3 ("*************" + risultati.getSignerCF() + "********************");
		utils.writeLog3 ("");
		utils.writeLog3 ("Verifica eseguita alla data: "
						+ risultati.getVerificaRispettoA() );
		// imposta serial e dati generali certificato
		String serial = risultati.getSerialCert();
		utils.writeLog3 ("Titolare: " + risultati.getSignerDN() );
		utils.writeLog3 ("Issuer: " + risultati.getIssuerDN() );
		utils.writeLog3 ("Seriale del certificato : " + serial);
		String tipo = risultati.getTipoCertificato();
		utils.writeLog3 ("Tipo del certificato " + tipo);

		// trova codice di errore per scadenza certificato
		String err = "";
		String datarif = "";
		if (risultati.getVerificaRispettoA() != null)
         datarif = ". Data di riferimento " + risultati.getVerificaRispettoA();
		// A failure case only stores its message in err; it is logged after the switch, so OK and
		// unknown codes never reach writeLog2.
		int code = risultati.getVerifyChecks().getCertificateValidityCodeCheck();
		switch (code) {
		case parameters.RES_OK:
			utils.writeLog3 ("Certificato valido");
			break;
		case parameters.UNKNOWN:
		// Both unknown codes fall through to the same branch and are logged as information, not as
		// errors.
		case parameters.UNKNOWN_CERTIFICATE_EXPIRATION:
			utils.writeLog3(util.getMessage(code));
			break;
		case parameters.CERTIFICATE_NOT_YET_VALID:
			err = util.getMessage(code);
			break;
		case parameters.CERTIFICATE_EXPIRED:
			// An expired certificate gets the library message followed by ". Scaduto il " and the
			// signer's end of validity.
			err = util.getMessage(code) + ". Scaduto il "+ risultati.getSignerEndValidity();
			break;
		default:
			utils.writeLog3("Errore scadenza del certificato del firmatario non gestito: "+code);
		}
		// fine trova codice di errore per scadenza certificato
		// visualizza errore riscontrato, se previsto
		if (!err.equals(""))
			utils.writeLog2 (err);

		// trova codice di errore per attendibilita' del certificato
		err = "";
		// err was cleared just before this, so a validity failure is not logged again under the
		// trust check.
		code = risultati.getVerifyChecks().getSignerTrustCodeCheck();
		switch (code) {
		case parameters.RES_OK:
			utils.writeLog3 ("Certificato attendibile");
			break;
		case parameters.UNKNOWN:
		case parameters.UNKNOWN_CERTIFICATE_TRUST_STATE:
			utils.writeLog3 (util.getMessage(code));
			break;
		case parameters.CERTIFICATE_NOT_TRUSTED:
			err = util.getMessage(code);
			break;
		// These failures concern the issuing CA rather than the signer certificate, but they are
		// reported the same way.
		case parameters.CA_CERTIFICATE_NOT_YET_VALID:
			err = util.getMessage(code);
			break;
		case parameters.CA_CERTIFICATE_EXPIRED:
			err = util.getMessage(code);
			break;
		case parameters.CA_NOT_TRUSTED:
			err = util.getMessage(code);
			break;
		default:
			utils.writeLog3("Errore verifica attendibilita' del certificato del firmatario non gestito: " + code);
		}
		// Only the four failure cases above set err.
		if (!err.equals(""))
			utils.writeLog2 (err);
		// fine trova codice di errore per attendibilita' del certificato

		// trova codice di errore per integrita' della firma
		err = "";
		code = risultati.getVerifyChecks().getSignatureIntegrityCodeCheck();
		switch (code) {
		case parameters.RES_OK:
			utils.writeLog3 ("Firma integra");
			break;
		case parameters.UNKNOWN:
		case parameters.UNKNOWN_SIGNATURE_INTEGRITY:
			utils.writeLog3 (util.getMessage(code));
			break;
		// A GENTIME_INVALID code is treated as an integrity failure, not as an unknown state.
		case parameters.GENTIME_INVALID:
			err = util.getMessage(code);
			break;
		case parameters.SIGNATURE_INTEGRITY_CHECK_FAILED:
			err = util.getMessage(code);
			break;
		case parameters.SIGNATURE_INTEGRITY_CHECK_FAILED_NO_CERT:
			err = util.getMessage(code);
			break;
		case parameters.DATA_NOT_IN_CMS:
			err = util.getMessage(code);
			break;
		default:
			utils.writeLog3("Errore verifica integrita' non gestito: "+code);
		}
		if (!err.equals(""))
			utils.writeLog2 (err);
		// fine trova codice di errore per integrita' della firma
	}
	
}
