/*
 * Loads the TSL named in args[0] with the inherited provider, checks its signature with
 * verifyITSignature and maps the result code to a two-digit status text. It then reads the pointer
 * string to other TSLs and writes to the file in args[1] either a single status line or the status
 * followed by that string. If the document cannot be loaded, a message goes to the console only
 * and no output file is created.
 */
package tsl.batch;

import etsi.tsl.GestTSL;
import etsi.tsl.Parameters;
import etsi.tsl.TSLroot;

import exceptions.SchemaValidationException;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.security.Provider;

/**
 * Classe che recupera dalla tsl italiana la url della tsl europea.
 * 
 * Parametri di input:
 * 1) tsl_italiana (formato xml, firmata)
 * 2) nome_file_output
 *  
 *  scrive sul file di output due righe: 
 *  - l'esito della verifica
 *  - la url della tsl europea
 * 
 */
public class TSLIT extends TSLroot {


	
	public static void main(String[] args) throws Exception {
		
		TSLIT tslit=new TSLIT();
		
		// Extra arguments beyond the second are ignored.
		if (args.length<2) {
			usage();
			return;
		}

		GestTSL tsl=null;
		
		Provider provider = tslit.getProvider();
		
		try {
			tsl=GestTSL.getInstance(args[0],provider);
		} catch (SchemaValidationException e) {
			System.out.println("ERRORE DI VALIDAZIONE DEL DOCUMENTO "+args[0]);
			return;
		}catch (Exception e) {
			System.out.println("SI E' VERIFICATA LA SEGUENTE ECCEZIONE "+e.getMessage());
			return;
			
		}
		
		int ret=tsl.verifyITSignature();

		String err="00 Verifica e lettura url tsl italiana OK";
		// Result codes not listed here keep the "00" text.
		switch (ret) {
		    case Parameters.INTERNAL_ERROR: err="04 Errore interno"; break;
			case Parameters.ERR_MULTIPLE_SIGNATURES_NOT_ALLOWED: err="01 Firme multiple non ammesse"; break;
			case Parameters.ERR_SIGNATURE_CERTIFICATE_NOT_ALLOWED: err="02 Certificato di firma non ammesso"; break;
			case Parameters.ERR_VERIFY_SIGNATURE: case Parameters.ERR_NO_SIGNATURE_IN_TSL: case Parameters.FORMAT_ERROR: case Parameters.ERR_CERT_NOT_FOUND_IN_SIGNATURE: err="03 Verifica firma fallita"; break;
			default: break;
		}
		
		String tsl_urls=tsl.getPointersToOtherTSL();

		BufferedWriter out = null;

		try {
		
		 	out = new BufferedWriter(new FileWriter(args[1]));
		
		 	// This check runs before the signature result, so a TSL with no pointers reports "04"
		 	// even if verification failed.
		 	if (tsl_urls==null || tsl_urls.equals("")) {
		 		out.write("04 Lettura url tsl europea non riuscita");
		 		// Returning inside the try still runs the finally block, which closes and flushes
		 		// the writer.
		 		return;
		 	}
		 	
		 	
			if (ret!=0) {
		 		out.write(err);
		 		return;
		 	}
		 
		 	out.write(err);
		 	out.newLine();			
		 	out.write(tsl_urls);
		 	out.newLine();	
		 	System.out.println("Individuata la url della tsl europea: "+tsl_urls);	
	}
	catch (IOException e) {
		System.out.println("Exception ");
		// The "09" line is appended after any text already buffered.
		if (out != null) out.write("09 Eccezione");
		}
	finally {
		try {
			if(out != null) 
				out.close();
		} catch (Exception e) { }
		}
		return;
	}
	
	public static void usage() {
		System.out.println("Errore sintassi: batch.TSLIT tsl_italiana  nome_file_output  ");
	}

}
