/*
 * Static facade over decrypterutil. Each desecure, doDecipher and large-data method forwards to
 * the matching decrypterutil method, in places supplying a default argument. The two setters keep
 * the value here and also pass it on, so both classes hold the same vault and provider name.
 */
package evvalio;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

public class decrypter {

	static Vault _vault=null;
	static Vault _vault_verify=null;
	private final static int SMARTCARD = 0;
	private static int REPOSITORY = SMARTCARD;
	public static String providerName ="";
	public decrypter() {}
	
	/**
	 * Keeps the vault here and hands it to decrypterutil, so both classes share the same instance.
	 */
	public static void setVault(Vault v){
		_vault = v;
		decrypterutil.setVault(v);	
	}

	/**
	 * Same pattern as setVault: the provider name is kept here and also given to decrypterutil.
	 */
	public static void setProviderName(String provider){
		providerName = provider;
		decrypterutil.setProviderName(provider);
	}

	public static void desecure(String secureFile,String originalFile,Vault vault)throws Exception{
		decrypterutil.desecure(secureFile,originalFile,vault);
	}

	public static  byte[] desecure(InputStream is,Vault vault)throws Exception{
		return decrypterutil.desecure(is,vault);
	}

	public static void desecure(InputStream infile,OutputStream outfile,Vault vault,X509Certificate[] cert)throws Exception{
		decrypterutil.desecure(infile,outfile,vault,cert);
	}

	public static void desecure(String secureFile,String originalFile,Vault vault,X509Certificate[] cert)throws Exception{
		decrypterutil.desecure(secureFile,originalFile,vault,cert);
	}

	/**
	 * Same as the four-argument stream version, with a null certificate array.
	 */
	public static void desecure(InputStream infile,OutputStream outfile,Vault vault)throws Exception{
		decrypterutil.desecure(infile,outfile,vault,null);
	}


	/**
	 * The two doDecipher overloads take the key as text or as bytes and return decrypterutil's
	 * result.
	 */
	public static String doDecipher(String key,String value){
		return  decrypterutil.doDecipher( key, value);
	}

	public static String doDecipher( byte[] key,String value){
		return decrypterutil.doDecipher(key,value);
	}

	/**
	 * Returns decrypterutil's int result unchanged; errmsg is passed through as given.
	 */
	public static int decryptLargeData2(KeyStore ks, String pass, String infile,String outfile,String providerName, String[] errmsg) throws Exception{
		return decrypterutil.decryptLargeData2(ks,pass,infile,outfile,providerName,errmsg);	
	}

	public static void desecureLargeData(InputStream to_decrypt,OutputStream decrypted,Vault vault,X509Certificate[] cert,int ku)throws Exception{
		decrypterutil.desecureLargeData(to_decrypt,decrypted,vault,cert,ku);
	}
	public static void desecureLargeData(String to_decrypt,String decrypted,Vault vault,X509Certificate[] cert,int ku)throws Exception{
		decrypterutil.desecureLargeData(to_decrypt,decrypted,vault,cert,ku);
	}

	/**
	 * Supplies 2 as the ku argument of the five-argument form. The stream overload below calls
	 * decrypterutil's own four-argument form instead.
	 */
	public static void desecureLargeData(String to_decrypt,String decrypted,Vault vault,X509Certificate[] cert)throws Exception{
		decrypterutil.desecureLargeData(to_decrypt,decrypted,vault,cert,2);
	}

	public static void desecureLargeData(InputStream to_decrypt,OutputStream decrypted,Vault vault,X509Certificate[] cert)throws Exception{
		decrypterutil.desecureLargeData(to_decrypt,decrypted,vault,cert);
	}

}
