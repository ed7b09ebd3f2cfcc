package evvalio;

import certstore.CertsStore;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.security.cert.X509CRL;
import java.util.Hashtable;
import java.util.Vector;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.directory.Attribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

/*******************************************************************************
 SCARICO DELLE CRL DA UN DIRECTORY LDAP (JNDI)
 */
public class LDAP {

	static final String ATTRIBUTO_CRL = "certificateRevocationList;binary";

	/**
	 * Scarica le CRL dall'attributo delle voci sotto searchBase sul server
	 * PAR_LDAP_HOST:PAR_LDAP_PORT e le salva come CRL globali: PAR_CERTSSTORE/CRL/<id>.crl con
	 * id = util.newUniqueId(issuerDN,"SHA1"), piu' la voce nell'indice delle CRL.
	 * @return 0 se almeno una CRL e' stata salvata, 1 altrimenti
	 */
	public static int LDAPGetCRL(String searchBase, String filter, String attribute) throws Exception {
		String url = "ldap://" + parameters.PAR_LDAP_HOST + ":" + parameters.PAR_LDAP_PORT;
		Vector crls = cerca(url, searchBase, filter, attribute, SearchControls.SUBTREE_SCOPE);
		if (crls.isEmpty()) {
			utils.writeLog2("Nessuna CRL trovata in " + searchBase);
			return 1;
		}
		for (int i = 0; i < crls.size(); i++) {
			X509CRL crl = (X509CRL) crls.get(i);
			salva(crl, util.newUniqueId(crl.getIssuerDN().toString(), "SHA1"), url + "/" + searchBase);
		}
		return 0;
	}

	/**
	 * Scarica la CRL dal punto di distribuzione ldap://host:porta/dn[?...] (attributo
	 * certificateRevocationList;binary della voce dn; senza host si usa PAR_LDAP_HOST:PAR_LDAP_PORT)
	 * e la salva come PAR_CERTSSTORE/CRL/<id>.crl con la voce nell'indice delle CRL.
	 * @return 0 ok, 1 se la CRL non c'e'
	 */
	public static int scaricaCRL(String uri, String id) throws Exception {
		String resto = uri.substring(uri.indexOf("//") + 2);
		int barra = resto.indexOf('/');
		String host = barra < 0 ? resto : resto.substring(0, barra);
		String dn = barra < 0 ? "" : resto.substring(barra + 1);
		if (dn.indexOf('?') >= 0) dn = dn.substring(0, dn.indexOf('?'));
		if (host.equals("")) host = parameters.PAR_LDAP_HOST + ":" + parameters.PAR_LDAP_PORT;
		Vector crls = cerca("ldap://" + host, dn, "(objectclass=*)", ATTRIBUTO_CRL, SearchControls.OBJECT_SCOPE);
		if (crls.isEmpty()) {
			utils.writeLog1("crl " + uri + " non presente");
			return 1;
		}
		salva((X509CRL) crls.get(0), id, uri);
		return 0;
	}

	/**
	 * Le CRL (X509CRL) contenute nell'attributo delle voci trovate.
	 */
	private static Vector cerca(String url, String base, String filter, String attribute, int scope) throws Exception {
		Hashtable env = new Hashtable();
		env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
		env.put(Context.PROVIDER_URL, url);
		env.put("com.sun.jndi.ldap.connect.timeout", String.valueOf(parameters.PAR_CONNECTION_TIMEOUT * 1000));
		env.put("com.sun.jndi.ldap.read.timeout", String.valueOf(parameters.PAR_READ_TIMEOUT * 1000));
		utils.writeLog3("Ricerca delle crl in " + url + "/" + base);
		Vector crls = new Vector();
		DirContext ctx = new InitialDirContext(env);
		try {
			SearchControls sc = new SearchControls();
			sc.setSearchScope(scope);
			sc.setReturningAttributes(new String[] {attribute});
			NamingEnumeration risultati = ctx.search(base, filter, sc);
			while (risultati.hasMore()) {
				NamingEnumeration attributi = ((SearchResult) risultati.next()).getAttributes().getAll();
				while (attributi.hasMore()) {
					NamingEnumeration valori = ((Attribute) attributi.next()).getAll();
					while (valori.hasMore()) {
						Object valore = valori.next();
						if (valore instanceof byte[]) crls.add(CRLUtils.makeX509CRL(new ByteArrayInputStream((byte[]) valore)));
					}
				}
			}
		} finally {
			ctx.close();
		}
		return crls;
	}

	/**
	 * Scrive la CRL in PAR_CERTSSTORE/CRL/<id>.crl e aggiunge {url, nextUpdate} all'indice delle CRL.
	 */
	private static void salva(X509CRL crl, String id, String url) throws Exception {
		new File(parameters.PAR_CERTSSTORE + "/CRL").mkdirs();
		FileOutputStream os = new FileOutputStream(parameters.PAR_CERTSSTORE + "/CRL/" + id + ".crl");
		try {
			os.write(crl.getEncoded());
		} finally {
			os.close();
		}
		CertsStore.getIndexCRL().addValues(id, new Object[] {url, crl.getNextUpdate()});
		CertsStore.saveCRL();
		utils.writeLog2("==" + id + "=====> CRL DOWNLOAD OK " + crl.getIssuerDN());
	}
}
