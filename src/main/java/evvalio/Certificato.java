/*
 * Checks a signer's X.509 certificate and records each outcome as a flag and code pair in the
 * Checks object of a Risultati. The constructor binds the certificate to a CertsStore looked up by
 * folder name. The trovaCA family finds the issuing CA and records trust. readInfo records the
 * validity period, AKI presence and key usage. readStatus and certificateStatus evaluate CRL
 * revocation. The get*Errors methods read those stored codes back into parallel message and code
 * vectors, so the checks must run before the report methods. Subclasses supply the signer ID, the
 * key usage check, Check and the format check.
 */
package evvalio;

import certificateinfo.CertificateParse;

import certstore.CertStorePool;
import certstore.CertsStore;

import crl.CrlAccelerator;

import java.io.InputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertPath;
import java.security.cert.CertPathValidatorException;
import java.security.cert.PKIXCertPathValidatorResult;
import java.security.cert.X509CRL;
import java.security.cert.X509CRLEntry;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Vector;

import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSSignerDigestMismatchException;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;

public abstract class Certificato {

	/**
	 * Defaults to true, but the constructor always overwrites it. getErrors reports the revocation
	 * section only while it is true.
	 */
	protected boolean CRLCHECKENABLE = true;
	
	/**
	 * Certificate under verification. The instance trust and CRL methods all act on it.
	 */
	protected X509Certificate cert = null;
	/**
	 * Set only after a trust check succeeds, to the CA whose key or path validated cert.
	 */
	protected X509Certificate cert_authority = null;
	protected String policy;
	protected CertsStore certsstore = null;
	/**
	 * Folder name the store was opened from. It appears in the logs and is stored as the results'
	 * cert store folder on success.
	 */
	protected String cartella = null;
	protected String tipo = "";
	
	public abstract String leggiIDSigner();
	public abstract boolean KUCheck(Risultati risultati) throws Exception;
	public abstract boolean Check(Risultati risultati) throws Exception;
	public abstract void verificaFormato(Risultati risultati, Date datarif) throws Exception;
	
	/**
	 * crl_check is a Boolean that is unboxed into the primitive field, so it must be non-null. The
	 * store is fetched eagerly here, and init can fetch it again later.
	 */
	public Certificato(X509Certificate certif, String _cartella, Boolean crl_check) throws Exception {
		cert = certif;
		cartella = _cartella;
		CRLCHECKENABLE = crl_check;
		certsstore = CertsStore.getInstance(_cartella);
	}
	
	/**
	 * Reports whether the Authority Key Identifier extension is present, rather than returning it.
	 * It is true exactly when CertificateParse yields non-null bytes.
	 */
	public static boolean getAKI(X509Certificate certificato) throws Exception {
		boolean flag = true;
		byte[] aki = CertificateParse.getAuthorityKeyId(certificato);
		if (aki == null) flag = false;
		return flag;
	}

	public CertsStore getCertstore() {
		return certsstore;
	}
	
	public X509Certificate getCertificato() {
		return cert;
	}

	public boolean CRLCheckenbled() {
		return CRLCHECKENABLE;
	}
	
	
	public void init() throws Exception {
		certsstore = CertsStore.getInstance(cartella);
	}
	
	/**
	 * Only the store is replaced. The cartella field keeps its earlier value.
	 */
	public void setCartella(String cartella) throws Exception {
		certsstore = CertsStore.getInstance(cartella);
	}

	
	// restituisce un certstore per ciascuna cartella della policy
	public static CertsStore[] getCertStores(String pol) throws Exception {
		// The pool maps a policy to its folders. A null mapping gives null, not an empty array, so
		// callers must test for null.
		String[] dirs = CertStorePool.getCartelle(pol);
		if (dirs == null) return null;
		int len = dirs.length;
		CertsStore[] certsstores = new CertsStore[len];
		for(int i=0; i<len; i++) {
			 certsstores[i] = CertsStore.getInstance(dirs[i]);
		}
		return certsstores;
	}
	
	
	/**
	 * A null date makes checkCAExpiration compare against the current time.
	 */
	public int trovaCAValida(Risultati risultati) throws Exception {
		return trovaCAValida(risultati, null);
	}
	
	/**
	 * Returns null when there is no store or no CA matches. id_cert is passed through as a
	 * one-element out array, and trovaCAValida later logs its first element.
	 */
	public X509Certificate trovaCA(Risultati risultati, String[] id_cert) throws Exception {
	
		X509Certificate certAuthority = null;
		// One-element holder handed to getCACertificate. Its content is not read here.
		String[] cartella_ = new String[1];
		
		if (certsstore != null) {
			certAuthority = CertificateUtils.getCACertificate(cert, certsstore, cartella_, id_cert);
		}
		else utils.writeLog4("The CertStore directory " + cartella + " cannot be found. Check if the policy is correct");
		
		return certAuthority;
	}
	
	
	/**
	 * Trust check based on a certificate path. The last certificate of the path must chain to the
	 * local store, and then the whole path is validated at date data against that CA. Any failure
	 * stores flag 1 and the code in the signer trust check. For a Risultati that is not a
	 * RisultatiVerifica, only the DNs are set and 0 is returned.
	 */
	public int trovaCAValidaNelCertPath(Risultati risultati, CertPath certpath, Date data, X509Certificate lastintermediatecertAuthority) throws Exception {
		
		Checks vc = risultati.getVerifyChecks();
		int iret = 0;
		String[] cartella_ = new String[1];
		
		String issuerDN = cert.getIssuerDN().getName();
		String signerDN = cert.getSubjectDN().getName();
		risultati.setIssuerDN(issuerDN);
		risultati.setSignerDN(signerDN);
		
		String[] id_cert = new String[1];
		RisultatiVerifica ris=null;
		if (risultati instanceof RisultatiVerifica) {
			ris = (RisultatiVerifica)risultati;
			X509Certificate certAuthority = null;
			if (lastintermediatecertAuthority != null) {
				if (certsstore != null) {
					utils.writeLog3("Verifica attendibilita' ultimo certificato del certpath: "+lastintermediatecertAuthority.getSubjectDN().toString()+"rispetto al certstore "+certsstore);
					// The CA is looked up for the last intermediate of the path, not for the leaf
					// cert.
					certAuthority = CertificateUtils.getCACertificate(lastintermediatecertAuthority, certsstore, cartella_, id_cert);
					if (certAuthority != null) iret = 0;
					else iret = parameters.CA_NOT_TRUSTED;
				}
				else {
					iret = parameters.CA_NOT_TRUSTED;		// non esiste il certstore
				}
				
				if (iret != 0) {
					vc = ris.getVerifyChecks();
					vc.setSignerTrustCheck(1);
					vc.setSignerTrustCodeCheck(iret);
				}
				else {
					// verifico che vada tutto ok con la CA individuata
					PKIXCertPathValidatorResult result = null;
					// Every path through the try below overwrites this value.
					iret = 1;
					
					
					try {
						// A thrown exception means validation failed. Reaching the next line means
						// the path validated against certAuthority at date data.
						result=CertPathVerifier.verifyCertificate(certpath, data, certAuthority);
						iret = 0;
						utils.writeLog3("Validazione certpath OK");
					}
					catch (NoSuchAlgorithmException e2) {
						iret = parameters.CERTIFICATE_NOT_TRUSTED;			// certificato non attendibile
						utils.writeLog3("Errore validazione certpath("+cartella+"): "+e2.getMessage()+" "+e2.getCause());
					}
					catch (NoSuchProviderException e) {
						iret = parameters.CERTIFICATE_NOT_TRUSTED;			// certificato non attendibile
						utils.writeLog3("Errore validazione certpath("+cartella+"): "+e.getMessage()+" "+e.getCause());
					}
					catch (InvalidAlgorithmParameterException e2) {
						iret = parameters.CERTIFICATE_NOT_TRUSTED;			// certificato non attendibile
						utils.writeLog3("Errore validazione certpath("+cartella+"): "+e2.getMessage()+" "+e2.getCause());
					}				
					catch (CertPathValidatorException e2) {
						iret = parameters.CERTIFICATE_NOT_TRUSTED;			// certificato non attendibile
						utils.writeLog3("Errore validazione certpath ("+cartella+"): "+e2.getMessage()+" "+e2.getCause());
					}				
					catch (Exception e2) {
						iret = parameters.CERTIFICATE_NOT_TRUSTED;			// certificato non attendibile
						utils.writeLog3("Altri errori("+cartella+"): "+e2.getMessage()+" "+e2.getCause());
					}	
					
					if (iret != 0) {
						vc = ris.getVerifyChecks();
						vc.setSignerTrustCheck(1);
						vc.setSignerTrustCodeCheck(iret);
					}
					else {
						// On success the issuer DN set earlier from the leaf is replaced by the
						// subject DN of the CA that was found.
						risultati.setIssuerCert(certAuthority);
						risultati.setIssuerDN(certAuthority.getSubjectDN().getName());
						vc = risultati.getVerifyChecks();
						vc.setSignerTrustCheck(0);
						vc.setSignerTrustCodeCheck(0);
						ris.setCartellaCertStore(cartella);
						cert_authority = certAuthority;
						// The return value becomes the CA expiration result. That result can be 0
						// even when the CA is not yet valid, though the trust code then records
						// it.
						if (certAuthority != null) iret = checkCAExpiration(certAuthority, risultati, data);
					}
				
				}
			}
			else {				
				// NON C'E' IL CERTIFICATO CA NELL'ULTIMO CERTIFICATO DI CERTPATH, ERRORE
				iret = parameters.ROOT_CA_NOT_FOUND;		// CA non trovata nell'ultimo certificato di certpath
				// Without a last path certificate there is no anchor to search for, so
				// ROOT_CA_NOT_FOUND is stored directly.
				ris.getVerifyChecks().setSignerTrustCodeCheck(iret);
				ris.getVerifyChecks().setSignerTrustCheck(1);
			}
		}
		
		return iret;
	}
	
	/**
	 * Takes the path and its last certificate from a RisultatiVerifica filled earlier. Any other
	 * type logs an error and returns 1 without touching the checks.
	 */
	public int trovaCAValidaNelCertPath(Risultati risultati, Date data) throws Exception {
		int iret = 1;
		RisultatiVerifica ris = null;
		if (risultati instanceof RisultatiVerifica) {
			ris = (RisultatiVerifica)risultati;
			X509Certificate lastintermediatecertAuthority = ris.getLastPathCert();
			CertPath certpath = ris.getCertPath();	
			iret = trovaCAValidaNelCertPath(risultati, certpath, data, lastintermediatecertAuthority);		
		}
		else utils.writeLog3("Errore di validazione del CertPath: atteso un oggetto di tipo RisultatiVerifica");
		return iret;
	}
	
	
	/**
	 * Trust check for the leaf alone: find the CA in the store, verify the leaf's signature with
	 * the CA key, then check the CA validity at data. Only RisultatiVerifica and
	 * RisultatiVerificaMarca proceed. Any other type returns 1 with only the DNs set.
	 */
	public int trovaCAValida(Risultati risultati, Date data) throws Exception {
		
		Checks vc = null;
		int iret = 0;
		
		String issuerDN = cert.getIssuerDN().getName();
		String signerDN = cert.getSubjectDN().getName();
		risultati.setIssuerDN(issuerDN);
		risultati.setSignerDN(signerDN);
		
		risultati.setIssuerDN(issuerDN);
		risultati.setSignerDN(signerDN);
		
		if (risultati instanceof RisultatiVerifica) {
			// These casts only gate the accepted types. The locals are not used afterwards.
			RisultatiVerifica ris = (RisultatiVerifica)risultati;
		}
		else if (risultati instanceof RisultatiVerificaMarca) {
			RisultatiVerificaMarca ris2 = (RisultatiVerificaMarca)risultati;
		}
		else {
			iret = 1;
			return iret;
		}
		String[] id_cert = new String[1];
		X509Certificate certAuthority = trovaCA(risultati, id_cert);
		
		// A null CA from trovaCA becomes CA_NOT_TRUSTED here.
		iret = checkCertificateTrust(certAuthority, risultati, data);
		
		Risultati ris = risultati;
		
		if (iret != 0) {
			vc = ris.getVerifyChecks();
			vc.setSignerTrustCheck(1);
			vc.setSignerTrustCodeCheck(iret);
		}
		else {
			vc = risultati.getVerifyChecks();
			vc.setSignerTrustCheck(0);
			vc.setSignerTrustCodeCheck(0);
			// id_cert[0] holds whatever getCACertificate wrote into the out array.
			utils.writeLog3("Certificato validato dalla CA emettitrice "+id_cert[0]);
			ris.setCartellaCertStore(cartella);
			cert_authority = certAuthority;
			if (certAuthority != null) iret = checkCAExpiration(certAuthority, risultati, data);
			
		}
		
		return iret;
	}

	public void readInfo(Risultati risultati, Date data) throws Exception {
		readInfo(risultati, data, cert);
	}
	
	/**
	 * Reads indexes 0 to 8, so flags must have at least nine elements.
	 */
	public static String getKU(boolean[] flags) {
		
		String Tipo = "";
		
		if (flags[0]==true) {
			if (Tipo.equals(""))	Tipo = "digitalSignature";
			else Tipo = Tipo+","+"digitalSignature";
		}
		if (flags[1]==true) {
			if (Tipo.equals(""))	Tipo = "nonRepudiation";
			else Tipo = Tipo+","+"nonRepudiation";
		}
		if (flags[2]==true) {
			if (Tipo.equals(""))	Tipo = "keyEncipherment";
			else Tipo = Tipo+","+"keyEncipherment";
		}
		if (flags[3]==true) {
			if (Tipo.equals(""))
				Tipo = "dataEncipherment";
			else Tipo = Tipo+","+"dataEncipherment";
		}
		if (flags[4]==true) {
			if (Tipo.equals(""))
				Tipo = "keyAgreement";
			else Tipo = Tipo+","+"keyAgreement";
		}
		if (flags[5]==true) {
			if (Tipo.equals(""))
				Tipo = "keyCertSign";
			else Tipo = Tipo+","+"keyCertSign";
		}
		if (flags[6]==true) {
			if (Tipo.equals(""))
				Tipo = "cRLSign";
			else Tipo = Tipo+","+"cRLSign";
		}
		if (flags[7]==true) {
			if (Tipo.equals(""))
				Tipo = "encipherOnly";
			else Tipo = Tipo+","+"encipherOnly";
		}
		if (flags[8]==true) {
			if (Tipo.equals(""))
				Tipo = "decipherOnly";
			else Tipo = Tipo+","+"decipherOnly";
		}
		
		return Tipo;
	}
	
	
	/**
	 * Records validity, Authority Key Identifier presence and key usage for any certificate, at
	 * date data or at the current time when data is null. The reference date is stored as the
	 * results' verificaRispettoA, which the report methods later print.
	 */
	public static void readInfo(Risultati risultati, Date data, X509Certificate certificato) throws Exception {
		Checks vc = risultati.getVerifyChecks();
		
		Date validita = new Date();
		
		// Copies the notAfter value into a fresh Date.
		validita.setTime(certificato.getNotAfter().getTime());		
		Date oggi;
		if (data == null) oggi = new Date();
		else oggi = data;
		risultati.setVerificaRispettoA(oggi);
		
		
		// Before and after are strict, so a check date equal to notBefore or notAfter counts as
		// valid. For example, notAfter at noon checked at noon gives code 0, and checked one
		// millisecond later gives CERTIFICATE_EXPIRED.
		if (oggi.before(certificato.getNotBefore())) {
			vc.setCertificateValidityCodeCheck(parameters.CERTIFICATE_NOT_YET_VALID);
			vc.setCertificateValidityCheck(1);				
		}
		else if (oggi.after(validita)) {
			// certificato scaduto
			vc.setCertificateValidityCheck(1);
			vc.setCertificateValidityCodeCheck(parameters.CERTIFICATE_EXPIRED);		
		}
		else {
			vc.setCertificateValidityCheck(0);				
			vc.setCertificateValidityCodeCheck(0);
		}
		
		
		risultati.setSignerEndValidity(certificato.getNotAfter());
		risultati.setSignerInitValidity(certificato.getNotBefore());
		
		
		boolean ret = getAKI(certificato);
		if (ret) {
			vc.setAuthorityKeyIdentifierCheck(0);
			vc.setAuthorityKeyIdentifierCodeCheck(0);
		}
		else {
			vc.setAuthorityKeyIdentifierCheck(1);
			vc.setAuthorityKeyIdentifierCodeCheck(parameters.AUTHORITY_KEY_IDENTIFIER_NOT_FOUND);
		}
		
		// getKeyUsage returns null when the extension is absent. That null is stored as the key
		// usage type instead of an empty string.
		boolean[] flags = certificato.getKeyUsage();
		if (flags != null) {
			String Tipo = getKU(flags);
			risultati.setTipoKUCertificato(Tipo);
		}
		else 	risultati.setTipoKUCertificato(null);
		
	}
	
	public int readStatus(Risultati risultati, Date data, boolean is_valid) throws Exception {
		return readStatus(risultati, data, null, is_valid);
	}
		
	/**
	 * When crl is null, the CRL is fetched through CrlAccelerator into crl_new. Otherwise the
	 * given CRL is checked and used. A result of 0 from either branch implies crl_new[0] holds a
	 * CRL, which the serial lookup below relies on.
	 */
	public int readStatus(Risultati risultati, Date data, X509CRL crl, boolean is_valid) throws Exception {
		X509CRLEntry entry = null;
		Checks vc = risultati.getVerifyChecks();
		int iret = 1;
		
		// A null date defaults to now. The same date decides whether a revocation already applies.
		if (data == null) data = new Date();
		X509CRL[] crl_new = new X509CRL[1];
		if (crl == null) iret = certificateStatus(cert, risultati, data, is_valid, crl_new);		// valorizza crl_new
		else {
			iret = certificateStatus(cert, crl, risultati, data, is_valid);		
			crl_new[0] = crl;
		}
		boolean revocato = true;
		if (iret == 0) {
		  try {
			// A missing entry means the serial is not listed, so the certificate counts as not
			// revoked.
			entry = crl_new[0].getRevokedCertificate(cert.getSerialNumber());
			revocato = (entry != null);
		  }
		  catch(Exception e) {
			e.printStackTrace();
			utils.writeLog2("ERRORE CRL: "+e.getMessage()+", "+crl_new[0].getIssuerDN()+" "+risultati.getCrlsString()+" crl size: "+crl_new[0].getEncoded().length);
			// This returns before any CRL flag is set, so the Checks keep whatever CRL code they
			// held before.
			return parameters.CRL_PARSING_ERROR;
		  }
		  
		  if (revocato) {
			  if (entry == null) {
				  utils.writeLog2("ERRORE LETTURA ENTRY CRL: NULL");
				  return 1;
			  }
			  Date datarev = entry.getRevocationDate();
			  risultati.setRevocationDate(entry.getRevocationDate());
			  // A revocation counts only if it happened strictly before the reference date. For
			  // example, a certificate revoked after data, or exactly at data, gives 0 and is
			  // reported as active.
			  if (data.after(datarev)) {
				  iret = parameters.CERTIFICATE_REVOKED;
			  }
			  else {
				  iret = 0;
			  }
			  if (iret != 0) {
						vc.setCRLCheck(1);
						vc.setCRLCodeCheck(iret);									
			  }
			  else {
				  vc.setCRLCheck(0);
				  vc.setCRLCodeCheck(0);
			  }
		  }
		  else {
				vc.setCRLCheck(0);
				vc.setCRLCodeCheck(0);
		  }
		}
		else {
			// A failure from certificateStatus (CRL fetch, lock, or expired-cert rule) is stored
			// as the CRL code as is.
			vc.setCRLCheck(1);
			vc.setCRLCodeCheck(iret);
		}
		return iret;
	}

	
	/**
	 * Records the CA validity period and sets the signer trust flag from the CA validity at data,
	 * or at now when data is null. Only the expired case changes the return value. A not-yet-valid
	 * CA sets CA_CERTIFICATE_NOT_YET_VALID in the checks but returns 0, so callers that test only
	 * the return value see success.
	 */
	public int checkCAExpiration(X509Certificate certAuthority, Object risultati, Date data) throws Exception {
		// verifico la scadenza del certificato del CA
		int iret = 0;
		Risultati ris = (Risultati)risultati;
		ris.setIssuerEndValidity(certAuthority.getNotAfter());
		ris.setIssuerInitValidity(certAuthority.getNotBefore());
		Date oggi;
		if (data == null) oggi = new Date();
		else oggi = data;
		if (oggi.before(certAuthority.getNotBefore())) {
			ris.getVerifyChecks().setSignerTrustCheck(1);
			ris.getVerifyChecks().setSignerTrustCodeCheck(parameters.CA_CERTIFICATE_NOT_YET_VALID);
			utils.writeLog2("Certificato CA non ancora valido: "+certAuthority.getSubjectDN());
		}
		else if (oggi.after(certAuthority.getNotAfter())) {
			ris.getVerifyChecks().setSignerTrustCheck(1);
			ris.getVerifyChecks().setSignerTrustCodeCheck(parameters.CA_CERTIFICATE_EXPIRED);
			iret = parameters.CA_CERTIFICATE_EXPIRED;
			utils.writeLog2("Certificato CA Scaduto: "+certAuthority.getSubjectDN());
		}
		else {
			ris.getVerifyChecks().setSignerTrustCheck(0);
			ris.getVerifyChecks().setSignerTrustCodeCheck(0);
		}
		return iret;
	}
	
	
	/**
	 * Verifies cert's signature with the CA public key and does no path or validity checks. Any
	 * verification exception gives CERTIFICATE_NOT_TRUSTED, and a null CA gives CA_NOT_TRUSTED.
	 * The issuer certificate is recorded only on success.
	 */
	public int checkCertificateTrust(X509Certificate certAuthority, Object risultati, Date data) throws Exception {
		int iret = 0;
		
		Risultati ris = (Risultati)risultati;
		
		// verifica di attendibilita' della CA
		if (certAuthority != null) {
			try {
				cert.verify(certAuthority.getPublicKey());
				ris.setIssuerCert(certAuthority);
				iret = 0;
			}
			catch (Exception e) {
				utils.writeLog2("Errore verifica integrita' del certificato "+cert.getSubjectDN()+": "+e.getMessage());
				iret = parameters.CERTIFICATE_NOT_TRUSTED;			// certificato non attendibile
				return iret;
			}
		}
		else iret = parameters.CA_NOT_TRUSTED;
		
		return iret;
	}

	
	/**
	 * getCRL fills crl1[0] and crlname[0] and returns nonzero on failure, which is passed through
	 * unchanged. With a CRL in hand, the check runs while holding the lock object CrlAccelerator
	 * returns for that CRL name, so it is serialised with any other code that synchronises on the
	 * same object.
	 */
	public int certificateStatus(X509Certificate cert, Risultati risultati, Date datarif, boolean is_valid, X509CRL[] crl1) throws Exception {

		int iret = 0;
		String[] crlname = new String[1];
		iret = CrlAccelerator.getCRL(cert, crl1, certsstore, crlname);
		if (iret == 0) {
			Object o=null;
			try {
				o = CrlAccelerator.getLock(crlname[0]);
			}
			catch(Exception e) {
				e.printStackTrace();
				// A failed lock lookup is logged with the name, and the method then returns 1
				// through the null branch.
				utils.writeLog1("ERRORE GETLOCK richiamata con parametro "+crlname[0]);
			}
			if (o!=null) {
				synchronized(o) {	
					// A successful fetch that still leaves no CRL is reported as CRL_NULL, not as
					// success.
					if (crl1[0] == null) iret = parameters.CRL_NULL;
					else {
						risultati.setCrlsString(crlname[0]);
						iret = certificateStatus(cert, crl1[0], risultati, datarif, is_valid);
					}
				}
			}
			else iret = 1;
		}

		return iret;
	}
	

	/**
	 * Tests only whether revocation can be judged at all; the serial lookup is done in readStatus.
	 * getTipoCertificato must be non-null because it is upper-cased. Expiry is measured against
	 * the current time, not datarif. A certificate that is still unexpired always gives 0.
	 */
	public int certificateStatus(X509Certificate cert, X509CRL crl, Risultati risultati, Date datarif, boolean is_valid) throws Exception {
		
		int iret=0;
		
		Date certexpiredoncrl_from = CertificateParse.getExpiredCertsOnCRL(crl);
		
		String tipo = risultati.getTipoCertificato().toUpperCase();
		Date oggi = new Date();
		
		boolean scaduto_oggi = (oggi.after(cert.getNotAfter()));
		boolean non_ancora_valido = (oggi.before(cert.getNotBefore()));
		
		// se il cert è oggi scaduto
		if (scaduto_oggi) {
			// se non c'è il vincolo dell'expired
			if (certexpiredoncrl_from == null) {
				iret = parameters.CERTIFICATE_EXPIRED_REVOCATION_STATUS_ERR;
				utils.writeLog2("Stato di revoca non valutabile: certificato oggi scaduto ed estensione ExpiredCertsOnCRL non presente nella crl");
			}
			// se la data di verifica e' precedente alla data di certexpiredoncrl_from
			else if (datarif.before(certexpiredoncrl_from)) {
				iret = parameters.CRL_EXPIREDCERTSONCRL_EXT_ERROR;
				utils.writeLog2("Stato di revoca non valutabile: certificato oggi scaduto ed estensione ExpiredCertsOnCRL riporta una data successiva a quella della verifica");
			}
		}
		
		return iret;
	}
	
	
	
	/**
	 * Checks a CRL read from a stream through CRLUtils. Any exception becomes CRL_PARSING_ERROR.
	 * The Checks in risultati are not modified.
	 */
	public int certificateStatus(X509Certificate cert, InputStream crl, Risultati risultati, Date datarif) throws Exception {
		
		int iret=0;
	
		try {
			CRLUtils.checkCRL(crl, cert, null);
			return iret;
		}
		catch(Exception e) {
			e.printStackTrace();
			iret = parameters.CRL_PARSING_ERROR;
			return iret;
		}
	}

	
	/**
	 * Returns two parallel vectors: v[0] holds the messages and v[1] the Integer codes at the same
	 * index. UNKNOWN-type and unhandled codes are only logged and add nothing.
	 */
	public Vector[] getFormatErrors(Risultati risultati) throws Exception {
		
		Vector[] v = new Vector[2];
		v[0] = new Vector();
		v[1] = new Vector();
		
		String err = "";
		Checks vc = risultati.getVerifyChecks();
	    
		// CONTROLLO SULL'INTEGRITA' DEL CMS
		int code = risultati.getVerifyChecks().getSignatureIntegrityCodeCheck();
		switch (code) {
		case 0:
			utils.writeLog3("Firma integra");
			break;
		case parameters.UNKNOWN:	// codice riservato per situazioni in cui il controllo non e' stato effettuato
		case parameters.UNKNOWN_SIGNATURE_INTEGRITY:	// codice riservato per situazioni in cui il controllo non e' rilevante
			utils.writeLog4(util.getMessage(code));
			break;
		case parameters.SIGNATURE_INTEGRITY_CHECK_FAILED:
			err = util.getMessage(code);
			break;
		case parameters.SIGNATURE_INTEGRITY_CHECK_FAILED_NO_CERT:
			err = util.getMessage(code);
			break;
		// This code is reported in the second section from the other-format code. For example, a
		// CMSException in verificaIntegrita sets both codes to OTHER_FORMAT_ERRORS, and only one
		// entry, "Integrita': " plus the exception message, is produced.
		case parameters.OTHER_FORMAT_ERRORS:
			break;
		case parameters.GENTIME_INVALID:
			err = util.getMessage(code);
			break;
		case parameters.DATA_NOT_IN_CMS:
			err = util.getMessage(code);
			break;
			
		default: utils.writeLog3("Errore verifica integrita' non gestito: "+code);
		}
		if (!err.equals("")) {
			utils.writeLog2(err);
			v[0].add(err);
			v[1].add(new Integer(code));
		}
		
		// ALTRI CONTROLLI DI FORMATO
		err ="";
		code = vc.getOtherFormatCodeCheck();
		switch (code) {
		case 0:
			break;
		case parameters.UNKNOWN:	// codice riservato per situazioni in cui il controllo non e' stato effettuato
		case parameters.UNKNOWN_OTHERFORMATERROR:	// codice riservato per situazioni in cui il controllo non e' rilevante
			utils.writeLog4(util.getMessage(code));
			break;
		case parameters.OTHER_FORMAT_ERRORS:
			err = new StringBuilder("Integrita': ").append(vc.getOtherFormatMessageCheck()).toString();
			break;
		default: utils.writeLog3("Errore verifica altri controlli formato non gestito: "+code);
		}

		if (!err.equals("")) {
			utils.writeLog2(err);
			v[0].add(err);
			v[1].add(new Integer(code));
		}
		
		
		return v;
		
	}
	
	
	/**
	 * Always returns an empty message and code pair in the same two-vector shape.
	 */
	public Vector[] getWarnings(Risultati risultati) throws Exception {
		
		Vector[] v = new Vector[2];
		v[0] = new Vector();
		v[1] = new Vector();
		return v;
	}
	
	
	/**
	 * Reports only validity and trust, and only when PAR_CERTIFICATE_MAIN_CHECKS equals "1".
	 * Otherwise it just logs the details and returns empty vectors. Unlike getErrors, the
	 * not-yet-valid message also carries the start of validity, and there is no revocation
	 * section.
	 */
	public static Vector[] getErrorsIfCertNotTrusted(Risultati risultati) throws Exception {
		
		Vector[] v = new Vector[2];
		v[0] = new Vector();
		v[1] = new Vector();

		utils.writeLog4("Verifica eseguita alla data: "+risultati.getVerificaRispettoA());
		
		Checks vc = risultati.getVerifyChecks();
		
		int code = 0;

		utils.writeLog4("Titolare: "+risultati.getSignerDN());
		utils.writeLog4("Issuer: "+risultati.getIssuerDN());
		

		utils.writeLog3("Seriale del certificato: "+risultati.getSerialCert());
		utils.writeLog3("Tipo del certificato: "+risultati.getTipoCertificato());
		
		
		if (risultati instanceof RisultatiVerifica) {
			utils.writeLog4("Ruolo: "+((RisultatiVerifica)risultati).getTitle());
		}
		
		String err = "";
		String datarif = "";
		
		// CHECK SULLA SCADENZA DEL CERTIFICATO DEL FIRMATARIO
		code = risultati.getVerifyChecks().getCertificateValidityCodeCheck();
		if (risultati.getVerificaRispettoA() != null) datarif = new StringBuilder(". Data di riferimento ").append(risultati.getVerificaRispettoA()).toString();
		if (parameters.PAR_CERTIFICATE_MAIN_CHECKS.equals("1")) {
			switch (code) {
			case 0:
				utils.writeLog3("Certificato valido");
				break;
			case parameters.UNKNOWN:	// codice riservato per situazioni in cui il controllo non e' stato effettuato
			case parameters.UNKNOWN_CERTIFICATE_EXPIRATION:	// codice riservato per situazioni in cui il controllo non e' rilevante
				utils.writeLog4(util.getMessage(code));
				break;
			case parameters.CERTIFICATE_NOT_YET_VALID:
				err = new StringBuilder(String.valueOf(util.getMessage(code))).append(". Inizio validita' ").append(risultati.getSignerInitValidity()).toString();
				break;
			case parameters.CERTIFICATE_EXPIRED:
				err = new StringBuilder(String.valueOf(util.getMessage(code))).append(". Scaduto il ").append(risultati.getSignerEndValidity()).toString();
				break;
			default: utils.writeLog3("Errore scadenza del certificato del firmatario non gestito: "+code);
			}
			if (!err.equals("")) {
				v[0].add(err);
				v[1].add(new Integer(code));
				utils.writeLog2(err);
			}
			
			// CHECK SULL'ATTENDIBILITA' DEL CERTIFICATO DEL FIRMATARIO
			err = "";
			code = risultati.getVerifyChecks().getSignerTrustCodeCheck();
			switch (code) {
			case 0:
				utils.writeLog3("Certificato attendibile");
				break;
			case parameters.UNKNOWN:	// codice riservato per situazioni in cui il controllo non e' stato effettuato
			case parameters.UNKNOWN_CERTIFICATE_TRUST_STATE:	// codice riservato per situazioni in cui il controllo non e' rilevante
				utils.writeLog4(util.getMessage(code));
				break;
			case parameters.CERTIFICATE_NOT_TRUSTED:
				err = util.getMessage(code);
				break;
			case parameters.CA_CERTIFICATE_NOT_YET_VALID:
				err = util.getMessage(code);
				break;
			case parameters.CA_CERTIFICATE_EXPIRED:
				err = util.getMessage(code);
				break;
			case parameters.CA_NOT_TRUSTED:
				err = util.getMessage(code);
				break;
			case parameters.ROOT_CA_NOT_FOUND:
				err = util.getMessage(code);
				break;
			// Not treated as an error: the profile mismatch is only logged for a
			// RisultatiVerifica.
			case parameters.NO_COMPLIANT_PROFILE_FOUND:
				if (risultati instanceof RisultatiVerifica) {
					utils.writeLog3(util.getMessage(code)+": "+((RisultatiVerifica)risultati).getNonConfomeAProfilo());
				}
				break;
			default: utils.writeLog3("Errore attendibilita' del certificato del firmatario non gestito: "+code);
			}
			if (!err.equals("")) {
				v[0].add(err);
				v[1].add(new Integer(code));
				utils.writeLog2(err);
			}	
		}
		
		return v;
	}
	
	/**
	 * Reports the Authority Key Identifier and key usage codes in the same two-vector form. The
	 * key usage messages append getKeyUsages only for the two invalid-usage codes.
	 */
	public Vector[] getCertificateFormatErrors(Risultati risultati) throws Exception {
		Vector[] v = new Vector[2];
		v[0] = new Vector();
		v[1] = new Vector();
		
		String err = "";
		Checks vc = risultati.getVerifyChecks();
		
		int code = 0;
		
		// CONTROLLO SULL' AuthorityKeyIdentifier DEL FIRMATARIO
			code = vc.getAuthorityKeyIdentifierCodeCheck();
			err = "";
			switch (code) {
			case 0:
				utils.writeLog3("AuthorityKeyIdentifier presente");
				break;
			case parameters.UNKNOWN:	// codice riservato per situazioni in cui il controllo non e' stato effettuato
			case parameters.UNKNOWN_AUTHORITY_KEY_IDENTIFIER:	// codice riservato per situazioni in cui il controllo non e' rilevante
				utils.writeLog4(util.getMessage(code));
				break;
			case parameters.AUTHORITY_KEY_IDENTIFIER_NOT_FOUND:
				err = util.getMessage(code);
				break;
			default: utils.writeLog3("Errore su AuthorityKeyIdentifier non gestito: "+code);
			}
			if (!err.equals("")) {
				utils.writeLog2(err);
				v[0].add(err);
				v[1].add(new Integer(code));
			}
					
					// CONTROLLO SUL KEYUSAGE DEL FIRMATARIO
					code = risultati.getVerifyChecks().getKeyUsageCodeCheck();
					err = "";
					String kus = "";
					switch (code) {
					case 0:
						utils.writeLog3("Keyusage corretto");
						break;
					case parameters.UNKNOWN:	// codice riservato per situazioni in cui il controllo non e' stato effettuato
					case parameters.UNKNOWN_KEY_USAGE:	// codice riservato per situazioni in cui il controllo non e' rilevante
						utils.writeLog4(util.getMessage(code));
						break;
					case parameters.KEY_USAGE_NOT_VALID:
						kus = risultati.getKeyUsages();
						err = new StringBuilder(String.valueOf(util.getMessage(code))).append(": ").append(kus).toString();
						break;
					case parameters.KEY_USAGE_FLAGS_NOT_EXPECTED:
						kus = risultati.getKeyUsages();
						err = new StringBuilder(String.valueOf(util.getMessage(code))).append(": ").append(kus).toString();
						break;
					case parameters.KEY_USAGE_NULL:
						err = util.getMessage(code);
						break;
					default: utils.writeLog3("Errore su keyusage non gestito: "+code);
					}
					if (!err.equals("")) {
						utils.writeLog2(err);
						v[0].add(err);
						v[1].add(new Integer(code));
					}
		
		return v;
					
	}
	
	/**
	 * Turns the stored validity, trust and revocation codes into messages and codes, in that
	 * order, so a caller reading v[0] and v[1] sees the entries in that order. The revocation
	 * section depends on CRLCHECKENABLE, not on whether readStatus ran.
	 */
	public Vector[] getErrors(Risultati risultati) throws Exception {
		
		Vector[] v = new Vector[2];
		v[0] = new Vector();
		v[1] = new Vector();
		
		Checks vc = risultati.getVerifyChecks();
		int code = 0;
		
		utils.writeLog4("Verifica eseguita alla data: "+risultati.getVerificaRispettoA());
		String serial = risultati.getSerialCert();
		
		utils.writeLog3("Titolare: "+risultati.getSignerDN());
		utils.writeLog3("Issuer: "+risultati.getIssuerDN());
		utils.writeLog4("Seriale del certificato : "+serial);
		String tipo = risultati.getTipoCertificato();
		utils.writeLog4("Tipo del certificato "+tipo);
		
		// CHECK SULLA SCADENZA DEL CERTIFICATO DEL FIRMATARIO
		String err = ""; 
		String datarif = "";
		if (risultati.getVerificaRispettoA() != null) datarif = new StringBuilder(". Data di riferimento ").append(risultati.getVerificaRispettoA()).toString();
		code = risultati.getVerifyChecks().getCertificateValidityCodeCheck();
		switch (code) {
		case 0:
			utils.writeLog3("Certificato valido");
			break;
		case parameters.UNKNOWN:	// codice riservato per situazioni in cui il controllo non e' stato effettuato
		case parameters.UNKNOWN_CERTIFICATE_EXPIRATION:	// codice riservato per situazioni in cui il controllo non e' rilevante
			utils.writeLog4(util.getMessage(code));
			break;
		case parameters.CERTIFICATE_NOT_YET_VALID:
			err = util.getMessage(code);
			break;
		case parameters.CERTIFICATE_EXPIRED:
			err = new StringBuilder(String.valueOf(util.getMessage(code))).append(". Scaduto il ").append(risultati.getSignerEndValidity()).toString();
			break;
		default: utils.writeLog3("Errore scadenza del certificato del firmatario non gestito: "+code);
		}
		if (!err.equals("")) {
			v[0].add(err);
			v[1].add(new Integer(code));
			utils.writeLog2(err);
		}
		
		// CHECK SULL'ATTENDIBILITA' DEL CERTIFICATO DEL FIRMATARIO
		err = "";
		code = risultati.getVerifyChecks().getSignerTrustCodeCheck();
		switch (code) {
		case 0:
			utils.writeLog3("Certificato attendibile");
			break;
		case parameters.UNKNOWN:	// codice riservato per situazioni in cui il controllo non e' stato effettuato
		case parameters.UNKNOWN_CERTIFICATE_TRUST_STATE:	// codice riservato per situazioni in cui il controllo non e' rilevante
			utils.writeLog4(util.getMessage(code));
			break;
		case parameters.CERTIFICATE_NOT_TRUSTED:
			err = util.getMessage(code);
			break;
		case parameters.CA_CERTIFICATE_NOT_YET_VALID:
			err = util.getMessage(code);
			break;
		case parameters.CA_CERTIFICATE_EXPIRED:
			err = util.getMessage(code);
			break;
		case parameters.CA_NOT_TRUSTED:
			err = util.getMessage(code);
			break;
		case parameters.ROOT_CA_NOT_FOUND:
			err = util.getMessage(code);
			break;
		case parameters.NO_COMPLIANT_PROFILE_FOUND:
			if (risultati instanceof RisultatiVerifica) {
				utils.writeLog3(util.getMessage(code)+": "+((RisultatiVerifica)risultati).getNonConfomeAProfilo());
			}
			break;
		default: utils.writeLog3("Errore verifica attendibilita' del certificato del firmatario non gestito: "+code);
		}
		if (!err.equals("")) {
			v[0].add(err);
			v[1].add(new Integer(code));
			utils.writeLog2(err);
		}
		
		// CHECK SULLO STATO DI REVOCA DEL CERTIFICATO DEL FIRMATARIO
		if (CRLCHECKENABLE) {
			err = "";
			code = vc.getCRLCodeCheck();
			switch (code) {
			case 0:
				utils.writeLog3("Certificato attivo");
				break;
			case parameters.UNKNOWN:	// codice riservato per situazioni in cui il controllo non e' stato effettuato
			case parameters.UNKNOWN_CERTIFICATE_REVOCATION_STATUS:	// codice riservato per situazioni in cui il controllo non e' rilevante
				utils.writeLog4(util.getMessage(code));
				break;
			case parameters.CA_CERTIFICATE_NOT_YET_VALID:
				err = util.getMessage(code);
				break;
			case parameters.CA_CERTIFICATE_EXPIRED:
				err = util.getMessage(code);
				break;
			case parameters.CERTIFICATE_REVOKED:
				// The cast needs a RisultatiVerifica, so CERTIFICATE_REVOKED must only reach this
				// method on that type. Any other type fails here with ClassCastException.
				err = new StringBuilder(String.valueOf(util.getMessage(code))).append(". Revocato il ").append(((RisultatiVerifica)risultati).getRevocationDate()).toString();
				break;
			case parameters.CRL_EXPIREDCERTSONCRL_EXT_ERROR:
				err = util.getMessage(code);
				break;
			case parameters.CERTIFICATE_EXPIRED_REVOCATION_STATUS_ERR:
				err = util.getMessage(code);
				break;
			case parameters.CRL_NOT_YET_VALID:
				err = util.getMessage(code);
				break;
			case parameters.CRL_EXPIRED:
				err = util.getMessage(code);
				break;
			case parameters.CRL_NOT_TRUSTED:
				err = util.getMessage(code);
				break;
			case parameters.CRL_ISSUER_NOT_TRUSTED:
				err = util.getMessage(code);
				break;
			case parameters.CRL_NULL:
				err = util.getMessage(code);
				break;
			case parameters.CRL_PARSING_ERROR:
				err = util.getMessage(code);
				break;
			case parameters.MISSING_CDP:
				err = util.getMessage(code);
				break;
			case parameters.CRLGW_TIMEOUT:
				err = util.getMessage(code);
				break;
			case parameters.CRLGW_UNKNOWN_HOST:
				err = util.getMessage(code);
				break;
			case parameters.CRLGW_CONNECT_EXCEPTION:
				err = util.getMessage(code);
				break;
			case parameters.CRLGW_CRL_ERROR:
				err = util.getMessage(code);
				break;
			case parameters.CRLGW_ISSUER_NOT_MATCHED:
				err = util.getMessage(code);
				break;	
				
			default: utils.writeLog3("Errore verifica stato di revoca del certificato del firmatario non gestito: "+code);
			}
			if (!err.equals("")) {
				utils.writeLog2(err);
				v[0].add(err);
				v[1].add(new Integer(code));
			}
		}
		
		return v;
	}
	

	/**
	 * Verifies the CMS signature of the SignerInformation stored in a RisultatiVerifica, using
	 * cert's public key. Any other Risultati type is left untouched. The check runs only when the
	 * data-inside-CMS code is 0, and a null cert is recorded as
	 * SIGNATURE_INTEGRITY_CHECK_FAILED_NO_CERT.
	 */
	public void verificaIntegrita(Risultati risultati, Date data) throws Exception {		
		
		// NOTA: lavora sull'oggetto SignerInformation creato precedentemente
		
		utils.writeLog4("Sto eseguendo la verifica dell'integrita'");
		
		if (risultati instanceof RisultatiVerifica) {
			
			SignerInformation signer = ((RisultatiVerifica)risultati).getSignerInformation();
			
			VerifyChecks vc = ((RisultatiVerifica)risultati).getVerifyChecks();

			int cms_data_present = vc.getDataInsideCMSCheck();
			
			boolean eccezione = false;
			boolean res = true;
			if (cert != null) {
				
			if(cms_data_present == 0)
			{
				// The other-format fields are reset before verifying, so a value from an earlier
				// run cannot survive a clean verification.
				risultati.getVerifyChecks().setOtherFormatCheck(0);
				risultati.getVerifyChecks().setOtherFormatMessageCheck("");
				risultati.getVerifyChecks().setOtherFormatCodeCheck(0);
				
					try {
						// The verifier is built by provider name "BC", so the BouncyCastle
						// provider must already be registered with the JCA.
						res = signer.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider("BC").build(cert.getPublicKey()));
					} 
					catch (CMSSignerDigestMismatchException cmse) {
						cmse.printStackTrace();
						utils.writeLog4("Errore durante la verifica della firma: "+cmse.getMessage());
						res = false;
					}
					catch (CMSException e) {
						res = false;
						utils.writeLog4("Errore durante la verifica della firma: "+e.getMessage());
						eccezione = true;
						risultati.getVerifyChecks().setOtherFormatCheck(1);
						risultati.getVerifyChecks().setOtherFormatMessageCheck(e.getMessage());
						risultati.getVerifyChecks().setOtherFormatCodeCheck(parameters.OTHER_FORMAT_ERRORS);

					}
				
				// ESAMINO LA RISPOSTA DELLA FUNZIONE DI VERIFICA INTEGRITA'
				if (res) {
					risultati.getVerifyChecks().setSignatureIntegrityCheck(0);
					risultati.getVerifyChecks().setSignatureIntegrityCodeCheck(0);
				}
				else {
					// With eccezione false the verify call returned false or threw a digest
					// mismatch. With eccezione true a CMS error occurred, and both the integrity
					// and other-format codes hold OTHER_FORMAT_ERRORS.
					if (!eccezione) {
						utils.writeLog3("Firma non integra");
						risultati.getVerifyChecks().setSignatureIntegrityCheck(1);
						risultati.getVerifyChecks().setSignatureIntegrityCodeCheck(parameters.SIGNATURE_INTEGRITY_CHECK_FAILED);
					}
					else {
						// errore CMS durante la verifica
						risultati.getVerifyChecks().setSignatureIntegrityCheck(1);
						risultati.getVerifyChecks().setSignatureIntegrityCodeCheck(parameters.OTHER_FORMAT_ERRORS);
					}
				}
			}
			}
			else {			// NON ABBIAMO IL CERTIFICATO
				risultati.getVerifyChecks().setSignatureIntegrityCheck(1);
				risultati.getVerifyChecks().setSignatureIntegrityCodeCheck(parameters.SIGNATURE_INTEGRITY_CHECK_FAILED_NO_CERT);
			}
			// Reached for every RisultatiVerifica, whatever the outcome above, so the CAdES check
			// always ends at 0 here.
			vc.setIsCadesCheck(0);
			vc.setIsCadesCodeCheck(0);

		}

	}
	
	
}
