/*
 * Certificate type for encryption certificates, extending Certificato. Only the key-usage test
 * does real work: it writes a check flag and a code into the RisultatiVerifica results and returns
 * whether the key usage is acceptable. Format verification throws FormatCheckNotAllowedException.
 * The format-error list is always empty, and certificateStatus returns 0. The other checks either
 * succeed outright or delegate to the superclass.
 */
package evvalio;

import exceptions.FormatCheckNotAllowedException;

import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Vector;

/**
 * Certificato di cifratura.
 *
 */
public class CIFRA extends Certificato
{
        public  CIFRA(X509Certificate _certificato, String _cartella, Boolean check_crl) throws  Exception
        {

            super(_certificato, _cartella, check_crl)       ;
        }


        /**
         * Returns null, not an empty string, so callers reading the signer ID must cope with null.
         */
        public String leggiIDSigner()
        {
            return null;
        }
        public boolean Check(Risultati risultati) throws Exception
        {

            return true;
        }

        // il keyUsage deve contenere solo keyEncipherment
        public boolean KUCheck(Risultati risultati) throws Exception
        {
             boolean flag = true;

             // getKeyUsage returns null when the key usage extension is absent. Otherwise the
             // indices follow the X.509 KeyUsage bit order, where index 2 is keyEncipherment.
             boolean[] flags = cert.getKeyUsage();
            // With no extension, the check flag is set to 1 and the code to KEY_USAGE_NULL.
            if (flags==null)
            {
                ((RisultatiVerifica)risultati).getVerifyChecks().setKeyUsageCheck(1);
                ((RisultatiVerifica)risultati).getVerifyChecks().setKeyUsageCodeCheck(parameters.KEY_USAGE_NULL);
                flag = false;
            }
            else if (!flags[2])
                {
                    ((RisultatiVerifica)risultati).getVerifyChecks().setKeyUsageCheck(1);
                    ((RisultatiVerifica)risultati).getVerifyChecks().setKeyUsageCheck(1);
                    ((RisultatiVerifica)risultati).getVerifyChecks().setKeyUsageCodeCheck(parameters.KEY_USAGE_NOT_VALID);
                    flag                      =  false;
                }
            else
            {
                // Bits 0, 1 and 4 to 8 are rejected, but bit 3 is not examined. For example, a
                // certificate with only bits 2 and 3 set passes with both results 0, while one
                // with bits 0 and 2 set gets KEY_USAGE_NOT_VALID.
                boolean otherku =  (flags[0] || flags[1] || flags[4] || flags[5] || flags[6] || flags[7] ||
                                    flags[8]);
                if (otherku )
                {
                            flag = false;
                            ((RisultatiVerifica)risultati).getVerifyChecks().setKeyUsageCodeCheck(parameters.KEY_USAGE_NOT_VALID);
                            ((RisultatiVerifica)risultati).getVerifyChecks().setKeyUsageCheck(1);
                 }
                else
                {
                    ((RisultatiVerifica)risultati).getVerifyChecks().setKeyUsageCodeCheck(0);
                    ((RisultatiVerifica)risultati).getVerifyChecks().setKeyUsageCheck(0);
                    flag=true;
                }

            }

        return flag;
        }


        public Vector [] getCertificateFormatErrors(Risultati risultati) throws Exception
        {

            return super.getCertificateFormatErrors(risultati);
        }


        public Vector [] getErrors(Risultati risultati) throws Exception
        {

            return super.getErrors(risultati);
        }

         /**
          * Always two empty vectors, so an encryption certificate never reports format errors from
          * this method.
          */
         public Vector [] getFormatErrors(Risultati risultati) throws Exception
        {
            Vector[]    v = new Vector[2];
            v[0] = new Vector();
            v[1] = new Vector();

            return v;
        }

        /**
         * Callers must not request format verification for this type, or they must catch the
         * exception it throws.
         */
        public void verificaFormato(Risultati risultati, Date data) throws Exception
        {
            throw new FormatCheckNotAllowedException("Non e' possibile eseguire la verifica del formato");
        }

        /**
         * Returns 0 without consulting the CRL or the certificate.
         */
        public int certificateStatus(X509Certificate cert, X509CRL crl, Risultati risultati, Date datarif, boolean is_valid) throws Exception
          {
              return 0;

          }
}
