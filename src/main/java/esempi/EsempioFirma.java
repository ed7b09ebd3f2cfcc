/*
 * Signs args[0] into args[0] plus .p7m without an environment file. After loading the provider, it
 * builds a Property with the PKCS12 store path args[1], its password args[2] and CAdES signing
 * switched on, passes it to loadSignEnv, then calls signer.sign.
 */
package esempi;

import evvalio.Property;
import evvalio.initEnv;
import evvalio.parameters;
import evvalio.signer;
import evvalio.utils;

public class EsempioFirma {

	public static void main(String[] args) throws Exception {
		String filein = "" ;
		String fileout = "" ;
		
		//Inizializzo l'ambiente
				initEnv iniz = new initEnv() ;
				iniz.loadProvider();
				Property prop = new Property();
				prop.set_signature_RepositoryPath(args[1]);
				// Flags are passed as the string "1", not as booleans.
				prop.set_signature_SignatureKU("1");
				prop.set_signature_TipoVault(parameters.TIPOVAULT_PKCS12);
				prop.set_signature_SignaturePassword(args[2]);
				prop.set_signature_SignAsCades("1");
				
				utils.writeLog2("Sto caricando l'ambiente di firma");
				
				/** inizializzazione dell'ambiente per l'esecuzione della firma mediante l'utilizzo
				 * del metodo loadSignEnv */
				iniz.loadSignEnv(prop);
	
		//Faccio firmare il documento
		filein = args[0] ;
		fileout = filein + ".p7m" ;
		
		/** firma */
		signer s = new signer();
		utils.writeLog2("Sto eseguendo la firma");	
		s.sign(filein, fileout);
		utils.writeLog2("....firma eseguita");
	}

}
