/*
 * Fetches a certificate revocation list (CRL) over HTTP, either through the configured CRL gateway
 * or directly from the CRL URL. It stores the DER bytes as PAR_CERTSSTORE/CRL/<id>.crl, records
 * the source URL and nextUpdate under the same id in the CertsStore CRL index, and then persists
 * that index with CertsStore.saveCRL. GetCRLDP and GetCRLDP1 pull the distribution point URLs out
 * of a certificate. Both download methods return an int status and hand the parsed CRL back
 * through crl[0], so callers must pass an array of at least one element. Both apply the timeouts
 * from setTimeOutConnection before reading.
 */
package evvalio;

import certificateinfo.CertificateParse;

import certstore.CertsStore;
import certstore.IndexTable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Vector;

import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.X509Extension;
import org.bouncycastle.x509.extension.X509ExtensionUtil;

/*******************************************************************************
 GESTIONE DELLO SCARICO DELLE CRL TRAMITE GATEWAY O PROXY
 */
public class GestoreCRL {

  /**
   * Built once, when the class is initialised, from the parameters values current at that moment,
   * so the properties must be loaded before GestoreCRL is first used.
   */
  static final String URL_GATEWAY_CRL = "http://" + parameters.PAR_PROXYCRLHOST + ":" + parameters.PAR_PROXYCRLPORT + "/" +
      parameters.PAR_PROXYCRLURL;

  /***************************************************************************
   ESTRAE GLI URL DEI PUNTI DI DISTRIBUZIONE DELLE CRL DAL CERTIFICATO;
   IN CASO DI ERRORE RESTITUISCE null
   */
  public static Object[] GetCRLDP(X509Certificate cert) throws Exception {
    // An absent extension gives null straight away, with no parsing.
    byte[] ext_bytes = cert.getExtensionValue(X509Extension.cRLDistributionPoints.getId());
    if (ext_bytes == null) {
      return null;
    }

    Vector v = new Vector();
    try {
      CRLDistPoint cdp = CRLDistPoint.getInstance(X509ExtensionUtil.fromExtensionValue(ext_bytes));

      // Only the first GeneralName of each distribution point is kept. Any exception, including a
      // point whose name is not a full-name GeneralNames, makes the whole method return null
      // rather than a partial list.
      for (int i = 0; i < cdp.getDistributionPoints().length; i++) {

        GeneralNames gns = (GeneralNames) cdp.getDistributionPoints()[i].getDistributionPoint().getName();
        GeneralName[] vgn = gns.getNames();

        String s = vgn[0].getName().toString();

        v.add(s);
      }

    } catch (Exception e) {
      e.printStackTrace();
      return null;
    }

    return v.toArray();
  }

  /***************************************************************************
   ESTRAE GLI URL DEI PUNTI DI DISTRIBUZIONE DELLE CRL ANALIZZANDO
   LA SEQUENZA ASN.1 DELL'ESTENSIONE
   */
  public static Object[] GetCRLDP1(X509Certificate certificate) throws CertificateParsingException {
    Vector v = new Vector();
    try {
      ASN1Primitive obj = CertificateParse
                          .getExtensionValue(certificate, X509Extension.cRLDistributionPoints.
                                             getId());
      if (obj == null) {
        return null;
      }
      // Walks the DistributionPoint sequences by hand. In each one, only the element tagged [0]
      // (the distributionPoint field) is turned into a URL, while the reasons [1] and cRLIssuer
      // [2] elements are skipped.
      ASN1Sequence distributionPoints = (ASN1Sequence) obj;
      for (int i = 0; i < distributionPoints.size(); i++) {
        ASN1Sequence distrPoint = (ASN1Sequence)
            distributionPoints.getObjectAt(i);
        for (int j = 0; j < distrPoint.size(); j++) {
          ASN1TaggedObject tagged = (ASN1TaggedObject) distrPoint
              .getObjectAt(j);
          if (tagged.getTagNo() == 0) {
            String url = CertificateParse.getStringFromGeneralNames(tagged.
                getObject());
            v.add(url);
          }
        }
      }
    }
    catch (Exception e) {
      // Unlike GetCRLDP, which returns null, every failure here (including a ClassCastException on
      // an unexpected structure) is rethrown as a CertificateParsingException.
      throw new CertificateParsingException(e.toString());
    }

    return v.toArray();

  }

  public static X509CRL getCRLFromDB(String id, Object ob) {

    return null;
  }

  /***************************************************************************
   METODO DI IMPOSTAZIONE DEL TIMEOUT DI CONNESSIONE CON LA CRL
   SULLA HttpURLConnection
   i metodi sono chiamati tramite reflection
   @param connection HttpURLConnection
   */
  public static void setTimeOutConnection(HttpURLConnection connection) throws
      Exception {
    Method meth = null;
    // A value of zero leaves that timeout untouched. Values are in seconds and are multiplied by
    // 1000 because the setter takes milliseconds, so 30 becomes 30000 ms.
    if (parameters.PAR_CONNECTION_TIMEOUT != 0) {
      try {
        Class clazz = ClassLoader.getSystemClassLoader().loadClass(
            "java.net.HttpURLConnection");
        Method methods[] = clazz.getMethods();
        Class[] paramTypes = {
            int.class
        };
        meth = clazz.
            getMethod("setConnectTimeout", paramTypes);
        // Exceptions from invoke other than the three caught below, such as
        // InvocationTargetException, propagate to the caller through the throws clause.
        meth.invoke(connection,
                    new Integer(parameters.PAR_CONNECTION_TIMEOUT * 1000));
      }
      catch (NoSuchMethodException e) {
        utils.writeLog3(
            "Non e' stato possibile impostare il timeout sulla connessione con il valore " +
            parameters.PAR_CONNECTION_TIMEOUT);
      }
      catch (NullPointerException e) {
        e.printStackTrace();
      }
      catch (SecurityException e) {
        e.printStackTrace();
      }
    }

    if (parameters.PAR_READ_TIMEOUT != 0) {
      try {
        Class clazz = ClassLoader.getSystemClassLoader().loadClass(
            "java.net.HttpURLConnection");
        Class[] paramTypes = {int.class};
        meth = clazz.getMethod("setReadTimeout", paramTypes);
        meth.invoke(connection, new Integer(parameters.PAR_READ_TIMEOUT * 1000));
      }
      catch (NoSuchMethodException e) {
        utils.writeLog3(
            "Non e' stato possibile impostare il timeout sulla read della connessione con il valore " +
            parameters.PAR_READ_TIMEOUT);
      }
      catch (NullPointerException e) {
        e.printStackTrace();
      }
      catch (SecurityException e) {
        e.printStackTrace();
      }
    }
  }

  public static int getCRLFromGatway(String uri, String issuer, X509CRL[] crl) {


    // A null URI is rejected before any network access.
    if (uri == null) {
      return parameters.MISSING_CDP;
    }

    String id = null;

    try {
      String issuer_uri = issuer + uri;

      // The SHA1-based id of issuer+uri names the stored file and keys the index entry. It is also
      // recomputed from the downloaded CRL's issuer below, to check that the issuer matches.
      id = util.newUniqueId(issuer_uri, "SHA1");
    }
    catch (Exception e) {
      utils.writeLog1(" - Errore lettura nome crl: " + e.getMessage());
      return 126;
    }


    URL crlurl = null;
    HttpURLConnection connection;
    String hostname = "sconosciuto";

    String uridecoded = "";
    String urlgw = "";
    int code = 200;

    try {

      // The local host name is passed to the gateway as a query parameter. If it cannot be
      // resolved, the value stays "sconosciuto" and the download continues.
      try {
        InetAddress addr = InetAddress.getLocalHost();

        // Get IP Address
        byte[] ipAddr = addr.getAddress();

        // Get hostname
        hostname = addr.getHostName();
      }
      catch (UnknownHostException e) {
        e.printStackTrace();
        utils.writeLog1("Host sconosciuto: " + e.getMessage());
      }

      // Decoding first keeps an already percent-encoded URI from being encoded twice. For example,
      // "%20" decodes to a space and URLEncoder then emits "+". The hostname is appended without
      // encoding.
      uridecoded = URLDecoder.decode(uri, "UTF-8");
      urlgw = URL_GATEWAY_CRL + "?uri=" + URLEncoder.encode(uridecoded, "UTF-8") +
          "&hostname=" + hostname;
      // The unencoded form is only used for the log line.
      String urlgw2 = URL_GATEWAY_CRL + "?uri=" + uridecoded + "&hostname=" + hostname;
      utils.writeLog2("==" + id + "=====> " + urlgw2);

      crlurl = new URL(urlgw);
      connection = (HttpURLConnection) crlurl.openConnection();
      setTimeOutConnection(connection);

      InputStream stream = null;
      // A timeout or connection error while waiting for the response code is not covered by the
      // inner SocketTimeoutException handler, so it ends in the generic catch and returns
      // CRL_NULL.
      code = connection.getResponseCode();

      // Only 404 is mapped here. Any other HTTP error makes getInputStream throw an IOException,
      // which leads to CRL_NULL.
      if (code == 404) {
        utils.writeLog2("Errore di scarico della crl " + uri);
        return parameters.CRLGW_CRL_ERROR;
      }

      try {
        stream = connection.getInputStream();
        crl[0] = CRLUtils.makeX509CRL(stream);
        // Verifica se la CRL scaricata e' firmata dalla stessa Certification Authority che ha firmato il certificato
        String issuer2 = crl[0].getIssuerDN().toString();
        String id_to_compare = "";
        String issuer_uri = issuer2 + uri;
        // Same hash recipe as id, but using the CRL's issuer DN string. The two ids match only
        // when the issuer text passed in has exactly the same form as getIssuerDN().toString().
        id_to_compare = util.newUniqueId(issuer_uri, "SHA1");

        if (!id.equals(id_to_compare)) {
          utils.writeLog3(
              "Crl firmata da una Certification Authority che non ha firmato il certificato: " +
              "crl firma da: " + issuer2 + ", certificato firmato da: " +
              issuer);

          // Clearing the slot keeps a CRL from a different issuer from reaching the caller.
          crl[0] = null;
          return parameters.CRLGW_ISSUER_NOT_MATCHED;
        }
      }
      catch (SocketTimeoutException e) {
        // A read timeout while fetching the body returns a dedicated code instead of CRL_NULL.
        return parameters.CRLGW_TIMEOUT;
      }
      finally {
        if (stream != null) {
          try {
            stream.close();
          }
          catch (Exception e1) {
          }
        }
      }

      FileOutputStream os = null;
      try {
        // crl[0] is null here only if makeX509CRL returned null.
        if (crl[0] != null) {

          File f = new File(parameters.PAR_CERTSSTORE + "/CRL");
          if (f.exists() == false) {
            f.mkdir(); // CREO LA DIRECTORY
          }
          f = null;

          // Opening the FileOutputStream truncates any earlier CRL saved under the same id.
          f = new File(parameters.PAR_CERTSSTORE + "/CRL/" + id + ".crl");
          os = new FileOutputStream(f);

          os.write(crl[0].getEncoded());
          utils.writeLog2("==" + id + "=====> " + " CRL DOWNLOAD OK " +
                          uridecoded);
          IndexTable crlindex = CertsStore.getIndexCRL();
          Date scadenza = crl[0].getNextUpdate();
          Object[] indvalues = new Object[2];
          // For the gateway path, the index stores the full gateway URL and the CRL's nextUpdate
          // date.
          indvalues[0] = urlgw;
          indvalues[1] = scadenza;

          crlindex.addValues(id, indvalues);
          CertsStore.saveCRL();
        }
        else {
          utils.writeLog2("crl " + uridecoded + " null");
          return parameters.CRL_NULL;
        }
      }
      catch (Exception e) {
        e.printStackTrace();
        utils.writeLog1("ERRORE di add crl nel certstore: " + e.getMessage());
        // crl[0] still holds the downloaded CRL even though CRL_NULL is returned.
        return parameters.CRL_NULL;
      }
      finally {
        try {
          if (os != null) {
            os.close();
          }
        }
        catch (Exception e) {
        }
      }
      utils.writeLog3("FINE");
      // Zero means the CRL was downloaded, its issuer matched, and it was stored and indexed.
      return 0;
    }
    catch (UnknownHostException e) {
      utils.writeLog1("Host sconosciuto: " + e.getMessage());
      return parameters.CRLGW_UNKNOWN_HOST;
    }
    catch (NoRouteToHostException e) {
      utils.writeLog1("Host " + parameters.PAR_PROXYCRLHOST +
                      " non raggiungibile o porta sconosciuta: " + e.getMessage());
      return parameters.CRLGW_UNREACHABLE_HOST;
    }
    catch (ConnectException e1) {
      utils.writeLog1("Servizio " + parameters.PAR_PROXYCRLHOST +
                      " non contattabile: " + e1.getMessage());
      return parameters.CRLGW_CONNECT_EXCEPTION;
    }
    catch (Exception e2) {
      utils.writeLog1(" - Errore durante lo scarico della crl: " +
                      e2.getMessage());
      return parameters.CRL_NULL;
    }
    catch (Throwable e2) {

      utils.writeLog1(" - Errore durante lo scarico della crl: " +
                      e2.getMessage() + " ," + e2.getCause() +
                      " http code: " + code);
      return parameters.CRL_NULL;
    }
  }

  /**
   * Direct variant: the caller supplies the storage id, no issuer check is made, and every failure
   * returns 1.
   */
  public static int getCRLFromProxy(String uri, String id, X509CRL[] crl) {

    if (uri == null) {
      return 1;
    }

    HttpURLConnection connection;
    URL crlurl = null;

    try {

      String uridecoded = URLDecoder.decode(uri, "UTF-8");

      // This encoded URI, not a gateway URL, is what gets stored in the index entry.
      String urlgw = URLEncoder.encode(uridecoded, "UTF-8");

      utils.writeLog2("==========> " + uridecoded);

      crlurl = new URL(uridecoded);
      connection = (HttpURLConnection) crlurl.openConnection();
      // The Proxy-Authorization header is added only when the flag is exactly "1" and both
      // PAR_PROXYUSER and PAR_AUTH are set. PAR_AUTH is sent exactly as configured.
      if (parameters.PAR_PROXYAUTHORIZATION.equals("1") &&
          parameters.
          PAR_PROXYUSER != null &&
          parameters.PAR_AUTH != null) {
        connection.setRequestProperty("Proxy-Authorization", parameters.PAR_AUTH);
      }

      setTimeOutConnection(connection);

      InputStream stream = null;
      try {
        stream = connection.getInputStream();
        crl[0] = CRLUtils.makeX509CRL(stream);
      }
      catch (Exception e) {
      }
      finally {
        try {
          if (stream != null) {
            stream.close();
          }
        }
        catch (Exception e1) {
        }
      }

      try {
        if (crl[0] != null) {

          File f = new File(parameters.PAR_CERTSSTORE + "/CRL");
          if (f.exists() == false) {
            f.mkdir(); // CREO LA DIRECTORY
          }
          f = null;

          f = new File(parameters.PAR_CERTSSTORE + "/CRL/" + id + ".crl");
          FileOutputStream os = new FileOutputStream(f);
          os.write(crl[0].getEncoded());
          os.close();
          utils.writeLog2("==========> CRL DOWNLOAD OK - ID CRL: (" + id +
                          ")");
          IndexTable crlindex = CertsStore.getIndexCRL();
          Date scadenza = crl[0].getNextUpdate();
          Object[] indvalues = new Object[2];
          indvalues[0] = urlgw;
          indvalues[1] = scadenza;
          crlindex.addValues(id, indvalues);
          CertsStore.saveCRL();

          return 0;
        }
        else {
          utils.writeLog1("crl " + uri + " null");
          return 1;
        }
      }
      catch (Exception e) {
        utils.writeLog1("Errore di add crl nel certstore: " + e.getMessage());
        return 1;
      }
    }
    catch (UnknownHostException e) {
      utils.writeLog1("Host " + parameters.PAR_PROXYCRLHOST + " sconosciuto");
      return 1;
    }
    catch (NoRouteToHostException e) {
      utils.writeLog1("Host " + parameters.PAR_PROXYCRLHOST +
                      " non raggiungibile o porta sconosciuta");
      return 1;
    }
    catch (Exception e) {
      e.printStackTrace();
      utils.writeLog1("Errore durante lo scarico della crl: " +
                      e.getMessage());
    }
    // Reached only after the generic Exception handler, so any exception here ends in 1.
    return 1;
  }

  /***************************************************************************
   OTTIENE LA CRL RELATIVA AD UN CERTIFICATO TRAMITE IL GATEWAY
   */
  public static int getCRL(String uri, String issuer, X509CRL[] crl) {
    // getCRL uses only the gateway path.
    return getCRLFromGatway(uri, issuer, crl);

  }

}
