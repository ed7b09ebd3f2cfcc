/*
 * Interactive console menu that loads the environment from args[0] and the verification settings
 * from args[1], then loops reading a numbered choice from standard input and calling
 * EsempioVerificaABlocchi.verifica with a different set of arguments for each choice. args[2]
 * supplies the file name whenever the user enters an empty one. The loop ends when choice 5 clears
 * s or when standard input reaches end of stream.
 */
package esempi;

import evvalio.initEnv;
import evvalio.utils;

import java.io.BufferedReader;
import java.io.InputStreamReader;

public class ScegliTipoVerifica {



    public static void main(String [] args) throws Exception {

        new initEnv();
        // All three command-line arguments are read by index, so a missing one throws
        // ArrayIndexOutOfBoundsException; args[2] is read only when an empty file name is entered.
        initEnv.loadEnv(args [0]);
        initEnv.loadVerifyEnv("1234",args [1]); 

        InputStreamReader reader = new InputStreamReader(System.in);
        BufferedReader myInput = new BufferedReader(reader);// utili per la lettura da tastiera

        String s = null;
        String filedaverificare = null;
        String policy = null;
        do  {
            System.out.println("");
            System.out.println("scegliere una delle seguenti azioni: ");
            System.out.println("     verifica integrita(1)");
            System.out.println("     verifica integrita, formato (2)" );
            System.out.println("     verifica integrita, certificato, formato(3)");
            System.out.println("     verifica completa (4)") ;
            System.out.println("     quit (5)");
            s = myInput.readLine();
            // readLine returns null at end of input, which skips the switch and makes the while
            // condition end the loop.
            if(s != null) {
                // A line that is not an integer makes parseInt throw NumberFormatException, which
                // propagates out of main.
                int valore = Integer.parseInt(s);             
                switch (valore) {
                    case 1: 
                        //verifica integrita' 
                        System.out.println("Inserire il nome del file da verificare ");
                        filedaverificare = myInput.readLine();
                        if(filedaverificare.equals("")) filedaverificare = args [2];
                        // Every flag is false and every string is null, so this choice passes the
                        // fewest options of the four.
                        EsempioVerificaABlocchi.verifica(filedaverificare, false, null, null, false,null,false );
                        break;
                    case 2:
                        //verifica integrita', formato
                        System.out.println("Inserire il nome del file da verificare ");
                        filedaverificare = myInput.readLine();
                        if(filedaverificare.equals("")) filedaverificare = args [2];
                        System.out.println("Inserire il tipo del certificato [default CNIPA]");
                        String tipo_cert = myInput.readLine();
                        // An empty answer selects "FIRMAITALIANA"; the type goes as the sixth
                        // argument, with the fifth flag set to true.
                        if(tipo_cert.equals("")) tipo_cert = "FIRMAITALIANA";
                        EsempioVerificaABlocchi.verifica(filedaverificare, false, null, null,true,tipo_cert,false );
                        break;
                    case 3: 
                        //verifica integrita', certificato, formato
                        System.out.println("Inserire il nome del file da verificare ");
                        filedaverificare = myInput.readLine();
                        if(filedaverificare.equals("")) filedaverificare = args [2];
                        System.out.println("Inserire la policy di verifica del certificato [default VER_CNIPA]");
                        policy = myInput.readLine();
                        // An empty answer selects "VER_ALL".
                        if(policy.equals("")) policy = "VER_ALL";
                        // Unlike choice 2, this passes true as the second argument, the policy and
                        // "VER_MARCATEMPORALE", and leaves the certificate type null.
                        EsempioVerificaABlocchi.verifica(filedaverificare, true ,policy,"VER_MARCATEMPORALE",true,null,false );
                        break;
                    case 4: 
                        //verifica completa
                        System.out.println("Inserire il nome del file da verificare ");
                        filedaverificare = myInput.readLine();
                        if(filedaverificare.equals("")) filedaverificare = args [2];
                        System.out.println("Inserire il nome della policy di verifica [default VER_ALL]");
                        policy = myInput.readLine();
                        if(policy.equals("")) policy = "VER_ALL";
                        // Same arguments as choice 3 except the last flag, which is true here.
                        EsempioVerificaABlocchi.verifica(filedaverificare, true ,policy,"VER_MARCATEMPORALE",true,null,true );
                        break;
                    case 5:
                        // Clearing s makes the while condition false, so the loop exits after this
                        // pass.
                        s = null;
                        System.out.println("Il programma e' terminato");
                        break;                   
                    // Any other number just shows the menu again.
                    default: 
                        break;             
                }
            }

        }
        while (s!=null);



    }
    public static void Usage() {
        utils.writeLog2("");
    }
}
