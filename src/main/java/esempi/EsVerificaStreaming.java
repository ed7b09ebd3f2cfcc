package esempi;

import evvalio.PilaRisultatiVerifica;
import evvalio.initEnv;
import evvalio.verifier;

import java.security.cert.X509Certificate;

import utility.VerifyUtils;

public class EsVerificaStreaming {

	public static void main(String[] args) throws Exception{
		initEnv env = new initEnv() ;
		env.loadEnv(args[0]); 
		
		PilaRisultatiVerifica risultati = new PilaRisultatiVerifica();
		System.out.println("Sto eseguendo la verifica in modalita' streaming...") ;
		
		/** carico le policy di verifica */
		env.loadVerifyEnv("1234" , args[1]) ;
		
		/** verifica dati grandi */
		verifier.streamDesecure(args[2], args[2] + ".verificato", risultati);
		
		System.out.println("....verifica eseguita") ;

		// Errors are printed from the stack returned by copia, while the signer certificate is
		// read from the original stack.
		PilaRisultatiVerifica ris = risultati.copia();

		/** se ci sono errori visualizzali */
		VerifyUtils.printErrori(ris);
		
		//Ottengo il certificato con cui e' stata fatta la firma/e contenuto/i nella busta				
		X509Certificate cert = risultati.topRisultati()[0].getSignerCert();
		// Only the first signer of the top layer is shown. A null certificate just skips the
		// printout.
		if(cert != null)
			System.out.println(cert.toString());
	}
}
