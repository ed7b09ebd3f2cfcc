/*
 * Tests the trust-list batch programs and the GestTSL signature checks on lists that OperatoreTSL
 * writes and signs once per class under tsl/. Before each test the allowed-signer fingerprints in
 * Parameters are set to the list signer's fingerprint, and seven static settings are saved and
 * then restored after the test. The batch programs report through an output file whose lines the
 * tests compare, with a two-digit status code first. Several tests build altered copies of
 * tsl/it.xml to reach each error code of the signature check.
 */
package etsi.tsl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import certstore.CertStorePool;
import certstore.CertsStore;
import evvalio.Buste;
import evvalio.Ambiente;
import evvalio.parameters;
import exceptions.SchemaValidationException;
import stubs.OperatoreTSL;
import tsl.batch.AggiornaCNSdaTSL;
import tsl.batch.TSLEU;
import tsl.batch.TSLIT;
import tsl.batch.TSLStatoEU;

/**
 * Le liste sono scritte e firmate dall'operatore TSL stand-in; i test che devono superare il
 * controllo del firmatario mettono la sua impronta nei campi di Parameters.
 */
public class TSLTest {

	/**
	 * Created in liste before any test runs, and shared by all of them.
	 */
	private static OperatoreTSL op;
	private static String impronta;
	private String[] salvati;

	@BeforeClass
	public static void liste() throws Exception {
		op = OperatoreTSL.creaListe(Ambiente.prepara(), "tsl", "http://127.0.0.1:1/tsl");
		// Fingerprint of the list-signing certificate, which salva copies into the three
		// allowed-signer fields.
		impronta = GestTSL.impronta(op.getCertificato());
	}

	@Before
	public void salva() {
		// Order matters: ripristina reads the values back by index, with 0-2 being the Parameters
		// fingerprints and 3-6 the parameters fields.
		salvati = new String[] { Parameters.EUCERT, Parameters.ITCERT, Parameters.ITCERTCNS, parameters.PAR_BASE64ALLOWED,
				parameters.PAR_FORMATCHECK, parameters.PAR_CERTIFICATECHECK, parameters.PAR_LOG_LEVEL };
		// The chained assignment gives all three fields the same fingerprint, so Italian, European
		// and CNS lists signed by op pass the signer check.
		Parameters.EUCERT = Parameters.ITCERT = Parameters.ITCERTCNS = impronta;
	}

	@After
	public void ripristina() {
		Parameters.EUCERT = salvati[0];
		Parameters.ITCERT = salvati[1];
		Parameters.ITCERTCNS = salvati[2];
		parameters.PAR_BASE64ALLOWED = salvati[3];
		parameters.PAR_FORMATCHECK = salvati[4];
		parameters.PAR_CERTIFICATECHECK = salvati[5];
		parameters.PAR_LOG_LEVEL = salvati[6];
	}

	private static List<String> righe(String file) throws Exception {
		return Files.readAllLines(Paths.get(file));
	}

	private static String scrivi(String nome, String testo) throws Exception {
		Ambiente.scrivi(nome, testo);
		return nome;
	}

	private static GestTSL tsl(String file) throws Exception {
		// Loading a list runs schema validation, which listaNonConformeAlloSchema relies on.
		return GestTSL.getInstance(file, null);
	}

	@Test
	public void tslItalianaDaLaUrlDellaListaEuropea() throws Exception {
		TSLIT.main(new String[] { "tsl/it.xml", "tsl/it.out" });
		// The Italian list names the European list's address, and TSLIT writes it after its status
		// line.
		assertEquals(List.of("00 Verifica e lettura url tsl italiana OK", "http://127.0.0.1:1/tsl/eu.xml"), righe("tsl/it.out"));
	}

	@Test
	public void tslEuropeaDaNazioniEFirmatari() throws Exception {
		new File("tsl/firmatari").mkdirs();
		TSLEU.main(new String[] { "tsl/eu.xml", "tsl/firmatari", "tsl/eu.out" });
		assertEquals(List.of("00 Verifica e lettura url tsl europea OK", "XX http://127.0.0.1:1/tsl/xx.xml"), righe("tsl/eu.out"));
		// TSLEU saves each nation's signer certificate into the given folder, named from the
		// nation code and a counter; the only nation here is XX, signed by op.
		assertTrue(java.util.Arrays.equals(op.getCertificato().getEncoded(), Files.readAllBytes(Paths.get("tsl/firmatari/XX_1.cer"))));
	}

	@Test
	public void tslNazioneSalvaICertificatiDelleCA() throws Exception {
		new File("tsl/ca-xx").mkdirs();
		TSLStatoEU.main(new String[] { "tsl/xx.xml", "tsl/firmatario-tsl.cer", "tsl/ca-xx", "tsl/xx.out" });
		assertEquals(List.of("00 scarico dei certificati delle CA della tsl tsl/xx.xml OK"), righe("tsl/xx.out"));
		assertTrue(Files.exists(Paths.get("tsl/ca-xx/CA_1_1.cer")));
	}

	@Test
	public void aggiornaCNSImportaLeCADellaListaItaliana() throws Exception {
		String policy = scrivi("conf/PolicyCNS.properties",
				new String(Files.readAllBytes(Paths.get("conf/Policy.properties"))) + "\nVER_CNS=CERTIFICATOBASE,CNS\n");
		// il pool e' gia' caricato dall'ambiente comune: vi aggiunge la cartella CNS
		CertStorePool.load(Ambiente.PASSWORD, policy, true);
		// la chiave che firma gli indici resta aperta per tutta la JVM: la si fa riaprire al salvataggio
		java.lang.reflect.Field aperta = certstore.IndexTable.class.getDeclaredField("opened");
		aperta.setAccessible(true);
		aperta.set(null, false);
		// Arguments: the Italian list, the store name, a work folder, the environment file, the
		// policy with VER_CNS added, and the store password.
		AggiornaCNSdaTSL.main(new String[] { "tsl/it.xml", "CNS", "tsl/cns", "conf/Evvalio.properties", policy, Ambiente.PASSWORD });
		CertsStore cs = new CertsStore("CNS");
		// loadCA returns 0 here, and the index then holds exactly one entry, the CA imported from
		// the list.
		assertEquals(0, cs.loadCA(Ambiente.PASSWORD));
		assertEquals(1, cs.getIndex().getSize());
	}

	@Test
	public void stampaUnaLista() throws Exception {
		// il percorso scritto nei main, relativo alla cartella di lavoro
		Files.copy(Paths.get("tsl/it.xml"), Paths.get("..\\TSL-102-231-v3.1.2\\DigitPA\\IT_TSL_CNS.xml"),
				java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		// Both programs print into the same capture. Each must report one good certificate, so the
		// phrase appears twice; s serves as the failure message.
		String s = Buste.uscita(() -> {
			TSL.main(new String[0]);
			TSLOLD.main(new String[0]);
		});
		assertEquals(s, 2, s.split("CERTIFICATI BUONI: 1").length - 1);
	}

	@Test
	public void firmatarioAmmessoSoloSeHaLImprontaFissata() throws Exception {
		// Calls ripristina early to put back the configured fingerprints, so op's signer is no
		// longer allowed. @After restores the same values again.
		ripristina();
		assertEquals(Parameters.ERR_SIGNATURE_CERTIFICATE_NOT_ALLOWED, tsl("tsl/it.xml").verifyITSignature());
		assertEquals(Parameters.ERR_SIGNATURE_CERTIFICATE_NOT_ALLOWED, tsl("tsl/eu.xml").verifyEUSignature());
		GestTSL xx = tsl("tsl/xx.xml");
		assertEquals(Parameters.ERR_SIGNATURE_CERTIFICATE_NOT_ALLOWED,
				xx.verifyNationSignature(new FileInputStream("tsl/xx.xml"), "tsl/ca.cer"));
		// For a nation list, the allowed signer comes from the certificate file passed in: the CA
		// certificate is rejected and the list signer's own is accepted.
		assertEquals(0, xx.verifyNationSignature(new FileInputStream("tsl/xx.xml"), "tsl/firmatario-tsl.cer"));
	}

	@Test
	public void codiciDellaVerificaDiFirma() throws Exception {
		String it = new String(Files.readAllBytes(Paths.get("tsl/it.xml")));
		assertEquals(Parameters.ERR_VERIFY_SIGNATURE,
				tsl(scrivi("tsl/cambiata.xml", it.replace("TSP Stand-in", "TSP Stand-im"))).verifyITSignature());
		assertEquals(Parameters.ERR_CERT_NOT_FOUND_IN_SIGNATURE,
				tsl(scrivi("tsl/senzacert.xml", it.replaceAll("(?s)<ds:KeyInfo>.*</ds:KeyInfo>", ""))).verifyITSignature());
		String firma = it.substring(it.indexOf("<ds:Signature "), it.indexOf("</ds:Signature>"));
		// Nests a copy of the signature inside an Object of the original, so the document holds
		// two Signature elements.
		assertEquals(Parameters.ERR_MULTIPLE_SIGNATURES_NOT_ALLOWED, tsl(scrivi("tsl/doppia.xml",
				it.replace("</ds:Signature>", "<ds:Object>" + firma + "</ds:Signature></ds:Object></ds:Signature>"))).verifyITSignature());
		String testo = OperatoreTSL.lista("IT", "http://127.0.0.1:1/tsl/eu.xml", "EU", null, Ambiente.ca.getCertificato());
		assertEquals(Parameters.ERR_NO_SIGNATURE_IN_TSL, tsl(scrivi("tsl/nonfirmata.xml", testo)).verifyITSignature());
		// le liste firmate con SHA-1 restano verificabili
		op.firma(testo, "tsl/sha1.xml", true);
		assertEquals(0, tsl("tsl/sha1.xml").verifyITSignature());
	}

	@Test
	public void listaCheAvvolgeQuellaFirmataRifiutata() throws Exception {
		// copia cambiata con la lista firmata in un OtherInformation, poi con la firma spostata sotto la radice
		String it = new String(Files.readAllBytes(Paths.get("tsl/it.xml"))).replaceFirst("<\\?xml[^>]*>", "");
		String copia = OperatoreTSL.lista("IT", "http://127.0.0.1:1/altra.xml", "EU", null, Ambiente.ca.getCertificato()).replace("\"TSL-IT\"",
				"\"copia\"").replace("</tsl:AdditionalInformation>", "<tsl:OtherInformation>" + it + "</tsl:OtherInformation></tsl:AdditionalInformation>");
		// 15 is the length of "</ds:Signature>", so firma includes the closing tag.
		String firma = it.substring(it.indexOf("<ds:Signature "), it.indexOf("</ds:Signature>") + 15);
		// There are two wrapped forms. The first is the copy holding the signed list in
		// OtherInformation. The second is the same copy with the signature moved just before the
		// closing root tag, where $0 puts the matched tag back after it. Both must fail with code
		// 03.
		for (String avvolta : new String[] { copia, copia.replace(firma, "").replaceFirst("</tsl:TrustServiceStatusList>$", firma + "$0") }) {
			TSLIT.main(new String[] { scrivi("tsl/avvolta.xml", avvolta), "tsl/avvolta.out" });
			assertEquals(List.of("03 Verifica firma fallita"), righe("tsl/avvolta.out"));
		}
	}

	@Test
	public void listaNonFirmataRifiutata() throws Exception {
		new File("tsl/nessuno").mkdirs();
		String eu = OperatoreTSL.lista("EU", "http://127.0.0.1:1/tsl/xx.xml", "XX", op.getCertificato(), null);
		TSLEU.main(new String[] { scrivi("tsl/nonfirmata-eu.xml", eu), "tsl/nessuno", "tsl/nonfirmata-eu.out" });
		assertEquals(List.of("03 Verifica firma fallita"), righe("tsl/nonfirmata-eu.out"));
		// delete on a directory succeeds only when it is empty, which proves no signer certificate
		// was written.
		assertTrue("nessun certificato salvato", new File("tsl/nessuno").delete());
	}

	@Test
	public void listaNonConformeAlloSchema() throws Exception {
		String it = new String(Files.readAllBytes(Paths.get("tsl/it.xml")));
		try {
			// A sequence number of 0 breaks the schema, so loading must throw
			// SchemaValidationException before fail() is reached.
			tsl(scrivi("tsl/nonvalida.xml", it.replace("<tsl:TSLSequenceNumber>1<", "<tsl:TSLSequenceNumber>0<")));
			fail();
		} catch (SchemaValidationException e) {
		}
	}
}
