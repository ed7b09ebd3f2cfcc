/*
 * Keeps X.509 CRLs ready for revocation checks in three tiers: an in-memory table of parsed CRLs,
 * CRL files on disk in the certificate store's CRL directory, and download from the certificate's
 * distribution points. getCRL tries these tiers in that order, with the first two each switched on
 * by a parameter, and after a download stores the CRL in the table once it passes validation and
 * hashing is on. The CRL table and the per-CRL lock table are static, so every instance and thread
 * shares them. A CRL is keyed by an id derived from the issuer DN alone for a global CRL, or from
 * the issuer DN plus the distribution-point URI for a partitioned one.
 */
package crl;

import certificateinfo.CertificateParse;

import certstore.CertsStore;

import evvalio.CRLUtils;
import evvalio.GestoreCRL;
import evvalio.parameters;
import evvalio.util;
import evvalio.utils;

import java.io.File;
import java.net.URLDecoder;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

public class CrlAccelerator extends AcceleratorUtil {


	/**
	 * Each value is a two-element array: the parsed X509CRL and a Long with its file size in
	 * bytes, which eviction compares. The constructors create it only when PAR_CRL_HASHING is 1.
	 */
	private static ConcurrentHashMap cdpMap;// hashtable con le crl: <id della crl, {oggetto crl, dimensione crl}> 
	/**
	 * Maps each CRL id to the String object used as its monitor, so threads working on the same id
	 * synchronize on one instance; see getLock.
	 */
	protected static ConcurrentHashMap sem;//hashtable con i semafori associati: <id della crl, id della crl> 

	
	public CrlAccelerator (String _policy) throws Exception { 
	
		super(_policy);
		// Each construction replaces the static lock table. When hashing is on, it also replaces
		// the CRL table and refills it from the files on disk, which drops entries added at run
		// time.
		sem = new ConcurrentHashMap(parameters.PAR_MAX_CRL_ENTRY,1,64);	
		if( parameters.PAR_CRL_HASHING==1 )
		{
			cdpMap = new ConcurrentHashMap(parameters.PAR_MAX_CRL_ENTRY,1,64);

			load();
		}

	}

	/**
	 * Same setup as the policy constructor, without passing a policy to the superclass.
	 */
	public CrlAccelerator () throws Exception { 
		
		sem = new ConcurrentHashMap(parameters.PAR_MAX_CRL_ENTRY,1,64);	
		if( parameters.PAR_CRL_HASHING==1 )
		{
			cdpMap = new ConcurrentHashMap(parameters.PAR_MAX_CRL_ENTRY,1,64);

			load();
		}

	}

	/**
	 * Passes every file in the CRL directory to addCrl. A missing directory or a null listing
	 * leaves the table empty, and a file that fails is logged and skipped so the remaining files
	 * still load.
	 */
	public void load() throws Exception{

		String dir = parameters.PAR_CERTSSTORE+"/CRL";

		File fd=new File(dir);
		if (fd.exists()) 
		{

			String filenames[] = fd.list();
			String filename = null;
			if (filenames==null ) { utils.writeLog3("NO CRL IN "+dir); return;}
			int len = filenames.length;  

			utils.writeLog3("****************Caricamento della hashtable delle crl con " + len + " crl lette da "+dir+"*******************");


			for (int i=0;i< len ; i++) { 
				filename = dir+"/"+filenames[i]; 
				try{

					addCrl(filename);
				}
				catch (Exception e) {

					utils.writeLog1("Errore di add della crl " + filename + " nella hashtable: "+e.getMessage());
					continue;
				}

			}
			utils.writeLog3("****************Fine Caricamento della hashtable delle crl*******************\n");


		}
	}

	/**
	 * The semaphore flag shows whether the lock table still holds an entry for the same id.
	 */
	private static void printHashTables() {

		utils.writeLog4("        ******Printing hastable******");
		Collection coll = cdpMap.keySet();
		Iterator it=coll.iterator();

		utils.writeLog3("Presenti "+cdpMap.size()+" elementi nella hashtable delle crl");

		while(it.hasNext()) {

			String key=(String)it.next();

			Object[] crl_entry = (Object[])cdpMap.get(key);

			X509CRL crl1 = (X509CRL) crl_entry[0];

			Long size = (Long)crl_entry[1];

			Object semaforo = sem.get(key);

			utils.writeLog4("crl " + key);
			utils.writeLog4("         emessa da: " + crl1.getIssuerDN());			
			utils.writeLog4("         scade il: " + crl1.getNextUpdate());
			utils.writeLog4("         ha dimensione: " + size.longValue());
			utils.writeLog4("         ha semaforo associato: " + (semaforo != null));
		}
	}


	/**
	 * On the first request for an id, registers the id string itself as its monitor. Being
	 * synchronized, two threads asking for a new id at once get the same object, not two different
	 * strings.
	 */
	public static synchronized Object getLock(String crl_name) {
		Object o = sem.get(crl_name);
		if (o == null) {
			sem.put(crl_name, crl_name);
			o = crl_name;
		}
		return o;
	}

	/**
	 * Removes the CRL and its lock entry together. A thread already holding the old lock object
	 * keeps it, while later getLock callers get a new one.
	 */
	private static synchronized void deleteEntry(String key)
	{
		if (parameters.PAR_CRL_HASHING==1)
			cdpMap.remove(key); 

		sem.remove(key);

	}

	private static synchronized void putEntry(String name, X509CRL crl1, long size)
	{
		if (parameters.PAR_CRL_HASHING==1)
		{
			Object[] crl_obj = new Object[2];
			crl_obj[0] = crl1;
			crl_obj[1] = new Long(size);
			cdpMap.put(name, crl_obj);
		}

		if (sem == null)
			utils.writeLog1(" semaforo null ");
		else 
		if (!sem.keySet().contains(name))
			sem.put(name,name); //add the semaphore to the sem hastable
	}

	/**
	 * Needs cdpMap to exist, which means PAR_CRL_HASHING must be 1. While there is room the CRL is
	 * simply stored, replacing any entry with the same name.
	 */
	public static synchronized void addElements(String name, X509CRL crl1, long size) {

		if(cdpMap.size() < parameters.PAR_MAX_CRL_ENTRY)
		{
			//add the crl and the semaphore

			putEntry(name,  crl1,  size);

			utils.writeLog3("crl "+ name +" added to hashtable. Hashtable size: " + cdpMap.size());
			printHashTables();
		}
		else if(cdpMap.size() == parameters.PAR_MAX_CRL_ENTRY)
		{


			utils.writeLog3("crl hashtable full. Trying to remove one element");


			Collection coll = cdpMap.keySet();
			Iterator it=coll.iterator();	

			String key_to_delete = null;	
			// Finds the smallest stored size below the new CRL's size. Example: a new size of 500
			// with stored sizes 300, 200 and 800 picks 300, then 200, so the 200-byte entry is
			// removed. If every stored size is 500 or more, nothing is removed and the new CRL is
			// not stored.
			long size_to_compare = size;
			while(it.hasNext()) 
			{
				String curr_key = (String)it.next();

				Object[] crl_entry = (Object[])cdpMap.get(curr_key);

				Long curr_size = (Long)crl_entry[1];


				if(size_to_compare > curr_size)
				{

					key_to_delete = curr_key; 
					size_to_compare = curr_size.longValue();
				}
			}


			if(key_to_delete!= null)
			{
				utils.writeLog3("Size della crl da eliminare: " + size_to_compare);
				//delete from to semaphore and the crl from the hashtable
				deleteEntry(key_to_delete);

				//add the crl
				putEntry(name,  crl1,  size);

				utils.writeLog3("Size della crl inserita nella hashtable: " + size);

				printHashTables();
			}
			return;		
		}
	}

	public static int addCrlToHashTable(X509CRL crl1, String id, String cdp,  CertsStore cs, boolean crl_validation) throws Exception {

		String dir = parameters.PAR_CERTSSTORE+"/CRL/";
		File fd = new File (dir + id+".crl");

		// File.length gives 0 when the file does not exist, so such a CRL ranks as the smallest
		// during eviction.
		long lun = fd.length();
		return addCrlToHashTable(crl1, id, lun, cdp,  cs,  crl_validation);
	}

	public static int addCrl(String path_crl) throws Exception {

		File fd = new File (path_crl);
		String name = fd.getName();
		// Strips a .crl suffix in any letter case so the name matches the ids that lookups use;
		// for example, ABC.CRL becomes ABC.
		if (name.toLowerCase().endsWith(".crl"))
			name = name.substring(0,name.length()-4);
		
		long lun = fd.length();
		// Integer division truncates, so a 2047-byte file counts as 1 KB when compared with
		// PAR_MIN_CRL_DIM.
		long lun_kb = lun /1024;
		if( lun_kb >= parameters.PAR_MIN_CRL_DIM)
		{
			utils.writeLog3("Trying to add crl " + name + " to hashtable....");
			X509CRL crl1 = CRLUtils.makeX509CRL(path_crl);
			// A CRL added by file path is validated with no certificate store and no distribution
			// point.
			return addCrlToHashTable(crl1, name, lun,  null,  null, true);
		}
		else 
		{
			utils.writeLog3("Failed to add crl to hashtable: crl'size < " + parameters.PAR_MIN_CRL_DIM);
			// Returns 0, the same code as success, when the file is too small to keep.
			return 0;
		}
	}

	public static int addCrlToHashTable(X509CRL crl1, String name, long lun, String cdp,  CertsStore cs, boolean crl_validation)throws Exception{

		int iret=0;
		Date[] data = new Date[1];
		data[0] = new java.util.Date();
		// Only a CRL that passes validation is stored. When crl_validation is false, nothing is
		// stored and 0 is returned. A non-null distribution point selects the validation overload
		// that also takes it.
		if(crl_validation)
		{
			if(cdp != null)
				iret = crlValidation(crl1, name, data[0], cs, cdp);
			else
				iret = crlValidation(crl1, name, data[0], cs);

			if(iret == 0)
			{
				if (parameters.PAR_CRL_HASHING==1)
					addElements(name,crl1,lun);

				utils.writeLog3("Crl validation OK - id " + name);
			}
			else
			{
				utils.writeLog2("Crl validation FAILED: " + util.getMessage(iret) + " - id " + name);
			}
		}		
		return iret;
	}

	public static void getCrlFromHashTable(String name, X509CRL[] crl1)
			throws Exception {
		// The result goes out through crl1[0], which ends null when the id is absent or its CRL
		// has expired. An expired CRL is also removed from both tables, so later lookups miss it.
		Object[] crl_entry = (Object[])cdpMap.get(name);

		if(crl_entry != null)
			crl1[0] = (X509CRL) crl_entry[0];
		else
			crl1[0] = null;

		if(crl1[0] != null)
		{
			if(isCRLexpired(crl1[0]))
			{
				//delete from to semaphore and the crl from the hashtable
				deleteEntry(name);

				crl1[0] = null;
				utils.writeLog3("crl "+ name +" is expired and is removed from hashtable");
			}
			else
				utils.writeLog3("crl "+ name +" is not expired");
		}


	}


	/**
	 * Same lookup and expiry handling as the array form, but returns the CRL or null directly.
	 */
	public static X509CRL getCrlFromHashTable(String cdp, String name)
			throws Exception {

		Object[] crl_entry = (Object[])cdpMap.get(name);  
		X509CRL crl1 = null;

		if(crl_entry != null)
		{
			crl1 = (X509CRL) crl_entry[0];
			if(isCRLexpired(crl1))
			{
				//delete from to semaphore and the crl from the hashtable

				deleteEntry(name);		
				
				crl1 = null;
				utils.writeLog3("crl "+ name +" scaduta ");
			}
			else
			{
				utils.writeLog3("crl "+ name +" valida ");
			}
		}
		return crl1;
	}

	/**
	 * Tries the global CRL id first, then one id per http or ldap distribution point. The first
	 * partitioned CRL found ends the search whether or not crlValidationIDP accepts it. A global
	 * CRL taken from the table is checked only for expiry here.
	 */
	public static boolean getValidCRLFromHashTable(X509Certificate cert,X509CRL[] crl1,String[] crlname)throws Exception{

		boolean trovata = false;
		String issuer = cert.getIssuerDN().toString();
		String id = "";
		Object[] uri = GestoreCRL.GetCRLDP(cert); 
		id = util.newUniqueId(issuer,"SHA1");
		getCrlFromHashTable(id,crl1);

		if (crl1[0] != null) {

			utils.writeLog3("FOUND a GLOBAL crl in the hashtable - id " + id);
			trovata = true;
			crlname[0] = id;

		} else {

			utils.writeLog3("global crl is NOT FOUND in the hashtable - id " + id);
		}
		if (!trovata) {
			if (uri == null)
				return false;
			for (int i = 0; i < uri.length; i++) {

				String url = (String)uri[i];//sanity check
				// The scheme test ignores case, so HTTP and LDAP entries also qualify; other
				// schemes are skipped.
				if (!url.toLowerCase().startsWith("http") && !url.toLowerCase().startsWith("ldap"))
					continue;
				if (uri[i] == null) 
					return trovata;
				
				
					id = util.newUniqueId(issuer + uri[i], "SHA1");
					crl1[0] = getCrlFromHashTable(url, id);
					if (crl1[0] != null) {
						utils.writeLog3("FOUND a partial crl in the hashtable - id "+id);

						int res = crlValidationIDP(crl1[0], id, url); 

						utils.writeLog3("Validazione della crl " + id + " eseguita");

						// controllo la validazione:
						if (res == 0) {
							trovata = true;
							crlname[0] = id;
						}
						return trovata;

					} else {
						utils.writeLog3("partial crl NOT FOUND in the hashtable - id "+id);
					}
				}
			}	
			return trovata;

	}

    /**
     * Reads each CRL file while holding that id's lock, the same lock getCRL holds while fetching
     * and storing that id.
     */
    public static boolean getValidCRLFromCache(X509Certificate cert,X509CRL[] crl1,CertsStore certsstore,String[] crlname)throws Exception{


        int iret = 0;
		String issuer = cert.getIssuerDN().toString();
        String id = util.newUniqueId(issuer,"SHA1");

        boolean trovata = false;
     	boolean good = false;

     	Date[] data = new Date[1];
		data[0] = new java.util.Date();

        Object o = getLock(id);
        synchronized(o)
        {
	        try
	        {

	        	crl1[0] = CRLUtils.getCRLByName(id+".crl",parameters.PAR_CERTSSTORE + "/CRL");
	        }
	        catch(Exception ex){
	        	ex.printStackTrace();
	            utils.writeLog3("Exception while reading global crl with id " + id + " issued by " + issuer);
	            crl1[0] = null;
	        }
	    }

	    if(crl1[0] != null)
        {
        	utils.writeLog3("FOUND GLOBAL CRL in cache - id " + id);
        	iret = crlValidation(crl1[0], id, data[0], certsstore); 
			utils.writeLog3("Validazione della crl " + id + " eseguita");

			good = (iret==0);

			if (good)
			{			
				// A global CRL whose issuing distribution point limits it to CA certificates is
				// dropped, and the search goes on to the partitioned CRLs.
				boolean ret = CertificateParse.getIDPOnlyContainsCACerts(crl1[0]);
				if (!ret)
					trovata = true;
				else {
					utils.writeLog2("global crl is an ARL. The crl is ignored - id " + id);
					crl1[0] = null; //we found an ARL
				}
			}
        }
        else
        {
            utils.writeLog3("global crl NOT FOUND in cache - id " + id);

        }


		if(!trovata)
		{


			Object[] uri = GestoreCRL.GetCRLDP(cert);

			if (uri == null) { iret=1;
				utils.writeLog2("CDP extension not found for " + cert.getSubjectDN());
				return false;}

			for (int i = 0; i < uri.length; i++) {

				String url = (String)uri[i];
				if (!url.toLowerCase().startsWith("http") && !url.toLowerCase().startsWith("ldap"))
					continue;
				if (uri[i] == null) 
					continue;

				id = util.newUniqueId(issuer + uri[i], "SHA1");
				try{

					id = util.newUniqueId(issuer + uri[i], "SHA1");

					o = getLock(id);
			        synchronized(o)
			        {

			        	crl1[0] = CRLUtils.getCRLByName(id+".crl",parameters.PAR_CERTSSTORE + "/CRL");

			        }
				}
				catch(Exception ex){
					utils.writeLog2("Exception while reading partitioned crl with id "+id+ " issued by "+issuer);
					crl1[0] = null;
				}

				if(crl1[0] != null)
				{
					utils.writeLog3("FOUND partitioned CRL in cache - id " + id);

					iret = crlValidation(crl1[0], id, data[0],  certsstore, url);
					utils.writeLog3("Validazione della crl " + uri[i] + " eseguita");

					good = (iret==0);

					if (good)
					{
						trovata = true;
						break;
					}
				}
				else
				{
					utils.writeLog3("partial crl NOT FOUND in cache - id " + id);
				}
			}

            
		}
		// crlname gets the last id computed even when nothing was found; in that case getCRL
		// clears it afterwards.
		crlname[0] = id;


		return trovata;

	}
	


	
	/**
	 * Returns 0 and fills crl1[0] and crlname[0] when a usable CRL is found. Returns
	 * parameters.MISSING_CDP when the certificate has no distribution point extension; otherwise
	 * it returns the status left by the last step tried.
	 */
	public static int getCRL(X509Certificate cert,X509CRL[] crl1,CertsStore certsstore,String[] crlname) throws Exception {

		int iret = 0;
		String issuer = "";
		String id = null;
		crlname[0] = "";

		boolean trovata = false;
		
		Date[] data = new Date[1];
		data[0] = new java.util.Date();
	

		issuer = cert.getIssuerDN().toString();

	

		if (parameters.PAR_CRL_HASHING == 1) {
			trovata = getValidCRLFromHashTable(cert, crl1, crlname);

		}		

		if (trovata)
			return iret;

		if (parameters.PAR_CRL_CACHE.equals("1")) {

			trovata = getValidCRLFromCache(cert, crl1, certsstore, crlname);

			if (trovata) {
				addCrlToHashTable(crl1[0], crlname[0], null, certsstore, false);
				
				return iret;
			}
			
		}
		if (!trovata) {

			
			Object[] uri = GestoreCRL.GetCRLDP(cert);

			

			if (uri == null) { iret=parameters.MISSING_CDP;
			return iret;}

			

			for (int i = 0; i < uri.length; i++) {

				String url = (String)uri[i];
				if (!url.toLowerCase().startsWith("http") && !url.toLowerCase().startsWith("ldap"))
					continue;
				if (uri[i] == null) 
					continue;

				// The id is built from the URI as read from the certificate, before the decoding
				// below, so file names match the ids that the table and cache lookups use.
				id = util.newUniqueId(issuer + uri[i], "SHA1");

				

				boolean errore = false;
				if (parameters.PAR_USECRLPROXY == 1) {

					// Once the id's lock is held, the table and cache are checked again, because
					// another thread may have fetched this CRL while this one waited. The CRL is
					// downloaded only if both still miss.
					Object o = getLock(id);
					synchronized (o) {

						if (parameters.PAR_CRL_HASHING == 1) {
							crl1[0] = getCrlFromHashTable(url, id);
							if (crl1[0] != null) {
								
								utils.writeLog3(
										"crl " + id + " updated in the while in the hashtable");
								trovata = true;
								iret = 0;
								crlname[0] = id;

							} else {

								utils.writeLog3(
										"crl " + id + " not updated in the while in the hashtable");

								if (parameters.PAR_CRL_CACHE.equals("1")) {

									// This overload counts as a hit only when it returns 0 and
									// also fills crl1[0].
									iret = getValidCRLFromCache(crl1, id, data[0],  certsstore, (String)uri[i]);

									if (iret == 0 && crl1[0] != null) {

										utils.writeLog4(
												"crl " + id + " updated in the while in the cache");

										
										trovata = true;
										crlname[0] = id;

									}
									else
									{
										utils.writeLog4(
												"crl " + id + " not updated in the while in the cache");
									}
								}
							}
							
						}
						else 
						{
							if (parameters.PAR_CRL_CACHE.equals("1")) {

								iret = getValidCRLFromCache(crl1, id, data[0],  certsstore, (String)uri[i]);		
								

								if (iret==0 && crl1[0]!=null){

									utils.writeLog3(
											"Found valid and updated crl in cache for " + id);

									
									trovata = true;
									crlname[0] = id;

								}
								else
									utils.writeLog3(
											"no updated crl found in cache for " + id);

							}	
						}
						
						
						// A CRL found by the rechecks above ends the search, as a downloaded one does.
						if (trovata) break;
						if (crl1[0] == null) {

							// After a successful download the CRL is validated and, with hashing
							// on, stored. A CRL that fails validation does not end the loop.
							iret = GestoreCRL.getCRL((String)uri[i], issuer, crl1);
							

							if (crl1[0] != null) {

								
								iret = addCrlToHashTable(crl1[0], id, url, certsstore, true);
								if (iret==0){
									trovata = true;
									crlname[0] = id;

									break;
								}

							}

						}
					}
				} else {
					
					// Without the proxy, the URI is percent-decoded in place and the disk entry is
					// refreshed. A return of 1 or an exception counts as an error, and the file
					// id.crl is then not read for this distribution point.
					uri[i] = URLDecoder.decode((String)uri[i], "UTF-8");

					DiskCacheEntry entry = new DiskCacheEntry((String)uri[i],parameters.PAR_CERTSSTORE+"/CRL",id);
					try {
						iret = entry.refresh();
						
					} catch (Exception e) {
						iret=parameters.CRL_NULL;
						errore = true;
						
					}

					if (iret == 1)
						errore = true;
					if (!errore) {
						crl1[0] = CRLUtils.getCRLByName(id + ".crl", parameters.PAR_CERTSSTORE + "/CRL");

						

						if (crl1[0] != null) {
							
							iret = addCrlToHashTable(crl1[0], id, url, certsstore, true);
							if (iret==0){
								trovata = true;
								crlname[0] = id;

								break;
							}

						}
					}
				}
			}	
		}
		// crlname is cleared when no CRL was accepted, while iret keeps the code of the last
		// attempt.
		if (!trovata)
			crlname[0] = "";

		return iret;
	
	}
	 
	/**
	 * A CRL counts as expired when the current time is past its nextUpdate. A CRL without
	 * nextUpdate makes Date.after throw, and any exception counts as expired, so such a CRL is
	 * removed rather than served from the table.
	 */
	protected static boolean isCRLexpired(X509CRL crl1) {
		Calendar today = Calendar.getInstance();
		try {
				if (today.getTime().after(crl1.getNextUpdate()))
					return true;
				else
					return false;
			} catch (Exception e) {

			return true;
		}
	}

		

	
}
