package dortarex;

import java.security.Provider;
import java.security.Security;

/**
 * Ambiente della firma XML (JSR 105).
 */
public class Environment {

	/**
	 * Restituisce il provider di firma XML di nome dato ("XMLDSig" nella JVM standard).
	 * @return il provider, null se questa JVM non lo ha
	 */
	public static Provider setXmlDsigProvider(String nome) {
		return Security.getProvider(nome);
	}
}
