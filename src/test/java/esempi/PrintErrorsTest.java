/*
 * Checks message texts: code 0 printed by PrintErrors, the version line from EvvaLio's VERSIONE
 * command, and a known and an unknown code through util.getMessage.
 */
package esempi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import org.junit.Test;

import evvalio.Buste;
import evvalio.util;

public class PrintErrorsTest {

	@Test
	public void stampaIlTestoDelCodiceZero() throws Exception {
		assertEquals("Operazione eseguita correttamente", Buste.uscita(() -> PrintErrors.main(new String[0])).trim());
	}

	@Test
	public void versioneDaRigaDiComando() throws Exception {
		assertTrue(Buste.uscita(() -> evvalio.EvvaLio.main(new String[] { "VERSIONE" })).trim().endsWith("3.6.1 30-04-2014"));
	}

	@Test
	public void codiciNotiESconosciuti() {
		assertEquals("Certificato revocato", util.getMessage(111));
		// An unknown code still yields a message that contains the number itself.
		assertTrue(util.getMessage(9999).contains("9999"));
	}
}
