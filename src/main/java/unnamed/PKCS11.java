package unnamed;

/**
 * Tipo segnaposto per il wrapper PKCS#11 (sun.security.pkcs11.wrapper.PKCS11) nominato
 * da scio.smartcard; nessun suo membro e' chiamato.
 */
public class PKCS11 {
}
