/*
 * Signs the file named in args[1] into the same name plus ".p7m", after loading the general
 * environment from args[0] and the signing environment from args[2].
 */
package esempi;

import evvalio.initEnv;
import evvalio.signer;
import evvalio.utils;

public class Firma {

	public static void main(String[] args) throws Exception {
		String filein = "";
		String fileout = "";

		new initEnv();
		
		initEnv.loadEnv(args[0]);
		initEnv.loadSignEnv(args[2]);
		
		filein  = args[1];
		fileout = filein+".p7m";
				
		signer sign = new signer();
		
		utils.writeLog2("Sto eseguendo la firma");
		sign.sign(filein, fileout);		
		utils.writeLog2("....firma eseguita");
		
	}

}
