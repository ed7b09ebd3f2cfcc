package esempi;

import evvalio.PilaRisultatiVerifica;
import evvalio.initEnv;
import evvalio.parameters;
import evvalio.verifier;

import exceptions.MalformedDataException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Vector;

import utility.Errors;
import utility.VerifyUtils;

/**
 * VERIFICATORE CHE UTILIZZA IL CERTIFICATO DEL FIRMATARIO
 * ESTRATTO DALLA BUSTA E LO STORE DEI CERTIFICATI ROOT
 */

public class EsVerificaConLettStr {

	@SuppressWarnings({ "deprecated", "static-access" })
	public static void main (String[] args) throws Exception {
		
		EsVerificaConLettStr test = new EsVerificaConLettStr() ;
		
		//Inizializzo l'ambiente
		initEnv iniz = new initEnv() ;
	

		// Arguments are positional: args[0] is the environment configuration, args[1] the
		// verification policy file and args[2] the signed envelope. With fewer than three, the
		// program throws ArrayIndexOutOfBoundsException.
		String filedaverificare = args[2] ;
		// The extracted content goes next to the input with a "_verificato" suffix, so "doc.p7m"
		// becomes "doc.p7m_verificato". An existing file of that name is overwritten.
		String filesbustato = args[2] + "_verificato" ;
		
		//Carico l'ambiente di selranix relativamente alla firma digitale
		iniz.loadEnv(args[0]) ;  
		iniz.loadVerifyEnv("1234" , args[1]) ; /** carico le policy di verifica */
		
		
		// Holds the results of every signature layer checked by desecure. It is printed only after
		// the call returns.
		PilaRisultatiVerifica risultati = new PilaRisultatiVerifica();
		
		File fd = new File(filedaverificare) ;
		// A missing input ends the run with a message instead of the exception FileInputStream
		// would throw.
		if(!fd.exists())
		{
			System.out.println("Il file " + filedaverificare + " non esiste") ;
			return ;
		}	
		System.out.println("Sto eseguendo la verifica.......") ;
		if(fd.exists())
		{
			FileInputStream in =
					new FileInputStream(filedaverificare);
			ByteArrayOutputStream  out = new ByteArrayOutputStream() ; //creo un buffer nel quale metto il documento firmato
			Calendar cl = Calendar.getInstance() ;
			cl.set(2015, 6, 2) ;
				
			// Each boolean switch is on only when its parameters value is exactly the string "1".
			// Any other value, such as "true" or "1 ", turns it off.
			try 
			{
				//Controllo la firma digitale dei vari strati di cui e' composta
				verifier.desecure(in, out, risultati,
						  parameters.PAR_POLICY_FIRMA,
						  parameters.PAR_POLICY_MARCA,
						  null,
						  parameters.SYSTEM_DATE,
						  parameters.PAR_CHECKNESTEDSIGNATURES.equals("1"),
						  parameters.PAR_ENABLECRLCHECK.equals("1"),
						  parameters.PAR_CERTIFICATECHECK.equals("1"),
						  parameters.PAR_BASE64ALLOWED.equals("1"),
						  parameters.PAR_TIMESTAMP_MUST_BE_PRESENT,
						  parameters.PAR_FORMATCHECK.equals("1"));
				System.out.println("Verifica eseguita") ;
				
				/** scrive il documento sbustato su filesbustato */
				FileOutputStream fos = new FileOutputStream(filesbustato);
				// The extracted content is kept in memory until here. The output file is created
				// only when desecure returned without MalformedDataException.
				fos.write(out.toByteArray());
				fos.close() ;
			}
			catch (MalformedDataException e) //Fallisce la verifica della firma
			{
				e.printStackTrace();
				System.out.println("\nERRORE DI FORMATO") ;
				// On a format error no output file is written and no layer results are printed.
				return ;
			}
			finally
			{
				in.close();
			}

			//Stampa gli errori riscontrati nei vari strati di firma
			printErrori(risultati) ;
			
		}
	}
	
	
	/** stampa a video errori di strati base */
	public static void printErrori(Errors err) throws Exception
	{
		// Prints certificate errors, format errors and warnings, in that order. A null list skips
		// its section; an empty list prints only the header with count 0.
		String [] lista_warning ;
		
		//Stampa gli errori di certificato
		  String [] lista_errori  = err.getErroriCertificato() ;
		  if(lista_errori != null) {
		   String cf =  err.getFirmatario() ;
		   System.out.println("\nERRORI CERTIFICATO PRESENTI PER " + cf +" " + lista_errori.length ) ;
		   for(int j=0; j < lista_errori.length; j++)
		   {
		    System.out.print("                 " + lista_errori[j]) ;
		    // Every item goes on its own line, and all but the last end with ", ".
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
		   System.out.println("\nERRORI FORMATO PRESENTI PER " + cf +" " + lista_errori.length ) ;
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
		   System.out.println("\nWARNING PRESENTI PER " + cf + " " + lista_warning.length) ;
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
	public static void printErrori(PilaRisultatiVerifica risultati) throws Exception
	{
		Vector errori = new Vector() ;
		// Flattens the result stack into one Errors entry per signature or countersignature.
		VerifyUtils.getVerifyResults(risultati, errori) ;
		Iterator it = errori.iterator() ;
		while(it.hasNext())
		{
			Errors err = (Errors) it.next() ;
			printErrori(err) ;
			
			//Verifica gli errori riscontrati sulla marca temporale presente nella firma CADES
			Errors errori_marca = err.getErroriMarca() ;
			// Timestamp errors go through the same printer, so they get the same three sections.
			if(errori_marca != null)
			{
				System.out.println("\nANALISI ERRORI MARCA PRESENTE NEL CADES: ") ;
				printErrori(errori_marca) ;
			}
		}
	}
	
	

}
