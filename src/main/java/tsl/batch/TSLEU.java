package tsl.batch;

import etsi.tsl.GestTSL;
import etsi.tsl.Parameters;
import etsi.tsl.TSLroot;

import exceptions.SchemaValidationException;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Classe che recupera dalla tsl europea le url delle tsl delle nazioni.
 * 
 * Parametri di input:
 * 
 * 1) tsl_europea (formato xml, firmata)
 * 2) path_certificati_firma_tsl_nazioni (formato cer)
 * 3) nome_file_output
 *  
 *  scrive sul file di output l'esito e le url delle tsl delle nazioni.
 *  
 *  Codici di errore
 * 
 *	"03 Verifica firma fallita"
 * 	"02 Certificato di firma non ammesso"
 *  "01 Firme multiple non ammesse"
 *  "04 Lettura url tsl nazioni non riuscita"
 *  "09 Eccezione"
 *  "00 Verifica e lettura url tsl europea OK"
 * 
 */
public class TSLEU extends TSLroot {

	public static void main(String[] args) throws Exception {

		
		// Exactly three arguments: the EU TSL, the directory of national signing certificates, and
		// the output file.
		if (args.length!=3) {
			usage();
			return;
		}
			
		TSLEU tsleu = new TSLEU();

		GestTSL  tsl = null;
		
		try {
			tsl=GestTSL.getInstance(args[0], tsleu.getProvider());
		} catch (SchemaValidationException e){
			System.out.println("ERRORE DI VALIDAZIONE DEL DOCUMENTO "+args[0]);
			return;
		} catch (Exception e) {
			System.out.println("SI E' VERIFICATA LA SEGUENTE ECCEZIONE "+e.getMessage());
			return;
			
		}
		
		BufferedWriter out = null;
		
		int ret=tsl.verifyEUSignature();

		String err="00 Verifica e lettura url tsl europea OK";
		switch (ret) {
			case Parameters.ERR_MULTIPLE_SIGNATURES_NOT_ALLOWED: err="01 Firme multiple non ammesse"; break;
			case Parameters.ERR_SIGNATURE_CERTIFICATE_NOT_ALLOWED: err="02 Certificato di firma non ammesso"; break;
			case Parameters.ERR_VERIFY_SIGNATURE: case Parameters.ERR_NO_SIGNATURE_IN_TSL: case Parameters.FORMAT_ERROR: case Parameters.INTERNAL_ERROR: case Parameters.ERR_CERT_NOT_FOUND_IN_SIGNATURE: err="03 Verifica firma fallita"; break;
			default: break;
		}

		// The URLs are read, and the certificates saved, only when the signature verified.
		Hashtable hash_table= ret!=0 ? new Hashtable() : tsl.getTSLNazioniUrlandCerts(args[1]);
		
		// Hashtable key order is unspecified, so the order of output lines can differ between
		// runs.
		Enumeration names = hash_table.keys();
		try {
		
		 	out = new BufferedWriter(new FileWriter(args[2]));
		
				// An empty table writes only the verification error or the "04" line.
				if (names != null && names.hasMoreElements()) {
	
							out.write(err);
							out.newLine();
	
							while(names.hasMoreElements()){
	
								Object key= names.nextElement();
								// Each value is a String[] with at least two elements; the pair is
								// written on one line, separated by a space.
								String str[]=(String[])hash_table.get(key);
								System.out.println("Letto "+str[0]+": "+str[1]);
								out.write(str[0]+" "+str[1]);
								out.newLine();
								}
							System.out.println("Scritte le url delle tsl delle nazioni sul file "+args[2]+"\n");
					}
				else  out.write(ret!=0 ? err : "04 Lettura url tsl nazioni non riuscita");
			}
		catch (IOException e) {
			System.out.println("Exception ");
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
		System.out.println("batch.TSLEU tsl_europea path_certificati_firma_tsl_nazioni nome_file_output  ");
	
	}
	
}
