/*
 * Verifies the signed file named by the first argument and exits with status 0 on success or 1 on
 * failure. It installs the Bouncy Castle provider and loads the environment and verification
 * settings from the other arguments. It then runs verifier.desecure with the signature and
 * timestamp policy names and reads the top entry of the result stack. Success needs a zero
 * fingerprint check and non-positive certificate validity and signer trust codes.
 */
package batch;

import evvalio.CertificateUtils;
import evvalio.PilaRisultatiVerifica;
import evvalio.RisultatiVerifica;
import evvalio.VerifyChecks;
import evvalio.initEnv;
import evvalio.parameters;
import evvalio.utils;
import evvalio.verifier;

public class VerificaArchivioCertificatori {

	public static void main (String[] args) {
		
		CertificateUtils.installBCProvider();
		
		// controllo, se si vuole decodificare, il nome del file di output
		String fileverificato = "";
		if (args[0].endsWith(".p7m")) {
			fileverificato = args[0].substring(0,args[0].length()-4); // tolgo l'estensione .p7m al nome del file
		} else {
			fileverificato = args[0] + "_verificato";
		}

		// inizializzo le variabili d'ambiente
		new initEnv();
		try {
			initEnv.loadEnv(args[1]);
			initEnv.loadVerifyEnv(args[3],args[2]);
		}  catch (Exception e) {
			e.printStackTrace();
			System.exit(1);
		}

		PilaRisultatiVerifica pilaRisultati = new PilaRisultatiVerifica(); 
		try {
			int ind     = args[0].lastIndexOf(".");
			// The output name drops the last extension, so a.zip.p7m gives a.zip; with no dot,
			// lastIndexOf returns -1, substring throws, and the catch below exits with 1.
			String out  = args[0].substring(0, ind);
			verifier.desecure(args[0], out, pilaRisultati,  "VER_DIGITPA", "VER_MARCATEMPORALE", null, parameters.SYSTEM_DATE, false, true, true, false);
			
		} catch (Exception ex) {
			ex.printStackTrace();
			System.out.println("ERRORE NELLA VERIFICA - " + ex.getMessage());
			System.exit(1);
		}
		// leggo la pila dei risultati
		try {
			
			RisultatiVerifica[] ris = pilaRisultati.topRisultati();
			VerifyChecks vc = ris[0].getVerifyChecks();
			int ret = vc.getFingerprintCheck();
			
			boolean isOK = false;
			// Each later check runs only if the earlier one passed, and any positive code marks
			// the file as failed.
			if (ret == 0) {
				isOK = true;
				ret = ris[0].getVerifyChecks().getCertificateValidityCodeCheck();
				if  (ret > 0) {
					isOK = false;
				} else {
					ret = ris[0].getVerifyChecks().getSignerTrustCodeCheck();
					if (ret > 0) {
						isOK = false;
					}
				}
			}
			if (!isOK) {
				utils.writeLog2("VERIFICA DI "+ args[0] + " FALLITA");
				System.exit(1);
			} else {
				utils.writeLog2("\nVerifica di " + args[0]+ " terminata con successo\n");
			}
		} catch (Exception er) {
			er.printStackTrace();
			utils.writeLog2("Verifica di ca33.zip.p7m"+"fallita");
			System.exit(1);
		}
		System.exit(0);

	}
	
}
