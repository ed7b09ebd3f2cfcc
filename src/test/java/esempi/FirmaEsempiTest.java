package esempi;

import static evvalio.Ambiente.scrivi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.junit.Test;

import evvalio.Ambiente;
import evvalio.Vault;
import evvalio.parameters;
import evvalio.signer;
import evvalio.util;
import stubs.AutoritaCertificazione;

/**
 * Gli esempi di firma lanciati dal main, con il file di configurazione per la firma
 * (SIGNKEY, SIGNATURE_PWD, TIPOVAULT) letto da initEnv.loadSignEnv(String).
 */
public class FirmaEsempiTest {

	static boolean verifica(CMSSignedData sd) throws Exception {
		SignerInformation si = (SignerInformation) sd.getSignerInfos().getSigners().iterator().next();
		X509CertificateHolder c = (X509CertificateHolder) sd.getCertificates().getMatches(si.getSID()).iterator().next();
		return si.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider("BC").build(c));
	}

	/** Firma con un keystore JKS (TIPOVAULT=2) nominato dal file di configurazione per la firma. */
	@Test
	public void firmaConIlFileDiConfigurazionePerLaFirma() throws Exception {
		Ambiente.prepara();
		String chiave = parameters.PAR_SIGNKEY, pwd = parameters.PAR_SIGNATURE_PWD;
		try {
			new File("firma.jks").delete();
			Vault v = new Vault(Ambiente.PROVE + "/firmatario.p12", "PKCS12");
			v.Open(Ambiente.PASSWORD);
			v.copiaKs("5678", "firma.jks", "JKS");
			scrivi("firma-jks.properties", "SIGNKEY=firma.jks\nSIGNATURE_PWD=5678\nTIPOVAULT=2\n");
			byte[] dati = scrivi("esempio.txt", "esempio di firma");
			Firma.main(new String[] { "conf/Evvalio.properties", "esempio.txt", "firma-jks.properties" });
			CMSSignedData sd = new CMSSignedData(util.getBytesFromFile("esempio.txt.p7m"));
			assertArrayEquals(dati, (byte[]) sd.getSignedContent().getContent());
			assertTrue(verifica(sd));
		} finally {
			parameters.PAR_SIGNKEY = chiave;
			parameters.PAR_SIGNATURE_PWD = pwd;
		}
	}

	/** EsFirmaStreaming chiede una firma separata: la busta non ha il contenuto e verifica con il file. */
	@Test
	public void firmaStreamingSeparata() throws Exception {
		Ambiente.prepara();
		String chiave = parameters.PAR_SIGNKEY, pwd = parameters.PAR_SIGNATURE_PWD;
		try {
			scrivi("firma.properties", "SIGNKEY=" + Ambiente.PROVE + "/firmatario.p12\nSIGNATURE_PWD=" + Ambiente.PASSWORD + "\n");
			byte[] dati = scrivi("grande.txt", "un file grande da firmare in streaming");
			EsFirmaStreaming.main(new String[] { "conf/Evvalio.properties", "grande.txt", "firma.properties" });
			byte[] firma = util.getBytesFromFile("grande.txt.p7m");
			assertNull(new CMSSignedData(firma).getSignedContent());
			assertTrue(verifica(new CMSSignedData(new CMSProcessableByteArray(dati), firma)));
		} finally {
			parameters.PAR_SIGNKEY = chiave;
			parameters.PAR_SIGNATURE_PWD = pwd;
		}
	}

	/** Dopo il cambio il keystore si apre e firma con la nuova password; un cambio senza Open non lo tocca. */
	@Test
	public void cambioPasswordDelKeystore() throws Exception {
		Ambiente.prepara();
		Vault v = new Vault(Ambiente.PROVE + "/firmatario.p12", "PKCS12");
		v.Open(Ambiente.PASSWORD);
		AutoritaCertificazione.salvaP12("D:\\Progetti\\workspaceiaik\\UTEF2.P12", "utef", "KEYSTORE_PASSWORD",
				v.getPrivateKey(1), v.getCertificate(1));
		esCambioPwdKs.main(new String[0]);
		new Vault("D:\\Progetti\\workspaceiaik\\UTEF2.P12", "PKCS12").cambioPassword("99999");
		Vault nuovo = new Vault("D:\\Progetti\\workspaceiaik\\UTEF2.P12", "PKCS12");
		nuovo.Open("12345");
		scrivi("pwd.txt", "nuova password");
		assertTrue(verifica(signer.sign("pwd.txt", "pwd.txt.p7m", new Vault[] { nuovo }, null, null)));
	}
}
