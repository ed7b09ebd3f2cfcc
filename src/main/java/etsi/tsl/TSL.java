/*
 * Loads a trust-service status list XML file with XmlBeans and walks its providers, their services
 * and each service's digital identities, printing the details it finds. For each embedded X.509
 * certificate, it decodes the bytes, prints the subject, issuer and validity dates, and optionally
 * writes the DER encoding to a .cer file. Certificates that fail are logged to the console and, if
 * a folder is given, to errors.txt. parse() must run before printInfoandSaveCertificates(),
 * because only parse() fills tslDoc.
 */
package etsi.tsl;

import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Calendar;

import org.apache.xmlbeans.XmlBase64Binary;
import org.apache.xmlbeans.XmlObject;
import org.etsi.uri.x02231.v2.DigitalIdentityListType;
import org.etsi.uri.x02231.v2.DigitalIdentityType;
import org.etsi.uri.x02231.v2.InternationalNamesType;
import org.etsi.uri.x02231.v2.MultiLangNormStringType;
import org.etsi.uri.x02231.v2.NextUpdateType;
import org.etsi.uri.x02231.v2.TSLSchemeInformationType;
import org.etsi.uri.x02231.v2.TSPServiceInformationType;
import org.etsi.uri.x02231.v2.TSPServiceType;
import org.etsi.uri.x02231.v2.TSPServicesListType;
import org.etsi.uri.x02231.v2.TSPType;
import org.etsi.uri.x02231.v2.TrustServiceProviderListType;
import org.etsi.uri.x02231.v2.TrustServiceStatusListDocument;
import org.etsi.uri.x02231.v2.TrustStatusListType;

public class TSL {

	/**
	 * Path given to the constructor; parse() reads it and nothing else changes it.
	 */
	private String TSLfile = "";
	/**
	 * Stays null until parse() succeeds; printInfoandSaveCertificates() dereferences it at once,
	 * so calling it first fails with a NullPointerException.
	 */
	private TrustServiceStatusListDocument tslDoc = null;

	/**
	 * The three service-type URIs below are compared, ignoring case, with each service's
	 * ServiceTypeIdentifier to choose the file prefix CA, TSA or CNS.
	 */
	public static final String ID_TSA = "http://uri.etsi.org/TrstSvc/Svctype/TSA";
	public static final String ID_CA = "http://uri.etsi.org/TrstSvc/Svctype/CA/QC";
	public static final String ID_IT_CNS = "http://uri.etsi.org/TrstSvc/Svctype/IdV";
	public static final String ACCREDITED = "http://uri.etsi.org/TrstSvc/Svcstatus/eSigDir-1999-93-EC-TrustedList/accredited";

	/**
	 * Create this class passing the XML file to be parsed.
	 * 
	 * @param tslfile
	 *            XML TSL file
	 */
	public TSL(String tslfile) {
		this.TSLfile = tslfile;
	}

	/**
	 * Parse the XML file
	 * 
	 * @return XML TSL already parsed with TrustServiceStatusListDocument
	 *         document class
	 * @throws Exception
	 *             Throws an exception if the document is not an ETSI TSL
	 *             102-231 version 3.1.2 XML document
	 */
	public TrustServiceStatusListDocument parse() throws Exception {
		File inputXMLFile = new File(TSLfile);
		// The instanceof test below passes only if XmlBeans mapped the root element to the
		// generated TrustServiceStatusListDocument type; otherwise the method throws and tslDoc
		// keeps its previous value.
		XmlObject xmlObjExpected = XmlObject.Factory.parse(inputXMLFile);

		System.out.println(xmlObjExpected.getClass().toString());

		if (xmlObjExpected instanceof TrustServiceStatusListDocument) {
			tslDoc = (TrustServiceStatusListDocument) xmlObjExpected;
			return tslDoc;
		} else
			throw new Exception(
					"Document is not an ETSI TSL 102-231-v3.1.2");
	}

	/**
	 * Print basic information of the TSL and save to disk every x.509
	 * certificates that we are able to find
	 * 
	 * @param saveDir
	 *            Directory where to save certificates
	 * @throws Exception
	 *             Throws an exception if for some reason fail (like file not
	 *             found, can't read data, can't write data, ecc.)
	 */
	public void printInfoandSaveCertificates(String saveDir) throws Exception {
		// Uses the document stored by parse().
		TrustStatusListType tslt = tslDoc.getTrustServiceStatusList();
		System.out.println(tslt.getTSLTag());
		System.out.println(tslt.getId());

		TSLSchemeInformationType tslsit = tslt.getSchemeInformation();

		NextUpdateType nut = tslsit.getNextUpdate();
		Calendar cal = nut.getDateTime();
		System.out.println("NextUpdate: " + cal.toString());
		System.out.println("NextUpdate: " + cal.getTime());

		TrustServiceProviderListType tsplt = tslt
				.getTrustServiceProviderList();

		TSPType[] tspt = tsplt.getTrustServiceProviderArray(); // extracting
		// TSPType
		// list as
		// array
		System.out.println("TrustServiceProviderListType total: "
				+ tspt.length);

		// Collects one service name for each certificate that failed to decode or save, so a
		// service can appear more than once.
		ArrayList service_err = new ArrayList();
		// Overwritten by each entry of a service's name array, so the last name is the one
		// recorded on failure; it is never reset, so a service with no names reuses the previous
		// service's name.
		String servicename_tmp = "";

		int numCertificates = 0;
		int numGoodCertificates = 0;
		// h is shared by the name loop and the identity loop; during the save step it holds the
		// identity index, so h + 1 is its 1-based position in the file name.
		int i = 0, k, h;
		for (i = 0; i < tspt.length; i++) // iterating over every tspt
		{
			System.out.println("TrustServiceProviderListType num: " + i);

			TSPServicesListType tspslt = tspt[i].getTSPServices(); // getting
			// TSPServicesListType
			TSPServiceType[] tspst = tspslt.getTSPServiceArray(); // getting
			// the
			// TSPService
			System.out.println("TSPServiceType total: " + tspst.length);
			for (k = 0; k < tspst.length; k++) // iterating over every tspTService
			{
				System.out
				.println("+++++++++++++++++++++++++++++++++++++++++++++");
				System.out.println("TSPServiceType num: " + k);
				TSPServiceInformationType tspsit = tspst[k]
				                                         .getServiceInformation(); // getting TSPServiceInformationType
				InternationalNamesType inamest = tspsit.getServiceName();
				MultiLangNormStringType[] l = inamest.getNameArray();
				for (h = 0; h < l.length; h++) {
					servicename_tmp = l[h].getStringValue();
					System.out.println("Service Name: " + servicename_tmp);
				}

				String identifier = tspsit.getServiceTypeIdentifier();
				System.out.println("Service Type Identifier: " + identifier);
				String status = tspsit.getServiceStatus();
				System.out.println("Service Status: " + status);
				Calendar cal2 = tspsit.getStatusStartingTime();
				System.out.println("Status Starting Time: " + cal2);
				System.out.println("Status Starting Time: " + cal2.getTime());

				DigitalIdentityListType dilt = tspsit
						.getServiceDigitalIdentity();
				DigitalIdentityType[] l2 = dilt.getDigitalIdArray();
				System.out.println("DigitalIdentityType total: " + l2.length);
				for (h = 0; h < l2.length; h++) {
					System.out.println("DigitalIdentityType num: " + h);
					DigitalIdentityType dia = l2[h];
					System.out
					.println("X509SubjectName: "
							+ dia.getX509SubjectName());
					boolean isSetX509Certificate = dia
							.isSetX509Certificate();
					System.out.println("isSetX509Certificate: "
							+ isSetX509Certificate);
					if (isSetX509Certificate) // X509Certificate element is
						// set, ok
					{
						// Counted before decoding, so every present certificate counts, good or
						// not; the running total also numbers the saved files across the whole
						// run.
						numCertificates++;
						try {
							byte[] bcert = dia.getX509Certificate(); // get
							// the
							// base64
							// certificate
							CertificateFactory certfact = CertificateFactory
									.getInstance("X509");
							X509Certificate cert = (X509Certificate) certfact
									.generateCertificate(new ByteArrayInputStream(
											bcert));
							System.out.println("Certificate Subject DN: "
									+ cert.getSubjectDN().getName());
							System.out.println("Certificate Issuer  DN: "
									+ cert.getIssuerDN().getName());
							System.out.println("Not Before : "
									+ cert.getNotBefore());
							System.out.println("Not After  : "
									+ cert.getNotAfter());
							// Incremented before saving, so a certificate that decodes but fails
							// to write counts as good and is still added to service_err.
							numGoodCertificates++;

							// saving
							// certificate
							// on disk
							if (saveDir != null) {
								File dir = new File(saveDir); // directory
								// check
								if (!dir.exists() || !dir.isDirectory()) {
									System.out
									.println("Problema directory: "
											+ saveDir);
									// Jumps to the next identity and skips the separator lines
									// printed after the try block.
									continue;
								} else {
									// Any other service type keeps the prefix xxx.
									String ftype = "xxx";
									if (identifier
											.equalsIgnoreCase(TSL.ID_CA))
										ftype = "CA";
									else if (identifier
											.equalsIgnoreCase(TSL.ID_TSA))
										ftype = "TSA";
									else if (identifier
											.equalsIgnoreCase(TSL.ID_IT_CNS))
										ftype = "CNS";

									// Example: folder /tmp/certs, a CA/QC service, fifth
									// certificate overall, second identity (h = 1) gives
									// /tmp/certs/CA_5_2.cer. Numbers are not zero-padded, and an
									// existing file with the same name is overwritten.
									Object[] formatArgs = {
											dir.getAbsolutePath(),
											ftype,
											new Integer(
													numCertificates),
													new Integer(h + 1) };
									// build
									// the
									// certificate
									// name
									String fcertname = formatArgs[0] + "/"
											+ formatArgs[1] + "_"
											+ formatArgs[2] + "_"
											+ formatArgs[3] + ".cer";
									// save
									// certificate
									FileOutputStream fos = new FileOutputStream(
											fcertname);
									// The finally block closes the stream even if write fails; the
									// exception still reaches the catch below.
									try {
										fos.write(cert.getEncoded());
										fos.flush();
									} finally {
										fos.close();
									}
								}
							}

						} catch (Exception e) {
							// Records the service, then reads the element as raw base64 text
							// through xgetX509Certificate, so the logged form is the text as it
							// appears in the XML rather than decoded bytes.
							service_err.add(servicename_tmp);

							XmlBase64Binary b64 = dia
									.xgetX509Certificate();

							String b64txt = b64.xmlText(); // raw
							// base64
							String newline = System
									.getProperty("line.separator");
							// isDirectory() is false for a missing path, so this one test covers
							// both the existence and the folder checks made before saving.
							if (saveDir != null && new File(saveDir).isDirectory()) {
								// Opened in append mode, so entries accumulate across runs. Without
								// the saveDir folder nothing is written, as for the certificates.
								BufferedWriter writer = new BufferedWriter(
										new FileWriter(saveDir + "/errors.txt",
												true));
								// The finally block closes the writer, so errors.txt is released
								// even if a write fails.
								try {
									writer.write("Service Name: " + servicename_tmp
											+ newline);
									writer.write(b64txt);
									writer.write(newline);
									writer.write(newline);
								} finally {
									writer.close();
								}
							}

							System.out.flush();
							System.out
							.println("********************************************");
							System.out
							.println("Base64 X509Certificate: "
									+ b64txt);
							System.out.println("ERRORE: " + e.getMessage());
							System.out
							.println("********************************************");
							System.out.flush();
						}

						System.out
						.println("+++++++++++++++++++++++++++++++++++++++++++++");
						System.out.println();
					} else {
						System.out
						.println("********************************************");
						System.out.println("ERROR: X509Certificate not set!");
						System.out
						.println("********************************************");
					}
				}

			}
		}

		System.out.println();
		// The first count covers every certificate present and the second those that decoded;
		// failures are listed below, one line per certificate.
		System.out.println("CERTIFICATI TROVATI: " + numCertificates);
		System.out.println("CERTIFICATI BUONI: " + numGoodCertificates);
		System.out.println("SERVIZI CON ERRORE: ");

		for (int z = 0; z < service_err.size(); z++)
			System.out.println("\t" + service_err.get(z));

		System.out.println();
	}

	/**
	 * Parses a fixed relative path written with Windows separators and passes a null folder, so it
	 * only prints; any exception is printed with its stack trace.
	 */
	public static void main(String[] args) {

		try {
			String filePath = "..\\TSL-102-231-v3.1.2\\DigitPA\\IT_TSL_CNS.xml";
			TSL tsl = new TSL(filePath);
			tsl.parse();
			String saveDir = null; // for testing we don't need to save
			// certificates.
			tsl.printInfoandSaveCertificates(saveDir);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
