/*
 * Test helpers that build CMS envelopes with Bouncy Castle and capture console output. firma makes
 * an attached SHA256withRSA signature with a chosen signingTime. marca timestamps the first
 * signer's signature value, and conMarca puts that token back into the envelope as an unsigned
 * attribute, so the usual order is firma, marca, conMarca. uscita swaps System.out for a buffer
 * while a program runs.
 */
package evvalio;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;
import java.util.Hashtable;

import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.cms.Time;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.DefaultSignedAttributeTableGenerator;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TimeStampRequestGenerator;
import org.bouncycastle.tsp.TimeStampToken;
import org.bouncycastle.tsp.TimeStampTokenGenerator;

/**
 * Buste per le prove di verifica: firme con signingTime scelto, CAdES o PKCS#7, marche temporali
 * nella firma; lettura di quanto un programma scrive su System.out.
 */
public class Buste {

	/**
	 * Lets tests pass code, as a lambda or an anonymous class, that may throw checked exceptions.
	 */
	public interface Programma {
		void esegui() throws Exception;
	}

	/**
	 * Esegue il programma e restituisce quanto ha scritto su System.out (ripetuto sull'uscita).
	 */
	public static String uscita(Programma p) throws Exception {
		PrintStream prima = System.out;
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		System.setOut(new PrintStream(b, true));
		try {
			p.esegui();
		} finally {
			// Restored in finally so that an exception from the program does not leave System.out
			// redirected. The exception still propagates, and the captured text is then not
			// echoed.
			System.setOut(prima);
		}
		// Echoes the captured text to the real console after the run, so test logs still show it.
		prima.print(b);
		return b.toString();
	}

	/**
	 * Busta con il contenuto, firmata alla data quando (signingTime); CAdES con signingCertificateV2
	 * oppure PKCS#7.
	 */
	public static byte[] firma(byte[] dati, KeyPair chiavi, X509Certificate cert, Date quando, boolean cades) throws Exception {
		// A raw Hashtable is used because the AttributeTable constructor takes one.
		Hashtable t = new Hashtable();
		t.put(CMSAttributes.signingTime, new Attribute(CMSAttributes.signingTime, new DERSet(new Time(quando))));
		AttributeTable attributi = new AttributeTable(t);
		// Without cades, signingTime is the only attribute supplied here; with it, the
		// signingCertificateV2 attribute for cert is added to the table.
		if (cades) attributi = CADESUtils.addSigningCertificatev2(cert, attributi);
		CMSSignedDataGenerator g = new CMSSignedDataGenerator();
		g.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build())
				.setSignedAttributeGenerator(new DefaultSignedAttributeTableGenerator(attributi))
				.build(new JcaContentSignerBuilder("SHA256withRSA").build(chiavi.getPrivate()), cert));
		g.addCertificates(new JcaCertStore(Arrays.asList(cert)));
		// true encapsulates the content inside the envelope.
		return g.generate(new CMSProcessableByteArray(dati), true).getEncoded();
	}

	/**
	 * Marca temporale della TSA sulla firma del primo firmatario.
	 */
	public static TimeStampToken marca(byte[] busta, KeyPair tsa, X509Certificate certTsa) throws Exception {
		SignerInformation si = primo(busta);
		TimeStampTokenGenerator g = new TimeStampTokenGenerator(tsa.getPrivate(), certTsa, CMSSignedDataGenerator.DIGEST_SHA256, "1.2.3");
		g.addCertificates(new JcaCertStore(Arrays.asList(certTsa)));
		// The imprint is the SHA-256 of the signature value, so the token covers the signature
		// rather than the content.
		byte[] impronta = MessageDigest.getInstance("SHA-256").digest(si.getSignature());
		TimeStampRequestGenerator richiesta = new TimeStampRequestGenerator();
		// Asks for the TSA certificate to be included in the token.
		richiesta.setCertReq(true);
		// Every token gets serial number 1 and the current time.
		return g.generate(richiesta.generate(TSPAlgorithms.SHA256, impronta), BigInteger.ONE, new Date(), "BC");
	}

	/**
	 * La busta con la marca fra gli attributi non firmati del primo firmatario (CAdES-T).
	 */
	public static byte[] conMarca(byte[] busta, TimeStampToken marca) throws Exception {
		Hashtable t = new Hashtable();
		t.put(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken, new Attribute(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken,
				new DERSet(marca.toCMSSignedData().toASN1Structure())));
		// replaceUnsignedAttributes swaps the whole table, so any earlier unsigned attributes of
		// that signer are dropped.
		SignerInformation si = SignerInformation.replaceUnsignedAttributes(primo(busta), new AttributeTable(t));
		// The new store holds only the first signer; any other signers of the envelope are left
		// out.
		return CMSSignedData.replaceSigners(new CMSSignedData(busta), new SignerInformationStore(Arrays.asList(si))).getEncoded();
	}

	private static SignerInformation primo(byte[] busta) throws Exception {
		return (SignerInformation) new CMSSignedData(busta).getSignerInfos().getSigners().iterator().next();
	}
}
