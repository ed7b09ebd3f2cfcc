/*
 * Provides a command-line front end that picks one operation from a keyword in args[0] or args[2]
 * and runs it through the package's signing, verifying, encrypting and CRL classes. Most modes
 * first load settings with initEnv.loadEnv, then policies with loadVerifyEnv, and then a key vault
 * if one is needed; that order matters because later calls read values such as
 * parameters.PAR_SIGNKEY from the loaded settings. The keyword tests are independent ifs, and only
 * VERSIONE, GETCRL, CIFRA and VERIFICACERTIFICATO return early. The two firmaDi helpers walk a CMS
 * signer tree to find the signature value that belongs to a given certificate.
 */
package evvalio;

import certstore.CertsStore;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.cert.X509Certificate;
import java.util.Calendar;
import java.util.Iterator;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;

import org.bouncycastle.tsp.TimeStampToken;

/**
 * <p>Title: EvvaLio</p>
 * <p>Description: Programma di interfaccia a riga di comando </p>
 * <ul>
 * <li>Scopo: verificare firme e marche temporali; firmare, cifrare, decifrare files </li>
 * </ul>
 *
 */
public class EvvaLio {

    /*
     * Main di EvvaLio
     * @param args String[]
     * @throws Exception
     */
	
    public static void main(String[] args) throws Exception {

		EvvaLio evvaLio1 = new EvvaLio();

		// carico il providere bouncycastle
		CertificateUtils.installBCProvider();

		
		initEnv init=new initEnv();

		// With no arguments, reading args[0] throws ArrayIndexOutOfBoundsException before any mode
		// is chosen.
		if (args[0].toUpperCase().trim().equals("VERSIONE")) {
			System.out.println(EvvaLio.getVersion());
			return;
		}

		if (args[0].toUpperCase().trim().equals("GETCRL")) { // download delle crl
			
			//   evvalio GETCRL CNIPA|INTERNE|ALL
			initEnv.loadEnv("conf/Evvalio.properties");
			// The stored CRLs are loaded before downloading and saved afterwards. An unrecognised
			// second argument downloads nothing but still saves.
			CertsStore.loadCRL();
			if (args.length > 1) {
				if (args[1].trim().toLowerCase().equals("cnipa")) {
					GetCrl.getCRLs(parameters.CRL_CNIPA);
				} else {
					if (args[1].trim().toLowerCase().equals("interne")) {
						GetCrl.getCRLs(parameters.CRL_INTERNE);

					} else {
						if (args[1].trim().toLowerCase().equals("all")) {
							GetCrl.getCRLs(parameters.CRL_CNIPA);
							GetCrl.getCRLs(parameters.CRL_INTERNE);
						}
					}
				}
			} else {
				utils.writeLog2("Specificare correttamente i parametri:");
				utils.writeLog2("GETALLCRL CNIPA|INTERNE|ALL");
			}
			CertsStore.saveCRL();
			return;
		}

		// Expected layout: args[0] settings file, args[1] policy file, args[3] file to sign,
		// args[4] key password. The signed output is args[3] with ".p7m" appended.
		if (args.length > 2 && args[2].toUpperCase().trim().equals("FIRMA")) {
			initEnv.loadEnv(args[0]);
			initEnv.loadVerifyEnv(parameters.PAR_CERTSTOREKEY_PWD, args[1]);
			utils.writeLog2("Sto caricando l'ambiente di firma");
			Vault ks = null;
			if (parameters.PAR_SIGNKEY.equalsIgnoreCase("smartcard")) {
				// For a smartcard the key argument is "0" instead of the PAR_SIGNKEY value used
				// for a PKCS12 file.
				ks = initEnv.loadSignEnv("0", args[4], parameters.TIPOVAULT_SMARTCARD);
			} else {

				utils.writeLog2("Sto usando il p12: " + parameters.PAR_SIGNKEY);
				ks = initEnv.loadSignEnv(parameters.PAR_SIGNKEY, args[4], parameters.TIPOVAULT_PKCS12);
			}

			utils.writeLog2("Sto eseguendo la firma");
			signer ff = new signer();
			X509Certificate signer_cert[] = new X509Certificate[1];
			signer.sign(args[3], args[3] + ".p7m", null, signer_cert, null);
			utils.writeLog2("Firmato il file " + args[3]);
			utils.writeLog2("Firma eseguita");
		}

		if (args.length > 2 && args[2].toUpperCase().trim().equals("FIRMASTREAM")) {
			initEnv.loadEnv(args[0]);
			initEnv.loadVerifyEnv(parameters.PAR_CERTSTOREKEY_PWD, args[1]);
			utils.writeLog2("Sto caricando l'ambiente di firma");
			Vault ks = null;
			if (parameters.PAR_SIGNKEY.equalsIgnoreCase("smartcard")) {
				ks = initEnv.loadSignEnv("0", args[4], parameters.TIPOVAULT_SMARTCARD);
			} else {

				utils.writeLog2("Sto usando il p12: " + parameters.PAR_SIGNKEY);
				ks = initEnv.loadSignEnv(parameters.PAR_SIGNKEY, args[4], parameters.TIPOVAULT_PKCS12);
			}

			utils.writeLog2("Sto eseguendo la firma");
			signer ff = new signer();
			X509Certificate signer_cert[] = new X509Certificate[1];
			// Same flow as FIRMA, but it calls streamSign with an extra true argument.
			signer.streamSign(args[3], args[3] + ".p7m", null, signer_cert, null, true);
			utils.writeLog2("Firmato il file " + args[3]);
			utils.writeLog2("Firma eseguita");
		}

		if (args[0].toUpperCase().trim().equals("CONTROFIRMA")) {
			initEnv.loadEnv("conf/Evvalio.properties");
			initEnv.loadVerifyEnv(parameters.PAR_CERTSTOREKEY_PWD, "conf/Policy.properties");
			utils.writeLog2("Sto caricando l'ambiente di firma");
			Vault ks = null;
			if (parameters.PAR_SIGNKEY.equalsIgnoreCase("smartcard")) {
				ks = initEnv.loadSignEnv("0", args[2], parameters.TIPOVAULT_SMARTCARD);
			} else {
				ks = initEnv.loadSignEnv(parameters.PAR_SIGNKEY, args[2], parameters.TIPOVAULT_PKCS12);
			}

			utils.writeLog2("Sto eseguendo la controfirma");
			X509Certificate pubCert = CertificateUtils.makeX509Cert(args[3]);
			// args[1] is both input and output, so the envelope is rewritten in place. firmaDi
			// supplies the existing signature value of the certificate in args[3], found at any
			// nesting level, and the file is then re-verified.
			countersigner.addCounterSignature(args[1], args[1], pubCert, firmaDi(args[1], pubCert, false), null);

			utils.writeLog2("Controfirma eseguita");
			PilaRisultatiVerifica pilaRisultati = new PilaRisultatiVerifica();
			verifier.desecure(args[1], pilaRisultati, parameters.PAR_POLICY_FIRMA);
		}

		if (args[0].toUpperCase().trim().equals("RIMUOVICONTROFIRMA")) {
			utils.writeLog2("Sto caricando l'ambiente di firma");
			initEnv.loadEnv("conf/Evvalio.properties");
			initEnv.loadVerifyEnv(parameters.PAR_CERTSTOREKEY_PWD, "conf/Policy.properties");

			utils.writeLog2("Sto rimuovendo la controfirma");
			X509Certificate pubCert = CertificateUtils.makeX509Cert("certificati/EntrateTF.cer");
			// soloControfirme is true, so top-level signatures are skipped and only
			// countersignatures matching the fixed certificate file are looked up.
			countersigner.RimuoviControfirma(args[1], pubCert, firmaDi(args[1], pubCert, true));

			utils.writeLog2("Controfirma rimossa");
			PilaRisultatiVerifica pilaRisultati = new PilaRisultatiVerifica();
			verifier.desecure(args[1], pilaRisultati, parameters.PAR_POLICY_FIRMA);
		}

		if (args[0].toUpperCase().trim().equals("SCADENZA")) {

			X509Certificate cert = CertificateUtils.makeX509Cert(args[1]);

			// No settings are loaded for SCADENZA; the only output is the validity message for the
			// certificate file in args[1].
			int ret = CertificateUtils.IsCertvalid(cert);
			if (ret == parameters.CERTIFICATE_EXPIRED || ret == parameters.CERTIFICATE_NOT_YET_VALID) {
				if (ret == parameters.CERTIFICATE_NOT_YET_VALID) {
					utils.writeLog2("CERTIFICATO " + args[1] + " NON ANCORA VALIDO. VALIDO A PARTIRE DA " + cert.getNotBefore());
				} else {
					utils.writeLog2("CERTIFICATO " + args[1] + " SCADUTO IL " + cert.getNotAfter());
				}
			} else {
				utils.writeLog2("IL CERTIFICATO " + args[1] + " SCADRA' IL " + cert.getNotAfter());

			}
		}

		if (args.length > 2 && args[2].toUpperCase().trim().equals("VERIFICASTREAM")) {
			initEnv.loadEnv(args[0]);
			initEnv.loadVerifyEnv(parameters.PAR_CERTSTOREKEY_PWD, args[1]);

			String fileorig = args[3];
			int ind = fileorig.toLowerCase().lastIndexOf(".");
			if (ind < 0) {
				utils.writeLog2("il file \n" + fileorig + "non ha estensione .p7m\n");
				return;
			}
			// Only the presence of a dot is checked; the last four characters are always removed,
			// so "doc.pdf.p7m" becomes "doc.pdf".
			String fileverificato = fileorig.substring(0, fileorig.length() - 4);

			PilaRisultatiVerifica pilaRisultati = new PilaRisultatiVerifica();
			verifier.streamDesecure(fileorig, fileverificato, pilaRisultati);
			utility.VerifyUtils.printErrori(pilaRisultati);
			utils.writeLog2("Verificato il file ");
		}
		if (args.length > 2 && args[2].toUpperCase().trim().equals("VERIFICA")) {
			initEnv.loadEnv(args[0]);
			initEnv.loadVerifyEnv(parameters.PAR_CERTSTOREKEY_PWD, args[1]);

			String fileorig = args[3];
			int ind = fileorig.toLowerCase().lastIndexOf(".");
			if (ind < 0) {
				utils.writeLog2("il file \n" + fileorig + "non ha estensione .p7m\n");
				return;
			}
			String fileverificato = fileorig.substring(0, fileorig.length() - 4);

			PilaRisultatiVerifica pilaRisultati = new PilaRisultatiVerifica();
			Calendar cl = Calendar.getInstance();
			cl.set(2020, 1, 1);
			// Unlike VERIFICASTREAM, this passes opened file streams to desecure; the output name
			// is derived the same way.
			verifier.desecure(new FileInputStream(fileorig), new FileOutputStream(fileverificato), pilaRisultati);
			utility.VerifyUtils.printErrori(pilaRisultati);
			utils.writeLog2("Verificato il file ");
		}

		if (args[0].toUpperCase().trim().equals("CIFRA")) {
			String certs[] = new String[args.length - 2];
			// From one to three certificates are accepted, so args.length must be from 3 to 5.
			// Each path from args[2] onward is copied into certs, and the output is args[1] plus
			// ".enc".
			if (args.length > 5) {
				utils.writeLog2("Usage: evvalio CIFRA FILE_DA_CIFRARE CERTIFICATO1 CERTIFICATO2 CERTIFICATO3");
				return;
			}
			;
			if (args.length < 3) {
				utils.writeLog2("Usage: evvalio CIFRA FILE_DA_CIFRARE CERTIFICATO1 CERTIFICATO2 CERTIFICATO3");
				return;
			}
			;

			for (int i = 2; i < args.length; i++) {
				certs[i - 2] = args[i];
			}

			////////////// cifro
			utils.writeLog2("Sto eseguendo la cifra");
			encrypter.encrypt(args[1], args[1] + ".enc", certs);

			utils.writeLog2("Cifra eseguita");
			return;
		}

		if (args.length > 2 && args[2].toUpperCase().equals("VERIFICAMARCA")) {
			initEnv.loadEnv(args[0]);
			initEnv.loadVerifyEnv(parameters.PAR_CERTSTOREKEY_PWD, args[1]);

			String marca = args[3];
			String documento = args[4];

			RisultatiVerificaMarca risultati = new RisultatiVerificaMarca();
			risultati.setDocumento(documento);
			ByteArrayOutputStream impronta = new ByteArrayOutputStream();
			// args[3] is the timestamp token file and args[4] the document. The token returned by
			// validaMarca is then checked against the document, and both steps store their results
			// in the same risultati.
			TimeStampToken token = verifier.validaMarca(marca, risultati, parameters.PAR_POLICY_MARCA, true, impronta);
			verifier.verificaCorrispondenzaMarca(documento, risultati, token, false);
			utility.VerifyUtils.printErrori(risultati);
		}

		if (args[0].toUpperCase().trim().equals("DECIFRA")) {
			initEnv.loadEnv(args[1]);
			String fileorig = args[2];
			// The output name drops four characters, for example "file.txt.enc" becomes
			// "file.txt". args[3] is the password for the PKCS12 key named by PAR_DECRYPTKEY.
			String fileverificato = fileorig.substring(0, fileorig.length() - 4);
			utils.writeLog3("Sto caricando l'ambiente di decifratura");
			Vault ks = initEnv.loadDecryptEnv(parameters.PAR_DECRYPTKEY, args[3], parameters.TIPOVAULT_PKCS12);

			utils.writeLog3("Sto eseguendo la decifratura");
			String decifrato = args[2].substring(0, args[2].length() - 4);
			X509Certificate[] cert = new X509Certificate[1];
			// decrypter fills cert[0], which is then re-encoded into a new X509Certificate.
			decrypter.desecure(args[2], decifrato, null, cert);
			X509Certificate certdec = CertificateUtils.makeX509Cert(cert[0].getEncoded());
			utils.writeLog3("Decifratura eseguita");
		}
		if (args[0].toUpperCase().trim().equals("VERIFICACERTIFICATO")) {
			initEnv.loadEnv("conf/Evvalio.properties");
			initEnv.loadVerifyEnv(parameters.PAR_CERTSTOREKEY_PWD, "conf/Policy.properties");
			RisultatiVerifica r = new RisultatiVerifica();
			X509Certificate cert = CertificateUtils.makeX509Cert("certificati/EntrateTF.cer");
			new ValidaCertificato(cert, parameters.PAR_POLICY_FIRMA, null).eseguiControlli(r);
			utility.VerifyUtils.getVerifyResults(r, new java.util.Vector());
			// The reported outcome depends only on whether checksWithErrors counts more than zero
			// failed checks.
			utils.writeLog2("Verifica del certificato certificati/EntrateTF.cer " + (r.getVerifyChecks().checksWithErrors() > 0 ? "con errori" : "senza errori"));

			return;
		}

	};

	/**
	 * Valore della firma (o controfirma, a qualunque livello) del certificato nella busta del file;
	 * con soloControfirme le firme di primo livello non si guardano.
	 */
	private static byte[] firmaDi(String p7m, X509Certificate cert, boolean soloControfirme) throws Exception {
		// Reads the whole envelope into memory and wraps the certificate in a BouncyCastle holder
		// so that each signer's SID can be matched against it.
		return firmaDi(new CMSSignedData(util.getBytesFromFile(p7m)).getSignerInfos(), new X509CertificateHolder(cert.getEncoded()), soloControfirme);
	}

	private static byte[] firmaDi(SignerInformationStore firmatari, X509CertificateHolder cert, boolean soloControfirme) throws Exception {
		Iterator it = firmatari.getSigners().iterator();
		while (it.hasNext()) {
			SignerInformation si = (SignerInformation) it.next();
			// Depth-first search. If soloControfirme is false and the signer's SID matches, its
			// signature value is taken; otherwise its countersignatures are searched with
			// soloControfirme false, so only the first level is ever skipped. The first match
			// found wins, and null means no signer at any level matched.
			byte[] firma = !soloControfirme && si.getSID().match(cert) ? si.getSignature() : firmaDi(si.getCounterSignatures(), cert, false);
			if (firma != null) return firma;
		}
		return null;
	}

	public static String getVersion() {
		return "3.6.1 30-04-2014";
	}
}
