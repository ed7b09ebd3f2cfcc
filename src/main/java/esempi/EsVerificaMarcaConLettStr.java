/*
 * Validates a timestamp token and checks that it matches the document it stamps, then prints what
 * was found. main loads the environment from args[0] and the policies from args[1], and records
 * the document path in a RisultatiVerificaMarca. verifier.validaMarca then checks the token in
 * args[2] and returns it, and verificaCorrispondenzaMarca compares it with args[3]. The
 * printErrori overloads walk the Errors entries that VerifyUtils extracts from those results and
 * print certificate errors, format errors and warnings.
 */
package esempi;

import evvalio.RisultatiVerificaMarca;
import evvalio.initEnv;
import evvalio.parameters;
import evvalio.verifier;

import java.io.ByteArrayOutputStream;
import java.util.Iterator;
import java.util.Vector;

import org.bouncycastle.tsp.TimeStampToken;

import utility.Errors;
import utility.VerifyUtils;

public class EsVerificaMarcaConLettStr {

	@SuppressWarnings("deprecation")
	public static void main (String[] args) throws Exception {
		
		EsVerificaMarcaConLettStr test = new EsVerificaMarcaConLettStr() ;
		
		//Inizializzo l'ambiente
		initEnv.loadEnv(args[0]) ;  
		initEnv.loadVerifyEnv("1234" , args[1]) ; /** carico le policy di verifica */
		
		/** risultati verifica */
		RisultatiVerificaMarca risultati = new RisultatiVerificaMarca() ;
		// The document path is stored on the results object as well as being passed to the match
		// check below.
		risultati.setDocumento(args[3]) ;
		
		/** marca temporale */
		System.out.println("MARCA: " + args[2]) ;
		/** costruisce l'impronta */
		ByteArrayOutputStream impronta = new ByteArrayOutputStream() ;
		/** esegue l'operazione di validazione */
		TimeStampToken token = verifier.validaMarca(args[2], risultati, "VER_MARCATEMPORALEITALIANA", parameters.PAR_FORMATCHECK.equalsIgnoreCase("1"), impronta) ;
		/** verifica che la marca corrisponda al documento marcato */
		System.out.println("DOCUMENTO MARCATO: " + args[3]) ;
		// This needs the token returned by validaMarca, so it can only run after validation.
		verifier.verificaCorrispondenzaMarca(args[3], risultati, token, false) ;
		printErrori(risultati);
	}
	
	
	/** stampa a video errori di strati base */
	public static void printErrori(Errors err) throws Exception
	{
		String [] lista_warning ;
		
		//Stampa gli errori di certificato
		  String [] lista_errori  = err.getErroriCertificato() ;
		  // A null array skips its whole section; an empty array still prints the header, with a
		  // count of 0.
		  if(lista_errori != null) {
		   String cf =  err.getFirmatario() ;
		   System.out.println("\nERRORI CERTIFICATO PRESENTI: " + lista_errori.length ) ;
		   for(int j=0; j < lista_errori.length; j++)
		   {
		    System.out.print("                 " + lista_errori[j]) ;
		    // Every item but the last is followed by a comma and a newline, and the last by a bare
		    // newline; three errors print as e1, / e2, / e3.
		    if(j < lista_errori.length-1)
		     System.out.println(", ") ;
		    else
		     System.out.println("") ;
		   }
		  }
		  
		  //Stampa gli errori di formato
		  lista_errori = err.getErroriFormato() ;
		  if(lista_errori != null) {
		   String cf =  err.getFirmatario() ;
		   System.out.println("\nERRORI FORMATO PRESENTI: " + lista_errori.length ) ;
		   for(int j=0; j < lista_errori.length; j++)
		   {
		    System.out.print("                 " +lista_errori[j]) ;
		    if(j < lista_errori.length-1)
		     System.out.println(", ") ;
		    else
		     System.out.println("") ;
		   }
		  }
		  
		  //Stampa gli warning
		  lista_warning = err.getWarnings() ;
		  if(lista_warning != null) {
		   String cf =  err.getFirmatario() ;
		   System.out.println("\nWARNING PRESENTI: " + lista_warning.length) ;
		   for(int j=0; j < lista_warning.length; j++)
		   {
		    System.out.print("                 " +lista_warning[j]) ;
		    if(j < lista_warning.length-1)
		     System.out.println(", ") ;
		    else
		     System.out.println("") ;
		   }
		  }
	}

	
	/** stampa a video errori di strati firma/controfirma */
	public static void printErrori(RisultatiVerificaMarca risultati) throws Exception
	{
		Vector errori = new Vector() ;
		// getVerifyResults fills the vector, and each entry is cast to Errors below, so any other
		// element type would throw ClassCastException.
		VerifyUtils.getVerifyResults(risultati, errori) ;
		Iterator it = errori.iterator() ;
		while(it.hasNext())
		{
			Errors err = (Errors) it.next() ;
			printErrori(err) ;
		}
	}
	
	

}
