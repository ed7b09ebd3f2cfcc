/*
 * Checks an X509 certificate as an SSL client authentication credential on top of Certificato.
 * Check reads the signer id from the subject CN, marks the CAdES checks as passed and requires the
 * client authentication extended key usage. KUCheck requires the digitalSignature bit. Each writes
 * pass or fail flags and codes into the VerifyChecks of the results, which must be a
 * RisultatiVerifica or the casts fail. getCertificateFormatErrors only logs the extended key usage
 * code left by Check. Integrity and format verification do nothing, and certificateStatus returns
 * 0 whatever the CRL holds.
 */
package evvalio;

import certificateinfo.CertificateParse;

import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.List;
import java.util.Vector;

/**
 * Classe di verifica di un certificato di autenticazione digitale SSL
 */
public class SSLCLIENT extends Certificato {
  /**
   * The id-kp-clientAuth OID, matched by exact string equality against the entries of the extended
   * key usage extension.
   */
  private static final String OID_EKU_CLIENT_AUTH = "1.3.6.1.5.5.7.3.2";

  public SSLCLIENT(X509Certificate _certificato, String _cartella, Boolean _check_crl) throws Exception {
    super(_certificato, _cartella, _check_crl);

   }

   /**
    * Only bit 0, digitalSignature, is required and other bits are ignored, so a certificate with
    * digitalSignature and keyEncipherment passes. A null array, meaning no key usage extension,
    * fails with KEY_USAGE_NULL.
    */
   @Override
   public boolean KUCheck(Risultati risultati) throws Exception {
     boolean flag = true;
      VerifyChecks vc = ((RisultatiVerifica) risultati).getVerifyChecks();
      boolean[] flags = cert.getKeyUsage();
      /* digitalSignature (0),
      nonRepudiation (1),
      keyEncipherment (2),
      dataEncipherment (3),
      keyAgreement (4),
      keyCertSign (5),
      cRLSign (6),
      encipherOnly (7),
      decipherOnly (8) */
      if (flags==null) {
        ((RisultatiVerifica) risultati).getVerifyChecks().setKeyUsageCheck(1);
        ((RisultatiVerifica) risultati).getVerifyChecks().setKeyUsageCodeCheck(parameters.KEY_USAGE_NULL);
        flag = false;
      }
      else {
        if (flags[0]==false) {
          ((RisultatiVerifica) risultati).getVerifyChecks().setKeyUsageCheck(1);
          ((RisultatiVerifica) risultati).getVerifyChecks().setKeyUsageCodeCheck(parameters.KEY_USAGE_NOT_VALID);
          flag = false;
        }
        else {
          vc.setKeyUsageCodeCheck(0);
          vc.setKeyUsageCheck(0);
          flag = true;
        }
      }
      return(flag);
   }

   /**
    * Returns 0 when any extended key usage entry is the client authentication OID, 151 when none
    * is, and 153 when the extension is absent or empty. Only on success are the checks written
    * here; on failure Check records the returned code.
    */
   public int getExtKUClientAuthentication(Risultati risultati) throws Exception {
     VerifyChecks vc = ((RisultatiVerifica) risultati).getVerifyChecks();
     // Null when the certificate has no extended key usage extension; otherwise a list of OID
     // strings.
     List ekuusage = cert.getExtendedKeyUsage();
     if (ekuusage !=null) {
       int l_ekuusage = ekuusage.size();
       if (l_ekuusage >0) {
         if (!ekuusage.contains(OID_EKU_CLIENT_AUTH)) {
           utils.writeLog3("OID_EKU_CLIENT_AUTH: "+ekuusage);
           return(parameters.EXTENDED_KEYUSAGE_CAUTH_NOT_FOUND);
         }
         else {
           vc.setExtendedKeyUsageCheck(0);
           vc.setExtendedKeyUsageCodeCheck(0);
           return 0;
         }
       }
       // An empty list is reported the same way as a missing extension.
       return(parameters.EXTENDED_KEYUSAGE_NOT_FOUND);
     }
     return(parameters.EXTENDED_KEYUSAGE_NOT_FOUND);
   }

   /**
    * Returns the CN part of the subject DN as the signer id; Check treats a null or empty result
    * as USER_ID_NOT_FOUND.
    */
   @Override
   public String leggiIDSigner() {
     String nomeclasse = this.getClass().getName();
     int ind = nomeclasse.lastIndexOf('.');
     if (ind > 0) {
       nomeclasse = nomeclasse.substring(ind+1);
     }
     String DN = cert.getSubjectDN().toString();
     String CF = CertificateParse.getPartFromDN(DN, "cn");
     return(CF);
   }

   /**
    * Returns the literal string "NULL" in both slots instead of names read from the certificate.
    */
   public String[] leggiNome() {
     String[] tmp = new String[2];
     tmp[0] = "NULL";
     tmp[1] = "NULL";
     return(tmp);
   }

   /**
    * A failed signer id sets flag to false but does not return, so the extended key usage is still
    * evaluated and both results are recorded. For example, an extension listing only the server
    * authentication OID gives ret EXTENDED_KEYUSAGE_CAUTH_NOT_FOUND, which is stored as check 1
    * with that code, and Check returns false.
    */
   @Override
   public boolean Check(Risultati risultati) throws Exception {
    boolean flag = true;
     VerifyChecks vc = ((RisultatiVerifica) risultati).getVerifyChecks();

     String idsigner = leggiIDSigner();
     if (idsigner != null) {
       if (idsigner.length() < 1) {
         vc.setCFCheck(1);
         vc.setCFCodeCheck(parameters.USER_ID_NOT_FOUND);
         flag = false;
       }
       else {
         vc.setCFCheck(0);
         vc.setCFCodeCheck(0);
         ((RisultatiVerifica) risultati).setSignerId(idsigner);
       }
     }
     else {
       ((RisultatiVerifica) risultati).setSignerId(idsigner);
       vc.setCFCheck(1);
       vc.setCFCodeCheck(parameters.USER_ID_NOT_FOUND);
       flag = false;
     }

     // No CAdES evaluation applies to this type, so both CAdES fields are always set to 0.
     risultati.getVerifyChecks().setIsCadesCodeCheck(0);
     risultati.getVerifyChecks().setIsCadesCheck(0);

     int ret = getExtKUClientAuthentication(risultati);
     if (ret==0) {
       risultati.getVerifyChecks().setExtendedKeyUsageCheck(0);
       risultati.getVerifyChecks().setExtendedKeyUsageCodeCheck(0);
     }
     else {
       risultati.getVerifyChecks().setExtendedKeyUsageCheck(1);
       risultati.getVerifyChecks().setExtendedKeyUsageCodeCheck(ret);
       flag = false;
     }

     return(flag);
   }

  /**
   * Must run after Check, which stores the extended key usage code read here. Each code only
   * selects a log line; both vectors are returned empty, so this method reports no format error.
   */
  @Override
  public Vector[] getCertificateFormatErrors(Risultati risultati) throws Exception {
     Vector[] v = new Vector[2];
     v[0] = new Vector();
     v[1] = new Vector();
     VerifyChecks vc = ((RisultatiVerifica) risultati).getVerifyChecks();
     int code = vc.getExtendedKeyUsageCodeCheck();
     switch (code) {
        case 0: //Formato valido
          utils.writeLog3("ExtendedKeyUsage corretto");
          break;
        case parameters.UNKNOWN_EXTENDED_KEYUSAGE: //formato non valutabile
          utils.writeLog4("ExtendedKeyUsage non valutato");
          break;
        case parameters.EXTENDED_KEYUSAGE_CAUTH_NOT_FOUND:
          utils.writeLog3("ExtendedKeyUsage non corretto");
          break;
        case parameters.EXTENDED_KEYUSAGE_NOT_FOUND:
          utils.writeLog3("ExtendedKeyUsage non presente");
          break;
        default:
          utils.writeLog3("*ExtendedKeyUsage non valutato*");
      }
      return(v);
   }

   @Override
   public Vector[] getErrors(Risultati risultati) throws Exception {
      return (super.getErrors((RisultatiVerifica) risultati));
   }

   @Override
   public Vector[] getFormatErrors(Risultati risultati) throws Exception {
      return (super.getFormatErrors( risultati));
   }

   @Override
   public void verificaIntegrita(Risultati risultati, Date data) throws Exception {
   }

  @Override
  public void verificaFormato(Risultati risultati, Date dataverifica) throws Exception {
  }

  /**
   * Returns 0 without reading the CRL, so revocation never fails here.
   */
  @Override
  public int certificateStatus(X509Certificate cert, X509CRL crl, Risultati risultati, Date datarif, boolean is_valid) throws Exception {
    return(0);
  }

}
