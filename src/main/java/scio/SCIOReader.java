package scio;

/**
 * Tipo segnaposto per un lettore di smart card con un token inserito, nominato da
 * scio.SCIOUtils; nessun suo membro e' chiamato.
 */
public class SCIOReader {
}
