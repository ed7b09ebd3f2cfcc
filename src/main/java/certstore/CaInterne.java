/*
 * Keeps a set of Authority Key Identifier strings, read one per line from the file at
 * PAR_CAINTERNE, and tests certificates against it. getInstance must be called before
 * loadCaInterne, because its first call creates the table the loader fills; until then isCAInterna
 * throws. The table is static, so every caller shares the same entries, and each line is a key
 * with an empty value.
 */
package certstore;

import certificateinfo.CertificateParse;

import evvalio.parameters;
import evvalio.utils;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.security.cert.X509Certificate;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.logging.Logger;

public class CaInterne {
	
	
	private  static Hashtable lista_AKI_ca_interne 	   = null;
	private final static CaInterne INSTANCE  	  	   = new CaInterne();
	private static boolean richiamata = false;
	private static Logger logger = Logger.getLogger("evvalio");	
	/**
	 * Legge dal file delle CA interne gli AKI (le righe che iniziano con # sono ignorate)
	 *
	 */
	
	public void loadCaInterne ()
	{
		DataInputStream in 						= null;
	    FileInputStream fstream					= null;
	    
	    try {
	      fstream 			= new FileInputStream(parameters.PAR_CAINTERNE);
	      in 				= new DataInputStream(fstream);
	      BufferedReader br = new BufferedReader(new InputStreamReader(in));
	      
	      String strLine;
	      int count = 0;
	      while ((strLine = br.readLine()) != null)   {
	    	  utils.writeLog3(strLine);
	    	  if (!strLine.startsWith("#"))
	    	  {
	    		  // Lines are stored untrimmed; a repeated line overwrites the same key, so count
	    		  // can exceed the table size.
	    		  lista_AKI_ca_interne.put(strLine, "");
	    		  count ++;
	    	  }
	      } 
	      if (count == 0)
	      {
	    		utils.writeLog1("Il file delle CA interne "+parameters.PAR_CAINTERNE+" e' vuoto");
	      }
	    }catch (Exception e)
	    {
	  	  // Any read error, a missing file included, is only logged, and the keys read so far stay
	  	  // in the table.
	  	  utils.writeLog1("Errore lettura fie CA interne "+ parameters.PAR_CAINTERNE+": " + e.getMessage());
	    } finally {
    	    try {
    	    	if (fstream != null)
    	    		fstream.close();
	        } catch (Exception ex) { }
    	    try {
    	    	if (in != null)
    	    		in.close();
	        } catch (Exception ex) { }
	    }
		
	}
	
	
	public static CaInterne getInstance()
	{
		// The table is created only on the first call; later calls return the same instance
		// without clearing it.
		if ( !richiamata){
		   lista_AKI_ca_interne = new Hashtable();
		   richiamata 		    = true;
		}
		return (INSTANCE);
	}
	
	
	public static boolean isCAInterna ( X509Certificate certificate) throws Exception
	{
		if (lista_AKI_ca_interne == null){
			throw new Exception ("La lista delle CA interne non e' stata configurata - verificare il file CAinterne_prod.properties");
		}
        
        // A linear, case-insensitive scan, so key ab12 matches AKI AB12, where a plain get would
        // miss the case difference.
        Iterator it 	= lista_AKI_ca_interne.keySet().iterator();
		String hex 		= CertificateParse.getAuthorityKeyIdAsString(certificate);  
        boolean ok 		= false;
        
        while (it.hasNext()){
			Object key = it.next();				
			if( ((String)key).equalsIgnoreCase(hex) )							
			{
				ok = true;
				break;
			}
			ok = false;
		}
        
        if (!ok) { 
        	utils.writeLog4("Nessuna corrispondenza trovata per AKI " + hex); 
        } else {
        	utils.writeLog4("Trovata corrispondenza per AKI " + hex); 
        } 
        return ok;
	}
	
	public void list(String da_cercare){

        Iterator it 	= lista_AKI_ca_interne.keySet().iterator();
        int count 		= 0;
        if (da_cercare == null) {
        	da_cercare = "";
        }
        while (it.hasNext()){
			Object key = it.next();				
			utils.writeLog3 ((String)key);
			count++;
		}
        utils.writeLog3 ("Presenti "+count+" CA interne");
	}
}
