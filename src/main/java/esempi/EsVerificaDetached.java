/*
 * Runs a detached-signature check from the command line: args[0] loads the environment, args[1]
 * the verification policies, then verifier.streamDetachedDesecure checks args[2] against args[3]
 * and fills the results stack that VerifyUtils prints.
 */
package esempi;

import evvalio.PilaRisultatiVerifica;
import evvalio.initEnv;
import evvalio.utils;
import evvalio.verifier;

import utility.VerifyUtils;

public class EsVerificaDetached {

	public static void main(String[] args) throws Exception{
		
		initEnv iniz = new initEnv() ;	
		iniz.loadEnv(args[0]) ;  
		PilaRisultatiVerifica risultati = new PilaRisultatiVerifica() ;
		
			utils.writeLog2("Sto eseguendo la verifica...") ;
			iniz.loadVerifyEnv("1234" , args[1]) ;
			
			/** verifica caratteristiche firma file in stream */
			verifier.streamDetachedDesecure(args[2], args[3], risultati, false) ;
			
			
			/** lettura risultati */
			utils.writeLog2("....verifica eseguita") ;
			VerifyUtils.printErrori(risultati) ;
			
		}
}
