package esempi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

import evvalio.util;

public class PrintErrorsTest {

	@Test
	public void stampaIlTestoDelCodiceZero() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true));
		try {
			PrintErrors.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		assertEquals("Operazione eseguita correttamente", buf.toString().trim());
	}

	@Test
	public void versioneDaRigaDiComando() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true));
		try {
			evvalio.EvvaLio.main(new String[] { "VERSIONE" });
		} finally {
			System.setOut(out);
		}
		assertTrue(buf.toString().trim().endsWith("3.6.1 30-04-2014"));
	}

	@Test
	public void codiciNotiESconosciuti() {
		assertEquals("Certificato revocato", util.getMessage(111));
		assertTrue(util.getMessage(9999).contains("9999"));
	}
}
