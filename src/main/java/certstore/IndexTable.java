/*
 * Keeps an in-memory table from String keys to entries and persists it with Java serialization,
 * either plainly or together with an RSA signature file. The list methods read entries as Object
 * arrays whose element 0 is a String and element 1 a Date, plus a String at element 2 in list and
 * listCipher. The signing keys live in a static Vault opened through setSignKeys and shared by
 * every instance. secureSave signs with that vault's key pair and secureLoad verifies with it, so
 * setSignKeys must run before either one. Both loaders read through a stream that resolves only a
 * fixed set of classes.
 */
package certstore;

import evvalio.RSA;
import evvalio.Vault;
import evvalio.parameters;
import evvalio.util;
import evvalio.utils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;

public class IndexTable
{
                /**
                 * Backing table, replaced as a whole by load and by a secureLoad that returns 0;
                 * each Hashtable method is synchronized on its own.
                 */
                private Hashtable index = null;
                /**
                 * Static, so every IndexTable signs and verifies with the same vault, whichever
                 * instance opened it.
                 */
                private static Vault _vault = null;
                /**
                 * Set once the vault has opened; setSignKeys does nothing after that.
                 */
                private static boolean opened = false;
                /**
                 * Class names the index stream may resolve: the table itself, its String keys and
                 * values, Dates, and the Object and String arrays used as entries. Matching is by
                 * exact name, so any other class in a file, a subclass of these included, makes
                 * reading fail.
                 */
                private static final String[] INDEX_CLASSES = {
                        "java.util.Hashtable",
                        "java.lang.String",
                        "java.util.Date",
                        "[Ljava.lang.Object;",
                        "[Ljava.lang.String;"
                };

                /**
                 * Wraps is in an ObjectInputStream whose resolveClass passes only names found in
                 * INDEX_CLASSES to the default resolver; any other class stops reading with
                 * InvalidClassException, which load turns into its generic error and secureLoad
                 * into return code 1.
                 */
                private static ObjectInputStream openIndexStream(InputStream is) throws IOException {
                        return new ObjectInputStream(is) {
                                protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                                        String name = desc.getName();
                                        for (int i = 0; i < INDEX_CLASSES.length; i++) {
                                                if (INDEX_CLASSES[i].equals(name)) return super.resolveClass(desc);
                                        }
                                        throw new InvalidClassException(name, "tipo non ammesso nell'indice");
                                }
                        };
                }

                /**
                 * Initial capacity 250 and load factor 0.75, so the first rehash comes as the
                 * table grows past 187 entries (250 × 0.75, truncated).
                 */
                public IndexTable()
                           {
                                   index=new Hashtable(250,(float)0.75);
                           }

                        /**
                         * Opens the PKCS12 vault at repos with pwd only on the first successful
                         * call; later calls keep the existing vault even when their arguments
                         * differ. If Open throws, opened stays false and a later call repeats both
                         * steps.
                         */
                        public synchronized void setSignKeys( String repos, String pwd) throws Exception {
                                if (!opened) {
                                        _vault = new Vault(repos, "PKCS12");
                                        _vault.Open(pwd);
                                        opened = true;
                                }
                        }

                /**
                 * Counts keys by walking the key set, so the result is the number of entries;
                 * listCertStore reads it after loadCA.
                 */
                public int getSize( )
                           {
                                   Iterator it = index.keySet().iterator();
                                   int count=0;
                                           while(it.hasNext()) {
                                                        it.next();
                                                        count++;
                                           }
                                   return count;
                           }

                /**
                 * Despite its name, it returns an iterator over the keys; the iterator is
                 * fail-fast if the table changes structurally while it is in use.
                 */
                public Iterator  getValues( )
                           {
                                   return index.keySet().iterator();
                           }

                /**
                 * Prints each entry whose element 0 contains da_cercare, ignoring case; null
                 * becomes "", which indexOf finds in every string, so every entry is printed. For
                 * example, filter "ca" matches "Root CA 1" because both sides are lower-cased
                 * first. Each entry must be an Object array with a String at 0, a Date at 1 and a
                 * String at 2, or the casts throw.
                 */
                public void  list(String da_cercare  )
                           {
                            Iterator it = index.keySet().iterator();
                            int count=0;
                          if( da_cercare==null ) da_cercare="";
                                  Object key = null;
                            Object[] values =   null ;
                                   while(it.hasNext()) {
                                                key =         it.next();
                                                values =         getValue((String) key);
                                                if( ((String)values[0]).toLowerCase().indexOf( da_cercare.toLowerCase() )   != -1 )
                                                {
                                                        evvalio.utils.writeLog4( (String) key);
                                                        evvalio.utils.writeLog4( "            " + (String)values[0] );
                                                        evvalio.utils.writeLog4( "            " + (Date)values[1] );
                                                        evvalio.utils.writeLog4( "            " + (String)values[2] );
                                                        count++;
                                                }
                                  }
                          // The count printed is the number of matching entries, not the size of
                          // the table.
                          evvalio.utils.writeLog4("");

                          evvalio.utils.writeLog4("Presenti "  + count +  " elementi nello store dei certificati di CA");
                          evvalio.utils.writeLog4(" che rispettano i criteri di ricerca: "  + da_cercare);
                          evvalio.utils.writeLog4("");
                           }

                /**
                 * Uses the same matching as list but prints only elements 0 and 1; element 0 is
                 * printed without a cast, though the filter still casts it to String.
                 */
                public void  listCRL (String da_cercare)
                           {
                            Iterator it = index.keySet().iterator();
                            int count=0;
                            Object     key = null;
                            Object[] values = null;
                                        if( da_cercare==null ) da_cercare="";
                                        while(it.hasNext()) {
                                                key =         it.next();
                                                values =         getValue((String) key);
                                                if( ((String)values[0]).toLowerCase().indexOf( da_cercare.toLowerCase() )   != -1 )
                                                {
                                                        evvalio.utils.writeLog4((String) key);
                                                        evvalio.utils.writeLog4("            " + values[0] );
                                                        evvalio.utils.writeLog4("            " + (Date)values[1] );
                                                        count++;                                
                                                }
                          }
                          evvalio.utils.writeLog4("");
                          evvalio.utils.writeLog4("Presenti "  + count +  " elementi nello store deelle CRL");
                          evvalio.utils.writeLog4(" che rispettano i criteri di ricerca");
                          evvalio.utils.writeLog4("");
                           }

                /**
                 * Uses the same matching as list, then compares element 2 with
                 * parameters.PRESELEZIONATO to print whether the entry is preselected, so element
                 * 2 must not be null.
                 */
                public void  listCipher (String da_cercare)
                {
                               Iterator it = index.keySet().iterator();
                               int count=0;
                                           Object key = null;
                               Object[] values = null;
                                           if( da_cercare==null ) da_cercare="";
                                           while(it.hasNext()) {
                                                        key =         it.next();
                                                        values =         getValue((String) key);
                                                        if( ((String)values[0]).toLowerCase().indexOf( da_cercare.toLowerCase() )   != -1 )
                                                               {
                                                                       evvalio.utils.writeLog4((String) key);
                                                                       evvalio.utils.writeLog4("            " + (String)values[0] );
                                                                       evvalio.utils.writeLog4("            " + (Date)values[1] );
                              
                                                                       if( ((String)values[2]).equals(parameters.PRESELEZIONATO) )
                                                                       {
                                                                               evvalio.utils.writeLog4("            preselezionato");
                                                                       }
                                                                       else
                                                                       {
                                                                               evvalio.utils.writeLog4("            non preselezionato");
                                                                       }
                               
                                                                       count++;
                                                               }
                                           }
                                           evvalio.utils.writeLog4("");
                                           evvalio.utils.writeLog4("Presenti "  + count +  " elementi nello store dei certificati di CIFRA");
                                           evvalio.utils.writeLog4(" che rispettano i criteri di ricerca");
                                           evvalio.utils.writeLog4("");
                }

                /**
                 * Both overloads replace any entry already stored under key; Hashtable rejects a
                 * null key or value with NullPointerException.
                 */
                public void addValues(String key,Object[] value  )
                           {
                                   index.put( key,value);
                           }

                public void addValues(String key,String value  )
                        {
                                index.put( key,value);
                        }

                /**
                 * Removing a key that is not present changes nothing.
                 */
                public void removeValue(String key)
                           {
                                   index.remove( key );
                           }

    /**
     * Returns null for an unknown key; a stored value that is not an Object array throws
     * ClassCastException.
     */
    public Object[]  getValue(String key  )
    {
        return (Object[]) index.get( key );
    }
    
    
    /**
     * Serialize Index Struct to Storage for persistence
     * @param filename File name to which serialize Index Struct
     * @throws Exception
     */
    public void  save(String filename)  throws Exception {

        // Writes the table without a signature. An IOException is logged and rethrown.
        try {
            FileOutputStream f = new FileOutputStream(filename);
            ObjectOutputStream out = new ObjectOutputStream(f);
            // Only the table is written: load can read it back, but secureLoad also needs a
            // matching .sig, which this method does not produce.
            out.writeObject(this.index);
            out.flush();
            out.close();
        }catch (IOException e) {
            e.printStackTrace();
            evvalio.utils.writeLog1("Fallito aggiornamento degli index" + e.getMessage());
            throw e;
        }
    }

                /**
                 * Writes the index and then its signature, an empty table too.
                 */
                public void  secureSave(String filename, String password)  throws Exception{
                                        FileOutputStream f  = null;
                                        FileOutputStream f2 = null;
                                        ObjectOutputStream out = null;
                                           // Entry count, used only in the log message for a file
                                           // that does not yet exist.
                                           int c = index.size();

                                           try {
                                                                        File fd = new File( filename);
                                                                        if (!fd.exists()) {
                                                                                        evvalio.utils.writeLog4("Il file " + filename+ " non esiste. " +
                                                                                                        "Il file sara' creato e aggiornato con " + c  + " entries");
                    
                                                                        }
                                                                        // Opening the stream creates or truncates the index
                                                                        // file before anything is written to it.
                                                                        f = new FileOutputStream(filename);
                                                                        out = new ObjectOutputStream(f);
                                                                        out.writeObject(this.index);
                                     
                                                                        // The bytes to sign are read back from the index
                                                                        // file through fd, not taken from the object stream;
                                                                        // secureLoad also verifies the file's bytes.
                                                                        byte[] sensitivedata = evvalio.util.getBytesFromIs( new FileInputStream(fd) ,0);
                                    
                                                                        // This check runs after the table has been written,
                                                                        // so when it throws, the index file is already
                                                                        // rewritten and any existing .sig file is left
                                                                        // unchanged.
                                                                        if (_vault == null) {

/*CHIAVE DI FIRMA NON IMPOSTATA*/

                                                                                        evvalio.utils.writeLog1("Chiavi di firma non impostate. Vault null");
                                                                                        throw new Exception("Chiavi di firma non impostate");
                                                                        }
                                      
                                                                        // Signs with the vault's key pair at index 1;
                                                                        // secureLoad sets up the same pair to verify, so
                                                                        // both must use the same vault.
                                                                        evvalio.RSA.setData((RSAPrivateKey) _vault.getPrivateKey(1),(RSAPublicKey)  _vault.getPublicKey(1),  sensitivedata );
                                                                        byte[] signedData = evvalio.RSA.sign((RSAPrivateKey) _vault.getPrivateKey(1));

                                                                        fd = new File( filename+".sig");
                                                                        if (!fd.exists()) {
                                                                                        evvalio.utils.writeLog4("Il file " + filename+ ".sig non esiste. " +
                                                                                                        "Il file sara' creato e aggiornato");
                                            
                                                                        }
                                    
                                                                        // The raw signature bytes go to filename + ".sig"
                                                                        // and replace any earlier signature; for example,
                                                                        // "index" gets "index.sig", the name secureLoad
                                                                        // looks for.
                                                                        f2 = new FileOutputStream(filename+".sig");

                                                                        f2.write(signedData );
                                            } catch (IOException e) {
                                                        // An IOException is logged and, as any other failure
                                                        // such as the missing-vault exception, reaches the caller.
                                                        e.printStackTrace();
                                                        evvalio.utils.writeLog2(e.getMessage());
                                                        throw e;
                                           } finally {
                                                        // Each stream is closed in its own try, so a failing
                                                        // close neither stops the other closes nor replaces
                                                        // an exception already thrown.
                                                        try{
                                                               if (f !=null) f.close();
                                                        } catch (Exception ee) {}
                                                        try{
                                                             if (f2 !=null) f2.close();
                                                        } catch (Exception ee) {}
                                                        try{
                                                            if (out !=null) out.close();
                                                        } catch (Exception ee) {}
                                           }

                }

                /**
                 * Reads the table without checking any signature. A missing file throws at once.
                 * Any other failure, such as a class that is not allowed or a top-level object
                 * that is not a Hashtable, is printed and rethrown as a generic error naming the
                 * file, and the current table is kept.
                 */
                public void  load( String filename)  throws Exception{
                          File ind = new File(filename);
                          if (!ind.exists()) {
                                                                throw new Exception("Il file " + filename+ " non esiste");
                          }
                          try {

                                              FileInputStream fis = new FileInputStream( filename );
                                              try {
                                                      ObjectInputStream in = openIndexStream(fis);
                                                      this.index = (Hashtable) in.readObject();
                                                      in.close();
                                              } finally {
                                                      fis.close();
                                              }
                          } catch( Exception e)  {
                              e.printStackTrace();
                              throw new Exception("Errore di caricamento di " + filename);
                          }
                }

                /**
                 * Loads the index of CA folder cartella only if its signature verifies. Returns 0
                 * on success and 1 when index.sig or index is missing, when the signature does not
                 * verify or when the bytes do not deserialize; the table changes only when the
                 * result is 0.
                 */
                public int  secureLoad(String cartella , String password) throws Exception {

                                        int ret = 0;
                                        // For example, cartella CNS gives PAR_CERTSSTORE +
                                        // "/CA/CNS/index", with the signature at the same path
                                        // plus ".sig".
                                        String indice = parameters.PAR_CERTSSTORE+"/CA/"+cartella +"/index";


                                        File signed = new File( indice+".sig");
                                        File ind = null;
                                        FileInputStream in1 = null;
                                        FileInputStream in2 = null;
                                        // The .sig file is checked first, so a folder with neither
                                        // file logs only the missing .sig.
                                        if (signed.exists()) {
                                                        ind = new File(indice);
                                                        if (ind.exists()) {
                                                                in1 = new FileInputStream(signed );
                                                                byte[] signedData = evvalio.util.getBytesFromIs( in1 ,0);

                                                                in2 = new FileInputStream(ind );
                                                                byte[] sensitivedata = evvalio.util.getBytesFromIs( in2 ,0);

                                                                        // setSignKeys must already have set _vault; if it is
                                                                        // null, this line throws instead of the method
                                                                        // returning 1.
                                                                        evvalio.RSA.setData( (RSAPrivateKey) IndexTable._vault.getPrivateKey(1), (RSAPublicKey) IndexTable._vault.getPublicKey(1),  sensitivedata );

                                          // Verifies over the whole index file as read, so any
                                          // change to the file since secureSave makes res false.
                                          boolean res = evvalio.RSA.verify( signedData,  sensitivedata );
                                                                if (!res) {
                                                                                        evvalio.utils.writeLog1("Il file " + indice+ " non e' integro");
                                                                                        ret = 1;
                                                                } else {
                                                                        // Deserializes from the verified bytes in memory
                                                                        // instead of reopening the file, so the table read
                                                                        // is the one that was checked.
                                                                        ByteArrayInputStream fis = new ByteArrayInputStream(sensitivedata);
                                                                        try {
                                                                                ObjectInputStream oin = openIndexStream(fis);
                                                                                this.index = (Hashtable) oin.readObject();
                                                                                oin.close();
                                                                        } catch( Exception e)  {
                                                                                e.printStackTrace();
                                                                                evvalio.utils.writeLog1("ERRORE di lettura in memoria di " + indice);
                                                                                ret = 1;
                                                                        }
                                                                }

                                                        } else {
                                                                evvalio.utils.writeLog4("Il file " + indice + " non e' presente");
                                                                ret = 1;
                                                        }
                                        } else {
                                                evvalio.utils.writeLog4("Il file " + indice +".sig non e' presente");
                                                ret = 1;
                                        }
                                        try {
                                                if (in1 != null) in1.close();
                                                if (in2 != null) in2.close();
                                        } catch (Exception e) {}
                                        return ret;
                }
}
