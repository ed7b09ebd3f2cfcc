package evvalio;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.CMSSignedDataStreamGenerator;
import org.bouncycastle.cms.CMSSignedGenerator;
import org.bouncycastle.cms.DefaultSignedAttributeTableGenerator;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

/**
 * Firma CMS (PKCS#7 o CAdES) con le chiavi dei Vault: una firma per ogni Vault passato, oppure
 * con il Vault predefinito (setVault, impostato da initEnv.loadSignEnv) quando non se ne passano.
 * Chiave e certificato sono quelli del key usage PAR_KEYUSAGEALLOWED, l'impronta e' SHA-1 se
 * PAR_SHAALGORITHM vale "1", altrimenti SHA-256; con PAR_SIGNASCADES "1" la firma porta
 * l'attributo signingCertificateV2.
 */
public class signerutil {

	private static Vault _vault = null;
	private static String providerName = "";

	public static void setVault(Vault vault) {
		_vault = vault;
	}

	public static void setProviderName(String provider) {
		providerName = provider;
	}

	/**
	 * Generatore con un firmatario per Vault e i certificati dei firmatari e di cert_path.
	 * @param signer_cert se non null riceve in [0] il certificato di firma
	 */
	public static CMSSignedDataGenerator prepareCMSSignedDataGenerator(Vault[] vaults, X509Certificate[] signer_cert,
			X509Certificate[] cert_path) throws Exception {
		CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
		preparaFirmatari(gen, vaults, signer_cert, cert_path);
		return gen;
	}

	private static void preparaFirmatari(CMSSignedGenerator gen, Vault[] vaults, X509Certificate[] signer_cert,
			X509Certificate[] cert_path) throws Exception {
		if (vaults == null) vaults = new Vault[] { _vault };
		int ku = Integer.parseInt(parameters.PAR_KEYUSAGEALLOWED);
		String algoritmo = parameters.PAR_SHAALGORITHM.equals("1") ? "SHA1withRSA" : "SHA256withRSA";
		List certificati = new ArrayList();
		for (int i = 0; i < vaults.length; i++) {
			X509Certificate cert = vaults[i].getCertificate(ku);
			PrivateKey chiave = vaults[i].getPrivateKey(ku);
			JcaContentSignerBuilder csb = new JcaContentSignerBuilder(algoritmo);
			if (!providerName.equals("")) csb.setProvider(providerName);
			ContentSigner cs = csb.build(chiave);
			JcaSignerInfoGeneratorBuilder sib = new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build());
			if (parameters.PAR_SIGNASCADES.equals("1"))
				sib.setSignedAttributeGenerator(new DefaultSignedAttributeTableGenerator(CADESUtils.addSigningCertificatev2(cert, null)));
			gen.addSignerInfoGenerator(sib.build(cs, cert));
			certificati.add(cert);
			if (signer_cert != null) signer_cert[0] = cert;
		}
		if (cert_path != null) certificati.addAll(Arrays.asList(cert_path));
		gen.addCertificates(new JcaCertStore(certificati));
	}

	public static CMSSignedData sign(String cmsfilename, String cmsfilenamesigned) throws Exception {
		return sign(cmsfilename, cmsfilenamesigned, null, null, null);
	}

	/**
	 * Firma il file e scrive la busta con il contenuto (DER) nel file di uscita.
	 */
	public static CMSSignedData sign(String cmsfilename, String cmsfilenamesigned, Vault[] vaults,
			X509Certificate[] signer_cert, X509Certificate[] cert_path) throws Exception {
		InputStream in = new FileInputStream(cmsfilename);
		OutputStream out = new FileOutputStream(cmsfilenamesigned);
		try {
			return sign(in, out, vaults, signer_cert, cert_path);
		} finally {
			in.close();
			out.close();
		}
	}

	public static CMSSignedData sign(InputStream is, OutputStream os) throws Exception {
		return sign(is, os, null, null, null);
	}

	public static CMSSignedData sign(InputStream is, OutputStream os, Vault[] vaults, X509Certificate[] signer_cert,
			X509Certificate[] cert_path) throws Exception {
		CMSSignedDataGenerator gen = prepareCMSSignedDataGenerator(vaults, signer_cert, cert_path);
		CMSSignedData firmato = gen.generate(new CMSProcessableByteArray(util.getBytesFromIs(is, 0)), true);
		os.write(firmato.getEncoded());
		os.flush();
		return firmato;
	}

	public static void streamSign(String cmsfilename, String cmsfilenamesigned, Vault[] vaults,
			X509Certificate[] signer_cert, X509Certificate[] cert_path, boolean encapsulated) throws Exception {
		InputStream in = new FileInputStream(cmsfilename);
		OutputStream out = new FileOutputStream(cmsfilenamesigned);
		try {
			streamSign(in, out, vaults, signer_cert, cert_path, encapsulated);
		} finally {
			in.close();
			out.close();
		}
	}

	/**
	 * Firma in streaming, a blocchi di PAR_STREAMBUFFERSIZE byte.
	 * @param encapsulated true per una busta con il contenuto, false per una firma separata
	 */
	public static void streamSign(InputStream is, OutputStream os, Vault[] vaults, X509Certificate[] signer_cert,
			X509Certificate[] cert_path, boolean encapsulated) throws Exception {
		CMSSignedDataStreamGenerator gen = new CMSSignedDataStreamGenerator();
		preparaFirmatari(gen, vaults, signer_cert, cert_path);
		util.fromInToOut(is, gen.open(os, encapsulated), parameters.PAR_STREAMBUFFERSIZE);
	}

	/**
	 * Aggiunge alla busta le firme parallele dei Vault, sullo stesso contenuto.
	 */
	public static CMSSignedData addSignature(CMSSignedData signedData, Vault[] _vaults) throws Exception {
		CMSSignedData nuove = prepareCMSSignedDataGenerator(_vaults, null, null).generate(signedData.getSignedContent(), true);
		List firmatari = new ArrayList(signedData.getSignerInfos().getSigners());
		firmatari.addAll(nuove.getSignerInfos().getSigners());
		List certificati = new ArrayList(signedData.getCertificates().getMatches(null));
		Iterator it = nuove.getCertificates().getMatches(null).iterator();
		while (it.hasNext()) {
			Object c = it.next();
			if (!certificati.contains(c)) certificati.add(c);
		}
		CMSSignedData risultato = CMSSignedData.replaceSigners(signedData, new SignerInformationStore(firmatari));
		return CMSSignedData.replaceCertificatesAndCRLs(risultato, new JcaCertStore(certificati),
				signedData.getAttributeCertificates(), signedData.getCRLs());
	}

	public static CMSSignedData addSignature(InputStream is, Vault[] _vaults) throws Exception {
		return addSignature(verifier.getCMSSigneDataDERFormat(is, parameters.PAR_BASE64ALLOWED.equals("1")), _vaults);
	}

	/**
	 * Aggiunge le firme parallele e riscrive il file.
	 */
	public static void addSignature(String p7mname, Vault[] _vaults) throws Exception {
		InputStream in = new FileInputStream(p7mname);
		CMSSignedData firmato;
		try {
			firmato = addSignature(in, _vaults);
		} finally {
			in.close();
		}
		saveSignature(firmato, p7mname);
	}

	/**
	 * Come sopra, scrivendo l'esito su out.
	 */
	public static void addSignature(String p7mname, Vault[] _vaults, PrintWriter out) throws Exception {
		addSignature(p7mname, _vaults);
		out.println("Firme presenti in " + p7mname + ": " + getSignersNum(null, p7mname));
		out.flush();
	}

	/**
	 * Numero delle firme parallele della busta; se signedData e' null la busta e' letta dal file.
	 */
	public static int getSignersNum(CMSSignedData signedData, String cmsfilename) throws Exception {
		if (signedData == null) signedData = new CMSSignedData(util.getBytesFromFile(cmsfilename));
		return signedData.getSignerInfos().size();
	}

	/**
	 * Numero delle buste annidate (firme a catena) del file.
	 */
	public static int getp7mNum(String cmsfilename) throws Exception {
		byte[] dati = util.getBytesFromFile(cmsfilename);
		int n = 0;
		try {
			while (dati != null) {
				CMSSignedData busta = new CMSSignedData(dati);
				n++;
				dati = busta.getSignedContent() == null ? null : (byte[]) busta.getSignedContent().getContent();
			}
		} catch (CMSException e) {
			// il contenuto non e' una busta: fine della catena
		}
		return n;
	}

	/**
	 * Toglie dalla busta la firma del certificato (emittente e numero di serie). I Vault non
	 * sono usati.
	 */
	public static CMSSignedData rimuoviFirma(CMSSignedData signedData, X509Certificate certificato, Vault vaults[])
			throws Exception {
		X509CertificateHolder cert = new X509CertificateHolder(certificato.getEncoded());
		List firmatari = new ArrayList();
		Iterator it = signedData.getSignerInfos().getSigners().iterator();
		while (it.hasNext()) {
			SignerInformation si = (SignerInformation) it.next();
			if (!si.getSID().match(cert)) firmatari.add(si);
		}
		return CMSSignedData.replaceSigners(signedData, new SignerInformationStore(firmatari));
	}

	/**
	 * Toglie la firma e riscrive il file.
	 */
	public static CMSSignedData rimuoviFirma(String cmsfilename, X509Certificate certificato, Vault vaults[])
			throws Exception {
		CMSSignedData firmato = rimuoviFirma(new CMSSignedData(util.getBytesFromFile(cmsfilename)), certificato, vaults);
		saveSignature(firmato, cmsfilename);
		return firmato;
	}

	/**
	 * Toglie l'ultima firma di una catena: restituisce la busta contenuta in quella esterna.
	 */
	public static CMSSignedData rimuoviUltimaFirmaCatena(CMSSignedData signedData) throws Exception {
		return new CMSSignedData((byte[]) signedData.getSignedContent().getContent());
	}

	/**
	 * Scrive la busta (DER) nel file; false se la scrittura non riesce.
	 */
	public static boolean saveSignature(CMSSignedData signedData, String cmsfilenamecountersigned) throws Exception {
		byte[] dati = signedData.getEncoded();
		try {
			FileOutputStream fos = new FileOutputStream(cmsfilenamecountersigned);
			fos.write(dati);
			fos.close();
			return true;
		} catch (IOException e) {
			utils.writeLog1("Errore di scrittura di " + cmsfilenamecountersigned + ": " + e.getMessage());
			return false;
		}
	}
}
