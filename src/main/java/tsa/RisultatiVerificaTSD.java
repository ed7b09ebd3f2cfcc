package tsa;

import evvalio.PilaRisultatiVerifica;
import evvalio.RisultatiVerificaMarca;

/**
 * Risultati della verifica di un file tsd (TimeStampedData): i controlli di integrita' del
 * contenitore, i risultati di ciascuna marca (nell'ordine del file) e quelli della firma del
 * contenuto, se firmato.
 */
public class RisultatiVerificaTSD {

	private VerifyChecksTSD verifyChecksTSD = new VerifyChecksTSD();
	private RisultatiVerificaMarca[] risultatiVerificaMarca;
	private PilaRisultatiVerifica risultatiVerificaFirma;
	private String fileName;
	private String mimeType;

	public VerifyChecksTSD getVerifyChecksTSD() {
		return verifyChecksTSD;
	}

	public RisultatiVerificaMarca[] getRisultatiVerificaMarca() {
		return risultatiVerificaMarca;
	}

	public void setRisultatiVerificaMarca(RisultatiVerificaMarca[] risultatiVerificaMarca) {
		this.risultatiVerificaMarca = risultatiVerificaMarca;
	}

	public PilaRisultatiVerifica getRisultatiVerificaFirma() {
		return risultatiVerificaFirma;
	}

	public void setRisultatiVerificaFirma(PilaRisultatiVerifica risultatiVerificaFirma) {
		this.risultatiVerificaFirma = risultatiVerificaFirma;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getMimeType() {
		return mimeType;
	}

	public void setMimeType(String mimeType) {
		this.mimeType = mimeType;
	}
}
