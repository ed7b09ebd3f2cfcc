/*
 * Downloads the accredited-CA archive with GetCAAccreditate and checks the downloaded bytes
 * against the copy in Ambiente.PROVE. It then checks that the output reports the verification as
 * failed and that nothing was extracted to temp/CNIPA. Next it runs
 * batch.VerificaArchivioCertificatori in a child JVM and expects exit code 1. Finally it unpacks
 * and imports the archive directly into an ACCREDITATE store.
 */
package evvalio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import batch.AggiornaCertStore;
import certstore.CertsStore;
import certstore.CertsStoreTest;

public class GetCAAccreditateTest {

	@Test
	public void archivioScaricatoVerificatoERifiutato() throws Exception {
		Ambiente.prepara();
		// Walks temp and deletes paths in reverse order, so files go before their directories and
		// each directory is empty when removed.
		if (new File("temp").exists())
			Files.walk(new File("temp").toPath()).sorted(java.util.Comparator.reverseOrder()).map(java.nio.file.Path::toFile).forEach(File::delete);
		// esegui runs the lambda and returns what it printed. The printed text is then searched
		// for "fallita".
		String uscita = CertsStoreTest.esegui("", () -> GetCAAccreditate.main(new String[] {"conf", "CA"}));
		assertArrayEquals(Files.readAllBytes(new File(Ambiente.PROVE, "LISTACER.zip.p7m").toPath()),
				Files.readAllBytes(new File("temp/LISTACER.zip.p7m").toPath()));
		assertTrue(uscita, uscita.contains("fallita"));
		assertFalse(new File("temp/CNIPA").exists());
		// The child JVM uses the running java binary and classpath, and inheritIO shows its output
		// in the test log.
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
				"batch.VerificaArchivioCertificatori", "temp/LISTACER.zip.p7m", "conf/Evvalio.properties", "conf/Policy.properties",
				Ambiente.PASSWORD).inheritIO().start();
		assertEquals(1, p.waitFor());
		// lo scompattamento e l'importazione, da soli
		assertEquals(0, utils.apriArchivioCNIPA("temp/LISTACER.zip", "temp/CNIPA/", "temp/TSA/", parameters.TIPO_ALL));
		assertTrue(new File("temp/TSA/TSA_Stand-in.cer").exists());
		AggiornaCertStore.aggiorna("ACCREDITATE", "temp/CNIPA/", Ambiente.PASSWORD);
		CertsStore cs = new CertsStore("ACCREDITATE");
		assertEquals(0, cs.loadCA(Ambiente.PASSWORD));
		// After the import the ACCREDITATE store loads and its index holds two entries.
		assertEquals(2, cs.getIndex().getSize());
	}
}
