/*
 * Verifies a signed file in two passes. First verifier.desecure parses the envelope with
 * certificate checks off. Then a copy of the resulting stack of nested signature results is walked
 * to validate signer and timestamp certificates against a policy and to check the format. Finally
 * the original stack is turned into an error stack and printed level by level. Each printed error
 * and warning is counted, including those from timestamps and countersignatures. main reads the
 * paths, policies and flags as strings from the command line, which must hold at least eight
 * entries.
 */
package esempi;

import evvalio.Certificato;
import evvalio.PilaRisultatiVerifica;
import evvalio.RisultatiVerifica;
import evvalio.ValidaCertificato;
import evvalio.initEnv;
import evvalio.parameters;
import evvalio.util;
import evvalio.utils;
import evvalio.verifier;

import exceptions.MalformedDataException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.security.cert.CertPath;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.cms.SignerInformation;

import utility.Errors;
import utility.PilaErroriVerifica;
import utility.VerifyUtils;

public class EsempioVerificaABlocchi       {
	
	
	public static void main(String[] args) throws Exception 	{		
			
			// 1. Carica l'ambiente di controlli
			new initEnv();
            initEnv.loadEnv(args[0]);
            
            // 2. Inizializzazione ambiente di verifica
			initEnv.loadVerifyEnv("1234",args[1]);    			
                		
			// 3. Esegui le varie verifiche
			
			// args[5] assente: controllo del formato attivo
			if (args[5] == null) {
				    // controllo certificato
					if (args[3].equals("true")) 
							// e formato file
							verifica(args[2],true, args[4], args[7], true, args[6], false);
					else 
							// controllo formato file
							verifica(args[2],false, args[4], args[7], true, args[6],false);
			}
			else 	
			// args[5] decide se eseguire il controllo del formato,
			// args[3] se eseguire il controllo del certificato
			{
			  // Both flags are compared with equals("true"), so any other text, including "TRUE",
			  // turns the check off. Every call from main passes false for verificacompleta, so
			  // the two-pass path is always taken.
			  if (args[5].equals("true")) {				   
					if (args[3].equals("true")) 					
							// "certificato" e "formato"
							verifica(args[2],true, args[4], args[7], true, args[6],false);
					else 
							// solo "formato"
							verifica(args[2],false, args[4], args[7], true, args[6],false);				    
			  }
			  else {	
					if (args[3].equals("true"))					
							// solo "certificato"
							verifica(args[2],true, args[4], args[7], false, args[6],false);
					else
							// nessuno dei due controlli
							verifica(args[2],false, args[4], args[7], false, args[6],false);
			  }
			}
	}

	/**
	 * A missing file prints a message and returns at once. A MalformedDataException prints the
	 * stack trace and "ERRORE DI FORMATO" and returns without printing results. The finally block
	 * closes the input stream on every path after it is opened.
	 */
	public static void verifica(String filedaverificare, boolean verificacertificato, String policy, String policymarca,
			boolean verificaformato, String tipo_cert, boolean verificacompleta)
		                                                                         throws Exception {
		

			PilaRisultatiVerifica risultati = new PilaRisultatiVerifica();
			File fd = new File(filedaverificare);
			if (!fd.exists()){
				System.out.println("Il file " + filedaverificare + " non esiste");
				return;
			}
			System.out.println("Sto eseguendo la verifica.......");
			FileInputStream in = new FileInputStream(filedaverificare); 
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			try {
				// In complete mode desecure does the certificate and format checks itself with no
				// policy given. The value 3 fills the slot that EsempioFirmaEVerifica fills with
				// PAR_TIMESTAMP_MUST_BE_PRESENT.
				if (verificacompleta) {
					verifier.desecure(in,out,risultati,
							null, // Policy firma
							null, // Policy marca
							null,
							parameters.SYSTEM_DATE, // data di riferimento: data di sistema
							false,
							false,
							true, // Controllo del certificato
							true, 
							3,
							true  // Controlli di formato
					);					
				}				
				else { 
					// The certificate check is left off here because the second pass does it
					// through ValidaCertificato with the chosen policy.
					verifier.desecure(in,out,risultati,
							null, // Policy firma
							null, // Policy marca
							null,
							parameters.SYSTEM_DATE, // data di riferimento: data di sistema
							false,
							false,
							false, // Nessun controllo del certificato in questa fase
							true, 
							3,
							verificaformato // Se true controlla il formato, altrimenti ignora il controllo di formato
					);
				}
				System.out.println("Verifica eseguita");
			}
			catch(MalformedDataException e) {
				e.printStackTrace();
				System.out.println("\nERRORE DI FORMATO");
				return;
			}
			finally {
				in.close();
			}

			// verificaCertificatoEFormato reads the stack through topRisultati once per element,
			// so it is given the copy from copia. The original risultati is what gets printed
			// afterwards.
			if (!verificacompleta) {		
				PilaRisultatiVerifica risultati_copia = risultati.copia();
				verificaCertificatoEFormato(risultati_copia,
						null, parameters.SYSTEM_DATE, verificacertificato, policy, policymarca, verificaformato, tipo_cert);
			}
			// ERROR_AS_INTEGER makes each message come from util.getMessage on its numeric code
			// rather than from the stored string. The returned count is not used here.
			printNestedErrors(risultati,parameters.ERROR_AS_INTEGER,verificacertificato,false);
	}

	public static void verificaCertificatoEFormato(PilaRisultatiVerifica pilaRisultati, Date data, int data_rif, boolean verificacertificato, String policy, String policymarca, boolean verificaformato, String tipo_cert)
	                                                                                                 throws Exception {
		
		// len is read once before the loop. topRisultati is then called len times, giving one
		// array of signer results per nesting level.
		int len = pilaRisultati.numeroElementi();
		RisultatiVerifica[] ri = null;
		utils.writeLog2("Number nested signatures: " + len);		
		for (int i=0; i<len; ++i) {
			ri = pilaRisultati.topRisultati();
			verificaCertificatoEFormato(ri,data,data_rif,verificacertificato, policy, policymarca, verificaformato,tipo_cert);
		}
		
	}

	/**
	 * For each signer at one level, this validates the signer certificate, and the timestamp
	 * certificate if there is one, then runs the format check against a reference date.
	 */
	public static void verificaCertificatoEFormato(RisultatiVerifica[] risultati, Date data, int data_rif, boolean verificacertificato, String policy, String policymarca, boolean formato, String tipo_cert)
	                                                                                                throws Exception {
		
		SignerInformation signer =  null;
		X509Certificate cert = null;
		Date verifica_rispetto_a = null;

		if (data != null) verifica_rispetto_a = data;
		for (int i=0; i<risultati.length;++i) {
    		// Controllo del Certificato
			signer = risultati[i].getSignerInformation();
			cert = risultati[i].getSignerCert();

			// 501: verifica rispetto alla data di sistema
			if (data == null) {
				if (data_rif == parameters.SYSTEM_DATE) verifica_rispetto_a = new Date(); 
				else verifica_rispetto_a = risultati[i].getSigningTime();
			}

			// The signer certificate is checked against the given policy, or against
			// PAR_POLICY_FIRMA when policy is null. The outcome is written into risultati[i].
			if (verificacertificato) {
				boolean ris;
				ValidaCertificato validacertificato = null;
				CertPath intermediateCerts = risultati[i].getCertPath();
				if (policy == null) {				
					if (intermediateCerts == null)  validacertificato = new ValidaCertificato(cert, parameters.PAR_POLICY_FIRMA,null, true); 
					else validacertificato = new ValidaCertificato(cert, parameters.PAR_POLICY_FIRMA,null,true);
				}
				else validacertificato = new ValidaCertificato(cert,policy,null,true);
				int res = validacertificato.eseguiControlli(risultati[i]);
				// POL_NULL returns from the whole method, so later signers and this signer's
				// format check are skipped.
				if (res == parameters.POL_NULL) {
					utils.writeLog2("policy non riconosciuta");
					return;
				}
				// If a timestamp is present, its signer certificate is validated with policymarca,
				// or PAR_POLICY_MARCA when that is null, and the results go into the timestamp's
				// own RisultatiVerifica. Without a timestamp, res keeps the signature result,
				// which has already passed the POL_NULL test.
				ris = risultati[i].getThereIsMarca();
				if (ris) {
					X509Certificate cert_marca = risultati[i].getRisultatiVerificaMarca().getSignerCert();
					if (policymarca == null) validacertificato = new ValidaCertificato(cert_marca, parameters.PAR_POLICY_MARCA,null, true);
					else validacertificato = new ValidaCertificato(cert_marca,policymarca,null,true);
				}
				if (ris) res = validacertificato.eseguiControlli(risultati[i].getRisultatiVerificaMarca());
				if (res == parameters.POL_NULL) {
					utils.writeLog2("policy non riconosciuta");
					return;
				}
			}
			else risultati[i].setTipoCertificato(tipo_cert);
			// The format check runs for every signer whose loop reaches this line, using the
			// reference date computed above.
			Certificato certificato = VerifyUtils.getCertificato(risultati[i],risultati[i].getCrlCheckRequired());
			certificato.verificaFormato(risultati[i],verifica_rispetto_a);
		}		
	}

	/**
	 * Builds an error stack from the result stack, using the certificatecheck flag, then prints
	 * it.
	 */
	public static int printNestedErrors(PilaRisultatiVerifica risultati, int tipo_errore, boolean certificatecheck, boolean formatcheck) throws Exception {

		PilaErroriVerifica errori = new PilaErroriVerifica();
		VerifyUtils.getNestedVerifyResults(risultati,errori,certificatecheck);
		return printNestedErrors(errori,tipo_errore,certificatecheck);
	}

	/**
	 * Single-result variant: collects one Errors object for the signer and prints it.
	 */
	public static int printNestedErrors(RisultatiVerifica risultati, int tipo_errore, boolean certificatecheck, boolean formatcheck) throws Exception {
		
		PilaErroriVerifica errori = new PilaErroriVerifica();
		Errors errs = VerifyUtils.getNestedVerifyResults(risultati,certificatecheck);
		return printNestedErrors(errs,tipo_errore,certificatecheck);
	}

	public static int printNestedErrors(PilaErroriVerifica pila, int tipo_errore, boolean certificatecheck)  throws Exception {
		
		int num_firme_annidate = pila.numeroElementi();
		Errors[] errors = null;
		int count = 0;

		// Levels are numbered from 1 in popping order. The header is printed only when at least
		// one Errors object at that level has errors or warnings.
		for (int i=0; i<num_firme_annidate; ++i) {
			errors = pila.topErrori();
			if (errors != null) {
				if (errors.length > 0) {
					for (int j=0;j<errors.length; ++j) {
						if ((errors[j].getNumErrori() > 0) || (errors[j].getNumWarnings() > 0)) { 
							System.out.println("\nANALISI ERRORI FIRMA ANNIDATA " + (i+1));
							break;
						}
					}				
				}
			}
			count += printNestedErrors(errors,tipo_errore,certificatecheck); 
		}
		return count;
	}

	/**
	 * Sums the counts of every Errors object in the array.
	 */
	public static int printNestedErrors(Errors[] errori, int tipo, boolean certificatecheck) throws Exception {
		
		int count = 0;

		for (int j=0; j< errori.length; ++j)  
			count += printNestedErrors(errori[j],tipo,certificatecheck);		
		return count;
	}

	/**
	 * Returns the number of certificate errors, format errors and warnings printed, plus those
	 * found recursively in the timestamp and countersignatures. For example, 2 certificate errors
	 * and 1 warning give 3. A section is printed only when both its code array and its string
	 * array are non-null, and the count uses the length of the code array.
	 */
	public static int printNestedErrors(Errors errore, int tipo, boolean certificatecheck) throws Exception {
		
		int count = 0;
		if (errore == null) return count;

		Errors[] errors = null;
		Integer[] lista_errori_i = errore.getCodiciErroriCertificato();
		String[]  lista_errori_s  = errore.getErroriCertificato();
		if ((lista_errori_i != null) && (lista_errori_s != null)) {
			count += lista_errori_i.length;            
			System.out.println("\nERRORI CERTIFICATO PRESENTI: " + lista_errori_i.length);             
			String cf = errore.getFirmatario();
			System.out.println(cf + ": ");
			for (int j=0; j<lista_errori_i.length; ++j) {
				// With ERROR_AS_INTEGER the text comes from util.getMessage(code). Otherwise the
				// j-th stored string is printed, which needs the string array to be at least as
				// long as the code array.
				if (tipo == parameters.ERROR_AS_INTEGER) 
					System.out.print("                 "+util.getMessage(lista_errori_i[j].intValue()));
				else System.out.print("                 "+lista_errori_s[j]);

				if (j < lista_errori_i.length -1) System.out.println(", ");
				else System.out.println("");
			}                  
		}

		lista_errori_i =  errore.getCodiciErroriFormato();
		lista_errori_s =  errore.getErroriFormato();
		if ((lista_errori_i != null) && (lista_errori_s != null)) {
			count += lista_errori_i.length;            			
			System.out.println("\nANALISI ERRORI FORMATO: " + lista_errori_i.length);             
			String cf = errore.getFirmatario();
			System.out.println(cf + ": ");
			for (int j=0; j<lista_errori_i.length; ++j) {
				if (tipo == parameters.ERROR_AS_INTEGER) 
					System.out.print("                 "+util.getMessage(lista_errori_i[j].intValue()));
				else System.out.print("                 "+lista_errori_s[j]);

				if (j < lista_errori_i.length -1) System.out.println(", ");
				else System.out.println("");
			}                  
		}

		lista_errori_i =  errore.getCodiciWarnings();
		lista_errori_s =  errore.getWarnings();
		if ((lista_errori_i != null) && (lista_errori_s != null)) {
			count += lista_errori_i.length;
			System.out.println("\nANALISI WARNING: " + lista_errori_i.length);             
			String cf = errore.getFirmatario();
			System.out.println(cf + ": ");
			for (int j=0; j<lista_errori_i.length; ++j) {
				if (tipo == parameters.ERROR_AS_INTEGER) 
					System.out.print("                 "+util.getMessage(lista_errori_i[j].intValue()));
				else System.out.print("                 "+lista_errori_s[j]);

				if (j < lista_errori_i.length -1) System.out.println(", ");
				else System.out.println("");
			}                  
		}

		// Errors of the timestamp inside the signature are printed and counted by the same method.
		Errors errori_marca = errore.getErroriMarca();
		if (errori_marca != null) {
			System.out.println("\nANALISI ERRORI MARCA PRESENTE NEL CADES: ");
			count += printNestedErrors(errori_marca,tipo,certificatecheck); 
		}			

		// Each countersignature goes through the Errors[] overload, so the recursion follows
		// countersignatures as deep as they are nested.
		errors = errore.getListCounterSigners();
		if (errors != null) {
			System.out.println("\nANALISI ERRORI CONTROFIRMA DI " + errore.getFirmatario());
			count += printNestedErrors(errors,tipo,certificatecheck);
		}            
		return count;
	}

}
