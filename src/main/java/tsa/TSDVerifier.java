/*
 * Reads an archive time-stamp container (CMS time-stamped data) from a file or a byte array and
 * checks it. validateAllTokens pulls out the enclosed content and hashes it. It then checks each
 * time-stamp token against that hash and against a timestamp policy, keeping one result per token.
 * Last, it runs signature verification on the same content. The content and the unsigned document
 * are filled only by validateAllTokens, so before that call getContent returns null and
 * getDocumentoSenzaFirma an empty stream.
 */
package tsa;

import evvalio.PilaRisultatiVerifica;
import evvalio.RisultatiVerificaMarca;
import evvalio.VerifyChecksMarca;
import evvalio.parameters;
import evvalio.util;
import evvalio.utils;
import evvalio.verifier;

import exceptions.MalformedDataException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.bouncycastle.cms.CMSException;
import org.bouncycastle.operator.DigestCalculator;
import org.bouncycastle.operator.DigestCalculatorProvider;
import org.bouncycastle.operator.bc.BcDigestCalculatorProvider;
import org.bouncycastle.tsp.TimeStampToken;
import org.bouncycastle.tsp.cms.CMSTimeStampedDataParser;
import org.bouncycastle.tsp.cms.ImprintDigestInvalidException;
import org.bouncycastle.util.io.Streams;

public class TSDVerifier {
	/**
	 * Parser built by either constructor; getTimeStamps and validateAllTokens both read from it.
	 */
	CMSTimeStampedDataParser cmsTimeStampedData = null;
	private byte[] baseData;
	byte[] content = null;
    /**
     * Output stream handed to verifier.desecure, which writes the document without its signature
     * into it.
     */
    ByteArrayOutputStream doc_senza_firma = new ByteArrayOutputStream();
	public TimeStampToken[] getTimeStamps() throws Exception {
		    return cmsTimeStampedData.getTimeStampTokens();
	}
	public byte[] getContent() {		
		   return content;
	}
	public ByteArrayOutputStream getDocumentoSenzaFirma() {		
		   return doc_senza_firma;
	}
	public TSDVerifier(String fileInput_) throws Exception {
 
	    baseData = util.getBytesFromFile(fileInput_);
	    cmsTimeStampedData = new CMSTimeStampedDataParser(baseData);
	}
	public TSDVerifier(byte[] baseData_) throws Exception {
		baseData = baseData_;
	    cmsTimeStampedData = new CMSTimeStampedDataParser(baseData_);
	}
	
	public void validateAllTokens(RisultatiVerificaTSD risultati) throws Exception {
		// Passing null for both policies makes the overload below fall back to
		// parameters.PAR_POLICY_FIRMA and parameters.PAR_POLICY_MARCA.
		validateAllTokens(risultati, null, null);
	}
	public void validateAllTokens(RisultatiVerificaTSD risultati, String pol_firma, String pol_marca) throws Exception {

		DigestCalculatorProvider digestCalculatorProvider = new BcDigestCalculatorProvider();

        ByteArrayOutputStream      bOut = new ByteArrayOutputStream();
        // The content is buffered into a byte array because it is read twice: once for the imprint
        // digest here, and again for signature verification further down.
        Streams.pipeAll(cmsTimeStampedData.getContent(), bOut);
        DigestCalculator imprintCalculator = cmsTimeStampedData.getMessageImprintDigestCalculator(digestCalculatorProvider);
        content = bOut.toByteArray();
        Streams.pipeAll(new ByteArrayInputStream(content), imprintCalculator.getOutputStream());
		byte[] digest = imprintCalculator.getDigest();

		TimeStampToken[] tokens = cmsTimeStampedData.getTimeStampTokens();
		// A container with no tokens is rejected before any result is set on risultati.
		if(tokens.length == 0) {
			throw new MalformedDataException("tsd senza timestamptoken");
		} 
		RisultatiVerificaMarca[] verificamarca = new RisultatiVerificaMarca[tokens.length];

		// The TSD integrity flags start at 0. Any CMSException or other exception from a token
		// sets them to 1, and nothing sets them back, so one failing token marks the whole
		// container.
		risultati.getVerifyChecksTSD().setIntegrityCheck(0);
		risultati.getVerifyChecksTSD().setIntegrityCodeCheck(0);
		
        String info = null;
        
		//ciclo sulle marche
        for(int i=0; i< tokens.length; i++) {
        	RisultatiVerificaMarca risultatimarca = new RisultatiVerificaMarca();
        	// Exceptions are caught per token, so the loop always goes on to the remaining tokens.
        	try {
			// If the token's imprint does not match digest, this call throws
			// ImprintDigestInvalidException. validaMarca is then skipped for that token, and only
			// the document-correspondence flags are set.
			cmsTimeStampedData.validate(digestCalculatorProvider, digest, tokens[i]);
			ByteArrayInputStream streamMarca = new ByteArrayInputStream(tokens[i].getEncoded());
			ByteArrayOutputStream impronta = new ByteArrayOutputStream();
			verifier.validaMarca(streamMarca, risultatimarca,     pol_marca == null ? parameters.PAR_POLICY_MARCA     : pol_marca,
                    parameters.PAR_FORMATCHECK.equalsIgnoreCase("1"), 
                    impronta);
	        ((VerifyChecksMarca) risultatimarca.getVerifyChecks()).setDocumentCorrespondenceCheck(0);
	        ((VerifyChecksMarca) risultatimarca.getVerifyChecks()).setDocumentCorrespondenceCodeCheck(0);
        	}
        	catch(ImprintDigestInvalidException e2) {
        		((VerifyChecksMarca) risultatimarca.getVerifyChecks()).setDocumentCorrespondenceCheck(1);
    	        ((VerifyChecksMarca) risultatimarca.getVerifyChecks()).setDocumentCorrespondenceCodeCheck(parameters.DOCUMENT_CORRISPONDENCE_NOT_VERIFIED);
        	}
        	catch(CMSException e2) {
        		e2.printStackTrace();
        		risultati.getVerifyChecksTSD().setIntegrityCheck(1);
        		risultati.getVerifyChecksTSD().setIntegrityCodeCheck(parameters.TSD_OTHER_FORMAT_ERRORS);
	            risultati.getVerifyChecksTSD().setOtherFormatMessageCheck(e2.getMessage());
        	}
        	catch(Exception e3) {
        		e3.printStackTrace();
        		risultati.getVerifyChecksTSD().setIntegrityCheck(1);
        		risultati.getVerifyChecksTSD().setIntegrityCodeCheck(parameters.TSD_OTHER_FORMAT_ERRORS);
	            risultati.getVerifyChecksTSD().setOtherFormatMessageCheck(e3.getMessage());
	        
        	}
        	// The result is stored even when the token failed, so verificamarca keeps one entry
        	// per token, in container order.
        	verificamarca[i] = risultatimarca;
        }
        risultati.setRisultatiVerificaMarca(verificamarca);
        
		info = cmsTimeStampedData.getFileName();
			
		risultati.setFileName(info);
		utils.writeLog3("Nome file tsd: "+info);
		
		// info now holds the media type, and the unsigned-document branch below tests it.
		info = cmsTimeStampedData.getMediaType();

		risultati.setMimeType(info);
		utils.writeLog3("Mime type file tsd: "+info);
        	
		PilaRisultatiVerifica pila = new PilaRisultatiVerifica();
        try {
            ByteArrayInputStream bIn = new ByteArrayInputStream(content);
            verifier.desecure(bIn, doc_senza_firma, pila,
            		pol_firma == null ? parameters.PAR_POLICY_FIRMA     : pol_firma,
            		pol_marca == null ? parameters.PAR_POLICY_MARCA     : pol_marca,
                    null, parameters.SYSTEM_DATE, parameters.PAR_CHECKNESTEDSIGNATURES.equals("1"),
                    parameters.PAR_ENABLECRLCHECK.equals("1"),
                    parameters.PAR_CERTIFICATECHECK.equals("1"),
                    parameters.PAR_BASE64ALLOWED.equals("1"),
                    parameters.PAR_TIMESTAMP_MUST_BE_PRESENT,                    
                    parameters.PAR_FORMATCHECK.equals("1"));
            System.out.println("Verifica eseguita");
            // A successful desecure overwrites any media type read from the container.
            risultati.setMimeType("file firmato pkcs7");
        }
        catch(MalformedDataException e) {
        	utils.writeLog3("\nIL FILE NON E' UN FILE FIRMATO");
        	// The mime type is replaced only when the container declares no media type; otherwise
        	// the declared one stays.
        	if(info == null) risultati.setMimeType("Documento non firmato. Tipo sconosciuto");
        }
       
        // The stack is set even when desecure threw MalformedDataException, in which case it holds
        // whatever was pushed before the failure.
        risultati.setRisultatiVerificaFirma(pila);
	}

}
