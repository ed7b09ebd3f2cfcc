/*
 * Decrypts CMS enveloped data with a private key and certificate taken from a Vault by key-usage
 * index, either in memory or as a stream, and also offers a keystore-driven file decrypt and
 * Triple DES helpers for Base64 or raw ciphertext. File-path overloads open both files and hand
 * the streams to the stream overloads. The stream overloads use the Vault passed in or, when it is
 * null, the static one set through setVault, so that static must be set before any call with a
 * null Vault. The Vault-based CMS methods try recipients in order and stop at the first one the
 * key opens, throwing when none does.
 */
package evvalio;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.IvParameterSpec;

import org.bouncycastle.cms.CMSEnvelopedData;
import org.bouncycastle.cms.CMSEnvelopedDataParser;
import org.bouncycastle.cms.CMSTypedStream;
import org.bouncycastle.cms.KeyTransRecipientInformation;
import org.bouncycastle.cms.RecipientInformation;
import org.bouncycastle.cms.RecipientInformationStore;
import org.bouncycastle.cms.jcajce.JceKeyTransEnvelopedRecipient;

import utility.Base64;

/**
 * Utility per la decifratura
 */

public class decrypterutil 
{
	/**
	 * Fallback Vault for the CMS methods whenever their Vault argument is null; it stays null
	 * until setVault runs, so an earlier null-Vault call fails with a NullPointerException.
	 */
	static Vault _vault = null;
	static Vault _vault_verify = null;
	public static String providerName = "";
	
	public static void setVault(Vault v)
	{
		_vault = v;
	}
	
	/**
	 * Sets the static provider name; decryptLargeData2 takes its own providerName argument, which
	 * shadows this field.
	 */
	public static void setProviderName(String provider)
	{
		providerName = provider;
	}
	
	/**
	 * Opens the ciphertext file and creates or truncates the output file, then decrypts through
	 * the stream overload and wraps any failure in a new Exception; both files are closed quietly
	 * afterwards, even though the stream overload already closes the output.
	 */
	public static void desecure(String file_cifrato, String file_decifrato, Vault vault, X509Certificate[] cert) throws Exception
	{
		FileInputStream in = new FileInputStream(file_cifrato);
        FileOutputStream out = new FileOutputStream(file_decifrato);

        try {
	        desecure(in,out, vault, cert);
        } catch (Exception e) {
            throw new Exception(e); 
        } finally {
            try{if(in!=null)in.close();}catch(Exception ex){}
            try{if(out!=null)out.close();}catch(Exception ex){}	            	
        }
	}
	
	/**
	 * Same as the overload above but passes no certificate array, so the caller does not learn
	 * which certificate decrypted.
	 */
	public static void desecure(String to_decrypt, String decrypted, Vault vault) throws Exception {

        FileInputStream in = new FileInputStream(to_decrypt);
        FileOutputStream out = new FileOutputStream(decrypted);

        try {
	            desecure(in, out, vault, null);
        } catch (Exception e) {
            throw new Exception(e); 
        } finally {
            try{if(in!=null)in.close();}catch(Exception ex){}
            try{if(out!=null)out.close();}catch(Exception ex){}	            	
        }
    }

	 /**
	  * Decrypts a CMS enveloped file by searching the keystore for a key entry whose certificate
	  * matches a recipient identifier, then streams the content to outfile in 4096-byte chunks.
	  * Returns 0 on success and sets errmsg[0], returns 1 when no recipient matched any key entry,
	  * and returns -1 for other failures; exceptions are logged and swallowed, except a missing
	  * infile, whose open comes before the try.
	  */
	 public static int decryptLargeData2(KeyStore ks, String pass, String infile, String outfile,String providerName,String[] errmsg) throws Exception
	  {
        int iret = -1;
		FileInputStream  is = new FileInputStream(infile);
        CMSEnvelopedDataParser     ep = null;
        
		try
		{
			ep = new CMSEnvelopedDataParser(is);
			RecipientInformationStore recipients = ep.getRecipientInfos();
			Collection c = recipients.getRecipients();
			Iterator it = c.iterator();
			int numRecipients = 0;
			while(it.hasNext())
			{
				RecipientInformation recipient = (RecipientInformation)it.next();
				PrivateKey k = null;
				X509Certificate cert = null;
				String alias = null;
				// k and cert are reset for each alias so that after the loop both are non-null
				// only if the break ran; a non-matching last alias can leave cert set but k null,
				// which the check below rejects.
				for ( Enumeration en = ks.aliases(); en.hasMoreElements(); )
				{
					alias = (String)en.nextElement();
					k = null;
					cert = null;
					if ( ! ks.isKeyEntry(alias) ) continue;
					
					cert = (X509Certificate) ks.getCertificate( alias );
					// Skips key entries whose certificate does not match this recipient's
					// identifier, so the password is tried only on the key meant for this
					// recipient.
					if ( !recipient.getRID().match( new org.bouncycastle.cert.jcajce.JcaX509CertificateHolder(cert) ) ) continue;
				
					k = (PrivateKey)ks.getKey(alias, pass.toCharArray());
					break;
				}
				if((k!=null) && (cert!=null))
				{
					numRecipients ++;
					CMSTypedStream  recData=null; 
					if((k!=null) && (cert!=null))
					{
						// A null providerName argument falls back to the BC provider.
						recData=recipient.getContentStream(k, providerName==null?"BC":providerName);
						byte[] data =new byte[4096];
						InputStream  is2 = null;
	    	    	    int   nread = 0;
						    	    	  				
    					is2 = recData.getContentStream();
    		    		FileOutputStream fos = new FileOutputStream(outfile);
    		    		try {
    					while( (nread=is2.read( data )) >0 )
    					{
    						fos.write(data,0,nread);
    					}
    					iret = 0;
    					fos.flush();
    		    		} finally {
    					fos.close();
    		    		}
    					// Stops after the first recipient with a matching key, so outfile holds
    					// exactly one recipient's content.
    					break;
					}
				}
			}
			// No recipient had a matching key entry; iret is set to 1 before throwing, and because
			// the catch below only logs, the method returns 1.
			if(numRecipients==0)
			{
				iret = 1;
				throw new Exception("Il certificato utilizzato per la cifratura non e' corretto");
			}
			if(iret==0)
				errmsg[0]="Cifratura: OK# ";
		}
		catch (Exception e)
		{
			e.printStackTrace();
			utils.writeLog2("Errore scrittura contenuto documento sbustato: ");
		} finally {
	      	try{if(ep!=null)ep.close(); }catch(Exception e) {}
	      	try{if(is!=null)is.close(); }catch(Exception e) {}
	    }
		return iret;
	  }
	
	/**
	 * File-path form of the streaming decrypt with an explicit key-usage index; both files are
	 * opened before the try and closed quietly afterwards, and any failure is wrapped in a new
	 * Exception.
	 */
	public static void desecureLargeData(String to_decrypt, String decrypted, Vault vault, X509Certificate[] cert, int ku) throws Exception {

        FileInputStream fis = new FileInputStream(to_decrypt);
        FileOutputStream fos = new FileOutputStream(decrypted);

        try {
	            desecureLargeData(fis,fos, vault, cert, ku);
        } catch (Exception e) {
            throw new Exception(e); 
        } finally {
            try{if(fis!=null)fis.close();}catch(Exception ex){}
            try{if(fos!=null)fos.close();}catch(Exception ex){}	            	
        }
    }

	/**
	 * File-path form that ends up using key-usage index 2 through the stream overload below.
	 */
	public static void desecureLargeData(String to_decrypt, String decrypted, Vault vault, X509Certificate[] cert) throws Exception {

        FileInputStream fis = new FileInputStream(to_decrypt);
        FileOutputStream fos = new FileOutputStream(decrypted);

        try {
	            desecureLargeData(fis,fos, vault, cert);
        } catch (Exception e) {
            throw new Exception(e); 
        } finally {
            try{if(fis!=null)fis.close();}catch(Exception ex){}
            try{if(fos!=null)fos.close();}catch(Exception ex){}	            	
        }
    }

	public static void desecureLargeData(InputStream to_decrypt, OutputStream decrypted, Vault vault, int keyusage) throws Exception
	{
	}
	
	/**
	 * Shortcut that uses key-usage index 2, the same index the in-memory methods use.
	 */
	public static void desecureLargeData(InputStream to_decrypt, OutputStream decrypted, Vault vault, X509Certificate[] cert) throws Exception
	{
		desecureLargeData(  to_decrypt,  decrypted,  vault,   cert, 2);
	}
	
	/**
	 * Streams CMS enveloped data from to_decrypt into decrypted with the private key for key-usage
	 * index ku, trying recipients in order until one opens with that key. When cert is non-null
	 * and non-empty and the Vault has a certificate, cert[0] receives it. The output stream is
	 * written but never closed here.
	 */
	public static void desecureLargeData(InputStream to_decrypt, OutputStream decrypted, Vault vault, X509Certificate[] cert, int ku) throws Exception
	{
        PrivateKey                 privatekey = null;
        X509Certificate      		certificato = null;
        boolean trovato = false;		
        
        if(vault==null)
        {
        	privatekey = _vault.getPrivateKey(ku);
        	certificato = _vault.getCertificate(ku);
        }
        else
        {
        	privatekey = vault.getPrivateKey(ku);
        	certificato = vault.getCertificate(ku);
        }
        if(cert!=null)
        {
        	if(certificato!=null && cert.length>0)
        		cert[0] = certificato;
        	utils.writeLog4("Sto verificando se la chiave di decifratura relativa al certificato di cifra e' buono: "+(certificato!=null ? certificato.getSubjectDN() : null));
        }
        else
        {
        	utils.writeLog4("Non e' stato individuato alcun certificato di cifra");
        }
        // Checked before parsing so a missing key fails with its own message instead of looking
        // like a wrong key.
        if(privatekey==null)
        {
            throw new Exception("Chiave di cifra non trovata");
        }
		
		CMSEnvelopedDataParser     ep = new CMSEnvelopedDataParser(to_decrypt);
		RecipientInformationStore recipients = ep.getRecipientInfos();
		
		Collection c = recipients.getRecipients();
		Iterator    it = c.iterator();
		
		while(it.hasNext())
		{
			RecipientInformation recipient = (RecipientInformation)it.next();
			CMSTypedStream  recData=null; 
			if(privatekey==null)
		     	{
		     		utils.writeLog2("Non e' stato possibile trovare la chiave privata di decifratura");
		     	}
			else			
			{
				JceKeyTransEnvelopedRecipient jce = new JceKeyTransEnvelopedRecipient(privatekey);
				try
				{
					// A recipient whose wrapped key this private key cannot unwrap throws here;
					// the failure is logged and the next recipient is tried, so a multi-recipient
					// envelope succeeds as long as one entry belongs to this key.
					recData=recipient.getContentStream(jce);
					trovato = true;
				}
				catch(Exception e)
				{
					utils.writeLog3("Decifratura non riuscita per "+recipient.getRID());
					continue;
				}
				byte[]     data_b =new byte[parameters.PAR_STREAMBUFFERSIZE];
				int nread=0;
				InputStream is = recData.getContentStream();
				try
				{
					// Copies in chunks of parameters.PAR_STREAMBUFFERSIZE; a read or write failure
					// is logged and rethrown, ending the method without trying other recipients.
					while((nread=is.read(data_b))>0)
					{
				        decrypted.write (data_b, 0, nread);
					}
				} catch (Exception e) {
					utils.writeLog4("Errore decifratura per "+recipient.getRID());
					throw new Exception(e);
				} finally {
					try{if(is!=null)is.close(); }catch(Exception e) {}
				}
				break;
			}
		}
		// trovato only records that a content stream opened, so false here means every recipient
		// rejected the key or the envelope had no recipients.
		if(!trovato)
		{
			throw new Exception("Chiave di decifratura errata");
		}
		else
			utils.writeLog4("Chiave di decifratura corretta");
		
		
	}

	/**
	 * Decrypts a whole CMS enveloped structure in memory with the key-usage-2 private key and
	 * returns the content of the first recipient that key opens. The cast to
	 * KeyTransRecipientInformation sits outside the try, so a recipient of another kind propagates
	 * a ClassCastException, while failures inside the try are skipped silently.
	 */
	public static byte[] desecure(InputStream data, Vault vault) throws Exception
	{
        PrivateKey                 privatekey = null;
        
        if(vault==null) {
        	privatekey = _vault.getPrivateKey(2);
		} else {
        	privatekey = vault.getPrivateKey(2);
		}
        if(privatekey==null) {
            throw new Exception("Chiave di cifra non trovata");
        }    
                    
		CMSEnvelopedData           ced = new CMSEnvelopedData(data);
		Collection                      recip = ced.getRecipientInfos().getRecipients();
		Iterator                        it = recip.iterator();
		KeyTransRecipientInformation    rinfo = null;
		byte[]                   contents = null;

		boolean trovato = false;		
		
		while (it.hasNext()) {
			rinfo = (KeyTransRecipientInformation)it.next();
			try
			{
				JceKeyTransEnvelopedRecipient jce = new JceKeyTransEnvelopedRecipient(privatekey);
				contents = rinfo.getContent(jce);
				utils.writeLog2("Decifratura riuscita per "+rinfo.getRID());
				trovato = true;
				break;
			}
			catch(Exception e) {
			}
		}
		if(!trovato)
		{
			throw new Exception("Chiave di decifratura errata");
		}

		return contents;
	}

	/**
	 * Decrypts in memory through desecure(InputStream, Vault), then writes the plaintext to
	 * outfile and closes it; a null outfile discards the result. cert[0] is filled before
	 * decryption, with a certificate rebuilt from the Vault certificate's encoding, so it is set
	 * even if decryption fails, and a non-null cert needs at least one slot.
	 */
	public static void desecure(InputStream infile, OutputStream outfile, Vault vault, X509Certificate[] cert) throws Exception
	{
        X509Certificate            x509 = null;
        if(vault==null)
        {
        	x509 = _vault.getCertificate(2);
        }
        else
        {
        	x509 = vault.getCertificate(2);
        }
        if(cert!=null && x509!=null)
        {
        	cert[0] = CertificateUtils.makeX509Cert(x509.getEncoded());
        }
        
        byte[] decryptedData = desecure(infile, vault);
        
        if(outfile!=null) {
        	outfile.write(decryptedData);
        	outfile.close();
		}
        
	}
	
	public static String doDecipher(String key, String value) 
	{
		// The key bytes come from String.getBytes with the platform default charset, so a
		// non-ASCII key can yield different bytes on different platforms.
		return doDecipher(key.getBytes(), value);
	}

	/**
	 * Decrypts a Base64 value whose decoded bytes are an 8-byte IV followed by Triple DES CBC
	 * ciphertext with PKCS5 padding, and returns the plaintext as a default-charset String. With a
	 * null key it returns the decoded text without decrypting. Every error, including a key
	 * shorter than the 24 bytes DESedeKeySpec needs, becomes a RuntimeException carrying only the
	 * original message.
	 */
	public static String doDecipher(byte[] key, String value) 
	{

		if(key!=null) {
			
			try {
				
				String algorithm = "DESede";
				SecretKey desKey = null;
				DESedeKeySpec desKeySpec = new DESedeKeySpec(key);
				SecretKeyFactory keyFac =SecretKeyFactory.getInstance(algorithm);
				desKey = keyFac.generateSecret(desKeySpec);
				Cipher pbeCipher = Cipher.getInstance(algorithm + "/CBC/PKCS5Padding");

				// the first 8 bytes are the IV
				
				byte[] data = Base64.decode(value,8);
				IvParameterSpec ivSpec = new IvParameterSpec(data,0, 8 );
				// Example: 32 decoded bytes give an 8-byte IV and 24 ciphertext bytes, which is
				// three 8-byte blocks; PKCS5 unpadding then strips 1 to 8 bytes, leaving at most
				// 23 plaintext bytes.
				byte[] padded = new byte[data.length-8];
				System.arraycopy(data, 8, padded, 0, padded.length);
				pbeCipher.init(Cipher.DECRYPT_MODE, desKey, ivSpec);

				// decrypt the remaining buffer
				byte[] plaintext = pbeCipher.doFinal(padded);
				value = new String(plaintext);

			} catch(Exception err) {
				throw new RuntimeException(err.getMessage());
			}


		} else {

			value = new String(Base64.decode(value,8));

		}

		return value;

	}

	/**
	 * Uses the same IV-then-ciphertext layout on raw bytes; unlike the String form, a null key
	 * returns null instead of the input.
	 */
	public static byte[] doDecipher(byte[] key, byte[] data) 
	{
		byte[] plaintext = null;
		if(key!=null) {

			try {
				
				String algorithm = "DESede";
				SecretKey desKey = null;
				DESedeKeySpec desKeySpec = new DESedeKeySpec(key);
				SecretKeyFactory keyFac =SecretKeyFactory.getInstance(algorithm);
				desKey = keyFac.generateSecret(desKeySpec);
				Cipher pbeCipher = Cipher.getInstance(algorithm + "/CBC/PKCS5Padding");

				IvParameterSpec ivSpec = new IvParameterSpec(data,0, 8 );
				byte[] padded = new byte[data.length-8];
				System.arraycopy(data, 8, padded, 0, padded.length);
				pbeCipher.init(Cipher.DECRYPT_MODE, desKey, ivSpec);
				plaintext = pbeCipher.doFinal(padded);
				

			} catch(Exception err) {
				throw new RuntimeException(err.getMessage());
			}

		}

		return plaintext;

	}
}
