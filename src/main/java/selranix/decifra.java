package selranix;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.PrivateKey;
import java.util.Collection;
import java.util.Iterator;

import org.bouncycastle.cms.CMSEnvelopedData;
import org.bouncycastle.cms.KeyTransRecipientInformation;

public class decifra {

	/**
	 * Funzione di decifratura dei dati. 
	 * 
	 * @param secureFile			il file cifrato da decifrare
	 * @param originalFile			il file decifrato (in chiaro) in output
	 * @param privatekey			la chiave privata col quale decifrare: deve necessariamente essere associata ad uno 
	 * 								dei certificati con cui erano stati cifrati
	 * @throws Exception			per qualunque tipo di problema incontrato
	 */
	public static void desecure (String secureFile, String originalFile, PrivateKey privatekey) throws Exception {
		FileInputStream in = new FileInputStream(secureFile);
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		desecure(in, bos, privatekey);
		in.close();
		
		FileOutputStream out = new FileOutputStream(originalFile);
		out.write (bos.toByteArray());
		out.close();
	}

/**
	 * Funzione di decifratura dei dati. 
	 * 
	 * @param pkcs7envelopedData	il contenuto pkcs7 da decifrare
	 * @param privatekey			la chiave privata col quale decifrare: deve necessariamente essere associata ad uno 
	 * 								dei certificati con cui erano stati cifrati
	 * @throws Exception			per qualunque tipo di problema incontrato
	 */
	public static byte[] desecure (byte[] pkcs7envelopedData, PrivateKey privatekey) throws Exception {
		
		if (privatekey == null) throw new Exception ("Chiave di cifra non impostata");
		
		
		CMSEnvelopedData  ced = new CMSEnvelopedData (pkcs7envelopedData);
		Collection      recip = ced.getRecipientInfos().getRecipients();
		Iterator        it = recip.iterator();
		KeyTransRecipientInformation      rinfo = null;
		byte[] contents = null;
		boolean trovato = false;
		
		/**
		 * La decifratura viene fatta provando la chiave privata su tutti i destinatari.
		 * Se uno non va bene, si prova con il successivo
		 */
		
		while (it.hasNext()) {
			rinfo = (KeyTransRecipientInformation) it.next();
			
			try {
			  contents = rinfo.getContent(privatekey, "BC");

			  System.out.println ( "Decifratura riuscita per " + rinfo.getRID());
			  trovato = true;
			  break;
			} catch (Exception e) {
				continue;			
			}
		}
		if (!trovato) {
			throw new Exception ("Chiave di decifratura errata");
		}
		return contents;
	}
		/**
		 * Funzione di decifratura dei dati 
		 * @param infile		lo stream con il contenuto pkcs7 cifrato
		 * @param outfile		lo stream su cui scrivere i dati decifrati
		 * @param privatekey	la chiave privata col quale decifrare
		 * @throws Exception
		 */
	public static void desecure (InputStream infile, OutputStream outfile, PrivateKey privatekey) throws Exception {
		
		
		byte[] pkcs7envelopedData = cifra.getBytesFromIs(infile, 0);
		byte[] decryptedData = desecure (pkcs7envelopedData, privatekey);
	  	outfile.write (decryptedData);
	}
	
	
}
