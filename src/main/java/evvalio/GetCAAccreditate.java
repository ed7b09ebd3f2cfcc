/*
 * Command-line tool that refreshes the certificate store from the published list of accredited
 * authorities. It loads the environment from the directory in args[0] and downloads the signed
 * archive. It then verifies that archive and accepts it only if the fingerprint,
 * certificate-validity and signer-trust checks all pass. Finally it unpacks the archive according
 * to args[1] and loads temp/CNIPA/ into the "CNIPA" store. Each failing step logs or prints a
 * stack trace and ends main early, so later steps never run on unverified data.
 */
package evvalio;

import certstore.CertsStore;

import java.util.Vector;

public class GetCAAccreditate {
  //  esegue lo scarico e apertura delle ca33.p7m
  //  esegue la verifica dell'accreditamento della ca
  //  esegue l'apertura dell file zip del certstore CNIPA
  public GetCAAccreditate() {
  }

  public static void main(String[] args) {
    CertificateUtils.installBCProvider();
    initEnv ie= new initEnv();
    try {
            // args[0] is a directory holding both property files. The password passed to
            // loadVerifyEnv is read only after loadEnv has run.
            initEnv.loadEnv(args[0] + "/Evvalio.properties");
            initEnv.loadVerifyEnv(parameters.PAR_CERTSTOREKEY_PWD, args[0] + "/Policy.properties");
    }
    catch (Exception e) {
          e.printStackTrace();
          return;
    }
    GetCAAccreditate ga;
    ga=new GetCAAccreditate();
    int iret=0;
          // A return value of 1 signals a download failure and stops the run.
          iret=utils.getCAZipFromProxy();
    if (iret==1) {
      utils.writeLog2("Errore di scarico dell'archivio");
      return;
    }
    String uri=parameters.PAR_LISTACER;
    int index=uri.lastIndexOf("/");
    // The local name is the last path segment of PAR_LISTACER under temp/. For example, a list
    // ending in "/ca33.zip.p7m" gives "temp/ca33.zip.p7m", and verificato becomes "temp/ca33.zip".
    String newca33 = "temp/"+uri.substring(index+1);  //ZIP
    int ind = newca33.lastIndexOf(".");
    String verificato="";
                 verificato=newca33.substring(0,ind);

          PilaRisultatiVerifica pilaRisultati = new PilaRisultatiVerifica();
          try {
            verifier.desecure(newca33,verificato,pilaRisultati,"VER_DIGITPA",null,null,parameters.SYSTEM_DATE,false,true,true,false);
          }
          catch (Exception ex) {
          ex.printStackTrace();
          utils.writeLog2("ERRORE NELLA VERIFICA - "+ex.getMessage());
          return;
          }

          try {
                    RisultatiVerifica[] ris = pilaRisultati.topRisultati();
                    boolean isOK;
                    int ret=0;
                    // The checks run in sequence. The fingerprint result must be 0 before validity
                    // is looked at, and validity must not be positive before signer trust is
                    // looked at. The first failing check leaves isOK false.
                    VerifyChecks vc=ris[0].getVerifyChecks();
                    ret=vc.getFingerprintCheck();
                      isOK = false;
                      if (ret == 0){
                        isOK = true;
                        ret=ris[0].getVerifyChecks().getCertificateValidityCodeCheck();
                        if (ret > 0) {
                          isOK = false;
                        }
                          else {
                            ret=ris[0].getVerifyChecks().getSignerTrustCodeCheck();
                            if (ret > 0)
                              isOK = false;
                          }
                      }
                      if (isOK)
                   {
                     utils.writeLog2("Verifica di ca33.zip.p7m_verificato.zip terminata con successo");
                   }
                   else {
                     utils.writeLog2("Verifica di ca33.zip.p7m_verificato.zip fallita");
                     return;
                   }

          } catch(Exception er) {
            er.printStackTrace();
            utils.writeLog2("Verifica di ca33.zip.p7mfallita");
            return;
            }
      try {
              // Removing the last four characters strips ".p7m", giving the same name as
              // verificato ("temp/ca33.zip").
              String fileverificato=newca33.substring(0,newca33.length()-4);
              // "CA" and "TSA" select a type, and any other value extracts everything. A missing
              // args[1] throws an exception that the catch below turns into a stack trace.
              if (args[1].equals("CA")) {
                iret=utils.apriArchivioCNIPA(fileverificato,"temp/CNIPA/","temp/TSA/",parameters.TIPO_CA);
              } else {if (args[1].equals("TSA")) {
                     iret=utils.apriArchivioCNIPA(fileverificato,"temp/CNIPA/","temp/TSA/",parameters.TIPO_TSA);
                     } else
                     iret=utils.apriArchivioCNIPA(fileverificato,"temp/CNIPA/","temp/TSA/",parameters.TIPO_ALL);
                     }
           if (iret==1)
             return;

           CertsStore certsstore = CertsStore.getInstance("CNIPA");
           Vector errori=new Vector();
           // Whatever args[1] selected, only temp/CNIPA/ is added, as TIPO_CA, and the store is
           // saved as TIPO_CA.
           certsstore.addAll("temp/CNIPA/",parameters.TIPO_CA,errori);
          certsstore.Save(parameters.TIPO_CA,parameters.PAR_CERTSTOREKEY_PWD);

       }
       catch (Exception ew) {
         ew.printStackTrace();
         return;
       }

  }
}
