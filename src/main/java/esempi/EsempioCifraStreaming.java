/*
 * Encrypts the file args[1] in streaming mode for the single recipient certificate named by
 * args[3], writing args[1] plus .enc, after loading the environment from args[0].
 */
package esempi;

import evvalio.encrypter;
import evvalio.initEnv;
import evvalio.utils;

public class EsempioCifraStreaming {

	public static void main(String[] args) throws Exception {
		
		initEnv iniz = new initEnv() ;
		iniz.loadEnv(args[0]) ;
		
		String[] certs = new String[1];
		String encrypted = args[1]+".enc"; 
		//Crittografo il documento
		certs[0] = args[3];
	
		utils.writeLog2("Sto eseguendo la cifratura");
				
		encrypter.stream_encrypt(args[1], encrypted, certs);
		
		utils.writeLog2("Cifratura eseguita");
	
	}
}
