/*
 * Encrypts a file in streaming mode for the recipient certificate given in args[3], writing
 * args[1] plus .enc. It then loads a PKCS12 decryption key from args[2] and decrypts that output
 * into args[1] plus .decrypted.
 */
package esempi;

import evvalio.decrypter;
import evvalio.encrypter;
import evvalio.initEnv;
import evvalio.parameters;

import java.security.cert.X509Certificate;

/**
 * Esempio di cifratura in streaming con stream_encrypt
 * e di decifratura con desecureLargeData.
 *
 */
public class EsempioCifraDecifraStreaming {

	public static void main(String[] args) throws Exception {
		
		initEnv iniz = new initEnv() ;
		iniz.loadEnv(args[0]) ;
		
		// stream_encrypt takes its recipients as an array of strings; here there is a single one,
		// from args[3].
		String[] certs = new String[1];
		
		/** cifrare con chiave cert */
		String encrypted = args[1]+".enc"; 
		certs[0] = args[3];		
		System.out.println("Sto eseguendo la cifratura");
		/** cifratura in streaming */
		encrypter.stream_encrypt(args[1], encrypted, certs);
		System.out.println("Cifra eseguita: creato " + encrypted);

		String decrypted_file = args[1] + ".decrypted";
		System.out.println("Sto caricando l'ambiente di decifratura");
		// The decryption environment is loaded only after encryption has finished, from the store
		// at args[2], read as PKCS12.
		initEnv.loadDecryptEnv(parameters.PAR_DECRYPTKEY, args[2],parameters.TIPOVAULT_PKCS12);
		System.out.println("Sto eseguendo la decifratura");
		X509Certificate[] cert = new X509Certificate[1];
		
		/** decrittazione di dati grandi */
		decrypter.desecureLargeData(encrypted, decrypted_file, null, cert, 2);
		System.out.println("Decifratura eseguita: creato " + decrypted_file);
		
	}
}
