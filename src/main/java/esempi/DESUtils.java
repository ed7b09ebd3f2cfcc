package esempi;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.security.NoSuchAlgorithmException;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import org.bouncycastle.util.encoders.Hex;

public class DESUtils{


public static void main(String[] args)
throws Exception
{
	//crea un oggetto DESUtils
	DESUtils d = new DESUtils();
	SecretKey key = generateKey();
	
	//salva nel file sharedkey.hex il valore della chiave segreta in formato esadecimale	
	File file=new File("sharedkey.hex");
	FileOutputStream output = new FileOutputStream(file);
	BufferedOutputStream bos = new BufferedOutputStream(output);
	// The same key bytes go to sharedkey.hex as hex text and to sharedkey.bin as raw bytes; DESEnc
	// reads the binary file back as the key.
	bos.write(Hex.encode(key.getEncoded()));
	bos.flush();
	bos.close();
	
	//salava nel file sharedkey.bin il valore della chiave segreta in formato binario	
	file=new File("sharedkey.bin");
	output = new FileOutputStream(file);
	bos = new BufferedOutputStream(output);
	bos.write(key.getEncoded());
	bos.flush();
	bos.close();
	System.out.print(key.getEncoded().length+ " dati sono stati scritti: "+new String(Hex.encode(key.getEncoded())));

}


/**
 * Uses the provider's default DESede key size; getEncoded gives the raw bytes written by main.
 */
public static SecretKey generateKey() throws NoSuchAlgorithmException {
	KeyGenerator keygen=KeyGenerator.getInstance("DESede");
	return keygen.generateKey();
}



}
