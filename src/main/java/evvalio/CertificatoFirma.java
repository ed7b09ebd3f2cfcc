/*
 * Signature-certificate layer over Certificato. Check copies the signer id and subject-DN
 * attributes into the verification results and records in VerifyChecks whether a signer id was
 * found. The get* methods turn check codes already stored in the results into paired lists, with
 * messages in v[0] and Integer codes in v[1] at the same index. The overrides add their entries
 * after the lists built by the superclass, except getWarnings, which builds fresh lists. For the
 * format and digest mismatches, a check flag above 0 makes getFormatErrors report an error, while
 * a flag of 0 makes getWarnings report the same finding as a warning.
 */
package evvalio;

import certificateinfo.CertificateParse;

import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Vector;

public abstract class CertificatoFirma extends Certificato{

	public CertificatoFirma(X509Certificate _certificato, String _cartella, Boolean _check_crl) throws Exception {
		super(_certificato, _cartella, _check_crl);
	}

	@Override
	public boolean Check(Risultati risultati) throws Exception
	{
		boolean flag=true;
		String classe = this.getClass().getName();
		int ind = classe.lastIndexOf('.');
		if(ind >0){
			classe = classe.substring(ind+1);
		}
		
		// The cast to VerifyChecks comes before the instanceof test, so Check needs a VerifyChecks
		// for any results; the DN steps below also cast to RisultatiVerifica without a test.
		VerifyChecks vc = (VerifyChecks)risultati.getVerifyChecks();
		if(risultati instanceof RisultatiVerifica){
			String idSigner = this.leggiIDSigner();
			// Both a null and an empty signer id mark the CF check as failed with
			// USER_ID_NOT_FOUND and make Check return false; only a non-empty id clears both
			// codes.
			if(idSigner !=null){
				if (idSigner.length()<1){
					vc.setCFCheck(1);
					vc.setCFCodeCheck(parameters.USER_ID_NOT_FOUND);
					flag=false;
				}
				else{
					vc.setCFCheck(0);
					vc.setCFCodeCheck(0);
					((RisultatiVerifica)risultati).setSignerId(idSigner);
				}
			} else{
				((RisultatiVerifica)risultati).setSignerId(idSigner);
				vc.setCFCheck(1);
				vc.setCFCodeCheck(parameters.USER_ID_NOT_FOUND);
				flag=false;
			}
		}
		
		String DN = cert.getSubjectDN().toString();
		String GN = CertificateParse.getPartFromDN(DN, "GivenName"); //g
		String SN = CertificateParse.getPartFromDN(DN, "SurName"); //sn
		if(GN!=null)((RisultatiVerifica)risultati).setGivenName(GN);
		if(SN!=null)((RisultatiVerifica)risultati).setSurname(SN);
		
		String CN = CertificateParse.getPartFromDN(DN, "cn");
		if(CN!=null)((RisultatiVerifica)risultati).setCN(CN);

		// Unlike the other attributes, the title is passed to the results even when it is null.
		String title = CertificateParse.getPartFromDN(DN, "t");
		((RisultatiVerifica)risultati).setTitle(title);
		
		String data = CertificateParse.getSubjectDirectoryDateOfBirth(cert);
		if(data !=null){
			((RisultatiVerifica)risultati).setSubjectDirectoryDateOfBirth(data);
		}

		String desc = CertificateParse.getPartFromDN(DN, "description");
		// Falls back to the numeric OID of the description attribute when the named lookup finds
		// nothing; the value is stored as the Eori.
		if(desc ==null){
			desc = CertificateParse.getPartFromDN(DN, "2.5.4.13");
		}
		if(desc !=null){
			((RisultatiVerifica)risultati).setEori(desc);
		}
		
		
		return flag;
	}

	@Override
	/**
	 * Non esegue alcuna verifica aggiuntiva sul formato del certificato firma.
	 */
	public void verificaFormato(Risultati _risultati,Date dataverifica)throws Exception
	{
	}///fine metodo

	@Override
	public Vector[] getFormatErrors(Risultati risultati) throws Exception {
		String err="";
		// Appends in this order after the superclass entries: envelope format, signing
		// certificate, digest, timestamp, encryption.
		Vector[] v = super.getFormatErrors(risultati);
		
		Checks vc = risultati.getVerifyChecks();
		int code = 0;
		err= "";
		code = vc.getIsCadesCodeCheck();
		switch(code){
		// Code 0 only logs the detected signature format; the nested switch maps the format
		// constant to a readable name.
		case 0:
		{
			int formato = risultati.getSignatureFormat();
			String formatos = "";
			switch(formato){
			case parameters.UNKNOWN_SIGNATURE_FORMAT:
				formatos = "non valutato";
				break;
			case parameters.IS_XADES:
				formatos = "XADES";
				break;
			case parameters.IS_CADES:
				formatos = "CADES V2";
				break;
			case parameters.IS_CADES_V1:
				formatos = "CADES V1";
				break;
			case parameters.IS_PKCS7:
				formatos = "PKCS7";
				break;
			default:
				formatos = "*non valutato*";
				break;
			}
			utils.writeLog3("Formato " + formatos);
			break;
		}
		case parameters.IS_CADES_V1:
			// An error only when the CADES check flag is above 0; code is replaced so that v[1]
			// carries CADESV1_EXPECTED_CADES, not the format code.
			if(vc.getIsCadesCheck() > 0){
				code = parameters.CADESV1_EXPECTED_CADES;
				err = "Formato Cades V1, atteso CADES V2";
			}
			else
				utils.writeLog3("Formato CADES V1");
			break;
		case parameters.IS_PKCS7:
			if(vc.getIsCadesCheck() > 0){
				code = parameters.PKCS7_EXPECTED_CADES;
				err = util.getMessage(code);
			}
			else
				utils.writeLog3("Formato PKCS7");
			break;
		case parameters.NOT_XADES:
			utils.writeLog3("Formato non XADES");
			break;
		case parameters.IS_XADES:
			utils.writeLog3("Formato XADES");
			break;
		case parameters.UNKNOWN:
		case parameters.UNKNOWN_SIGNATURE_FORMAT:
			utils.writeLog4(util.getMessage(code));
			break;
		// This case keeps its own code in v[1] and records it only when the CADES check flag is
		// above 0.
		case parameters.NO_ESSCERTID_TIME_STAMP:
			if(vc.getIsCadesCheck() > 0){
				err= "La marca non presenta la struttura esscertid";
			} 
			break;
		default:
			utils.writeLog3("Errore formato della busta non gestito: " + code );
			break;
		}
		if(!err.equals("")){
			utils.writeLog2(err);
			v[0].add(err);
			v[1].add(new Integer(code));
			// err is reset after each append so that the next block, which may leave err unset,
			// does not record the same finding twice.
			err = "";
		}
		 
		code = risultati.getVerifyChecks().getSigningCertCodeCheck();
		// Signing-certificate codes are only evaluated for CADES and CADES V1; for other formats
		// the code is read but ignored.
		if( risultati.getSignatureFormat() == parameters.IS_CADES ||
				risultati.getSignatureFormat() == parameters.IS_CADES_V1 ) {

			switch(code){
			case 0:
				utils.writeLog3("Verifica del Signing Certificate eseguita con successo");
				break;
			case parameters.UNKNOWN:
			case parameters.UNKNOWN_SIGNING_CERTIFICATE:
				//Stesso codice
				utils.writeLog4(util.getMessage(code));
				break;
			case parameters.CERTNAME_NOT_MATCH:
				err = util.getMessage(code);
				break;
			case parameters.CERTSERIAL_NOT_MATCH:
				err = util.getMessage(code);
				break;
			case parameters.CERTHASH_NOT_MATCH:
				err = util.getMessage(code);
				break;	
			default:
				utils.writeLog3("Errore valutazione del Signing Certificate: " + code );
				break;
			}
			if(!err.equals("")){
				utils.writeLog2(err);
				v[0].add(err);
				v[1].add(new Integer(code));
				err = "";
			}
		}
		
		code = risultati.getVerifyChecks().getDigestAlgorithmOidCodeCheck();
		switch(code){
		case 0:
			utils.writeLog3("algoritmo digest corretto");
			break;
		case 1:
			// The text comes from message 404, but the code recorded in v[1] is 1. With the check at
			// 0 the code is a warning, which getWarnings reports.
			if(vc.getDigestAlgorithmOidCheck() > 0){
				err = util.getMessage(parameters.DIGEST_ALGORITHM_NOT_EXPECTED);
				err = err + ". L'algoritmo di digest e' " + ((RisultatiVerifica)risultati).getDigestAlgorithm() ;
			}
			break;
		case parameters.UNKNOWN:
		case parameters.UNKNOWN_DIGEST_ALGORITHM:
			utils.writeLog4(util.getMessage(code));
			break;
		default:
			utils.writeLog3("Errore valutazione algoritmo di digest: " + code );
			break;
		}
		if(!err.equals("")){
			utils.writeLog2(err);
			v[0].add(err);
			v[1].add(new Integer(code));
			err = "";
		}
		
		// The timestamp and encryption codes exist only on VerifyChecks, so any other Checks stops
		// here, and the instanceof test that follows is then always true.
		if( !(risultati.getVerifyChecks() instanceof VerifyChecks ) ) return v;
		
		if(risultati.getVerifyChecks() instanceof VerifyChecks){
			code = ((VerifyChecks)vc).getTimeStampInCadesCodeCheck();
			switch(code){
			case 1:
				// Code 1 only logs a configuration hint and adds no entry.
				utils.writeLog1("Verificare la configurazionen del parameto TIMESTAMP_MUST_BE_PRESENT");
				break;
			case parameters.TIMESTAMP_IGNORED:
				utils.writeLog3("Marca temporale presente e ignorata");
				break;
			case parameters.OPTIONAL_TIMESTAMP_FOUND:
				utils.writeLog3("Marca temporale presente ma opzionale");
				break;
			case parameters.TIMESTAMP_FOUND:
				utils.writeLog3("Marca temporale richiesta e presente");
				break;
			case parameters.UNKNOWN:
			case parameters.UNKNOWN_TIMESTAMP:
				utils.writeLog4("presenza marca temporale non valutata");
				break;
			case parameters.TIMESTAMP_NOT_FOUND:
				utils.writeLog3("Marca temporale non presente ma non necessaria");
				break;
			case parameters.TIMESTAMP_NOT_EXPECTED:
				err = util.getMessage(code);
				break;
			case parameters.TIMESTAMP_EXPECTED:
				err = util.getMessage(code);
				break;
			default:
				utils.writeLog3("Codice ritorno presenza marca temporale nel CADES non gestito*");
				break;
			}
			
			
			if(!err.equals("")){
				utils.writeLog2(err);
				v[0].add(err);
				v[1].add(new Integer(code));
				err = "";
			}
			
			code = ((VerifyChecks)vc).getEncryptionAlgCodeCheck();
			err= "";
			switch(code){
			case 0:
				utils.writeLog3("Algoritmo di encryption corretto");
				break;
			case 1:
				// As with the digest case, v[1] gets 1 while the text comes from
				// ENCRYPTION_ALGORITHM_NOT_EXPECTED; no check flag is consulted, so this is always
				// an error.
				err = util.getMessage(parameters.ENCRYPTION_ALGORITHM_NOT_EXPECTED);
				break;
			case parameters.UNKNOWN_ENCRYPTION_ALGORITHM:
				utils.writeLog4("Algoritmo di encryption non valutato");
				break;
			default:
				utils.writeLog3("Codice ritorno controllo algoritmo di encryption non gestito*");
				break;
			}
			if(!err.equals("")){
				utils.writeLog2(err);
				v[0].add(err);
				v[1].add(new Integer(code));
				err = "";
			}
		}

		return v;
	}
	
	@Override
	public Vector[] getWarnings(Risultati risultati)throws Exception
	{
		// Fresh lists, not the superclass ones, so only format and digest warnings appear here.
		Vector[] v = new Vector[2];
		v[0] = new Vector();
		v[1] = new Vector();
		String warn="";
		int code = 0;
		
		Checks vc = risultati.getVerifyChecks();
		warn= "";
		code = vc.getIsCadesCodeCheck();
		switch(code){
		case parameters.IS_CADES_V1:
			// Mirrors getFormatErrors with the flag at 0: IS_PKCS7 with flag 0 becomes a warning
			// with code PKCS7_EXPECTED_CADES, while with flag 1 it is an error instead.
			if(risultati.getVerifyChecks().getIsCadesCheck() == 0){
				warn = "Formato di firma CADES V1, atteso CADES V2";
				code = parameters.CADESV1_EXPECTED_CADES;
			}
			break;
		case parameters.IS_PKCS7:
			if(risultati.getVerifyChecks().getIsCadesCheck() == 0){
				warn = "Formato di firma PKCS7, atteso CADES V2";
				code = parameters.PKCS7_EXPECTED_CADES;
			}
			break;
		default:
			break;
		}
		if(!warn.equals("")){
			utils.writeLog2(warn);
			v[0].add(warn);
			v[1].add(new Integer(code));
		}
		warn = "";
		code = risultati.getVerifyChecks().getDigestAlgorithmOidCodeCheck();
		switch(code){
		case 1:
			// The digest warning keeps code 1 in v[1].
			if(risultati.getVerifyChecks().getDigestAlgorithmOidCheck() == 0){
				warn = "algoritmo digest non atteso";
			}
			break;
		default:
			break;
		}
		
		if(!warn.equals("")){
			utils.writeLog2(warn);
			v[0].add(warn);
			v[1].add(new Integer(code));
		}
		
		return v;
	}//fine metodo
	@Override
	public Vector[] getCertificateFormatErrors(Risultati risultati)
	throws Exception{
		Vector[] v = super.getCertificateFormatErrors(risultati);
		int code=0;
		String err = "";
		
		// Only VerifyChecks carries the CF code, so for any other Checks the superclass lists are
		// returned unchanged.
		if( !(risultati.getVerifyChecks() instanceof VerifyChecks ) ) return v;
		VerifyChecks vc = (VerifyChecks)risultati.getVerifyChecks();
		// Reads the CF code that Check set: USER_ID_NOT_FOUND and ORGANIZATION_NOT_EXPECTED become
		// errors, and unknown codes are only logged.
		code = vc.getCFCodeCheck();
		err = "";
		switch(code){
		case 0:
			utils.writeLog3("Codice fiscale individuato: " +  ((RisultatiVerifica)risultati).getSignerCF());
			break;
		case parameters.USER_ID_NOT_FOUND:
			err = util.getMessage(code);
			break;
		case parameters.ORGANIZATION_NOT_EXPECTED:
			err = util.getMessage(code);
			break;
		case parameters.UNKNOWN:
		case parameters.UNKNOWN_USER_IDENTITY:
			utils.writeLog4("Codice Fiscale non valutato");
			break;
		default:
			utils.writeLog3("*Codice Fiscale non valutato*");
			break;
			
		}
		if(!err.equals("")){
			utils.writeLog2(err);
			v[0].add(err);
			v[1].add(new Integer(code));
		}
		
		return v;
	}///fine metodo

	@Override
	public Vector[] getErrors( Risultati _risultati) throws Exception
	{
		// Adds no errors of its own; it only logs the title stored by Check, and the cast requires
		// a RisultatiVerifica.
		Vector[] v_ref = super.getErrors(_risultati);
		utils.writeLog2("Ruolo: " + ((RisultatiVerifica)_risultati).getTitle());
		
		return v_ref;
		
	}//fine metodo
}///fine classe
