/*
 * Certificate type for the base certificate of a CAdES signature, extending Certificato with
 * checks that do very little. Check resets both CAdES results to 0 and succeeds. KUCheck,
 * verificaFormato and certificateStatus accept the certificate without inspecting it. Error
 * collection and integrity checking are passed straight to the superclass.
 */
package evvalio;

import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Vector;

/**
 * Certificato di base in una firma CAdES.
 *
 */
public class CERTIFICATOBASE extends Certificato
{
    public CERTIFICATOBASE(X509Certificate _certificato, String _cartella, Boolean _check_crl) throws  Exception
    {
        super(_certificato, _cartella, _check_crl);
    }


    /**
     * I controlli da applicare ad un certificato basilare in una firma CAdES
     */
    public boolean Check(Risultati risultati) throws Exception
    {
        // Both the CAdES code and the CAdES flag are set to 0, and true is returned without
        // examining the certificate.
        risultati.getVerifyChecks().setIsCadesCodeCheck(0);
        risultati.getVerifyChecks().setIsCadesCheck(0);

        return true;
    }

    public boolean KUCheck(Risultati risultati) throws Exception
    {

        return true;
    }


    public String leggiIDSigner()
    {
        return "";
    }

    public Vector [] getCertificateFormatErrors(Risultati risultati) throws Exception
    {

        return super.getCertificateFormatErrors(risultati);
    }



    public Vector[] getErrors(Risultati risultati) throws Exception
    {
        return super.getErrors(risultati);
    }

    public void  verificaIntegrita(Risultati risultati, Date data) throws Exception
    {
    	super.verificaIntegrita(risultati, data);
    }
    public void verificaFormato(Risultati risultati, Date dataverifica) throws Exception
    {
 // al certificato di base non si applica la verifica del formato
    }





    /**
     * Returns 0 whatever CRL, date or validity flag is passed in, so no revocation outcome is
     * computed for this type.
     */
    public int certificateStatus(X509Certificate cert, X509CRL crl, Risultati risultati, Date datarif, boolean is_valid) throws Exception
       {
           return 0;

       }
}
