package pkcs10;

import evvalio.CertificateUtils;
import evvalio.RSA;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Date;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.DERBMPString;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DERPrintableString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.asn1.x509.X509Name;
import org.bouncycastle.jce.PKCS10CertificationRequest;
import org.bouncycastle.jce.interfaces.PKCS12BagAttributeCarrier;
import org.bouncycastle.x509.X509V3CertificateGenerator;

/**
 * Classe di utilita' per il PKCS10.
 */
public class PKCS10CertificateRequestUtil {
	

	/**
	 * Only builds an instance and exits; it generates and imports nothing.
	 */
	public static void main(String[] args) {
		new PKCS10CertificateRequestUtil();
	}
	
	/**
	 * Import della private key nel keystore.
	 * 
	 * @param privatekey
	 *            Chiave privata
	 * @param keystorePassword
	 *            Password
	 * @param keystoreFile
	 *            Keystore
	 * @param cert
	 *            Certificato generato
	 * @param alias
	 *            Alias
	 * @param cartella_dest
	 *            Cartella
	 * @throws Exception
	 */
	public void importKeyIntoKeystore(Key privatekey, String keystorePassword, String keystoreFile, X509Certificate cert, String alias, String cartella_dest) throws Exception {
		// Carico il keystore esistente o ne creo uno vuoto; verra' scritto alla fine
		KeyStore ks = KeyStore.getInstance("PKCS12","BC");
		FileInputStream fis;
		File file = new File(cartella_dest+"/"+keystoreFile);
		// An existing keystore is loaded first so its other entries survive. A wrong password
		// fails here, before anything is written.
		if (file.exists()) {
			fis = new FileInputStream(file);
			try {
				ks.load(fis, keystorePassword.toCharArray());
			} finally {
				fis.close();
			}
			System.out.println("ks " + keystoreFile + " gia' presente");
		} else {
			System.out.println("ks " + keystoreFile + " non presente");
			ks.load(null, keystorePassword.toCharArray());
		}
		X509Certificate[] lcerts = new X509Certificate[1];
		lcerts[0] = cert;
		// A key entry with the same alias is replaced. The key takes the keystore password as its
		// entry password and a one-certificate chain.
		ks.setKeyEntry(alias, privatekey, keystorePassword.toCharArray(), lcerts);
		// Scrivo il keystore su file
		FileOutputStream out = new FileOutputStream(cartella_dest+"/"+keystoreFile);
		// The whole keystore is rewritten in place at the same path.
		ks.store(out, keystorePassword.toCharArray());
		out.close();
	}
	
	
	/**
	 * Generazione del certificato X509 auto firmato.
	 * 
	 * @param kp
	 *            KeyPair
	 * @return X509Certificate Certificato x509: qui infatti viene creato il certificato x509
	 *         correlato al KeyPair
	 * @throws Exception
	 */
	public X509Certificate selfsign(KeyPair kp) throws Exception {
		
		// Parametri per la generazione
		X509V3CertificateGenerator g = new X509V3CertificateGenerator();
		// Caratteristiche del certificato
		g.setIssuerDN(new X509Name("C=DE,O=Adam CA,CN=IAMSSI"));
		g.setNotAfter(new java.util.Date());
		g.setNotBefore(new java.util.Date());
		g.setPublicKey(kp.getPublic());
		g.setSerialNumber(BigInteger.ONE);
		g.setSignatureAlgorithm("SHA1WithRSAEncryption");
		
		g.setSubjectDN(new X509Name("C=FI,O=Dave Device,CN=XXXYYY00A00Z000K,SN=4711"));
		// Estensione ExtendedKeyUsage
		g.addExtension(X509Extensions.ExtendedKeyUsage, true, new DERObjectIdentifier("2.23.43.6.1.2"));
		
		// Signed with the pair's own private key, so the certificate verifies with the public key
		// it carries. Needs BC installed.
		return g.generate(kp.getPrivate(), "BC");
	}
	
	
	/**
	 * @param cert
	 * @param keystorePassword
	 * @param keystoreFile
	 * @param alias
	 * @param dir
	 * @throws Exception
	 */
	public void importCertificate(String cert, String keystorePassword, String keystoreFile, String alias, String dir) throws Exception
	 {		
			X509Certificate certificate = CertificateUtils.makeX509Cert(cert);
 			KeyStore ks = null;	
 			File fileIn = new File(dir+"/"+keystoreFile);
			// canRead is also false for a missing file, so a missing keystore always ends here.
			// The exists test below is therefore always true when reached.
			if (!fileIn.canRead()) 
			{
				System.err.println("Unable to access input keystore: " + fileIn.getPath());
				throw new Exception("Errore lettura  keystore");
			}
			if (fileIn.exists() && !fileIn.canWrite()) 
			{
				System.err.println("Output file is not writable: " + fileIn.getPath());
				throw new Exception("Errore scrittura  keystore");
			}
			ks = KeyStore.getInstance("PKCS12","BC");
			// Carico il keystore di 'input'
			FileInputStream in = new FileInputStream(fileIn);
			try {
				ks.load(in, keystorePassword.toCharArray());
			} finally {
				in.close();
			}
			//Ottengo la chiave privata
			Key key = ks.getKey(alias,keystorePassword.toCharArray());
			//Controlla le corrispondenze
			if (!checkCertKeyCorrespondence(certificate, key)) throw new Exception("Il certificato non corrisponde alla chiave selezionata");
		    // The keystore just loaded is written back, so its other entries are kept.
		    KeyStore store = ks;
		 
			if(certificate != null)
			{
				X509Certificate[] cc = new X509Certificate[1];
				cc[0] = certificate;
				store.setKeyEntry(alias, key, keystorePassword.toCharArray(), cc);
				FileOutputStream out = new FileOutputStream(dir+"/"+keystoreFile);
		  	  	store.store(out, keystorePassword.toCharArray());
		       	out.close();
		  	}
	 }
	
	
	/**
	 * @param cert
	 * @param privateKey
	 * @return boolean
	 */
	public boolean checkCertKeyCorrespondence(X509Certificate cert, Key privateKey)
	{
		// la chiave pubblica del certificato
		PublicKey pk = null;
		boolean ret = false;
		
		// Never throws. Any failure, including a non-RSA key or a private key that cannot be cast
		// to RSAPrivateKey, is printed and reported as false.
		try {
			//ricava la chiave pubblica
			pk = cert.getPublicKey();
			//verifico se e' RSA
			if(!(pk instanceof RSAPublicKey))
			{
				ret = false;
				throw new Exception("La chiave pubblica non \u00c3\u00a8 RSA");
			}
			//verifico le corrispondenze firmando e verificando un dato di prova
			
			BigInteger modulus = ((RSAPublicKey)pk).getModulus();
			modulus.bitLength();
			
			// A fixed payload is signed with the private key and checked with the certificate's
			// public key. The result is true only if both belong to one key pair.
			RSA.setData((RSAPrivateKey)privateKey, (RSAPublicKey)pk, "123456".getBytes());
			byte[] signedData = RSA.sign((RSAPrivateKey)privateKey);
			RSA.setData((RSAPrivateKey)privateKey, (RSAPublicKey)pk, signedData);
			boolean res = RSA.verify(signedData, "123456".getBytes());
			if(!res)
			{
				ret = false;
				throw new Exception("Il certificato non corrisponde alla chiave selezionata");
			}
			ret = true;
		} catch(Exception e) {
			e.printStackTrace();
			ret = false;
		}
		
		return ret;
	}
	
	
	/**
	 * @param cert
	 * @param privKey
	 * @return X509Certificate
	 * @throws Exception
	 */
	public static X509Certificate createMasterCert(X509Certificate cert, PrivateKey privKey) throws Exception
    {
		  // Throws if the certificate is outside its validity period now. The cast needs a
		  // certificate that implements PKCS12BagAttributeCarrier, otherwise ClassCastException.
		  cert.checkValidity(new Date());
		  PKCS12BagAttributeCarrier bagAttr = (PKCS12BagAttributeCarrier)cert;
		  // Sets the friendly name on the same object that is returned; no copy is made.
		  bagAttr.setBagAttribute(PKCSObjectIdentifiers.pkcs_9_at_friendlyName,new DERBMPString("Bouncy Primary Certificate"));
		  return cert;
    }
	
	
	/**
	 * Generazione del certificato con chiave pubblica e privata.
	 * 
	 * @param cf
	 *            Codice fiscale
	 * @param keystorePassword
	 *            Password
	 * @param challengePassword
	 *            Password
	 * @param keystoreFile
	 *            Keystore
	 * @param alias
	 *            Alias
	 * @param cartella_dest
	 *            Cartella
	 * @param pkcs10request
	 *            Richiesta
	 * @param partOfDN
	 * 			  parte del dn del soggetto
	 * @throws Exception
	 */
	public void generateCertificate(String cf, String keystorePassword, String challengePassword, String keystoreFile, String alias, String cartella_dest, String pkcs10request, String partOfDN) throws Exception 
	{
		
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA", "BC");
		
		kpg.initialize(2048);
		
		// Creo la coppia di chiavi con il metodo genKeyPair()
		KeyPair kp = kpg.genKeyPair();
		PublicKey publicKey = kp.getPublic();
		PrivateKey privateKey = kp.getPrivate();
		// The pair is stored with a self-signed certificate first, since a PKCS#12 key entry needs
		// a certificate chain. The request below reuses this pair.
		X509Certificate cert = selfsign(kp);
		
		// The keystore is written before the request file, so a failure later still leaves the new
		// key stored under alias.
		importKeyIntoKeystore(privateKey,keystorePassword, keystoreFile, 
				cert, alias, cartella_dest);

		// Plain concatenation: "C=IT, O=Agenzia delle Entrate, OU=Servizi Telematici, CN=" plus
		// "XXXYYY00A00Z000K" gives a DN ending in "CN=XXXYYY00A00Z000K".
		X509Name subject = new X509Name(partOfDN + cf);
		
		// Builds one attribute, SEQUENCE { challengePassword OID, SET { PrintableString } }, then
		// wraps it in the SET passed as the request's attributes.
		ASN1EncodableVector vec = new ASN1EncodableVector();
		vec.add(PKCSObjectIdentifiers.pkcs_9_at_challengePassword);
		ASN1EncodableVector values = new ASN1EncodableVector();
		values.add(new DERPrintableString(challengePassword));
		vec.add(new DERSet(values));

		ASN1EncodableVector v = new ASN1EncodableVector();
		v.add(new DERSequence(vec));
		DERSet set = new DERSet(v);

		// Signed with the new private key, so the request proves possession of the key stored in
		// the keystore.
		PKCS10CertificationRequest p10request = new PKCS10CertificationRequest("SHA1WithRSA", subject, publicKey, set, privateKey);	

		// An existing file with this name is overwritten.
		FileOutputStream out = new FileOutputStream(cartella_dest+"/"+pkcs10request);
		
			out.write(p10request.getEncoded());
			out.close();
	}
	
	
}
