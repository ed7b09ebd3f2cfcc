/*
 * Holds the outcome of one verification: setters fill it as the checks run, and callers read it
 * back. The subclass chooses the Checks implementation through the protected constructor:
 * RisultatiVerifica passes VerifyChecks and RisultatiVerificaMarca passes VerifyChecksMarca. Most
 * fields start as null. The non-conformance list and the certificate type start as empty strings,
 * and the format starts as parameters.UNKNOWN_SIGNATURE_FORMAT, so callers can only tell an unset
 * value by these defaults.
 */
package evvalio;

import java.security.cert.X509Certificate;
import java.util.Date;

/**
 * Risultati della verifica di una firma o di una marca temporale: i controlli eseguiti e le
 * informazioni sul certificato del firmatario (o della TSA).
 */
public abstract class Risultati {

	/**
	 * Set once in the constructor and never replaced, so getVerifyChecks keeps returning the same
	 * object, even after reset.
	 */
	private Checks verifyChecks;
	private String issuerDN = null;
	private String signerDN = null;
	private String keyUsages = null;
	/**
	 * Comma-separated list of folders. The empty string means none, and the field is never null,
	 * which addNonConfomeAProfilo relies on when it calls equals.
	 */
	private String nonConformeAProfilo = "";
	private String crlsString = null;
	private int signatureFormat = parameters.UNKNOWN_SIGNATURE_FORMAT;
	private Date signerEndValidity = null;
	private Date signerInitValidity = null;
	private Date signingTime = null;
	private X509Certificate signerCert = null;
	private String tipoCertificato = "";
	/**
	 * Reference date for the check. It stays null until set, and this class supplies no fallback.
	 */
	private Date verificaRispettoA = null;
	private String cartellaCertStore = null;
	private boolean crlCheckRequired = false;
	private X509Certificate issuerCert = null;
	private Date issuerEndValidity = null;
	private Date issuerInitValidity = null;
	private Date revocationDate = null;
	private byte[] signature = null;
	private String digestAlgorithm = null;

	/**
	 * The checks passed in must be non-null, because reset calls into them directly.
	 */
	protected Risultati(Checks checks) {
		verifyChecks = checks;
	}

	public Checks getVerifyChecks() {
		return verifyChecks;
	}

	/**
	 * Prepara la validazione del certificato con un'altra coppia (classe, certstore): riporta ai
	 * valori iniziali i controlli che dipendono dalla coppia e mantiene il resto, compreso
	 * l'elenco dei certstore con profilo non conforme.
	 */
	public void reset() {
		// Resets the shared Checks object in place, so a caller that already holds it from
		// getVerifyChecks also sees the reset values.
		verifyChecks.reset();
	}

	public String getIssuerDN() {
		return issuerDN;
	}
	public void setIssuerDN(String issuerDN) {
		this.issuerDN = issuerDN;
	}

	public String getSignerDN() {
		return signerDN;
	}
	public void setSignerDN(String signerDN) {
		this.signerDN = signerDN;
	}

	/**
	 * Numero di serie (esadecimale) del certificato del firmatario.
	 */
	public String getSerialCert() {
		// BigInteger.toString(16) gives lowercase hex with no leading zeros and no prefix: serial
		// 255 becomes "ff" and serial 4096 becomes "1000".
		return signerCert == null ? null : signerCert.getSerialNumber().toString(16);
	}

	/**
	 * Elenco dei key usage del certificato, impostato con setTipoKUCertificato.
	 */
	public String getKeyUsages() {
		return keyUsages;
	}
	public void setTipoKUCertificato(String keyUsages) {
		this.keyUsages = keyUsages;
	}

	public String getNonConfomeAProfilo() {
		return nonConformeAProfilo;
	}
	public void addNonConfomeAProfilo(String cartella) {
		// Adds a comma only after the first entry: "" plus "A" gives "A", and then adding "B"
		// gives "A,B". A folder added twice appears twice.
		nonConformeAProfilo = nonConformeAProfilo.equals("") ? cartella : nonConformeAProfilo + "," + cartella;
	}

	public String getCrlsString() {
		return crlsString;
	}
	public void setCrlsString(String crlsString) {
		this.crlsString = crlsString;
	}

	public int getSignatureFormat() {
		return signatureFormat;
	}
	public void setSignatureFormat(int signatureFormat) {
		this.signatureFormat = signatureFormat;
	}

	public Date getSignerEndValidity() {
		return signerEndValidity;
	}
	public void setSignerEndValidity(Date signerEndValidity) {
		this.signerEndValidity = signerEndValidity;
	}

	public Date getSignerInitValidity() {
		return signerInitValidity;
	}
	public void setSignerInitValidity(Date signerInitValidity) {
		this.signerInitValidity = signerInitValidity;
	}

	public Date getSigningTime() {
		return signingTime;
	}
	public void setSigningTime(Date signingTime) {
		this.signingTime = signingTime;
	}

	public X509Certificate getSignerCert() {
		return signerCert;
	}
	public void setSignerCert(X509Certificate signerCert) {
		this.signerCert = signerCert;
	}

	public String getTipoCertificato() {
		return tipoCertificato;
	}
	public void setTipoCertificato(String tipoCertificato) {
		this.tipoCertificato = tipoCertificato;
	}

	public Date getVerificaRispettoA() {
		return verificaRispettoA;
	}
	public void setVerificaRispettoA(Date verificaRispettoA) {
		this.verificaRispettoA = verificaRispettoA;
	}

	public String getCartellaCertStore() {
		return cartellaCertStore;
	}
	public void setCartellaCertStore(String cartellaCertStore) {
		this.cartellaCertStore = cartellaCertStore;
	}

	public boolean getCrlCheckRequired() {
		return crlCheckRequired;
	}
	public void setCrlCheckRequired(boolean crlCheckRequired) {
		this.crlCheckRequired = crlCheckRequired;
	}

	public void setIssuerCert(X509Certificate issuerCert) {
		this.issuerCert = issuerCert;
	}

	public void setIssuerEndValidity(Date issuerEndValidity) {
		this.issuerEndValidity = issuerEndValidity;
	}

	public void setIssuerInitValidity(Date issuerInitValidity) {
		this.issuerInitValidity = issuerInitValidity;
	}

	public Date getRevocationDate() {
		return revocationDate;
	}
	public void setRevocationDate(Date revocationDate) {
		this.revocationDate = revocationDate;
	}

	public void setSignature(byte[] signature) {
		this.signature = signature;
	}

	public String getDigestAlgorithm() {
		return digestAlgorithm;
	}
	public void setDigestAlgorithm(String digestAlgorithm) {
		this.digestAlgorithm = digestAlgorithm;
	}
}
