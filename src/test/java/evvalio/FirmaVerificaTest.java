package evvalio;

import static org.junit.Assert.assertEquals;

import java.io.FileWriter;

import org.junit.Test;

public class FirmaVerificaTest {

	@Test
	public void firmaEVerificaDaRigaDiComando() throws Exception {
		Ambiente.prepara();
		FileWriter w = new FileWriter("doc.txt");
		w.write("prova di firma");
		w.close();
		EvvaLio.main(new String[] { "conf/Evvalio.properties", "conf/Policy.properties", "FIRMA", "doc.txt", Ambiente.PASSWORD });
		PilaRisultatiVerifica pila = new PilaRisultatiVerifica();
		verifier.desecure("doc.txt.p7m", "doc.estratto", pila);
		RisultatiVerifica r = pila.topRisultati()[0];
		assertEquals(0, r.getVerifyChecks().checksWithErrors());
	}
}
