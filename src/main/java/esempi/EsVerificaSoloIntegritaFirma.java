package esempi;

import evvalio.PilaRisultatiVerifica;
import evvalio.RisultatiVerifica;
import evvalio.initEnv;
import evvalio.parameters;
import evvalio.util;
import evvalio.utils;
import evvalio.verifier;

import exceptions.MalformedDataException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.Iterator;
import java.util.Vector;


import utility.Errors;
import utility.VerifyUtils;

/**
 * VERIFICA SOLO L'INTEGRITA' DELLA FIRMA
 *
 */
public class EsVerificaSoloIntegritaFirma {

	public static void main(String[] args) throws Exception {
		
		PilaRisultatiVerifica risultati = new PilaRisultatiVerifica();
		
		/** verifica l'integrita' della firma del file indicato */
		EsVerificaSoloIntegritaFirma.verificaIntegrita(args[0] /**ambiente crittografico*/,args[1] /** file verificare */, risultati) ;				
	}

	
	/**
	 * Verifies integrity only. The general environment is loaded, but no verification policies. A
	 * missing file or a format error returns before risultati is completed.
	 */
	public static void verificaIntegrita(String conf, String filedaverificare, PilaRisultatiVerifica risultati) throws Exception
	{
		initEnv iniz = new initEnv() ;
	
		//Carico l'ambiente di selranix relativamente alla firma digitale
		iniz.loadEnv(conf) ;  
		
		File fd = new File(filedaverificare) ;
		if(!fd.exists())
		{
			System.out.println("Il file " + filedaverificare + " non esiste") ;
			return ;
		}
		
		System.out.println("Sto eseguendo la verifica dell'integrita'.......") ;
		FileInputStream in = new FileInputStream(filedaverificare);
		ByteArrayOutputStream  out = new ByteArrayOutputStream() ; //creo un buffer nel quale metto il documento firmato
			
		// Positionally: no signature or timestamp policy, nested signatures checked, CRL,
		// certificate and format checks off, base64 accepted.
		try 
		{
			//Controllo la firma digitale dei vari strati di cui e' composta
			verifier.desecure(in, out, risultati, null, null , null,  parameters.SYSTEM_DATE, true, false, false, true, 3, false);
			
			System.out.println("Verifica integrita' eseguita") ;
		}
		catch (MalformedDataException e) //Fallisce la verifica della firma
		{
			e.printStackTrace();
			System.out.println("\nERRORE DI FORMATO") ;
			return ;
		}	
		finally
		{
			in.close();
		}
		// Reached only after desecure succeeded.
		leggiRisultatiIntegrita_1(risultati.copia());
	}
	

	/**
	 * 1° stampa l'esito della verifica di integrita' per ogni livello di firma
	 * 
	 ***/
	public static void leggiRisultatiIntegrita_1(PilaRisultatiVerifica pilaRisultati) throws Exception {
		// Reads len layers, taking the top of the stack at each step, so the most recently
		// inserted layer comes first.
		int len = pilaRisultati.numeroElementi() ;
		RisultatiVerifica []ri = null;
		
		utils.writeLog2("Number nested signatures: " + len) ;
		
		/** si sale al primo livello per ricavare i risultati di azioni eseguite sullo specifico livello */
		for(int i = 0 ; i < len ; i++){
			//è l'ultimo inserito
			ri = pilaRisultati.topRisultati();
			 leggiRisultatiIntegrita_1(ri);
		}
	}
	
	/**
	 * Logs the integrity outcome of each signer in one layer. Code 0 logs an intact signature.
	 * Codes 19 and 20 log their message at once. Codes 354, 400, 402 and 407 are collected in err.
	 * Unlisted codes are reported as unhandled.
	 */
	public static void leggiRisultatiIntegrita_1(RisultatiVerifica[] risultati) throws Exception {
		String err = "";
		
		/** RISULTATI VERIFICA INTEGRITA' */
		for(int i = 0; i < risultati.length; i++) {
			// Reset for each signer so a message never carries over to the next one.
			err = "";
			int code = risultati[i].getVerifyChecks().getSignatureIntegrityCodeCheck();
			switch(code) {
				case parameters.RES_OK : 
					utils.writeLog3("Firma integra");
					break;
				case parameters.UNKNOWN: 
				case parameters.UNKNOWN_SIGNATURE_INTEGRITY: 
					{
						utils.writeLog3(util.getMessage(code));
						break;
					}	
				case parameters.GENTIME_INVALID:
					{
						err = util.getMessage(code);
						break;
					}
				case parameters.SIGNATURE_INTEGRITY_CHECK_FAILED:
					{
						err = util.getMessage(code);
						break;
					}
				case parameters.SIGNATURE_INTEGRITY_CHECK_FAILED_NO_CERT:
					{
						err = util.getMessage(code);
						break;
					}
				case parameters.DATA_NOT_IN_CMS:
					{
						err = util.getMessage(code);
						break;
					}
				// Code 312 produces no output at all, not even the unhandled-code line.
				case parameters.OTHER_FORMAT_ERRORS: {
					break;
				}	
				default:
					utils.writeLog3("Errore verifica integrita' non gestito: "+code);
					break;
				}	
		// Only the collected codes reach this point, and they are logged with writeLog2 rather
		// than writeLog3.
		if(!err.equals(""))
			utils.writeLog2("" +err);
		}
	}
	
	
	/**
	 * 2° stampa gli errori di ogni livello di firma
	 * 
	 * **/
	public static void leggiRisultatiIntegrita_2(PilaRisultatiVerifica risultati) throws Exception
	{
		// Same flattening as the other examples, but numeric codes are printed through
		// util.getMessage.
		Vector errori = new Vector() ;
		VerifyUtils.getVerifyResults(risultati, errori) ;
		Iterator it = errori.iterator() ;
		while(it.hasNext())
		{
			Errors err = (Errors) it.next() ;
			leggiRisultatiIntegrita_2(err) ;
		}
	}
	
	/**
	 * 2° stampa i codici di errore e di warning di una firma con il relativo messaggio
	 * 
	 * **/
	public static void leggiRisultatiIntegrita_2(Errors err) throws Exception{

		// Codes arrive as Integer[]. The signer is printed on its own line after the count header.
		Integer[] lista_errori = err.getCodiciErroriCertificato();
		
		
		//Stampa gli errori di certificato
			if(lista_errori != null){
				System.out.println("\nERRORI CERTIFICATO PRESENTI: " + lista_errori.length ) ;
				String cf = err.getFirmatario();
				System.out.println(cf+": ") ;
				for(int j = 0; j < lista_errori.length; j++) {        
				    System.out.print("                 " + util.getMessage(lista_errori[j])) ;
				    if(j < lista_errori.length-1)
				     System.out.println(", ") ;
				    else
				     System.out.println("") ;
				   }
				}
		
		
				lista_errori = err.getCodiciErroriFormato();
		  
			if(lista_errori != null) {
				System.out.println("\nERRORI FORMATO PRESENTI: " + lista_errori.length ) ;
				   String cf =  err.getFirmatario() ;
				   System.out.println(cf + ": " );
				   for(int j = 0; j < lista_errori.length; j++) {
					   System.out.print("                 " +util.getMessage(lista_errori[j])) ;
					    if(j < lista_errori.length-1)
					     System.out.println(", ") ;
					    else
					     System.out.println("") ;
					   }
			}
		  
		  
		  //Stampa gli warning
		  lista_errori = err.getCodiciWarnings();
		  if(lista_errori != null) {
		   System.out.println("\nWARNING PRESENTI: " + lista_errori.length) ;
		   String cf =  err.getFirmatario() ;
		   System.out.println(cf + ": " ) ;
		   for(int j = 0; j < lista_errori.length; j++) {
		    System.out.print("                 " +util.getMessage(lista_errori[j])) ;
		    if(j <lista_errori.length-1)
		     System.out.println(", ") ;
		    else
		     System.out.println("") ;
		   }
		  }
	}
}
