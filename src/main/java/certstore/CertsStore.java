/*
 * Gives access to certificate repository folders. Each instance wraps a CertsStoreUtils helper
 * bound to one folder name and forwards its instance calls to it, while the static methods forward
 * to static CertsStoreUtils methods that are not tied to any instance. Callers normally obtain
 * stores from CertStorePool by upper-cased folder name through getInstance. The main method is an
 * interactive console tool: it loads the environment and the pool, then repeatedly shows a
 * numbered menu read from standard input. Choices 1, 3 and 4 change a store and end by calling
 * Save to persist it.
 */
package certstore;

import evvalio.initEnv;
import evvalio.parameters;
import evvalio.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Set;
import java.util.Vector;
import java.util.logging.Logger;

/**
 *  Questa classe fornisce il servizio per
 *  la gestione di un repository di certificati.
 *  Questo è gestito mediante un file indice che ne cataloga il contenuto.
 */

public class CertsStore
{  
           private static Logger logger = Logger.getLogger("evvalio");
           /**
            * Folder name this instance was built for; setCartella changes only this field, not the
            * folder the CertsStoreUtils helper was created with.
            */
           private String Cartella = "";
           /**
            * Helper created in the constructor for the same folder; every instance method except
            * getCartella, setCartella and getCertificateByFilename forwards to it.
            */
           private CertsStoreUtils certsStoreutils = null;
           private static initEnv CT = new initEnv();
           
           /**
            * Binds both this instance and a new helper to dir; the cipher branches of main build
            * instances with dir "" instead of taking them from the pool.
            */
           public CertsStore(String dir){
               Cartella = dir;
               certsStoreutils = new CertsStoreUtils(dir);
           }
           
           /**
            * Returns whatever index the helper holds at the moment; listCertStore fetches it again
            * after loadCA rather than reusing the earlier reference.
            */
           public IndexTable getIndex() {

                       return certsStoreutils.getIndex();
           }

           public void setCartella(String dir){
               Cartella = dir;
           }
           
           public String  getCartella(){
               return Cartella;
           }

           public void setIndex(IndexTable index) {

                       certsStoreutils.setIndex(index);
           }

           /**
            * Static, so the CRL index it returns comes from CertsStoreUtils and not from any
            * folder-bound helper.
            */
           public static IndexTable getIndexCRL() {

                       return CertsStoreUtils.getIndexCRL();
           }


           public static void setCartellaPolicy(String dir) {
           }

           public static void setIndexCipher(IndexTable index) {

                       CertsStoreUtils.setIndexCipher(index);
           }

           public static IndexTable getIndexCipher() {

                       return CertsStoreUtils.getIndexCipher();
           }

           /**
            * In main, init runs after a store is taken from the pool and before certificates are
            * imported, added or checked.
            */
           public static void init() throws Exception{
                       CertsStoreUtils.init();
           }                      

           public static void saveCRL() {

                       CertsStoreUtils.saveCRL();
           }
           
           
           /**
            * Pool lookup by upper-cased folder name, so "cns" and "CNS" give the same store;
            * cartella must not be null, since toUpperCase is called on it.
            */
           public static CertsStore getInstance(String cartella) throws Exception{
               return CertStorePool.getCertStore(cartella.toUpperCase());
           }
           
           
           /**
            * Menu loop: it stops when readLine returns null at end of input or when option 7 sets
            * s to null, and any number without a case simply shows the menu again.
            */
           public static void main(String[] args) throws Exception{
               new initEnv();
               // The properties path is relative to the working directory, as is the policy file
               // passed to the pool below.
               initEnv.loadEnv("conf/Evvalio.properties");
               InputStreamReader reader =  new InputStreamReader(System.in);
               BufferedReader myInput = new BufferedReader(reader);
               String s = null;
               // Loads the pool with the fixed store password from parameters and the policy file;
               // the stores later taken by name come from this pool.
               CertStorePool.load(parameters.PAR_CERTSTOREKEY_PWD,"conf/Policy.properties",false);
               CertsStore cs = null;
               do {
                   System.out.println("scegliere una delle seguenti azioni: ");
                   System.out.println("     remove (1)");
                   System.out.println("     removeall (2)");
                   System.out.println("     creacarep (3)");
                   System.out.println("     addcert (4)");
                   System.out.println("     checkintegrityrep (5)");
                   System.out.println("     listrep (6)");
                   System.out.println("     quit (7)");
                   s = myInput.readLine();
                   if (s != null) {
                   // A line that is not an integer makes parseInt throw NumberFormatException,
                   // which leaves main.
                   int valore = Integer.parseInt(s);
                   int ret = 0;
                   switch (valore) {
                   case 1: //remove
                       System.out.println("Inserire la password del certstore ");
                       s = myInput.readLine();

/*TODO AGGIUNGERE CONTROLLO SULLA PASSWORD*/

                       System.out.println("Scegliere il tipo di certificato da eliminare cifra|ca");
                       s = myInput.readLine();
                       // Only cifra, in any case, selects the cipher branch; every other answer,
                       // not just ca, goes to the CA branch.
                       if (s.toLowerCase().equals("cifra")) {
                           cs = new CertsStore("");
                           CertsStore.loadCipher();
                           ret = cs.removeOne(args[2],parameters.TIPO_CIFRA);
                           // Save runs only when removeOne returns 0, here and in the CA branch
                           // below.
                           if (ret == 0)  cs.Save(parameters.TIPO_CIFRA,null);
                       } else {//rimozione certificati da REPOSITORY
                           System.out.println("Scegliere il tipo di certificato da eliminare (cnipa|telematicodogane|telematicoentrate|telematicoterritorio|cns)");
                           s = myInput.readLine();
                           // The typed store name is upper-cased before the pool lookup, as in
                           // getInstance.
                           cs = CertStorePool.getCertStore(s.toUpperCase());
                           System.out.println("Digitare il nome file da eliminare");
                           s = myInput.readLine();
                           ret = cs.removeOne(s,parameters.TIPO_CA);
                           if (ret == 0)  cs.Save(parameters.TIPO_CA,args[3]);
                       }
                       break;
                   case 2: //remove all
                       System.out.println("Inserire la password del certstore ");
                       s = myInput.readLine();

/*TODO AGGIUNGERE CONTROLLO SULLA PASSWORD*/

                       System.out.println("Scegliere il tipo di certificato da eliminare cifra|ca");
                       s = myInput.readLine();
                       if (s.toLowerCase().equals("cifra")) {
                           cs = new CertsStore("");
                           CertsStore.loadCipher();
                           ret = cs.removeOne(args[2],parameters.TIPO_CIFRA);
                           if (ret == 0)  cs.Save(parameters.TIPO_CIFRA,null);
                       } else {//rimozione certificati da REPOSITORY
                           System.out.println("Scegliere i certificati da eliminare (cnipa|telematicodogane|telematicoentrate|telematicoterritorio|cns)");
                           s = myInput.readLine();
                           cs = CertStorePool.getCertStore(s.toUpperCase());
                           // Builds the CA folder path, e.g. input cns gives PAR_CERTSSTORE +
                           // "/CA/CNS", the same layout IndexTable.secureLoad reads its index
                           // from; removeAll is not followed by Save.
                           String cartella = parameters.PAR_CERTSSTORE+"/CA/"+s.toUpperCase();
                           cs.removeAll(cartella);
                       }
                       break;
                   // The static loads (init, loadCipher, loadFirma) run before addAll imports the
                   // folder with type "3". The password typed afterwards is used by Save.
                   case 3://creacarep
                       System.out.println("Scegliere la cartella destinazione");
                       s = myInput.readLine();
                       cs = CertStorePool.getCertStore(s.toUpperCase());
                       CertsStore.init();
                       CertsStore.loadCipher();
                       CertsStore.loadFirma();
                       System.out.println("Impostare la cartella contenente i certificati da importare");
                       s = myInput.readLine();
                       Vector errori = new Vector();
                       cs.addAll(s,parameters.TIPO_ALL,errori);
                       System.out.println("TERMINATA CREAZIONE CAREP");
                       System.out.println("Digitare la password del certstore");
                       s = myInput.readLine();
                       cs.Save(parameters.TIPO_ALL,s);
                       break;
                   case 4://addcert
                       // Cipher work uses a store built with an empty folder name and needs
                       // loadCipher first; the ca branch replaces cs with a pool store.
                       cs = new CertsStore("");
                       CertsStore.loadCipher();
                       utils.writeLog2("Digitare il tipo di certificato ca|cifra");
                       s = myInput.readLine();
                       // Only ca, ignoring case, picks the CA branch; any other answer is treated
                       // as cipher.
                       if (s.toLowerCase().equals("ca")){
                           utils.writeLog2("Scegliere la cartella destinazione");
                           s = myInput.readLine();
                           cs = CertStorePool.getCertStore(s.toUpperCase());
                           CertsStore.init();
                           utils.writeLog2("Digitare il nome del file da aggiungere");
                           s = myInput.readLine();
                           cs.addFile(s,parameters.TIPO_CA);
                           utils.writeLog2("Digitare la password cel certstore");
                           s = myInput.readLine();
                           cs.Save(parameters.TIPO_CA,s);
                       } else {
                           utils.writeLog2("Scegli la modalita cartella|file");
                           s = myInput.readLine();
                           if (s.toLowerCase().equals("cartella")){
                               utils.writeLog2("digita il path della cartella");
                               s = myInput.readLine();
                               File fd = new File(s);
                               // A path that is not a directory, or an empty directory, breaks out
                               // of the switch, so Save and the success message are skipped.
                               if (!fd.isDirectory()) {
                                   utils.writeLog2("La cartella non esiste");
                                   break;
                               } else {
                                   // fd.list returns bare names, so each is joined to the typed
                                   // folder with "/"; the codes returned by addFile are not
                                   // checked in folder mode, unlike single-file mode, where a
                                   // non-zero code skips Save.
                                   String[] filenames = fd.list();
                                   int size = filenames.length;
                                   if (size==0){
                                       utils.writeLog2("Nessun certificato presente nella cartella "+s);
                                       break;
                                   }
                                   for (int i=0;i<size;i++) cs.addFile(s+"/"+filenames[i],parameters.TIPO_CIFRA);
                               }
                           }
                           else {
                               utils.writeLog2("Specificare il nome del file");
                               s = myInput.readLine();
                               ret = cs.addFile(s,parameters.TIPO_CIFRA);
                               if (ret!=0) break;
                           }
                           utils.writeLog2("Digitare la password cel certstore");
                           s = myInput.readLine();
                           cs.Save(parameters.TIPO_CIFRA,s);
                       }
                       // Reached after the ca branch or a cipher import that was saved; the break
                       // paths above skip it.
                       utils.writeLog2("Certificato aggiunto");
                       break;
                   case 5:
                       utils.writeLog2("Scegliere il tipo di certificato");
                       s = myInput.readLine();
                       cs = CertStorePool.getCertStore(s.toUpperCase());
                       // init runs before the static checkIntegrityAll, so the check does not go
                       // through the chosen store's helper.
                       CertsStore.init();
                       CertsStore.checkIntegrityAll();
                       break;
                   // Setting s to null makes the while test end the loop.
                   case 7:
                       s = null;
                       break;
                   default:
                       break;
                   }
                   }
               }while (s!=null);

           }
           
           /**
            * Prints help text through utils.writeLog2, one call per line, ending with two empty
            * lines.
            */
           public static void Usage() {
                   utils.writeLog2("\nevvalio.CertsStore usage:");
                   utils.writeLog2("\nremove ca|cifra nomefile(senza estensione) password");
                   utils.writeLog2("[rimuove il certificato nomefile.cer dai certificati di ca (cifra)]");
                   utils.writeLog2("\naddcert ca|cifra password nomefile");
                   utils.writeLog2("[aggiunge il certificato nomefile.cer ai certificati di ca (cifra)]");
                   utils.writeLog2("creacarep nome_cartella password");
                   utils.writeLog2("[Crea il repository dei certificati di ca e cifra a partire dai certificati presenti nella cartella nome_cartella]");
                   utils.writeLog2("checkintegrityrep password");
                   utils.writeLog2("[Controlla l'integrita del repository dei certificati di ca]");
                   utils.writeLog2("listrep password");
                   utils.writeLog2("[Visualizza i certificati di ca (cifra) presenti nel repository]");
                   utils.writeLog2("ripristinacarep password");
                   utils.writeLog2("[Esegue il recover, dove possibile, del repository dei certificati di ca]");
                   utils.writeLog2("");
                   utils.writeLog2("");
           }

           public static int loadCRL() {
               return CertsStoreUtils.loadCRL();
           }
           
           /**
            * main calls loadCipher before any cipher removal or addition, and calls it together
            * with init and loadFirma before creacarep.
            */
           public static int loadCipher() throws Exception {
                       return CertsStoreUtils.loadCipher();
           }
           public static int loadFirma() throws Exception {
                       return CertsStoreUtils.loadFirma();
           }

           /**
            * Instance-level load through this store's helper; listCertStore calls it after init,
            * with the same password that loaded the pool.
            */
           public int loadCA(String password) throws Exception {
                       return certsStoreutils.loadCA(password);
           }

           public boolean isIn(String id, String tipo) throws Exception {
                       return certsStoreutils.isIn(id,tipo);
           }                      

           /**
            * Returns the helper's folder-wide integrity result when hashDN is indexed as TIPO_CA,
            * otherwise parameters.ERR_NOT_EXIST with no check, so a present hashDN gets the result
            * for the whole folder.
            */
           public int checkIntegrityOne(String hashDN) throws Exception{
                       return certsStoreutils.isIn(hashDN,parameters.TIPO_CA) ? certsStoreutils.checkIntegrityCartella() : parameters.ERR_NOT_EXIST;
           }
           public int recoverCARep() throws Exception {
                       return certsStoreutils.recoverCARep();
          }
           /**
            * Check Integrity of all stored certificates
            * @return
            * @throws Exception
            */
           public static int checkIntegrityAll() throws Exception {
                       return CertsStoreUtils.checkIntegrityAll();
                  }
           public int checkIntegrityCartella() throws Exception {
                       return certsStoreutils.checkIntegrityCartella();
                  }
           /**
            * Persists through this store's helper for the given type; the cipher removals in main
            * pass null as password, the other callers a typed or given value.
            */
           public void Save( String tipo, String password) throws Exception {
                       certsStoreutils.Save(tipo,password);
                      }
           /**
            * This overload takes a file path, the one further down an already parsed certificate;
            * both return the helper's code, which main checks only in single-file cipher mode.
            */
           public int addFile(String filename,String tipo) throws Exception{
                       return certsStoreutils.addFile(filename,tipo);
                  }
           public int addAll(String dir,String tipo,Vector errori) throws Exception{
                       return certsStoreutils.addAll( dir,tipo,errori);
                  }
           public void removeAll( String path) {
                       certsStoreutils.removeAll(path);
                   }

           public int removeOne( String hashDN,String tipo) {
                       return certsStoreutils.removeOne(hashDN,tipo);
                   }
           public X509Certificate getCertificate(String hashDN,String tipo) throws Exception{
                       return certsStoreutils.getCertificate(hashDN,tipo);
            }
           public Set getSelfSignedCertificates(String tipo) throws IOException, CertificateException, NoSuchProviderException{
                       return certsStoreutils.getSelfSignedCertificates(tipo);
            }
           /**
            * Although this is an instance method, it forwards to a static helper method, so its
            * result does not depend on this store's folder.
            */
           public X509Certificate getCertificateByFilename(String filename) throws Exception{
                       return CertsStoreUtils.getCertificateByFilename(filename);
            }
           public int addFile(X509Certificate x509,String tipo)   throws Exception {
                return certsStoreutils.addFile(x509,tipo);
                  }
    }
