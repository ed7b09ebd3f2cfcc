package evvalio;

import certstore.CertStorePool;

import crl.CrlAccelerator;

import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.StringTokenizer;

/**
 * Validates a certificate against each (Java class, certstore folder) pair associated with each
 * requested policy, stopping at the first pair whose profile has no format errors.
 */
public class ValidaCertificato {
    private Certificato  certificato = null;
    private X509Certificate cert = null;
    private String policy;
    private Date data = null;
    /**
     * 440 follows the PAR_ENABLECRLCHECK setting, 441 forces CRL checking on, 442 forces it off.
     * The three-argument constructor keeps 440.
     */
    private int crl_check = parameters.UNKNOWN_CRL_CHECK;



    /**
     * Costruttore
     * @param x509 il certificato a verificare
     * @param policy - le policy richieste per la validazione del certificato
     * @param date la data di validazione
     * @throws java.lang.Exception
     */
    public ValidaCertificato(X509Certificate x509, String policy, Date date) throws Exception {
        this.cert = CertificateUtils.makeX509Cert(x509.getEncoded());
        this.policy = policy;
        this.data = date;
    }

     /**
     * Costruttore
     * @param x509 il certificato a verificare
     * @param policy - le policy richieste per la validazione del certificato
     * @param date la data di validazione
     * @param _check_crl indica se effettuare il controllo della revoca tramite crl o meno, indipendentemente
     * dalla configurazione
     * @throws java.lang.Exception
     */
    public ValidaCertificato(X509Certificate x509, String policy, Date date, boolean _check_crl) throws Exception {
        this.cert = CertificateUtils.makeX509Cert(x509.getEncoded());
        this.policy = policy;
        this.data = date;
        if (_check_crl) {
            this.crl_check = parameters.CRL_CHECK_ENABLED;
        }
        else {
            this.crl_check = parameters.CRL_CHECK_DISABLED;
        }
    }

    /**
     * The name is resolved inside package evvalio, so configured names must be simple class
     * names. A public constructor matching argClasses exactly must exist. Any reflection failure
     * propagates.
     */
    static Object createInstance(String className, Class [] argClasses, Object [] args) throws Exception {
      Class c = Class.forName("evvalio."+className);
      Constructor ct = c.getConstructor(argClasses);
      return ct.newInstance(args);
    }

    /**
     * Esegue i controlli sullo stato della revoca, dei valori presenti nel seriale
     * di un certificato e la validita' delle firme.
     * @param risultati oggetto contenente la struttuta dati con il risultato della verifica
     * @return int tipo di errore
     * @throws java.lang.Exception
     */
    public int eseguiControlli(Object risultati) throws Exception {
      // Runs all checks, with no explicit CRL.
      return (eseguiControlli(risultati, true, null));
    }

   /**
     * Esegue i controlli sullo stato della revoca, dei valori presenti nel seriale
     * di un certificato e la validita' delle firme.
     * @param risultati oggetto contenente la struttuta dati con il risultato della verifica
     * @param crl la crl sulla quale effettuare la verifica della revoca.
     * @return int tipo di errore
     * @throws java.lang.Exception
     */
    public int eseguiControlli(Object risultati, X509CRL crl) throws Exception {
        return (eseguiControlli(risultati, true, crl));
    }

    /**
     * Esegue i controlli sullo stato della revoca, dei valori presenti nel seriale
     * di un certificato e la validita' delle firme.
     * @param risultati oggetto contenente la struttuta dati con il risultato della verifica
     * @param crl il riferimento all'input stream contenente la crl da utilizzare per la verifica della revoca.
     * @return int tipo di errore
     * @throws java.lang.Exception
     */
    public int eseguiControlli(Object risultati, InputStream crl) throws Exception {
        // Parse errors from the stream propagate before any check runs.
        X509CRL crlRead = CRLUtils.makeX509CRL(crl);
        int ret = eseguiControlli(risultati, true, crlRead);
        crlRead = null;
        return (ret);
    }

    /**
     * Splits the policy string on '|'. Every token must start with "VER_", or the whole result is
     * null. "VER_A|VER_B" gives {"VER_A","VER_B"}, and "VER_A|X" gives null.
     */
    public String[] getPolicies() throws Exception {
        StringTokenizer st = new StringTokenizer(this.policy, "|"); //Torna un numero di token dipendente dal numero delle policy
        int count = st.countTokens();
        String[] policies = new String[count];
        for (int i=0; i<count; i++) {
          String elem = st.nextToken();
          if (!elem.startsWith("VER_")) {
            //La policy e' errata: il tipo non esiste.
            utils.writeLog2("Identificativo Policy errato");
            policies = null;
            break;
          }
          policies[i] = elem;
        }
        return(policies);
    }


    /**
     * Returns 109 without a certificate and 3 for a malformed or unknown policy or an incomplete
     * association. Otherwise the outcome is written to risultati. risultati is either a Risultati
     * or a Risultati[] whose slot 0 receives a new result object.
     */
    public int eseguiControlli(Object risultati, boolean all_checks, X509CRL crl) throws Exception {
    if (cert == null ) { //Non e' stato impostato il certificato su cui effettuare la verifica
      return(parameters.CERTIFICATE_NULL);
    }


    utils.writeLog4("Sto eseguendo la verifica del certificato");
    Risultati ris = null;
    String certificato_con_err_formato = "";
    String cartella_cs_certificato_con_err_formato = "";
    String policy_certificato_con_err_formato = "";

    int iret = 0;

    if (cert == null) {
        utils.writeLog2("ERRORE: certificate NULL");
        return(1);
    }

    /*********************************************************
     * Controllo validita' della Policy richiesta e determino l'array di policy
     *********************************************************/
    String [] policies = getPolicies();

    if (policies==null) {
      utils.writeLog2("Policy "+this.policy+" non corretta");
      return(parameters.POL_NULL);
    }
    boolean trovata_CA_buona = false;
    boolean abilita_crl = false;
    //Determino se e' attiva il controllo crl
    switch (this.crl_check) {
        case parameters.UNKNOWN_CRL_CHECK: /*Default sensitive*/
          if ((parameters.PAR_ENABLECRLCHECK.equals("1"))) {
            abilita_crl = true;
          }
          else {
            abilita_crl = false;
          }
          break;
        case parameters.CRL_CHECK_ENABLED: /*crl */
          abilita_crl = true;
          break;
        case parameters.CRL_CHECK_DISABLED: /*nocrl */
          abilita_crl = false;
          break;
        default:
          if ((parameters.PAR_ENABLECRLCHECK.equals("1"))) {
            abilita_crl = true;
          }
    }
    // A CRL-only run is meaningless with CRL checking disabled, so it is rejected.
    if (!all_checks) {
      if (!abilita_crl) {
        throw new Exception("Only check on crl is required, but crl check is disabled");
      }
    }


    /*********************************************************
     * Inizio controllo sulle policy
     *********************************************************/
    for (int k=0; k<policies.length; k++) {
    utils.writeLog4("Utilizzo la policy "+policies[k]+" per la verifica del certificato "+this.cert.getSubjectDN());
     //Determino l'array di associazioni Java - CertStore


     Object[] ass = CertStorePool.getAssociazione(policies[k]);
     if (ass == null) {
       utils.writeLog2("Policy "+this.policy+" non e' presente");
       return(parameters.POL_NULL);
     }
     int len = ass.length;
     String hex = CertificateUtils.getCertificateId(cert, parameters.TIPO_AUTHORITY_KEYID);
     utils.writeLog3("Richiesta la validazione del certificato "+cert.getSubjectDN()+" con AKI "+hex);


     /*********************************************************
      * Controllo tutte le coppie java-certstore per la policy
      * sino non reperire la coppia corretta
      ********************************************************/
     for (int i=0; i<len; i++) {
        String classe_java = ((String[]) ass[i])[0];
        String cartella_cs = ((String[]) ass[i])[1];
        if (cartella_cs == null) {
            utils.writeLog2("ERRORE: cartella cs NULL");
            return(parameters.POL_NULL);
        }
        if (classe_java == null) {
            utils.writeLog2("ERRORE: classe java NULL");
            return(parameters.POL_NULL);
        }
        utils.writeLog4("Sto provando a validare il certificato "+hex+
        " come "+classe_java+" e certstore "+cartella_cs);
        // The result object is chosen only on the first pair of the first policy. Later attempts
        // reuse it after reset(), and the readInfo flag passed below is true for them, so readInfo
        // runs once.
        if ((k == 0) && (i==0)) {
         if (risultati instanceof Risultati[]) {
           if (risultati instanceof RisultatiVerificaMarca[]) {
             ((Risultati[])risultati)[0] = new RisultatiVerificaMarca();
           }
           else {
             ((Risultati[])risultati)[0] = new RisultatiVerifica();
           }
           ris = ((Risultati[])risultati)[0];
         }
         else {
            ris =(Risultati) risultati;
         }
        }
        int res = trovaCAAdattaAProfiloCertificato(ris, all_checks, crl, classe_java, cartella_cs, abilita_crl, !(k == 0 && i==0), policies[k]);
        // Later non-conformant pairs overwrite earlier ones, so the last one found is remembered.
        if (res==2) { //problemi di conformizzazione col profilo
          utils.writeLog3("Mi ricordo della classe java "+classe_java);
          certificato_con_err_formato = classe_java;
          cartella_cs_certificato_con_err_formato = cartella_cs;
          utils.writeLog3("Mi ricordo della  cartella "+cartella_cs);
          policy_certificato_con_err_formato = policies[k];
          utils.writeLog3("Profilo del certificato "+cert.getSubjectDN()+" non conforme a quello previsto dall CA emettitrice");
          ris.addNonConfomeAProfilo(cartella_cs);
        }
        if (res==0) {
          trovata_CA_buona = true;
          break;
        }
        // Cleared so the next pair starts from empty results. On a policy's last pair, trust code
        // 92 (check 0) is set if any pair was non-conformant, else 89 (check 1).
        ris.reset();
        if (i==len-1) {
          if (!ris.getNonConfomeAProfilo().equals("")) {
            ris.getVerifyChecks().setSignerTrustCheck(0);
            ris.getVerifyChecks().setSignerTrustCodeCheck(parameters.NO_COMPLIANT_PROFILE_FOUND);
            break;
          }
          else {
            ris.getVerifyChecks().setSignerTrustCheck(1);
            ris.getVerifyChecks().setSignerTrustCodeCheck(parameters.CA_NOT_TRUSTED);
            break;
          }
        }
     }
    // Stops the policy loop as well once a conformant pair is found.
    if (trovata_CA_buona) break;
   }
   if (ris != null) {
    ris.setSignerCert(cert);
   }
   // With no conformant pair, validation is re-run against the last non-conformant pair so the
   // results describe that CA. Trust code 92 is then forced over whatever the re-run set.
   if (!trovata_CA_buona) {
       if (!ris.getNonConfomeAProfilo().equals("")) {
          Checks vc = ris.getVerifyChecks();
          if (certificato_con_err_formato != null) {
           if (!certificato_con_err_formato.equals("")) {
             utils.writeLog3("Valido il certificato "+cert.getSubjectDN()+" rispetto all'ultima CA buona trovata");
             trovaCAAdattaAProfiloCertificato(ris, all_checks, crl, certificato_con_err_formato, cartella_cs_certificato_con_err_formato, abilita_crl, true, policy_certificato_con_err_formato);
             vc.setSignerTrustCodeCheck(parameters.NO_COMPLIANT_PROFILE_FOUND);
             vc.setSignerTrustCheck(0);
          }
         }
       }
       else {
         certificato_con_err_formato = null;
       }
   }
   // Always 0 here; the verdict is carried by the result object.
   return(iret);
 }

 /**
 * Esegue la validazione del certificato rispetto a una classe java e a un certstore.
 * @param ris contenitore del risultato della verifica del certificato
 * @param all_checks indica se effettuare solo il controllo crl o tutti i check
 * @param crl La lista di revoca da utilizzare
 * @param classe_java La classe java da utilizzare per la validazione del certificato
 * @param cartella_cs Il path del certstore
 * @param abilita_crl Controllo se abilitare la validazione della CRL
 * @param eseguito_read_info Indica se la lettura delle informazioni del certificato e' gia' stata eseguita
 * @param policy la policy usata per la verifica del certificato
 * @return 0 se il profilo del certificato e' conforme, 2 se non e' conforme, 1 negli altri casi
 * @throws java.lang.Exception
 */

  public int trovaCAAdattaAProfiloCertificato(Risultati ris, boolean all_checks, X509CRL crl, String classe_java, String cartella_cs, boolean abilita_crl, boolean eseguito_read_info, String policy) throws Exception  {
    // Returns 1 if the class cannot be built or the chain search gives a code other than 0, 92, 88
    // or 87. Otherwise it runs the profile and revocation checks and returns 0 with no format
    // errors, 2 with some. The certificato field is replaced on every call, and esegui uses it.
    int result = 0;
    // Must match the constructors of the Certificato subclasses, which take a boxed Boolean; a
    // primitive boolean would not be found by getConstructor.
    Class[] argClasses = new Class[] {X509Certificate.class, String.class, Boolean.class};
    Object o = null;
    try {
     o = createInstance(classe_java, argClasses, new Object[] {cert, cartella_cs, new Boolean(abilita_crl)});
    }
    catch (Exception e) {
       utils.writeLog3("La classe "+classe_java+" non e' presente");
       return(1);
    }

    certificato = (Certificato) o;
    int iret = 0;

    if (all_checks) {
    if (!eseguito_read_info) {
      Certificato.readInfo(ris, data, cert);
      eseguito_read_info = true;
    }
    boolean verifica_con_cert_path = false;
    if (ris instanceof RisultatiVerifica) {
      if (((RisultatiVerifica) ris).getCertPath() != null) {
        verifica_con_cert_path = true;
      }
      else {
        verifica_con_cert_path = false;
      }
    }
    // Cert path validation is used only for a RisultatiVerifica that carries a path and is not a
    // timestamp result.
    if ((verifica_con_cert_path) && !(ris instanceof RisultatiVerificaMarca)) {
      utils.writeLog3("Richiesta certpath validation");
      iret = certificato.trovaCAValidaNelCertPath(ris, this.data);
    }
    else {
        /*********************************************************
        * Controllo la chain delle firme fino alla firma da verificare
        *********************************************************/
      iret = certificato.trovaCAValida(ris, this.data);
    }

    /*********************************************************
     * Controllo se il certificato e' stato firmato dall'issuerDN
     ********************************************************/
      if (iret == parameters.CERTIFICATE_NOT_TRUSTED) {
          utils.writeLog3("Firma del certificato "+cert.getSubjectDN()+" non verificata dalla CA emettitrice");
      }
    }
    // With all_checks false, iret stays 0, so the profile and revocation branch always runs.
    if (!((iret==0) || (iret==parameters.NO_COMPLIANT_PROFILE_FOUND) || (iret==parameters.CA_CERTIFICATE_EXPIRED) || (iret==parameters.CA_CERTIFICATE_NOT_YET_VALID))) {
      result = 1;
    }
    else {
       //Eseguo i controlli sul profilo e sulla revoca
       boolean is_ok = esegui(ris, abilita_crl, all_checks, crl);
       // The conformance verdict below depends only on the format error count. Check and
       // revocation failures remain recorded in the result object.
       if (!is_ok) {
           iret = 1;
       }
       Checks vc = ris.getVerifyChecks();

       /*****************************************************
        * Il profilo e' conforme se non ci sono errori di formato del certificato
       *****************************************************/
       int errors = vc.erroriFormatoCertificato();
       // Recorded whether or not the profile conforms.
       ris.setTipoCertificato(classe_java);
       if (errors == 0) {
          utils.writeLog3("Profilo certificato corretto rispetto alla CA "+ris.getIssuerDN());
          result = 0;
       }
       else {
          result = 2;
          utils.writeLog2("Profilo certificato non corretto rispetto alla CA "+ris.getIssuerDN());
       }
    }
    return (result);
  }

  /**
   * Check and KUCheck both run, with no short-circuit, so both record their codes. Returns true
   * only if both pass and the revocation step gives 0.
   */
  public boolean esegui(Risultati risultati, boolean abilita_crl, boolean all_checks, X509CRL crlInput) throws Exception {
    boolean ok = true;
    boolean ret = true;
    if (all_checks) {
      ok = certificato.Check(risultati);
      ret = certificato.KUCheck(risultati);
    }
    int iret = 0;
    if (abilita_crl) {
      risultati.setCrlCheckRequired(true);
      if (risultati instanceof RisultatiVerificaMarca) {
        // For timestamp results the reference date becomes the signing time. This replaces the
        // field for every later call on this instance.
        this.data = risultati.getSigningTime();
      }

      // An explicit CRL must first validate against the certstore and match the certificate's
      // issuer. Without one, readStatus receives null.
      if (crlInput != null) {
       iret = CrlAccelerator.crlValidation(crlInput, crlInput.getIssuerDN().toString(), this.data, certificato.getCertstore());
       if (iret == 0){
        iret =  CrlAccelerator.crlValidationIssuerDN(crlInput, crlInput.getIssuerDN().toString(), cert);
       }
      }
      if (iret == 0) {
        // The last argument is true only when the validity check recorded code 0.
        if (risultati.getVerifyChecks().getCertificateValidityCodeCheck() == 0 ) {
          iret = certificato.readStatus(risultati, this.data, crlInput, true);
        }
        else {
          iret = certificato.readStatus(risultati, this.data, crlInput, false);
        }
      }
    }
    else {
      risultati.setCrlCheckRequired(false);
    }
    boolean res = ok && ret && (iret == 0);
    return res;
  }

  /**
   * Manual entry point: loads configuration and the certstore pool, then builds a validator for
   * policy VER_DOGANE with no validation date.
   */
  public static void main(String args[]) throws Exception {
   initEnv.loadEnv("conf/Evvalio.properties");
   X509Certificate cert = CertificateUtils.makeX509Cert("certificati/dogane2.cer");


   /*Inizializzo il pool di CertStore */
   String passwordCertstore = parameters.PAR_CERTSTOREKEY_PWD;
   String certstoredir =  "conf/Policy.properties";
   CertStorePool.load(passwordCertstore, certstoredir, false);



   ValidaCertificato validacert = new ValidaCertificato(cert, "VER_DOGANE", null);




  int res = 0;
  if (res==1) {
   utils.writeLog2("Non e' stato possibile eseguire i check: il certificato non e' un tipo riconosciuto");
  }
  }


}
