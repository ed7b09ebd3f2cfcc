package unnamed;

/**
 * Tipo segnaposto per l'eccezione del wrapper PKCS#11
 * (sun.security.pkcs11.wrapper.PKCS11Exception) nominata da scio.smartcard.
 */
public class PKCS11Exception extends Exception {
}
