/*
 * Runs EvvaLio's signing commands through main and then opens the resulting .p7m envelopes with
 * Bouncy Castle. It checks the embedded content, the signingCertificateV2 attribute, the signature
 * validity, and adding and removing a countersignature. SignerTest also imports the static helpers
 * primo and verifica.
 */
package evvalio;

import static evvalio.Ambiente.scrivi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerId;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.junit.Test;

import exceptions.RepositoryException;

/**
 * I comandi di firma di EvvaLio (FIRMA, FIRMASTREAM, CONTROFIRMA, RIMUOVICONTROFIRMA) lanciati dal main.
 */
public class EvvaLioFirmaTest {

	/**
	 * Configuration and policy paths. Commands that take them expect them as the first two
	 * arguments.
	 */
	static final String ENV = "conf/Evvalio.properties", POLICY = "conf/Policy.properties";

	/**
	 * Returns the first signer of the envelope. iterator().next() throws NoSuchElementException if
	 * the envelope has no signers.
	 */
	static SignerInformation primo(CMSSignedData sd) {
		return primo(sd.getSignerInfos());
	}

	static SignerInformation primo(SignerInformationStore s) {
		return (SignerInformation) s.getSigners().iterator().next();
	}

	/** true se la firma verifica con il certificato della busta. */
	static boolean verifica(CMSSignedData sd, SignerInformation si) throws Exception {
		// Takes the certificate embedded in the envelope whose issuer and serial match the signer
		// id, then verifies the signature with the BC provider.
		X509CertificateHolder c = (X509CertificateHolder) sd.getCertificates().getMatches(si.getSID()).iterator().next();
		return si.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider("BC").build(c));
	}

	@Test
	public void firmaCadesDaRigaDiComando() throws Exception {
		Ambiente.prepara();
		byte[] dati = scrivi("doc.txt", "prova di firma");
		// The arguments are config, policy, command, input file and keystore password. The
		// envelope is written as the input name plus .p7m.
		EvvaLio.main(new String[] { ENV, POLICY, "FIRMA", "doc.txt", Ambiente.PASSWORD });
		PilaRisultatiVerifica pila = new PilaRisultatiVerifica();
		// desecure writes the extracted content to doc.estratto and pushes its results onto the
		// stack. The first result of the top entry must have no errors.
		verifier.desecure("doc.txt.p7m", "doc.estratto", pila);
		assertEquals(0, pila.topRisultati()[0].getVerifyChecks().checksWithErrors());
		assertArrayEquals(dati, Files.readAllBytes(new File("doc.estratto").toPath()));
		CMSSignedData sd = new CMSSignedData(util.getBytesFromFile("doc.txt.p7m"));
		// The signed attributes must contain signingCertificateV2, which shows FIRMA produced a
		// CAdES signature.
		assertNotNull(primo(sd).getSignedAttributes().get(PKCSObjectIdentifiers.id_aa_signingCertificateV2));
	}

	@Test
	public void firmaConPasswordErrata() throws Exception {
		Ambiente.prepara();
		scrivi("errata.txt", "x");
		try {
			// A wrong password must make main throw RepositoryException. If main returns normally,
			// fail() reports the missing exception.
			EvvaLio.main(new String[] { ENV, POLICY, "FIRMA", "errata.txt", "9999" });
			fail();
		} catch (RepositoryException e) {
			assertTrue(e.getMessage().startsWith("Password errata"));
		}
		// A failed signing must not leave an envelope behind.
		assertTrue(!new File("errata.txt.p7m").exists());
	}

	@Test
	public void firmaStreamDaRigaDiComando() throws Exception {
		Ambiente.prepara();
		byte[] dati = scrivi("stream.txt", "prova di firma in streaming");
		EvvaLio.main(new String[] { ENV, POLICY, "FIRMASTREAM", "stream.txt", Ambiente.PASSWORD });
		CMSSignedData sd = new CMSSignedData(util.getBytesFromFile("stream.txt.p7m"));
		// The streaming signature still embeds the content, so getSignedContent returns exactly
		// the bytes that were written.
		assertArrayEquals(dati, (byte[]) sd.getSignedContent().getContent());
		assertTrue(verifica(sd, primo(sd)));
	}

	/**
	 * Firmano check e il firmatario dell'ambiente, che controfirma anche la firma di check; la
	 * rimozione toglie la controfirma, non la sua firma.
	 */
	@Test
	public void controfirmaERimozioneDaRigaDiComando() throws Exception {
		Ambiente.prepara();
		scrivi("cf.txt", "da controfirmare");
		// Creates two parallel signatures, from the check and firmatario keystores opened by
		// SignerTest.apri.
		signer.sign("cf.txt", "cf.p7m", new Vault[] { SignerTest.apri("check.p12"), SignerTest.apri("firmatario.p12") }, null, null);
		// CONTROFIRMA is called without config arguments. It takes the envelope, the password, and
		// the certificate of the signature to countersign.
		EvvaLio.main(new String[] { "CONTROFIRMA", "cf.p7m", Ambiente.PASSWORD, Ambiente.PROVE + "/check.cer" });
		CMSSignedData sd = new CMSSignedData(util.getBytesFromFile("cf.p7m"));
		X509CertificateHolder check = SignerTest.cert("check");
		// Finds the check signer by issuer and serial and takes its first countersignature, which
		// must belong to firmatario and verify.
		SignerInformation cf = primo(sd.getSignerInfos().get(new SignerId(check.getIssuer(), check.getSerialNumber())).getCounterSignatures());
		X509CertificateHolder firmatario = new X509CertificateHolder(util.getBytesFromFile(Ambiente.PROVE + "/firmatario.cer"));
		assertTrue(cf.getSID().match(firmatario));
		assertTrue(verifica(sd, cf));

		new File("certificati").mkdirs();
		// The firmatario certificate is placed at certificati/EntrateTF.cer before
		// RIMUOVICONTROFIRMA runs. The checks below show the countersignature is then gone.
		Files.copy(new File(Ambiente.PROVE + "/firmatario.cer").toPath(), new File("certificati/EntrateTF.cer").toPath(),
				StandardCopyOption.REPLACE_EXISTING);
		EvvaLio.main(new String[] { "RIMUOVICONTROFIRMA", "cf.p7m", "-" });
		sd = new CMSSignedData(util.getBytesFromFile("cf.p7m"));
		// Both parallel signatures remain. Each one has no countersignatures and still verifies.
		assertEquals(2, sd.getSignerInfos().size());
		for (Object si : sd.getSignerInfos().getSigners()) {
			assertEquals(0, ((SignerInformation) si).getCounterSignatures().size());
			assertTrue(verifica(sd, (SignerInformation) si));
		}
	}
}
