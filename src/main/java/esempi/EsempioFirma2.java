/*
 * Signs args[1] into args[1] plus .p7m. The general environment comes from args[0] and the signing
 * environment from the file args[2]. Four certificates, read from fixed .cer files in the working
 * directory, are passed to signerutil.sign as its last argument.
 */
package esempi;

import evvalio.CertificateUtils;
import evvalio.PilaRisultatiVerifica;
import evvalio.initEnv;
import evvalio.signerutil;
import evvalio.utils;

import java.security.cert.X509Certificate;

/**
 * implementazione di metodo alternativo di firma crittografica
 *
 */

public class EsempioFirma2 {

	public static void main(String[] args) throws Exception {
		String filein = "" ;
		String fileout = "" ;
		
		EsempioFirma2 test = new EsempioFirma2() ;
		
		//Inizializzo l'ambiente
		initEnv iniz = new initEnv() ;	
		iniz.loadEnv(args[0]) ;

		/** inizializzazione dell'ambiente per l'esecuzione della firma mediante l'utilizzo del metodo 
		 * loadSignEnv */
		System.out.println("Inizializzazione dell'ambiente di firma") ;
		
		// The signing environment is loaded here from a path, whereas EsempioFirma builds it from
		// a Property object.
		initEnv.loadSignEnv(args[2]);
		utils.writeLog2("ambiente di firma inizializzato");
		
		//Faccio firmare il documento
		filein = args[1] ;
		fileout = filein + ".p7m" ;
		
		System.out.println("Operazione di firma in corso....") ;
		// Each of the four slots is filled below, so sign receives no null entries in this array.
		X509Certificate int_cert[] = new X509Certificate[4];
		int_cert[0] = CertificateUtils.makeX509Cert("cert1.cer");
		int_cert[1] = CertificateUtils.makeX509Cert("cert2.cer");
		int_cert[2] = CertificateUtils.makeX509Cert("cert3.cer");
		int_cert[3] = CertificateUtils.makeX509Cert("cert4.cer");
		signerutil.sign(filein, fileout, null , null , int_cert) ;
		System.out.println("....firma eseguita") ;
		
		PilaRisultatiVerifica risultati = new PilaRisultatiVerifica();
		
	}

}
