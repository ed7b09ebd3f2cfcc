package esempi;

import evvalio.CertificateUtils;
import evvalio.Vault;
import evvalio.decrypter;
import evvalio.encrypter;
import evvalio.initEnv;
import evvalio.utils;

import java.security.cert.X509Certificate;

public class EsempioCifraturaDecifratura {

	public static void main(String[] args) throws Exception
	{
		Vault vault = null ;
		String kspath = "D:/Progetti/Selranix/certificati/EntrateTC.p12" ;
		String ks_password = "KEYSTORE_PASSWORD" ;
		
		//Apro il vault con il certificato che serve per cifrare
		initEnv iniz = new initEnv() ;
		// The vault is opened before encrypting. It is the key source that decrypter.desecure uses
		// at the end.
		vault = new Vault(kspath, "PKCS12") ; 
		vault.Open(ks_password);
		
		iniz.loadEnv(args[0]) ;
		
		X509Certificate[] certs = new X509Certificate[1];
		String encrypted = args[1]+".enc";
		// Encryption uses this certificate. Decryption succeeds only if the vault holds the
		// matching private key.
		certs[0] = CertificateUtils.makeX509Cert(args[3]);
		
		//Crittografo il documento
		
				utils.writeLog2("Sto eseguendo la cifratura");
				
				encrypter.encrypt(args[1], encrypted, certs);
				
				utils.writeLog2("Cifra eseguita");
				
		
		//Decifro il documento che e' stato cifrato al punto precedente
		
		 String decrypted_file = args[1] + ".decrypted";
			
			//Carico l'ambiente di decifratura (se non lo ho fatto prima)
				utils.writeLog2("Sto caricando l'ambiente di decifratura");
				
			//Decifro la busta facendo uso del certificato contenuto nel vault
				utils.writeLog2("Sto eseguendo la decifratura");
			

				// Reads the ".enc" file written above, so the encryption step must complete first.
				decrypter.desecure(encrypted, decrypted_file, vault);
				
	}
}
