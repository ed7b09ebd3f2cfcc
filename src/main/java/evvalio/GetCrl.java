/*
 * Downloads CRLs over LDAP in two groups: the CNIPA base and up to three internal search bases.
 * Each base goes through LDAP.LDAPGetCRL with the same match-all filter and binary CRL attribute.
 * The getAllCRL variants run both groups, CNIPA first. main loads the properties and the CRL
 * index, runs the group named on the command line, and saves the index at the end.
 */
package evvalio;

import certstore.CertsStore;

import java.util.Date;

/*******************************************************************************
Servizio di scarico delle CRL
*/
public class GetCrl {

  /**
   * The argument is the path of the properties file. If loading fails, nothing is downloaded.
   */
  public static void getAllCRL(String properties) {
        try {
          new initEnv();
          initEnv.loadEnv(properties);
        }
        catch(Exception e) {
          utils.writeLog2("========ERRORE DI CARICAMENTO DEL FILE DELLE PROPERTIES========");
          e.printStackTrace();
          return;
        }
        getCRLs(parameters.CRL_CNIPA);    //prima esegue lo scarico delle Crl Cnipa
        getCRLs(parameters.CRL_INTERNE);  //poi le Crl interne
    }

   /**
    * Relies on the environment having been loaded earlier.
    */
   public static void getAllCRL() {
    getCRLs(parameters.CRL_CNIPA);    //prima esegue lo scarico delle Crl Cnipa
    getCRLs(parameters.CRL_INTERNE);  //poi le Crl interne
   }

  /**
   * Any tipo other than CRL_CNIPA is treated as the internal group.
   */
  public static void getCRLs(int tipo) {
    String filter = "(objectclass=*)";
    // The ";binary" option asks the directory for the DER-encoded CRL value.
    String attribute = "certificaterevocationlist;binary";
    int ret = 0;
    try {
        if (tipo == parameters.CRL_CNIPA) {
          // A null CNIPA base skips the download without logging anything.
          if (parameters.PAR_LDAPBASE != null) {
            ret = LDAP.LDAPGetCRL(parameters.PAR_LDAPBASE, filter, attribute);
               if (ret == 0)
          utils.writeLog2("SCARICO CRL CNIPA CORRETTAMENTE ESEGUITO");
               else
                 System.out.println("ERRORE NELLO SCARICO DELLE CRL CNIPA");
          }
        }
        else {
          // Each internal base is skipped when it is null or blank. A nonzero result on one base
          // is only printed and does not stop the next.
          if (parameters.PAR_SEARCHBASE1 != null &&
              !parameters.PAR_SEARCHBASE1.trim().equals("")) {
            ret = LDAP.LDAPGetCRL(parameters.PAR_SEARCHBASE1, filter, attribute);
             if (ret != 0)
          System.out.println("ERRORE NELLO SCARICO DELLA CRL " + parameters.PAR_SEARCHBASE1);
          }
        if (parameters.PAR_SEARCHBASE2 != null &&
            !parameters.PAR_SEARCHBASE2.trim().equals("")) {
           ret = LDAP.LDAPGetCRL(parameters.PAR_SEARCHBASE2, filter, attribute);
           if (ret != 0)
          System.out.println("ERRORE NELLO SCARICO DELLA CRL " + parameters.PAR_SEARCHBASE2);
        }
        if (parameters.PAR_SEARCHBASE3 != null &&
            !parameters.PAR_SEARCHBASE3.trim().equals("")) {
          ret = LDAP.LDAPGetCRL(parameters.PAR_SEARCHBASE3, filter, attribute);
           if (ret != 0)
          System.out.println("ERRORE NELLO SCARICO DELLA CRL " + parameters.PAR_SEARCHBASE3);
        }
        }
      }
        catch(Exception e) {
          e.printStackTrace();
          System.out.println("ERRORE NELLO SCARICO DELLE CRL ");
        }
  }

  public static void main(String args[]) throws Exception {
    new initEnv();
    Date data = new Date();
    System.out.println("========" + data + "========");
    // args[0] is the full path of the properties file itself, not a directory.
    initEnv.loadEnv(args[0]);
    // The CRL index is loaded before any download and saved once at the end.
    CertsStore.loadCRL();
    if (args.length > 1) {
      // Matching is case-insensitive and ignores surrounding spaces. An unrecognised word runs no
      // download, but the index is still saved.
      if (args[1].trim().toLowerCase().equals("cnipa")) {
        System.out.println("========SCARICO CRL CNIPA IN CORSO========");
        getCRLs(parameters.CRL_CNIPA);    //prima esegue lo scarico delle Crl Cnipa
      }
      else if (args[1].trim().toLowerCase().equals("interne")) {
          System.out.println("========SCARICO CRL INTERNE IN CORSO========");
          getCRLs(parameters.CRL_INTERNE);  //poi le Crl interne
      } else if (args[1].trim().toLowerCase().equals("all")) {
          System.out.println("========SCARICO CRL IN CORSO========");
          getCRLs(parameters.CRL_CNIPA);    //prima esegue lo scarico delle Crl Cnipa
          getCRLs(parameters.CRL_INTERNE);  //poi le Crl interne
      }
    } else {
        System.out.println("Specificare correttamente i parametri:");
        System.out.println("GETALLCRL CNIPA|INTERNE|ALL");
    }
    // Runs even when the arguments were missing or unrecognised.
    CertsStore.saveCRL();
    System.out.println("========SCARICO DELLE CRL TERMINATO========");
    data = new Date();
    System.out.println("========" + data + "========");
  }

}
