/*
 * Wraps a Java KeyStore that is either a keystore file or a PKCS#11 smartcard, and looks up keys
 * and certificates in it by alias or by a key-usage bit index. A constructor fixes the vault kind,
 * path and keystore type. Open then stores the password and loads the store, and every lookup
 * method reads that loaded store and password, so Open must be called first. Loading also sets the
 * provider name on signer, countersigner and decrypter: the smartcard PKCS#11 provider for
 * smartcards, "BC" for files. Other methods rewrite the store under a new password or copy its key
 * entries into another keystore file.
 */
package evvalio;

import exceptions.RepositoryException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.Key;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.Vector;

public class vaultutil {
	
	/**
	 * Set only by Open; lookups on an instance that was never opened fail on this null.
	 */
	private KeyStore keystore = null;
	/**
	 * Static, so one value is shared by every instance; it is only stored and returned here.
	 */
	private static Provider provider=null;
	private String providername = null;
	private String keystorepath = null;
	private String password = null;
	private int keyusageflag = 1;
	private PrivateKey privateKey=null;
	private X509Certificate certificate=null;
	/**
	 * Vault kind from the parameters constants, chosen by the constructors from the path string
	 * and tested by loadCryptographyEnv.
	 */
	private int tipo=0;
	/**
	 * Keystore type name passed to KeyStore.getInstance for file vaults, for example "PKCS12".
	 */
	private String tipoKs="";
	/**
	 * Empty means KeyStore.getInstance is called without a provider, so the platform picks one.
	 */
	private String KsproviderName="";
	
	
	/**
	 * The string "smartcard", in any case, selects the smartcard kind; any other path is the
	 * generic keystore kind whatever its extension.
	 */
	public vaultutil(String ks,String tipo_ks,String provider){
		this.keystorepath = ks;
		
		if (ks.equalsIgnoreCase("smartcard")){ 
			tipo = parameters.TIPOVAULT_SMARTCARD; 
		} else tipo = parameters.TIPOVAULT_KS;
		KsproviderName= provider;
		tipoKs =tipo_ks;
				
	}
	
	/**
	 * A path ending in p12, pfx or pkcs12, compared in lower case, selects PKCS12; "cert.PFX"
	 * gives PKCS12 and "store.jks" the generic kind. For a smartcard the path stays null, and the
	 * provider name stays empty.
	 */
	public vaultutil(String ks,String tipo_ks){
		
		if (ks.equalsIgnoreCase("smartcard")){ 
			tipo = parameters.TIPOVAULT_SMARTCARD; 
		}else if ((ks.toLowerCase().endsWith("p12"))||(ks.toLowerCase().endsWith("pfx"))||(ks.toLowerCase().endsWith("pkcs12"))){ 
			tipo = parameters.TIPOVAULT_PKCS12;
			this.keystorepath = ks;
		} else {
			tipo = parameters.TIPOVAULT_KS;
			this.keystorepath = ks;
		}
		tipoKs =tipo_ks;
	}

	/**
	 * The password is kept because the key lookups pass it again to getKey.
	 */
	public void Open(String pwd)throws Exception{
		
		password = pwd;
		keystore=loadCryptographyEnv();
		
	}
	
	public void copyKS(Vault v){
	}
	
	/**
	 * For file vaults, a missing file gives RepositoryException code 1 and an unreadable one code
	 * 2, both before any stream is opened. A tipo matching neither branch returns null.
	 */
	public KeyStore loadCryptographyEnv() throws Exception {
		FileInputStream fis = null;
		KeyStore ks=null;
		
		if (tipo==parameters.TIPOVAULT_SMARTCARD) {	
		
		ks=KeyStore.getInstance("PKCS11", "SunPKCS11-smartcard");
		// A PKCS#11 store is loaded with no stream; the password serves as the token PIN.
		ks.load(null, password.toCharArray());
		signer.setProviderName("SunPKCS11-smartcard");
		countersigner.setProviderName("SunPKCS11-smartcard");
		decrypter.setProviderName("SunPKCS11-smartcard");
		utils.writeLog4(ks.toString());
		
		}
		
		else if (tipo==parameters.TIPOVAULT_PKCS12||tipo==parameters.TIPOVAULT_KS){
				
				  // Check the file
				  File fd = new File(keystorepath);
				  if(!fd.exists()){
						throw new RepositoryException("Il repository di firma "+keystorepath+" non e' presente", 1);
		          }
				  if(!fd.canRead()){
						throw new RepositoryException("Il repository di firma "+keystorepath+" non puo' essere letto", 2);
				  }
				  fis = new FileInputStream(keystorepath);
			  	if (KsproviderName.equals("")) ks = KeyStore.getInstance(tipoKs);
				else ks = KeyStore.getInstance(tipoKs,KsproviderName);
				//Load the keyStore
		    try{
			// A load IOException whose message ends in "illegal key size" becomes code 2, and any
			// other IOException becomes code 3. The stream is closed before either is thrown.
			ks.load(fis, password.toCharArray());
	        } catch (IOException ioe){ 	
	        	ioe.printStackTrace();
	        	fis.close();
	        	if (ioe.getMessage().toLowerCase().endsWith("illegal key size")) throw new RepositoryException("JCE Policy Files non installate", 2);
        		else throw new RepositoryException("Password errata o formato del repository non riconosciuto", 3);
	        }
			

			//close the stream
				fis.close();
				// Only reached after a successful file load, so the provider names are switched to
				// BC only when the store opened.
				signer.setProviderName("BC");
				countersigner.setProviderName("BC");
				decrypter.setProviderName("BC");
		}
	
		return ks;
	}
	
	/**
	 * Writes the loaded keystore back to keystorepath, protected by the given password, which
	 * also protects every key entry from now on.
	 */
	public void cambioPassword(String keyStorePassword) throws Exception{
		FileOutputStream keyStoreOutputStream = null;
		if(keystore != null){
			// Each key entry is read with the current password and written back under the new one,
			// keeping its chain. Certificate-only entries are not touched.
			Enumeration en = keystore.aliases();
			while (en.hasMoreElements()) {
				String alias = (String) en.nextElement();
				if (keystore.isKeyEntry(alias))
					keystore.setKeyEntry(alias, keystore.getKey(alias, password.toCharArray()), keyStorePassword.toCharArray(), keystore.getCertificateChain(alias));
			}
			// The file is overwritten only after every entry has been re-protected. If no store is
			// loaded, nothing is written.
			keyStoreOutputStream = new FileOutputStream(keystorepath);
			keystore.store(keyStoreOutputStream, keyStorePassword.toCharArray());
			// Updated only after store succeeds, so later getKey calls use the password the file
			// now has.
			password = keyStorePassword;
		}
		if(keyStoreOutputStream != null) keyStoreOutputStream.close();
	}

	
	public void copiaKs(String pin,String keystorepath_nuovo,String kstipo)throws Exception{
		// An empty provider makes the four-argument version use KeyStore.getInstance without a
		// provider.
		copiaKs( pin,keystorepath_nuovo, kstipo,"");
	}
	
	/**
	 * Copies every key entry of the opened keystore into the keystore at keystorepath_nuovo, protecting
	 * each key with pin. Open must have been called first.
	 */
	public void copiaKs(String pin,String keystorepath_nuovo,String kstipo,String provider)throws Exception{
		FileInputStream fis2=null;
		FileOutputStream fos=null;
		
		X509Certificate cert=null;
		KeyStore keystore_nuovo=null;
		
		
		if (provider.equals("")) keystore_nuovo = KeyStore.getInstance(kstipo);
		else keystore_nuovo = KeyStore.getInstance(kstipo,provider);
		
		// caricamento keystore esistente o creazione di uno nuovo
		try{
			File fd = new File(keystorepath_nuovo);
			
			// An existing target is loaded with pin, so its other entries are kept and the copied
			// keys are merged in. A missing target starts as an empty store.
			if(fd.exists()){	
				fis2 = new FileInputStream(keystorepath_nuovo);
				keystore_nuovo.load(fis2,pin.toCharArray());
			} else keystore_nuovo.load(null,null);
			
		}catch(Exception e){
			e.printStackTrace();
			if (e.getMessage().toLowerCase().endsWith("illegal key size")) System.out.println("JCE Policy Files non installate");
			else System.out.println("Password errata o formato del repository non riconosciuto");
			// On a load failure nothing is written and the exception reaches the caller.
			throw e;
		}
		Enumeration enumer = keystore.aliases();
		
		while (enumer.hasMoreElements()){
			String alias=(String) enumer.nextElement();
			
			if (keystore.isKeyEntry(alias) ) {
				System.out.println("Selezionato certificato relativo all'alias \"" + alias + "\"");
				// A key entry without a certificate or key throws before the target is written, so
				// the target file is left as it was.
				cert=(X509Certificate)keystore.getCertificate(alias);
				if(cert==null)
				throw new Exception("Certificato relativo all'alias " + alias + " non trovato");
				
				Key selectedSignatureKey=keystore.getKey(alias,password.toCharArray());
				
				if(selectedSignatureKey==null)
				throw new Exception("chiave relativa all'alias " + alias + " non trovata");
				
				X509Certificate[] certs=new X509Certificate[1];
				certs[0]=cert;
				
				if(selectedSignatureKey!=null){
					// Deleting first replaces any target entry with the same alias. Only the leaf
					// certificate is stored, not the source chain.
					keystore_nuovo.deleteEntry(alias);
					keystore_nuovo.setKeyEntry(alias,selectedSignatureKey,pin.toCharArray(),new Certificate[] {cert});
					utils.writeLog3("Aggiunta chiave relativa all'alias \"" + alias + "\"");
				} 
					
			}
	
		}

		// The target is written once, after all entries have been copied.
		fos=new FileOutputStream(keystorepath_nuovo);
		keystore_nuovo.store(fos,pin.toCharArray());

		utils.writeLog3("Il keystore " + keystorepath_nuovo + " è stato creato");
	}
	
	/**
	 * Uses a KeyStore supplied by the caller. Only the exact string "SMARTCARD" is loaded without
	 * a stream. Unlike loadCryptographyEnv, this does not set the provider names, and both file
	 * checks use the same message.
	 */
	public void Open(String repos,KeyStore ks,String pwd)throws Exception{
		
		this.keystore=ks;
		this.password = pwd;
		FileInputStream fis = null;
	
		if(repos.equals("SMARTCARD")){
			ks.load(null, pwd.toCharArray());
		}
		else {
				 // Check the file
				  File fd = new File(repos);
				  if(!fd.exists()){
						throw new RepositoryException("Il repository di firma "+repos+" non e' presente", 1);
				    
				  }
				  if(!fd.canRead()){
						throw new RepositoryException("Il repository di firma "+repos+" non e' presente", 2);
				  }
						
				  //The file exists
				  //Create the inputstream
				  fis = new FileInputStream(repos);
			         
				  //Load the keyStore
		        try{
					ks.load(fis, pwd.toCharArray());
			        } catch (IOException ioe){ 
			        ioe.printStackTrace();
			        fis.close();
					// Any load IOException becomes code 3, after the stream is closed.
					throw new RepositoryException("La password specificata potrebbe non essere corretta", 3);
			        }
			
			        //close the stream
			        fis.close();
		}
		
	}
	
	//ritorna i certificati contenenti aliases che hanno delle chiavi associate
	public X509Certificate[] getCertificates() throws Exception{
		// numcerts counts every alias, not just key entries. The exception is therefore raised
		// only for an empty store, while a store that has aliases but no key entries returns null.
		// Any Throwable is wrapped in a plain Exception.
		try{
			X509Certificate cert=null;
			
			Vector<X509Certificate> certList = new Vector<X509Certificate>();
			Enumeration aliasesEnum = keystore.aliases();
			int numcerts = 0;
			while (aliasesEnum.hasMoreElements()) {
				numcerts++;
				String alias = (String) aliasesEnum.nextElement();
				if(keystore.isKeyEntry(alias)) {
				cert = (X509Certificate) keystore.getCertificate(alias);
				certList.add(cert);
				}
			}

			if (numcerts == 0){
				
				throw new Exception("No Encryption Certificate found");
			}
			if (certList.isEmpty())
				
				return null;
			else 
				return certList.toArray(new X509Certificate[0]);
			
		} catch (Throwable t) {
			throw new Exception(t);
		}
	}
	
	//dato il ku recupera il certificato corrispondente
 	public X509Certificate getCertificate(int ku) throws Exception {
		
		// ku indexes the X.509 keyUsage bit array; for example 0 is digitalSignature and 2 is
		// keyEncipherment.
		String s = getAliasPrivateKey(ku);
		return (X509Certificate) keystore.getCertificate(s);
	}
 	 
 	public X509Certificate getCertificate(int ku,String alias) 
 	throws Exception {

		X509Certificate cert=null;
		// A null or empty alias falls back to the single-alias lookup by ku.
		if (alias!=null) 
		{
			if (!alias.equals("")) cert =(X509Certificate) keystore.getCertificate(alias);
			else cert= getCertificate(ku);
		}
		else cert= getCertificate(ku);
		return cert;

	}
 	
 	
	
 	/**
 	 * Returns one pair per alias whose certificate has the ku bit set. With no match it returns an
 	 * empty array, not null.
 	 */
 	public CertsAndAliases[] getCertificateByKU(int ku) throws Exception{
		
		String[] s = getAliasesPrivateKey(ku);
		int len = s.length;
		CertsAndAliases[] certsanaliases = new CertsAndAliases[len];
		X509Certificate cert=null;
		if (len > 0) {
			for (int i=0; i< len; i++) {
				cert =(X509Certificate) keystore.getCertificate(s[i]);
				certsanaliases[i] = new CertsAndAliases(s[i],cert);
			}
			return certsanaliases;
		}

		return certsanaliases;

	}
	
	/**
	 * Static, so the change is seen by every instance.
	 */
	public static void setProvider(Provider prov){
		provider=prov;
	}
	

	public static Provider getProvider()throws Exception{
		return provider;
	}
	
	
	public PrivateKey getPrivateKey(int ku) throws Exception {

		String s = getAliasPrivateKey(ku);
		X509Certificate cert =(X509Certificate) keystore.getCertificate(s);
		// The key is read with the password given to Open.
		return (PrivateKey) keystore.getKey(s, password.toCharArray());

	}
	
	
	public PrivateKey getPrivateKey(int ku,String alias) throws Exception {
		
		X509Certificate cert =(X509Certificate) keystore.getCertificate(alias);
		// ku is not used; the alias alone selects the key.
		return (PrivateKey) keystore.getKey(alias, password.toCharArray());

	}
	
	public PublicKey getPublicKey(int ku) throws Exception{
		String alias = getAliasPrivateKey(ku);
		X509Certificate cert=(X509Certificate)keystore.getCertificate(alias);
		// Returns the public key from the certificate of the alias that getAliasPrivateKey chooses
		// for ku.
		return cert.getPublicKey();
	}
	
	public PublicKey getFirstPrivateKey() throws Exception{
		// Returns the public key of the first suitable key entry, not a private key.
		String alias = getAliasFirstPrivateKey();
		X509Certificate cert=(X509Certificate)keystore.getCertificate(alias);
		return cert.getPublicKey();
	}
	
	public String getAliasFirstPrivateKey() throws Exception{
		Enumeration en=keystore.aliases();
		String ALIAS="";
		Vector vectaliases = new Vector();
		X509Certificate cert=null;
		int k = keystore.size();
		//prende tutti gli alias del keystore e restituisce il primo con chiave privata e certificato
		while(en.hasMoreElements()) {
			 // Aliases are copied into an array before scanning, so the enumeration is consumed
			 // once.
			 vectaliases.add(en.nextElement());
		}
		
		String[] aliases=(String[])vectaliases.toArray(new String[0]);

		for(int i=0;i<aliases.length;i++) {
			
			// The first key entry, in enumeration order, whose chain starts with a non-null
			// certificate wins. If none qualifies, the result is "".
			if(keystore.isKeyEntry(aliases[i])){
			
			Certificate[] certs = keystore.getCertificateChain(aliases[i]);

			cert = (X509Certificate) certs[0];
			if (cert!=null) {
				ALIAS=aliases[i];
				break;
			}
			
			}
		}
		
		// An empty store throws code 0. More than one alias only writes a log line and does not
		// stop the lookup.
		if(aliases.length==0){
		 throw new  RepositoryException("Il repository non contiene certificati ", 0);
		} else if(aliases.length >1){
			utils.writeLog2("Il repository contiene >1 certificati");
			
		}
		return ALIAS;
		
	}
	

	public String getAliasPrivateKey(int ku) throws Exception {
		
		Enumeration en=keystore.aliases();
		String ALIAS="";
		
		Vector vectaliases = new Vector();
		X509Certificate cert=null;
		int count=0;
		int k = keystore.size();
		//prende tutti gli alias del keystore da en ma verifica solo quelli che implementano il ku
		while(en.hasMoreElements()) {
			 vectaliases.add(en.nextElement());
		}
		
		String[] aliases=(String[])vectaliases.toArray(new String[0]);

		for(int i=0;i<aliases.length;i++) {
			
			// Key entries are scanned in enumeration order, and the scan stops at the first whose
			// leaf certificate has keyUsage[ku] true. For example, with ku=0 a signing certificate
			// matches. A certificate without a keyUsage extension never matches.
			if(keystore.isKeyEntry(aliases[i])){
			
			ALIAS=aliases[i];
			Certificate[] certs = keystore.getCertificateChain(ALIAS);

			cert = (X509Certificate) certs[0];
			if (cert!=null){
				if(cert.getKeyUsage()!=null && cert.getKeyUsage()[ku]){
				
					count=count+1;
					break;
		
				}
			}
			else 
				utils.writeLog3("No certificate associated to key with alias "+ALIAS);
				// Only the line above belongs to the else, so this line is logged for every key
				// entry examined.
				utils.writeLog3("Trovato Alias: "+ALIAS);
			}
		}
		// No match throws code 0.
		if(count==0){
		 throw new  RepositoryException("Il repository non contiene certificati per il keyusage specificato: "+ku, 0);
		} else if(count >1){
			throw new  RepositoryException("Il repository contiene >1 certificati per il keyusage specificato: "+ku, 4);
			
		}
		return ALIAS;
	}
	
		
	public String[] getAliasesPrivateKey(int ku) throws Exception {
		Vector aliases_v = new Vector();
		X509Certificate cert=null;
		String alias;
		Enumeration en=keystore.aliases();
		while(en.hasMoreElements()){
			alias=(String) en.nextElement();
			// Every alias is checked, certificate-only entries included. Results keep the
			// enumeration order.
			cert=(X509Certificate)keystore.getCertificate(alias);
			if(cert.getKeyUsage()!=null && cert.getKeyUsage()[ku]){
				aliases_v.add(alias);
			}
		}
		return (String[])aliases_v.toArray(new String[0]);
	}
}
