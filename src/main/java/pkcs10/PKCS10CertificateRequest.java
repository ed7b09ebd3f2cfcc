package pkcs10;

import evvalio.CertificateUtils;
import evvalio.parameters;

import java.io.File;
import java.io.FileInputStream;
import java.security.KeyStore;
import java.util.Enumeration;

/**
 * Classe che si occupa di generare una richiesta di certificato in formato PKCS10.
 */
public class PKCS10CertificateRequest {

	/**
	 * Utility per la richiesta PKCS10.
	 */
	private PKCS10CertificateRequestUtil p10utl = null;

	/**
	 * Costruttore della classe.
	 */
	public PKCS10CertificateRequest() {
		p10utl = new PKCS10CertificateRequestUtil();
	}
	
	/**
	 * args[0] picks the action without regard to case. CERTREQ writes a request, CERTIMP imports a
	 * certificate, and any other value lists aliases. With no arguments, args[0] throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public static void main(String[] args) throws Exception {

		
		PKCS10CertificateRequest pkcs10certificationrequest = new PKCS10CertificateRequest();
		
		// Installo BC
		CertificateUtils.installBCProvider();
		
		String dir            = "D:/Progetti/Selranix/commons/pkcs10";
		String certificato    = "D:/Progetti/Selranix/commons/pkcs10/publicCert.cer";
		String password       = "PASSWORD";
		String p12firma      = "UTEF.P12";
		String p12cifra       = "UTEC.P12";
		String aliasfirma     = "utec";
		String challengePassword = "00000000";
		String partOfDN = "C=IT, O=Agenzia delle Entrate, OU=Servizi Telematici, CN=";

		if(args[0].toUpperCase().equals("CERTREQ")){
			pkcs10certificationrequest.generateCertificate("XXXYYY00A00Z000K", password, challengePassword, p12firma, aliasfirma, dir, "reqfirma.p10", partOfDN);
			System.out.println("Eseguita la richiesta del certificato ");
		} else if(args[0].toUpperCase().equals("CERTIMP")){
			// The keystore file must already exist and be readable, or importCertificate throws
			// before touching it.
			pkcs10certificationrequest.importCertificate(certificato, password, p12cifra, "Crypt_Keypair0", dir);
			System.out.println("Eseguita la import del certificato ");
		} else {
			// BC must be installed before this call, or getInstance fails with
			// NoSuchProviderException. This branch only reads, so the keystore is never written
			// back.
			KeyStore ks = KeyStore.getInstance("PKCS12", "BC");
			File file = new File(dir+"/"+p12cifra);
			if (file.exists())
			{
				FileInputStream fis = new FileInputStream(file);
				ks.load(fis, password.toCharArray());
				System.out.println("ks " + p12cifra + " gia' presente");
				fis.close();
			}else{
				System.out.println("ks " + p12cifra + " non presente");
				// A missing file gives an empty in-memory keystore, so the loop below prints no
				// aliases and no file is created.
				ks.load(null, password.toCharArray());
			}
			Enumeration en = ks.aliases();
			System.out.println("alias presenti nel file " + dir + "/" + p12cifra);
			while (en.hasMoreElements())
			{
				String ALIAS = (String)en.nextElement();
				System.out.println("Trovato alias " + ALIAS);

			}
		}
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
		p10utl.importCertificate(cert, keystorePassword, keystoreFile, alias, dir);
	}
	
	
	/**
	 * @param cf
	 * @param keystorePassword
	 * @param challengePassword
	 * @param keystoreFile
	 * @param alias
	 * @param cartella_dest
	 * @param pkcs10request
	 * @throws Exception
	 */
	public void generateCertificate(String cf, String keystorePassword, String challengePassword, String keystoreFile, String alias, String cartella_dest, String pkcs10request) throws Exception
	{
		// parameters.PAR_ENROLLDN is used as the subject DN prefix, and cf is appended to it as
		// is.
		p10utl.generateCertificate(cf, keystorePassword, challengePassword, keystoreFile, alias, cartella_dest, pkcs10request, parameters.PAR_ENROLLDN);
	}

	/**
	 * @param cf
	 * @param keystorePassword
	 * @param challengePassword
	 * @param keystoreFile
	 * @param alias
	 * @param cartella_dest
	 * @param pkcs10request
	 * @param partOfDN
	 * @throws Exception
	 */
	public void generateCertificate(String cf, String keystorePassword, String challengePassword, String keystoreFile, String alias, String cartella_dest, String pkcs10request, String partOfDN) throws Exception
	{
		// partOfDN and cf are joined with no separator, so partOfDN should end right where cf
		// belongs, e.g. with "CN=".
		p10utl.generateCertificate(cf, keystorePassword, challengePassword, keystoreFile, alias, cartella_dest, pkcs10request, partOfDN);
	}
	
}
