/*
 * Verifies a signed p7m file, writes its extracted content next to it and prints the verification
 * errors. main derives the output path, loads the environment and verification settings, calls
 * verifier.desecure with flags read from parameters, then prints through printErrori. printErrori
 * flattens a PilaRisultatiVerifica into Errors objects and also prints each one's timestamp
 * errors. The printNestedErrors overloads form a separate recursive printer over nested
 * signatures, embedded timestamps and countersigners, can show either looked-up or stored
 * messages, and return how many entries they printed.
 */
package esempi;

import evvalio.PilaRisultatiVerifica;
import evvalio.initEnv;
import evvalio.parameters;
import evvalio.util;
import evvalio.verifier;

import exceptions.MalformedDataException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Vector;

import utility.Errors;
import utility.PilaErroriVerifica;
import utility.VerifyUtils;

/**
 * Questo esempio implementa la verifica di un p7m</BR>
 */
public class EsVerificaCnLettInt 
{		
	
	public EsVerificaCnLettInt()
	{
	}
	 
	/**
	 * Verifica un file firmato.<BR>
	 * 
	 * I risultati dell'operazione di verifica vengono stampati a video dal metodo
	 * printErrori
	 *
	 * @param args[0] path completo del file di configurazione dell'ambiente
	 * @param args[1] path completo del file di properties per la validazione
	 * @param args[2] path completo del properties del verificatore
	 * @param args[3] path completo del file d verificare
	 */
	public static void main(String[] args) throws Exception 
	{			
			EsVerificaCnLettInt esverifica=new EsVerificaCnLettInt();		
			PilaRisultatiVerifica risultati;	
			FileInputStream is=null;
			FileOutputStream os2=null;
			initEnv ienv=new initEnv();
			String filedaverificare=args[3];
			// The output path is the input with its last extension removed, so a.pdf.p7m gives
			// a.pdf; a path with no dot makes lastIndexOf return -1 and substring throw.
			int ind=filedaverificare.lastIndexOf(".");
			String filesbustato=filedaverificare.substring(0,ind);	
			initEnv.loadEnv(args[0]);
			initEnv.loadVerifyEnv("1234",args[1]);
			risultati=new PilaRisultatiVerifica();
			File fd=new File(filedaverificare);
			// A missing file ends main with a message and no results are printed.
			if(!fd.exists())
			{
				System.out.println("Il file "+filedaverificare+" non esiste");
				return ;
			}
			else System.out.println("Sto eseguendo la verifica.......");
			if(fd.exists())
			{
				Calendar cl=Calendar.getInstance();
			   	cl.set(2023,10,05);
				try
				{
					is = new java.io.FileInputStream(filedaverificare);
					os2 = new java.io.FileOutputStream(filesbustato);
					// Each boolean option is true only when its parameter string equals "1"; the
					// timestamp policy, the timestamp requirement and the system date are passed
					// as stored. All results accumulate in risultati.
					verifier.desecure(filedaverificare,filesbustato,risultati,args[2],parameters.PAR_POLICY_MARCA,null,parameters.SYSTEM_DATE,parameters.PAR_CHECKNESTEDSIGNATURES.equals("1"),parameters.PAR_ENABLECRLCHECK.equals("1"),parameters.PAR_CERTIFICATECHECK.equals("1"),parameters.PAR_BASE64ALLOWED.equals("1"),parameters.PAR_TIMESTAMP_MUST_BE_PRESENT,parameters.PAR_FORMATCHECK.equals("1"));
				}
				catch(MalformedDataException e)
				{
					// On a format error the trace is printed and main returns before any result is
					// printed; the finally block still closes both streams, and any other
					// exception leaves main after the same cleanup.
					e.printStackTrace();
					System.out.println("\nERRORE DI FORMATO");
					return;
				}
				finally
				{
					if (is != null) is.close();
					if (os2 != null) os2.close();
				}
				
			}
			printErrori(risultati);	
	 }
		
	/**
	 * Collects nested results into a fresh PilaErroriVerifica and returns the total counted by the
	 * stack overload.
	 */
	public static int printNestedErrors(PilaRisultatiVerifica risultati) throws Exception
	{
		PilaErroriVerifica errori=new PilaErroriVerifica();
		VerifyUtils.getNestedVerifyResults(risultati,errori,true);
		return printNestedErrors(errori);
	}
	public static int printNestedErrors(PilaErroriVerifica pila) throws Exception
	{
		// topErrori is called once for each of the numeroElementi nested signatures, and each
		// returned array is printed as one signature numbered from 1.
		int num_firme_annidate=pila.numeroElementi();
		Errors[] errors=null;
		int count = 0;
		for(int i=0;i<num_firme_annidate;i++)
		{
			System.out.println("\nANALISI ERRORI FIRMA ANNIDATA "+(i+1));
			errors=pila.topErrori();
			// 450: stampa i messaggi associati ai codici di errore
			count += EsVerificaCnLettInt.printNestedErrors(errors,parameters.ERROR_AS_INTEGER);
		}
		return count;
	}
	/**
	 * Sums the counts of every entry, and null entries count as 0; a null array throws
	 * NullPointerException on length.
	 */
	public static int printNestedErrors(Errors[] errori,int tipo) throws Exception
	{
		int count = 0;
		for(int  j=0;j<errori.length;j++)
		{
			count += EsVerificaCnLettInt.printNestedErrors(errori[j],tipo);

		}
		return count;
	}
     /**
      * Counts the certificate errors, format errors and warnings printed for this entry, then adds
      * the counts from its timestamp and its countersigners by recursion. A group is printed and
      * counted only when both its code array and its string array are non-null. For example, 2
      * certificate errors, 1 warning and one countersigner with 1 format error give 4.
      */
     public static int printNestedErrors(Errors errore, int tipo) throws Exception
     {
	   int count = 0;
	   if (errore==null) return count; 
	   Errors[] errors=null;
	   Integer[] lista_errori_i=errore.getCodiciErroriCertificato();
	   String[] lista_errori_s=errore.getErroriCertificato();
	   if (lista_errori_i!=null && lista_errori_s!=null)
       {
		   count += lista_errori_i.length;
		   System.out.println("\nERRORI CERTIFICATO PRESENTI: "+lista_errori_i.length);
		   String cf=errore.getFirmatario();
		   System.out.println(cf+": ");		   
		   for(int j=0;j<lista_errori_i.length;j++)
		   {
			   // With ERROR_AS_INTEGER the text is looked up from the code; otherwise the string
			   // at the same index is used, so the string array must be at least as long as the
			   // code array.
			   if(tipo==parameters.ERROR_AS_INTEGER)System.out.print("                 "+util.getMessage(lista_errori_i[j].intValue()));
			   else System.out.print("                 "+lista_errori_s[j]);
			   if(j<lista_errori_i.length - 1)System.out.println(", ");
			   else System.out.println("");			   
		   }
	    }
        lista_errori_i=errore.getCodiciErroriFormato();
        lista_errori_s=errore.getErroriFormato();
        if (lista_errori_i!=null && lista_errori_s!=null)
        {
		    count += lista_errori_i.length;
		    System.out.println("\nANALISI ERRORI FORMATO: "+lista_errori_i.length);
		    String cf=errore.getFirmatario();
		    System.out.println(cf+": ");
		    for(int j=0;j<lista_errori_i.length;j++)
		    {
			   if(tipo==parameters.ERROR_AS_INTEGER)System.out.print("                 "+util.getMessage(lista_errori_i[j].intValue()));
			   else System.out.print("                 "+lista_errori_s[j]);
			   if(j<lista_errori_i.length - 1)System.out.println(", ");
			   else System.out.println("");		   
		    }
		}
		lista_errori_i=errore.getCodiciWarnings();
		lista_errori_s=errore.getWarnings();
		if (lista_errori_i!=null && lista_errori_s!=null)
		{
		  count += lista_errori_i.length;
		  System.out.println("\nANALISI WARNING: "+lista_errori_i.length);
		  String cf=errore.getFirmatario();
		  System.out.println(cf+": ");
		  for(int j=0;j<lista_errori_i.length;j++)
		  {
			 if(tipo==parameters.ERROR_AS_INTEGER)System.out.print("                 "+util.getMessage(lista_errori_i[j].intValue()));
			 else System.out.print("                 "+lista_errori_s[j]);
			 if(j<lista_errori_i.length - 1)System.out.println(", ");
			 else System.out.println("");		   
		  }
		}
		// The timestamp's Errors go through this same method, so its own timestamp and
		// countersigners are walked and counted as well.
		Errors errori_marca=errore.getErroriMarca();
		if(errori_marca!=null)
		{
			System.out.println("\nANALISI ERRORI MARCA PRESENTE NEL CADES: ");
			count += EsVerificaCnLettInt.printNestedErrors(errori_marca,tipo);
		}
		errors=errore.getListCounterSigners();
		if(errors!=null)
		{
			System.out.println("\nANALISI ERRORI CONTROFIRME: ");
			count += EsVerificaCnLettInt.printNestedErrors(errors,tipo);
		}
		return count;
     }
     
	/**
	 * Unlike printNestedErrors, this prints only looked-up messages and returns no count. It goes
	 * one level down to each entry's timestamp errors but not to countersigners.
	 */
	public static void printErrori(PilaRisultatiVerifica risultati) throws Exception
	{		
		Vector errori=new Vector();
		VerifyUtils.getVerifyResults(risultati,errori);
		Iterator it=errori.iterator();
		while(it.hasNext())
		{
			Errors err=(Errors)it.next();
			printErrori(err);
			Errors errori_marca=err.getErroriMarca();
			if(errori_marca!=null)
			{
				System.out.println("\nANALISI ERRORI MARCA PRESENTE NEL CADES: ");
				EsVerificaCnLettInt.printErrori(errori_marca);
			}
		}
		
	}
   /**
    * Prints certificate errors, format errors and warnings from their code arrays only; a null
    * array is skipped, and an empty one prints just its header with 0.
    */
   public static void printErrori(  Errors err) throws Exception
   {
	   Integer[] lista_errori=err.getCodiciErroriCertificato();
	   if (lista_errori!=null)
	   {
		   System.out.println("\nERRORI CERTIFICATO PRESENTI: "+lista_errori.length);
		   String cf=err.getFirmatario();
		   System.out.println(cf+": ");		   
		   for(int j=0;j<lista_errori.length;j++)
		   {
				System.out.print("                 "+util.getMessage(lista_errori[j].intValue()));
				// A comma and line break follow every message but the last, which just ends the
				// line, so codes a, b, c print as "a, ", "b, " and "c".
				if(j<lista_errori.length - 1)System.out.println(", ");
				else System.out.println("");		 
		   }
	   }
	   lista_errori=err.getCodiciErroriFormato();
	   if (lista_errori!=null)
	   {
		   System.out.println("\nERRORI FORMATO PRESENTI: "+lista_errori.length);
		   String cf=err.getFirmatario();
		   System.out.println(cf+": ");
		   for(int j=0;j<lista_errori.length;j++)
		   {
				System.out.print("                 "+util.getMessage(lista_errori[j].intValue()));
				if(j<lista_errori.length - 1)System.out.println(", ");
				else System.out.println("");		 		   
		   }
	   }
	   lista_errori=err.getCodiciWarnings();
	   if (lista_errori!=null)
	   {
		   System.out.println("\nWARNING PRESENTI: "+lista_errori.length);
		   String cf=err.getFirmatario();
		   System.out.println(cf+": ");
		   for(int j=0;j<lista_errori.length;j++)
		   {
		   		System.out.print("                 "+util.getMessage(lista_errori[j].intValue()));
				if(j<lista_errori.length - 1)System.out.println(", ");
				else System.out.println("");		   
		   }
	   }
	}
	 
}
