package tsl.batch;

import certstore.CertStorePool;
import certstore.CertsStore;
import certstore.IndexTable;

import evvalio.initEnv;
import evvalio.parameters;

import etsi.tsl.GestTSL;
import etsi.tsl.Parameters;
import etsi.tsl.TSLroot;

import exceptions.SchemaValidationException;

import java.io.File;
import java.security.Provider;
import java.util.Iterator;
import java.util.Vector;

/**
 * Batch run: reads the Italian TSL in args[0], stops unless its signature verifies, extracts the
 * certificates into args[2] and loads them into the CertStore folder args[1]. Environment file is
 * args[3]; args[4] and args[5] go to CertStorePool.load.
 */
public class AggiornaCNSdaTSL extends TSLroot {

	public static void main(String[] args) throws Exception {

		AggiornaCNSdaTSL aggiornaCNSdaTSL = new AggiornaCNSdaTSL();

		GestTSL  tsl = null;

		// Recupera il provider
		Provider provider = aggiornaCNSdaTSL.getProvider();
		
		try {
			// There is no argument count check, so fewer than six arguments ends in
			// ArrayIndexOutOfBoundsException.
			tsl=GestTSL.getInstance(args[0],provider);
		} catch (SchemaValidationException e) {
			System.out.println("ERRORE DI VALIDAZIONE DEL DOCUMENTO "+args[0]);
			return;
		}catch (Exception e) {
			System.out.println("SI E' VERIFICATA LA SEGUENTE ECCEZIONE "+e.getMessage());
			return;
			
		}
		
		int ret=tsl.verifyITSignature();

		String err="00 Verifica e lettura url tsl italiana OK";
		switch (ret) {
			case Parameters.ERR_MULTIPLE_SIGNATURES_NOT_ALLOWED: err="01 Firme multiple non ammesse"; break;
			case Parameters.ERR_SIGNATURE_CERTIFICATE_NOT_ALLOWED: err="02 Certificato di firma non ammesso"; break;
			case Parameters.ERR_VERIFY_SIGNATURE: case Parameters.ERR_NO_SIGNATURE_IN_TSL: case Parameters.FORMAT_ERROR: case Parameters.ERR_CERT_NOT_FOUND_IN_SIGNATURE: err="03 Verifica firma fallita"; break;
			case Parameters.INTERNAL_ERROR: err="04 Errore interno"; break;
			default: break;
		}
		
		System.out.println(err);
	
		// Verifica della firma della TSL non riuscita
		if (ret!=0)
			return;
		
		
		// Controlla se la cartella indicata in args[1] esiste
		// altrimenti deve essere creata
		// The directory is created from args[1] as given, while the CertStore lookup below uses it
		// upper-cased.
		File fd=new File(args[1]);
		
		if (!fd.exists())
			fd.mkdir();
			
		// Estrae dalla TSL i certificati dei TSP
		System.out.println("Estrazione dei certificati dalla TSL in corso....");
		tsl.printInfoandSaveCertificates(args[2],true); // Copia in args[2]

		
		// Inizializza i parametri dell'ambiente
		initEnv initEnv=new initEnv();
		initEnv.loadEnv(args[3]);
		
		CertsStore cs=null;
		// The arguments are passed in reverse order: args[5] first, then args[4].
		CertStorePool.load(args[5],args[4],false);
		System.out.println("Aggiornamento di "+parameters.PAR_CERTSSTORE+"/CA/"+args[1]+" in corso a partire dai certificati in "+args[2]+"............................");
	
		// Returns null when the upper-cased name is not a configured folder; that case is reported
		// and ends the run.
		cs=CertStorePool.getCertStore(args[1].toUpperCase());
		
		// Se la cartella corrispondente nel CertStore non e' di quelle
		// previste restituisce una segnalazione di errore
		if (cs==null) {
			System.out.println("Cartella del Certstore "+args[1].toUpperCase()+" non prevista nel file Policy.properties");
			return;
		}
			
		IndexTable index=cs.getIndex();
		int count=0;

		// Inizializza le variabili statiche del CertsStore
		cs.init();
		
		
		// The index is tested after cs.init(). A null index ends the run before any certificate is
		// added.
		if (index==null) {
			System.out.println("index null");
			return;
		} else {
			count=index.getSize();
		}
		
		
		System.out.println("Numero di elementi in "+cs.getCartella()+" prima dell'aggiornamento: "+count);
		

		// Aggiorna il CertStore con i certificati estratti dalla TSL
		Vector errori = new Vector();
		ret=cs.addAll(args[2], parameters.TIPO_CA,errori);
		index=cs.getIndex();
		// count is the whole index size after addAll. The success line therefore shows the total
		// entries, not only the new ones.
		count=index.getSize();
		
		
		if (ret!=0){
		 System.out.println("Sono stati riscontrati i seguenti errori: ");
		 Iterator iter=errori.iterator();
		 while (iter.hasNext())
			 System.out.println((String)iter.next());
		}else
			System.out.println("Aggiunti "+count+" certificati con successo");
		
		index=cs.getIndex();
		count=index.getSize();
		
		// Salva il CertStore
		cs.Save(parameters.TIPO_CA, args[5]);
		
		// Re-reads the index reference taken before Save, not a fresh getIndex().
		count=index.getSize();
		
		System.out.println("Numero di elementi in "+cs.getCartella()+" dopo l'aggiornamento: "+count);
		
	}


}
