package crl;

import evvalio.CRLUtils;
import evvalio.GestoreCRL;
import evvalio.LDAP;
import evvalio.utils;

import java.security.cert.X509CRL;
import java.util.Date;

/**
 * La CRL di un punto di distribuzione nella cache su disco: il file dir/<id>.crl.
 * Lo scarico (GestoreCRL.getCRLFromProxy per http, LDAP.scaricaCRL per ldap) scrive in
 * PAR_CERTSSTORE/CRL, la dir che CrlAccelerator passa.
 */
public class DiskCacheEntry {

	private String uri;
	private String dir;
	private String id;

	public DiskCacheEntry(String uri, String dir, String id) {
		this.uri = uri;
		this.dir = dir;
		this.id = id;
	}

	/**
	 * Rende presente e aggiornato il file: lo scarica dall'uri se manca, non e' leggibile o e'
	 * oltre il nextUpdate.
	 * @return 0 ok, 1 se lo scarico non riesce
	 */
	public int refresh() throws Exception {
		X509CRL crl = null;
		try {
			crl = CRLUtils.getCRLByName(id + ".crl", dir);
		} catch (Exception e) {
			utils.writeLog3("crl " + id + " in cache non leggibile: " + e.getMessage());
		}
		if (crl != null && (crl.getNextUpdate() == null || crl.getNextUpdate().after(new Date()))) {
			utils.writeLog3("crl " + id + " in cache aggiornata");
			return 0;
		}
		if (uri.toLowerCase().startsWith("ldap")) return LDAP.scaricaCRL(uri, id);
		return GestoreCRL.getCRLFromProxy(uri, id, new X509CRL[1]);
	}
}
