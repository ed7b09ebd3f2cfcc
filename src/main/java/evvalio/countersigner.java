/*
 * Forwards every countersignature operation to countersignerutil through static methods. These
 * operations add, remove, replace and save countersignatures on CMS signed data, read from a file
 * or already in memory. The two setters store the provider name and the Vault in static fields
 * here and also pass them on to countersignerutil. Because of this, the configuration is
 * process-wide and applies to every later call through either class.
 */
package evvalio;

import java.security.cert.X509Certificate;

import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;

public class countersigner {

	static final boolean DEBUG = false;

	private static Vault _vault = null;
	private static String providerName = "";

	private static final int SMARTCARD = 0;
	/**
	 * Not final, although it starts equal to the SMARTCARD constant.
	 */
	private static int REPOSITORY = SMARTCARD;
	private static final int ADD = 10;
	private static final int REMOVE = 11;



	/**
	 * Updates both this class's copy and countersignerutil's static copy, so they stay equal when
	 * set this way.
	 */
	public static void setProviderName(String provider){
		providerName = provider;
		countersignerutil.setProviderName(provider);
	}

	/**
	 * Passes the same Vault reference to countersignerutil; later operations through either class
	 * share it.
	 */
	public static void setVault(Vault vault){
		_vault = vault;
		countersignerutil.setVault(vault);
	}


	private static SignerInformation InserisciControfirma(SignerInformation padre, SignerInformationStore controfirma) throws Exception{
		return countersignerutil.InserisciControfirma(padre, controfirma);
	}

	/**
	 * Overload that takes a file name; the overload at the end of the class takes already parsed
	 * CMSSignedData.
	 */
	public static CMSSignedData RimuoviControfirma(String cmsfilename, X509Certificate certificato, byte[] firma) throws Exception {
		return countersignerutil.RimuoviControfirma(cmsfilename, certificato, firma);
	}

	private static SignerInformation RimuoviControfirma(SignerInformation padre, byte[] firma) throws Exception {
		return countersignerutil.RimuoviControfirma(padre, firma);
	}

	private static SignerInformation SostituisciControfirma(SignerInformation padre, SignerInformation figlio, byte[] firma) throws Exception {
		return countersignerutil.SostituisciControfirma(padre, figlio, firma);
	}

	/**
	 * Kept private with its warning suppressed. The public methods that take several Vaults pass
	 * them straight to countersignerutil.
	 */
	@SuppressWarnings("unused")
	private static SignerInformationStore CounterSign(SignerInformation si, Vault[] vaults) throws Exception {
		return countersignerutil.CounterSign(si, vaults);
	}

	private static SignerInformation modificaControfirma(CMSSignedData signedData, SignerInformation padre, byte[] firma, int action, int ciclo, Vault[] vaults) throws Exception {
		return countersignerutil.modificaControfirma(signedData, padre, firma, action, ciclo, vaults);
	}

	/**
	 * Reads the CMS file and writes the countersigned result to the second file name, returning
	 * nothing. The overloads below return the CMSSignedData instead.
	 */
	public static void addCounterSignature(String cmsfilename, String cmsfilenamecountersigned,
			X509Certificate certificato, byte[] firma, Vault[] vaults) throws Exception {
		countersignerutil.addCounterSignature(cmsfilename, cmsfilenamecountersigned, certificato, firma, vaults);
	}

	public static void saveCounterSign(CMSSignedData signedData, String cmsfilenamecountersigned) throws Exception {
		countersignerutil.saveCounterSign(signedData, cmsfilenamecountersigned);
	}

	public static CMSSignedData addCounterSignature(String cmsfilename,
			X509Certificate certificato, byte[] firma, Vault[] vaults) throws Exception {
		return countersignerutil.addCounterSignature(cmsfilename, certificato, firma, vaults);
	}

	/**
	 * Works on CMSSignedData already in memory. The result can be written out through
	 * saveCounterSign.
	 */
	public static CMSSignedData addCounterSignature(CMSSignedData signedData,
			X509Certificate certificato, byte[] firma, Vault[] vaults) throws Exception{
		return countersignerutil.addCounterSignature(signedData, certificato, firma, vaults);
	}

	public static CMSSignedData RimuoviControfirma(CMSSignedData signedData,
			X509Certificate certificato, byte[] firma) throws Exception {
		return countersignerutil.RimuoviControfirma(signedData, certificato, firma);
	}

}
