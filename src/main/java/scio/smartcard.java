/*
 * Declares a smart card helper built on the PKCS#11 wrapper types from
 * sun.security.pkcs11.wrapper. It has static fields for a provider, key store, alias, slot and
 * read flag, and static methods whose signatures cover provider setup, slot and token lookup, and
 * signing. Every constructor and method body throws java.lang.Error at once, and nothing in the
 * class assigns the static fields, so they keep their defaults of null, 0 and false. Error is
 * unchecked, so no throws clause lists it and catch (Exception e) blocks do not catch it.
 */
package scio;

import java.awt.Frame;
import java.lang.reflect.InvocationTargetException;
import java.security.KeyStore;
import java.security.Provider;
import java.util.Hashtable;

import sun.security.pkcs11.wrapper.PKCS11;
import sun.security.pkcs11.wrapper.PKCS11Exception;

/**
 * Classe per la gestione dello smart card.
 */
public class smartcard {

    /** provider. */
    private static Provider           pkcs11Provider;

    /** keystore. */
    private static KeyStore           keyStore;

    /** alias. */
    private static String             alias;

    /** slot. */
    private static int         		  slot;

    /** lettura. */
    private static boolean             letto;

    /**
     * Costruttore della classe.
     */
    public smartcard() {
		// Creating an instance fails here, so the instance methods getSlot and leggiPKCS11 can
		// never be reached through a live object.
		throw new Error("Problemi di compilazione non risolti: \n\tL'importazione javax.smartcardio non pu\u00f2 essere risolta\n\tL'importazione sun.security.pkcs11 non pu\u00f2 essere risolta\n\tL'importazione sun.security.pkcs11 non pu\u00f2 essere risolta\n\tL'importazione sun.security.pkcs11 non pu\u00f2 essere risolta\n\tL'importazione sun.security.pkcs11 non pu\u00f2 essere risolta\n\tL'importazione sun.security.pkcs11 non pu\u00f2 essere risolta\n\tL'importazione sun.security.pkcs11 non pu\u00f2 essere risolta\n\tL'importazione sun.security.pkcs11 non pu\u00f2 essere risolta\n\tL'importazione sun.security.pkcs11 non pu\u00f2 essere risolta\n\tL'importazione sun.security.pkcs11 non pu\u00f2 essere risolta\n\tL'importazione sun.security.pkcs11 non pu\u00f2 essere risolta\n\tL'importazione sun.security.pkcs11 non pu\u00f2 essere risolta\n\tL'importazione sun.security.pkcs11 non pu\u00f2 essere risolta\n\tL'importazione sun.security.pkcs11 non pu\u00f2 essere risolta\n\tL'importazione sun.security.pkcs11 non pu\u00f2 essere risolta\n\tL'importazione sun.security.pkcs11 non pu\u00f2 essere risolta\n\tImpossibile risolvere TerminalFactory in un tipo\n\tImpossibile risolvere TerminalFactory\n\tImpossibile risolvere CardTerminal in un tipo\n\tImpossibile risolvere CardTerminals\n\tImpossibile risolvere CardTerminal in un tipo\n\tImpossibile risolvere Card in un tipo\n\tImpossibile risolvere TerminalFactory in un tipo\n\tImpossibile risolvere TerminalFactory\n\tImpossibile risolvere CardTerminal in un tipo\n\tImpossibile risolvere CardTerminals\n\tImpossibile risolvere CardTerminal in un tipo\n\tImpossibile risolvere Card in un tipo\n\tImpossibile risolvere sun.security.pkcs11 in un tipo\n\tImpossibile risolvere TerminalFactory in un tipo\n\tImpossibile risolvere TerminalFactory\n\tImpossibile risolvere CardTerminal in un tipo\n\tImpossibile risolvere CardTerminals\n\tImpossibile risolvere CardTerminal in un tipo\n\tImpossibile risolvere Card in un tipo\n\tImpossibile risolvere PKCS11Exception in un tipo\n\tImpossibile risolvere PKCS11 in un tipo\n\tImpossibile risolvere PKCS11 in un tipo\n\tImpossibile risolvere CK_C_INITIALIZE_ARGS in un tipo\n\tImpossibile risolvere CK_C_INITIALIZE_ARGS in un tipo\n\tImpossibile risolvere CK_C_INITIALIZE_ARGS in un tipo\n\tImpossibile risolvere PKCS11 in un tipo\n\tImpossibile risolvere PKCS11 in un tipo\n\tImpossibile risolvere PKCS11 in un tipo\n\tImpossibile risolvere CK_C_INITIALIZE_ARGS in un tipo\n\tImpossibile risolvere PKCS11 in un tipo\n\tImpossibile risolvere PKCS11 in un tipo\n\tImpossibile risolvere CK_C_INITIALIZE_ARGS in un tipo\n\tImpossibile risolvere CK_C_INITIALIZE_ARGS in un tipo\n\tImpossibile risolvere PKCS11 in un tipo\n\tIl metodo loadPkcs11(String) dal tipo smartcard fa riferimento al tipo mancante PKCS11\n\tImpossibile risolvere CK_TOKEN_INFO in un tipo\n\tImpossibile risolvere PKCS11Exception in un tipo\n");
    }

    /**
     * Declared to return an int, but the body throws before the static slot field is ever read.
     */
    public int getSlot() throws Exception {
		throw new Error("Problema di compilazione non risolto: \n");
    }

    /**
     * Takes a properties path and a string and is declared to return a String; the Error is thrown
     * for any arguments, null included.
     */
    public String leggiPKCS11(String propfile, String ATR) throws Exception {
		throw new Error("Problema di compilazione non risolto: \n");
    }

    /**
     * setup3 and setup have identical signatures, taking an AWT Frame and a properties string and
     * returning a Provider; both throw an Error, so neither returns a Provider nor assigns
     * pkcs11Provider.
     */
    public static Provider setup3(Frame parent, String properties) throws Exception {
		throw new Error("Problemi di compilazione non risolti: \n\tImpossibile risolvere TerminalFactory in un tipo\n\tImpossibile risolvere TerminalFactory\n\tImpossibile risolvere CardTerminal in un tipo\n\tImpossibile risolvere CardTerminals\n\tImpossibile risolvere CardTerminal in un tipo\n\tImpossibile risolvere Card in un tipo\n");
    }

    /**
     * Same signature and behaviour as setup3, and a null Frame does not change the outcome.
     */
    public static Provider setup(Frame parent, String properties) throws Exception {
		throw new Error("Problemi di compilazione non risolti: \n\tImpossibile risolvere TerminalFactory in un tipo\n\tImpossibile risolvere TerminalFactory\n\tImpossibile risolvere CardTerminal in un tipo\n\tImpossibile risolvere CardTerminals\n\tImpossibile risolvere CardTerminal in un tipo\n\tImpossibile risolvere Card in un tipo\n");
    }

    /**
     * Declared with no throws clause, which Java allows because Error is unchecked; a caller gets
     * the Error, not a String.
     */
    public static String showATR(byte[] ATR) {
		throw new Error("Problema di compilazione non risolto: \n");
    }

    /**
     * The slot and prima_volta arguments are never read because the body throws first, so repeated
     * calls behave the same way and the static slot field stays 0.
     */
    public static Provider addPKCS11Provider(String library, int slot, boolean prima_volta) {
		throw new Error("Problema di compilazione non risolto: \n\tImpossibile risolvere sun.security.pkcs11 in un tipo\n");
    }

    /**
     * Running this class as a program ends main with the Error, which the default handler prints
     * along with its stack trace.
     */
    public static void main(String[] args) throws Exception {
		throw new Error("Problemi di compilazione non risolti: \n\tImpossibile risolvere TerminalFactory in un tipo\n\tImpossibile risolvere TerminalFactory\n\tImpossibile risolvere CardTerminal in un tipo\n\tImpossibile risolvere CardTerminals\n\tImpossibile risolvere CardTerminal in un tipo\n\tImpossibile risolvere Card in un tipo\n");
    }

    /**
     * Declares the checked PKCS11Exception, so every caller must catch or declare it, even though
     * this body only raises an Error and never reads the input array.
     */
    public static byte[] sign(byte[] dados) throws PKCS11Exception {
		throw new Error("Problema di compilazione non risolto: \n\tImpossibile risolvere PKCS11Exception in un tipo\n");
    }

    /**
     * Declared to return an int for a library path, but it throws for every path.
     */
    public static int findToken(String lib) throws Exception {
		throw new Error("Problema di compilazione non risolto: \n");
    }

    /**
     * Being private, this can only be called from within this class, and its throws clause of
     * reflection exceptions forces those callers to handle them, even though the body ends in an
     * Error.
     */
    private static PKCS11 loadPkcs11(String pkcs11Path) throws IllegalArgumentException, IllegalAccessException,
	    InvocationTargetException, SecurityException, NoSuchMethodException {
    	throw new Error("Problemi di compilazione non risolti: \n\tImpossibile risolvere PKCS11 in un tipo\n\tImpossibile risolvere PKCS11 in un tipo\n\tImpossibile risolvere CK_C_INITIALIZE_ARGS in un tipo\n\tImpossibile risolvere CK_C_INITIALIZE_ARGS in un tipo\n\tImpossibile risolvere CK_C_INITIALIZE_ARGS in un tipo\n\tImpossibile risolvere PKCS11 in un tipo\n\tImpossibile risolvere PKCS11 in un tipo\n\tImpossibile risolvere PKCS11 in un tipo\n\tImpossibile risolvere CK_C_INITIALIZE_ARGS in un tipo\n\tImpossibile risolvere PKCS11 in un tipo\n\tImpossibile risolvere PKCS11 in un tipo\n");
    }

    /**
     * Declared to return a Hashtable from String to Integer; the Error is thrown before any table
     * exists, so callers get neither a map nor null.
     */
    public static Hashtable<String, Integer> getPresentTokens(String lib) throws Exception {
    	throw new Error("Problemi di compilazione non risolti: \n\tImpossibile risolvere CK_C_INITIALIZE_ARGS in un tipo\n\tImpossibile risolvere CK_C_INITIALIZE_ARGS in un tipo\n\tImpossibile risolvere PKCS11 in un tipo\n\tIl metodo loadPkcs11(String) dal tipo smartcard fa riferimento al tipo mancante PKCS11\n\tImpossibile risolvere CK_TOKEN_INFO in un tipo\n\tImpossibile risolvere PKCS11Exception in un tipo\n");
    }
}
