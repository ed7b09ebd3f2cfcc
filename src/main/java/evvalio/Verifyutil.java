package evvalio;

import certificateinfo.CertificateParse;

import exceptions.MalformedDataException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.cert.CertPath;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSProcessable;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.SignerId;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.tsp.TSPValidationException;
import org.bouncycastle.tsp.TimeStampResponse;
import org.bouncycastle.tsp.TimeStampToken;
import org.bouncycastle.tsp.TimeStampTokenInfo;
import org.bouncycastle.util.Store;
import org.bouncycastle.util.encoders.Base64;

import patchbc.TimeStampTokenValidator;

import utility.CMSSignedHelperNew;
import utility.VerifyUtils;

/**
 * Classe contenente i medoti per l'estrazione di informazioni da una
 * CMSSignedData. La stessa classe e' usata sia per verificare un singolo
 * CMSSignedData, sia per verificare ognuna delle buste presenti in una P7M
 * strutturata
 */
public class Verifyutil {

    /***
     * Estrae dalla generica firma CMS le informazioni necessarie ai controlli
     * per poter estrarre i risultati di verifica
     * 
     * @param content
     *            e' il contenuto della busta firmata
     * @param signer
     *            e' l'oggetto concreto contenente la singola firma del
     *            messaggio
     * @param risultati
     *            e' l'oggetto in cui sono contenuti tutti i dati estratti dalla
     *            buste; alla fine emerge da questo lo stato della classe
     *            verificata
     * @param cs
     *            e' l'oggetto contente lo store di certificati
     * @param pol_firma
     *            e' la policy di firma
     * @param controlla_certificato
     *            e' un booleano che indica se controllare o meno il
     *            certificato
     * @param formatcheck
     *            true viene eseguito il controllo di formato
     * @throws Exception
     *             un'eccezione di tipo generico
     */
    private static void LeggiRisultati(CMSProcessable content,
	    SignerInformation signer, RisultatiVerifica risultati, Store cs,
	    Date data, int rif_date, String pol_firma, String pol_marca,
	    boolean check_crl, boolean controlla_certificato,
	    int timestamp_must_be_present, boolean formatcheck) throws Exception 
	    {
	VerifyChecks vc = risultati.getVerifyChecks();
	/*
	 * Se non ho content (cioe' il documento in chiaro all'interno della
	 * CMS) segnalo l'errore nei controlli
	 */
	if (content == null) {
	    // Detached content: the signature integrity is marked failed with 407 at once, before any
	    // other check runs.
	    vc.setDataInsideCMSCheck(1);
	    vc.setSignatureIntegrityCodeCheck(parameters.DATA_NOT_IN_CMS);
	    vc.setSignatureIntegrityCheck(1);
	} else
	    vc.setDataInsideCMSCheck(0);

	// leggo la marca temporale, se presente
	if (timestamp_must_be_present != 3) {
	    TimeStampToken tsToken = CADESUtils.readTimestampToken(signer);
	    if (tsToken != null)
		risultati.setThereIsMarca(true);
	    else
		risultati.setThereIsMarca(false);
	    // TIMESTAMP_MUST_BE_PRESENT
	    int code = parameters.PAR_TIMESTAMP_MUST_BE_PRESENT;
	    // Reset first, so only the failing branches below leave the check at 1.
	    risultati.getVerifyChecks().setTimeStampInCadesCheck(0);
	    // Starts true when no timestamp exists, so a missing one is never verified whatever the
	    // configured value.
	    boolean ignora_marca = (tsToken == null);
	    // The configured value decides how the timestamp is treated. 0 fails with 307 if one is
	    // present; 1 fails with 309 if one is missing; 2 accepts either (310 present, 305 absent);
	    // 3 ignores it (308 or 305). Any other value is logged and handled like 3.
	    switch (code) {
	    case 0:
		if (tsToken != null) {
		    risultati.getVerifyChecks().setTimeStampInCadesCheck(1);
		    risultati.getVerifyChecks()
			    .setTimeStampInCadesCodeCheck(parameters.TIMESTAMP_NOT_EXPECTED);
		} else {
		    risultati
			    .getVerifyChecks()
			    .setTimeStampInCadesCodeCheck(parameters.TIMESTAMP_NOT_FOUND);
		    risultati.getVerifyChecks().setTimeStampInCadesCheck(0);
		}
		break;
	    case 1:
		if (tsToken == null) {
		    risultati.getVerifyChecks().setTimeStampInCadesCheck(
			    1);
		    risultati
			    .getVerifyChecks()
			    .setTimeStampInCadesCodeCheck(parameters.TIMESTAMP_EXPECTED);
		} else {
		    risultati
			    .getVerifyChecks()
			    .setTimeStampInCadesCodeCheck(parameters.TIMESTAMP_FOUND);
		    risultati.getVerifyChecks().setTimeStampInCadesCheck(
			    0);
		}
		break;
	    case 2:
		if (tsToken != null) {
		    risultati
			    .getVerifyChecks()
			    .setTimeStampInCadesCodeCheck(parameters.OPTIONAL_TIMESTAMP_FOUND);
		    risultati.getVerifyChecks().setTimeStampInCadesCheck(
			    0);
		} else {
		    risultati
			    .getVerifyChecks()
			    .setTimeStampInCadesCodeCheck(parameters.TIMESTAMP_NOT_FOUND);
		    risultati.getVerifyChecks().setTimeStampInCadesCheck(
			    0);
		    ignora_marca = true;
		}

		break;
	    case 3: // la marca viene ignorata
		ignora_marca = true;
		if (tsToken != null)
		    risultati
			    .getVerifyChecks()
			    .setTimeStampInCadesCodeCheck(parameters.TIMESTAMP_IGNORED);
		else
		    risultati
			    .getVerifyChecks()
			    .setTimeStampInCadesCodeCheck(parameters.TIMESTAMP_NOT_FOUND);
		risultati.getVerifyChecks().setTimeStampInCadesCheck(0);
		break;
	    default:
		ignora_marca = true;
		risultati
			.getVerifyChecks()
			.setTimeStampInCadesCodeCheck(parameters.TIMESTAMP_IGNORED);
		risultati.getVerifyChecks().setTimeStampInCadesCheck(0);
		utils.writeLog1(
			"Errore di configurazione del parametro PAR_TIMESTAMP_MUST_BE_PRESENT. La marca se presente sar' ignorata.");
		break;
	    }

	    // code now holds the check result, no longer the configuration value.
	    code = risultati.getVerifyChecks().getTimeStampInCadesCheck();
	    // Only cases 1 and 2 with a timestamp present reach this block. Case 0 with a timestamp
	    // sets the check to 1, and cases 3 and default force ignora_marca.
	    if (code == 0 && tsToken != null && !ignora_marca) {
		RisultatiVerificaMarca risultati_vm = new RisultatiVerificaMarca();
		X509Certificate cert = checkintegrityMarca(risultati_vm,
			tsToken, formatcheck);
		if (controlla_certificato)
		    checkCertificateMarca(risultati_vm, cert,
			    risultati_vm.getSigningTime(), pol_marca);
		verifier.verificaCorrispondenzaMarca(signer.getSignature(),
			risultati_vm, tsToken, false);
		risultati.setRisultatiVerificaMarca(risultati_vm);
		// La verifica e' sulla bonta' della MARCA non della sua
		// presenza. Se e' valida la sua data viene utilizzata per
		// la verifica
		int errori_marca = risultati_vm.getVerifyChecks()
			.checksWithErrors();
		// Any error in the timestamp checks keeps the caller's date. Only a fully valid timestamp
		// moves the verification to its own generation time.
		if (errori_marca > 0)
		    utils.writeLog3(
			    "Attenzione: marca non valida. La verifica sara' eseguita rispetto alla data specificata");
		else {
		    data = risultati_vm.getSigningTime();
		    risultati.setVerificaRispettoA(data);
		}

	    }
	}

	// Keep this call after the timestamp block: when the timestamp checks pass, data has already
	// been replaced by the timestamp time, and that time becomes the reference date for the
	// signer's certificate checks.
	LeggiRisultato(signer, risultati, cs, data, rif_date, pol_firma,
		check_crl, controlla_certificato, formatcheck);

	// controfirme
	SignerInformationStore store = signer.getCounterSignatures();
	// The countersignatures come from the signer's unsigned attributes.
	int num_controfirme = store.size();
	RisultatiVerifica[] counterSigners = risultati.getListCounterSigners();
	// The list is replaced only when countersignatures exist. Otherwise whatever list risultati
	// already held is kept.
	if (num_controfirme > 0) {
	    counterSigners = new RisultatiVerifica[num_controfirme];
	    risultati.setListCounterSigners(counterSigners);
	}
	// ricostruisco la struttura dati in modo del tutto analogo a quanto
	// avvenuto per le CMSSignedData con i suoi SignerInformation.
	// Pero' stavolta e' tutto all'interno di un unico oggetto
	// Risultati.
	Collection coll = store.getSigners();
	Iterator it = coll.iterator();
	SignerInformation countersignature = null;
	// The loop runs as many times as the store reports, calling next once per turn. Each
	// countersignature is handled by the same recursive routine, so it gets its own timestamp
	// check and its own countersignatures, using the date possibly moved by this signer's
	// timestamp.
	for (int i = 0; i < num_controfirme; i++) {
	    countersignature = (SignerInformation) it.next();
	 
	    counterSigners[i] = new RisultatiVerifica();
	    counterSigners[i].setSignerInformation(countersignature);
	    counterSigners[i].setId(i);
	    counterSigners[i].setCounterSignature(true);
	    LeggiRisultati(content, countersignature, counterSigners[i], cs,
		    data, rif_date, pol_firma, pol_marca, check_crl,
		    controlla_certificato, timestamp_must_be_present,
		    formatcheck);
	    counterSigners[i].setId(i);
	}

    }

    /**
     * Individua il certificato di firma del signer nello store di
     * certificati
     * 
     * @param signer
     * @param risultati
     * @param cs
     * @param formatcheck
     * @return il certificato di firma, oppure null se non individuato
     * @throws Exception
     */
    public static X509Certificate readSigningCertificate(
	    SignerInformation signer, Risultati risultati, Store cs,
	    boolean formatcheck) throws Exception {
	// A one-element array acts as an output slot for checkSigningCertificate.
	X509Certificate[] cert = new X509Certificate[1];
	Checks vc = risultati.getVerifyChecks();
	// leggo l'impronta della firma, o meglio la firma vera e
	// propria
	byte[] b = signer.getSignature();
	risultati.setSignature(b);
	SignerId id = signer.getSID();
	// Matches are made on the signer identifier, and more than one certificate may match.
	Collection coll = cs.getMatches(id);
	boolean trova_il_certificato = true;

	vc.setSigningCertCheck(0);
	vc.setSigningCertCodeCheck(0);
	CADESUtils cu = new CADESUtils(signer);
	// controllo se la firma e' CADES conforme
	int isCADES = cu.getSignatureFormat(signer);
	risultati.setSignatureFormat(isCADES);
	if (formatcheck) {
	    if (isCADES != parameters.IS_CADES && isCADES != parameters.IS_CADES_V1)
		trova_il_certificato = true;
	    else {
		int iret = cu.checkSigningCertificate(coll, cert);
		// A nonzero result is stored as the signing-certificate failure code, and the method
		// returns null, so the caller skips all certificate checks.
		if (iret != 0) {
		    if (formatcheck) {
			vc.setSigningCertCheck(1);
			vc.setSigningCertCodeCheck(iret);
		    }
		    utils.writeLog3(
			    "Il certificato di firma non e' stato individuato");
		    return null;
		} else {
		    trova_il_certificato = false;
		    vc.setSigningCertCheck(0);
		    vc.setSigningCertCodeCheck(0);
		}
	    }
	}

	if (trova_il_certificato) {
	    Iterator it = coll.iterator();
	    // si ferma al primo certificato che non e' di una CA
	    while (it.hasNext()) {
		Object o = it.next();
		X509CertificateHolder certHolder = (X509CertificateHolder) o;
		cert[0] = CertificateUtils.makeX509Cert(certHolder
			.toASN1Structure().getEncoded());

		if (!CertificateUtils.isCA(cert[0]))
		    break;
	    }
	}

	return cert[0];
    }

    /**
     * Estrai informazioni riguardanti la singola firma dalla struttura CMS
     * 
     * @param signer
     *            e' la firma da verificare
     * @param risultati
     *            e' l'oggetto in cui saranno inserite le informazioni della
     *            firma
     * @param cs
     *            e' lo store di certificati della CMS
     * @param date
     *            e' la data rispetto alla quale si vuole eseguire la verifica.
     *            Se il parametro e' null la verifica e' eseguita rispetto al
     *            signing time oppure ad oggi, in base a rif_date
     * @param policy
     *            e' una stringa contentente la policy di firma
     * @param check_crl
     *            e' un booleano che indica se bisogna controllare la CRL o
     *            meno
     * @throws Exception
     *             un'eccezione di tipo generico
     */
    public static void LeggiRisultato(SignerInformation signer,
	    RisultatiVerifica risultati, Store cs, Date date, int rif_date,
	    String policy, boolean check_crl, boolean controlla_certificato,
	    boolean formatcheck) throws Exception {
	Certificato certificato = null;
	X509Certificate cert = null;
	// The signing time may be absent. The stored value is then left untouched.
	Date signing_time = CADESUtils.getSigningTime(signer); 
	if (signing_time != null)
	    risultati.setSigningTime(signing_time);

	//////////////////////////////////////////////////
	Date datacorrente = null;
	// check se viene usata la data del computer o il signing time
	// (rif_date 500)
	if (date != null)
	    datacorrente = date;
	else if (rif_date == parameters.SIGNING_TIME)
	    datacorrente = signing_time;
	else
	    datacorrente = new Date();
	risultati.setVerificaRispettoA(datacorrente);
	///////////////////////////////////////////////////////

	cert = readSigningCertificate(signer,
		risultati, cs, formatcheck);
	// Without a signing certificate no trust, integrity or format check runs for this signer, and
	// its results keep their earlier values.
	if (cert != null) {
	    cert = CertificateUtils.makeX509Cert(cert.getEncoded());
	    
	    risultati.setSignerCert(cert);
	    // dalla catena manca la root
	    String tipo_certificato= "";
	    CertPath intermediateCerts = null;
	    X509Certificate[] lastCertInChain_no_root =new X509Certificate[1];
	    // lastCertInChain_no_root is filled by getCertPath. The path is stored only when it holds
	    // at least one certificate.
	    intermediateCerts=CertPathVerifier.getCertPath(cs, lastCertInChain_no_root, cert);
	    if(intermediateCerts.getCertificates().size()>0)
	    {
		risultati.setCertPath(intermediateCerts);
		risultati.setLastPathCert(lastCertInChain_no_root[0]);
	    }
	    
	    if (controlla_certificato) {
		ValidaCertificato valida = new ValidaCertificato(cert, policy, datacorrente, check_crl);
		int ret = valida.eseguiControlli(risultati);
		// A return of 3 means the policy is rejected. The exception leaves the whole verification,
		// so no later signer is processed.
		if (ret == parameters.POL_NULL)
		    throw new Exception(
			    "Policy " + policy + " non corretta");
		
		
		int res= risultati.getVerifyChecks().getSignerTrustCodeCheck();
		// Any trust code other than 0, 88, 87 or 92 downgrades the certificate type to GENERICO
		// and, with formatcheck, clears the CAdES check.
		if(res!=0
		   &&res!=parameters.CA_CERTIFICATE_EXPIRED
		   &&res!=parameters.CA_CERTIFICATE_NOT_YET_VALID
		   &&res!=parameters.NO_COMPLIANT_PROFILE_FOUND)	
		{
		    risultati.setTipoCertificato("GENERICO");
		    
		    if(formatcheck)
		    {
			risultati.getVerifyChecks().setIsCadesCodeCheck(0);
			risultati.getVerifyChecks().setIsCadesCheck(0);
		    }
		    
		}
		tipo_certificato= risultati.getTipoCertificato();
		
	    } else {
		utils.writeLog4(
			"Verifica certificato non richiesta. Imposto il tipo certificato a GENERICO");
		risultati.setTipoCertificato("GENERICO");
		if(formatcheck)
		{
		    risultati.getVerifyChecks().setIsCadesCodeCheck(0);
		    risultati.getVerifyChecks().setIsCadesCheck(0);
		}
	    }
	    // Integrity and format checks get the date argument, which may be null, not datacorrente
	    // computed above.
	    certificato = VerifyUtils.getCertificato(risultati, check_crl);
	    certificato.verificaIntegrita(risultati, date);
	    if (formatcheck)
	    {
		utils.writeLog4("Sto eseguendo la verifica del formato");
		certificato.verificaFormato(risultati, date);
	    }

	}

    }

    /**
     * Dato un oggetto CMSSignedData estrai le informazioni di ogni firma,
     * inserendole in risultati[0]
     * 
     * @param cmssigneddata
     *            e' l'oggetto CMSSignedData su cui fare la verifica
     * @param risultati
     *            e' l'array in cui sono inserite tutte le informazioni da
     *            estrarre dalla CMS
     * @param data
     *            e' la data rispetto alla quale si vuole verificare; puo'
     *            essere null
     * @param pol_firma
     *            e' una stringa contetente la policy di firma
     * @param check_crl
     *            e' un booleano che indica se bisogna o meno controllare la
     *            crl
     * @throws Exception
     *             un'eccezione di tipo generico
     */
    public static void verifyAndCollectInfo(CMSSignedData cmssigneddata,
	    RisultatiVerifica[][] risultati, Date data, int rif_date,
	    String pol_firma, String pol_marca, boolean check_crl,
	    boolean controlla_certificato, int timestamp_must_be_present,
	    boolean formatcheck) throws Exception {

	SignerInformationStore signerInfos;
	Store certstore;
	signerInfos = cmssigneddata.getSignerInfos();
	int size = signerInfos.size();
	// With no signers risultati[0] keeps its previous value.
	if (size == 0) {
	    utils.writeLog3("Il numero dei firmatari e' 0");
	    return;
	} else
	    risultati[0] = new RisultatiVerifica[size];
	Iterator it = cmssigneddata.getSignerInfos().getSigners().iterator();
	certstore = cmssigneddata.getCertificates();
	int i = 0;

	while (it.hasNext()) {
	    SignerInformation signer = (SignerInformation) it.next();

	    risultati[0][i] = new RisultatiVerifica();
	    // The id is the signer's position in the signer store, starting at 0.
	    risultati[0][i].setId(i);
	    risultati[0][i].setSignerInformation(signer);

	    // Every signer is checked against the same signed content, which is null for a detached
	    // signature.
	    LeggiRisultati(cmssigneddata.getSignedContent(), signer,
		    risultati[0][i], certstore, data, rif_date, pol_firma,
		    pol_marca, check_crl, controlla_certificato,
		    timestamp_must_be_present, formatcheck);
	    i++;
	}

    }

    /**
     * Dato un oggetto CMSSigned estrai tutte le informazioni possibili,
     * inserendole in un oggetto PilaRisultatiVerifica.
     * 
     * @param cmssigneddata
     *            e' l'oggetto CMSSigned data su cui fare la verifica
     * @param pilaRisultati
     *            e' l'oggetto in cui inserire i risultati delle verifiche
     * @param data
     *            e' la data rispetto alla quale si vuole fare la verifica; puo'
     *            essere null
     * @param pol_firma
     *            e' una stringa contenente la policy
     * @param check_crl
     *            e' il booleano in base al quale si decide se verificare la crl
     *            o meno
     * @throws Exception
     *             un'eccezione di tipo generico
     */
    public static void verifyAndCollectInfo(CMSSignedData cmssigneddata,
	    PilaRisultatiVerifica pilaRisultati, Date data, int rif_date,
	    String pol_firma, String pol_marca, boolean check_crl,
	    boolean controlla_certificato, int timestamp_must_be_present,
	    boolean formatcheck) throws Exception {
	SignerInformationStore signerInfos;
	Store certstore;
	signerInfos = cmssigneddata.getSignerInfos();
	RisultatiVerifica[] risultati = null;
	int size = signerInfos.size();
	// No signers: null is pushed, so whoever reads the stack must accept a null entry.
	if (size == 0)
	{
	    pilaRisultati.pushRisultati(risultati);
	    utils.writeLog3("SIGNER'S NUM");
	    return;
	} 
	else
	    risultati = new RisultatiVerifica[size];
	Collection coll = cmssigneddata.getSignerInfos().getSigners();
	Iterator it = coll.iterator();
	certstore = cmssigneddata.getCertificates();
	int i = 0;

	while (it.hasNext()) {
	    SignerInformation signer = (SignerInformation) it.next();
	    risultati[i] = new RisultatiVerifica();
	    risultati[i].setSignerInformation(signer);
	    risultati[i].setId(i);

	    LeggiRisultati(cmssigneddata.getSignedContent(), signer,
		    risultati[i], certstore, data, rif_date, pol_firma,
		    pol_marca, check_crl, controlla_certificato,
		    timestamp_must_be_present, formatcheck);
	    i++;
	}
	// Results are pushed only after every signer is read. An exception leaves the stack unchanged.
	pilaRisultati.pushRisultati(risultati);
    }

    /**
     * Semplicemente estre le informazioni dalla CMS e le stampa su video.
     * 
     * @param signature
     *            e' l'oggetto CMSSignedData da stampare
     * @throws Exception
     *             un'eccezione di tipo generico
     */
    public static void printCMS(CMSSignedData signature) throws Exception {
	SignerId id;
	BigInteger big;
	Iterator it = signature.getSignerInfos().getSigners().iterator();
	signature.getCertificatesAndCRLs("Collection", "BC");
	int i = signature.getSignerInfos().size();
	System.out.println("Numero signers: " + i);
	while (it.hasNext()) {
	    SignerInformation signer = (SignerInformation) it.next();
	    id = signer.getSID();
	    big = id.getSerialNumber();
	    System.out.println("Seriale certificato: " + big);
	    printsignerInfo(signer);

	}
    }

    /**
     * Scrive sul log le informazioni di una signerinfo
     * 
     * @param signerinfo
     *            e' l'oggetto in base al quale si stampano le informazioni
     * @throws Exception
     *             un'eccezione di tipo generico
     */
    public static void printsignerInfo(SignerInformation signerinfo)
	    throws Exception {

	SignerId id = signerinfo.getSID();
	String s = utilInner
		.newUniqueId(signerinfo.getSID().getSerialNumber().toByteArray());
	utils.writeLog2("***************Signer************");
	utils.writeLog2("            id: " + id);
	utils.writeLog2("            big: " + s);
    }

    /**
     * Estrae una marca temporale, provando i formati TimeStampResponse e
     * TimeStampToken, sia DER che Base64
     * 
     * @param inresp
     *            e' un inputstream contenente la marca
     * @param risultati
     * @return la marca letta
     * @throws Exception 
     */
    public static TimeStampToken getMarca(InputStream inresp,
	    RisultatiVerificaMarca risultati) throws Exception {
	byte[] b = util.getBytesFromIs(inresp, 0);
	Base64 base64 = new Base64();
	TimeStampResponse resp = null;
	TimeStampToken tsToken = null;
	byte[] buffer = null;

	// Formats are tried in a fixed order: DER response, Base64 response, DER token, Base64 token.
	// The first that parses wins. Only the last failure is chained into the exception.
	try {
	    resp = new TimeStampResponse(b);
	    // If a response parses but carries no token, the later formats are not tried and the
	    // timestamp is refused below.
	    tsToken = resp.getTimeStampToken();
	    utils.writeLog3("Letto TimeStampResponse in formato DER");

	} catch (Exception e1) {
	    utils.writeLog3(
		    "Non e' un TimeStampResponse in formato DER: " + e1.getMessage());
	    try {
		buffer = base64.decode(b);
		resp = new TimeStampResponse(buffer);
		tsToken = resp.getTimeStampToken();
		utils.writeLog3("Letto TimeStampResponse in formato B64");

	    } catch (Exception e2) {
		utils.writeLog3(
			"Non e' un TimeStampResponse in formato B64: " + e2.getMessage());
		try {
		    tsToken = new TimeStampToken(new CMSSignedData(b));
		    utils.writeLog3("Letto TimeStampToken in formato DER");

		} catch (Exception e3) {
		    utils.writeLog3(
			    "Non e' un TimeStampToken in formato DER: " + e3.getMessage());
		    try {
			buffer = base64.decode(b);
			tsToken = new TimeStampToken(new CMSSignedData(buffer));
			utils.writeLog3("Letto TimeStampToken in formato B64");

		    } catch (Exception e4) {
			utils.writeLog3(
				"Non e' un TimeStampToken in formato B64: " + e4.getMessage());
			// tutti i formati tentati sono falliti
			throw new MalformedDataException(
				"Formato marca temporale non riconosciuto", e4);
		    }
		}
	    }
	}
	if (tsToken == null)
	    throw new MalformedDataException(
		    "Risposta senza marca temporale, stato " + resp.getStatus());
	return tsToken;
    }

    /**
     * Verifica l'integrita' di una marca letta da file, senza controllare il
     * certificato
     * 
     * @param inresp
     * @param documento
     * @param risultati
     * @throws Exception
     */
    public static void validaMarcaNoCertificatoCheck(String inresp,
	    String documento, RisultatiVerificaMarca risultati,
	    boolean formatcheck, ByteArrayOutputStream impronta)
		    throws Exception {
	FileInputStream is = new FileInputStream(inresp);
	FileInputStream is2 = new FileInputStream(documento);

	validaMarcaNoCertificatoCheck(is, is2, risultati, formatcheck,
		impronta);
	is.close();
	is2.close();

    }

    /**
     * Verifica l'integrita' di una marca, senza controllare il certificato
     * 
     * @param inresp
     * @param documento
     * @param risultati
     * @throws Exception 
     */
    public static void validaMarcaNoCertificatoCheck(InputStream inresp,
	    InputStream documento, RisultatiVerificaMarca risultati,
	    boolean formatcheck, ByteArrayOutputStream impronta) throws Exception {
	TimeStampToken tsToken = getMarca(inresp, risultati);
	// controllo risultati marca
	checkintegrityMarca(risultati, tsToken, formatcheck,impronta);

    }

    /**
     * Legge una marca da file e ne verifica integrita' e certificato
     * 
     * @param marca
     * @param risultati
     * @param pol_marca
     * @throws Exception
     */
    public static TimeStampToken validaMarca(String marca,
	    RisultatiVerificaMarca risultati, String pol_marca,
	    boolean formatcheck, ByteArrayOutputStream impronta)
		    throws Exception {
	File fd = new File(marca);
	FileInputStream fis = new FileInputStream(fd);
	TimeStampToken tsToken = validaMarca(fis, risultati, pol_marca, formatcheck,impronta);
	fis.close();
	return tsToken;
    }

    /**
     * Legge una marca e ne verifica integrita' e certificato
     * 
     * @param inresp
     * @param risultati
     * @param pol_marca
     * @throws Exception
     */
    public static TimeStampToken validaMarca(InputStream inresp,
	    RisultatiVerificaMarca risultati, String pol_marca,
	    boolean formatcheck, ByteArrayOutputStream impronta)
		    throws Exception {
	
	TimeStampToken tsToken = getMarca(inresp, risultati);
	// controllo risultati marca
	X509Certificate cert = checkintegrityMarca(risultati, tsToken,
		formatcheck, impronta);
	// controllo certificato
	checkCertificateMarca(risultati, cert,
		tsToken.getTimeStampInfo().getGenTime(), pol_marca);
	
	return tsToken;
    }

    /**
     * Legge il documento da file e ne verifica la corrispondenza con
     * l'impronta della marca
     * 
     * @param documento
     * @param risultati
     * @param tsToken
     * @param is_hash
     * @throws Exception
     */
    public static void verificaCorrispondenzaMarca(String documento,
	    RisultatiVerificaMarca risultati, TimeStampToken tsToken,
	    boolean is_hash) throws Exception {
	byte[] messaggio = util.getBytesFromFile(documento);
	verificaCorrispondenzaMarca(messaggio, risultati, tsToken, is_hash);
    }

    /**
     * Confronta l'impronta del documento (o il documento stesso, se e' gia'
     * un hash) con l'impronta contenuta nella marca
     * 
     * @param documento
     * @param risultati
     * @param tsToken
     * @param is_hash
     * @throws Exception
     */
    public static void verificaCorrispondenzaMarca(byte[] documento,
	    RisultatiVerificaMarca risultati, TimeStampToken tsToken,
	    boolean is_hash) throws Exception {

	VerifyChecksMarca vc = (VerifyChecksMarca) risultati.getVerifyChecks();
	byte[] impronta = null;
	TimeStampTokenInfo tsInfo = tsToken.getTimeStampInfo();
	ASN1ObjectIdentifier ImprintDigestAlgOID = tsInfo
		.getMessageImprintAlgOID();
	CMSSignedHelperNew helper = new CMSSignedHelperNew();
	String referenceHashInprintAlgorithm = helper
		.getDigestAlgName(ImprintDigestAlgOID.getId());

	// The digest algorithm comes from the imprint OID in the timestamp, not from the caller.
	MessageDigest sha = MessageDigest.getInstance(referenceHashInprintAlgorithm);
	byte[] digest = tsInfo.getMessageImprintDigest();
	// With is_hash the bytes must already be a digest made with the imprint's algorithm, because
	// they are compared unchanged.
	if (is_hash) {
	    impronta = documento;
	} else {
	    sha.update(documento);
	    impronta = sha.digest();
	}
	// Lengths are compared first. A 20-byte hash given with is_hash against a 32-byte SHA-256
	// imprint fails here without a byte comparison.
	boolean equal = digest.length == impronta.length;
	for (int i = 0; equal && i < impronta.length; i++) {
	    if (digest[i] != impronta[i]) {
		equal = false;
		break;
	    }
	}
	if (equal) {
	    vc.setDocumentCorrespondenceCheck(0);
	    vc.setDocumentCorrespondenceCodeCheck(0);
	} else {
	    vc.setDocumentCorrespondenceCheck(1);
	    // 406 marks a document that does not match the timestamp imprint.
	    vc.setDocumentCorrespondenceCodeCheck(parameters.DOCUMENT_CORRISPONDENCE_NOT_VERIFIED);
	}
    }

    /**
     * Verifica l'integrita' della marca
     * 
     * @param risultati
     * @param tsToken
     * @return il certificato di firma della marca, oppure null
     * @throws Exception
     */
    public static X509Certificate checkintegrityMarca(
	    RisultatiVerificaMarca risultati, TimeStampToken tsToken,
	    boolean formatcheck) throws Exception {
	return checkintegrityMarca(risultati, tsToken, formatcheck, null);
    }

    /**
     * Verifica l'integrita' della marca; se impronta non e' null vi scrive
     * l'impronta contenuta nella marca
     * 
     * @param risultati
     * @param tsToken
     * @return il certificato di firma della marca, oppure null
     * @throws Exception
     */
    public static X509Certificate checkintegrityMarca(
	    RisultatiVerificaMarca risultati, TimeStampToken tsToken,
	    boolean formatcheck, ByteArrayOutputStream impronta)
		    throws Exception {
	X509Certificate cert = null;
	SignerId signer_id = tsToken.getSID();
	Collection coll = null;
	SignerInformation si = null;
	TimeStampTokenInfo tsInfo = tsToken.getTimeStampInfo();
	ASN1ObjectIdentifier ImprintDigestAlgOID = tsInfo
		.getMessageImprintAlgOID();
	CMSSignedHelperNew helper = new CMSSignedHelperNew();
	String referenceHashInprintAlgorithm = helper
		.getDigestAlgName(ImprintDigestAlgOID.getId());
	risultati.setImprintAlgorithmOid(ImprintDigestAlgOID.getId());
	// The "BC" provider must be registered, or getInstance throws and the timestamp is not checked
	// at all.
	MessageDigest sha = MessageDigest.getInstance(
		referenceHashInprintAlgorithm, "BC");
	String algorithm = sha.getAlgorithm();
	risultati.setImprintAlgorithm(algorithm);
	Store certstore = tsToken.getCertificates();
	risultati.setSigningTime(tsInfo.getGenTime());
	Date datamarca = tsInfo.getGenTime();
	String oid_alg = "";
	// The imprint is written out before any validation, so the caller gets it even when the
	// timestamp later fails.
	if (impronta != null) {
	    byte[] imprint = tsInfo.getMessageImprintDigest();
	    impronta.write(imprint);
	}
	coll = certstore.getMatches(signer_id);
	// A timestamp token has exactly one signer, so the first one in the store is the timestamp
	// authority's signature.
	coll = tsToken.toCMSSignedData().getSignerInfos().getSigners();
	// sicuramente e' una sola signer
	si = ((SignerInformation) coll.iterator().next());
	cert = readSigningCertificate(si, risultati,
		certstore, formatcheck);

	// With no certificate found, none of the integrity, CAdES or algorithm checks below are set.
	if (cert == null)
	    // la marca non contiene certificato!
	    ;
	else {
	    cert = CertificateUtils.makeX509Cert(cert.getEncoded());
	    risultati.setSignerCert(cert);
	    // 26 stays the format code if reading the digest algorithm throws, matching the code
	    // recorded in the catch.
	    int isCADES = parameters.UNKNOWN_SIGNATURE_FORMAT;
	    try {
		oid_alg = si.getDigestAlgOID();
		risultati.setDigestAlgorithmOid(oid_alg);
		String referenceSignatureDigestAlgorithm = helper
			.getDigestAlgName(oid_alg);
		sha = MessageDigest.getInstance(
			referenceSignatureDigestAlgorithm,
			"BC");
		algorithm = sha.getAlgorithm();
		risultati.setDigestAlgorithm(
			referenceSignatureDigestAlgorithm);
		CADESUtils cu = new CADESUtils(si);
		// controllo se la firma e' CADES conforme
		isCADES = cu.getSignatureFormat(si);
		risultati.setSignatureFormat(isCADES);
	    } catch (Exception e) {
		utils.writeLog2("Error while reading signing certificate");
		risultati.getVerifyChecks().setIsCadesCheck(1);
		risultati.getVerifyChecks().setIsCadesCodeCheck(parameters.UNKNOWN_SIGNATURE_FORMAT);
	    }

	    // Only 301 is treated as a non-CAdES timestamp signature (code 302). 26 keeps the failure
	    // recorded in the catch; every other format code passes.
	    if (isCADES == parameters.IS_PKCS7) {
		risultati.getVerifyChecks().setIsCadesCheck(1);
		risultati.getVerifyChecks().setIsCadesCodeCheck(parameters.NO_ESSCERTID_TIME_STAMP);
	    } else if (isCADES != parameters.UNKNOWN_SIGNATURE_FORMAT) {
		risultati.getVerifyChecks().setIsCadesCheck(0);
		risultati.getVerifyChecks().setIsCadesCodeCheck(0);
	    }
	    risultati.getVerifyChecks().setSigningCertCheck(0);
	    risultati.getVerifyChecks().setSigningCertCodeCheck(0);

	    // After the cutoff held in parameters.trentunagosto2010 the signer digest must be SHA-256.
	    // Before parameters.primosettembre2010 the algorithm is accepted as is.
	    if (datamarca.after(parameters.trentunagosto2010.getTime())) {
		if (oid_alg.equals(CMSSignedDataGenerator.DIGEST_SHA256)) {
		    risultati.getVerifyChecks().setDigestAlgorithmOidCheck(0);
		    risultati.getVerifyChecks()
			    .setDigestAlgorithmOidCodeCheck(0);
		} else {
		    risultati.getVerifyChecks().setDigestAlgorithmOidCheck(1);
		    risultati.getVerifyChecks()
			    .setDigestAlgorithmOidCodeCheck(1);
		}
	    } else if (datamarca
		    .before(parameters.primosettembre2010.getTime())) {
		// la marca e' precedente al primo settembre
		// non posso controllare l'algoritmo
		risultati.getVerifyChecks().setDigestAlgorithmOidCheck(0);
		risultati.getVerifyChecks().setDigestAlgorithmOidCodeCheck(0);
	    }

	    try {

		if (cert != null) {
		    TimeStampTokenValidator tstval = new TimeStampTokenValidator(
			    tsToken);
		    try {
			// On success this also clears any earlier other-format result.
			tstval.validate(cert, "BC");
			risultati.getVerifyChecks().setSignatureIntegrityCheck(0);
			risultati.getVerifyChecks().setSignatureIntegrityCodeCheck(0);
			risultati.getVerifyChecks().setOtherFormatCheck(0);
			risultati.getVerifyChecks().setOtherFormatMessageCheck("");
			risultati.getVerifyChecks().setOtherFormatCodeCheck(0);
		    } catch (TSPValidationException e) {
			// Codes 350 to 352 concern the signing certificate and are recorded only with
			// formatcheck. 354 and 400 mark integrity failures. Any other code is recorded both as
			// a format error and as an integrity failure, with 312.
			switch (e.getFailureCode()) {
			case parameters.CERTNAME_NOT_MATCH:
			    if (formatcheck) {
				risultati.getVerifyChecks()
					.setSigningCertCheck(1);
				risultati.getVerifyChecks().setSigningCertCodeCheck(parameters.CERTNAME_NOT_MATCH);
			    }
			    break;
			case parameters.CERTSERIAL_NOT_MATCH:
			    if (formatcheck) {
				risultati.getVerifyChecks()
					.setSigningCertCheck(1);
				risultati.getVerifyChecks().setSigningCertCodeCheck(parameters.CERTSERIAL_NOT_MATCH);
			    }
			    break;
			case parameters.CERTHASH_NOT_MATCH:
			    if (formatcheck) {
				risultati.getVerifyChecks()
					.setSigningCertCheck(1);
				risultati.getVerifyChecks().setSigningCertCodeCheck(parameters.CERTHASH_NOT_MATCH);
			    }

			    break;
			case parameters.GENTIME_INVALID:
			    risultati.getVerifyChecks()
				    .setSignatureIntegrityCheck(1);
			    risultati.getVerifyChecks().setSignatureIntegrityCodeCheck(parameters.GENTIME_INVALID);
			    break;
			case parameters.SIGNATURE_INTEGRITY_CHECK_FAILED:
			    risultati.getVerifyChecks()
				    .setSignatureIntegrityCheck(1);
			    risultati.getVerifyChecks().setSignatureIntegrityCodeCheck(parameters.SIGNATURE_INTEGRITY_CHECK_FAILED);
			    break;
			default:
			    utils.writeLog3(
				    "Impossibile valutare integrita' della firma: " + e.getMessage()); 
			    risultati.getVerifyChecks().setOtherFormatCheck(1);
			    risultati.getVerifyChecks().setOtherFormatMessageCheck(e.getMessage());
			    risultati.getVerifyChecks().setOtherFormatCodeCheck(parameters.OTHER_FORMAT_ERRORS);
			    risultati.getVerifyChecks()
				    .setSignatureIntegrityCheck(1);
			    risultati.getVerifyChecks().setSignatureIntegrityCodeCheck(parameters.OTHER_FORMAT_ERRORS);
			    break;
			}
		    }
		} else {
		    risultati.getVerifyChecks().setSignatureIntegrityCheck(1);
		    risultati.getVerifyChecks().setSignatureIntegrityCodeCheck(parameters.SIGNATURE_INTEGRITY_CHECK_FAILED_NO_CERT);
		}
	    } catch (Exception e) {
		e.printStackTrace();
		risultati.getVerifyChecks().setSignatureIntegrityCheck(1);
		risultati.getVerifyChecks().setSignatureIntegrityCodeCheck(parameters.SIGNATURE_INTEGRITY_CHECK_FAILED);
	    }
	}

	return cert;
    }

    /**
     * Valida il certificato della marca; se pol e' null usa la policy di
     * default per le marche
     * 
     * @param risultati
     * @param cert
     * @param datariferimento
     * @param pol
     * @throws Exception
     */
    public static void checkCertificateMarca(RisultatiVerificaMarca risultati,
	    X509Certificate cert, Date datariferimento, String pol)
		    throws Exception {
	// A null policy falls back to the default timestamp policy.
	if (pol == null)
	    pol = parameters.PAR_POLICY_MARCA;
	// With no certificate nothing is recorded here.
	if (cert != null) {
	    ValidaCertificato valida = new ValidaCertificato(cert, pol,
		    datariferimento);
	    valida.eseguiControlli(risultati);
	}
    }
}
