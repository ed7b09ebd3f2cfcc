/*
 * Loads the control environment from the file in args[0] and the verification environment from
 * args[1], reads a certificate from the path in args[2], and validates it against the policy named
 * in args[3]. The outcome is logged as with or without errors, then each certificate error and
 * warning is printed per signer. The program needs at least four arguments, and the two
 * environment loads must come before validation.
 */
package esempi;

import evvalio.CertificateUtils;
import evvalio.Risultati;
import evvalio.ValidaCertificato;
import evvalio.initEnv;
import evvalio.parameters;
import evvalio.utils;

import java.security.cert.X509Certificate;
import java.util.Iterator;
import java.util.Vector;

import utility.Errors;
import utility.VerifyUtils;

public class EsempioValidazioneCertificato      {

	public static void main(String[] args) throws Exception       {
		
		
		// 1. Carica l'ambiente di controlli
	    initEnv.loadEnv(args[0]);
	    
	    // 2. Inizializzazione ambiente di verifica
	    initEnv.loadVerifyEnv("1234",args[1]);
	    
	    // Lettura certificato
	    X509Certificate cert = CertificateUtils.makeX509Cert(args[2]);
	    
	    // 3. Esegui la verifica
	    // 3a. Crea l'oggetto di validazione
	    ValidaCertificato validacertificato = new ValidaCertificato(cert,args[3],null);
	    // 3b. Array di dimensione 1 per i risultati
	    Risultati[] risultati = new Risultati[1]; 
	    // 3c. Controlli di validazione
	    int res = validacertificato.eseguiControlli(risultati);
	    // These two return codes stop the program with a log line before the results array is
	    // read.
	    if (res == parameters.CERTIFICATE_NULL) {
	    	  utils.writeLog2("certificato NULL");
	    	  return;
	    }
	    if (res == parameters.POL_NULL) {
	    	utils.writeLog2("policy non riconosciuta");
	    	return;
	    }
	    
	    // eseguiControlli fills the single slot of risultati; if it stays null there is nothing to
	    // report.
	    if (risultati[0] == null) return;
	    // Any check with errors makes the whole run count as failed, even when the other checks
	    // passed.
	    if (risultati[0].getVerifyChecks().checksWithErrors() > 0) 
	    	utils.writeLog2("\nVERIFICA TERMINATA CON ERRORE");
	    else utils.writeLog2("\nVERIFICA TERMINATA SENZA ERRORI");
	    
		//4.	STAMPA DEI RISULTATI
		Vector errori = new Vector();
		// getVerifyResults fills the Vector with Errors objects. For each one, certificate errors
		// and then warnings are printed, with entries separated by a comma and a line break and
		// the last one followed by a plain line break.
		VerifyUtils.getVerifyResults(risultati[0],errori);
		Iterator it = errori.iterator();
		for(;it.hasNext();) {
			Errors err = (Errors) it.next();
			String [] lista_errori = err.getErroriCertificato();
			if (lista_errori != null) {
				System.out.println("\nERRORI CERTIFICATO PRESENTI: " + lista_errori.length);             
				String cf = err.getFirmatario();
				System.out.println(cf + ": ");
				for (int j=0; j<lista_errori.length; ++j) {
					System.out.print("                 "+lista_errori[j]);
					if (j < lista_errori.length -1) System.out.println(", ");
					else System.out.println("");
				}
			}
			String [] lista_warning =  err.getWarnings();
			if (lista_warning != null) {
				System.out.println("\nWARNING CERTIFICATO PRESENTI: " + lista_warning.length);             
				String cf = err.getFirmatario();
				System.out.println(cf + ": ");
				for (int j=0; j<lista_warning.length; ++j) {
					System.out.print("                 "+lista_warning[j]);
					if (j < lista_warning.length -1) System.out.println(", ");
					else System.out.println("");
				}
			}
		}

	}

}
