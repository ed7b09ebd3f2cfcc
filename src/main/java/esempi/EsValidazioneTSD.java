/*
 * Validates a TSD file holding several timestamps and prints the outcome. main loads the
 * environment and the verification settings, then lets TSDVerifier fill a RisultatiVerificaTSD
 * with the checks on every token. print reports the integrity code, followed by the errors of the
 * signature and then those of each timestamp. The overloads for the signature stack and for a
 * timestamp result both flatten their input into Errors objects through
 * VerifyUtils.getVerifyResults and pass each one to the Errors overload, which writes the output.
 */
package esempi;

import evvalio.PilaRisultatiVerifica;
import evvalio.RisultatiVerificaMarca;
import evvalio.initEnv;
import evvalio.parameters;
import evvalio.util;
import evvalio.utils;

import java.util.Iterator;
import java.util.Vector;

import tsa.RisultatiVerificaTSD;
import tsa.TSDVerifier;

import utility.Errors;
import utility.VerifyUtils;

/**
 * Questo esempio implementa la validazione di un file tsd</BR>
 * 
 */
public class EsValidazioneTSD 
{		 
	/**
	 * Verifica la validita' di un file tsd ossia di una marcatura multipla.<BR>
	 * 
	 * Vengono stampati l'esito della verifica di integrita' e gli errori
	 * rilevati sulla firma e sulle marche.<BR>
	 *
	 * @param args[0] path completo del file di configurazione dell'ambiente
	 * @param args[1] path completo del file di properties per la validazione
	 * @param args[2] path completo del file da verificare
	 */
	public static void main(String[] args) throws Exception {				
		initEnv.loadEnv(args[0]);
		initEnv.loadVerifyEnv("1234",args[1]);		
		utils.writeLog3("Validazione in corso del file tsd "+args[2]);
		TSDVerifier verifier=new TSDVerifier(args[2]);
		RisultatiVerificaTSD risultati=new RisultatiVerificaTSD();
		// validateAllTokens writes into the results object it is given, and print reads back only
		// what was stored there.
		verifier.validateAllTokens(risultati);
		print(risultati);	
	}

		
		public static void print(RisultatiVerificaTSD risultati) throws Exception
		{
			PilaRisultatiVerifica pila=risultati.getRisultatiVerificaFirma();
			RisultatiVerificaMarca[] risultatimarca=risultati.getRisultatiVerificaMarca();
			int code=risultati.getVerifyChecksTSD().getIntegrityCodeCheck();
			// The case labels must be compile-time int constants. Only these three codes are
			// recognised: the two failure codes log their looked-up message, and any other value
			// logs the fixed unexpected-code text instead.
			switch(code){
			case parameters.RES_OK: utils.writeLog3("Verifica integrita' OK");
							break;
			case parameters.TSD_INTEGRITY_CHECK_FAILED: utils.writeLog3(util.getMessage(code));
						break;
										
			case parameters.TSD_OTHER_FORMAT_ERRORS: utils.writeLog3(util.getMessage(code));
		    			break;
			default:utils.writeLog3("codice errore non previsto");
	
			}
			
			printErrori(pila);
			// Timestamp results are printed in array order after the signature errors; an empty
			// array adds nothing.
			for(int i=0;i<risultatimarca.length;i++)
			{
				printErrori(risultatimarca[i]);
			}
		}
		public static void printErrori(  PilaRisultatiVerifica risultati) throws Exception
		{		
			// Every element of the raw Vector is cast to Errors, so any other element type would
			// throw ClassCastException in the loop.
			Vector errori=new Vector();
			VerifyUtils.getVerifyResults(risultati,errori);
			Iterator it=errori.iterator();
			while(it.hasNext())
			{
				Errors err=(Errors)it.next();
				printErrori(err);
			}
			
		}
	   /**
	    * Prints up to three groups: certificate errors, format errors, warnings. A group appears
	    * only when its code array is non-null, and an empty array still prints its header with
	    * count 0. Messages come from util.getMessage on each code, with a comma and line break
	    * after every message but the last, so codes a, b, c print as the lines "a, ", "b, " and
	    * "c".
	    */
	   public static void printErrori(  Errors err) throws Exception
	   {
		   Integer[] lista_errori=err.getCodiciErroriCertificato();
		   if (lista_errori!=null)
		   {
			   System.out.println("\nERRORI CERTIFICATO PRESENTI: "+lista_errori.length);
			   String cf=err.getFirmatario();
			   System.out.println(cf+": ");		   
			   for(int j=0;j<lista_errori.length;j++)
			   {
					System.out.print("                 "+util.getMessage(lista_errori[j].intValue()));
					if(j<lista_errori.length - 1)System.out.println(", ");
					else System.out.println("");		 
			   }
		   }
		   lista_errori=err.getCodiciErroriFormato();
		   if (lista_errori!=null)
		   {
			   System.out.println("\nERRORI FORMATO PRESENTI: "+lista_errori.length);
			   String cf=err.getFirmatario();
			   System.out.println(cf+": ");
			   for(int j=0;j<lista_errori.length;j++)
			   {
					System.out.print("                 "+util.getMessage(lista_errori[j].intValue()));
					if(j<lista_errori.length - 1)System.out.println(", ");
					else System.out.println("");		 		   
			   }
		   }
		   lista_errori=err.getCodiciWarnings();
		   if (lista_errori!=null)
		   {
			   System.out.println("\nWARNING PRESENTI: "+lista_errori.length);
			   String cf=err.getFirmatario();
			   System.out.println(cf+": ");
			   for(int j=0;j<lista_errori.length;j++)
			   {
			   		System.out.print("                 "+util.getMessage(lista_errori[j].intValue()));
					if(j<lista_errori.length - 1)System.out.println(", ");
					else System.out.println("");		   
			   }
		   }
		}
	   
	   /**
	    * Uses the same flattening as the signature-stack overload; the compiler picks this one for
	    * each element of the RisultatiVerificaMarca array in print because of its static type.
	    */
	   public static void printErrori(  RisultatiVerificaMarca risultati) throws Exception
		{		
			Vector errori=new Vector();
			VerifyUtils.getVerifyResults(risultati,errori);
			Iterator it=errori.iterator();
			while(it.hasNext())
			{
				Errors err=(Errors)it.next();
				printErrori(err);
			}
			
		}
	}
