/*
 * Requests a timestamp token for a signed file and attaches it. A JKS keystore is loaded and the
 * environment is configured from args[1]. The signature bytes are then read from the p7m, and a
 * token over them is fetched with SHA256, saved to a .tsr file and added back to the p7m. Any
 * exception is printed rather than rethrown.
 */
package esempi;

import evvalio.initEnv;
import evvalio.parameters;

import exceptions.RepositoryException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.KeyStore;

import org.bouncycastle.tsp.TimeStampToken;

import tsa.TSASendReceive;

public class EsRichiestaMarca {
	public static void main(String[] args) throws Exception
	/**
	* @param args[1]  file di configurazione caricato da initEnv.loadEnv
	*/


	{//parametri user e password che ci verranno comunicati dall'autorita' di marcatura
		String username="YOUR_TSA_USERNAME";
		String password="YOUR_TSA_PASSWORD";
		KeyStore caks = null;
	    FileInputStream fis=null;
		String keystorepath="D:\\Progetti\\workspacecrypto15\\cryptotools15\\arubaca.jks";
    	try
		{
			File fd=new File(keystorepath);
			// Both repository checks run before any stream is opened, so a missing or unreadable
			// keystore fails with code 1 or 2 and leaves nothing open.
			if(!fd.exists()) throw new RepositoryException("Il repository "+keystorepath+" non e' presente",1);
			if(!fd.canRead())throw new RepositoryException("Il repository "+keystorepath+" non puo' essere letto",2);				 	        
			fis=new FileInputStream(keystorepath);
			caks=KeyStore.getInstance("JKS");
			caks.load(fis,"YOUR_KEYSTORE_PASSWORD".toCharArray());
			fis.close();
			// Only args[1] is read, so the program needs at least two arguments even though
			// args[0] is never used.
			initEnv.loadEnv(args[1]);
			//user e password quelli registrati nel server Aruba
			TSASendReceive tsasr=new TSASendReceive(parameters.PAR_URLTSSRESPONDER,false,username,password,caks);
			byte [] b=TSASendReceive.getSignature(null,"C:\\FirmaEVerifica\\out.p7m");
			TimeStampToken tst=tsasr.getTimeStampToken("SHA256",b);
			// The output file is created before the null check, so it is left empty when no token
			// comes back.
			FileOutputStream marca=new FileOutputStream("MARCAARUBA.tsr");
			if(tst!=null)marca.write(tst.getEncoded());
			marca.close();
			System.out.println("OK");
			TSASendReceive.addTimestamp("C:\\FirmaEVerifica\\out.p7m", b, tst);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		finally{
			// The empty catch absorbs the NullPointerException raised when the keystore checks
			// failed before fis was assigned; closing the stream a second time after a successful
			// load does nothing.
			try {fis.close();} catch(Exception e) {}
		}
	}	

}
