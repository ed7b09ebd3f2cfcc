package tsa;

import evvalio.RisultatiVerificaMarca;
import evvalio.utils;
import evvalio.verifier;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URI;
import java.security.KeyStore;

import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.operator.DigestCalculator;
import org.bouncycastle.operator.DigestCalculatorProvider;
import org.bouncycastle.operator.bc.BcDigestCalculatorProvider;
import org.bouncycastle.tsp.TimeStampToken;
import org.bouncycastle.tsp.cms.CMSTimeStampedData;
import org.bouncycastle.tsp.cms.CMSTimeStampedDataGenerator;

/**
 * Raccolta di metodi di utilita' per produrre e verificare marche temporali 
 * di archivo.
 * 
 */

public class TSDUtils {
	/**
	 * The name sent to the time-stamp service with each request. It must name the same algorithm
	 * as algOID, or the token's imprint will not match the digest computed here.
	 */
	private static final String digestAlgoID = "SHA256";
	/**
	 * Names the imprint digest in both generate and addTimeStamp. Change it together with
	 * digestAlgoID.
	 */
	private static final String algOID = "2.16.840.1.101.3.4.2.1";
 
/**
 * Genera una marca temporale di archivio ad un file.
 * @param infile File a cui applicare la marca temporale
 * @param TSSurl URL del servizio di marcatura temporale
 * @param outfile File di output (marca temporale di archivio)
 * @throws Exception 
 */
public static void generate(String infile,
        String TSSurl,
        String outfile) throws Exception {

// The input is read fully and stamped before outfile is opened, so a failed request leaves no
// output file.
byte [] tsd = generate(new FileInputStream(infile), TSSurl); 
FileOutputStream fos = new FileOutputStream(outfile); 
fos.write(tsd);
fos.flush();
fos.close();

}
/**
 * Builds an archive time-stamp container around the whole content of indata, holding one token.
 * The stream is read to its end but is not closed here.
 */
public static byte [] generate(InputStream indata, String TSSurl) throws Exception {
	 
    CMSTimeStampedDataGenerator cmsTimeStampedDataGenerator = new CMSTimeStampedDataGenerator();
 
    // digest the document

    ByteArrayOutputStream origStream = new ByteArrayOutputStream();

        byte []inb = new byte[1024];
        int iread = 0;
        // read gives -1 only at end of stream. An empty input still yields zero-length content
        // that is hashed and stamped.
        while((iread = indata.read(inb)) >= 0)
            origStream.write(inb, 0, iread);
        origStream.close();
    
    BcDigestCalculatorProvider calculatorProvider = new BcDigestCalculatorProvider();
    DigestCalculator hashCalculator = calculatorProvider.get(new AlgorithmIdentifier(algOID));
    // The generator has to know the imprint calculator before generate, so that the container
    // records the algorithm used for the request.
    cmsTimeStampedDataGenerator.initialiseMessageImprintDigestCalculator(hashCalculator);
    byte[] baseData = origStream.toByteArray();
    hashCalculator.getOutputStream().write(baseData);
    // Closing the stream completes the digest that getDigest returns below.
    hashCalculator.getOutputStream().close();
    
    // request a timestamp

    
    String username = null ; 
    // The first token is requested without credentials. Only addTimeStamp passes them on.
    String password = null ;
    boolean useBase64TransferEncoding = false; 

    TSASendReceive ts = new TSASendReceive(TSSurl,
        			useBase64TransferEncoding, username, password);

    TimeStampToken tst = ts.getTimeStampToken(digestAlgoID, hashCalculator.getDigest());
    // baseData is embedded as content, so the token must cover the digest of exactly these bytes.
    CMSTimeStampedData cmsTimeStampedData = cmsTimeStampedDataGenerator.generate(tst , baseData);
    
    return cmsTimeStampedData.getEncoded();

}


/**
 * Aggiunge una marca temporale a una marca temporale di archivio
 * @param infile Marca temporale di archivio a cui aggiungere una marca temporale
 * @param TSSurl URL del servizio di marcatura temporale
 * @param outfile File di output (marca temporale di archivio)
 * @param username
 * @param password
 * @throws Exception 
 */
public static void addTimeStamp(String infile,
        String TSSurl,
        String outfile,
        String username,
        String password) throws Exception {
// No key store is given, so the service is reached through the constructor without caks.
byte [] tsd = addTimeStamp (new FileInputStream(infile), TSSurl, username, password, null);

FileOutputStream fos = new FileOutputStream(outfile); 
fos.write(tsd);
fos.flush();
fos.close();
}

public static byte [] addTimeStamp(InputStream indata,
        String TSSurl,
        String username,
        String password, KeyStore caks) throws Exception {


    CMSTimeStampedData cmstsd = new CMSTimeStampedData(indata);  //.tsd

return addTimeStamp (cmstsd, TSSurl, username, password, caks); 
}

public static byte [] addTimeStamp(CMSTimeStampedData cmstsd,
                                 String TSSurl,
                                 String username,
                                 String password, KeyStore caks) throws Exception {
  
    BcDigestCalculatorProvider calculatorProvider = new BcDigestCalculatorProvider();

    DigestCalculator calculator = calculatorProvider.get(new AlgorithmIdentifier(algOID));  	
    cmstsd.initialiseMessageImprintDigestCalculator(calculator);
    // The imprint for the added token comes from the existing container, not from algOID alone
    // applied to raw content.
    byte[] nexthash = cmstsd.calculateNextHash(calculator);
  
	utils.writeLog4("HASH len: "+(nexthash.length));
     
    boolean useBase64TransferEncoding = false;

    TSASendReceive ts = null; 
    
    // A key store, when given, is handed to the service connection. Otherwise the plain
    // constructor is used.
    if(caks != null)
    	ts = new TSASendReceive(TSSurl,useBase64TransferEncoding, username, password, caks);
    else
    	ts = new TSASendReceive(TSSurl,useBase64TransferEncoding, username, password);

    TimeStampToken tst = ts.getTimeStampToken(digestAlgoID, nexthash);
    CMSTimeStampedData newcmstsd = cmstsd.addTimeStamp(tst);
 
    return newcmstsd.getEncoded();

}

/**
 * Validate CrMArc File
 * 
 */
public static void validateAll( String tsdfile, String contentfile ) throws Exception {

	FileInputStream tsddata = new FileInputStream(tsdfile);
    

    CMSTimeStampedData cmstsd = new CMSTimeStampedData(tsddata);  //.tsd

byte [] con = validateAll(cmstsd);
FileOutputStream content = new FileOutputStream(contentfile);
content.write(con);
content.flush();
content.close();
}

public static byte[] validateAll(InputStream tsddata) throws Exception {
    

	CMSTimeStampedData cmstsd = new CMSTimeStampedData(tsddata);  //.tsd
	
	return validateAll(cmstsd);
}

public static byte[] validateAll(byte[] tsddata) throws Exception {
    

	CMSTimeStampedData cmstsd = new CMSTimeStampedData(tsddata);  //.tsd
	
	return validateAll(cmstsd);
}

public static byte[] validateAll(CMSTimeStampedData cmstsd) throws Exception {

	DigestCalculatorProvider digestCalculatorProvider = new BcDigestCalculatorProvider();

	//ritorna un outputStream, su cui bisogna scrivere il contenuto, per calcolare il messageImprint
	DigestCalculator imprintCalculator = cmstsd.getMessageImprintDigestCalculator(digestCalculatorProvider);
	// The imprint is recomputed from the embedded content with the calculator the container names.
	// It does not depend on algOID.
	imprintCalculator.getOutputStream().write(cmstsd.getContent());
	byte[] digest = imprintCalculator.getDigest();

	TimeStampToken[] tokens = cmstsd.getTimeStampTokens();
	// A container without tokens is only logged, and its content is still returned.
	if(tokens == null || tokens.length == 0) {
		utils.writeLog2("No Timestamp Token(s) found!");
	} else {

		for(int i=0; i< tokens.length; i++) {
			utils.writeLog4("Validating Token "+(i+1));
			// Every token is checked against the same content digest. An exception from validate
			// ends the loop, and no content is returned.
			cmstsd.validate(digestCalculatorProvider, digest, tokens[i]);
			// Then the token's signature and its TSA certificate, against the timestamp policy
			// (PAR_POLICY_MARCA) as VERIFICAMARCA checks them; any error ends the loop too.
			RisultatiVerificaMarca risultati = new RisultatiVerificaMarca();
			verifier.validaMarca(new ByteArrayInputStream(tokens[i].getEncoded()), risultati, null);
			if (risultati.getVerifyChecks().getSignatureIntegrityCodeCheck() != 0 || risultati.getVerifyChecks().checksWithErrors() > 0) {
				utility.VerifyUtils.printErrori(risultati);
				throw new Exception("Marca temporale " + (i+1) + " non valida");
			}
			utils.writeLog4("Validate Token "+(i+1)+" OK!");
		}
	}
	
	URI dataURI = cmstsd.getDataUri();
	// A missing data URI is logged, not treated as an error.
	if (dataURI == null) utils.writeLog2("DATAURI not present");
	else utils.writeLog4("DATAURI: "+cmstsd.getDataUri().toString());
	String info = cmstsd.getFileName();
	utils.writeLog4("FILENAME: "+info);
	info = cmstsd.getMediaType();
	utils.writeLog4("MEDIATYPE: "+info);
	return cmstsd.getContent();
}

public static byte[] getMarca(CMSTimeStampedData cmstsd) throws Exception {
	byte[] marca = null;
	cmstsd.getTimeStampTokens();
	
	return marca;
}

/**
 * Returns the embedded content without checking any token.
 */
public static byte[] getDocumento(CMSTimeStampedData cmstsd) throws Exception {
	return cmstsd.getContent();
}
}
