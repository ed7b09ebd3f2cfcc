/*
 * Unwraps CMS signed envelopes (p7m) with Bouncy Castle, verifies their signers and collects the
 * outcomes on a caller-supplied PilaRisultatiVerifica stack. There are two routes. The in-memory
 * route (the desecure overloads) parses the whole envelope into a CMSSignedData, optionally
 * retrying it as PEM/Base64 text. It hands the envelope to Verifyutil.verifyAndCollectInfo, and it
 * can peel nested envelopes one layer at a time. The streaming route (streamDesecure and
 * streamDetachedDesecure) builds a CMSSignedDataParser, drains the content and passes each signer
 * to Verifyutil.LeggiRisultato, so one results array is pushed per envelope. Most overloads only
 * take their missing options from the static parameters settings and delegate; the timestamp
 * methods pass straight through to Verifyutil.
 */
package evvalio;

import exceptions.MalformedDataException;
import exceptions.WrongDateException;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;

import org.bouncycastle.cms.CMSProcessable;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataParser;
import org.bouncycastle.cms.CMSTypedStream;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.TimeStampToken;
import org.bouncycastle.util.Store;
import org.bouncycastle.util.encoders.Base64;

/**
 * Has no fields and every method is static, so state travels only through arguments, the
 * parameters settings and the results stack passed in.
 */
public class verifier {
  
  
  /**
   * Turns the input into a CMSSignedData. With controlla_b64 true, the whole input is read into
   * memory so it can be retried as PEM/Base64 text when the binary parse fails. With it false, the
   * stream is parsed once. Each parse failure ends as MalformedDataException, which the
   * nested-envelope loop below relies on to detect the innermost layer.
   */
  public static CMSSignedData getCMSSigneDataDERFormat(InputStream is, boolean controlla_b64) throws Exception{
    // Start: Lettura input stream
    CMSSignedData sig = null;
    byte buffer[] = null;
    
    if (controlla_b64)
    {
      // Buffering is needed because the stream cannot be rewound after a failed binary parse; the
      // fallback rereads the same bytes from this array.
      byte[] b = util.getBytesFromIs(is, 0);
      try {
        sig = new CMSSignedData(b);//create a CMSSignedData object    
      } catch(Exception e) {
        // Fallback for text envelopes: utilInner.pemToB64 turns the bytes into Base64 text, which
        // is decoded and then parsed again.
        ByteArrayInputStream bis = new ByteArrayInputStream(b);
        ByteArrayOutputStream bos = utilInner.pemToB64(bis);    
        Base64 c = new Base64();        
        try {
          buffer = c.decode(bos.toByteArray());
        }
        catch (Exception e2)
        {
          // A decoding failure is reported as an unrecognised signature format rather than a
          // Base64 error.
          throw new MalformedDataException("Formato di firma non riconosciuto", e2);
        }
        try {
          sig = new CMSSignedData(buffer);//create a CMSSignedData object
        } catch(Exception e1) {
          // The second parse failure is also reported as MalformedDataException, so a caller sees
          // the same exception type whichever attempt failed.
          throw new MalformedDataException("Formato di firma non riconosciuto: " + e1.getMessage());
        }
      }
    }
    else
    {       
      try {
        // Without the text fallback, the stream is consumed by this single attempt and no retry is
        // possible.
        sig = new CMSSignedData(is);
      }
      catch (java.lang.ClassCastException cce)
      {
        // A ClassCastException during parsing gets its own message; every other failure gets the
        // generic one after its stack trace is printed.
        throw new MalformedDataException("Expected a CMS Signed Data", cce);
      }      
      catch (Exception e)
      {
        e.printStackTrace();
        throw new MalformedDataException("Formato di firma non riconosciuto", e);
      }
      
    }
    return sig;
  }
  
  /**
   * Rejects an envelope with no signers. A null store, a null signer collection and an empty
   * collection all log and throw a plain Exception with the same message. Because it is not a
   * MalformedDataException, the nested-envelope loop does not treat it as the end of nesting, and
   * it propagates to the caller.
   */
  public static void checkSignerInformation(CMSSignedData sig) throws Exception{
    SignerInformationStore  store = sig.getSignerInfos();
    if (store == null)
    {
      utils.writeLog2("Errore sulla struttura del file firmato: numero di firmatari 0");
      throw new Exception("Errore sulla struttura del file firmato: numero di firmatari 0");
    }
    Collection coll = store.getSigners();
    if (coll == null)
    {
      utils.writeLog2("Errore sulla struttura del file firmato: numero di firmatari 0");
      throw new Exception("Errore sulla struttura del file firmato: numero di firmatari 0");
    }
    if (!coll.iterator().hasNext())
    {
      utils.writeLog2("Errore sulla struttura del file firmato: numero di firmatari 0");
      throw new Exception("Errore sulla struttura del file firmato: numero di firmatari 0");
    }
  }
  
  /**
   * Parses and then requires at least one signer; the signatures themselves are not verified here.
   */
  public static CMSSignedData sbusta(InputStream in, boolean controlla_b64) throws Exception{
    CMSSignedData sig = getCMSSigneDataDERFormat(in, controlla_b64);
    checkSignerInformation(sig);
    return sig;
  }
  
  
  /**
   * Parses and checks the envelope, then copies its encapsulated content to out when both exist.
   * With out null only the parse and signer check run. An envelope without content is only logged,
   * and the parsed envelope is still returned.
   */
  public static CMSSignedData desecure(
      InputStream in, 
      OutputStream out, 
      boolean controlla_b64) throws Exception
  {
    // Start: Lettura input stream
    CMSSignedData sig = sbusta(in, controlla_b64);
    CMSProcessable sc = null;
    
    // Start: Scrittura documento P7M
    if (out != null)
    {
      sc = sig.getSignedContent();
      if (sc != null)
      {
        try 
        {
          if (out != null)
          {
            // The cast relies on getContent returning a byte array. Any failure while writing is
            // caught below and only logged, so the caller still receives the envelope.
            out.write((byte[])sc.getContent());
            out.flush();
            // Closes the caller's stream. A ByteArrayOutputStream ignores close, which lets the
            // nested path keep reading the buffer afterwards.
            out.close();
          }           
        } 
        catch (Exception e) 
        {
          e.printStackTrace();  
          utils.writeLog2("ERROR WHILE EXTRACTIG DATA CONTENT FROM THE SIGNED FILE");
        }
      }
      else
        utils.writeLog2("THE SIGNED FILE DOESN'T CONTAIN ANY DATA");
    }      
      return sig;
  }

  /**
   * File wrapper that takes every option from parameters. A flag is on only when its setting
   * equals the string "1". The output file is created, emptying any existing file, before the
   * signed file is parsed.
   */
  public static CMSSignedData desecure(String file_firmato, String file_sbustato, 
	      PilaRisultatiVerifica risultati) throws Exception{
	  FileInputStream in = new FileInputStream(file_firmato);
	  FileOutputStream out = new FileOutputStream(file_sbustato);
	  CMSSignedData signature = desecure(in, out, risultati, parameters.PAR_POLICY_FIRMA, parameters.PAR_POLICY_MARCA, null, parameters.SYSTEM_DATE, 
			  parameters.PAR_CHECKNESTEDSIGNATURES.equals("1"), parameters.PAR_ENABLECRLCHECK.equals("1"), parameters.PAR_CERTIFICATECHECK.equals("1"), 
			  parameters.PAR_BASE64ALLOWED.equals("1"), parameters.PAR_TIMESTAMP_MUST_BE_PRESENT, parameters.PAR_FORMATCHECK.equals("1"));
      try { if (out != null) out.close();} catch (Exception e) {}
      try { if (in != null) in.close();} catch (Exception e) {}
	  return signature;
  } 
  
  /**
   * Like the previous wrapper but with caller-supplied policies, reference date and nesting flag.
   * Only pol_firma gets a default when null; pol_marca is passed on as given.
   */
  public static CMSSignedData desecure(String signedFile, String originalFile, PilaRisultatiVerifica risultati,
      String pol_firma, String pol_marca, Date data, int rif_date, boolean trova_firme_annidate) throws Exception{
    if (pol_firma == null)
    	pol_firma = parameters.PAR_POLICY_FIRMA;
      FileInputStream in = new FileInputStream(signedFile);
      FileOutputStream out = new FileOutputStream(originalFile);
      CMSSignedData signature = desecure(in, out, risultati, pol_firma, pol_marca, data, rif_date, trova_firme_annidate, 
      parameters.PAR_ENABLECRLCHECK.equals("1"), parameters.PAR_CERTIFICATECHECK.equals("1"), parameters.PAR_BASE64ALLOWED.equals("1"), parameters.PAR_TIMESTAMP_MUST_BE_PRESENT, parameters.PAR_FORMATCHECK.equals("1"));
      try { if (out != null) out.close();} catch (Exception e) {}
      try { if (in != null) in.close();} catch (Exception e) {}
    return signature;
  }
  
  /**
   * Variant where originalFile may be null. out then stays null, so the envelope is verified but
   * its content is written nowhere, on both the nested and the plain route.
   */
  public static CMSSignedData desecure(String signedFile, String originalFile, PilaRisultatiVerifica risultati,
      String pol_firma, String pol_marca, Date data, int rif_date, boolean trova_firme_annidate, boolean check_crl, boolean controlla_certificato, boolean b64) throws Exception{
    if (pol_firma == null)
		pol_firma = parameters.PAR_POLICY_FIRMA;
	  FileInputStream in = new FileInputStream(signedFile);
	  FileOutputStream out = null;
	  if (originalFile != null)
		out = new FileOutputStream(originalFile);
	  CMSSignedData signature = desecure(in, out, risultati, pol_firma, pol_marca, data, rif_date, trova_firme_annidate, check_crl, controlla_certificato, b64, parameters.PAR_TIMESTAMP_MUST_BE_PRESENT, parameters.PAR_FORMATCHECK.equals("1"));
	  try { if (out != null) out.close();} catch (Exception e) {}
	  try { if (in != null) in.close();} catch (Exception e) {}
	return signature;
  } 
  
  /**
   * Variant with every option explicit. Here originalFile must be non-null, since FileOutputStream
   * rejects a null name with a NullPointerException.
   */
  public static CMSSignedData desecure(String signedFile, String originalFile, PilaRisultatiVerifica risultati,
	      String pol_firma, String pol_marca, Date data, int rif_date, boolean trova_firme_annidate, boolean check_crl, boolean controlla_certificato, boolean b64,
	      int timestamp_must_be_present, boolean formatcheck) throws Exception{
	    if (pol_firma == null)
    	pol_firma = parameters.PAR_POLICY_FIRMA;
    FileInputStream in = new FileInputStream(signedFile);
    FileOutputStream out = new FileOutputStream(originalFile);
    CMSSignedData signature = desecure(in, out, risultati, pol_firma, pol_marca, data, rif_date, trova_firme_annidate, check_crl, controlla_certificato, b64, timestamp_must_be_present, formatcheck);
    try { if (out != null) out.close(); if (in != null) in.close();} catch (Exception e) {}
	return signature;
  } 
  
  
  
  /**
   * Sbusta e verifica le firme iniettate nel file p7m. Tutto in un solo passaggio.
   * @param signed_file_name - il nome del file p7m
   * @param original_file_name - il file originale sbustato. verrà utilizzato lo stream (no affastellamento in RAM)
   * @param risultati - per accumulare i risultati della verifica
   * @param pol_firma - policy di firma
   * @param pol_marca - policy di marca
   * @param data - data di riferimento. se null viene ignorata. 
   * @param rif_date - cosa controllare sulla data di riferimento
   * @param check_crl - true->la crl deve essere valida e completa
   * @param controlla_certificato - true -> controlla il certificato
   * @return
   * @throws Exception
   */
  public static CMSSignedDataParser streamDesecure(
		      String signed_file_name, String original_file_name, PilaRisultatiVerifica risultati,
		      String pol_firma, String pol_marca, Date data, int rif_date, 
		      boolean check_crl, boolean controlla_certificato, int timestamp_must_be_present, boolean formatcheck, boolean ispades) throws Exception{		    

	// Start: Lettura input stream
	FileInputStream in = new FileInputStream(signed_file_name);
	// The output file is opened before verification starts, so it exists even when verification
	// throws.
	FileOutputStream out = new FileOutputStream(original_file_name);
	
	// Second stream over the same signed file. The first one is consumed by the verifying parser
	// and cannot be reused to copy the content.
	FileInputStream in2 = null;
	
	// Step1: Dedure ed estrai i risultati della verifica
	CMSSignedDataParser parser = streamDesecure(in, risultati, pol_firma, pol_marca, data, rif_date, check_crl, controlla_certificato, timestamp_must_be_present, formatcheck, ispades);

	try
	{	
		// Step2: Il documento originale viene scritto nel file original_file_name.
		if (original_file_name != null)
		{
			// Aprilo di nuovo per questione di stream.
			in2 = new FileInputStream(signed_file_name);
			
			// A fresh parser over the second stream is used only to copy the content.
			CMSSignedDataParser sig = new CMSSignedDataParser(new JcaDigestCalculatorProviderBuilder().setProvider("BC").build(), in2);
		    
			// Start: Scrittura documento P7M
		    if (out != null)
		    {
		    	if (sig!= null) 
		    	{
					try 
					{
						// For an envelope without encapsulated content getSignedContent gives
						// null; the exception is caught and logged, and the output file is left
						// empty.
						InputStream ins = sig.getSignedContent().getContentStream();
						byte buffer[] = new byte[parameters.PAR_STREAMBUFFERSIZE];
						// Copies in chunks of PAR_STREAMBUFFERSIZE and writes only the len bytes
						// actually read. For example, 10000 bytes with a 4096 buffer are written
						// as 4096, 4096 and 1808, and read then returns -1.
						int len = ins.read(buffer);
						
						while (len != -1)
						{
							out.write(buffer, 0, len);
							len = ins.read(buffer);
						}
						
						// out is closed again in the finally block; that second close is ignored.
						out.close();				
					} 
					catch (Exception e) 
					{
						e.printStackTrace();	
						utils.writeLog2("ERROR WHILE EXTRACTIG DATA CONTENT FROM THE SIGNED FILE");
					}				
		    	}
		    	else
		        utils.writeLog2("THE SIGNED FILE DOESN'T CONTAIN ANY DATA");
		    }      
		}
	}
	catch (Exception e)
	{
        e.printStackTrace();
        utils.writeLog2("Errore scrittura contenuto documento sbustato: ");
    }
    finally
	{
      try { if (out != null) out.close();} catch (Exception e) {}
      try { if (in2 != null) in2.close();} catch (Exception e) {}
	}
    // The first input is closed only after verification and copying are both done.
    try { if (in != null) in.close();} catch (Exception e) {}
    return parser;
  } 
  
  /**
   * Stream verification with every option from parameters, no reference date and PAdES marking
   * off; the caller keeps ownership of input.
   */
  public static CMSSignedDataParser streamDesecure(
	      InputStream input, PilaRisultatiVerifica risultati) throws Exception{	
	  
	return streamDesecure(input, risultati, parameters.PAR_POLICY_FIRMA, parameters.PAR_POLICY_MARCA, 
	  null, parameters.SYSTEM_DATE, parameters.PAR_ENABLECRLCHECK.equals("1"), parameters.PAR_CERTIFICATECHECK.equals("1"),  parameters.PAR_TIMESTAMP_MUST_BE_PRESENT, 
	  parameters.PAR_FORMATCHECK.equals("1"), false);
	} 
  
  /**
   * Same defaults as above, on a file; the stream opened here is closed before returning.
   */
  public static CMSSignedDataParser streamDesecure(
	      String signedFile, PilaRisultatiVerifica risultati) throws Exception{
	FileInputStream in = new FileInputStream(signedFile);
	CMSSignedDataParser signature = streamDesecure(in, risultati, parameters.PAR_POLICY_FIRMA, parameters.PAR_POLICY_MARCA, 
	  null, parameters.SYSTEM_DATE, parameters.PAR_ENABLECRLCHECK.equals("1"), parameters.PAR_CERTIFICATECHECK.equals("1"),  parameters.PAR_TIMESTAMP_MUST_BE_PRESENT, 
	  parameters.PAR_FORMATCHECK.equals("1"), false);
	try { if (in != null) in.close();} catch (Exception e) {}
	return signature;
  } 
  
  /**
   * Verifies the file with default options, then copies its content to original_file_name in a
   * second pass. Unlike the longer file overload, the output file is opened only when the envelope
   * has encapsulated content, so a detached envelope leaves no file behind.
   */
  public static CMSSignedDataParser streamDesecure(
      String signed_file_name, String original_file_name, PilaRisultatiVerifica risultati) throws Exception
  {
    FileInputStream in = null;
	FileOutputStream out = null;
	
	FileInputStream in2 = null;
	
	// Step1: Dedure ed estrai i risultati della verifica
	CMSSignedDataParser parser = streamDesecure(signed_file_name, risultati);
	
	
	// Checked after verification. A parser without encapsulated content reports null here, and in
	// that case nothing is opened or written.
	if (parser.getSignedContent() != null)
	{
		try
		{
			in = new FileInputStream(signed_file_name);
			out = new FileOutputStream(original_file_name);
			// Step2: Il documento originale viene scritto nel file original_file_name.
			if (original_file_name != null)
			{
				// Aprilo di nuovo per questione di stream.
				in2 = new FileInputStream(signed_file_name);
				
				// A new parser over a fresh stream is needed because the verifying pass has
				// already consumed the first one.
				CMSSignedDataParser sig = new CMSSignedDataParser(new JcaDigestCalculatorProviderBuilder().setProvider("BC").build(), in2);
			    
				// Start: Scrittura documento P7M
			    if (out != null)
			    {
			    	if (sig!= null) 
			    	{
						try 
						{
							// The same chunked copy as in the longer overload; a read error stops
							// the copy and is only logged.
							InputStream ins = sig.getSignedContent().getContentStream();
							byte buffer[] = new byte[parameters.PAR_STREAMBUFFERSIZE];
							int len = ins.read(buffer);
							
							while (len != -1)
							{
								out.write(buffer, 0, len);
								len = ins.read(buffer);
							}
						} 
						catch (Exception e) 
						{
							e.printStackTrace();	
							utils.writeLog2("ERROR WHILE EXTRACTIG DATA CONTENT FROM THE SIGNED FILE");
						}				
			    	}
			    	else
			        utils.writeLog2("THE SIGNED FILE DOESN'T CONTAIN ANY DATA");
			    }      
			}
		}
		catch (Exception e)
		{
	        e.printStackTrace();
	        utils.writeLog2("Errore scrittura contenuto documento sbustato: ");
	    }
	    finally
		{
	      // out, in2 and in are closed together, each in its own try, so one failing close does
	      // not skip the others.
	      try { if (out != null) out.close();} catch (Exception e) {}
	      try { if (in2 != null) in2.close();} catch (Exception e) {}
	      try { if (in != null) in.close();} catch (Exception e) {}
		}
	}
    return parser;
  } 
  
  
  /**
   * Streaming parse that only checks for signers: the content is drained and at least one signer
   * must be present; more than one is accepted. No signature is verified and nothing is pushed on
   * a results stack.
   */
  public static CMSSignedDataParser sbustaOneSigner(InputStream in) throws Exception{
	    // Start: Lettura input stream
	    CMSSignedDataParser sig = new CMSSignedDataParser(new JcaDigestCalculatorProviderBuilder().setProvider("BC").build(), 
	    		new BufferedInputStream(in, parameters.PAR_STREAMBUFFERSIZE));
	    
	    // Fondamentale per l'aggiornamento delle informazioni interne del parser
	    sig.getSignedContent().drain();
	    
	    // The signer infos follow the content in the stream, which is why the drain above must
	    // come first. The three checks match checkSignerInformation.
	    SignerInformationStore  store = sig.getSignerInfos();
	    if (store == null)
	    {
	      utils.writeLog2("Errore sulla struttura del file firmato: numero di firmatari 0");
	      throw new Exception("Errore sulla struttura del file firmato: numero di firmatari 0");
	    }
	    Collection coll = store.getSigners();
	    if (coll == null)
	    {
	      utils.writeLog2("Errore sulla struttura del file firmato: numero di firmatari 0");
	      throw new Exception("Errore sulla struttura del file firmato: numero di firmatari 0");
	    }
	    if (!coll.iterator().hasNext())
	    {
	      utils.writeLog2("Errore sulla struttura del file firmato: numero di firmatari 0");
	      throw new Exception("Errore sulla struttura del file firmato: numero di firmatari 0");
	    }
	    return sig;
	  }
  
  /**
   * Sbusta e verifica le firme iniettate nel file p7m. Tutto in un solo passaggio.
   * @param in - lo stream del file p7m
   * @param risultati - per accumulare i risultati della verifica
   * @return
   * @throws Exception
   */
  public static CMSSignedDataParser streamDesecure(InputStream in, 
		PilaRisultatiVerifica risultati, String pol_firma, String pol_marca, Date data, 
		int rif_date, boolean check_crl, boolean controlla_certificato, int timestamp_must_be_present, boolean formatcheck, boolean ispades) throws Exception{
	  // Wraps the caller's stream in a buffer of PAR_STREAMBUFFERSIZE bytes and builds an
	  // attached-content parser; the verification itself happens in the private overload.
	  if (pol_firma == null) pol_firma = parameters.PAR_POLICY_FIRMA;
      BufferedInputStream bis = new BufferedInputStream(in, parameters.PAR_STREAMBUFFERSIZE);
      CMSSignedDataParser parser = new CMSSignedDataParser(new JcaDigestCalculatorProviderBuilder().setProvider("BC").build(), bis);      
      return streamDesecure(parser, risultati, pol_firma, pol_marca, data, rif_date, check_crl, controlla_certificato, timestamp_must_be_present, formatcheck, ispades);      
 } 
  
  public static CMSSignedDataParser streamDesecure(InputStream original_file, InputStream signed_file, 
	        PilaRisultatiVerifica risultati, String pol_firma, String pol_marca, Date data, 
		int rif_date, boolean check_crl, boolean controlla_certificato, int timestamp_must_be_present, boolean formatcheck, boolean ispades) throws Exception{
	  // Detached variant: original_file supplies the signed content from outside, and signed_file
	  // holds only the envelope.
	  if (pol_firma == null) pol_firma = parameters.PAR_POLICY_FIRMA;
        BufferedInputStream bis = new BufferedInputStream(signed_file, parameters.PAR_STREAMBUFFERSIZE);
        // Wrapping the external data in a CMSTypedStream lets the parser digest it while it
        // drains, which the signer check needs.
        CMSSignedDataParser parser = new CMSSignedDataParser(new JcaDigestCalculatorProviderBuilder().setProvider("BC").build(), new CMSTypedStream(original_file), bis);
        return streamDesecure(parser, risultati, pol_firma, pol_marca, data, rif_date, check_crl, controlla_certificato, timestamp_must_be_present, formatcheck, ispades);
 } 
  
  /**
   * Shared verification core for every streaming route. It drains any content so that digests are
   * computed and the signer infos can be read. It then builds one RisultatiVerifica per signer and
   * pushes them all as a single entry. An envelope without signers is not rejected here; it pushes
   * an empty array.
   */
  private static CMSSignedDataParser streamDesecure(CMSSignedDataParser parser, PilaRisultatiVerifica risultati, String pol_firma, String pol_marca, Date data, 
			int rif_date, boolean check_crl, boolean controlla_certificato, int timestamp_must_be_present, boolean formatcheck, boolean ispades) throws Exception
  {	    
	// Fondamentale per l'aggiornamento delle informazioni interne del parser
	if (parser.getSignedContent()!= null)
		parser.getSignedContent().drain();

    // Read after draining; in streaming mode the signer infos are available only once the content
    // has been consumed.
    SignerInformationStore signers = parser.getSignerInfos();
    Collection cs = signers.getSigners();
    Iterator it = cs.iterator();
    Store certstore = parser.getCertificates();
    
    int size = cs.size();
    // Sized from the collection and filled in the same iteration order, so index i stays below
    // size.
    RisultatiVerifica[] risultativerifica = new RisultatiVerifica[size];
    
    int i = 0;
    while(it.hasNext())
    {
      SignerInformation signer = (SignerInformation)it.next();
      risultativerifica[i] = new RisultatiVerifica();
      risultativerifica[i].setSignerInformation(signer);
      
      // PAdES flags are set only when ispades is true; otherwise the result keeps whatever
      // defaults RisultatiVerifica has.
      if(ispades)
      {
    	  risultativerifica[i].setIsPAdes(true);
    	  if(formatcheck)
    	  {
    		  risultativerifica[i].setPadesFormatCheck(true);
    	  }
    	  else
    	  {
    		  risultativerifica[i].setPadesFormatCheck(false);
    	  }
      }
      
      // Each signer is checked against the certificates carried in the envelope itself
      // (certstore), with the reference date and signature policy.
      Verifyutil.LeggiRisultato(signer, risultativerifica[i], certstore, 
	      data, rif_date, pol_firma, check_crl, controlla_certificato, formatcheck);
      i++;
    }
    
    // A single push after the loop, so all signers of one envelope share one stack entry.
    risultati.pushRisultati(risultativerifica);
    return parser;
  }
  
  /**
   * Detached verification of two files with every option from parameters.
   */
  public static CMSSignedDataParser streamDetachedDesecure(String signed_file_name, String original_file_name, PilaRisultatiVerifica risultati, boolean ispades) throws Exception
  {	    
	  return streamDetachedDesecure(signed_file_name, original_file_name, risultati, parameters.PAR_POLICY_FIRMA, 
			  parameters.PAR_POLICY_MARCA, null, parameters.SYSTEM_DATE, parameters.PAR_ENABLECRLCHECK.equals("1"), parameters.PAR_CERTIFICATECHECK.equals("1"),
			  parameters.PAR_TIMESTAMP_MUST_BE_PRESENT, parameters.PAR_FORMATCHECK.equals("1"), ispades);
  }
  
  /**
   * Opens the envelope and the data file, verifies them as a detached pair and closes both;
   * nothing is written out.
   */
  public static CMSSignedDataParser streamDetachedDesecure(String signed_file_name, String original_file_name, PilaRisultatiVerifica risultati,
      String pol_firma, String pol_marca, Date data, int rif_date, boolean check_crl, boolean controlla_certificato, int timestamp_must_be_present, boolean formatcheck, boolean ispades) throws Exception
  {
    
    InputStream signed_stream = new FileInputStream(signed_file_name);
    InputStream data_stream = new FileInputStream(original_file_name);
      
    CMSSignedDataParser parser = streamDetachedDesecure(signed_stream, data_stream, 
    		risultati, pol_firma, pol_marca, data, 
    		rif_date, check_crl, controlla_certificato, timestamp_must_be_present, formatcheck, ispades);
    try { signed_stream.close(); data_stream.close(); } catch (Exception e) {}
    
    return parser;
  }
  
  /**
   * Detached verification on caller streams. On success the streams are left open for the caller.
   * On any failure both are closed before the exception is rethrown, so the caller must not use
   * them after an error.
   */
  public static CMSSignedDataParser streamDetachedDesecure(InputStream signed_stream, InputStream data_stream, PilaRisultatiVerifica risultati,
	      String pol_firma, String pol_marca, Date data, int rif_date, boolean check_crl, boolean controlla_certificato, int timestamp_must_be_present, boolean formatcheck, boolean ispades) throws Exception{   
	    CMSSignedDataParser parser = null;
	  try{
	      BufferedInputStream bis = new BufferedInputStream(signed_stream, parameters.PAR_STREAMBUFFERSIZE);
	      // The data stream becomes the external content that the envelope's signatures are
	      // checked against.
	      parser = new CMSSignedDataParser(new JcaDigestCalculatorProviderBuilder().setProvider("BC").build(), new CMSTypedStream(data_stream), bis);
	      streamDesecure(parser, 
	              risultati, pol_firma, pol_marca, data, rif_date, check_crl, controlla_certificato, timestamp_must_be_present, formatcheck, ispades);
		}catch (Exception e) {
				try{
					e.printStackTrace();
					if (data_stream != null)
						data_stream.close();
					if (signed_stream != null)
						signed_stream.close();
					}catch(Exception e1){}
				throw e;
		}
	  
	    return parser;
 } 

  
  /**
   * Sbusta e verifica le firme iniettate nel file p7m. Tutto in un solo passaggio.
   * @param is - lo stream del file p7m
   * @param out - lo stream del file originale sbustato
   * @param risultati - per accumulare i risultati della verifica
   * @return
   * @throws Exception
   */
  public static CMSSignedData desecure(
      InputStream is, 
      OutputStream out, 
      PilaRisultatiVerifica risultati) throws Exception
  {
    // Stream verification and unwrapping with every option from parameters, including whether
    // nested envelopes are searched.
    return desecure(is, out, risultati, parameters.PAR_POLICY_FIRMA, parameters.PAR_POLICY_MARCA, null, parameters.SYSTEM_DATE, 
    		parameters.PAR_CHECKNESTEDSIGNATURES.equals("1"), parameters.PAR_ENABLECRLCHECK.equals("1"), 
    		parameters.PAR_CERTIFICATECHECK.equals("1"), parameters.PAR_BASE64ALLOWED.equals("1"), 
    		parameters.PAR_TIMESTAMP_MUST_BE_PRESENT, parameters.PAR_FORMATCHECK.equals("1"));
  }
  
  /**
   * Sbusta e verifica le firme iniettate nel file p7m. Tutto in un solo passaggio.
   * @param in - lo stream del file p7m
   * @param out - lo stream del file originale sbustato
   * @param risultati - per accumulare i risultati della verifica
   * @param pol_firma - policy di firma
   * @param pol_marca - policy di marca
   * @param data - data di riferimento. se null viene ignorata. 
   * @param rif_date - cosa controllare sulla data di riferimento
   * @param check_crl - true->la crl deve essere valida e completa
   * @param controlla_certificato - true -> controlla il certificato
   * @param controlla_b64 - true -> controlla l'encoding base64 del file p7m
   * @return
   * @throws Exception
   */
  public static CMSSignedData desecure(
      InputStream in, 
      OutputStream out, 
      PilaRisultatiVerifica risultati,
      String pol_firma, String pol_marca, Date data, int rif_date, boolean trova_firme_annidate, boolean check_crl, boolean controlla_certificato, boolean controlla_b64, int timestamp_must_be_present, boolean formatcheck) throws Exception
  {
    // Chooses between the two unwrapping routes. With nesting on, the outer content goes to a
    // memory buffer so it can be parsed again layer by layer, and only the innermost content
    // reaches out. With nesting off, the outer content is written straight to out and then
    // verified.
    if (pol_firma == null) { pol_firma = parameters.PAR_POLICY_FIRMA; }
    ByteArrayOutputStream baos = null;
    CMSSignedData signature = null;
    if (trova_firme_annidate)
    {
      baos = new ByteArrayOutputStream();
      // The first unwrap fills baos with the outer envelope's content, which may itself be another
      // envelope.
      signature = desecure(in, baos, controlla_b64);
      CMSSignedData cms = desecure(signature, baos, risultati, pol_firma, pol_marca, data, rif_date, trova_firme_annidate, check_crl, controlla_certificato, controlla_b64, timestamp_must_be_present, formatcheck);      
      if (out != null)
        out.write(baos.toByteArray());
      return cms;    
    }
    else
    { 
      // On this route desecure(in, out, b64) writes the content and closes out before verification
      // runs.
      signature = desecure(in, out, controlla_b64);
      CMSSignedData cms = desecure(signature, out, risultati, pol_firma, pol_marca, data, rif_date, trova_firme_annidate, check_crl, controlla_certificato, controlla_b64, timestamp_must_be_present, formatcheck);
      return cms;
    }
  }
  
  /**
   * Verifies an already parsed envelope and, if asked, the envelopes nested in its content. A
   * reference date later than the current clock is refused with WrongDateException. The outermost
   * envelope is returned; inner layers are only verified.
   */
  public static CMSSignedData desecure(
	      CMSSignedData signature,
	      OutputStream out, 
	      PilaRisultatiVerifica risultati,
	      String pol_firma, String pol_marca, Date data, int rif_date, boolean trova_firme_annidate, boolean check_crl, boolean controlla_certificato, boolean controlla_b64, int timestamp_must_be_present, boolean formatcheck) throws Exception{
	    ByteArrayOutputStream baos = null;
	    byte[] b = null;
	    CMSSignedData cms = null;
	    // A null date skips the future-date check entirely; it is compared with the system clock
	    // at the time of the call.
	    if (data != null)
	    {
	      Date oggi_d = new Date();
	      long oggi = oggi_d.getTime();
	      long current = data.getTime();
	      if (current > oggi)
	      {
	        utils.writeLog1("Non e' possibile eseguire la verifica ad una data futura: " + data);
	        throw new WrongDateException("Data futura non accettata");
	      }
	    }
	    // The outer envelope is verified before any inner layer is looked at.
	    Verifyutil.verifyAndCollectInfo(signature, risultati, data, rif_date, pol_firma, pol_marca, check_crl, controlla_certificato, timestamp_must_be_present, formatcheck);
	    if (trova_firme_annidate)
	    {
	      // Nested mode needs out to be the in-memory buffer that already holds the outer content,
	      // because the bytes are read back from it. Anything else, including null, raises a plain
	      // Exception with no message.
	      if (!(out instanceof ByteArrayOutputStream))
	      {
	        throw new Exception();
	      }
	      b = ((ByteArrayOutputStream)out).toByteArray();
	      boolean trovato = true;
	      // The loop ends only through MalformedDataException, when the current bytes no longer
	      // parse as CMS. Any other exception, such as the zero-signer check or a verification
	      // error, leaves the method.
	      while (trovato)
	      {      
	        ByteArrayInputStream bais = new ByteArrayInputStream(b);
	        baos = new ByteArrayOutputStream();
	        try        
	        {  
	          cms = desecure(bais, baos, controlla_b64);
	          Verifyutil.verifyAndCollectInfo(cms, risultati, data, rif_date, pol_firma, pol_marca, check_crl, controlla_certificato, timestamp_must_be_present, formatcheck);
	          // Moves one layer inward: b becomes the content of the envelope just verified.
	          b = baos.toByteArray();
	          baos.close();
	        }
	        catch (MalformedDataException e)
	        {
	          // At this point b holds the first layer that is not an envelope, which is the
	          // document itself.
	          trovato = false;
	          if (out != null)
	          {
	            ((ByteArrayOutputStream)out).reset();
	            out.write(b);
	          }
	        }
	      }
	      return signature;
	    }
	    else return signature;
	  }

  /**
   * Data una firma ed un riferimento a una pila di risultati, effettua la verifica di firma
   * e sostituisce l'ultimo risultato contenuto nella pila con quello prodotto.
   * Deve esiste almeno un record di firma, altrimento non viene riempito
   * @param signed
   * @param risultati
   * @param data
   * @param rif_date
   * @param pol_firma
   * @param pol_marca
   * @param check_crl
   * @param controlla_certificato
   * @throws Exception
   */
  public static void replaceLastResult(
      CMSSignedData signed,
      PilaRisultatiVerifica risultati, 
      Date data,
      int rif_date,
      String pol_firma, String pol_marca, boolean check_crl, boolean controlla_certificato, int timestamp_must_be_present, boolean formatcheck) throws Exception
  {
    // Verifies signed into a fresh stack and uses its top entry to replace an entry on the
    // caller's stack through replaceFirst. When the fresh stack yields no entry, replaceFirst is
    // not called and the caller's stack is left as it was.
    if (pol_firma == null)
      pol_firma = parameters.PAR_POLICY_FIRMA;
    
    PilaRisultatiVerifica pila = new PilaRisultatiVerifica();
    Verifyutil.verifyAndCollectInfo(signed, pila, data, rif_date, pol_firma, pol_marca, check_crl, controlla_certificato, timestamp_must_be_present, formatcheck);
    
    RisultatiVerifica[] ris = pila.topRisultati();
    RisultatiVerifica[] ris2 = null;
    
    if (ris == null)
      ris2 = risultati.headRisultati();
    else 
      risultati.replaceFirst(ris);
    utils.writeLog4("Elenco firme dopo modifica");
    // Logs the fresh stack, not the caller's.
    pila.print();
    return;
  }
  
  /**
   * Pass-through to Verifyutil; the timestamp is checked against the document without a
   * certificate check.
   */
  public static void validaMarcaNoCertificatoCheck(
		  InputStream inresp, 
		  InputStream documento, 
		  RisultatiVerificaMarca risultati, boolean formatcheck, ByteArrayOutputStream impronta) 
		  throws Exception{
	Verifyutil.validaMarcaNoCertificatoCheck(inresp, documento, risultati, formatcheck, impronta);
  } 
  
  
  /**
   * Timestamp check of a file using the default timestamp policy and the format-check setting from
   * parameters.
   */
  public static TimeStampToken validaMarca(String secureFile, RisultatiVerificaMarca risultati, ByteArrayOutputStream impronta) 
                              throws Exception
  {
	return Verifyutil.validaMarca(secureFile, risultati, parameters.PAR_POLICY_MARCA, parameters.PAR_FORMATCHECK.equals("1"), impronta);
  } 
  /**
   * As above with a caller policy; a null pol_marca falls back to the default.
   */
  public static TimeStampToken validaMarca(String secureFile, RisultatiVerificaMarca risultati, String pol_marca, boolean formatcheck, ByteArrayOutputStream impronta) 
  throws Exception
{
	if (pol_marca == null)
		pol_marca = parameters.PAR_POLICY_MARCA;
	return Verifyutil.validaMarca(secureFile, risultati, pol_marca, formatcheck, impronta);
} 
  

    /**
     * Stream form of the default timestamp check.
     */
    public static TimeStampToken validaMarca(InputStream inresp, 
                               RisultatiVerificaMarca risultati, ByteArrayOutputStream impronta)
                        throws Exception{
		return Verifyutil.validaMarca(inresp, risultati, parameters.PAR_POLICY_MARCA, parameters.PAR_FORMATCHECK.equals("1"), impronta);	
	} 
    
    /**
     * Stream form with a caller policy; a null pol_marca falls back to the default.
     */
    public static TimeStampToken validaMarca(InputStream inresp, 
            RisultatiVerificaMarca risultati, String pol_marca, boolean formatcheck, ByteArrayOutputStream impronta)
     throws Exception{
    	if (pol_marca == null)
			pol_marca = parameters.PAR_POLICY_MARCA;
			return Verifyutil.validaMarca(inresp, risultati, pol_marca, formatcheck, impronta);
	} 

  /**
   * Checks that a timestamp matches a document given as bytes; is_hash is passed on to Verifyutil
   * unchanged.
   */
  public static void verificaCorrispondenzaMarca(byte[] documento, 
                     RisultatiVerificaMarca risultati, TimeStampToken tsToken, boolean is_hash) throws Exception
  {
    Verifyutil.verificaCorrispondenzaMarca(documento, risultati, tsToken, is_hash);
  } 
  
  /**
   * Same match check with the document given as a String, passed on to Verifyutil.
   */
  public static void verificaCorrispondenzaMarca(String documento, 
                     RisultatiVerificaMarca risultati, TimeStampToken tsToken, boolean is_hash) throws Exception
  {
    Verifyutil.verificaCorrispondenzaMarca(documento, risultati, tsToken, is_hash);
  } 
  

  
  /**
   * Verifies a file with a caller-chosen signature policy and discards the content. out is null,
   * and even with nesting on only the internal buffer is filled, so nothing is written.
   */
  public static void desecure(String file_firmato, PilaRisultatiVerifica pilaRisultati, String pol) throws Exception
  {  
    FileInputStream is = new FileInputStream(file_firmato);
    desecure(is, null, pilaRisultati, pol, parameters.PAR_POLICY_MARCA, null, parameters.SYSTEM_DATE, parameters.PAR_CHECKNESTEDSIGNATURES.equals("1"), 
    		parameters.PAR_ENABLECRLCHECK.equals("1"), parameters.PAR_CERTIFICATECHECK.equals("1"), parameters.PAR_BASE64ALLOWED.equals("1"),
    		parameters.PAR_TIMESTAMP_MUST_BE_PRESENT, parameters.PAR_FORMATCHECK.equals("1"));
    is.close();
    return;
  }
  
  /**
   * Public entry that only supplies the default signature policy when pol_firma is null, then
   * delegates to Verifyutil.
   */
  public static void verifyAndCollectInfo(        
      CMSSignedData signature, 
      PilaRisultatiVerifica pilaRisultati, Date data, int rif_date, String pol_firma, String pol_marca, boolean check_crl, boolean controlla_certificato, int timestamp_must_be_present, boolean formatcheck) throws Exception
  { 
    if (pol_firma == null)
      pol_firma = parameters.PAR_POLICY_FIRMA;
    Verifyutil.verifyAndCollectInfo(signature, pilaRisultati, data, rif_date, pol_firma, pol_marca, check_crl, controlla_certificato, timestamp_must_be_present, formatcheck);
  }

  
}
