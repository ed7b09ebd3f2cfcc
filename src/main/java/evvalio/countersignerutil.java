/*
 * Adds and removes CMS countersignatures. Each countersignature is stored as a pkcs-9
 * counterSignature unsigned attribute, and these can nest to any depth under a signer. The target
 * is found by comparing raw signature bytes (firma) with each top-level signer, then by a
 * depth-first walk through nested countersignatures in modificaControfirma and the recursive
 * modControfirma. Changing an unsigned attribute yields a new SignerInformation, so after the
 * change SostituisciControfirma rebuilds each enclosing signer from the bottom up. The rebuilt
 * top-level signer then replaces the signer with the same SID in the CMSSignedData. Without
 * vaults, addCounterSignature takes the countersigner certificate from the static vault set by
 * setVault.
 */
package evvalio;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.security.cert.CertStore;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.SignerInfo;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.SignerId;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;

public class countersignerutil {

	final static boolean DEBUG = false;
	/**
	 * Fallback source of the countersigner certificate in addCounterSignature when it is called
	 * with null vaults; setVault must run before such a call.
	 */
	private static Vault _vault=null;
	private static String  providerName = "";
	/**
	 * ADD and REMOVE are the action codes understood by modificaControfirma and modControfirma.
	 */
	private final static int ADD = 10;
	private final static int REMOVE = 11;
	
	public static void setVault(Vault vault){
		_vault = vault;
	}
	
	public static void setProviderName(String provider){
		providerName = provider;
	}

	/**
	 * Each pass builds on the previous one, so the result holds padre's existing unsigned
	 * attributes plus every signer of the store, in order. An empty store returns null.
	 */
	public static SignerInformation  InserisciControfirma(SignerInformation padre,SignerInformationStore counterSigners) throws Exception{
		SignerInformation controfirma = null;
		SignerInformation si=null;
		
		
		Iterator it = counterSigners.getSigners().iterator();
		while(it.hasNext()){
			controfirma = (SignerInformation)it.next();
			// si is null only on the first pass, so the first signer is attached to padre itself
			// and each later one to the previous result.
			si = InserisciControfirma(si!=null?si:padre,controfirma);
		}
		
		return si;
	}

	/**
	 * Returns a new SignerInformation with controfirma's SignerInfo appended to padre's unsigned
	 * attributes. padre's signature value stays the same because unsigned attributes are outside
	 * what it signs, and that is how the parent later finds this signer again by its signature
	 * bytes.
	 */
	public static SignerInformation  InserisciControfirma(SignerInformation padre,SignerInformation controfirma) throws Exception{
		ASN1EncodableVector ev=null;
		AttributeTable attrs=padre.getUnsignedAttributes();
		utils.writeLog2("Inserisci controfirma - padre: "+padre.getSID());
		utils.writeLog2("Inserisci controfirma - controfirma: "+controfirma.getSID());
		
		// A signer with no unsigned attributes starts from an empty vector, so the result then
		// holds only this one attribute.
		if (attrs != null){
				ev = attrs.toASN1EncodableVector();
			}
		else {
				ev = new ASN1EncodableVector();
		 
		    
		}

		// the countersignature is stored as an unsigned pkcs-9 counterSignature attribute of the parent
		SignerInfo signinfo = controfirma.toASN1Structure();
		DERSet ds = new DERSet(signinfo.toASN1Object());
		Attribute a = new Attribute(PKCSObjectIdentifiers.pkcs_9_at_counterSignature,ds);
		// Earlier countersignatures stay as separate attributes, so two countersigners give two
		// attributes with one value each, not one attribute with two values.
		ev.add(a);
		AttributeTable at = new AttributeTable(ev);
		return SignerInformation.replaceUnsignedAttributes(padre,at);
	}


	/**
	 * Rewrites cmsfilename in place with the result. If nothing matched, it throws before the file
	 * is opened for writing, so the file stays as it was.
	 */
	public static CMSSignedData  RimuoviControfirma(String cmsfilename,X509Certificate certificato,byte[] firma) throws Exception{
		byte[] buffer = util.getBytesFromFile(cmsfilename);
		CMSSignedData signedData = new CMSSignedData(buffer);
		signedData = RimuoviControfirma(signedData,certificato,firma);
		if (signedData==null) throw new Exception("Controfirma da rimuovere non trovata");
		byte[] data = signedData.getEncoded();
		FileOutputStream fos = new FileOutputStream(cmsfilename);
		fos.flush();
		fos.write(data);
		fos.close();
		return signedData;

	}

	/**
	 * Searches the whole signer tree with REMOVE, gets back the rebuilt top-level signer and swaps
	 * it into the signer list by SID, keeping the other signers and their order. Returns null when
	 * nothing matched. A top-level signer whose own signature equals firma is not removed, because
	 * modificaControfirma acts on such a match only for ADD.
	 */
	public static CMSSignedData  RimuoviControfirma(CMSSignedData signedData,X509Certificate certificato,byte[] firma) throws Exception{

	

		utils.writeLog2("Rimozione controfirma in corso....");
		SignerInformationStore signers = signedData.getSignerInfos();
		CertStore _certs = signedData.getCertificatesAndCRLs("Collection", "BC");
		X509CertSelector sel = new X509CertSelector();
		Collection certificati = _certs.getCertificates(sel);

		


		Collection firmatari = signers.getSigners();
		Iterator it_firmemultiple = firmatari.iterator();
		SignerInformation si_padre = null;
		Vector v1 = new Vector();
		int numero_firmatari = firmatari.size();
		
		si_padre = modificaControfirma(signedData, null, firma, REMOVE, 0, null);
		SignerInformation curr = null;
		if (si_padre==null) {	
			utils.writeLog2("non e' stato possibile aggiungere la controfirma");
			return null;
		}
		else {
			while(it_firmemultiple.hasNext()){
				curr = (SignerInformation)it_firmemultiple.next();
				if (curr.getSID().equals(si_padre.getSID())){
					v1.add(si_padre);
				}
				else {
					v1.add(curr);
				}

			}
		}


		// The certificate store goes back unchanged; only the signer list differs.
		signedData = CMSSignedData.replaceCertificatesAndCRLs(signedData, _certs);
		utils.writeLog3("Sostituzione nuovo Signer in corso....");
		signedData = CMSSignedData.replaceSigners(signedData, new SignerInformationStore(v1));   
		utils.writeLog3("Sostituzione nuovo Signer ESEGUITA");
		utils.writeLog3("Rimozione controfirma ESEGUITA");
			return signedData;
	}

	// removes the first countersignature of padre whose signature value equals firma
	public static SignerInformation  RimuoviControfirma(SignerInformation padre,byte[] firma) throws Exception{
		boolean trovato = false;
		byte[] digest=null;

		ASN1Set set = null;
		AttributeTable attrs=padre.getUnsignedAttributes();
		ASN1EncodableVector ev = attrs.getAll(PKCSObjectIdentifiers.pkcs_9_at_counterSignature);
		SignerInfo info =null;
		Attribute attr = null;
		SignerInformation si_new_padre = null;


		ASN1EncodableVector ev2 = new ASN1EncodableVector();


		for (int i =0;i<ev.size();i++){
			attr = (Attribute)ev.get(i);
			set = attr.getAttrValues();
			// Only the first value of each attribute is compared, which fits the one-value
			// attributes that InserisciControfirma writes.
			info = SignerInfo.getInstance(set.getObjectAt(0)); 
			digest =info.getEncryptedDigest().getOctets();

			// trovato blocks later matches, so when signature values are duplicated only the first
			// copy is dropped and the rest stay in ev2.
			if (Arrays.equals(digest,firma)&&!trovato) {
				trovato=true;
			}
			else {
				ev2.add(attr);
			}

		}


		AttributeTable at = null;
		// Returns null when no attribute matched, so callers can tell "not found" apart from
		// "removed".
		if (trovato&&(ev.size()>0)){
			at =  new AttributeTable(ev2);
			si_new_padre = SignerInformation.replaceUnsignedAttributes(padre,at);
		}

		return si_new_padre;

	}


	/**
	 * Wraps figlio in a one-element store for the store overload.
	 */
	public static SignerInformation  SostituisciControfirma(SignerInformation padre,SignerInformation figlio,byte[] firma) throws Exception{
		Vector v = new Vector();
		v.add(figlio);
		return SostituisciControfirma(padre,new SignerInformationStore(v),firma);
	}
	

	/**
	 * Replaces the countersignature of padre whose signature equals firma with figlio; if none
	 * matches, figlio is simply appended to padre. In both cases figlio ends up as the last
	 * unsigned attribute, so rebuilding a chain moves the changed branch to the end of its
	 * parent's list.
	 */
	public static SignerInformation  SostituisciControfirma(SignerInformation padre,SignerInformationStore figlio,byte[] firma) throws Exception{
		int dim = figlio.size();
		Iterator it = figlio.getSigners().iterator();
		SignerInformation si = null;
		SignerInformation corrente=null;
		while(it.hasNext()){
			corrente= (SignerInformation)it.next();
			si = RimuoviControfirma(padre,firma);

			if (si!=null){
				si = InserisciControfirma(si,figlio);
			}
			else {
				si = InserisciControfirma(padre,figlio);
			}

		}

		return si;
	}




	/**
	 * Builds a generator from the vaults through signerutil, and each signer it holds countersigns
	 * si, that is, signs si's signature value; the returned store is what InserisciControfirma
	 * attaches. signer_cert is a one-slot array passed to prepareCMSSignedDataGenerator and not
	 * read here.
	 */
	public static SignerInformationStore  CounterSign(SignerInformation si,Vault[] vaults) throws Exception {
		
		X509Certificate[] signer_cert = new X509Certificate[1];
		CMSSignedDataGenerator signGen = signerutil.prepareCMSSignedDataGenerator (vaults,signer_cert,null);
		return signGen.generateCounterSigners(si);

	}

	/**
	 * Recursive step: searches signer's countersignatures depth-first for one whose signature
	 * equals firma; padre is signer's own parent, or null for a top-level signer. With ADD the
	 * match gets new countersigners and the rebuilt signer is returned. With REMOVE the match is
	 * dropped from signer and the rebuilt padre is returned, or the rebuilt signer when padre is
	 * null.
	 */
	public static SignerInformation modControfirma(SignerInformation padre,SignerInformation signer,byte[] firma,int action,int ciclo,Vault[] vaults)throws Exception {
		 SignerInformation signerinfo =null;
		 SignerInformation SI = null;
		 SignerInformationStore controfirma = null;
		
		 
		 Collection firmatari = signer.getCounterSignatures().getSigners();
		
		 Iterator it = firmatari.iterator();
		 byte[] firmacorr = signer.getSignature();
		while (it.hasNext()){
			SI= (SignerInformation)it.next();
			firmacorr = SI.getSignature();
			// Each level compares only its direct countersignatures; deeper ones are reached
			// through the recursive call below.
			if (Arrays.equals(firmacorr,firma)){
				// The new countersigners are added after SI's existing ones.
				if (action==ADD) {
					controfirma = (countersignerutil.CounterSign(SI,vaults));
					signerinfo =InserisciControfirma(SI,controfirma) ;				
				}
				else {
					signerinfo =RimuoviControfirma(signer,firmacorr) ;
				}
				break;
			}
			else {
				// The first non-null result ends the search, so only the first match in
				// depth-first order is changed.
				signerinfo = modControfirma(signer,SI,firma,action,ciclo+1,vaults);
				if (signerinfo!=null) break;
			}
		}
		
		if (signerinfo!=null){
		
			// With ADD, signerinfo is the updated child of signer, so signer is rebuilt around it.
			// The child's signature is not changed by the new unsigned attribute, which lets
			// SostituisciControfirma find the old copy by that value.
			if (action==ADD) {
				if (signer==null) utils.writeLog2("SIGNER NULL"); 
				else{
				signerinfo = SostituisciControfirma(signer,signerinfo,signerinfo.getSignature());
				}
			}

			else {
				// With REMOVE, signerinfo is already the rebuilt signer, so it goes one level
				// higher into padre. Example with chain T, C, G and G matched: the call for C
				// removes G, swaps the new C into T and returns T', which the call for T returns
				// as is because its padre is null.
				if (padre!=null)
					signerinfo = SostituisciControfirma(padre,signerinfo,signerinfo.getSignature());
			}
		}
		
		return signerinfo;
	}
	
	/**
	 * Entry point of the search: compares each top-level signer's own signature first, otherwise
	 * descends into its countersignatures through modControfirma with no parent. For ADD on a
	 * top-level match, the new countersigners go straight onto that signer, so there is no parent
	 * to rebuild. Returns the rebuilt top-level signer, or null when firma is not found.
	 */
	public static SignerInformation modificaControfirma(CMSSignedData signedData,SignerInformation signer,byte[] firma,int action,int ciclo,Vault[] vaults)throws Exception {
		 SignerInformation signerinfo =null;
		 SignerInformationStore controfirma = null;
		 SignerInformation current = null;
		
		 SignerInformationStore signers = signedData.getSignerInfos();
		
		 Collection firmatari = signers.getSigners();
		 Iterator it_firmemultiple = firmatari.iterator();
		 int numero_firmatari = firmatari.size();
		 
		while (it_firmemultiple.hasNext()){
			current = (SignerInformation)it_firmemultiple.next();
			byte[] firmacorr = current.getSignature();
			if (Arrays.equals(firmacorr,firma)){
				utils.writeLog4("*******TROVATA FIRMA: "+firmacorr);
				if (action==ADD) {
					controfirma = (countersignerutil.CounterSign(current,vaults));
					signerinfo =InserisciControfirma(current,controfirma) ;	
					return signerinfo;
									
				}
				
			}
			else {
				utils.writeLog4("*******FIRMA Corrente: "+firmacorr); 
				signerinfo = modControfirma(null,current,firma,action,ciclo,vaults);
				if (signerinfo!=null) break;
			}
		}
		
		
		return signerinfo;
	}

	/**
	 * Writes the result to a second file, leaving the source file as it was; throws when firma
	 * matches no signature.
	 */
	public static void addCounterSignature(String cmsfilename,String cmsfilenamecountersigned,X509Certificate certificato,byte[] firma,Vault[] vaults) throws Exception{
		
		CMSSignedData signedData = addCounterSignature(cmsfilename,certificato,firma,vaults);
		if (signedData==null) throw new Exception("Firma da controfirmare non trovata");
		saveCounterSign(signedData,cmsfilenamecountersigned);
	}

	/**
	 * Creates or overwrites the target file with the encoded form of signedData.
	 */
	public static void saveCounterSign(CMSSignedData signedData,String cmsfilenamecountersigned)throws Exception{
		byte[] data = signedData.getEncoded();
		
		FileOutputStream fos = new FileOutputStream(cmsfilenamecountersigned);
		fos.flush();
		fos.write(data);
		fos.close();
	}

	/**
	 * Reads the envelope through verifier.desecure and hands the resulting CMSSignedData to the
	 * in-memory overload.
	 */
	public static CMSSignedData addCounterSignature(String cmsfilename,X509Certificate certificato,byte[] firma,Vault[] vaults) throws Exception{

		byte[] buffer = util.getBytesFromFile(cmsfilename);


		
		FileInputStream in = new FileInputStream(cmsfilename);
		ByteArrayOutputStream out = new ByteArrayOutputStream(); 
		CMSSignedData signature = verifier.desecure(in, out,false);
		return addCounterSignature(signature,certificato,firma,vaults);
	
		
	}

	/**
	 * Countersigns the signature equal to firma and returns a new CMSSignedData whose certificates
	 * are the old ones plus each countersigner's non-repudiation certificate. Returns null when
	 * firma matches no signature.
	 */
	public static CMSSignedData addCounterSignature(CMSSignedData signedData,X509Certificate certificato,byte[] firma,Vault[] vaults) throws Exception{
		SignerInformationStore signers = null;
		X509Certificate cert = null;
		String ALIAS = "";
		ArrayList certList= new ArrayList();
		CertStore certs = null;
		CertStore _certs = null;

		
		
		signers = signedData.getSignerInfos();
		
		_certs = signedData.getCertificatesAndCRLs("Collection", "BC");
		CollectionCertStoreParameters params = (CollectionCertStoreParameters)_certs.getCertStoreParameters();
		Collection certificati= params.getCollection();
		certList.addAll(certificati);

		// add the countersigners' certificates to the ones already in the envelope
		if (vaults!=null){
			int size = vaults.length;
			for (int i=0;i<size;i++){
				ALIAS = vaults[i].getAliasPrivateKey(parameters.NON_REPUDIATION);
				cert= vaults[i].getCertificate(parameters.NON_REPUDIATION);
				// contains relies on certificate equality, so a certificate already in the
				// envelope is not added a second time.
				if (!certList.contains(cert))
					certList.add(cert);
			}
		}
		else {
			// Throws a NullPointerException if setVault was never called.
			cert = _vault.getCertificate(parameters.NON_REPUDIATION);
			String sub = cert.getSubjectDN().toString();
			if (!certList.contains(cert))
				certList.add(cert);
		}
		

		X509CertSelector sel = new X509CertSelector();
		sel.setIssuer(certificato.getIssuerX500Principal());
		sel.setSerialNumber(certificato.getSerialNumber());
		
	

		Collection firmatari = signers.getSigners();
		Iterator it_firmemultiple = firmatari.iterator();
		int numero_firmatari = firmatari.size();
		SignerInformation si_padre = null;
		SignerInformation curr = null;
		Vector vec = new Vector();
		
		si_padre = modificaControfirma(signedData,null,firma,ADD,0,vaults);

		if (si_padre==null) {	
			utils.writeLog2("non e' stato possibile aggiungere la controfirma");
			return null;
		}
		// The rebuilt signer replaces the one with the same SID; the other signers keep their
		// place.
		while(it_firmemultiple.hasNext()){
			curr = (SignerInformation)it_firmemultiple.next();
			if (curr.getSID().equals(si_padre.getSID())){
				vec.add(si_padre);
			}
			else {
				vec.add(curr);
			}

		}
		// Both replace calls return new CMSSignedData objects, and the merged certificate list
		// goes in alongside the new signer list.
		certs =  CertStore.getInstance("Collection",new CollectionCertStoreParameters(certList), "BC");
		signedData = CMSSignedData.replaceCertificatesAndCRLs(signedData, certs);
		signedData = CMSSignedData.replaceSigners(signedData, new SignerInformationStore(vec));   
		return signedData;
	}


	/**
	 * Logs the SID and serial number of each signer in coll.
	 */
	public static void printsignerInfo(Collection coll)throws Exception{
		SignerId id =null;
		BigInteger big;
		SignerInformation signer = null;
		Iterator it = coll.iterator();
		while (it.hasNext()) {
					signer= (SignerInformation)it.next();
					id = signer.getSID();
					big = id.getSerialNumber();
					utils.writeLog2("***************firmatari************");
					utils.writeLog2("            id: "+id);
					utils.writeLog2("            big: "+big);

					
		}

	}

	/**
	 * Logs signerinfo and its direct countersignatures only; deeper levels are not walked.
	 */
	public static void printsignerInfo(SignerInformation signerinfo)throws Exception{
		SignerId id =null;
		BigInteger big;
		id = signerinfo.getSID();
		big = id.getSerialNumber();
		utils.writeLog2("***************Signer************");
		utils.writeLog2("            id: "+id);
		utils.writeLog2("            big: "+big);
		SignerInformationStore store = signerinfo.getCounterSignatures();	
		SignerInformation signer = null;
		Collection coll = store.getSigners();
		Iterator it = coll.iterator();
		while (it.hasNext()) {
			signer= (SignerInformation)it.next();
			id = signer.getSID();
			big = id.getSerialNumber();
			utils.writeLog2("***************Controfirma************");
			utils.writeLog2("            id: "+id);
			utils.writeLog2("            big: "+big);
		}
	}


	public static void main(String[] args) {
		countersignerutil cs = new countersignerutil();

	}


}
