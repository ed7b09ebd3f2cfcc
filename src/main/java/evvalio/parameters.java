/*
 * Holds the library's configuration as public static fields and its numeric and string codes as
 * constants, all reached through the class rather than an instance. The non-final fields start at
 * the values written here and form process-wide state: any code in the program can reassign them,
 * and readers after that see the new value. Flags are kept in two forms, some as strings such as
 * "0" and "1" and some as ints, so each has to be compared in the form it is declared. The
 * constant blocks split result and error codes into separate numeric ranges. The few static
 * methods only return a field or set one.
 */
package evvalio;

import java.util.GregorianCalendar;

/**
 * File di configurazione
 * 
 */
public class parameters {


	/**
	 * GregorianCalendar counts months from zero, so the middle argument 5 selects the sixth month,
	 * 6 the seventh, 7 the eighth and 8 the ninth. Each field is one shared mutable object:
	 * calling set or add on it through any reference changes it for every other reader.
	 */
	static public GregorianCalendar trentagiugno2011 = new GregorianCalendar(2011, 5, 30);
	static public GregorianCalendar primoluglio2011 = new GregorianCalendar(2011, 6, 1);
	static public GregorianCalendar primosettembre2010 = new GregorianCalendar(2010, 8, 1);
	static public GregorianCalendar primosettembre2011 = new GregorianCalendar(2011, 8, 1);
	static public GregorianCalendar trentunagosto2010 = new GregorianCalendar(2010, 7, 31);
	static public GregorianCalendar trentunagosto2011 = new GregorianCalendar(2011, 7, 31);
	
	/**
	 * A relative name, so when opened as a java.io.File path it resolves against the process
	 * working directory.
	 */
	public static final String TEMPDIR="temp";

	/**
	 * Both keys start as the same string but are separate fields, returned by getSignKey and
	 * getDecryptKey below, so reassigning one leaves the other unchanged.
	 */
	static public String PAR_SIGNKEY = "SMARTCARD";
	static public String PAR_DECRYPTKEY = "SMARTCARD";

	static public String PAR_LDAP_HOST = "ldap-ca.example";
	/**
	 * Port numbers here and for the proxies are kept as strings, 389 being the standard LDAP port,
	 * so a caller needs Integer.parseInt to get an int from them.
	 */
	static public String PAR_LDAP_PORT = "389";
	static public String PAR_LDAPBASE = "o=CA AIPA,c=it";

	static public String PAR_SEARCHBASE1 = "cn=CA Agenzia delle Dogane,ou=Servizio Telematico,o=Agenzia delle Dogane,c=it";
	static public String PAR_SEARCHBASE2 = "cn=CA Territorio,ou=Servizi Telematici,o=Agenzia del Territorio,c=it";
	static public String PAR_SEARCHBASE3 = "cn=CA Agenzia delle Entrate,ou=Servizi Telematici,o=Agenzia delle Entrate,c=it";

	/**
	 * A relative path like TEMPDIR, resolved against the working directory when opened as a file.
	 */
	static public String PAR_CERTSTOREKEY = "conf/check.p12";
	// password del PKCS#12 PAR_CERTSTOREKEY, con cui si firmano e si controllano gli indici dei certstore
	static public String PAR_CERTSTOREKEY_PWD = "1234";
	/**
	 * PAR_CERTSSTORE further down starts with the same string; the two are independent fields, so
	 * changing one does not change the other.
	 */
	static public String PAR_CERTSTORE = "CertStore";

	static public String PAR_PROXYCRLHOST ="crl-gateway.example";
	static public String PAR_PROXYCRLPORT = "80";
	/**
	 * Empty strings leave the proxy host, port, user and password unset at start; setProxyPassword
	 * below is the only setter in this class for any of them, the rest are assigned directly.
	 */
	static public String PAR_PROXYHOST="";
	static public String PAR_PROXYPORT="";	
	static public String PAR_PROXYPASSWORD="";
	static public String PAR_PROXYUSER="";		
	/**
	 * Proxy switches use mixed types: PAR_PROXYSET is the text "true", PAR_ENABLEPROXYSETTINGS an
	 * int, PAR_PROXYAUTHORIZATION a "0"/"1" string and PAR_PROXYAUTH a boolean, so each must be
	 * tested in its own form.
	 */
	static public String PAR_PROXYSET="true";
	static public int    PAR_ENABLEPROXYSETTINGS =0;
	static public String PAR_AUTH="";
	static public String PAR_PROXYAUTHORIZATION = "0";
	/**
	 * Switches of this kind hold "0" or "1" as text; a test such as "1".equals(field) is false for
	 * PAR_IMPORTCA and true for PAR_IMPORTCNS at these starting values.
	 */
	static public String PAR_IMPORTCA = "0";
	static public String PAR_IMPORTCNS = "1";
	static public String PAR_LISTACER = "http://ca-archive.example/lista/LISTACER.zip.p7m";

	/**
	 * Ends with "CN=" and nothing after it, so a common-name value can be appended directly to
	 * complete the distinguished name.
	 */
	static public String PAR_ENROLLDN = "C=IT, O=Agenzia delle Entrate, OU=Servizi Telematici, CN=";
	static public boolean PAR_PROXYAUTH = true;
	static public String PAR_PROXYCRLURL = "crlproxy/crlproxy";
	static public String PAR_CERTSSTORE = "CertStore";
	static public String PAR_CAINTERNE = "CAInterne";
	static public String PAR_LOG_LEVEL = "3";
	static public String PAR_FIRMASCADUTO = "0";
	static public String PAR_CIFRASCADUTO = "1";
	static public String PAR_ENABLECRLCHECK = "1";
	static public String PAR_SIGNATURE_PWD = "";
	/*
	 * 0 = salva la firma in DER
	 */
	static public String PAR_SIGNASCADES = "0";

	/**
	 * 
	 * Parametri relativi all'attivazione dei check
	 * 
	 */
	static public String PAR_CHECKNESTEDSIGNATURES = "1";
	/**
	 * Each check switch in this group starts as the text "1"; PAR_USECRLPROXY is the one int among
	 * them, so it is compared with == 1 rather than with equals.
	 */
	static public String PAR_FORMATCHECK = "1";
	static public String PAR_KEYUSAGEALLOWED = "1";
	static public String PAR_CERTIFICATECHECK = "1";
	static public String PAR_CERTIFICATE_MAIN_CHECKS = "1";
	static public int    PAR_USECRLPROXY = 1;
    static public String PAR_CRL_CACHE = "1";
    static public String PAR_CRL_FROM_DB = "0";
	static public String PAR_SHAALGORITHM = "2";
	static public String PAR_BASE64ALLOWED = "1";

	/**
	 * Plain getters that return the current field values, so they reflect any reassignment made
	 * before the call.
	 */
	static public String getSignKey(){return PAR_SIGNKEY;}
	static public String getDecryptKey(){return PAR_DECRYPTKEY;}
	/**
	 * TIPOVAULT_PKCS12 is declared further down; the forward use compiles because it is a
	 * compile-time constant, and the method returns 1.
	 */
	static public int getTipoVaultP12(){return TIPOVAULT_PKCS12;}

	/**
	 * Two policy names; getPolicy below returns only PAR_POLICY_FIRMA, and there is no getter for
	 * PAR_POLICY_MARCA.
	 */
	static public String PAR_POLICY_FIRMA = "VER_FIRMA";
	static public String PAR_POLICY_MARCA = "VER_MARCATEMPORALE";

	// massimo numero di voci lette da una CRL
	static public int    PAR_MAX_CRL_ENTRY = 50;  
	// dimensione minima di una CRL
	static public int    PAR_MIN_CRL_DIM = 1024;
	// algoritmo di hashing per CRL cache (0=mdfive 1 = sha-1)
	static public int    PAR_CRL_HASHING = 0;
	
	// tempo di attesa per la connessione
    static public int    PAR_CONNECTION_TIMEOUT = 50;
    /**
     * The timeouts are plain ints with no unit in their declarations; the connection one starts at
     * 50 and the read one at 15.
     */
    static public int    PAR_READ_TIMEOUT = 15;

	// indica se attendersi o meno un counter signature.
	// 1 = si 
	static public int PAR_TIMESTAMP_MUST_BE_PRESENT=2;
	static public String PAR_URLTSSRESPONDER = "";
	
	static public int    PAR_CANCELLATEMPORANEA = 1;
	/**
	 * Returns PAR_POLICY_FIRMA as it stands at call time, so a reassignment of the field changes
	 * what later calls return.
	 */
	static public String getPolicy(){return PAR_POLICY_FIRMA;}

	static public String getProxyPassword(){return PAR_PROXYPASSWORD;}
	/**
	 * Overwrites the shared static field for the whole process; passing null stores null, which
	 * getProxyPassword then returns.
	 */
	static public void setProxyPassword(String password){PAR_PROXYPASSWORD = password;}

	// algoritmo utilizzato per cifrare la chiave di sessione
	static public String PAR_ENCRYPTION_ALG = "2.16.840.1.101.3.4.1.42"; // AES256 CBC
	
	// dimensione del buffer utilizzato per lo streaming
    static public int    PAR_STREAMBUFFERSIZE = 4096;
    
	/**
	 * Four separate names kept as strings, not logger objects, so each has to be looked up by
	 * whatever logging code reads it.
	 */
	static public String PAR_SYSTEMLOGGER     = "it.zallavo.evvalio.loggers.System";
	static public String PAR_APPLICATIONLOGGER= "it.zallavo.evvalio.loggers.Application";
	static public String PAR_AUDITLOGGER      = "it.zallavo.evvalio.loggers.Audit";
	static public String PAR_FILELOGGER       = "it.zallavo.evvalio.loggers.File";

    /**
     * A bare file name with no directory, resolved like TEMPDIR when opened as a path.
     */
    static public String PAR_LOG_CONFIGURATION_FILE = "log4j-conf.properties";

    /**
     * Both log switches start at 0 and are ints, unlike the string flags above.
     */
    static public int PAR_ENABLE_LOG4J_SETTINGS = 0;
    static public int PAR_ENABLE_LOG4J_LOGGING = 0;
    
    /**
     * Both trust-list fields start with the same address but are separate fields, so one can be
     * repointed without affecting the other.
     */
    static public String PAR_URL_TSL_EUROPEA = "https://ec.europa.eu/information_society/policy/esignature/trusted-list/tl-mp.xml";
    static public String PAR_URL_TSL_ITALIANA = "https://ec.europa.eu/information_society/policy/esignature/trusted-list/tl-mp.xml";
    /**
     * Starts as null rather than empty, so a reader has to test for null before calling methods on
     * it.
     */
    static public String PAR_ALIAS_FIRMA = null;
    static public String PAR_XML_PROVIDER = "XMLDSig";
    static public String PAR_URL_ARCHIVIO_TSL = "http://ca-archive.example";

	/**
	 * Final constants here cannot be reassigned, unlike the PAR_ fields; NAMELISTACER is a bare
	 * file name, while PAR_LISTACER above is a full location.
	 */
	static public final String NAMELISTACER="ca33.zip.p7m";

	static public final String CNIPA="CNIPA";

	static public final String TSACNIPA="TSACNIPA";

	static public final String CIFRA="CIFRA";

//----------------------
//tipi di key usage
//----------------------

	static public final int DIGITAL_SIGNATURE=0;
	/**
	 * These values equal the indexes of the two bits in the boolean array returned by
	 * X509Certificate.getKeyUsage, where index 0 is digitalSignature and index 1 is
	 * nonRepudiation.
	 */
	static public final int NON_REPUDIATION=1;

//----------------------
//tipi di richiesta
//----------------------

	static public final	String TIPO_CA="0";
	/**
	 * Request types are the strings "0" to "5", so a value built at run time must be compared with
	 * equals, not with ==.
	 */
	static public final String TIPO_CIFRA="1";
	static public final String TIPO_FIRMA="2";
	static public final String TIPO_ALL="3";
    static public final String TIPO_CIFRAPRESEL="4";
    static public final String TIPO_TSA="5";

//----------------------
//tipi di Vault
//----------------------

	static public final int TIPOVAULT_SMARTCARD=0;
	/**
	 * The three vault kinds use the ints 0, 1 and 2, the same values as RES_OK, RES_KO and
	 * DIGITAL_SIGNATURE and NON_REPUDIATION, so a bare int does not tell which family it belongs
	 * to.
	 */
	static public final int TIPOVAULT_PKCS12=1;
	static public final int TIPOVAULT_KS=2;

//----------------------
//tipi di risultati
//----------------------

	static public final int RES_OK=0;
	/**
	 * Result codes start at 0 for RES_OK and skip 2 before POL_NULL at 3.
	 */
	static public final int RES_KO=1;
	static public final int POL_NULL=3;
	static public final int INIT_ERR=4;
	static public final int UNKNOWN_OBJECT=5;
	static public final int DATE_FORMAT_ERR=6;
	static public final int UNKNOWN_CODE=7;
	static public final int INTERNAL_ERROR=8;

//----------------------
//tipi di Preselezioni
//----------------------

	static public final String NON_PRESELEZIONATO="0";
	/**
	 * Preselection flags are the text "0" and "1", compared with equals like the other string
	 * flags.
	 */
	static public final String PRESELEZIONATO="1";

   /**
    * 19 sits just below the UNKNOWN_ block that starts at 20.
    */
   static public final int UNKNOWN=19;

//----------------------
//defines for verify
//----------------------

	static public final	int UNKNOWN_SIGNATURE_INTEGRITY=20;
	/**
	 * The UNKNOWN_ codes run without gaps from 20 to 40, one for each check named in the constant.
	 */
	static public final	int UNKNOWN_CERTIFICATE_EXPIRATION=21;
	static public final	int UNKNOWN_CERTIFICATE_TRUST_STATE=22;
	static public final	int UNKNOWN_AUTHORITY_KEY_IDENTIFIER=23;
	static public final	int UNKNOWN_CERTIFICATE_REVOCATION_STATUS=24;
	static public final	int UNKNOWN_KEY_USAGE=25;
	static public final	int UNKNOWN_SIGNATURE_FORMAT=26;
	static public final	int UNKNOWN_DIGEST_ALGORITHM=27;
	static public final	int UNKNOWN_ENCRYPTION_ALGORITHM=28;
	static public final	int UNKNOWN_SIGNING_CERTIFICATE=29;
	static public final	int UNKNOWN_EXTENDED_KEYUSAGE=30;
	static public final	int UNKNOWN_USER_IDENTITY=31;
	static public final	int UNKNOWN_QCSTATEMENT=32;
	static public final	int UNKNOWN_CERTIFICATEPOLICY=33;
	static public final	int UNKNOWN_USER_NOTICE=34;
	static public final	int UNKNOWN_OID_CNS=35;
	static public final	int UNKNOWN_DOCUMENT_CORRISPONDENCE=36;
	static public final	int UNKNOWN_FINGERPRINT=37;
	static public final	int UNKNOWN_CERTIFICATE_FORMAT=38;
	static public final	int UNKNOWN_TIMESTAMP=39;
	static public final	int UNKNOWN_OTHERFORMATERROR=40;



	/**
	 * Certificate and CA validity codes run from 81 to 92 with 84 unassigned, so a range test 81
	 * <= code <= 92 matches these eleven constants plus the unused 84.
	 */
	static public final	int CERTIFICATE_NOT_TRUSTED=81;
	static public final int CERTIFICATE_NOT_YET_VALID=82;	
	static public final int CERTIFICATE_EXPIRED=83;
	static public final int CERTIFICATE_POLICY_NOT_FOUND=85;
	static public final int CERTIFICATE_POLICY_URI_NOT_FOUND=86;
	static public final int CA_CERTIFICATE_NOT_YET_VALID=87;	
	static public final int CA_CERTIFICATE_EXPIRED=88;
	static public final int CA_NOT_TRUSTED=89;
	static public final int FINGERPRINT_CHECK_FAILED=90;
	static public final int ROOT_CA_NOT_FOUND=91;
	static public final int NO_COMPLIANT_PROFILE_FOUND=92;



	/**
	 * Revocation and CRL status codes fill 109 to 126, with 115 left out.
	 */
	static public final int CERTIFICATE_NULL=109;
	static public final	int CERTIFICATE_HOLD=110;
	static public final	int CERTIFICATE_REVOKED=111;
    static public final int CRL_EXPIREDCERTSONCRL_EXT_ERROR = 112;
    static public final int CERTIFICATE_EXPIRED_REVOCATION_STATUS_ERR = 113;

	static public final int CRL_NOT_YET_VALID=114;
	static public final int CRL_EXPIRED=116;
	static public final int CRL_NOT_TRUSTED=117;
	static public final int CRL_ISSUER_NOT_TRUSTED=118;
	static public final int CRL_NULL=119;
	
	static public final int CRL_VALID=120;
	static public final int CRL_NOT_EVALUED=121;
	static public final int CRL_ISSUER_MISMATCH=122;
	static public final int CRL_IDP_NOT_EXPECTED=123;
    static public final int CRL_IS_JUST_DOWNLOADED_ANOTHER_THREAD=124;
    static public final int CRL_PARSING_ERROR=125;
    static public final int MISSING_CDP=126;

	/**
	 * Certificate extension and key-usage results run from 150 to 167 with no gaps.
	 */
	static public final int USER_ID_NOT_FOUND=150;
	static public final int EXTENDED_KEYUSAGE_CAUTH_NOT_FOUND=151;
	static public final int EXTENDED_KEYUSAGE_KEYPURPOSEID_NOT_FOUND=152;
	static public final int EXTENDED_KEYUSAGE_NOT_FOUND=153;
	static public final int USER_NOTICE_NOT_FOUND=154;
	static public final int USER_NOTICE_NOT_COMPLIENT=155;
	static public final int OID_CNS_CHECK_FAILED=156;
	static public final int AUTHORITY_KEY_IDENTIFIER_NOT_FOUND=157;

	static public final int QCSTATEMENT_NOT_FOUND=158;
	static public final int MISSING_QCRETENTION=159;
	static public final int MISSING_QCCOMPLIANCE=160;
	static public final int MISSING_QCSSCD=161;

	static public final int KEY_USAGE_VALID=162;
	static public final int KEY_USAGE_NOT_VALID=163;
	static public final int KEY_USAGE_FLAGS_NOT_EXPECTED=164;
	static public final int KEY_USAGE_NULL=165; 
	static public final int ORGANIZATION_NOT_EXPECTED=166; 
	static public final int OID_CNSLIKE_CHECK_FAILED=167;

	/**
	 * CRL gateway connection outcomes occupy 200 to 205.
	 */
	static public final	int CRLGW_TIMEOUT=200;
	static public final	int CRLGW_UNKNOWN_HOST=201;
	static public final	int CRLGW_CONNECT_EXCEPTION=202;
	static public final	int CRLGW_CRL_ERROR=203;
	static public final	int CRLGW_UNREACHABLE_HOST=204;
	static public final	int CRLGW_ISSUER_NOT_MATCHED=205;
	
	/**
	 * Format and timestamp outcomes run from 297 to 311, followed by OTHER_FORMAT_ERRORS at 312.
	 */
	static public final int NOT_XADES=297;
	static public final int IS_XADES=298;
	static public final int IS_CADES=299;
	static public final int IS_CADES_V1=300;
	static public final int IS_PKCS7=301;
	static public final int NO_ESSCERTID_TIME_STAMP=302;
	static public final int CADESV1_EXPECTED_CADES=303;
	static public final int PKCS7_EXPECTED_CADES=304;
	static public final int TIMESTAMP_NOT_FOUND=305;
	static public final	int TIMESTAMP_FOUND=306;
	static public final	 int TIMESTAMP_NOT_EXPECTED=307;
	static public final	 int TIMESTAMP_IGNORED=308;
	static public final	 int TIMESTAMP_EXPECTED=309;
	
	static public final	 int OPTIONAL_TIMESTAMP_FOUND=310;
	static public final	 int OPTIONAL_TIMESTAMP_NOT_FOUND=311;
	
	
	/*
	 * Errori specifici di XADES
	 **/
	
	static public final int OTHER_FORMAT_ERRORS=312;
	
	/*
	 * Errori legati al controllo indica nell'oggetto EssCertID
	 * */
	
	static public final int CERTNAME_NOT_MATCH=350;		
	/**
	 * The EssCertID comparison codes are 350, 351, 352 and 354; 353 is not assigned.
	 */
	static public final int CERTSERIAL_NOT_MATCH=351;	
	static public final int CERTHASH_NOT_MATCH=352;	
	static public final int GENTIME_INVALID=354;	


	/**
	 * Signature integrity codes run from 400 to 407 with 401 unused.
	 */
	static public final int SIGNATURE_INTEGRITY_CHECK_FAILED=400;
	static public final int SIGNATURE_INTEGRITY_CHECK_FAILED_NO_CERT=402;
	static public final	int TIMESTAMP_VALIDATION_ERROR_IN_CADES=403;	
	static public final int DIGEST_ALGORITHM_NOT_EXPECTED=404;
	static public final int ENCRYPTION_ALGORITHM_NOT_EXPECTED=405;
	static public final	int DOCUMENT_CORRISPONDENCE_NOT_VERIFIED=406;
	static public final int DATA_NOT_IN_CMS=407;

	/**
	 * 440 to 442 name the CRL check state; 450 and 451 name the two error forms, integer and
	 * string.
	 */
	static public final	int UNKNOWN_CRL_CHECK=440;
	static public final int CRL_CHECK_ENABLED=441;
	static public final	int CRL_CHECK_DISABLED=442;
	static public final int ERROR_AS_INTEGER=450;
	static public final	int ERROR_AS_STRING=451;

	static public final int SIGNING_TIME=500;	// segnala l'eventualita' che ci possa essere un signing-time a dominio derivato
	static public final int SYSTEM_DATE=501;	// segnala l'eventualita' che la data di sistema sia stata utilizzata come riferimento nel controllo di validita'
	static public final int TIPO_AUTHORITY_KEYID=502;	
	static public final int TIPO_SUBJECT_KEYID=503;	
	static public final int TIPO_NON_CORRETTO=504;	

	static public final int CRL_CNIPA=520;	
	static public final int CRL_INTERNE=521;	


	/**
	 * File and data errors run from 600 to 607; ERR_MALFORMED_DATA2 and ERR_MALFORMED_DATA3 sit
	 * apart, in the 700 block.
	 */
	static public final int ERR_ISDIR=600;
	static public final int ERR_NOTCERT=601;
	static public final int ERR_NOTCIPHER=602;
	static public final int ERR_NOTCA=603;
	static public final int ERR_SIGNATURE=604;
	static public final int ERR_NOT_EXIST=605;
	static public final int ERR_FORMAT=606;
	static public final int ERR_MALFORMED_DATA=607;

	/**
	 * The 700 block holds the timestamp-data errors and the two further malformed-data codes.
	 */
	static public final int TSD_INTEGRITY_CHECK_FAILED=700;
	static public final	int TSD_OTHER_FORMAT_ERRORS=701;	
	static public final int ERR_MALFORMED_DATA2=702;
	static public final int ERR_MALFORMED_DATA3=703;

	/**
	 * General and network errors run from 800 to 808, with the two socket timeouts kept apart as
	 * 807 for connect and 808 for read.
	 */
	static public final int ERR_GENERIC=800;
	static public final int ERR_UNEXPECTED_PROTOCOL=801;
	static public final int ERR_MAXTHREADFORCRL_REACHED=802;
	static public final int ERR_MAXNUMEXPIRED_REACHED=803;
	static public final int ERR_MAXNUMSUBSEQUENTERRORS=804;
	static public final int ERR_CRL_EXPIRED=805;
	static public final	int ERR_ISSUER_CHANGED=806;	
	static public final int ERR_SOCKET_CONNECTION_TIMEOUT=807;
	static public final int ERR_SOCKET_READ_TIMEOUT=808;


	/**
	 * Returns RES_OK, which is 0, so a caller can test a result with code == parameters.IsOK().
	 */
	static public int IsOK(){return RES_OK;}




}
