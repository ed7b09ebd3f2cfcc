/*
 * Signs prova.txt into prova.txt.p7m with a key from a PKCS12 vault. The environment and the
 * verification policies come from fixed property files, the vault is opened with its password, and
 * signerutil.sign then receives it in a one-element array.
 */
package esempi;

import evvalio.Vault;
import evvalio.initEnv;
import evvalio.signerutil;
import evvalio.utils;

public class EsempioDecryptWithVault {

	public static void main(String[] args) throws Exception {
		String kspath = "C:/FirmaEVerifica.old2/certificati/UTEC.P122";
		String password = "KEYSTORE_PASSWORD";
	
	Vault[] vault = null ;
	
	initEnv iniz = new initEnv() ;	
	iniz.loadEnv("D:/Progetti/Selranix/conf/Evvalio.properties");	
	iniz.loadVerifyEnv("1234" , "D:/Progetti/Selranix/conf/Policy.properties"); 
	
	vault = new Vault[1];
	Vault v = new Vault(kspath, "PKCS12"); 
	vault[0] = v;
	vault[0].Open(password);
	
	utils.writeLog2("Sto eseguendo la cifratura");
	
	utils.writeLog2("Sto eseguendo la decifratura");
		
	String filein = "prova.txt";
	String fileout = filein + ".p7m";
	signerutil.sign(filein, fileout, vault, null, null);
	
	utils.writeLog2("....firma eseguita");
    }
}
