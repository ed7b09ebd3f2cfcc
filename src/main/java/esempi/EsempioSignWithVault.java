package esempi;

import evvalio.Vault;
import evvalio.initEnv;
import evvalio.signerutil;
import evvalio.utils;

public class EsempioSignWithVault {
	
	public static void main(String args[]) throws Exception 
	{
		// Percorso del keystore PKCS#12 da usare 
		// per la firma digitale
		String kspath ="D:/Progetti/Selranix/certificati/sdi_firma_prod.p12";
		String password = "<PASSWORD>";
		// Device di firma
		Vault[] vault = null;    
		
		// 1. Ambiente di controlli
		initEnv fwEnv = new initEnv();
		
		// Configura i layer di firma specificando il file di properties
		initEnv.loadEnv("D:/Progetti/Selranix/conf/Evvalio.properties");
		// Inizializza l'ambiente di verifica
		initEnv.loadVerifyEnv("1234","D:/Progetti/Selranix/conf/Policy.properties");
			
		// 2. Specifica il device di firma
		vault = new Vault[1]; 
		// The keystore is opened as PKCS12, and Open must run before sign so the device is usable.
		Vault v = new Vault(kspath, "PKCS12");
		vault[0] = v;
		vault[0].Open(password); // Apre il keystore con la password
		
		// 3. Firma
	    utils.writeLog2("Sto eseguendo la firma");	    		
	    String filein = "prova.txt"; 
	    String fileout = filein + ".p7m";	    
	    // A vault is passed here with no certificate list, so the signature comes from this
	    // keystore instead of the settings from loadSignEnv.
	    signerutil.sign(filein, fileout, vault, null, null);
	    			
		utils.writeLog2("....firma eseguita");
	}
}
