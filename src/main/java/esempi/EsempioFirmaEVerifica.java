package esempi;

import evvalio.CertificateUtils;
import evvalio.PilaRisultatiVerifica;
import evvalio.initEnv;
import evvalio.parameters;
import evvalio.signerutil;
import evvalio.utils;
import evvalio.verifier;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.security.cert.X509Certificate;
import java.util.Iterator;
import java.util.Vector;

import utility.Errors;
import utility.VerifyUtils;

public class EsempioFirmaEVerifica {

	/**
	 * Arguments are args[0] controls configuration, args[1] verification configuration, args[2]
	 * file to sign and args[3] signing configuration. The controls environment is loaded first,
	 * before the signing and verification environments.
	 */
	public static void main(String args[]) throws Exception {

		// File di configurazione passato come args[0]
		String filein = ""; // File da firmare (argomento passato come args[2])
		String fileout = ""; // File firmato

		EsempioFirmaEVerifica tester = new EsempioFirmaEVerifica();

		// 1. Ambiente di controlli
		initEnv fwEnv = new initEnv();
		initEnv.loadEnv(args[0]);

		// 2. Ambiente di firma
		System.out.println("Inizializzazione dell'ambiente di firma");
		initEnv.loadSignEnv(args[3]);
		utils.writeLog2("ambiente di firma inizializzato");

		// 3. Esegui la firma
		filein = args[2];
		// The signed envelope is written next to the input with a .p7m suffix and then read back
		// for verification, so both steps work on the same file.
		fileout = filein + ".p7m";
		System.out.println("Operazione di firma in corso....");
		// The array size must match the four loads below; every slot is passed to sign to be
		// embedded in the envelope.
		X509Certificate [] int_cert = new X509Certificate[4];

		// Carica 4 certificati che verranno incapsulati nella busta
		int_cert[0] = CertificateUtils.makeX509Cert("cert1.cer");
		int_cert[1] = CertificateUtils.makeX509Cert("cert2.cer");
		int_cert[2] = CertificateUtils.makeX509Cert("cert3.cer");
		int_cert[3] = CertificateUtils.makeX509Cert("cert4.cer");		

		// Firma (senza vault specifico vengono usate le informazioni
		//         passate in initEnv.loadSignEnv(args[3]))
		signerutil.sign(filein,fileout, null, null, int_cert);
		System.out.println("....firma eseguita");

		// 4. Operazione di verifica

		// Conterra' i risultati di tutte le verifiche fatte
		PilaRisultatiVerifica risultati = new PilaRisultatiVerifica();

		// 4a. Carica l'ambiente di verifica specificando il PIN del sistema
		System.out.println("Sto inizializzando l'ambiente di verifica...");			
		initEnv.loadVerifyEnv("1234", args[1]);

		// 4b. Esegui la verifica
		filein = fileout;    			
		FileInputStream in = new FileInputStream(fileout);
		ByteArrayOutputStream out = new ByteArrayOutputStream();

		// Immagazzina in "risultati" l'esito della verifica
		System.out.println("Sto eseguendo la verifica...");			
		// The PAR_ flags are strings and only the exact value "1" enables a check; any other
		// value, including an empty one, turns it off. PAR_TIMESTAMP_MUST_BE_PRESENT is passed
		// unconverted.
		verifier.desecure(in,out,risultati,
				parameters.PAR_POLICY_FIRMA,  // Policy da applicare alla firma
				parameters.PAR_POLICY_MARCA,  // Policy da applicare alla marca temporale (se presente)
				null,
				parameters.SYSTEM_DATE, // data di riferimento: data di sistema
				parameters.PAR_CHECKNESTEDSIGNATURES.equals("1"),
				parameters.PAR_ENABLECRLCHECK.equals("1"),
				parameters.PAR_CERTIFICATECHECK.equals("1"),
				parameters.PAR_BASE64ALLOWED.equals("1"),
				parameters.PAR_TIMESTAMP_MUST_BE_PRESENT,
				parameters.PAR_FORMATCHECK.equals("1")
		);
		in.close();

		System.out.println("....verifica eseguita");

		// 5. Stampa i risultati della verifica
		printErrori(risultati);
	}


	/**
	 * Prints certificate errors, format errors and warnings of one Errors object, each list only
	 * when it is not null. Entries are separated by a comma and a newline, and the last one ends
	 * with a plain newline.
	 */
	public static void printErrori(Errors err) throws Exception {		
		String [] lista_errori = err.getErroriCertificato();

		if (lista_errori != null) {
			String cf = err.getFirmatario();
			System.out.println("\nERRORI CERTIFICATO PRESENTI PER " + cf + " " + lista_errori.length);             
			for (int j=0; j<lista_errori.length; ++j) {
				System.out.print("                 "+lista_errori[j]);
				if (j < lista_errori.length -1) System.out.println(", ");
				else System.out.println("");
			}
		}

		lista_errori =  err.getErroriFormato();
		if (lista_errori != null) {
			String cf = err.getFirmatario();
			System.out.println("\nERRORI FORMATO PRESENTI PER " + cf + " " + lista_errori.length);             
			for (int j=0; j<lista_errori.length; ++j) {
				System.out.print("                 "+lista_errori[j]);
				if (j < lista_errori.length -1) System.out.println(", ");
				else System.out.println("");
			}
		}

		lista_errori =  err.getWarnings();
		if (lista_errori == null) return;

		String cf = err.getFirmatario();
		System.out.println("\nWARNING PRESENTI PER " + cf + " " + lista_errori.length);             
		for (int j=0; j<lista_errori.length; ++j) {
			System.out.print("                 "+lista_errori[j]);
			if (j < lista_errori.length -1) System.out.println(", ");
			else System.out.println("");
		}


	}

	/**
	 * Each Errors entry is printed, followed right away by the errors of its timestamp, using the
	 * same printer.
	 */
	public static void printErrori(PilaRisultatiVerifica risultati) throws Exception {

		Vector errori = new Vector();
		VerifyUtils.getVerifyResults(risultati,errori);

		Iterator it = errori.iterator();
		for(;it.hasNext();) {
			// The cast relies on getVerifyResults filling the vector only with Errors; any other
			// element throws ClassCastException.
			Errors err = (Errors) it.next();

			printErrori(err);

			// Controlla l'eventuale presenza di errori nella marca temporale(TimeStampToken)
			// contenuta al di sotto della firma corrente.
			Errors errori_marca = err.getErroriMarca();
			if (errori_marca != null) {
				System.out.println("\nANALISI ERRORI MARCA: ");
				printErrori(errori_marca);
			}
		}
	}    
}
