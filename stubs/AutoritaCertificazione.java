package stubs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERGeneralizedTime;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.IssuingDistributionPoint;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.qualified.ETSIQCObjectIdentifiers;
import org.bouncycastle.asn1.x509.qualified.Iso4217CurrencyCode;
import org.bouncycastle.asn1.x509.qualified.MonetaryValue;
import org.bouncycastle.asn1.x509.qualified.QCStatement;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509CRLConverter;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequest;

/**
 * STAND-IN di una autorita' di certificazione (non e' una CA reale): crea a run time una CA
 * radice e con essa chiavi, certificati e CRL per le prove. I certificati emessi portano il CRL
 * Distribution Point indicato alla costruzione; la CRL porta lo stesso indirizzo come Issuing
 * Distribution Point.
 *
 * Uso: java stubs.AutoritaCertificazione cartella urlCrl [password]
 * scrive in cartella: ca.cer, ca.p12, ca.crl e, per firmatario (nonRepudiation, qualificato),
 * cifratura (keyEncipherment), tsa (timeStamping critico), check (nonRepudiation: la chiave che
 * firma l'indice del certstore, PAR_CERTSTOREKEY) e revocato (nonRepudiation, revocato nella CRL),
 * il certificato nome.cer e la chiave nome.p12 protetta dalla password (default 1234);
 * infine LISTACER.zip.p7m, l'archivio delle CA accreditate (PAR_LISTACER) descritto in creaArchivio.
 * Con richiesta.p10 e certificato.cer dopo la password emette anche, per la richiesta PKCS#10,
 * il certificato certificato.cer.
 */
public class AutoritaCertificazione {

	public static final long GIORNO = 24L * 3600 * 1000;

	private final KeyPair chiavi;
	private final X509Certificate certificato;
	private final String urlCrl;
	private final List<X509Certificate> revocati = new ArrayList<X509Certificate>();
	private long seriale = System.currentTimeMillis();

	public AutoritaCertificazione(String dn, String urlCrl) throws Exception {
		this.urlCrl = urlCrl;
		chiavi = nuovaChiave();
		X500Name nome = new X500Name(dn);
		Date ora = new Date();
		X509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(nome, BigInteger.valueOf(seriale++),
				new Date(ora.getTime() - GIORNO), new Date(ora.getTime() + 3650 * GIORNO), nome, chiavi.getPublic());
		JcaX509ExtensionUtils eu = new JcaX509ExtensionUtils();
		b.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
		b.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign));
		b.addExtension(Extension.subjectKeyIdentifier, false, eu.createSubjectKeyIdentifier(chiavi.getPublic()));
		certificato = new JcaX509CertificateConverter().getCertificate(b.build(firmatario()));
	}

	public X509Certificate getCertificato() {
		return certificato;
	}

	public PrivateKey getChiavePrivata() {
		return chiavi.getPrivate();
	}

	public static KeyPair nuovaChiave() throws Exception {
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
		g.initialize(2048);
		return g.generateKeyPair();
	}

	private ContentSigner firmatario() throws Exception {
		return new JcaContentSignerBuilder("SHA256withRSA").build(chiavi.getPrivate());
	}

	private GeneralNames nomeCrl() {
		return new GeneralNames(new GeneralName(GeneralName.uniformResourceIdentifier, urlCrl));
	}

	/**
	 * Emette un certificato di entita' finale.
	 * @param keyUsage i bit di org.bouncycastle.asn1.x509.KeyUsage, 0 per un certificato senza l'estensione
	 * @param eku extended key usage critico, oppure null
	 * @param qualificato se true aggiunge i QcStatement (QcCompliance, limite 10000 EUR,
	 *        conservazione 20 anni, QcSSCD)
	 */
	public X509Certificate emetti(PublicKey chiave, String dn, int keyUsage, KeyPurposeId eku,
			boolean qualificato, Date inizio, Date fine) throws Exception {
		X509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(certificato, BigInteger.valueOf(seriale++),
				inizio, fine, new X500Name(dn), chiave);
		JcaX509ExtensionUtils eu = new JcaX509ExtensionUtils();
		if (keyUsage != 0) b.addExtension(Extension.keyUsage, true, new KeyUsage(keyUsage));
		b.addExtension(Extension.authorityKeyIdentifier, false, eu.createAuthorityKeyIdentifier(certificato));
		b.addExtension(Extension.subjectKeyIdentifier, false, eu.createSubjectKeyIdentifier(chiave));
		b.addExtension(Extension.cRLDistributionPoints, false, new CRLDistPoint(new DistributionPoint[] {
				new DistributionPoint(new DistributionPointName(nomeCrl()), null, null) }));
		if (eku != null) b.addExtension(Extension.extendedKeyUsage, true, new ExtendedKeyUsage(eku));
		if (qualificato) {
			ASN1EncodableVector qc = new ASN1EncodableVector();
			qc.add(new QCStatement(ETSIQCObjectIdentifiers.id_etsi_qcs_QcCompliance));
			qc.add(new QCStatement(ETSIQCObjectIdentifiers.id_etsi_qcs_LimiteValue,
					new MonetaryValue(new Iso4217CurrencyCode("EUR"), 1, 4)));
			qc.add(new QCStatement(ETSIQCObjectIdentifiers.id_etsi_qcs_RetentionPeriod, new ASN1Integer(20)));
			qc.add(new QCStatement(ETSIQCObjectIdentifiers.id_etsi_qcs_QcSSCD));
			b.addExtension(Extension.qCStatements, false, new DERSequence(qc));
		}
		return new JcaX509CertificateConverter().getCertificate(b.build(firmatario()));
	}

	/**
	 * Emette un certificato valido da ieri per due anni.
	 */
	public X509Certificate emetti(PublicKey chiave, String dn, int keyUsage, KeyPurposeId eku, boolean qualificato)
			throws Exception {
		long ora = System.currentTimeMillis();
		return emetti(chiave, dn, keyUsage, eku, qualificato, new Date(ora - GIORNO), new Date(ora + 730 * GIORNO));
	}

	/**
	 * Emette un certificato (nonRepudiation) per la chiave e il soggetto di una richiesta PKCS#10
	 * in DER, dopo averne verificato la firma.
	 */
	public X509Certificate emettiDaRichiesta(byte[] richiesta) throws Exception {
		JcaPKCS10CertificationRequest r = new JcaPKCS10CertificationRequest(richiesta);
		if (!r.isSignatureValid(new JcaContentVerifierProviderBuilder().build(r.getPublicKey())))
			throw new Exception("Firma della richiesta PKCS#10 non valida");
		return emetti(r.getPublicKey(), r.getSubject().toString(), KeyUsage.nonRepudiation, null, false);
	}

	public void revoca(X509Certificate cert) {
		revocati.add(cert);
	}

	/**
	 * CRL corrente (valida da un'ora fa per sette giorni) con i certificati revocati.
	 */
	public X509CRL crl() throws Exception {
		long ora = System.currentTimeMillis();
		X509v2CRLBuilder b = new X509v2CRLBuilder(X500Name.getInstance(certificato.getSubjectX500Principal().getEncoded()),
				new Date(ora - 3600 * 1000));
		b.setNextUpdate(new Date(ora + 7 * GIORNO));
		for (X509Certificate c : revocati) {
			b.addCRLEntry(c.getSerialNumber(), new Date(ora - 3600 * 1000), CRLReason.keyCompromise);
		}
		b.addExtension(Extension.authorityKeyIdentifier, false,
				new JcaX509ExtensionUtils().createAuthorityKeyIdentifier(certificato));
		b.addExtension(Extension.issuingDistributionPoint, true,
				new IssuingDistributionPoint(new DistributionPointName(nomeCrl()), false, false));
		b.addExtension(new ASN1ObjectIdentifier("2.5.29.60"), false, new DERGeneralizedTime(certificato.getNotBefore()));
		return new JcaX509CRLConverter().getCRL(b.build(firmatario()));
	}

	/**
	 * Salva chiave e catena in un PKCS#12 nel formato letto sia dal provider SUN sia da BouncyCastle.
	 */
	public static void salvaP12(String file, String alias, String password, PrivateKey chiave,
			X509Certificate... catena) throws Exception {
		KeyStore ks = KeyStore.getInstance("PKCS12", new BouncyCastleProvider());
		ks.load(null, null);
		ks.setKeyEntry(alias, chiave, password.toCharArray(), catena);
		FileOutputStream out = new FileOutputStream(file);
		ks.store(out, password.toCharArray());
		out.close();
	}

	public static void salva(String file, byte[] dati) throws Exception {
		FileOutputStream out = new FileOutputStream(file);
		out.write(dati);
		out.close();
	}

	/**
	 * Emette un certificato per una nuova chiave e salva nome.cer e nome.p12 nella cartella.
	 */
	public X509Certificate emettiESalva(String cartella, String nome, String password, String dn, int keyUsage,
			KeyPurposeId eku, boolean qualificato) throws Exception {
		KeyPair kp = nuovaChiave();
		X509Certificate c = emetti(kp.getPublic(), dn, keyUsage, eku, qualificato);
		salva(cartella + "/" + nome + ".cer", c.getEncoded());
		salvaP12(cartella + "/" + nome + ".p12", nome, password, kp.getPrivate(), c, certificato);
		return c;
	}

	/**
	 * Crea nella cartella la CA e le chiavi di prova descritte in testa alla classe.
	 */
	public static AutoritaCertificazione creaProve(String cartella, String urlCrl, String password) throws Exception {
		new File(cartella).mkdirs();
		AutoritaCertificazione ca = new AutoritaCertificazione("CN=CA Stand-in, O=Stand-in, C=IT", urlCrl);
		salva(cartella + "/ca.cer", ca.getCertificato().getEncoded());
		salvaP12(cartella + "/ca.p12", "ca", password, ca.getChiavePrivata(), ca.getCertificato());
		ca.emettiESalva(cartella, "firmatario", password,
				"CN=ROSSI MARIO, SURNAME=ROSSI, GIVENNAME=MARIO, SERIALNUMBER=TINIT-RSSMRA70A01H501U, O=Stand-in, C=IT",
				KeyUsage.nonRepudiation, null, true);
		ca.emettiESalva(cartella, "cifratura", password, "CN=BIANCHI ANNA, O=Stand-in, C=IT",
				KeyUsage.keyEncipherment | KeyUsage.dataEncipherment, null, false);
		ca.emettiESalva(cartella, "tsa", password, "CN=TSA Stand-in, O=Stand-in, C=IT",
				KeyUsage.digitalSignature | KeyUsage.nonRepudiation, KeyPurposeId.id_kp_timeStamping, false);
		ca.emettiESalva(cartella, "check", password, "CN=Indice CertStore, O=Stand-in, C=IT",
				KeyUsage.nonRepudiation, null, false);
		ca.revoca(ca.emettiESalva(cartella, "revocato", password,
				"CN=VERDI LUCA, SURNAME=VERDI, GIVENNAME=LUCA, SERIALNUMBER=TINIT-VRDLCU70A01H501X, O=Stand-in, C=IT",
				KeyUsage.nonRepudiation, null, true));
		salva(cartella + "/ca.crl", ca.crl().getEncoded());
		ca.creaArchivio(cartella);
		return ca;
	}

	/**
	 * Scrive nella cartella LISTACER.zip.p7m: uno zip con questa CA, una seconda CA radice
	 * (CN=CA Stand-in 2) e il certificato tsa.cer della cartella, in una busta PKCS#7 con il
	 * contenuto incluso, firmata da un certificato emesso da questa CA (CN=Archivio CA Stand-in),
	 * che non e' nessuno dei firmatari attesi dalla policy DIGITPA.
	 */
	public void creaArchivio(String cartella) throws Exception {
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		ZipOutputStream z = new ZipOutputStream(zip);
		byte[][] voci = {certificato.getEncoded(),
				new AutoritaCertificazione("CN=CA Stand-in 2, O=Stand-in, C=IT", urlCrl).getCertificato().getEncoded(),
				Files.readAllBytes(new File(cartella, "tsa.cer").toPath())};
		String[] nomi = {"CA_Stand-in.cer", "CA_Stand-in_2.cer", "TSA_Stand-in.cer"};
		for (int i = 0; i < voci.length; i++) {
			z.putNextEntry(new ZipEntry(nomi[i]));
			z.write(voci[i]);
		}
		z.close();
		KeyPair kp = nuovaChiave();
		X509Certificate firmatario = emetti(kp.getPublic(), "CN=Archivio CA Stand-in, O=Stand-in, C=IT",
				KeyUsage.nonRepudiation, null, false);
		CMSSignedDataGenerator g = new CMSSignedDataGenerator();
		g.addSignerInfoGenerator(new JcaSimpleSignerInfoGeneratorBuilder().build("SHA256withRSA", kp.getPrivate(), firmatario));
		g.addCertificates(new JcaCertStore(Arrays.asList(firmatario, certificato)));
		salva(cartella + "/LISTACER.zip.p7m", g.generate(new CMSProcessableByteArray(zip.toByteArray()), true).getEncoded());
	}

	public static void main(String[] args) throws Exception {
		if (args.length < 2) {
			System.out.println("Uso: AutoritaCertificazione cartella urlCrl [password [richiesta.p10 certificato.cer]]");
			return;
		}
		AutoritaCertificazione ca = creaProve(args[0], args[1], args.length > 2 ? args[2] : "1234");
		if (args.length > 4)
			salva(args[4], ca.emettiDaRichiesta(java.nio.file.Files.readAllBytes(new File(args[3]).toPath())).getEncoded());
		System.out.println("CA stand-in creata in " + args[0]);
	}
}
