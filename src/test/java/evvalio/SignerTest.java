/*
 * Exercises signer directly with Vault keystores. It covers the default vault versus vaults passed
 * in, choosing the nonRepudiation key when a keystore holds two keys, and adding and removing
 * parallel signatures. It also covers counting nested envelopes and stripping the outermost one.
 * EvvaLioFirmaTest also uses apri and cert.
 */
package evvalio;

import static evvalio.EvvaLioFirmaTest.primo;
import static evvalio.Ambiente.scrivi;
import static evvalio.EvvaLioFirmaTest.verifica;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.security.cert.X509Certificate;
import java.util.Iterator;

import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.junit.Test;

public class SignerTest {

	/**
	 * Opens a PKCS12 keystore from Ambiente.PROVE with the shared test password.
	 */
	static Vault apri(String nome) throws Exception {
		Vault v = new Vault(Ambiente.PROVE + "/" + nome, "PKCS12");
		v.Open(Ambiente.PASSWORD);
		return v;
	}

	static X509CertificateHolder cert(String nome) throws Exception {
		return new X509CertificateHolder(util.getBytesFromFile(Ambiente.PROVE + "/" + nome + ".cer"));
	}

	@Test
	public void senzaVaultFirmaQuelloPredefinitoAltrimentiQuelliPassati() throws Exception {
		Ambiente.prepara();
		scrivi("v.txt", "vault");
		// loadSignEnv sets the default signing environment. sign with null vaults then signs as
		// firmatario, and sc[0] receives that certificate.
		initEnv.loadSignEnv(Ambiente.PROVE + "/firmatario.p12", Ambiente.PASSWORD, 1);
		X509Certificate[] sc = new X509Certificate[1];
		CMSSignedData sd = signer.sign("v.txt", "v1.p7m", null, sc, null);
		assertTrue(primo(sd).getSID().match(cert("firmatario")));
		assertArrayEquals(util.getBytesFromFile(Ambiente.PROVE + "/firmatario.cer"), sc[0].getEncoded());
		// PAR_SIGNASCADES is static and is set to "0" only around this call. The resulting
		// signature has no signingCertificateV2 attribute but still verifies.
		String cades = parameters.PAR_SIGNASCADES;
		parameters.PAR_SIGNASCADES = "0";
		try {
			sd = signer.sign("v.txt", "v2.p7m", new Vault[] { apri("check.p12") }, null, null);
		} finally {
			parameters.PAR_SIGNASCADES = cades;
		}
		assertEquals(1, sd.getSignerInfos().size());
		assertTrue(primo(sd).getSID().match(cert("check")));
		assertNull(primo(sd).getSignedAttributes().get(PKCSObjectIdentifiers.id_aa_signingCertificateV2));
		assertTrue(verifica(sd, primo(sd)));
	}

	/** In un keystore con una chiave di cifratura e una di firma si usa quella di non ripudio. */
	@Test
	public void laChiaveEQuellaDelKeyUsageDiFirma() throws Exception {
		Ambiente.prepara();
		// Deletes any due.p12 left from a previous run, then copiaKs writes the cifratura and
		// firmatario keystores into it.
		new java.io.File("due.p12").delete();
		apri("cifratura.p12").copiaKs(Ambiente.PASSWORD, "due.p12", "PKCS12");
		apri("firmatario.p12").copiaKs(Ambiente.PASSWORD, "due.p12", "PKCS12");
		Vault due = new Vault("due.p12", "PKCS12");
		due.Open(Ambiente.PASSWORD);
		scrivi("ku.txt", "key usage");
		// Signing with the combined keystore uses firmatario's key. The cifratura keystore alone
		// makes sign throw RepositoryException with "keyusage" in the message.
		CMSSignedData sd = signer.sign("ku.txt", "ku.p7m", new Vault[] { due }, null, null);
		assertTrue(primo(sd).getSID().match(cert("firmatario")));
		try {
			signer.sign("ku.txt", "ku2.p7m", new Vault[] { apri("cifratura.p12") }, null, null);
			org.junit.Assert.fail();
		} catch (exceptions.RepositoryException e) {
			assertTrue(e.getMessage().contains("keyusage"));
		}
	}

	@Test
	public void firmeParalleleRimozioneEFirmeACatena() throws Exception {
		Ambiente.prepara();
		byte[] dati = scrivi("par.txt", "firme parallele");
		signer.sign("par.txt", "par.p7m", new Vault[] { apri("firmatario.p12") }, null, null);
		// addSignature adds a parallel signer to the existing file. getSignersNum counts signers
		// from either a file path or a CMSSignedData.
		signer.addSignature("par.p7m", new Vault[] { apri("check.p12") });
		CMSSignedData sd = new CMSSignedData(util.getBytesFromFile("par.p7m"));
		assertEquals(2, signer.getSignersNum(null, "par.p7m"));
		assertArrayEquals(dati, (byte[]) sd.getSignedContent().getContent());
		for (Iterator it = sd.getSignerInfos().getSigners().iterator(); it.hasNext();)
			assertTrue(verifica(sd, (SignerInformation) it.next()));

		// Removes the signer that matches check.cer and leaves the firmatario signature still
		// verifying.
		signer.rimuoviFirma("par.p7m", CertificateUtils.makeX509Cert(Ambiente.PROVE + "/check.cer"), null);
		sd = new CMSSignedData(util.getBytesFromFile("par.p7m"));
		assertEquals(1, signer.getSignersNum(sd, null));
		assertTrue(primo(sd).getSID().match(cert("firmatario")));
		assertTrue(verifica(sd, primo(sd)));

		// getp7mNum counts nesting levels: 1 for par.p7m, and 2 once it is signed again as
		// par.p7m.p7m.
		assertEquals(1, signer.getp7mNum("par.p7m"));
		signer.sign("par.p7m", "par.p7m.p7m", new Vault[] { apri("check.p12") }, null, null);
		assertEquals(2, signer.getp7mNum("par.p7m.p7m"));
		// rimuoviUltimaFirmaCatena strips the outer envelope. What remains encodes byte for byte
		// like the one-signer par.p7m.
		CMSSignedData interna = signer.rimuoviUltimaFirmaCatena(new CMSSignedData(util.getBytesFromFile("par.p7m.p7m")));
		assertArrayEquals(sd.getEncoded(), interna.getEncoded());
	}
}
