/*
 * Verifies one fixed XML-signed file with the "IBMXMLCRYPTO" provider and then runs a certificate
 * format check on its single signature. main loads the environment, sets format and certificate
 * checks to "0" on a Property, and passes "DOGANE" to desecure and later to verificaFormato.
 * verificaFormato(PilaRisultatiVerifica) rejects multiple signatures and countersignatures and
 * calls verificaFormato(RisultatiVerifica) on the first result. It then collects Errors through
 * VerifyUtils.getVerifyResults and prints each one, with no headings, through printErrori.
 */
package esempi;

import evvalio.Certificato;
import evvalio.PilaRisultatiVerifica;
import evvalio.Property;
import evvalio.RisultatiVerifica;
import evvalio.initEnv;
import evvalio.parameters;

import exceptions.MalformedDataException;

import java.security.Provider;
import java.util.Date;
import java.util.Iterator;
import java.util.Vector;

import utility.Errors;
import utility.VerifyUtils;

import dortarex.Environment;
import dortarex.Verifier;

public class VerificaXMLSoloIntegrita {

    public static void main(String[] args) throws Exception {
        
        Provider provider = null;
    
      
        // The provider is chosen before initEnv is constructed or the environment is loaded.
        provider = Environment.setXmlDsigProvider("IBMXMLCRYPTO");
       
        new initEnv();
        
        initEnv.loadEnv("D:/Progetti/Selranix/conf/Evvalio.properties");
        
        // These flags are set on this Property object, while the later branches read
        // parameters.PAR_CERTIFICATECHECK.
        Property prop = new Property();
        prop.set_signature_FormatCheck("0");
        prop.set_certificate_Check("0");
        
        String tipocertificato = "DOGANE";
        Verifier verifier = new Verifier(provider);

        PilaRisultatiVerifica pila = new PilaRisultatiVerifica();

        try {

            // "DOGANE" is passed as the fourth argument, the position where the other examples
            // pass a policy name.
            verifier.desecure("D:/Progetti/WorkSpaceFirmaXML16/FirmaXML16/Ricevuta_primadellafirma_IT02215760154_00011_NS_001.firmato.xml", "ddd", pila, tipocertificato);
           
            // Being inside the try, the format check runs only when desecure did not throw
            // MalformedDataException.
            verificaFormato (pila, tipocertificato);
           

        } catch (MalformedDataException e) {

            System.out.println("Errore di formato");
        }
                    
    }

    public static void verificaFormato(PilaRisultatiVerifica risultati, String tipocertificato) throws Exception {

        Vector errori = new Vector();
       
        RisultatiVerifica[] ris = risultati.topRisultati();

        if (ris != null) {
            int num_multiple_signatures = ris.length; //I file, XMLSignature, sono per forza singoli

            // Two or more signatures print a message and return before any check or printing.
            if (num_multiple_signatures > 1) {
                //ris[0] rappresenta tutto quello che c'e' in un XMLSignature
                System.out.println("\nLe firme multiple non sono previste\n");
                return;
            }

            RisultatiVerifica[] ris_countersignatures = ris[0].getListCounterSigners();

            if (ris_countersignatures != null) {
                System.out.println("\nLe controfirme non sono previste\n");
                return;
            }
            
               // The certificate format check runs on ris[0] before the results are turned into
               // Errors.
               verificaFormato(ris[0],tipocertificato);
           
            if (parameters.PAR_CERTIFICATECHECK.equals("1")) {
                VerifyUtils.getVerifyResults(ris, errori, true);
            } else {
                VerifyUtils.getVerifyResults(ris, errori, false);
            }

            Iterator it = errori.iterator();
            while (it.hasNext()) {
                Errors err = (Errors) it.next();

                printErrori(err);
            }

        }
     
    }

    public static void verificaFormato(RisultatiVerifica risultati, String tipocertificato) throws Exception {

        // assegno il tipo  di certificato a risultati
       
        risultati.setTipoCertificato(tipocertificato);
         Date verifica_rispetto_a = risultati.getVerificaRispettoA();
        
        // The Certificato comes from this result, and its verificaFormato checks the result
        // against the date from getVerificaRispettoA.
        Certificato certificato = VerifyUtils.getCertificato(risultati, true);
        
       
        certificato.verificaFormato(risultati,verifica_rispetto_a);
   
    }

   

   
    /**
     * Prints format errors and then warnings, each entry indented and comma-separated as in the
     * other examples, with no heading or signer name; warnings print whatever the format-check
     * setting.
     */
    public static void printErrori(Errors err) throws Exception {
        String[] lista_errori = err.getErroriFormato();

        if (lista_errori != null) {
            String cf = err.getFirmatario();
           
           
                
            for (int j = 0; j < lista_errori.length; j++) {
                System.out.print("                 " + lista_errori[j]);
                if (j < lista_errori.length - 1) {
                    System.out.println(", ");
                } else {
                    System.out.println("");
                }
            }
        }
                
            lista_errori = err.getWarnings();
            if (lista_errori != null) {
                String cf = err.getFirmatario();
               
                for (int j = 0; j < lista_errori.length; j++) {
                    System.out.print("                 " + lista_errori[j]);
                    if (j < lista_errori.length - 1) {
                        System.out.println(", ");
                    } else {
                        System.out.println("");
                    }
                }
            }
        

       

    }
    
    
}
