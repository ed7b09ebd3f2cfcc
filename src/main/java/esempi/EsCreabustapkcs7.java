package esempi;

import evvalio.initEnv;
import evvalio.signer;
import evvalio.utils;

import java.io.FileInputStream;
import java.io.FileOutputStream;

import utility.Pkcs7Utils;

/**
 * Questo esempio implementa la creazione della busta pkcs7 da un file detached.
 */
public class EsCreabustapkcs7 {
	
	/**
	 * Ricompone la busta pkcs7 a partire dal file dati e dalla firma detached</BR>
	 * 
	 * @param args[0] path repository 
	 * @param args[1] path file dati
	 * @param args[2] path del file contenente la firma detached
	 * @param args[3] path del file da creare
	 */
	public static void main(String[] args) throws Exception {		
			java.io.FileInputStream is=null;
			FileOutputStream os2=null;
			FileInputStream is2=null;
			signer s=new signer();
			
			// args[1], args[2] and args[3] must all be given; a missing one throws
			// ArrayIndexOutOfBoundsException before any file is opened.
			String filedati=args[1];
			String filefirmatodetached=args[2];
			String filefirmatocompleto=args[3];
			initEnv ienv=new initEnv();
			initEnv.loadEnv(args[0]);
			try {				
				is = new java.io.FileInputStream(filedati);
				os2 = new java.io.FileOutputStream(filefirmatocompleto);
				is2=new java.io.FileInputStream(filefirmatodetached);
				// Data comes from is and the detached signature from is2; the rebuilt envelope is
				// written to os2.
				Pkcs7Utils.DetachedToEncapsulated(is,is2,os2);
				utils.writeLog2("Firma ricomposta");
			} catch (Exception e) {
				// Any failure is only printed, so main still ends normally after an error.
				e.printStackTrace();
			} finally {
				if(os2!=null)os2.close();
				if(is!=null)is.close();
				if(is2!=null)is2.close();
			}
				
			
	}

}
