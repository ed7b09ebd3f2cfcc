/*
 * Holds static helpers whose signatures take or return SCIOReader arrays and ATR bytes, plus a
 * public constructor. Every body, the constructor included, immediately throws java.lang.Error, so
 * no member returns normally and the class keeps no state. Error is not a subclass of Exception,
 * so callers that wrap these calls in catch (Exception e) will not intercept it; only catch
 * (Error) or catch (Throwable) will.
 */
package scio;

public class SCIOUtils {

	/**
	 * Costruttore.
	 */
	public SCIOUtils() {
		// The constructor throws before the object is usable, so new SCIOUtils() never yields a
		// reference; the static methods need no instance anyway.
		throw new Error("Problemi di compilazione non risolti: \n\tL'importazione javax.smartcardio non pu\u00f2 essere risolta\n\tL'importazione javax.smartcardio non pu\u00f2 essere risolta\n\tL'importazione javax.smartcardio non pu\u00f2 essere risolta\n\tL'importazione javax.smartcardio non pu\u00f2 essere risolta\n\tL'importazione javax.smartcardio non pu\u00f2 essere risolta\n\tL'importazione javax.smartcardio non pu\u00f2 essere risolta\n\tImpossibile risolvere TerminalFactory in un tipo\n\tImpossibile risolvere CardTerminals in un tipo\n\tImpossibile risolvere TerminalFactory\n\tImpossibile risolvere CardTerminal in un tipo\n\tImpossibile risolvere CardTerminal in un tipo\n\tImpossibile risolvere CardTerminals\n\tImpossibile risolvere CardTerminal in un tipo\n\tImpossibile risolvere Card in un tipo\n\tImpossibile risolvere ATR in un tipo\n\tImpossibile risolvere TerminalFactory in un tipo\n\tImpossibile risolvere CardTerminals in un tipo\n\tImpossibile risolvere TerminalFactory\n\tImpossibile risolvere CardTerminal in un tipo\n\tImpossibile risolvere CardTerminals\n\tImpossibile risolvere CardTerminal in un tipo\n\tImpossibile risolvere Card in un tipo\n\tImpossibile risolvere ATR in un tipo\n\tImpossibile risolvere TerminalFactory in un tipo\n\tImpossibile risolvere CardTerminals in un tipo\n\tImpossibile risolvere TerminalFactory\n\tImpossibile risolvere CardTerminal in un tipo\n\tImpossibile risolvere CardTerminal in un tipo\n\tImpossibile risolvere CardTerminals\n\tImpossibile risolvere CardTerminal in un tipo\n\tImpossibile risolvere Card in un tipo\n\tImpossibile risolvere ATR in un tipo\n\tImpossibile risolvere CardChannel in un tipo\n");
	}
	
    /**
     * The declared SCIOReader[] result is never produced because the Error below is raised before
     * any array exists, and this body never throws the checked Exception named in the throws
     * clause.
     */
    public static SCIOReader[] getReaderWithToken() throws Exception {
        throw new Error("Problemi di compilazione non risolti: \n\tImpossibile risolvere TerminalFactory in un tipo\n\tImpossibile risolvere CardTerminals in un tipo\n\tImpossibile risolvere TerminalFactory\n\tImpossibile risolvere CardTerminal in un tipo\n\tImpossibile risolvere CardTerminal in un tipo\n\tImpossibile risolvere CardTerminals\n\tImpossibile risolvere CardTerminal in un tipo\n\tImpossibile risolvere Card in un tipo\n\tImpossibile risolvere ATR in un tipo\n");
    }

    /**
     * This overload takes a reader and returns nothing; it throws the same kind of Error for any
     * argument, null included.
     */
    public static void getATR(SCIOReader reader) throws Exception {
        throw new Error("Problemi di compilazione non risolti: \n\tImpossibile risolvere TerminalFactory in un tipo\n\tImpossibile risolvere CardTerminals in un tipo\n\tImpossibile risolvere TerminalFactory\n\tImpossibile risolvere CardTerminal in un tipo\n\tImpossibile risolvere CardTerminals\n\tImpossibile risolvere CardTerminal in un tipo\n\tImpossibile risolvere Card in un tipo\n\tImpossibile risolvere ATR in un tipo\n");
    }
    
    /**
     * This no-argument overload is declared to return a byte array, but like the reader overload
     * it ends in an Error, so callers receive neither an array nor null.
     */
    public static byte[] getATR() throws Exception {
        throw new Error("Problemi di compilazione non risolti: \n\tImpossibile risolvere TerminalFactory in un tipo\n\tImpossibile risolvere CardTerminals in un tipo\n\tImpossibile risolvere TerminalFactory\n\tImpossibile risolvere CardTerminal in un tipo\n\tImpossibile risolvere CardTerminal in un tipo\n\tImpossibile risolvere CardTerminals\n\tImpossibile risolvere CardTerminal in un tipo\n\tImpossibile risolvere Card in un tipo\n\tImpossibile risolvere ATR in un tipo\n\tImpossibile risolvere CardChannel in un tipo\n");
    }
    
}
