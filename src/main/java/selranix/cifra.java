package selranix;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import org.bouncycastle.cms.CMSEnvelopedData;
import org.bouncycastle.cms.CMSEnvelopedDataGenerator;
import org.bouncycastle.cms.CMSProcessable;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.util.encoders.Base64;

public class cifra {

	/**
	 * Funzione di cifratura dei dati. I dati vengono cifrati da chiave publica del certificato in argomento
	 * Solo i certificati che hanno attivata il bit di cifratura saranno effettivamente utilizzati per la cifratura 
	 * 
	 * @param inputFile				il file di input (cifrare)
	 * @param encryptedfile			il file cifrato in output
	 * @param certificates			i certificati dei destinatari
	 * @throws Exception			per qualunque tipo di problema incontrato
	 */
	
	public static void encrypt(String inputFile, String encryptedfile, X509Certificate[] certificates) throws Exception {
		FileInputStream in = new FileInputStream(inputFile);
		FileOutputStream out = new FileOutputStream(encryptedfile);
		encrypt(in, out, certificates);
		in.close();
		out.close();
		
		return;
		
	}
	public static void encrypt(String data, OutputStream out, X509Certificate[] certificates) throws Exception {
		
		/* Preparazione del generatore */
		CMSEnvelopedDataGenerator envGen = getCMSEnvelopedDataGenerator(certificates);
		byte [] buffer = encrypt(data.getBytes(), envGen);
		out.write (buffer);
	}
	
	public static byte[] encrypt(byte[] data, X509Certificate[] certificates) throws Exception {
		
		/* Preparazione del generatore */
		CMSEnvelopedDataGenerator envGen = getCMSEnvelopedDataGenerator(certificates);
		return encrypt(data, envGen);
	}
	public static byte[] encrypt(byte[] data, String[] pathcerts) throws Exception {
		X509Certificate[] certificates = mkCertificates(pathcerts);
		
		/* Preparazione del generatore */
		CMSEnvelopedDataGenerator envGen = getCMSEnvelopedDataGenerator(certificates);
		return encrypt(data, envGen);
	}
	
	public static void encrypt(InputStream in, OutputStream out, X509Certificate[] certificates) throws Exception {
		CMSEnvelopedDataGenerator envGen = getCMSEnvelopedDataGenerator(certificates);
		
		byte [] buffer = null;
		/* Lettura dei dati da cifrare */
		try {
			buffer = getBytesFromIs (in, 0);
		} catch (Exception e) {
			throw new Exception ("Errore lettura byte da cifrare");
		}
		buffer = encrypt(buffer, envGen);
		/* scrittura del risultato cifrato */
		try {
			out.write (buffer);
		} catch (Exception e) {
			throw new Exception ("Errore scrittura dati cifrati");
		}

		return;
	}

/**
	 * Funzione di preparazione della cifratura dei dati.
	 * 
	 * @param certificates		i certificati dei destinatari
	 * @return		il generatore con i destinatari adeguati alla cifra
	 * @throws Exception			per qualunque tipo di problema incontrato
	 */
	public static CMSEnvelopedDataGenerator getCMSEnvelopedDataGenerator (X509Certificate[] certificates) throws Exception {
		CMSEnvelopedDataGenerator envGen = new CMSEnvelopedDataGenerator();
		String dn = "";
		int i;
		boolean trovato = false;
		
		/* Si aggiungono tutti i certificati che possono essere utilizati per la cifratura */
		for (i=0; i<certificates.length; i++) {
			/* Controllo dei keyusage : il bit per la cifra deve essere attivato */
			if (certificates[i] != null) {
				boolean[] ku = certificates[i].getKeyUsage();
				
				dn = certificates[i].getSubjectDN().getName();
				if (ku != null && ku[2] == true) {
					System.out.println("cifra in corso per il certificato: "+dn);
					envGen.addKeyTransRecipient(certificates[i]);
					dn = certificates[i].getSubjectDN().toString();
					trovato = true;
				} else {
					System.out.println ("Certificato non adeguato per la cifra");
				}
			}
		}
		if (!trovato) throw new Exception ("I certificati specificati non sono adeguati per la cifra");
		return envGen;
	}

	/* Cifratura dei dati passati come array di byte
	 * 
	 * @throws Exception			per qualunque tipo di problema incontrato
	 */
	public static byte[] encrypt (byte [] bytes, CMSEnvelopedDataGenerator envGen) throws Exception {
		CMSProcessable envContent = new CMSProcessableByteArray (bytes);
		CMSEnvelopedData envData = envGen.generate(
				envContent, 
				CMSEnvelopedDataGenerator.DES_EDE3_CBC, "BC");
		bytes = envData.getEncoded();
		
		return bytes;
	}
	
	/** 
	 * Funzione di cifratura dei dati 
	 * @param inputFile			il file di input
	 * @param encryptedfile		il file cifrato in output
	 * @param pathcerts			i path dei certificati dei destinatari
	 * @throws Exception
	 */
	public static void encrypt(String inputFile, String encryptedfile, String[] pathcerts) throws Exception {
		X509Certificate[] certificates = mkCertificates(pathcerts);
		encrypt (inputFile, encryptedfile, certificates);
	}
	
	/**
	 * Funzione per ottenere un certificato da un file
	 * 
	 * @param certpath	il path del file contenente il certificato
	 * @return			il certificato letto, oppure null se il file non esiste
	 * @throws Exception	per qualunque tipo di problema incontrato
	 */
	public static X509Certificate makeX509Cert(String certpath) throws Exception {
		
		byte[] cert = getBytesFromFile  (certpath);
		if (cert == null) {
			System.out.println ("Lettura del certificato "+certpath+" FALLITA");
			return null;
		} else {
			return makeX509Cert(cert);
		}
	}
	
	/**
	 * Funzione per ottenere un certificato da un array di byte (DER o Base64)
	 * 
	 * @param cert		i byte rappresentanti un certificato
	 * @return			il certificato associato ai byte
	 * @throws Exception	per qualunque tipo di problema incontrato
	 */
	public static X509Certificate makeX509Cert(byte[] cert) throws Exception {
		CertificateFactory cf = CertificateFactory.getInstance("X.509","BC");
		X509Certificate Certificate = null;
		try {
			Certificate = (X509Certificate)cf.generateCertificate(new ByteArrayInputStream(cert));
			
			if (Certificate == null) {
				byte[] buffer = Base64.decode (cert);
				Certificate = (X509Certificate)cf.generateCertificate(new ByteArrayInputStream(buffer));
			}
		} catch (Exception e) {
			byte[] data = Base64.decode (cert);
			Certificate = (X509Certificate)cf.generateCertificate(new ByteArrayInputStream(data));
		}
		return Certificate;
	}
	
	public static X509Certificate[] mkCertificates(String[] pathcerts) throws Exception {
		int len = pathcerts.length;
		X509Certificate[] certificates = new X509Certificate[len];
		int i;
		File fdtemp1 = null;
		boolean trovato = false;
		
		for (i=0; i<len; i++) {
			fdtemp1 = new File (pathcerts[i]);
			if (fdtemp1.exists()) {
				certificates [i] = makeX509Cert (pathcerts[i]);
				if (certificates [i] == null) {
					System.out.println ("ERRORE: il file "+pathcerts[i]+" non e' un certificato");
				} else {
					trovato = true;
				}
			}
		}
		if (!trovato) throw new Exception ("Impossibile trovare i certificati specificati");

		return certificates;
	}
	
	
	/**
	 * Funzione che ritorna un array di byte creato a partire da un InputStream
	 * 
	 * @param is			l'InputStream da leggere
	 * @param len		la dimensione del buffer di lettura (0 per 2048)
	 * @return			i byte letti fino alla fine dello stream
	 * @throws Exception	per qualunque tipo di problema incontrato
	 */
	public static byte[] getBytesFromIs (InputStream is, int len) throws Exception {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		byte[] buffer = null;
		if (len == 0) {
			buffer = new byte[2048];
		} else {
			buffer = new byte[len];
		} 
		int read = 0;
		
		while ((read = is.read(buffer)) >= 0) {
			baos.write(buffer, 0, read);
		}
		
		baos.close ();
		return baos.toByteArray();
	}
	
	/**
	 * Funzione che ritorna un array di byte creato a partire da un file
	 * 
	 * @param filename	il path del file da leggere
	 * @return			l'array di byte risultato dalla lettura, oppure null se il file non esiste
	 * @throws Exception	per qualunque tipo di problema incontrato
	 */
	public static byte[] getBytesFromFile (String filename) throws Exception {
		File f = new File (filename);
		byte[] buffer = null;
		if (f.exists()) {
			buffer = new byte[(int)f.length()];
			DataInputStream in = new DataInputStream(new FileInputStream(f));
			in.readFully (buffer);
			in.close();
			return buffer;
		} else {
			return null;
		}
	}
	
}
