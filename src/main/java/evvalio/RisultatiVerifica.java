/*
 * Adds to Risultati what belongs to one CMS signer: its SignerInformation, the certification path,
 * subject attributes read from the certificate, its countersigners and an optional timestamp
 * result. PilaRisultatiVerifica stacks arrays of these objects, one array per envelope, and its
 * print method reads getSignerDN from each one. The constructor fixes the Checks type to
 * VerifyChecks.
 */
package evvalio;

import java.security.cert.CertPath;
import java.security.cert.X509Certificate;

import org.bouncycastle.cms.SignerInformation;

/**
 * Risultati della verifica di una firma (o controfirma) di una busta CMS.
 */
public class RisultatiVerifica extends Risultati {

	private SignerInformation signerInformation = null;
	/**
	 * Stays 0 until setId is called; this class only stores the value.
	 */
	private int id = 0;
	private boolean counterSignature = false;
	/**
	 * Each element is itself a RisultatiVerifica, so countersignatures of countersignatures nest
	 * as a tree. The field is null when no list has been set.
	 */
	private RisultatiVerifica[] listCounterSigners = null;
	/**
	 * This flag and the timestamp result below are set separately, so a reader should check
	 * getRisultatiVerificaMarca for null rather than rely on the flag alone.
	 */
	private boolean thereIsMarca = false;
	private RisultatiVerificaMarca risultatiVerificaMarca = null;
	private CertPath certPath = null;
	private X509Certificate lastPathCert = null;
	private String signerCF = null;
	private String title = null;
	private String cn = null;
	private String givenName = null;
	private String surname = null;
	private String eori = null;
	private String dateOfBirth = null;
	private String qcCompliance = null;
	private String qcLimitValue = null;
	private String qcRetentionPeriod = null;
	private int qcsscd = 0;
	private boolean isPAdes = false;
	private boolean padesFormatCheck = false;

	public RisultatiVerifica() {
		// Passing a VerifyChecks here is what makes the cast in getVerifyChecks hold.
		super(new VerifyChecks());
	}

	@Override
	public VerifyChecks getVerifyChecks() {
		// The cast cannot fail: Risultati sets its private checks field only in its constructor,
		// and this class always passes a VerifyChecks.
		return (VerifyChecks) super.getVerifyChecks();
	}

	public SignerInformation getSignerInformation() {
		return signerInformation;
	}
	public void setSignerInformation(SignerInformation signerInformation) {
		this.signerInformation = signerInformation;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setCounterSignature(boolean counterSignature) {
		this.counterSignature = counterSignature;
	}

	public RisultatiVerifica[] getListCounterSigners() {
		return listCounterSigners;
	}
	public void setListCounterSigners(RisultatiVerifica[] listCounterSigners) {
		this.listCounterSigners = listCounterSigners;
	}

	public boolean getThereIsMarca() {
		return thereIsMarca;
	}
	public void setThereIsMarca(boolean thereIsMarca) {
		this.thereIsMarca = thereIsMarca;
	}

	public RisultatiVerificaMarca getRisultatiVerificaMarca() {
		return risultatiVerificaMarca;
	}
	public void setRisultatiVerificaMarca(RisultatiVerificaMarca risultatiVerificaMarca) {
		this.risultatiVerificaMarca = risultatiVerificaMarca;
	}

	public CertPath getCertPath() {
		return certPath;
	}
	public void setCertPath(CertPath certPath) {
		this.certPath = certPath;
	}

	public X509Certificate getLastPathCert() {
		return lastPathCert;
	}
	public void setLastPathCert(X509Certificate lastPathCert) {
		this.lastPathCert = lastPathCert;
	}

	/**
	 * Identificativo (codice fiscale) del firmatario, impostato con setSignerId.
	 */
	public String getSignerCF() {
		return signerCF;
	}
	/**
	 * Stores into signerCF, the field that getSignerCF reads, even though the setter and getter
	 * names differ.
	 */
	public void setSignerId(String signerId) {
		this.signerCF = signerId;
	}

	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}

	public void setCN(String cn) {
		this.cn = cn;
	}

	public void setGivenName(String givenName) {
		this.givenName = givenName;
	}

	public void setSurname(String surname) {
		this.surname = surname;
	}

	public void setEori(String eori) {
		this.eori = eori;
	}

	public void setSubjectDirectoryDateOfBirth(String dateOfBirth) {
		this.dateOfBirth = dateOfBirth;
	}

	public void setQcCompliance(String qcCompliance) {
		this.qcCompliance = qcCompliance;
	}

	public void setQcLimitValue(String qcLimitValue) {
		this.qcLimitValue = qcLimitValue;
	}

	public void setQcRetentionPeriod(String qcRetentionPeriod) {
		this.qcRetentionPeriod = qcRetentionPeriod;
	}

	public void setQcsscd(int qcsscd) {
		this.qcsscd = qcsscd;
	}

	public void setIsPAdes(boolean isPAdes) {
		this.isPAdes = isPAdes;
	}

	public void setPadesFormatCheck(boolean padesFormatCheck) {
		this.padesFormatCheck = padesFormatCheck;
	}
}
