package tsl.batch;

import evvalio.util;

import etsi.tsl.GestTSL;
import etsi.tsl.Parameters;
import etsi.tsl.TSLroot;

import exceptions.SchemaValidationException;

import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.FileWriter;

/**
 * Batch for one national TSL: verifies its signature against a given certificate and saves the
 * TSL's certificates to a directory. The outcome goes to an output file.
 */
public class TSLStatoEU extends TSLroot {

	
	/**
	 *	L'invocazione avviene in questo modo: 
	 * 	batch.TSLStatoEU tsl_nazione path_certificato_firma_tsl_nazione path_certificati_nazione nome_file_output
	 *  (la tsl passata deve essere in formato xml)
	 *  
	 *  Il metodo permette di scaricare i certificati contenuti nella tsl e di salvarli 
	 *  in una cartella specificata come argomento
	 *  
	 *  Restituisce un messaggio nel file di output.
	 * 
	 * 	Parametri di uscita: nella cartella path_certificati_nazione sono salvati i certificati contenuti nella tsl,
	 * 						 nel file nome_file_output viene scritto l'esito dell'operazione.
	 */
	public static void getTSLCertsStatoEU(String[] args) throws Exception {

		// Stays 0 unless verification sets it; 0 means success below.
		int ret=0;
		
		// Prende in ingresso 4 parametri
		TSLStatoEU tsleu = new TSLStatoEU();

		if (args.length != 4){
			usage();
			return;
		}

		// Legge la tsl
		GestTSL  tsl = null;
		
		try {
			tsl=GestTSL.getInstance(args[0], tsleu.getProvider());
		} catch (SchemaValidationException e) {
			System.out.println("ERRORE DI VALIDAZIONE DEL DOCUMENTO "+args[0]);
			return;
		}catch (Exception e) {
			System.out.println("SI E' VERIFICATA LA SEGUENTE ECCEZIONE "+e.getMessage());
			return;
			
		}

		// Verifica la firma della tsl
		String messaggio="";
		try {
			
			// The file is read again as bytes because verifyNationSignature takes a stream. The
			// TSL is therefore parsed twice.
			byte[] buffer=util.getBytesFromFile(args[0]);
			ByteArrayInputStream bais2 = new ByteArrayInputStream(buffer);
			
			ret=tsl.verifyNationSignature(bais2,args[1]);
		}catch (Exception e) {e.printStackTrace();
			// 15 is a local code for any exception thrown during verification. Its message is
			// appended to the "09" line.
			ret=Parameters.ECCEZIONE;
			messaggio=e.getMessage();
		}
		

		String err="00 Verifica e lettura url tsl nazione OK";
		switch (ret) {
			case Parameters.ERR_MULTIPLE_SIGNATURES_NOT_ALLOWED: err="01 Firme multiple non ammesse"; break;
			case Parameters.ERR_SIGNATURE_CERTIFICATE_NOT_ALLOWED: err="02 Certificato di firma non corrispondente"; break;
			case Parameters.ERR_VERIFY_SIGNATURE: case Parameters.FORMAT_ERROR: case Parameters.INTERNAL_ERROR: case Parameters.ERR_CERT_NOT_FOUND_IN_SIGNATURE: err="03 Verifica firma fallita"; break;
			case Parameters.ERR_NO_SIGNATURE_IN_TSL: err="04 LaTSL non e' firmata"; break;
			case Parameters.ECCEZIONE: err="09 Eccezione: verifica della firma della tsl fallita: "+messaggio; break;
			default: break;
		}
		
		BufferedWriter out = null;
		try {
		
		 	out = new BufferedWriter(new FileWriter(args[3]));

		 	// On failure only the error line is written. The return below still closes the writer
		 	// through finally.
		 	if (ret!=0) {
		 		out.write(err);
		 		out.newLine();
		 	}
		 			 	
		 	// Se la verifica e' andata a buon fine provvede a scaricare i certificati
		 	if (ret!=0)
		 		return;
		 	
		 	
		 	
		 	// Scarica i certificati della tsl
		 	tsl.printInfoandSaveCertificates(args[2]);
		 	
		 	// Segnala il successo dell'operazione
		 	out.write("00 scarico dei certificati delle CA della tsl "+args[0]+" OK");
		
	}
	catch (Exception e) {
		e.printStackTrace();
		if (out != null) out.write("09 Eccezione: lettura dei certificati della tsl fallita");	
	}
	finally {
		try{
			if(out != null)
				out.close();
		}catch(Exception e){}
	}	 
	return;
	}
	
	/**
	 * All work, including the argument count check, happens in getTSLCertsStatoEU.
	 */
	public static void main(String[] args) throws Exception {

		getTSLCertsStatoEU(args);
	}

	public static void usage() {
		System.out.println("batch.TSLStatoEU tsl_nazione path_certificato_firma_tsl_nazione path_certificati_nazione nome_file_output");
	
	}
	
	
}
