package evvalio;

import certificateinfo.CertificateParse;

import java.io.FileInputStream;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.SignerInfo;
import org.bouncycastle.asn1.cms.Time;
import org.bouncycastle.asn1.ess.ESSCertID;
import org.bouncycastle.asn1.ess.ESSCertIDv2;
import org.bouncycastle.asn1.ess.SigningCertificate;
import org.bouncycastle.asn1.ess.SigningCertificateV2;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.IssuerSerial;
import org.bouncycastle.asn1.x509.X509Name;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.tsp.TimeStampToken;
import org.bouncycastle.util.Arrays;

/**
 * La classe analizza la struttura del certificato a partire dal signerInformation passato in input
 * 
 */

public class CADESUtils
{
    /**
     * Object identifier that goes with the digestAlgorithm name below. The two must be changed
     * together.
     */
    public final static String digestAlgorithmOID = "2.16.840.1.101.3.4.2.1";
    public final static String digestAlgorithm = "SHA-256";
    /**
     * Stays null when the signer has neither signing-certificate attribute, or when parsing it
     * throws. getSignatureFormat reports that case as 301.
     */
    CertID certID=null;

    /***
     * Inizializza la variabile certID dal signingCertificate o dal signingCertificateV2.
     *
     * @param   si  signerInformation del file da analizzare
     */
    public CADESUtils (SignerInformation si)
    {
        Attribute attr=null;
        try
        {
            // The v1 attribute takes precedence. V2 is consulted only when v1 is absent or occurs
            // more than once, so a signer carrying both is read as v1.
            attr = getSingleValuedSignedAttribute(PKCSObjectIdentifiers.id_aa_signingCertificate,
                                                              "SigningAttribute", si);
            if (attr != null)
            {
                SigningCertificate signCert = SigningCertificate.getInstance(attr.getAttrValues().getObjectAt(0));
                // Only the first ESSCertID is used. Any further entries in the list are ignored.
                certID = new CertID(ESSCertID.getInstance(signCert.getCerts()[0]));
            }
            else
            {

                attr = getSingleValuedSignedAttribute(PKCSObjectIdentifiers.id_aa_signingCertificateV2,
                        "SigningAttribute", si);
                if (attr != null)
                {
                    SigningCertificateV2 signCertV2 = SigningCertificateV2.getInstance(attr.getAttrValues().getObjectAt(0));
                    certID = new CertID(ESSCertIDv2.getInstance(signCertV2.getCerts()[0]));
                }
            }

        }
        catch (Exception e)
        {
            // Every parsing error is swallowed here, leaving certID null rather than failing
            // construction.
            attr = null;
        }
    }

    /***
     * getUnsignedAttributes() Legge gli unsigned attributes dal signerInformation
     *
     * @param si    signerInformation da analizzare
     * @return      AttributeTable con gli unsigned attributes e null se non ne sono presenti
     */
    public static AttributeTable getUnsignedAttributes(SignerInformation si)
    {
        SignerInfo info       = si.toASN1Structure();
        ASN1Set set           = info.getUnauthenticatedAttributes();
        // Returns null rather than an empty table. Callers test for null.
        if (set==null)
            return null;
        return new AttributeTable(set);
    }

    /***
     * getSignedAttributes() Legge i signed attributes dal signerInformation
     *
     * @param si    signerInformation da analizzare
     * @return      AttributeTable con i signed attributes e null se non ne sono presenti
     */
    public static AttributeTable getSignedAttributes(SignerInformation si)
    {
        SignerInfo info       = si.toASN1Structure();
        ASN1Set set           = info.getAuthenticatedAttributes();
        if (set==null)
            return null;
        return new AttributeTable(set);
    }

    /***
     * Dato un signed attribute, tipo SigningTime o un SignCertificateV2 etc,
     * che deve apparire una sola volta in un SignerInfo, la funzione controlla che sia presente
     * una sola volta ed in tal caso restituisce l'attributo corrispondente
     *
     * @param attrOID  Il tipo di Attributo
     * @param printableName  Il nome in forma estesa con cui vanno visualizzati eventuali messaggi
     * @param si  signerInformation
     * @return   L'attributo o null se l'attributo non esiste o e' presente piu' volte
     */
    private static Attribute getSingleValuedSignedAttribute(
                DERObjectIdentifier attrOID,
                String printableName, SignerInformation si) throws CMSException
    {
        AttributeTable  unsignedAttrTable = getUnsignedAttributes(si);
        AttributeTable  signedAttrTable   = getSignedAttributes(si);
        Attribute       t=null;

        // A signer with no signed attributes is treated the same as one lacking the attribute.
        if (signedAttrTable == null) {
        	return null;
        }
        // Collects every instance of the OID, so duplicates can be detected below.
        ASN1EncodableVector  v            = signedAttrTable.getAll(attrOID);

        // v contiene tutte le istanze dell'attributo richiesto:
        // si verifica che al suo interno ce ne sia una sola

        switch (v.size())
        {
            case 0:
                return null;
            case 1:
            {

                t = (Attribute)v.get(0);
                t.getAttrValues();
                return t;
            }
            // Duplicates are only logged and then reported as null, which callers cannot tell
            // apart from absence.
            default:
                utils.writeLog2("The SignedAttributes in a signerInfo MUST NOT include multiple instances of the "+printableName+" attribute");
        }

        return null;
    }

    /***
     * Legge il valore dell'attributo signTime. Se l'attributo e' presente
     * necessariamente ha un solo valore. Ritorna il valore o null se l'attributo non c'e'
     *
     * @param si  signerInformation
     * @return null se l'attributo signTime non c'e' o l'unico valore signTime se presente
     * @throws CMSException
     */
    public static Date getSigningTime(SignerInformation si) throws CMSException
    {
        DERObjectIdentifier attrOID = CMSAttributes.signingTime;
        String    s_tm;
        Time      tm = null;



        // Absent or duplicated signing-time both give null.
        Attribute t = getSingleValuedSignedAttribute(attrOID, "signing-time", si);
        if (t == null) {
        	return null;
        }

        // A value that is not a valid Time raises IllegalArgumentException, which is logged and
        // turned into null.
        try
        {
            Object dero = t.getAttrValues().getObjectAt(0);
            tm = Time.getInstance(dero);
            try
            {
                if (tm==null)
                    return null;
                // The result is not kept. A malformed time string surfacing as
                // StringIndexOutOfBoundsException here yields null instead of propagating.
                s_tm = tm.getTime();
            }
            catch (StringIndexOutOfBoundsException e)
            {
                return null;
            }
            return tm.getDate();
        }
        catch (IllegalArgumentException e)
        {
            utils.writeLog2("signing-time attribute value not a valid 'Time' structure");
            return null;
        }
    }

    /**
     * Legge il timestamp token dell'unico firmatario del file firmato.
     *
     * @param signed_filename  Il nome del file firmato da verificare
     * @param canbeb64 Indica se il file da verificare puo' essere in base64
     */
    public static  TimeStampToken readTimestampToken(String signed_filename, boolean canbeb64) throws Exception
    {
        CMSSignedData signature = null;

        SignerInformation signer = null;
        FileInputStream   is     = null;

        try
        {
            is = new FileInputStream(signed_filename);
            signature = verifier.getCMSSigneDataDERFormat(is, canbeb64);
            is.close();





            SignerInformationStore   signerInfos = signature.getSignerInfos();
            int                      size = signerInfos.size();

            // Exactly one signer is required. Zero or several signers are logged and give null.
            if (size==0)
            {
                utils.writeLog3("Il numero dei firmatari e' 0");
                return null;
            }
            if (size>1)
            {
                utils.writeLog3("Il numero dei firmatari e' > 1");
                return null;
            }


         // estraggo il singolo Signer; nel caso di TSD vogliamo i valori non firmati.
         //Quindi leggiamo direttamente il signerInformation

            Iterator it = signature.getSignerInfos().getSigners().iterator();
            signer = (SignerInformation) it.next();

        }

        catch (Exception e)
        {
            // Any failure while opening or parsing the file closes the stream, prints the trace
            // and returns null.
            if (is !=null)
                try {is.close();} catch (Exception e1) {};

            e.printStackTrace();
            return null;
        }

        // Errors while building the token are outside the try above and propagate to the caller.
        return readTimestampToken(signer);
    }

    /**
     * Legge il timestamp token dagli unsigned attributes del signerInformation.
     * @param signer  signerInformation
     * @throws java.lang.Exception */
    public static  TimeStampToken readTimestampToken(SignerInformation signer) throws Exception
    {

        AttributeTable  attrs   = getUnsignedAttributes(signer);
        if (attrs == null)
            return null;

        // A missing unsigned-attribute table or a missing timestamp attribute both give null.
        Attribute       att     = attrs.get(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken);
        if (att == null)
            return null;

        // Only the first value of the attribute is read.
        ContentInfo       contentInfo = ContentInfo.getInstance(att.getAttrValues().getObjectAt(0));


        return new TimeStampToken(contentInfo);


    }


    /***
     * Controllo dell'Impronta del certificato
     *
     * @param coll
     * @param certificato_di_firma
     * @return
     * 0 = SUCCESSO
     * altri = ERRORE
     */
    public int checkSigningCertificate( Collection coll, X509Certificate[] certificato_di_firma      ) throws Exception
    {
        // Codes: 0 match found, 351 serial differs, 350 issuer not found, 352 no non-CA
        // certificate matched the hash. Needs certID set by the constructor. coll must hold
        // X509CertificateHolder objects. The matched certificate is written to
        // certificato_di_firma[0], so the array needs length at least 1.
        X509CertificateHolder certHolder  = null;


        Iterator     it    = coll.iterator();

        boolean      trovato = false;
        byte[] imprint  = null;

        while (it.hasNext())
        {
            Object o = it.next();

            certHolder = (X509CertificateHolder)o;
            java.security.cert.X509Certificate cert = evvalio.CertificateUtils.makeX509Cert(certHolder.toASN1Structure().getEncoded());
            // si e' scelto di non confrontare i certificati di CA:
            // la loro presenza in una struttura pkcs e' facoltativa

           if (CertificateUtils.isCA(cert))
               continue;




            // SHA-1 for a v1 ID. For v2 it is SHA-256 or the raw dotted OID, which MessageDigest
            // must recognise as an alias.
            String       alg=certID.getHashAlgorithm();
            imprint = MessageDigest.getInstance(alg).digest(cert.getEncoded());
            byte[]     b            =  certID.getCertHash();



            // The hash covers the whole DER encoding of the certificate.
            if (Arrays.constantTimeAreEqual(b, imprint))
            {
                trovato = true;
                // IssuerSerial is optional. Without it the hash match alone decides, the loop
                // keeps going, and the last matching certificate is the one returned.
                if (certID.getIssuerSerial() != null)
                {
                    if (!certID.getIssuerSerial().getSerial().getValue().equals(
                            cert.getSerialNumber()))
                    {
                        // A serial mismatch ends the check at once, even if later certificates
                        // might match.
                        return parameters.CERTSERIAL_NOT_MATCH;
                    }

                    GeneralName[] names  =  certID.getIssuerSerial().getIssuer().getNames();

                    X500Principal                certIssuer = cert.getIssuerX500Principal();
                    boolean found = false;
                    for (int i=0; i!=names.length; i++)
                    {
                        // Only directoryName entries are compared. Other GeneralName kinds can
                        // never satisfy the issuer check.
                        if (names[i].getTagNo() == GeneralName.directoryName)
                        {
                            if (new X500Principal(names[i].getName().toASN1Primitive().getEncoded()).equals(certIssuer))
                            {
                                found = true;
                                break;
                            }
                        }
                    }
                    if (!found)
                        return parameters.CERTNAME_NOT_MATCH;
                    certificato_di_firma[0]  = cert;
               	  	break;


                }
                else
                {
                    certificato_di_firma[0] = cert;

                }
            }
        }
        if (trovato)
        {
            return 0;
        }
        else
        {
            return parameters.CERTHASH_NOT_MATCH;
        }
    }


    /**
     * Inserisce nella AttributeTable signedAttr il signingCertificateV2,
     * relativo al certificato di firma signingCert
     *
     */


       public static AttributeTable addSigningCertificatev2(X509Certificate signingCert, AttributeTable signedAttr) throws Exception
    {

        Hashtable signedAttrs        = new Hashtable();
        if (signedAttr !=null)
        {
            // Existing attributes are carried over. A signingCertificateV2 already present is
            // replaced, since put uses the same OID key.
            signedAttrs = signedAttr.toHashtable();
        }
        else
       	signedAttrs = new Hashtable();

        // SHA-256 over the full DER certificate. The OID on the next statement must name the same
        // algorithm.
        MessageDigest md = MessageDigest.getInstance(digestAlgorithm);
        byte[]  dgst = md.digest(signingCert.getEncoded());

        AlgorithmIdentifier algoID = new AlgorithmIdentifier(new ASN1ObjectIdentifier(digestAlgorithmOID));

        // The issuer DER is re-parsed as a sequence so it can be wrapped as a directoryName
        // GeneralName.
        ASN1Primitive obj = new ASN1InputStream(signingCert.getIssuerX500Principal().getEncoded()).readObject();
        X509Name name = new X509Name((ASN1Sequence)obj);

        GeneralName   gn  = new GeneralName(name);

        GeneralNames  gns = new GeneralNames(gn);


        ASN1Integer       sn = new ASN1Integer(signingCert.getSerialNumber());
        IssuerSerial      is = new IssuerSerial(gns, sn);

        // Only the signing certificate is referenced. No chain certificates are listed.
        ESSCertIDv2[]        esscert = new ESSCertIDv2[1];
        esscert[0] = new ESSCertIDv2(algoID, dgst, is);
        SigningCertificateV2 signingCertV2 = new SigningCertificateV2(esscert);
        signedAttrs.put(PKCSObjectIdentifiers.id_aa_signingCertificateV2,
                new Attribute(PKCSObjectIdentifiers.id_aa_signingCertificateV2, new DERSet(signingCertV2)));

       return new AttributeTable(signedAttrs);
    }

    /**
     * 301 no signing-certificate attribute, 299 ESSCertIDv2, 300 ESSCertID.
     */
    public int getSignatureFormat(SignerInformation si) throws Exception
    {
    	if (certID == null) {
    		return parameters.IS_PKCS7;
    	}
        if (certID.isESSCertIDv2())
            return parameters.IS_CADES;
        return parameters.IS_CADES_V1;

    }

    /**
     * Holds exactly one of the two ID forms. The other field is null, and isv2 says which one is
     * set.
     */
    private static class CertID
    {
         private ESSCertID                       certID;
         private ESSCertIDv2                     certIDv2;
         private boolean                         isv2            = false;


        CertID(ESSCertID certID) {
            this.certID   = certID;
            this.certIDv2 = null;
            isv2          = false;
        }

        CertID(ESSCertIDv2 certID) {
             certIDv2     = certID;
             this.certID = null;
             isv2        = true;
        }
       /***
        * metodo che restituisce se il certID e' di tipo ESSCertIDv2
        *
        * @return TRUE se si riferisce al tipo V2, FALSE se e' V1
        */
        public  boolean isESSCertIDv2() {
            return isv2;
        }
        
        public String getHashAlgorithm() {
        	if (certID != null) {
        		// A v1 ID is always hashed with SHA-1.
        		return "SHA-1";
        	}
        	
        	ASN1ObjectIdentifier alg = certIDv2.getHashAlgorithm().getAlgorithm();
        	if (NISTObjectIdentifiers.id_sha256.equals(alg)) {
        		return "SHA-256";
        	}
        	else {
        		return certIDv2.getHashAlgorithm().getObjectId().getId();
        	}
        	
        }

        public  byte [] getCertHash() {
             if (certID != null)
            {
                return certID.getCertHash();
            }
            return certIDv2.getCertHash();
        }
        /**
         * May return null, since IssuerSerial is optional in both forms.
         */
        public IssuerSerial getIssuerSerial()
        {
            if (certID != null)
                return certID.getIssuerSerial();
            return certIDv2.getIssuerSerial();
        }
    }


}
