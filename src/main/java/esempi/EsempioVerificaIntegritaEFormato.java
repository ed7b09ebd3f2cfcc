package esempi;

import evvalio.Certificato;
import evvalio.PilaRisultatiVerifica;
import evvalio.RisultatiVerifica;
import evvalio.ValidaCertificato;
import evvalio.initEnv;
import evvalio.parameters;
import evvalio.util;
import evvalio.utils;
import evvalio.verifier;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.security.cert.CertPath;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Iterator;
import java.util.Vector;

import org.bouncycastle.cms.SignerInformation;

import utility.Errors;
import utility.PilaErroriVerifica;
import utility.VerifyUtils;

/**
 * Contiene metodi di utilita' per la verifica della firma digitale
 *
 */

public class EsempioVerificaIntegritaEFormato {

         /**
          * args[0] is the main configuration, args[1] the verification configuration, args[2] the
          * certificate type and args[3] the file to verify.
          */
         public static void main(String[] args) throws Exception {

                 new initEnv();

                 initEnv.loadEnv(args[0]);
                 
                 String filedaverificare = "";
                 if (filedaverificare.equals(""))
                         filedaverificare = args[3];
                 
                 String tipo_cert = "";
                 if (tipo_cert.equals(""))
                         tipo_cert = args[2];
                 
                 
                 PilaRisultatiVerifica risultati = new PilaRisultatiVerifica();
                 
                 File fd = new File (filedaverificare);
                 // A missing file only prints a message; the steps below still run, on an empty
                 // stack.
                 if (!fd.exists())
                     System.out.println("Il file " + filedaverificare + " non esiste");
                 else {
                	 System.out.println("Sto eseguendo la verifica.......");
            		 FileInputStream in = new FileInputStream (filedaverificare);
            		 ByteArrayOutputStream out = new ByteArrayOutputStream();
            		 // The whole verified content is kept in memory in out. 501 is the same value
            		 // that verificaFormato treats as "check against the current date".
            		 verifier.desecure(in, out, risultati, null, null, null, parameters.SYSTEM_DATE, false, false, false, true, 3, false);
                 }
                 
                 // verificaFormato calls topRisultati once per element. It works on a copy so that
                 // the original stack is still available for the report at the end.
                 PilaRisultatiVerifica risultati_copia = risultati.copia();
                 boolean verificalocalecertificato = true;
                 
                 // The verification environment is needed only by the ValidaCertificato checks,
                 // which run only when the local certificate check is on. It must be loaded before
                 // verificaFormato.
                 if (verificalocalecertificato)
                         initEnv.loadVerifyEnv("1234", args[1]);
                 // data is null and data_rif is 501, so every certificate is checked against the
                 // current system time.
                 verificaFormato( risultati_copia, null, parameters.SYSTEM_DATE, verificalocalecertificato, parameters.PAR_POLICY_FIRMA, parameters.PAR_POLICY_MARCA, tipo_cert);
                 // The report reads the original stack, not the copy passed to verificaFormato.
                 leggiRisultatiIntegrita_2(risultati);
         }
         
         /**
     * Esegue la verifica di formato del certificato in base al contenuto della pila (vedi ritorna_pila)
     * @param pilaRisultati   pila dei risultati
     * @param data data rispetto cui si esegue la validazione del certificato
     * @param data_rif indica se verificare la validita' temporale rispetto alla data di firma rilevata
     *                 dalla PKCS7 o rispetto alla data dei sistema
     * @param verificalocalecertificato flag = true se eseguire la verifica di coerenza tra
     *                                      policy di download del manager CNS e policy rilevata dal certificato
     *                                      flag = false se eseguire la sola verifica di formato del certificato
     * @param policy policy di download del manager CNS
     * @throws java.lang.Exception
     */
    public static void verificaFormato (PilaRisultatiVerifica pilaRisultati, Date data,
                    int data_rif, boolean verificalocalecertificato, String policy, String policymarca, String tipo_cert ) throws Exception {

            // The count is taken before the loop, so there is exactly one topRisultati call per
            // element. Each call yields the array of signers for one nesting level.
            int len = pilaRisultati.numeroElementi();
            RisultatiVerifica [] ri = null;
            for (int i=0; i<len; i++) {
                    ri = pilaRisultati.topRisultati();
                    verificaFormato (ri, data, data_rif, verificalocalecertificato, policy,policymarca, tipo_cert);
            }
    }
    
    /**
     * Esegue la verifica del formato del certificato
     * @param risultati array dei risultati
     * @param data data rispetto cui si esegue la validazione del certificato
     * @param data_rif indica se verificare la validita' temporale rispetto alla data di firma rilevata
     *                 dalla PKCS7 o rispetto alla data dei sistema
     * @param verificalocalecertificato flag = true se eseguire la verifica di coerenza tra
     *                                      policy di download del manager CNS e policy rilevata dal certificato
     *                                      flag = false se eseguire la sola verifica di formato del certificato
     * @param policy policy di download del manager CNS
     * @throws java.lang.Exception
     */
    public static void verificaFormato (RisultatiVerifica [] risultati, Date data,
                    int data_rif, boolean verificalocalecertificato, String policy,String policymarca, String tipo_cert )
                    throws Exception {

            SignerInformation signer = null;
            X509Certificate cert = null;
            Date verifica_rispetto_a = null;

            // An explicit date overrides data_rif for every signer, countersigners included. When
            // data is null the date is chosen per signer: 501 gives the current time; any other
            // value gives that signer's signing time.
            if (data != null)
                    verifica_rispetto_a = data;
            for (int i=0; i<risultati.length; i++) {
                    signer = risultati[i].getSignerInformation();
                    cert = risultati[i].getSignerCert();
                    if (data == null) {
                            if (data_rif == parameters.SYSTEM_DATE)
                                    verifica_rispetto_a = new Date ();
                            else
                                    verifica_rispetto_a = risultati[i].getSigningTime();
                    }
                    if (verificalocalecertificato) {
                            ValidaCertificato validacertificato = null;
                            CertPath intermediateCerts = risultati[i].getCertPath();
                            // A null policy falls back to PAR_POLICY_FIRMA.
                            if (policy == null) {
                                if (intermediateCerts == null)
                                    validacertificato = new ValidaCertificato (cert, parameters.PAR_POLICY_FIRMA, null, true);
                                else
                                    validacertificato = new ValidaCertificato (cert, parameters.PAR_POLICY_FIRMA, null, true);
                            }
                            else {
                            	validacertificato = new ValidaCertificato (cert, policy, null, true);
                            }
                            
                            //ESEGUE CONTROLLI
                            int res = validacertificato.eseguiControlli(risultati[i]);

                            // 3: policy non riconosciuta
                            if (res == parameters.POL_NULL) {
                                    utils.writeLog2 ("policy non riconosciuta");
                                    return;
                            }

                            // A timestamp's certificate is validated against policymarca, or
                            // PAR_POLICY_MARCA when that is null.
                            boolean ris = risultati[i].getThereIsMarca ();
                            if (ris){
                                    X509Certificate cert_marca = risultati[i].getRisultatiVerificaMarca().getSignerCert();
                                    if (policymarca == null)
                                    	validacertificato = new ValidaCertificato (cert_marca, parameters.PAR_POLICY_MARCA, null, true);
                                    else
                                    	validacertificato = new ValidaCertificato (cert_marca, policymarca, null, true);
                            }
                            // Timestamp results follow the same rule: result 3 aborts the whole
                            // method.
                            if (risultati[i].getRisultatiVerificaMarca() != null) {
                                    //ESEGUE CONTROLLI
                                    res = validacertificato.eseguiControlli(risultati[i].getRisultatiVerificaMarca());
                                    if (res == parameters.POL_NULL) {
                                            utils.writeLog2 ("policy non riconosciuta");
                                            return;
                                    }
                            }

                            // Countersigners are checked recursively with the same date, policies
                            // and type. This happens only on the local-check path.
                            RisultatiVerifica [] ris_ver = risultati[i].getListCounterSigners();
                            if (ris_ver != null)
                                    verificaFormato(ris_ver, data, data_rif, verificalocalecertificato, policy, policymarca, tipo_cert);
                    }
                    else {
                            //Se viene eseguita la verifica senza eseguire il controllo di
                            //coerenza tra la policy di download del manager della C.N.S. e
                            //la policy rilevata dal certificato allora non viene eseguita la
                            //fase di verifica dei certificati, ma si imposta solo il tipo di
                            //certificato
                            risultati[i].setTipoCertificato (tipo_cert);
                    }

                    // The format check runs for every signer on both paths, against the date
                    // chosen above. The signer's own CRL-check flag decides which Certificato is
                    // used.
                    Certificato certificato = VerifyUtils.getCertificato(risultati[i],risultati[i].getCrlCheckRequired());
                    certificato.verificaFormato(risultati[i], verifica_rispetto_a);
            }
    }
    
            /**
     * stampa la lista degli errori e warnings riscontrati durante la verifica di integrita'
     * e di formato del certificato per ogni firma annidata
     * @param risultati tabella dei risultati della verifica
     * @param tipo_errore tipo del messaggio, come stringa oppure codificato
     * @param certificatecheck controlla se stampare o no errori relativi alle policy
     */
    public static int printNestedErrors (PilaRisultatiVerifica risultati, int tipo_errore, boolean certificatecheck, boolean formatcheck) throws Exception {

            // Collects the results of every nesting level into an error stack and prints them. The
            // return value is the total number of certificate errors, format errors and warnings
            // across all levels.
            PilaErroriVerifica errori = new PilaErroriVerifica();

            VerifyUtils.getNestedVerifyResults (risultati, errori, certificatecheck);
            return printNestedErrors (errori, tipo_errore, certificatecheck);
    }
    /**
     * stampa la lista degli errori e warnings riscontrati durante la verifica di integrita'
     * e di formato del certificato per ogni firma annidata
     * @param risultati istanza di RisultatiVerifica relativa al messaggio
     * @param tipo_errore tipo del messaggio, come stringa oppure codificato
     * @param certificatecheck controlla se stampare o no errori relativi alle policy
     */
    public static int printNestedErrors (RisultatiVerifica risultati, int tipo_errore, boolean certificatecheck, boolean formatcheck) throws Exception {

            PilaErroriVerifica errori = new PilaErroriVerifica();

            // Same as the stack version, but for a single result and its nested signatures.
            Errors errs = VerifyUtils.getNestedVerifyResults (risultati, certificatecheck);
            return printNestedErrors (errs, tipo_errore, certificatecheck);
    }

    /**
     * stampa la lista degli errori e warnings riscontrati durante la verifica di integrita'
     * e di formato del certificato per ogni firma annidata
     * @param pila tabella degli errori
     * @param tipo_errore tipo del messaggio, come stringa oppure codificato
     * @param certificatecheck controlla se stampare o no errori relativi alle policy
     */
    public static int printNestedErrors (PilaErroriVerifica pila, int tipo_errore, boolean certificatecheck)
                    throws Exception  {

            // Each stack element is one nesting level. The header number is 1-based, so the first
            // level prints "ANALISI ERRORI FIRMA ANNIDATA 1".
            int num_firme_annidate = pila.numeroElementi ();
            Errors [] errors = null;
            int count = 0;

            for (int i=0; i<num_firme_annidate; i++) {
                    errors = pila.topErrori ();
                    // The header is printed at most once per level, and only if some signer at
                    // that level has errors or warnings.
                    if (errors != null && errors.length > 0) {
                            // stampa titolo se messaggio contiene firme con errori o warnings
                            for (int j=0; j<errors.length; j++)
                                    if (errors[j].getNumErrori()>0 || errors[j].getNumWarnings()>0) {
                                            System.out.println ("\nANALISI ERRORI FIRMA ANNIDATA "+(i+1) );
                                            break;
                                    }
                    }

                    // Levels without errors are still passed on; they add 0 to the count.
                    count+=printNestedErrors (errors, tipo_errore, certificatecheck);
            }
            return count;
    }

    /**
     * stampa la lista degli errori e warnings riscontrati durante la verifica di integrita'
     * e di formato del certificato relativi ad una stessa firma
     * @param errori tabella dei risultati della verifica
     * @param tipo tipo del messaggio, come stringa oppure codificato
     * @param certificatecheck controlla se stampare o no errori relativi alle policy
     */
    public static int printNestedErrors (Errors [] errori, int tipo, boolean certificatecheck) throws Exception {

            int count = 0;

            // Sums the counts of every signer in the array, including their timestamps and
            // countersigners.
            for (int j=0; j<errori.length; j++)
                    count+=printNestedErrors(errori[j], tipo, certificatecheck);

            return count;
    }
    /**
     * stampa la lista degli errori e warnings riscontrati durante la verifica di integrita'
     * e di formato del certificato per una firma
     * @param errore errori riscontrati per la firma
     * @param tipo tipo del messaggio, come stringa oppure codificato
     * @param certificatecheck controlla se stampare o no errori relativi alle policy
     */
    public static int printNestedErrors (Errors errore, int tipo, boolean certificatecheck) throws Exception {

            String[] lista_errori_s = null;
            Integer[] lista_errori_i = null;
            int count = 0;
            String cf;

            // A null entry contributes 0 and prints nothing.
            if (errore == null)
                    return count;

            Errors [] errors = null;

            lista_errori_i = errore.getCodiciErroriCertificato();
            lista_errori_s = errore.getErroriCertificato();
            // A section is printed only when both the code list and the text list exist. Texts are
            // read with the codes' index, so the text list must be at least as long as the code
            // list.
            if (lista_errori_i != null && lista_errori_s != null) {
                    // The count follows the number of codes, not the number of texts.
                    count += lista_errori_i.length;
                    System.out.println ("\nERRORI CERTIFICATO PRESENTI: " + lista_errori_i.length);
                    cf = errore.getFirmatario();
                    System.out.println (cf + ": ");
                    for (int j=0; j<lista_errori_i.length; j++) {
                            // 450: messaggi codificati
                            if (tipo == parameters.ERROR_AS_INTEGER)
                                    System.out.print ("Errore " +lista_errori_i[j].intValue()+ ": " +
                                    util.getMessage(lista_errori_i[j].intValue()));
                            else
                                    System.out.print ("                 " + lista_errori_s[j]);
                            // Items are separated by ", " plus a newline, and the last one ends
                            // with a plain newline. With 3 items this prints 3 lines, the first
                            // two ending in ", ".
                            if (j < lista_errori_i.length-1)
                                    System.out.println (", ");
                            else
                                    System.out.println ("");
                    }
            }

            lista_errori_i = errore.getCodiciErroriFormato();
            lista_errori_s = errore.getErroriFormato();
            if (lista_errori_i != null && lista_errori_s != null) {
                    count += lista_errori_i.length;
                    System.out.println ("\nANALISI ERRORI FORMATO: " + lista_errori_i.length);
                    cf = errore.getFirmatario();
                    System.out.println (cf + ": ");
                    for (int j=0; j<lista_errori_i.length; j++) {
                            if (tipo == parameters.ERROR_AS_INTEGER)
                                    System.out.print ("                 " +util.getMessage(lista_errori_i[j].intValue()));
                            else
                                    System.out.print ("                 " + lista_errori_s[j]);
                            if (j < lista_errori_i.length-1)
                                    System.out.println (", ");
                            else
                                    System.out.println ("");
                    }
            }

            lista_errori_i = errore.getCodiciWarnings();
            lista_errori_s = errore.getWarnings();
            if (lista_errori_i != null && lista_errori_s != null) {
                    count += lista_errori_i.length;
                    System.out.println ("\nANALISI WARNING: " + lista_errori_i.length);
                    cf = errore.getFirmatario();
                    System.out.println (cf + ": ");
                    for (int j=0; j<lista_errori_i.length; j++) {
                            if (tipo == parameters.ERROR_AS_INTEGER)
                                    System.out.print ("                 " +
                                    util.getMessage(lista_errori_i[j].intValue()));
                            else
                                    System.out.print ("                 " + lista_errori_s[j]);
                            if (j < lista_errori_i.length-1)
                                    System.out.println (", ");
                            else
                                    System.out.println ("");
                    }
            }
            // marca
            Errors errori_marca = errore.getErroriMarca();
            // Timestamp errors and countersigners are counted recursively, so the return value
            // covers the whole tree under this signer.
            if (errori_marca != null)
                    count += printNestedErrors (errori_marca, tipo, certificatecheck);
            // controfirma
            errors = errore.getListCounterSigners ();
            if (errors != null)
                    count += printNestedErrors (errors, tipo, certificatecheck);

            return count;
    }
    
    /**
     * leggere gli errori accumulati al momento della verifica della firma del
     * titolare
     * @param risultati pila dei risultati
	 */
	public static void leggiRisultatiIntegritaFormato ( PilaRisultatiVerifica risultati ) throws Exception {

		//legge gli errori ed eventuali warning relativi alla verifica
		//di integrita' e di formato del certificato del titolare CNS.
		//Vengono letti anche errori e warning relativi a firme annidate
		//inserite nel file da verificare
		Vector errori = new Vector ();
		// getVerifyResults fills the vector with one Errors entry per signer, nested signatures
		// included.
		VerifyUtils.getVerifyResults (risultati, errori);

		Iterator it = errori.iterator();
		while (it.hasNext()) {
			Errors err = (Errors)it.next();

			leggiRisultatiIntegritaFormato (err);
		}
	}
	
    /**
     * leggere gli errori accumulati al momento della verifica della firma del
     * titolare
     * @param risultati risultati della verifica
     * 
	 */
	public static void leggiRisultatiIntegritaFormato ( RisultatiVerifica risultati ) throws Exception {

		//legge gli errori ed eventuali warning relativi alla verifica
		//di integrita' e di formato del certificato del titolare CNS.
		//Vengono letti anche errori e warning relativi a firme annidate
		//inserite nel file da verificare
		Vector errori = new Vector ();
		// Same as the stack version, for a single result.
		VerifyUtils.getVerifyResults (risultati, errori);

		Iterator it = errori.iterator();
		while (it.hasNext()) {
			Errors err = (Errors)it.next();

			leggiRisultatiIntegritaFormato (err);
		}
	}
    /**
     * leggere gli errori accumulati al momento della verifica della firma del
     * titolare
     * @param err errori relativi alla verifica della firma
     */    
	//Questa funzione legge gli errori relativi alla verifica di integrita' e
	//di formato del certificato e stampa sulla console i risultati
	public static void leggiRisultatiIntegritaFormato (Errors err) throws Exception {

		Integer [] lista_errori;
		String cf;

		// err must not be null. All three sections print coded messages through util.getMessage,
		// never stored texts, and nothing is counted.
		lista_errori = err.getCodiciErroriCertificato();
		if (lista_errori != null) {
				System.out.println ("\nERRORI CERTIFICATO PRESENTI: " + lista_errori.length);
				cf = err.getFirmatario();
				System.out.println (cf + ": ");
				for (int j=0; j<lista_errori.length; j++) {
					System.out.print ("                 " +
					util.getMessage(lista_errori[j].intValue()));
					if (j < lista_errori.length-1)
							System.out.println (", ");
					else
							System.out.println ("");
				}
		}

		//legge eventuali errori di formato contenuti nella lista
		lista_errori = err.getCodiciErroriFormato ();
		// A null list skips its section. An empty list still prints the header with 0.
		if (lista_errori != null) {
				System.out.println ("\nERRORI FORMATO PRESENTI: " + lista_errori.length);
				cf = err.getFirmatario();
				System.out.println (cf + ": ");
				for (int j=0; j<lista_errori.length; j++) {
					System.out.print ("                 " +
					util.getMessage(lista_errori[j].intValue()));
					if (j < lista_errori.length-1)
							System.out.println (", ");
					else
							System.out.println ("");
				}
		}

		//legge eventuali warning contenuti nella lista
		lista_errori = err.getCodiciWarnings ();
		if (lista_errori != null) {
				System.out.println ("\nWARNING PRESENTI: " + lista_errori.length);
				cf = err.getFirmatario();
				System.out.println (cf + ": ");
				for (int j=0; j<lista_errori.length; j++) {
					System.out.print ("                 " +
					util.getMessage(lista_errori[j].intValue()));
					if (j < lista_errori.length-1)
							System.out.println (", ");
					else
							System.out.println ("");
				}
		}

	}
		
        /**
         * leggere gli errori accumulati al momento della verifica della firma del
         * titolare
         * @param risultati pila dei risultati
         */
        public static void leggiRisultatiIntegrita_2 ( PilaRisultatiVerifica risultati ) throws Exception {

            //legge gli errori ed eventuali warning relativi alla verifica
            //di integrita' e di formato del certificato del titolare CNS.
            //Vengono letti anche errori e warning relativi a firme annidate
            //inserite nel file da verificare
                Vector errori = new Vector ();
                // Same walk as leggiRisultatiIntegritaFormato(PilaRisultatiVerifica), but each
                // entry is printed by leggiRisultatiIntegrita_2.
                VerifyUtils.getVerifyResults (risultati, errori);

                Iterator it = errori.iterator();
                while (it.hasNext()) {
                        Errors err = (Errors)it.next();

                        leggiRisultatiIntegrita_2 (err);
                }
        }

        /**
         * leggere gli errori accumulati al momento della verifica della firma del
         * titolare
         * @param err errori relativi alla verifica della firma
         */
        //Questa funzione legge gli errori relativi alla verifica di integrita' e
        //di formato del certificato e stampa sulla console i risultati
        public static void leggiRisultatiIntegrita_2 (Errors err) throws Exception {

                // Prints the same layout as leggiRisultatiIntegritaFormato(Errors): certificate
                // errors, format errors, then warnings. err must not be null.
                Integer [] lista_errori;
                String cf;

                lista_errori = err.getCodiciErroriCertificato();
                if (lista_errori != null) {
                        System.out.println ("\nERRORI CERTIFICATO PRESENTI: " + lista_errori.length);
                        cf = err.getFirmatario();
                        System.out.println (cf + ": ");
                        for (int j=0; j<lista_errori.length; j++) {
                                System.out.print ("                 " +
                                util.getMessage(lista_errori[j].intValue()));
                                if (j < lista_errori.length-1)
                                        System.out.println (", ");
                                else
                                        System.out.println ("");
                        }
                }

                //legge eventuali errori di formato contenuti nella lista
                lista_errori = err.getCodiciErroriFormato ();
                if (lista_errori != null) {
                        System.out.println ("\nERRORI FORMATO PRESENTI: " + lista_errori.length);
                        cf = err.getFirmatario();
                        System.out.println (cf + ": ");
                        for (int j=0; j<lista_errori.length; j++) {
                                System.out.print ("                 " +
                                util.getMessage(lista_errori[j].intValue()));
                                if (j < lista_errori.length-1)
                                        System.out.println (", ");
                                else
                                        System.out.println ("");
                        }
                }

                //legge eventuali warning contenuti nella lista
                lista_errori = err.getCodiciWarnings ();
                if (lista_errori != null) {
                        System.out.println ("\nWARNING PRESENTI: " + lista_errori.length);
                        cf = err.getFirmatario();
                        System.out.println (cf + ": ");
                        for (int j=0; j<lista_errori.length; j++) {
                                System.out.print ("                 " +
                                util.getMessage(lista_errori[j].intValue()));
                                if (j < lista_errori.length-1)
                                        System.out.println (", ");
                                else
                                        System.out.println ("");
                        }
                }

        }

}
