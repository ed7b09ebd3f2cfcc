/*
 * Signs a fixed XML file and writes the result to a ".firmato.xml" file beside it. The general and
 * verification environments are loaded first. An XML-DSig provider is obtained, and the signing
 * key comes from a PKCS12 keystore opened through Vault.
 */
package esempi;

import evvalio.Vault;
import evvalio.initEnv;

import java.security.Provider;

import dortarex.Environment;
import dortarex.Signer;

public class FirmaXML 
{
    public static void main( String[] args ) throws Exception
    {
    	String kspath = "D:/Progetti/Selranix/certificati/sdi_firma_prod.p12";
    	Vault vault = null;
    	
    	new initEnv();
        initEnv.loadEnv("D:/Progetti/Selranix/conf/Evvalio.properties");
    	
    	initEnv.loadVerifyEnv("1234", "D:/Progetti/Selranix/conf/Policy.properties");

        Provider provider = Environment.setXmlDsigProvider("XMLDSig");
        
        Signer sign = new Signer(provider);
        vault= new Vault(kspath, "PKCS12");
        // The vault has to be opened before sign can read the key from it.
        vault.Open("KEYSTORE_PASSWORD_PLACEHOLDER");
        
        sign.sign ("D:/Progetti/WorkSpaceFirmaXML16/FirmaXML16/IT01234567890_11111.xml", 
        			"D:/Progetti/WorkSpaceFirmaXML16/FirmaXML16/IT01234567890_11111.firmato.xml",  
        			"",  
        			vault,  
        			"Signature1", 
        			"SignatureValue1", 
        			"SignedProperties_1");
    }
}
