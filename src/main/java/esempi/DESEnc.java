package esempi;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;

/**
 * Legge la chiave segreta DESede dal file sharedkey.bin
 */
public class DESEnc
{
    public static void main(String[] args) 
    throws Exception
    {
	    //crea un oggetto DESEnc
        DESEnc de = new DESEnc();
	    
	    //recupera il valore della chiave segreta
	    File file=new File("sharedkey.bin");
	    InputStream is=new FileInputStream(file);
	    
	    // Get the size of the file
        long length = file.length();
        // Create byte array with the same size and store in it the keybyte
        byte[] keybyte = new byte[(int)length];
        // Read in the bytes
        int offset = 0;
        int numRead = 0;
        // read may return fewer bytes than asked, so the loop runs until the array is full or read
        // returns -1 at end of file; offset then holds the number of bytes actually read.
        while (offset < keybyte.length && (numRead=is.read(keybyte, offset, keybyte.length-offset)) >= 0)
        offset += numRead;
        // Ensure all the bytes have been read in
        if (offset < keybyte.length) { throw new Exception("Errore lettura chiave"); }
        // Close the input stream
        is.close();
    }

  	public static String doEncrypter(byte[] sharedkey,byte[] bytepin) { 	
        String algorithm = "DESede";
        
        String ret="";
	    if (sharedkey != null) {	
	        try
	        {
	    			// DESedeKeySpec needs at least 24 bytes in sharedkey or it throws, and the
	    			// catch turns that into a RuntimeException carrying only the message.
	    			DESedeKeySpec desKeySpec = new DESedeKeySpec(sharedkey);
	    			SecretKeyFactory keyFac = SecretKeyFactory.getInstance(algorithm);  
	    	        SecretKey desKey = keyFac.generateSecret(desKeySpec);
	    	        Cipher pbeCipher = Cipher.getInstance(algorithm+"/CBC/PKCS5Padding");
	    	        pbeCipher.init(Cipher.ENCRYPT_MODE, desKey);
	        }
	        catch (Exception err)
	        { 
	            throw new RuntimeException(err.getMessage());
	        }
	    } 
 	    return ret;
    }  		 
}
