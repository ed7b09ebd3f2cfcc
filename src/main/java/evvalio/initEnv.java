package evvalio;

import java.security.KeyStore;

/**
 * Classe che permette di inizializzare l'ambiente
 *
 */
public class initEnv {

    /**
     * Every static method here forwards its arguments unchanged to initEnvutil, so results and
     * exceptions are those of initEnvutil.
     */
    private static initEnvutil ie = null;

    /**
     * Contruttore per la classe initEnv
     */
    public initEnv() {

        // The field is static, so each new initEnv replaces the instance shared by all of them.
        ie = new initEnvutil();
    }

    /**
     * Metodo che permette di inizializzare alcune proprieta' a livello di
     * sistema richieste dalle librerie JSSE e JCE
     *
     * @throws java.lang.Exception
     */
    public static void setSystemProperties() throws Exception {

        initEnvutil.setSystemProperties();
    }

    /**
     * Metodo che permette di NON AGGIORNARE il file di propriet; e caricare in
     * "memoria" i parametri
     *
     * @param propfile path del file di propriet
     * @throws java.lang.Exception
     */
    public static void loadEnv(String propfile) throws Exception {
        initEnvutil.loadEnv(propfile);
    }

    /**
     * Metodo che permette di caricare il provider Bouncy Castle
     *
     * @throws java.lang.Exception
     */
    public static void loadProvider() throws Exception {
        initEnvutil.loadProvider();
    }

    /**
     * Metodo che permette di caricare il keystore specificato
     *
     * @param keyStoreFileName file keystore
     * @param password il pin del keystore
     * @param type il tipo di keystore da caricare -> TIPOVAULT_SMARTCARD
     * TIPOVAULT_PKCS12 TIPOVAULT_KS
     * @throws java.lang.Exception
     */
    public static KeyStore loadCryptographyEnv(String keyStoreFileName, String password, int type) throws Exception {

        // The javadoc lists the accepted types; in parameters they are TIPOVAULT_SMARTCARD = 0,
        // TIPOVAULT_PKCS12 = 1 and TIPOVAULT_KS = 2.
        return initEnvutil.loadCryptographyEnv(keyStoreFileName, password, type);
    }

    /**
     * Metodo che permette di caricare i parametri sul Vault
     *
     * @param prop
     * @return 
     * @throws java.lang.Exception
     */
    public static Vault loadSignEnv(Property prop) throws Exception {

        // A null prop throws NullPointerException before anything is loaded. The three values are
        // passed in the order path, password, vault type.
        return loadSignEnv(prop.get_signature_RepositoryPath(),
                prop.get_signature_SignaturePassword(), prop.get_signature_TipoVault());
    }

    /**
     * Metodo che permette di caricare il file pfx
     *
     * @param keyStoreFileName
     * @param password
     * @param type
     * @return 
     * @throws java.lang.Exception
     */
    public static Vault loadSignEnv(String keyStoreFileName, String password, int type) throws Exception {

        return initEnvutil.loadSignEnv(keyStoreFileName, password, type);
    }

    /**
     * Metodo che permette di caricare le propriet
     *
     * @param keyStoreFileName
     * @param password
     * @return 
     * @throws java.lang.Exception
     */
    public static Vault loadSignEnv(String keyStoreFileName, String password) throws Exception {

        // Unlike the overload above, no vault type is given here.
        return initEnvutil.loadSignEnv(keyStoreFileName, password);
    }

    /**
     * Metodo che permette di caricare la smart card
     *
     * @param password
     * @return 
     * @throws java.lang.Exception
     */
    public static Vault loadSignEnv(String password) throws Exception {

        // Only a password is given, with no file or type; the javadoc says this loads the smart
        // card.
        return initEnvutil.loadSignEnv(password);
    }

    /**
     * Metodo che permette di AGGIORNARE il file di propriet; e caricare la
     * parameters
     *
     * @param password password di connessione alla repository, pu; essere
     * settata a blank
     * @param propFile nome del file properties da associare alla class parameters
     * @throws java.lang.Exception
     */
    public static void loadVerifyEnv(String password, String propFile) throws Exception {

        initEnvutil.loadVerifyEnv(password, propFile);
    }

    /**
     * Metodo che permette di AGGIORNARE il file di propriet; e caricare la
     * parameters
     *
     * @param password password di connessione alla repository, pu; essere
     * settata a blank
     * @param propFile nome del file properties da associare alla class parameters
     * @param policy la policy da utilizzare
     * @throws java.lang.Exception
     */
    public static void loadVerifyEnv(String password, String propFile, String policy) throws Exception {

        // Same as the two-argument overload, but the policy to use is passed explicitly.
        initEnvutil.loadVerifyEnv(password, propFile, policy);
    }

    /**
     * Metodo che permette di caricare il Vault
     *
     * @param keyStoreFileName
     * @param password
     * @param type
     * @return 
     * @throws java.lang.Exception
     */
    public static Vault loadDecryptEnv(String keyStoreFileName, String password, int type) throws Exception {

        return initEnvutil.loadDecryptEnv(keyStoreFileName, password, type);
    }

    /**
     * Metodo che permette di creare il Vault
     *
     * @param password
     * @param keyStoreFileName
     * @param type
     * @return 
     * @throws java.lang.Exception
     */
    public static Vault makeVault(String password, String keyStoreFileName, int type) throws Exception {

        // Unlike loadSignEnv and loadDecryptEnv, the password comes first and the file name
        // second. Swapping them still compiles, since both are Strings.
        return initEnvutil.makeVault(password, keyStoreFileName, type);
    }

    /**
     * Metodo che permette di leggere il file di propriet specificato.
     *
     * @param propfile path del file di propriet
     * @throws java.lang.Exception
     */
    public static void leggiProperties(String propfile) throws Exception {
        initEnvutil.leggiProperties(propfile);
    }

    /**
     * This is the only instance method, so it needs an initEnv object, and creating one also
     * replaces the static ie.
     */
    public void printParameters()
    {
        initEnvutil.printParameters();
    }
}
