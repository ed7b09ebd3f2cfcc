/*
 * Verifies one fixed XML-signed file using settings from Evvalio_2.properties and prints its
 * errors. main loads the environment and, only when PAR_CERTIFICATECHECK is "1" after that load,
 * the policy settings. It then selects the "XMLDSig" provider and has Verifier.desecure fill a
 * PilaRisultatiVerifica with policy "VER_ALL". printErrori(PilaRisultatiVerifica) accepts exactly
 * one signature with no countersignatures, logs its signing time, collects Errors through
 * VerifyUtils.getVerifyResults and prints each one. printErrori(Errors) shows format errors,
 * warnings and certificate errors according to PAR_FORMATCHECK and PAR_CERTIFICATECHECK.
 */
package esempi;

import evvalio.PilaRisultatiVerifica;
import evvalio.RisultatiVerifica;
import evvalio.VerifyChecks;
import evvalio.initEnv;
import evvalio.parameters;
import evvalio.utils;

import exceptions.MalformedDataException;

import java.security.Provider;
import java.util.Date;
import java.util.Iterator;
import java.util.Vector;

import utility.Errors;
import utility.VerifyUtils;

import dortarex.Environment;
import dortarex.Verifier;

public class VerificaXMLSoloIntegritaFormato {

    public static void main(String[] args) throws Exception {

        Provider provider = null;


        new initEnv();

        initEnv.loadEnv("D:/Progetti/Selranix/conf/Evvalio_2.properties");

        if (parameters.PAR_CERTIFICATECHECK.equals("1")) {
            initEnv.loadVerifyEnv("1234", "D:/Progetti/Selranix/conf/Policy.properties");
        }

        provider = Environment.setXmlDsigProvider("XMLDSig");

        // With no provider the run logs "Provider null" and ends before building a Verifier.
        if (provider == null) {
            utils.writeLog2("Provider null");
            return;
        }

        Verifier verifier = new Verifier(provider);

        PilaRisultatiVerifica pila = new PilaRisultatiVerifica();

        try {
            verifier.desecure("D:/Progetti/WorkSpaceFirmaXML16/FirmaXML16/IT05601991004_61A8A.xml", "Filefirmato.verificato.xml", pila, "VER_ALL");

        } catch (MalformedDataException e) {

            System.out.println("Errore di formato");
        }

        printErrori(pila);

    }

    

    public static void printErrori(PilaRisultatiVerifica risultati) throws Exception {

        Vector errori = new Vector();
       
        RisultatiVerifica[] ris = risultati.topRisultati();

        // A null top level prints nothing.
        if (ris != null) {
            int num_multiple_signatures = ris.length; //I file, XMLSignature, sono per forza singoli

            // Any count other than one is rejected: zero or two signatures both print the
            // multiple-signature message and return, so ris[0] below always exists.
            if (num_multiple_signatures != 1) {
                //ris[0] rappresenta tutto quello che c'e' in un XMLSignature
                System.out.println("\nLe firme multiple non sono previste\n");
                return;
            }

            RisultatiVerifica[] ris_countersignatures = ris[0].getListCounterSigners();

            // A non-null countersigner list, even an empty one, stops printing.
            if (ris_countersignatures != null) {
                System.out.println("\nLe controfirme non sono previste\n");
                return;
            }

            // Given the check above, this loop logs exactly one line, "SigningTime di
            // firmatario[0]: " followed by the Date.
            for (int i = 0; i < num_multiple_signatures; i++) {
                VerifyChecks vc = ris[i].getVerifyChecks();

                Date data = ris[i].getSigningTime();
                utils.writeLog2("SigningTime di firmatario[" + i + "]: " + data);
            }

            // The third argument is true only when certificate checking is on, matching the
            // certificate section printed for each Errors.
            if (parameters.PAR_CERTIFICATECHECK.equals("1")) {
                VerifyUtils.getVerifyResults(ris, errori, true);
            } else {
                VerifyUtils.getVerifyResults(ris, errori, false);
            }


            // The raw Vector holds the Errors added by getVerifyResults, so each element is cast
            // back before printing.
            Iterator it = errori.iterator();
            while (it.hasNext()) {
                Errors err = (Errors) it.next();

                printErrori(err);
            }

        }


        return;

    }


    public static void printErrori(Errors err) throws Exception {
        String[] lista_errori = err.getErroriFormato();

        if (lista_errori != null) {
            String cf = err.getFirmatario();
            // With format checking off ("0") format errors are labelled integrity errors without
            // the signer; otherwise the signer's name is shown.
            if (parameters.PAR_FORMATCHECK.equals("0")) {
                System.out.println("\nERRORI INTEGRITA' PRESENTI: " + lista_errori.length);
            } else {
                System.out.println("\nERRORI FORMATO PRESENTI PER " + cf + ": " + lista_errori.length);
            }
            for (int j = 0; j < lista_errori.length; j++) {
                System.out.print("                 " + lista_errori[j]);
                // For three entries the output is "a, " newline "b, " newline "c" newline.
                if (j < lista_errori.length - 1) {
                    System.out.println(", ");
                } else {
                    System.out.println("");
                }
            }
        }

        // Warnings are printed only when PAR_FORMATCHECK is exactly "1".
        if (parameters.PAR_FORMATCHECK.equals("1")) { 
            lista_errori = err.getWarnings();
            if (lista_errori != null) {
                String cf = err.getFirmatario();
                System.out.println("\nWARNING PRESENTI PER " + cf + " " + lista_errori.length);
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

        // Certificate errors appear only when certificate checking is on, with the signer on its
        // own line before the list.
        if (parameters.PAR_CERTIFICATECHECK.equals("1")) {
            lista_errori = err.getErroriCertificato();
            if (lista_errori != null) {
                System.out.println("\nERRORI CERTIFICATO PRESENTI: " + lista_errori.length);
                String cf = err.getFirmatario();
                System.out.println(cf + ": ");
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
  
}
