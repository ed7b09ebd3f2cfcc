/*
 * Adds one certificate file, or each file in a directory, to a named CA certificate store and
 * saves the store. main needs five arguments; it loads the environment, then the store pool from
 * the policy file, then calls aggiorna. aggiorna reuses the pool's store of that name or builds a
 * new one, loads its CAs with the password, adds the input and saves with the same password.
 */
package batch;

import certstore.CertStorePool;
import certstore.CertsStore;
import certstore.IndexTable;

import evvalio.initEnv;
import evvalio.parameters;
import evvalio.utils;

import java.io.File;
import java.util.Vector;

public class AggiornaCertStore {

	public static void aggiorna(String dir_certstore,String dir_certs_to_add,String password_cs) throws Exception {

		new initEnv();
		
		CertsStore cs = null;
		
		
		/* PREPARO I PARAMETRI */
		File f = new File(parameters.PAR_CERTSSTORE+"/CA/"+dir_certstore);
		
		// controllo se la cartella del certstore esiste
		if (!f.exists()) {
			// Missing folders, parents included, are created under PAR_CERTSSTORE/CA.
			f.mkdirs();
			utils.writeLog3("creata la cartella del CertStore " + parameters.PAR_CERTSSTORE+"/CA/"+dir_certstore);
		}
		
		// The pool holds stores only after CertStorePool.load has run; an unknown name gives null
		// and falls through to a new store.
		cs = CertStorePool.getCertStore(dir_certstore);

		if (cs==null) {
			cs = new CertsStore(dir_certstore);  
			utils.writeLog4("Created new CertStore " + cs.getCartella());
		}
			
		IndexTable index 	= cs.getIndex();
		int count 	= 0;
		
		// A null index is only logged here; the index is read again after the additions.
		if (index == null) {
			utils.writeLog4("NO CERTIFICATES IN " + cs.getCartella());
		}

		CertsStore.init();
		Vector errori = new Vector();
		cs.loadCA(password_cs);
		
		File fdtemp = new File(dir_certs_to_add);
		// A directory adds its files through addAll, which collects per-file errors in errori; any
		// other path is added as a single certificate file.
		if (fdtemp.isDirectory()) { 
			utils.writeLog4("\nadding certificates in " + dir_certs_to_add + " to " + dir_certstore + "....");
			cs.addAll(dir_certs_to_add,parameters.TIPO_CA,errori);
		} else {

			utils.writeLog4("\nadding certificate " + dir_certs_to_add + "....");
			cs.addFile(dir_certs_to_add,parameters.TIPO_CA);
		}
		
		cs.Save(parameters.TIPO_CA,password_cs);

		index 	= cs.getIndex();
		count 	= index.getSize();
		cs.Save(parameters.TIPO_CA,password_cs);
		utils.writeLog4("Certstore is updated");
		count 			= index.getSize();
		utils.writeLog3(count + " ELEMENTS PRESENT IN "+ cs.getCartella());

	}

	
	public static void main (String args[]) throws Exception {

		if (args.length < 5) {
		   
			System.out.println("wrong number of parameters. Correct syntax: ");
		
			System.out.println("DIR_CERTSTORE DIR_CERTS_TO_ADD PASSWORD_CERTSTORE PATH_EVVALIO.PROPERTIES PATH_POLICY.PROPERTIES");
		
			System.out.println("example:  CNIPA cnipa_tmp 1234 conf/Evvalio.properties conf/Policy.properties ");
		
			return;
		}
		
		initEnv.loadEnv(args[3]);
		// The same password, args[2], opens both the pool's stores and the store being updated.
		CertStorePool.load(args[2],args[4],false);
		aggiorna(args[0],args[1],args[2]);
		
	}
	
	
}
