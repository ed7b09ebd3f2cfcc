package crl;

import certificateinfo.CertificateParse;

import certstore.CertStorePool;
import certstore.CertsStore;

import evvalio.CRLUtils;
import evvalio.parameters;
import evvalio.utils;

import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;

import javax.security.auth.x500.X500Principal;

public abstract class AcceleratorUtil {

	String policy = "";
	
	public AcceleratorUtil (String _policy) throws Exception {
		
		policy = _policy;
	}
	
	public AcceleratorUtil() throws Exception {
		
	}
	
/**
	 * Funzione di verifica della corrispondenza del campo idp contenuto nella crl e l'extension cdp del certificato
	 * 
	 * @param crl1		la crl da verificare
	 * @param name		l'identificativo della crl
	 * @param cdp		la cdp del certificato
	 * @return		0 se il controllo ha esito positivo, 123 altrimenti
	 */
	public static int crlValidationIDP (X509CRL crl1, String name, String cdp) throws Exception {
		int iret = 0;
		String idp_name = CertificateParse.getIDP (crl1);
		if (idp_name != null) {
			if (!idp_name.toLowerCase().equals (cdp.toLowerCase())) {
				iret = parameters.CRL_IDP_NOT_EXPECTED;
				utils.writeLog2 ("IDP check failed FOR crl "+name+", Crl'IDP: "+idp_name+", certificate's cdp: "+cdp);
			} else {
				utils.writeLog2 ("IDP check OK FOR crl "+name);
			}
		}
		return iret;
	}
	
	/**
	 * Funzione di verifica della corrispondenza fra l'issuerDN del certificato e l'issuerDN della crl con cui si
	 * sta confrontando quel certificato
	 * 
	 * @param cert		il certificato col quale si sta eseguendo il crl check
	 * @return		0 se i due DN sono uguali, 122 altrimenti
	 */
	public static int crlValidationIssuerDN (X509CRL crl1, String name, X509Certificate cert) {
		int iret = 0;
		X500Principal principal_crl = crl1.getIssuerX500Principal ();
		X500Principal principal_cert = cert.getIssuerX500Principal ();
		if (!principal_crl.equals (principal_cert)) {
			iret = parameters.CRL_ISSUER_MISMATCH;
			utils.writeLog2 ("crl's issuer check failed: crl's issuer: "+principal_crl+", certificates's issuer: "+principal_cert+" - id "+name);
		} else {
			utils.writeLog3 ("crl's issuer check OK - id "+name);
		}

		return iret;
	}
	
	
	/**
	 * Funzione di ricerca della crl nel file system locale: la crl potrebbe essere stata scaricata dallo stesso oggetto
	 * in una sessione precedente
	 * 
	 * @return		0 se la crl e' stata trovata e validata (in crl1[0]), altrimenti il codice di errore
	 * 				(119 se la crl non e' in cache); in caso di errore crl1[0] vale null
	 */
	public static int getValidCRLFromCache (X509CRL[] crl1, String crlname, Date data, CertsStore cs, String cdp) throws Exception {

		String crl_ = parameters.PAR_CERTSSTORE +"/CRL/"+crlname+".crl";

		crl1[0] = null;
		try {
			crl1[0] = CRLUtils.makeX509CRL (crl_);
		} catch (Exception e) {
			crl1[0] = null;
		}
		if (crl1[0] != null) {
			int iret = crlValidation (crl1[0], crlname, data, cs);
			if (iret == 0) {
				iret = crlValidationIDP (crl1[0], crlname, cdp);
				if (iret != 0) crl1[0] = null;
			} else {
				crl1[0] = null;
			}
			return iret;
		} else {
			return parameters.CRL_NULL;
		}
	}
	
	/**
	 * Funzione che verifica la validita di una crl e la corrispondenza del suo idp con la cdp del certificato
	 * 
	 * @param crl1		la crl da verificare
	 * @param data		la  data di firma del documento
	 * @return			0 se la crl e' valida, altrimenti il codice di errore
	 * @throws Exception per qualunque problema incontrato nel corso delle verifiche
	 */
	public static int crlValidation (X509CRL crl1, String name, Date data, CertsStore cs, String cdp) throws Exception {
		int iret = crlValidation (crl1, name, data, cs);
		
		if (iret == 0) {
			iret = crlValidationIDP (crl1, name, cdp);
		}
		return iret;

	}
	
	public static int  crlValidation (X509CRL crl1, String name, Date data, CertsStore cs) throws Exception {
		
		utils.writeLog3 ("Validating crl  - id "+name);
		
		HashSet list = CertStorePool.getCertstores();
		boolean stop = false;
		Iterator it = list.iterator();
		int len = list.size();
		CertsStore certsstore = null;
		int iret = 0;
		int count = 0;
		String hex;
		
		certsstore = cs;
		hex = CRLUtils.getIdCRL (crl1);
		/* Si prova prima il certstore passato, poi tutti quelli del pool, finche' l'esito non e' definitivo */
		do {
			if (certsstore != null) {
				iret = CRLUtils.checkCRLStatus (hex, crl1, name, certsstore, data);
				switch (iret) {
					case 0 :
					case parameters.CA_CERTIFICATE_NOT_YET_VALID :
					case parameters.CA_CERTIFICATE_EXPIRED :
					case parameters.CRL_NOT_YET_VALID :
					case parameters.CRL_EXPIRED :
					case parameters.CRL_NOT_TRUSTED :
						stop = true;
						if (iret == 0) utils.writeLog3 ("crl "+name+" validata");
						break;
				}
			}
			if (stop) break;
			if (count < len && it.hasNext()) {
				certsstore =  (CertsStore)it.next();
			}
		} while (++count <= len);
		return iret;
		
	}
	
	public synchronized static boolean getValidCRLFromCache (String crlname, X509CRL[] crl1, CertsStore certsstore) throws Exception {
		int iret = 0;
		boolean trovata = false;
		boolean good = false;
		
		Date[] data = new Date[1];
		try {
			crl1[0] = CRLUtils.getCRLByName (crlname+".crl", parameters.PAR_CERTSSTORE +"/CRL");
		} catch (Exception  ex) {
			ex.printStackTrace();
			utils.writeLog2 ("Exception while reading crl with id "+crlname);
			crl1[0] = null;
		}
		if (crl1[0] != null) {
			iret = crlValidation (crl1[0], crlname, data[0], certsstore);
			good = (iret == 0);
			if (crl1[0] != null && good) {
				utils.writeLog3 ("FOUND CRL in cache - id "+crlname);
				trovata = true;
			}
		}

		return trovata;
	}
	
	protected static boolean isCRLexpired (X509CRL crl1) {

		Calendar today = Calendar.getInstance();
		boolean iret = true;
		try {
			if (!today.getTime().after(crl1.getNextUpdate())) {
				iret = false;
			}
		} catch (Exception e) {
			iret = true;
		}
		return iret;
	}
	

}
