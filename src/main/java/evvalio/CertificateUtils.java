/*
 * Static helpers that turn files or byte arrays into X.509 certificates with the BouncyCastle
 * provider, inspect them, and find their issuing CA in certificate stores. installBCProvider
 * registers the provider once per run, guarded by the static isInstalled flag. makeX509Cert asks
 * for the "BC" provider by name, so that provider must be registered first. The issuer lookups
 * build a store key with getCertificateId (a key identifier, a dash, then a hex hash of a DN) and
 * pass it to CertsStore.getCertificate with the CA type. The variants that take String[]
 * parameters hand back the store folder and the key through element 0 of those arrays.
 */
package evvalio;

import certificateinfo.CertificateParse;

import certstore.CertStorePool;
import certstore.CertsStore;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.NoSuchProviderException;
import java.security.Provider;
import java.security.Security;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.GregorianCalendar;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.x509.X509CertificateStructure;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.encoders.Base64;

public class CertificateUtils{

	/**
	 * Set after the first installation so that later calls do nothing; removeBCProvider does not
	 * reset it.
	 */
	private static boolean isInstalled = false;
	/**
	 * Only creates an instance; every member is static, so nothing else happens.
	 */
	public static void main(String[] args) {
		new CertificateUtils();
	}

	//-->installBCProvider
	public static synchronized void  installBCProvider() 
	{
		if (!isInstalled) {
			// addProvider returns the position it used, or -1 when a provider with that name is
			// already present; in that case the existing "BC" entry is removed and a fresh
			// instance is added.
			int ret = Security.addProvider(new BouncyCastleProvider());
			if( ret < 0 ) {
				removeBCProvider();
				ret = Security.addProvider(new BouncyCastleProvider());
				// A second failure is only logged, and isInstalled is still set just below, so no
				// later call tries again.
				if( ret < 0 ) utils.Log2("Cannot even install BC provider again!" );
			}
			isInstalled = true;
			// Logs every registered provider with its index, to help with diagnosis.
			Provider[] provs = Security.getProviders();
			for ( int i = 0; i < provs.length; i++) 
				utils.Log3("Provider " + i + ": " + provs[i].getName());
		}
	}
	//-->removeBCProvider
	private static synchronized void  removeBCProvider() 
	{
		// Removes by the name "BC", which is the name BouncyCastleProvider registers under.
		Security.removeProvider("BC");
	}

	////////////////////////////////////////////////////////////////////////////////////////////////
	//
	//       X509Certificate
	//
	///////////////////////////////////////////////////////////////////////////////////////////////
	//-->mkCertificates
	/**
	 * Genera una lista di certificati dalla lista di pathfile
	 *  contenente i singoli certificati.
	 * @param pathcerts path completi dei certificati
	 * @return la lista dei certificati; per i pathfile che non sono
	 * certificati validi l'elemento resta null
	 * @throws Exception se nessuno dei certificati specificati e' stato trovato
	 */
	public static X509Certificate[] mkCertificates( String[] pathcerts ) throws Exception
	{
		// The result has one slot per path, in input order; a path that does not exist or does not
		// parse leaves its slot null, e.g. {valid, missing} gives [cert, null].
		X509Certificate [] certificates; //certificati x509
		int len = pathcerts.length;
		certificates = new X509Certificate[len];

		File fdtemp1= null;
		boolean trovato=false;
			//sono tutti dei certificati?
		for( int i=0; i<len; i++ )
		{
			fdtemp1 = new File(pathcerts[i]);
			// A missing file is skipped with no log entry; a parse exception from makeX509Cert
			// propagates and ends the loop.
			if( fdtemp1.exists() )
			{
				certificates[i] = makeX509Cert( pathcerts[i] );
				if( certificates[i] == null )
				{
					utils.writeLog2("ERROR: " + pathcerts[i] + " isn't a certificate");
				}
				else
					trovato=true;
			} 
		}
		// Throws only when no path produced a certificate; an empty input array also throws,
		// because trovato stays false.
		if( !trovato )
			throw new Exception("Impossibile trovare i certificati specificati");

		return certificates;
	}

	public static boolean isCA(X509Certificate cert){
		   int ret;
		   // getBasicConstraints returns -1 for a non-CA and the path length otherwise, so a CA
		   // with pathLen 0 returns 0 and still counts as a CA.
		   ret = cert.getBasicConstraints();
		   if(ret<0){
			   return false;
		   } else {
			   return true;
		   }
	}


	//-->getX509CertificateStructure
	/**
	 * @param  cert Certificato dal quale recuperare la struttura
	 * @return La struttura del certificato
	 * @throws Exception
	 */
	public static  X509CertificateStructure getX509CertificateStructure(X509Certificate cert) throws Exception
	{
		byte[] encoded = null;
		ByteArrayInputStream bin = null;
		ASN1InputStream dIn = null;
		ASN1Sequence ts = null;

		// Re-parses the DER encoding into the BouncyCastle ASN.1 form; the cast relies on the
		// top-level object of an X.509 certificate being a SEQUENCE.
		encoded = cert.getEncoded();
		bin = new ByteArrayInputStream(encoded);
		dIn = new ASN1InputStream(bin);

		ts = (ASN1Sequence)dIn.readObject();



		return X509CertificateStructure.getInstance(ts);
	}

	

	//-->ChekFingerprintSigner
	public static boolean ChekFingerprintSigner( X509Certificate signer ) throws Exception
	{
		boolean corrisponde = true;

		String fingerprint_s;
		try
		{
			fingerprint_s = certificateinfo.CertificateParse.getFingerprintAsString ( signer );
		}
		catch(Exception e) { 
			// Any failure while computing the fingerprint gives false instead of an exception.
			return false; } //se va in eccezione ritorna false
		
		 String fingerprintcheck_s = "6b1103d8f8f8899b938c5e080053240a6b19fd21";
		 utils.writeLog2("fingerprint found: " + fingerprint_s);
		 utils.writeLog2("fingerprint to compare: " + fingerprintcheck_s);
		 // Exact, case-sensitive comparison with the fixed fingerprint, so the same digest written
		 // in another case or with separators would not match.
		 if( fingerprint_s.equals( fingerprintcheck_s ) )
			 corrisponde = true;
		 else
			 corrisponde = false;

		return corrisponde;
		}///fine metodo//

	public static String getCertificateId( X509Certificate certificate, int tipo ) throws Exception
	{
		// dn starts as the issuer DN; only the subject key id branch switches it to the subject
		// DN, so the hash describes the entity whose key id was read.
		String dn = certificate.getIssuerDN().toString();
		String hexDN= "";
		try
		{
			// 502: authority key id dell'emittente, 503: subject key id del soggetto
			if( tipo == parameters.TIPO_AUTHORITY_KEYID )
			{
				try {
					hexDN = CertificateParse.getAuthorityKeyIdAsString(certificate);
				} catch(Exception e) {
					// A parse exception gives null, which getCACertificate(certificate, cartella)
					// treats as an unreadable key id.
					return null; }
			}
			else if( tipo == parameters.TIPO_SUBJECT_KEYID )
			{
				try {
					hexDN = CertificateParse.getSubjectKeyIdAsString(certificate);
				} catch(Exception e) {
					return null; }
				
				dn = certificate.getSubjectDN().toString();
			}
		}
		catch( Exception e )
		{
			utils.writeLog1("ERROR: failed to import certificate " + dn + " to CertStore. "
                    + "Subject key id not present" );
		}

		// Key id "ab12" with DN hash 0x1f3a gives "ab12-1f3a"; a null key id, or the empty one
		// left when tipo matches neither constant, gives just "-1f3a". toHexString prints negative
		// hashes unsigned, so the suffix has one to eight hex digits.
		if( hexDN == null )
		{
			hexDN = "-" + Integer.toHexString( dn.hashCode() );
		}
		else
		{
			int i = dn.hashCode();

			String hashS = Integer.toHexString(i);
			hexDN = hexDN + "-" + hashS;
		}
		return hexDN;
	}

	public static X509Certificate getCACertificate( X509Certificate certificate, String cartella ) throws Exception
	{
		X509Certificate certAuthority = null;
		File certificateCA_nd;

		// The key is the authority key id plus the issuer-DN hash, which matches how
		// validaCACertificate keys a CA by its own subject key id and subject DN.
		String hex = getCertificateId(certificate, parameters.TIPO_AUTHORITY_KEYID);
		
		if(hex == null){
			utils.writeLog3("Errore nella lettura dell'AKI o SKI");
			return null;
		}
		
		// Looks only in the store the pool holds for the given folder.
		CertsStore cs = CertStorePool.getCertStore(cartella);
		certAuthority = cs.getCertificate(hex, parameters.TIPO_CA);
		if(certAuthority != null){
		certificateCA_nd = new File(parameters.PAR_CERTSSTORE + "/CA/" + cartella + "/" + hex + ".cer");
		}
		else{
			utils.writeLog1("CA certificate not found: " + hex );
		}

		return certAuthority;
		
	}

	public static X509Certificate getCACertificate( X509Certificate certificate, CertsStore cs,String[] cartella, String[] id_cert ) throws Exception
	{

		String dn = certificate.getIssuerDN().toString();
		String hex = getCertificateId(certificate, parameters.TIPO_AUTHORITY_KEYID);	

		X509Certificate certAuthority = null;
		File certificateCA_nd;

		// Searches only the given store; on a hit, cartella[0] receives the store's folder and
		// id_cert[0] the lookup key, and on a miss both are left unchanged.
		certAuthority = cs.getCertificate(hex, parameters.TIPO_CA);
		if(certAuthority != null){
			cartella[0] = cs.getCartella();
		}
		if(certAuthority != null){
			certificateCA_nd = new File(parameters.PAR_CERTSSTORE + "/CA/" + cartella[0] + "/" + hex + ".cer");
			id_cert[0] = hex;
		}

		return certAuthority;
	}


	public static X509Certificate validaCACertificate( X509Certificate ca_certificate, CertsStore cs, String[] cartella, String[] id_cert ) throws Exception
	{

		// Uses the CA's own subject key id and subject DN, so the lookup finds the store's copy of
		// this same CA rather than its issuer.
		String hexDN = getCertificateId( ca_certificate, parameters.TIPO_SUBJECT_KEYID );
		X509Certificate certAuthority = null;
		File certificateCA_nd;

		certAuthority = cs.getCertificate(hexDN, parameters.TIPO_CA);
		if(certAuthority != null)
			cartella[0] = cs.getCartella();
		if(certAuthority != null){
			certificateCA_nd = new File(parameters.PAR_CERTSSTORE + "/CA/" + cartella[0] + "/" + hexDN + ".cer");
			id_cert[0] = hexDN;
		}

		return certAuthority;
	}


	public static X509Certificate getCACertificate( X509Certificate certificate, String pol, String[] cartella ) throws Exception
	{
	

		String dn = certificate.getIssuerDN().toString();
		String hex = getCertificateId(certificate, parameters.TIPO_AUTHORITY_KEYID);
				
		// Each association entry is a String array whose element 1 names a store; stores are tried
		// in order, and the first that holds the CA wins and has its name written to cartella[0].
		Object[] arr = CertStorePool.getAssociazione(pol);
			int size = arr.length;
			
			X509Certificate certAuthority = null;
			boolean trovato = false;
			for(int i=0; i<size; i++ ){
				String s = ((String[]) arr[i])[1];
				// The one-element array makes the inner loop run once per entry, and the break at
				// its end leaves the outer loop as well.
				CertsStore[] cs = { CertsStore.getInstance(s) };
				for(int j=0; j< cs.length; j++){
					certAuthority = cs[j].getCertificate(hex, parameters.TIPO_CA);
				
					if(certAuthority!=null){
						trovato=true;
						cartella[0] = s;
						break;
					}
				}
				if( trovato ) break; 
	
			}
			
			if(certAuthority == null)
				utils.writeLog3("CA Certificate not present: " + dn + ", id: " + hex);

		return certAuthority;
	}




	public static void saveCertificate( X509Certificate certificate, String filename ) throws Exception
	{
		byte[] buf = null;
		FileOutputStream os = null;

		try	{
			// Writes the raw DER bytes, replacing any existing file; the finally block also closes
			// the stream when encoding or writing fails.
			buf = certificate.getEncoded();
			os = new FileOutputStream(filename);
			os.write(buf);
			os.close();
		}
		catch (CertificateEncodingException e) {
			throw e;
		}
		catch (IOException e) {
			throw e;
		}
		finally {
			try{ if(os != null) os.close(); } catch(Exception e) {};
		}
	}

	//-->IsCertvalid
	public static int IsCertvalid( X509Certificate cert ) throws Exception
	{
		GregorianCalendar gc1 = new GregorianCalendar();

		//notafter
		Date data = cert.getNotAfter();
		gc1.setTime(data);

		Date oggi = new Date();
		//una settimana prima della scadenza
		long milli = (gc1.getTimeInMillis() - 24*60*60*1000*7);

		// 82: non ancora valido, 83: scaduto, 0: valido
		if( oggi.before( cert.getNotBefore()) )
			return parameters.CERTIFICATE_NOT_YET_VALID;
		else if( oggi.after( data) )
			return parameters.CERTIFICATE_EXPIRED;

		return 0;
	}///fine metodo


	public static X509Certificate makeX509Cert( String certpath ) throws IOException, CertificateException, NoSuchProviderException
	{
		byte[] cert = util.getBytesFromFile(certpath);
		// A null read is logged and returned as null, which mkCertificates reports as "isn't a
		// certificate".
		if( cert == null )
		{
			utils.writeLog3("Error while reading " + certpath);
			return null;
		}
		return makeX509Cert(cert);
	}

	public static X509Certificate makeX509Cert( byte[] cert ) throws IOException, CertificateException, NoSuchProviderException
	{
		CertificateFactory cf = CertificateFactory.getInstance("X.509","BC");
		X509Certificate x509Cert = null;
		x509Cert = (X509Certificate)cf.generateCertificate(
							new ByteArrayInputStream(cert));
		// Only a null result reaches the Base64 retry; if the first parse throws, the exception
		// propagates instead.
		if( x509Cert == null )
		{
			//se il certificato e' in base 64 lo decodifica e riprova
			Base64 b64 = new Base64();
			byte[] buffer = b64.decode(cert);
			x509Cert = (X509Certificate)cf.generateCertificate(
					new ByteArrayInputStream(buffer));
		}
		return x509Cert;
	}

	public static byte[] getAuthorityKeyId( X509Certificate cert ) throws IOException
	{
		byte[] extvalue = cert.getExtensionValue("2.5.29.35");
		if( extvalue == null)
			return null; //no authority key id

		return null;
	}

	//-->loadCertificate
	public static X509Certificate loadCertificate( String fileName ) throws Exception
	{
		X509Certificate cert = null;
		byte[] certdata = null;
		File certfile = null;

		//inizializza il certificate
		if( fileName != null ) {
			certfile = new File( fileName );
			if( !certfile.exists() )
			{
				Exception e = new Exception("Il file " + fileName + " non esiste" );
				throw e;
			}
			certdata = util.getBytesFromFile(fileName);
			cert = makeX509Cert(certdata);
		}///fine if

		return cert;
	}//fine metodo

	
	 public static X509Certificate convert(
	            X509Certificate cert)
	    {
	        try
	        {
	        	byte[] encoded = cert.getEncoded();
	        	ByteArrayInputStream bis = new ByteArrayInputStream(encoded);
	        	// Re-parses the encoding with the default X.509 factory, not the "BC" one; any
	        	// encoding or parse error returns null.
	        	CertificateFactory cf = CertificateFactory.getInstance("X.509");
	        	return (X509Certificate)cf.generateCertificate(bis);
	        }
	        catch (CertificateEncodingException e)
	        {
	        }
	        catch (CertificateException e)
	        {
	        }
			return null;

	 
	    }
	
	

}//fine classe
