/*
 * Tests adding and removing countersignatures with countersigner on an envelope signed by
 * firmatario. Each test signs a fresh file through firmato, which also sets the static firmatario
 * certificate used to locate the target signer. Countersignatures come from Vaults opened by
 * SignerTest.apri, and EvvaLioFirmaTest.verifica checks each one.
 */
package evvalio;

import static evvalio.EvvaLioFirmaTest.primo;
import static evvalio.Ambiente.scrivi;
import static evvalio.EvvaLioFirmaTest.verifica;
import static evvalio.SignerTest.apri;
import static evvalio.SignerTest.cert;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.security.cert.X509Certificate;

import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.junit.Test;

public class CountersignerTest {

	/**
	 * Set by firmato before each use. The add and remove calls take it, together with a signature
	 * value, to select the target signer.
	 */
	private static X509Certificate firmatario;

	/** Il file nome.txt firmato da firmatario. */
	private static CMSSignedData firmato(String nome, String testo) throws Exception {
		Ambiente.prepara();
		scrivi(nome + ".txt", testo);
		// Loads the default signing Vault, which the two-argument sign below uses.
		initEnv.loadSignEnv(Ambiente.PROVE + "/firmatario.p12", Ambiente.PASSWORD, 1);
		firmatario = CertificateUtils.makeX509Cert(Ambiente.PROVE + "/firmatario.cer");
		return signer.sign(nome + ".txt", nome + ".p7m");
	}

	/** La controfirma e' del Vault passato, non di quello predefinito, e si puo' togliere. */
	@Test
	public void controfirmaDelVaultPassatoERimozione() throws Exception {
		CMSSignedData sd = firmato("cs", "controfirma");
		// The countersigner is check.p12, not the default Vault loaded in firmato.
		sd = countersigner.addCounterSignature(sd, firmatario, primo(sd).getSignature(), new Vault[] { apri("check.p12") });
		SignerInformation cf = primo(primo(sd).getCounterSignatures());
		assertTrue(cf.getSID().match(cert("check")));
		assertTrue(verifica(sd, cf));

		// The countersignature is chosen by its signature value, and after removal the main
		// signature must still verify.
		sd = countersigner.RimuoviControfirma(sd, firmatario, cf.getSignature());
		assertEquals(0, primo(sd).getCounterSignatures().size());
		assertTrue(verifica(sd, primo(sd)));
	}

	/** Con due Vault la firma riceve due controfirme, una per Vault. */
	@Test
	public void controfirmaConDueVault() throws Exception {
		CMSSignedData sd = firmato("cs2v", "due controfirme");
		// Each Vault in the array adds one countersignature.
		sd = countersigner.addCounterSignature(sd, firmatario, primo(sd).getSignature(), new Vault[] { apri("check.p12"), apri("revocato.p12") });
		assertEquals(2, primo(sd).getCounterSignatures().size());
		for (Object cf : primo(sd).getCounterSignatures().getSigners())
			assertTrue(verifica(sd, (SignerInformation) cf));
	}

	/** L'unica controfirma di si. */
	private static SignerInformation unica(SignerInformation si) {
		// Fails the test unless there is exactly one, which keeps the chain linear at each level.
		assertEquals(1, si.getCounterSignatures().size());
		return primo(si.getCounterSignatures());
	}

	/** Controfirme a catena fino al terzo livello, poi via quella del secondo: nessuna copia resta accanto alla vecchia. */
	@Test
	public void controfirmaERimozioneSottoUnaControfirma() throws Exception {
		CMSSignedData sd = firmato("catena", "controfirme a catena");
		Vault[] check = { apri("check.p12") };
		sd = countersigner.addCounterSignature(sd, firmatario, primo(sd).getSignature(), check);
		// Each step countersigns the previous countersignature, found by its signature value:
		// level 2 here, then level 3.
		sd = countersigner.addCounterSignature(sd, firmatario, unica(primo(sd)).getSignature(), check);
		sd = countersigner.addCounterSignature(sd, firmatario, unica(unica(primo(sd))).getSignature(), check);
		assertTrue(verifica(sd, unica(unica(unica(primo(sd))))));

		// Removes the second-level node, which carries the third. The first level is then left
		// with none, so no copy stays beside the removed one.
		sd = countersigner.RimuoviControfirma(sd, firmatario, unica(unica(primo(sd))).getSignature());
		assertEquals(0, unica(primo(sd)).getCounterSignatures().size());
	}
}
