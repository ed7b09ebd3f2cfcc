package evvalio;

import java.security.cert.X509Certificate;

/**
 * Coppia alias e certificato di un repository di chiavi.
 */
public class CertsAndAliases {

	private String alias;
	private X509Certificate certificate;

	public CertsAndAliases(String alias, X509Certificate certificate) {
		this.alias = alias;
		this.certificate = certificate;
	}

	public String getAlias() {
		return alias;
	}

	public X509Certificate getCertificate() {
		return certificate;
	}
}
