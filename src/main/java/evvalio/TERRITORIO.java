package evvalio;

import certificateinfo.CertificateParse;

import java.security.cert.X509Certificate;

/**
 * Classe di verifica di un certificato di firma qualificata digitale (CNIPA).
 */
public class TERRITORIO extends TELEMATICO {
   public TERRITORIO(X509Certificate _certificato, String _cartella, Boolean _check_crl) throws Exception {
    super(_certificato, _cartella, _check_crl);
   }

   /**
    * The CN is expected as "<code>-<serial>"; the text before the last '-' is returned. "ABC-123"
    * gives "ABC", and "A-B-7" gives "A-B". With no '-', or one at position 0, the result is null.
    */
   @Override
   public String leggiIDSigner() {
    int sep = 0;
    String codf = null;
    String DN = cert.getSubjectDN().toString();
    String CF = CertificateParse.getPartFromDN(DN, "cn");
    sep = CF.lastIndexOf('-');
    if (sep>0) { //ho trovato il separatore tra codice fiscale e numero seriale
      codf = CF.substring(0, sep);
    }
    return(codf);
   }

   /**
    * The parent checks run first so their results are recorded. A DN without the organization is
    * then reported as code 166 on the CF check, overriding the parent's CF outcome.
    */
   @Override
   public boolean Check(Risultati risultati) throws Exception {
     boolean flag = super.Check((RisultatiVerifica) risultati);
     String DN = cert.getSubjectDN().toString();

     VerifyChecks vc = ((RisultatiVerifica) risultati).getVerifyChecks();
     //check sul campo OrganizationName
     int ind = DN.toLowerCase().indexOf("o=agenzia del territorio");
     if (ind < 0 ) {
      /*ERRORE DI IDENTITA DEL SOGGETTO*/
      vc.setCFCheck(1);
      vc.setCFCodeCheck(parameters.ORGANIZATION_NOT_EXPECTED);
      return(false);
    }
   return(flag);
    }

}
