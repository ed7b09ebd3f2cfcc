/*
 * Wraps one vaultutil instance, created in the constructor, and forwards every call to it
 * unchanged, including opening, password change, reading certificates, keys and aliases, and
 * copying the store. The provider name given to the static setter is kept in a static field shared
 * by every Vault, apart from the provider passed to the three-argument constructor.
 */
package evvalio;

import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509Certificate;

public class Vault {

	/**
	 * Assigned only in the two constructors and never reassigned, so each delegating method always
	 * reaches the vaultutil built for this Vault.
	 */
	private vaultutil vu = null;
	
	/**
	 * Static and package-visible: one setProviderName call changes the value seen by every Vault
	 * in the process.
	 */
	static String providerName = null;

	public Vault(String ks, String tipo_ks, String provider) {
		vu = new vaultutil(ks, tipo_ks, provider);
	}

	public Vault(String ks, String tipo_ks) {
		vu = new vaultutil(ks, tipo_ks);
	}

	static public void setProviderName(String provider) {
		providerName = provider;
	}

	public void Open(String pwd) throws Exception{
		vu.Open(pwd);
	}
	
	public void cambioPassword(String keyStorePassword) throws Exception{
		vu.cambioPassword(keyStorePassword);	
	}

	/**
	 * Hands vaultutil a repository name and a caller-built KeyStore along with the password,
	 * rather than only a password as the one-argument Open does.
	 */
	public void Open(String repos, KeyStore ks, String pwd) throws Exception{
		vu.Open(repos, ks, pwd);		
	}

	public X509Certificate[] getCertificates() throws Exception{
		return vu.getCertificates();
	}

	public X509Certificate getCertificate(int ku) throws Exception {
		return vu.getCertificate(ku);
	}
	
	public X509Certificate getCertificate(int ku, String alias) throws Exception {
		return vu.getCertificate(ku, alias);
	}

	public PublicKey getFirstPrivateKey() throws Exception{
		return vu.getFirstPrivateKey();
	}
	
	public String  getAliasFirstPrivateKey() throws Exception{
		return vu.getAliasFirstPrivateKey();
	}
	
	public PrivateKey getPrivateKey(int ku) throws Exception{
		return vu.getPrivateKey(ku);
	}

	public PrivateKey getPrivateKey(int ku, String alias) throws Exception{
		return vu.getPrivateKey(ku, alias);
	}

	public PublicKey getPublicKey(int ku) throws Exception{
		return vu.getPublicKey(ku);
	}
	
	public String getAliasPrivateKey(int ku) throws Exception{
		return vu.getAliasPrivateKey(ku);
	}
	
	public  CertsAndAliases[] getCertificateByKU(int ku) throws Exception{
		return vu.getCertificateByKU(ku);
	}


	public void copiaKs(String pin, String ks2, String tipoks, String provider) throws Exception{
		vu.copiaKs(pin, ks2, tipoks, provider);
	}


	public void copiaKs(String pin, String ks2, String tipoks) throws Exception{
		vu.copiaKs(pin, ks2, tipoks);
	}


}
