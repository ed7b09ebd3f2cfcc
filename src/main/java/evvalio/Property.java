/*
 * Setters write straight into the static fields of parameters, so a value set through any Property
 * instance is seen by every other instance and by all code reading parameters, such as initEnvutil
 * and signerutil. The vault type is kept in the instance instead, and starts at
 * parameters.TIPOVAULT_PKCS12.
 */
package evvalio;

/**
 * Impostazioni dell'ambiente date da codice anziche' da file: ogni valore e' scritto
 * nel campo corrispondente di parameters, il tipo di vault e' tenuto dall'oggetto.
 */
public class Property {

	private int tipoVault = parameters.TIPOVAULT_PKCS12;

	public void set_signature_RepositoryPath(String path) {
		parameters.PAR_SIGNKEY = path;
	}

	public String get_signature_RepositoryPath() {
		return parameters.PAR_SIGNKEY;
	}

	public void set_signature_SignaturePassword(String password) {
		parameters.PAR_SIGNATURE_PWD = password;
	}

	public String get_signature_SignaturePassword() {
		return parameters.PAR_SIGNATURE_PWD;
	}

	public void set_signature_TipoVault(int tipo) {
		tipoVault = tipo;
	}

	public int get_signature_TipoVault() {
		return tipoVault;
	}

	/**
	 * Kept as text. signerutil parses it with Integer.parseInt at signing time, so a non-numeric
	 * value fails there rather than here.
	 */
	public void set_signature_SignatureKU(String ku) {
		parameters.PAR_KEYUSAGEALLOWED = ku;
	}

	public void set_signature_SignAsCades(String cades) {
		parameters.PAR_SIGNASCADES = cades;
	}

	public void set_signature_FormatCheck(String check) {
		parameters.PAR_FORMATCHECK = check;
	}

	public void set_certificate_Check(String check) {
		parameters.PAR_CERTIFICATECHECK = check;
	}

	public void set_Base64Allowed(String allowed) {
		parameters.PAR_BASE64ALLOWED = allowed;
	}

	public void set_Log_Leve(String livello) {
		parameters.PAR_LOG_LEVEL = livello;
	}
}
