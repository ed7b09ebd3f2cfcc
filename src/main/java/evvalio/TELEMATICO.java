/*
 * Abstract base for qualified signature certificate types, built on CertificatoFirma. KUCheck
 * accepts a key usage whose only set bit is nonRepudiation. getWarnings turns a
 * PKCS7_EXPECTED_CADES code into a warning. certificateStatus decides whether the CRL can still
 * vouch for a certificate that has expired today. Check, the error getters and leggiNome either
 * delegate to CertificatoFirma or return fixed values, and verificaFormato does nothing.
 */
package evvalio;

import certificateinfo.CertificateParse;

import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Vector;

/**
 * Classe di verifica di un certificato di firma qualificata digitale (CNIPA).
 */
public abstract class TELEMATICO extends CertificatoFirma {

   public TELEMATICO(X509Certificate _certificato, String _cartella, Boolean _check_crl) throws Exception {
    super(_certificato, _cartella, _check_crl);
   }

   /**
    * Passes only when nonRepudiation (bit 1) is set and bits 0 and 2 to 8 are all clear. For
    * example, digitalSignature plus nonRepudiation sets flags[0], so otherKU is true and the code
    * is KEY_USAGE_NOT_VALID.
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
      if (flags == null) {
        vc.setKeyUsageCheck(1);
        vc.setKeyUsageCodeCheck(parameters.KEY_USAGE_NULL);
        flag = false;
      }
      else {
        if (flags[1] == false) {
          vc.setKeyUsageCheck(1);
          vc.setKeyUsageCodeCheck(parameters.KEY_USAGE_NOT_VALID);
          flag = false;
        }
        else {
          boolean otherKU = flags[0]||flags[2]||flags[3]||flags[4]||flags[5]||flags[6]||flags[7]||flags[8];
          if (otherKU) {
            vc.setKeyUsageCodeCheck(parameters.KEY_USAGE_NOT_VALID);
            risultati.getVerifyChecks().setKeyUsageCheck(1);
            flag = false;
          }
          else {
            vc.setKeyUsageCodeCheck(0);
            vc.setKeyUsageCheck(0);
            flag = true;
          }
        }
      }
      return(flag);
   }

   /**
    * An overload taking RisultatiVerifica rather than an override of Check(Risultati); it is
    * chosen only when the argument's static type is RisultatiVerifica.
    */
   public boolean Check(RisultatiVerifica risultati) throws Exception {
      return(super.Check(risultati));
   }

   public String[] leggiNome() {
      String[] tmp = new String[2];
      tmp[0] = "NULL";
      tmp[1] = "NULL";
      return(tmp);
   }

   @Override
   public Vector[] getCertificateFormatErrors(Risultati risultati) throws Exception {
      return super.getCertificateFormatErrors( risultati);
   }

   @Override
   public Vector[] getErrors(Risultati risultati) throws Exception {
      return super.getErrors( risultati);
   }

   /**
    * Index 0 holds warning texts and index 1 the matching codes, added as a pair. IS_PKCS7 shares
    * the case but leaves warn empty, so only PKCS7_EXPECTED_CADES adds an entry.
    */
   @Override
   public Vector[] getWarnings(Risultati risultati) throws Exception {
       Vector[] v = new Vector[2];
       v[0] = new Vector();
       v[1] = new Vector();
       String warn = "";
       int code = 0;
       VerifyChecks vc = ((RisultatiVerifica) risultati).getVerifyChecks();
       code = vc.getIsCadesCodeCheck();
       int digesteror = risultati.getVerifyChecks().getDigestAlgorithmOidCodeCheck();
       switch (code){
         case parameters.IS_PKCS7:
         case parameters.PKCS7_EXPECTED_CADES:
           if (code==parameters.PKCS7_EXPECTED_CADES)
              warn ="Formato PKCS7, formato atteso CADES";
           break;
       }

       if (!warn.equals("")) {
         utils.writeLog2(warn);
         v[0].add(warn);
         v[1].add(new Integer(code));
       }
       return(v);
   }

   /**
    * Expiry is judged against the current time, not datarif, so a certificate that has not expired
    * today gets 0. When it has expired, the CRL must carry ExpiredCertsOnCRL, and datarif must not
    * fall before that date. For example, with the extension dated D, a datarif earlier than D
    * gives CRL_EXPIREDCERTSONCRL_EXT_ERROR, while a datarif on or after D gives 0.
    */
   @Override
   public int certificateStatus(X509Certificate cert, X509CRL crl, Risultati risultati, Date datarif, boolean is_valid) throws Exception{
    int iret = 0;
    Date certexpiredoncrl_from = CertificateParse.getExpiredCertsOnCRL(crl);
    String tipocertificato = risultati.getTipoCertificato().toUpperCase();

    boolean scaduto_oggi = false;
    // Is the certificate valid today
    Date oggi = new Date();
    scaduto_oggi = oggi.after(cert.getNotAfter());
    oggi.before(cert.getNotBefore());

    if  (scaduto_oggi) {
      if (certexpiredoncrl_from == null) {
        utils.writeLog2(crl.getIssuerDN()+"Certificato scaduto ed estensione ExpiredCertsOnCRL non presente nella crl: il certificatore non garantisce le informazioni sulla eventuale revoca "+" per la crl "+crl.getIssuerDN());
        return parameters.CERTIFICATE_EXPIRED_REVOCATION_STATUS_ERR;
      }
      else {
        if (datarif.before(certexpiredoncrl_from)) {
          utils.writeLog2(crl.getIssuerDN()+"Certificato scaduto e data di verifica antecedente a quella indicata dall'estensione ExpiredCertsOnCRL: il certificatore non garantisce le informazioni sulla eventuale revoca "+" per la crl "+crl.getIssuerDN());
          return parameters.CRL_EXPIREDCERTSONCRL_EXT_ERROR;
        }
      }
    }
    return(iret);
  }

  @Override
  public void verificaFormato(Risultati risultati, Date dataverifica) throws Exception {
  }

}
