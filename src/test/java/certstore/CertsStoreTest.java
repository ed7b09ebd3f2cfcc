/*
 * Drives the CA certificate store end to end. It covers loading a store through the batch updater
 * and the listing tool, and scripting the interactive console through standard input. It also
 * covers the add, save and load rules with their error codes, failing writes, finding an issuer
 * through a policy's stores, and the internal CA list. Each test starts from Ambiente.prepara and
 * works on folders under CertStore/CA named after the store. The esegui helper swaps System.in and
 * captures standard output so that console menus can be driven by text scripts. Some checks use
 * the singleton from CertsStore.getInstance and others fresh CertsStore objects, which see disk
 * changes only after loadCA.
 */
package certstore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.cert.X509Certificate;

import org.junit.Test;

import batch.AggiornaCertStore;
import certificateinfo.CertificateParse;
import evvalio.Buste;
import evvalio.Ambiente;
import evvalio.CertificateUtils;
import evvalio.parameters;
import stubs.AutoritaCertificazione;

public class CertsStoreTest {

	/**
	 * Prefix of the prepared fixtures folder holding ca.cer, firmatario.cer, ca.crl and the
	 * keystores.
	 */
	private static final String P = Ambiente.PROVE + "/";

	@Test
	public void aggiornaElencaEConsoleDelCertstore() throws Exception {
		Ambiente.prepara();
		FileWriter w = new FileWriter("conf/PolicyProva.properties");
		// The policy copy is the base policy plus a VER_PROVA entry naming the PROVA store, so the
		// listing tool has a policy that includes PROVA.
		w.write(new String(Files.readAllBytes(new File("conf/Policy.properties").toPath())) + "VER_PROVA=CERTIFICATOBASE,PROVA\n");
		w.close();
		new File("altre").mkdirs();
		AutoritaCertificazione.salva("altre/altra.cer",
				new AutoritaCertificazione("CN=Altra CA, O=Stand-in, C=IT", Ambiente.URL_CRL).getCertificato().getEncoded());
		// The other CA's identifier is what the console asks for when removing, and what isIn is
		// queried with.
		String altra = CertificateUtils.getCertificateId(CertificateUtils.makeX509Cert("altre/altra.cer"), 503);
		String uscita = esegui("", () -> {
			AggiornaCertStore.main(new String[] {"PROVA", P + "ca.cer", Ambiente.PASSWORD, "conf/Evvalio.properties", "conf/PolicyProva.properties"});
			// Clearing the pool's loaded flag forces listCertStore to read the stores from disk
			// instead of reusing what the updater left in memory.
			CertStorePool.loaded = false; // come in una nuova JVM
			listCertStore.main(new String[] {"prova", Ambiente.PASSWORD, "conf/Evvalio.properties", "conf/PolicyProva.properties"});
		});
		assertTrue(uscita, uscita.contains("CERTIFICATES IN DIRECTORY PROVA"));
		CertsStore cs = CertsStore.getInstance("prova");
		// After the update, PROVA holds only the fixtures' CA certificate.
		assertEquals(1, cs.getIndex().getSize());
		// Console script: choice 4 with answers ca, prova, the certificate file and the password
		// adds the other CA to the same singleton queried below. esegui appends a final 7 to every
		// script as the closing choice.
		esegui("4\nca\nprova\naltre/altra.cer\n1234\n", () -> CertsStore.main(new String[] {"-", "-", "-", "1234"}));
		assertTrue(cs.isIn(altra, "0"));
		// Choice 1 removes by identifier, dropping both the index entry and the .cer file in the
		// PROVA folder.
		esegui("1\n1234\nca\nprova\n" + altra + "\n", () -> CertsStore.main(new String[] {"-", "-", "-", "1234"}));
		assertFalse(cs.isIn(altra, "0"));
		assertFalse(new File("CertStore/CA/PROVA/" + altra + ".cer").exists());
		// Choice 3 adds every certificate in the altre folder, then choice 5 checks that the store
		// is intact.
		uscita = esegui("3\nprova\naltre\n1234\n5\nprova\n", () -> CertsStore.main(new String[0]));
		assertTrue(cs.isIn(altra, "0"));
		assertTrue(uscita, uscita.contains("Certstore PROVA integro"));
		// A fresh instance re-reads the saved and signed index from disk. A return of 0 means it
		// loaded, and both CAs must be listed.
		CertsStore riletto = new CertsStore("PROVA");
		assertEquals(0, riletto.loadCA(Ambiente.PASSWORD));
		assertEquals(2, riletto.getIndex().getSize());
		// Appending a single byte to the index must make choice 5 report the index as not intact.
		Files.write(new File("CertStore/CA/PROVA/index").toPath(), new byte[] {0}, java.nio.file.StandardOpenOption.APPEND);
		uscita = esegui("5\nprova\n", () -> CertsStore.main(new String[0]));
		assertTrue(uscita, uscita.contains("Indice del certstore PROVA non integro"));
		String ca = CertificateUtils.getCertificateId(CertificateUtils.makeX509Cert(P + "ca.cer"), 503);
		// Removing both entries rewrites the index, after which choice 5 reports the store intact
		// again, and reloading it gives an empty index.
		uscita = esegui("1\n1234\nca\nprova\n" + ca + "\n1\n1234\nca\nprova\n" + altra + "\n5\nprova\n", () -> CertsStore.main(new String[] {"-", "-", "-", "1234"}));
		assertTrue(uscita, uscita.contains("Certstore PROVA integro"));
		assertEquals(0, riletto.loadCA(Ambiente.PASSWORD));
		assertEquals(0, riletto.getIndex().getSize());
	}

	@Test
	public void regoleDelCertstore() throws Exception {
		Ambiente.prepara();
		CertsStore cs = new CertsStore("REGOLE");
		// loadCA on a missing folder returns 1 with an empty index rather than throwing.
		assertEquals(1, cs.loadCA(Ambiente.PASSWORD)); // cartella mancante: indice vuoto
		assertEquals(0, cs.getIndex().getSize());
		// addFile gives a distinct code for each case: a missing file, a file that is not a
		// certificate (the CRL), and an end-entity certificate. Only a CA certificate returns 0.
		assertEquals(parameters.ERR_NOT_EXIST, cs.addFile(P + "manca.cer", "0"));
		assertEquals(parameters.ERR_NOTCERT, cs.addFile(P + "ca.crl", "0"));
		assertEquals(parameters.ERR_NOTCA, cs.addFile(P + "firmatario.cer", "0"));
		assertEquals(0, cs.addFile(P + "ca.cer", "0"));
		X509Certificate ca = CertificateUtils.makeX509Cert(P + "ca.cer");
		X509Certificate firmatario = CertificateUtils.makeX509Cert(P + "firmatario.cer");
		// A stored CA's file name is its key identifier, read here through the issued
		// certificate's authority key id and lowercased. Then come a dash and the hex hash code of
		// the CA subject DN string.
		String id = CertificateParse.getAuthorityKeyIdAsString(firmatario).toLowerCase() + "-"
				+ Integer.toHexString(ca.getSubjectDN().toString().hashCode());
		assertTrue(new File("CertStore/CA/REGOLE/" + id + ".cer").exists());
		// The signer certificate's identifier finds its issuer in the store.
		assertEquals(ca, cs.getCertificate(CertificateUtils.getCertificateId(firmatario, 502), "0"));
		cs.Save("0", Ambiente.PASSWORD);
		CertsStore riletto = new CertsStore("REGOLE");
		assertEquals(0, riletto.loadCA(Ambiente.PASSWORD));
		assertEquals(ca, riletto.getCertificate(id, "0"));
		// Deleting the file behind an index entry makes the folder check return ERR_NOT_EXIST.
		new File("CertStore/CA/REGOLE/" + id + ".cer").delete();
		assertEquals(parameters.ERR_NOT_EXIST, riletto.checkIntegrityCartella());
		// With 256 zero bytes as index.sig, a fresh load returns 1 and the folder check returns
		// ERR_SIGNATURE.
		Files.write(new File("CertStore/CA/REGOLE/index.sig").toPath(), new byte[256]);
		assertEquals(1, new CertsStore("REGOLE").loadCA(Ambiente.PASSWORD));
		assertEquals(parameters.ERR_SIGNATURE, riletto.checkIntegrityCartella());
	}

	@Test
	public void scrittureNonRiuscite() throws Exception {
		Ambiente.prepara();
		// al posto del file del certificato c'e' una cartella
		String id = CertificateUtils.getCertificateId(CertificateUtils.makeX509Cert(P + "ca.cer"), 503);
		// A directory sits at the certificate's file path, so writing the certificate throws, and
		// the message must name that file.
		new File("CertStore/CA/SCRITTURA/" + id + ".cer").mkdirs();
		try {
			AggiornaCertStore.aggiorna("SCRITTURA", P + "ca.cer", Ambiente.PASSWORD);
			fail();
		} catch (Exception e) {
			assertTrue(e.getMessage(), e.getMessage().contains(id + ".cer"));
		}
		// l'indice si scrive, la sua firma no
		new File("CertStore/CA/SENZAFIRMA/index.sig").mkdirs();
		CertsStore cs = new CertsStore("SENZAFIRMA");
		assertEquals(0, cs.addFile(P + "ca.cer", "0"));
		try {
			cs.Save("0", Ambiente.PASSWORD);
			fail();
		} catch (Exception e) {
			assertTrue(e.getMessage(), e.getMessage().contains("index.sig"));
		}
	}

	@Test
	public void caCercataNeiCertstoreDellaPolicy() throws Exception {
		Ambiente.prepara();
		X509Certificate firmatario = CertificateUtils.makeX509Cert(P + "firmatario.cer");
		// Under the prepared policy the first store of VER_FIRMA is CNIPA. getCACertificate writes
		// into cartella[0] the folder where it found the issuer.
		assertEquals("CNIPA", evvalio.Certificato.getCertStores("VER_FIRMA")[0].getCartella());
		String[] cartella = new String[1];
		assertEquals(CertificateUtils.makeX509Cert(P + "ca.cer"), CertificateUtils.getCACertificate(firmatario, "VER_FIRMA", cartella));
		assertEquals("CNIPA", cartella[0]);
		// checkIntegrityOne gives 0 for an identifier in the store and ERR_NOT_EXIST for an
		// unknown one.
		assertEquals(0, CertsStore.getInstance("CNIPA").checkIntegrityOne(CertificateUtils.getCertificateId(firmatario, 502)));
		assertEquals(parameters.ERR_NOT_EXIST, CertsStore.getInstance("CNIPA").checkIntegrityOne("assente"));
	}

	@Test
	public void caInterne() throws Exception {
		Ambiente.prepara();
		X509Certificate firmatario = CertificateUtils.makeX509Cert(P + "firmatario.cer");
		// The internal CA file holds one uppercase authority key identifier per line. The # line
		// is not counted, as the expected count of 1 shows.
		FileWriter w = new FileWriter(parameters.PAR_CAINTERNE);
		w.write("# CA interne\n" + CertificateParse.getAuthorityKeyIdAsString(firmatario).toUpperCase() + "\n");
		w.close();
		CaInterne.getInstance().loadCaInterne();
		String uscita = esegui("", () -> CaInterne.getInstance().list(""));
		assertTrue(uscita, uscita.contains("Presenti 1 CA interne"));
		assertTrue(CaInterne.isCAInterna(firmatario));
		// A certificate issued by another CA has a different authority key id, so it is not
		// internal.
		X509Certificate altra = new AutoritaCertificazione("CN=Altra CA, O=Stand-in, C=IT", Ambiente.URL_CRL)
				.emetti(firmatario.getPublicKey(), "CN=Altro", 0x80, null, false);
		assertFalse(CaInterne.isCAInterna(altra));
	}

	/**
	 * A step that may throw checked exceptions, so lambdas passed to esegui can call main methods
	 * directly.
	 */
	public interface Passo {
		void esegui() throws Exception;
	}

	/**
	 * Esegue il passo con l'input indicato su standard input e ne restituisce lo standard output.
	 */
	public static String esegui(String input, Passo passo) throws Exception {
		// The saved System.in is put back in finally, so a failing step does not leave the
		// scripted stream in place for later tests.
		InputStream in = System.in;
		try {
			System.setIn(new ByteArrayInputStream((input + "7\n").getBytes()));
			return Buste.uscita(() -> passo.esegui());
		} finally {
			System.setIn(in);
		}
	}
}
