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
import java.util.List;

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

/**
 * The Class TSLOLD.
 */
public class TSLOLD {

  /** The TSL file. */
  private String TSLfile = "";

  /** The tsl doc. */
  private TrustServiceStatusListDocument tslDoc = null;

  /** The Constant ID_TSA. */
  public static final String ID_TSA =
      "http://uri.etsi.org/TrstSvc/Svctype/TSA";

  /** The Constant ID_CA. */
  public static final String ID_CA =
      "http://uri.etsi.org/TrstSvc/Svctype/CA/QC";

  /** The Constant ID_IT_CNS. */
  public static final String ID_IT_CNS =
      "http://uri.etsi.org/TrstSvc/Svctype/IdV";

  /** The Constant ACCREDITED. */
  public static final String ACCREDITED =
      "http://uri.etsi.org/TrstSvc/Svcstatus/eSigDir-1999-93-EC-TrustedList/accredited";

  /**
   * Create this class passing the XML file to be parsed.
   *
   * @param tslfile            XML TSL file
   */
  public TSLOLD(final String tslfile) {
    TSLfile = tslfile;
  }

  /**
   * Parse the XML file.
   *
   * @return XML TSL already parsed with TrustServiceStatusListDocument
   *         document class
   * @throws Exception            Throws an exception if the document is not an ETSI TSL 102-231
   *             version 3.1.2 XML document
   */
  public TrustServiceStatusListDocument parse() throws Exception {
    final File inputXMLFile = new File(TSLfile);
    final XmlObject xmlObjExpected = XmlObject.Factory.parse(inputXMLFile);

    System.out.println(xmlObjExpected.getClass().toString());

    // XMLBeans returns the generated document type only when the root element matches the
    // trust-status list schema. Any other XML comes back as a plain XmlObject and is rejected
    // here.
    if (xmlObjExpected
        instanceof TrustServiceStatusListDocument) {
      tslDoc = (TrustServiceStatusListDocument) xmlObjExpected;
      return tslDoc;
    } else {
      throw new Exception(
          "Document is not an ETSI TSL 102-231-v3.1.2");
    }
  }

  /**
   * Print basic information of the TSL and save to disk every x.509 certificates that we are able to find.
   *
   * @param saveDir            Directory where to save certificates
   * @throws Exception            Throws an exception if for some reason fail (like file not found,
   *             can't read data, can't write data, ecc.)
   */
  public void printInfoandSaveCertificates(final String saveDir)
  throws Exception {
    // tslDoc stays null until parse() succeeds, so this line throws otherwise.
    final TrustStatusListType tslt = tslDoc.getTrustServiceStatusList();
    System.out.println(tslt.getTSLTag());
    System.out.println(tslt.getId());

    final TSLSchemeInformationType tslsit = tslt.getSchemeInformation();

    final NextUpdateType nut = tslsit.getNextUpdate();
    final Calendar cal = nut.getDateTime();
    System.out.println("NextUpdate: " + cal.toString());
    System.out.println("NextUpdate: " + cal.getTime());

    final TrustServiceProviderListType tsplt =
        tslt.getTrustServiceProviderList();
    // The raw List forces the casts below. toArray with an empty array gives an array as long as
    // the list, so an empty list makes no iteration.
    final List lTSPL = tsplt.getTrustServiceProviderList(); // extracting
    // TSPType
    // list
    // as
    // array
    final TSPType[] tspt = (TSPType[]) lTSPL.toArray(new TSPType[0]);

    System.out.println("TrustServiceProviderListType total: " + tspt.length);

    final ArrayList service_err = new ArrayList();
    // Holds the last name listed for the current service, and errors are filed under it. It keeps
    // the previous service's name when a name list is empty.
    String servicename_tmp = "";

    // Counts every identity with an X509Certificate element across the whole list, whether or not
    // it parses. It also numbers the saved files, so those numbers skip where parsing failed.
    int numCertificates = 0;
    int numGoodCertificates = 0;
    // h serves both the name loop and the identity loop; the file name uses its value from the
    // identity loop.
    int i = 0, k, h;
    for (i = 0; i < tspt.length; i++) { // iterating over every tspt
      System.out.println("TrustServiceProviderListType num: " + i);

      final TSPServicesListType tspslt = tspt[i].getTSPServices(); // getting
      // TSPServicesListType
      final List lTSPSP = tspslt.getTSPServiceList();
      // The same toArray rule applies: with no services, the array is empty.
      final TSPServiceType[] tspst =
          (TSPServiceType[]) lTSPSP.toArray(new TSPServiceType[0]); // getting
      // the
      // TSPService
      System.out.println("TSPServiceType total: " + tspst.length);
      for (k = 0; k < tspst.length; k++) { // iterating over every tspTService
        System.out
        .println("+++++++++++++++++++++++++++++++++++++++++++++");
        System.out.println("TSPServiceType num: " + k);
        final TSPServiceInformationType tspsit =
            tspst[k].getServiceInformation(); // getting TSPServiceInformationType
        final InternationalNamesType inamest =
            tspsit.getServiceName();
        final List l = inamest.getNameList();
        for (h = 0; h < l.size(); h++) {
          servicename_tmp =
              ((MultiLangNormStringType) l.get(h)).getStringValue();
          System.out.println("Service Name: " + servicename_tmp);
        }

        final String identifier = tspsit.getServiceTypeIdentifier();
        System.out.println("Service Type Identifier: " + identifier);
        final String status = tspsit.getServiceStatus();
        System.out.println("Service Status: " + status);
        final Calendar cal2 = tspsit.getStatusStartingTime();
        System.out.println("Status Starting Time: " + cal2);
        System.out.println("Status Starting Time: " + cal2.getTime());

        final DigitalIdentityListType dilt =
            tspsit.getServiceDigitalIdentity();
        final List l2 = dilt.getDigitalIdList();
        System.out.println("DigitalIdentityType total: " + l2.size());
        for (h = 0; h < l2.size(); h++) {
          System.out.println("DigitalIdentityType num: " + h);
          final DigitalIdentityType dia = (DigitalIdentityType) l2.get(h);
          System.out
          .println("X509SubjectName: "
              + dia.getX509SubjectName());
          final boolean isSetX509Certificate =
              dia.isSetX509Certificate();
          System.out.println("isSetX509Certificate: "
              + isSetX509Certificate);
          if (isSetX509Certificate) { // X509Certificate element is set, ok
            numCertificates++;
            try {
              // XMLBeans hands back the base64 element content already decoded to DER bytes.
              final byte[] bcert = dia.getX509Certificate(); // get the
              // base64
              // certificate
              final CertificateFactory certfact =
                  CertificateFactory.getInstance("X509");
              final X509Certificate cert =
                  (X509Certificate) certfact
                  .generateCertificate(new ByteArrayInputStream(
                      bcert));
              System.out.println("Certificate Subject DN: "
                  + cert.getSubjectDN().getName());
              System.out.println("Certificate Issuer  DN: "
                  + cert.getIssuerDN().getName());
              System.out.println("Not Before : "
                  + cert.getNotBefore());
              System.out
              .println("Not After  : " + cert.getNotAfter());
              // A certificate counts as good once parsing succeeds. A later write failure still
              // reaches the catch block, so a service can show up in both tallies.
              numGoodCertificates++;

              // saving certificate on disk
              if (saveDir != null) {
                final File dir = new File(saveDir); // directory check
                if (!dir.exists() || !dir.isDirectory()) {
                  System.out
                  .println("Problema directory: "
                      + saveDir);
                  // Moves to the next identity and skips the separator lines printed after the try
                  // block.
                  continue;
                } else {
                  // Identifiers other than the three known service types are saved as "xxx".
                  String ftype = "xxx";
                  if (identifier
                      .equalsIgnoreCase(TSLOLD.ID_CA)) {
                    ftype = "CA";
                  } else if (identifier
                      .equalsIgnoreCase(TSLOLD.ID_TSA)) {
                    ftype = "TSA";
                  } else if (identifier
                      .equalsIgnoreCase(TSLOLD.ID_IT_CNS)) {
                    ftype = "CNS";
                  }

                  // The name is padded with %03d. For saveDir "/tmp/certs", a CA service, the 5th
                  // certificate overall and the 2nd identity, the file is
                  // /tmp/certs/CA_005_002.cer. Values above 999 just widen.
                  final Object[] formatArgs =
                      { dir.getAbsolutePath(),
                      ftype,
                      new Integer(numCertificates),
                      new Integer(h + 1) };
                  // build the certificate name
                  final String fcertname =
                      String
                      .format(
                          "%1$s/%2$s_%3$03d_%4$03d.cer",
                          formatArgs);
                  // save certificate
                  final FileOutputStream fos =
                      new FileOutputStream(fcertname);
                  try {
                    fos.write(cert.getEncoded());
                    fos.flush();
                  } finally {
                    fos.close();
                  }
                }
              }

            } catch (final Exception e) {
              // Catches both certificate parsing failures and file write failures.
              service_err.add(servicename_tmp);

              final XmlBase64Binary b64 =
                  dia.xgetX509Certificate();

              final String b64txt = b64.xmlText(); // raw
              // base64
              final String newline =
                  System.getProperty("line.separator");
              if (saveDir != null && new File(saveDir).isDirectory()) {
                // Opened in append mode, so entries accumulate across runs. Without the saveDir
                // folder nothing is written, as for the certificates.
                final BufferedWriter writer =
                    new BufferedWriter(new FileWriter(saveDir
                        + "/errors.txt", true));
                try {
                  writer
                  .write("Service Name: " + servicename_tmp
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
              System.out.println("Base64 X509Certificate: "
                  + b64txt);
              System.out
              .println("ERRORE: " + e.getMessage());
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
    System.out.println("CERTIFICATI TROVATI: " + numCertificates);
    System.out.println("CERTIFICATI BUONI: " + numGoodCertificates);
    System.out.println("SERVIZI CON ERRORE: ");

    for (int z = 0; z < service_err.size(); z++) {
      System.out.println("\t" + service_err.get(z));
    }

    System.out.println();
  }

  /**
   * @param args            the arguments
   */
  public static void main(final String[] args) {

    try {
      // A relative path with Windows separators, resolved against the working directory. With
      // saveDir null nothing is written to disk, errors.txt included.
      final String filePath = "..\\TSL-102-231-v3.1.2\\DigitPA\\IT_TSL_CNS.xml";
      final TSLOLD tsl = new TSLOLD(filePath);
      tsl.parse();
      final String saveDir = null; // for testing we don't need to save
      // certificates.
      tsl.printInfoandSaveCertificates(saveDir);
    } catch (final Exception e) {
      e.printStackTrace();
    }
  }

}
