/*
 * Offers static entry points for creating, adding, counting, removing and saving CMS signatures,
 * each forwarding to signerutil and handing back its result. setVault and setProviderName copy the
 * given value into this class and also into signerutil and countersigner, so after either call all
 * three hold the same vault or provider name. Most methods pass their arguments unchanged; the
 * streamSign forms without vaults pass null for the vaults and certificates instead. Operations
 * come in file-name and stream forms, plus forms that work on an already parsed CMSSignedData.
 */
package evvalio;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.security.cert.X509Certificate;

import org.bouncycastle.cms.CMSSignedData;

/**
 * Classe che permette di signare o controfirmare un certo oggetto
 * 
 */
public class signer {

	final static boolean DEBUG=false;

	/**
	 * Kept here in addition to the copies handed to signerutil and countersigner; no method of
	 * this class reads it back.
	 */
	private static Vault _vault = null;
	/**
	 * Public, so it can be assigned directly, but only setProviderName also updates countersigner
	 * and signerutil; a direct assignment leaves their copies as they were.
	 */
	public static String providerName = "";
	/**
     * Metodo che permette di impostare il Vault per effettuare la firma/controfirma
     * @param vault - il Vault da impostare
     */
	public static void setVault(Vault vault)
	{
		// The same Vault reference goes to all three classes; passing null stores null in each.
		_vault = vault;
		signerutil.setVault(vault);
		countersigner.setVault(vault);	
	}

	public static void setProviderName(String provider) {
		providerName = provider;
		countersigner.setProviderName(provider);
		signerutil.setProviderName(provider);
	}
	
	final static int REMOVE = 11;

	/**
	 * Each addSignature overload forwards to the signerutil overload with the same parameters,
	 * passing the vault array as given.
	 */
	public static void addSignature(String p7mname, Vault[] _vaults) throws Exception
	{
		signerutil.addSignature(p7mname, _vaults);
	}

	public static void addSignature(String p7mname, Vault[] _vaults, PrintWriter out) throws Exception
	{
		signerutil.addSignature(p7mname, _vaults, out);
	}
	
	/**
	 * This stream form returns the resulting CMSSignedData, while the two overloads above it
	 * return nothing.
	 */
	public static CMSSignedData addSignature(InputStream is,Vault[] _vaults) throws Exception
	{
		return signerutil.addSignature(is, _vaults);
	}

	public static int getSignersNum(CMSSignedData signedData,String cmsfilename) throws Exception
	{
		return signerutil.getSignersNum(signedData,cmsfilename);
	}
	
	public static int getp7mNum(String cmsfilename) throws Exception
	{
		return signerutil.getp7mNum(cmsfilename);
	}
	
	public static CMSSignedData sign(String cmsfilename, String cmsfilenamesigned, Vault[] vaults, X509Certificate[] signer_cert, X509Certificate[] cert_path ) throws Exception
	{
		return signerutil.sign(cmsfilename, cmsfilenamesigned, vaults, signer_cert, cert_path );
	}
	
	/**
	 * The two-argument forms of sign pass no vaults or certificates and call the shorter
	 * signerutil overload.
	 */
	public static CMSSignedData sign(String cmsfilename, String cmsfilenamesigned) throws Exception
	{
		return signerutil.sign(cmsfilename, cmsfilenamesigned );
	}
	
	public static CMSSignedData sign(InputStream is,OutputStream os) throws Exception
	{
		return signerutil.sign(is,os);
	}
	
	public static CMSSignedData sign(InputStream is,OutputStream os, Vault[] vaults, X509Certificate[] signer_cert, X509Certificate[] cert_path )throws Exception
	{
		return signerutil.sign(is,os, vaults, signer_cert, cert_path );
	}

	/*
	 * Firma effettuata in streaming; encapsulated indica
	 * se il contenuto va incluso nella busta.
	 * */
	public static void streamSign(String cmsfilename, String cmsfilenamesigned, boolean encapsulated)throws Exception
	{
		// Passes null for the vaults, signer certificates and certificate path, leaving those
		// choices to signerutil; the stream form below does the same.
		signerutil.streamSign(cmsfilename, cmsfilenamesigned, null, null, null,encapsulated );
	}
	
	public static void streamSign(String cmsfilename, String cmsfilenamesigned, Vault[] vaults, X509Certificate[] signer_cert, X509Certificate[] cert_path,boolean encapsulated )throws Exception
	{
		signerutil.streamSign(cmsfilename, cmsfilenamesigned, vaults, signer_cert, cert_path,encapsulated );
	}
	
	public static void streamSign(InputStream is,OutputStream os,boolean encapsulated)throws Exception
	{
		signerutil.streamSign(is,os, null, null, null,encapsulated );
	}
	
	public static void streamSign(InputStream is,OutputStream os, Vault[] vaults, X509Certificate[] signer_cert, X509Certificate[] cert_path,boolean encapsulated )throws Exception
	{
		signerutil.streamSign(is,os, vaults, signer_cert, cert_path,encapsulated );
	}

	

	/**
	 * Both rimuoviFirma forms take a certificate and vaults, one starting from a file name and one
	 * from parsed CMSSignedData, and both return CMSSignedData.
	 */
	public static CMSSignedData rimuoviFirma(String cmsfilename, X509Certificate certificato,Vault vaults[]) throws Exception {
		return signerutil.rimuoviFirma(cmsfilename, certificato,vaults);
	}

	public static CMSSignedData rimuoviFirma(CMSSignedData signedData, X509Certificate certificato,Vault vaults[]) throws Exception {
		return signerutil.rimuoviFirma(signedData, certificato,vaults);
	}

	public static CMSSignedData addSignature(CMSSignedData signedData, Vault[] _vaults) throws Exception{
		return signerutil.addSignature(signedData, _vaults);
	}

	public static boolean saveSignature(CMSSignedData signedData,String cmsfilenamecountersigned) throws Exception{
		// Returns the boolean from signerutil.saveSignature unchanged.
		return signerutil.saveSignature(signedData,cmsfilenamecountersigned);
	}

	public static CMSSignedData rimuoviUltimaFirmaCatena(CMSSignedData signedData) throws Exception {
		return signerutil.rimuoviUltimaFirmaCatena(signedData);
	}
}
