package esempi;

import evvalio.Vault;

/**
 * Classe per il cambio password del keystore p12
 *
 */
public class esCambioPwdKs {

	/**
	 * Costruttore.
	 */
	public esCambioPwdKs() {
		super();
	}
	/**
	 * Cambia la password di un keystore PKCS12.
	 */
	public static void main(String [] argv) throws Exception{
		//cambio password ad un file p12

		Vault vault = new Vault("D:\\Progetti\\workspaceiaik\\UTEF2.P12","PKCS12");
		// The keystore must be opened with its current password before cambioPassword sets the new
		// one.
		vault.Open("KEYSTORE_PASSWORD");
		vault.cambioPassword("12345");
		System.out.println("Cambio password eseguita");


	}

}
