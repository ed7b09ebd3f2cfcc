/*
 * Facade that forwards encryption calls to encrypterutil and offers file-path, stream,
 * certificate-path and byte-array forms of CMS enveloping for a set of recipient certificates.
 */
package evvalio;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.cert.X509Certificate;

import org.bouncycastle.cms.CMSEnvelopedDataGenerator;

/**
   * Utility per la cifratura CMS
   */ 
public class encrypter 
{
	static Vault _vault_encrypt = null;
	public static String providerName = "";
	
	public static void setVaultEncrypt(Vault vault) 
	{
		_vault_encrypt = vault;
	}
	
	/**
	 * Stores the name here and passes it to countersigner and signerutil; the encrypterutil
	 * methods shown always pass the fixed provider name BC.
	 */
	public static void setProviderName(String provider)
	{
		providerName = provider;
		countersigner.setProviderName(provider);
		signerutil.setProviderName(provider);
	}
	
	/**
	 * Opens both files, encrypts the whole input in memory through the stream form, rethrows
	 * failures unchanged and closes both files quietly; the output is created or truncated first,
	 * so a failure leaves it empty.
	 */
	public static void encrypt(String inputFile, String encryptedfile, X509Certificate[] certificates) throws Exception {
			
		FileInputStream    in = new FileInputStream(inputFile);
        FileOutputStream    out = new FileOutputStream(encryptedfile);
        try {
        	encrypt(in, out, certificates);
        } catch (Exception e) {
        	throw e;
        } finally {
            try{if(in!=null)in.close();}catch(Exception ex){}
            try{if(out!=null)out.close();}catch(Exception ex){}	            	
        }
    } 

	public static void encrypt(InputStream in, OutputStream out, X509Certificate[] certificates) throws Exception {
		encrypterutil.encrypt(in, out, certificates);
} 
	
	public static void encrypt(String inputFile, String encryptedfile, String[] pathcerts) throws Exception
	{
		encrypterutil.encrypt(inputFile,  encryptedfile,  pathcerts);	
	}
    
	public static void stream_encrypt(String filein, String fileout, String[] pathcerts) throws Exception
	{
		encrypterutil.stream_encrypt(filein,  fileout,  pathcerts);	
	}
	
	/**
	 * Streaming form: the CMS structure is written while input is read, instead of the whole input
	 * being held in memory as encrypt does.
	 */
	public static void stream_encrypt(InputStream inputFile, OutputStream encryptedfile, X509Certificate[] certificates) throws Exception
	{
		encrypterutil.stream_encrypt(inputFile,  encryptedfile,  certificates);	
	}
	
    public static CMSEnvelopedDataGenerator getCMSEnvelopedDataGenerator(X509Certificate[] certificates) throws Exception
    {	
    	return encrypterutil.getCMSEnvelopedDataGenerator(certificates);	
	}

    public static byte[] encrypt(byte[] data, X509Certificate[] certificates) throws Exception
    {
		return encrypterutil.encrypt(data, certificates);    	
    }
    
    public static byte[] encrypt(byte[] data, String[] pathcerts) throws Exception
    {
    	return encrypterutil.encrypt(data, pathcerts);    	
    }

}
