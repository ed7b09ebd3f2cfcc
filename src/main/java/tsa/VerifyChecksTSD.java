package tsa;

/**
 * Controlli di integrita' di un file tsd: esito (0 OK, 1 errore), codice (0,
 * parameters.TSD_INTEGRITY_CHECK_FAILED, parameters.TSD_OTHER_FORMAT_ERRORS) e messaggio
 * dell'errore di formato.
 */
public class VerifyChecksTSD {

	private int integrity = 0;
	private int integrityCode = 0;
	private String otherFormatMessage = "";

	public int getIntegrityCheck() {
		return integrity;
	}

	public void setIntegrityCheck(int integrity) {
		this.integrity = integrity;
	}

	public int getIntegrityCodeCheck() {
		return integrityCode;
	}

	public void setIntegrityCodeCheck(int integrityCode) {
		this.integrityCode = integrityCode;
	}

	public String getOtherFormatMessageCheck() {
		return otherFormatMessage;
	}

	public void setOtherFormatMessageCheck(String otherFormatMessage) {
		this.otherFormatMessage = otherFormatMessage;
	}
}
