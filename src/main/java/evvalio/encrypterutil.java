/*
 * Builds CMS enveloped data for recipient certificates, either in memory (read all input,
 * generate, write the encoded bytes) or as a stream copied through a CMS stream generator. Both
 * paths first build a generator from the certificate array, accepting only certificates whose key
 * usage allows key encipherment and failing if none qualifies. Path-based overloads load the
 * certificates through CertificateUtils first. The in-memory path uses
 * parameters.PAR_ENCRYPTION_ALG, the streaming path Triple DES CBC, both with the BC provider.
 */
package evvalio;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.cert.X509Certificate;

import org.bouncycastle.cms.CMSEnvelopedData;
import org.bouncycastle.cms.CMSEnvelopedDataGenerator;
import org.bouncycastle.cms.CMSEnvelopedDataStreamGenerator;
import org.bouncycastle.cms.CMSProcessable;
import org.bouncycastle.cms.CMSProcessableByteArray;

/**
 * Utility per la cifratura
 */
public class encrypterutil 
{
	static Vault _vault_encrypt = null;
	public static String providerName = "";
	
	public static void setVaultEncrypt(Vault vault)
	{
		_vault_encrypt = vault;
	}
	
	/**
	 * The stream form already closes both files through its buffered wrappers, so these closes
	 * repeat that.
	 */
	public static void stream_encrypt(String inputFile, String encryptedfile, X509Certificate[] certificates) throws Exception {
		
		FileInputStream    in = new FileInputStream(inputFile);
        FileOutputStream   out = new FileOutputStream(encryptedfile);
        
        stream_encrypt(in,  out,  certificates);
        in.close();
        out.close();
    } 
	
	public static void encrypt(String inputFile, String encryptedfile, X509Certificate[] certificates) throws Exception {
		
		FileInputStream    in = new FileInputStream(inputFile);
        FileOutputStream   out = new FileOutputStream(encryptedfile);
    	encrypt(in, out, certificates);
        in.close();
        out.close();
    } 
    
    public static byte[] encrypt(byte[] data, X509Certificate[] certificates) throws Exception {
    	
    	CMSEnvelopedDataGenerator envGen = getCMSEnvelopedDataGenerator(certificates);
    	return encrypt(data, envGen);
	}
    
    /**
     * Certificates load from the paths before the generator is built, so a bad path fails before
     * any encryption.
     */
    public static byte[] encrypt(byte[] data, String[] pathcerts) throws Exception {
    	
    	X509Certificate[] certificates = CertificateUtils.mkCertificates(pathcerts);
    	CMSEnvelopedDataGenerator envGen = getCMSEnvelopedDataGenerator(certificates);
    	return encrypt(data, envGen);
	}
	
    /**
     * Certificates load before the files are opened, so a certificate error creates no output
     * file; both streams are closed quietly in finally.
     */
    public static void stream_encrypt(String filein, String fileout, String[] pathcerts) throws Exception
	{
    	X509Certificate[] certificates = CertificateUtils.mkCertificates(pathcerts);
    		
    	FileInputStream in = null;
    	FileOutputStream out = null;
    	try{
    		in = new FileInputStream(filein);
    		out = new FileOutputStream(fileout);
    		stream_encrypt(in, out, certificates);
    	} finally {
    		try{if(out!=null)out.close();}catch(Exception e1){}
    		try{if(in!=null)in.close();}catch(Exception e2){}
    	}    	
	}


	/**
	 * Wraps the streams in buffers of parameters.PAR_STREAMBUFFERSIZE and copies the plaintext
	 * into the enveloping stream opened on the buffered output; the finally closes the buffered
	 * wrappers, which also closes the caller's in and out.
	 */
	public static void stream_encrypt(InputStream in, OutputStream out, X509Certificate[] certificates) throws Exception {	
		
		OutputStream bos= null;
		InputStream bis=null;
		try{
			bis = new BufferedInputStream(in,parameters.PAR_STREAMBUFFERSIZE);
			bos =  new BufferedOutputStream(out,parameters.PAR_STREAMBUFFERSIZE);
			CMSEnvelopedDataStreamGenerator envGen = getCMSEnvelopedDataStreamGenerator(certificates);
			// The content cipher here is fixed to Triple DES CBC rather than
			// parameters.PAR_ENCRYPTION_ALG as in the in-memory path.
			OutputStream outs = envGen.open(bos, CMSEnvelopedDataGenerator.DES_EDE3_CBC, "BC");
			util.fromInToOut(bis, outs,parameters.PAR_STREAMBUFFERSIZE );
		} finally {
			try{if(bis!=null)bis.close();}catch(Exception e){}
			try{if(bos!=null)bos.close();}catch(Exception e){}	
		}
		return;
	}
		
	/**
	 * Reads the entire input into memory, envelopes it and writes the result to out without
	 * closing it; read and write failures are replaced by fixed messages that drop the original
	 * cause.
	 */
	public static void encrypt(InputStream in, OutputStream out, X509Certificate[] certificates) throws Exception {
			
		CMSEnvelopedDataGenerator envGen = getCMSEnvelopedDataGenerator(certificates);
		byte[] buffer = null;
		try {
			buffer = util.getBytesFromIs(in, 0);
		} catch(Exception e_in) {
			throw new Exception("Errore lettura byte da cifrare");
		}
		buffer = encrypt(buffer, envGen);
		try {
			out.write(buffer);	
		} catch(Exception e_out) {
			throw new Exception("Errore scrittura dati cifrati");
		}
	} 

	/**
	 * Adds each non-null certificate whose keyUsage sets bit 2 (keyEncipherment) as a
	 * key-transport recipient; certificates without the extension are rejected. Example: for
	 * [signing-only, null, encryption] only the third is added and the call succeeds, an array
	 * with no qualifying entry throws, and a null array throws a NullPointerException.
	 */
	public static CMSEnvelopedDataStreamGenerator getCMSEnvelopedDataStreamGenerator(X509Certificate[] certificates) throws Exception {
		
		CMSEnvelopedDataStreamGenerator envGen = new CMSEnvelopedDataStreamGenerator();
		
		String dn = "";		
		boolean trovato = false;
        for (int i=0;i<certificates.length;i++) {
        	if(certificates[i]==null)
        		continue;
        	boolean[] ku = certificates[i].getKeyUsage();
	        dn = certificates[i].getSubjectDN().getName();	        	
        	if(ku!=null && ku[2]) {
        		utils.writeLog2("cifra in corso per il certificato: "+dn);
        		envGen.addKeyTransRecipient(certificates[i]);
        		dn = certificates[i].getSubjectDN().toString();
        		trovato = true;
        	} else {
        		utils.writeLog2("Certificato non adeguato per la cifra");
        	}
        }
        if(!trovato)
        {
        	throw new Exception("I certificati specificati non sono adeguati per la cifra");
        }
        return envGen;
	}
		
	public static CMSEnvelopedDataGenerator getCMSEnvelopedDataGenerator(X509Certificate[] certificates) throws Exception {
		
		CMSEnvelopedDataGenerator envGen = new CMSEnvelopedDataGenerator();
		
		String dn = "";		
		boolean trovato = false;
        for (int i=0;i<certificates.length;i++) {
        	if(certificates[i]==null)
        		continue;
        	boolean[] ku = certificates[i].getKeyUsage();
	        dn = certificates[i].getSubjectDN().getName();	        	
        	// Same filter as the stream generator: getKeyUsage returns null when the extension is
        	// absent, so such certificates are skipped with a log line.
        	if(ku!=null && ku[2]) {
        		utils.writeLog2("cifra in corso per il certificato: "+dn);
        		envGen.addKeyTransRecipient(certificates[i]);
        		dn = certificates[i].getSubjectDN().toString();
        		trovato = true;
        	} else {
        		utils.writeLog2("Certificato non adeguato per la cifra");
        	}
        }
        if(!trovato) {
        	throw new Exception("I certificati specificati non sono adeguati per la cifra");
        }
        return envGen;
	}
	
	/**
	 * Wraps the bytes as processable content, envelopes them with parameters.PAR_ENCRYPTION_ALG
	 * under the BC provider and returns the encoded CMS structure.
	 */
	public static byte[] encrypt(byte[] data, CMSEnvelopedDataGenerator envGen) throws Exception {
		
		CMSProcessable        envContent = new CMSProcessableByteArray(data);
		CMSEnvelopedData      envData = envGen.generate(envContent, parameters.PAR_ENCRYPTION_ALG, "BC");
		return envData.getEncoded();
	} 
	
	/**
	 * Loads the certificates from the paths, then runs the whole-file in-memory encryption.
	 */
	public static void encrypt(String inputFile, String encryptedfile, String[] pathcerts) throws Exception
	{

		X509Certificate[] certificates = CertificateUtils.mkCertificates(pathcerts);
		encrypt(inputFile, encryptedfile, certificates);
	}
}
