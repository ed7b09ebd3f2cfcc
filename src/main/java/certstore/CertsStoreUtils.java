package certstore;

import evvalio.CertificateUtils;
import evvalio.parameters;
import evvalio.util;
import evvalio.utils;

import java.io.File;
import java.io.IOException;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

/**
 * Gestione di un repository di certificati (classe di servizio di CertsStore).
 * I certificati di CA stanno in PAR_CERTSSTORE/CA/<cartella>/ come "<id>.cer" (DER), con
 * id = CertificateUtils.getCertificateId(cert,503), catalogati dall'indice firmato "index"
 * ("index.sig") con la chiave del PKCS#12 PAR_CERTSTOREKEY.
 * Gli indici di cifra e di firma (PAR_CERTSSTORE/CIFRA/index, PAR_CERTSSTORE/FIRMA/index, con i
 * certificati nella stessa cartella) e quello delle CRL (PAR_CERTSSTORE/CRL.index, fuori dalla
 * cartella CRL letta da CrlAccelerator) sono statici e non firmati.
 * Ogni voce di indice e' Object[]{subjectDN, notAfter, String}: per le CA l'issuerDN, per cifra
 * e firma PRESELEZIONATO/NON_PRESELEZIONATO.
 */
public class CertsStoreUtils {

	private String cartella = "";
	private IndexTable index = null;

	private static IndexTable indexCRL = null;
	private static IndexTable indexCipher = null;
	private static IndexTable indexFirma = null;

	public CertsStoreUtils(String dir) {
		cartella = dir;
		index = new IndexTable();
	}

	public IndexTable getIndex() {
		return index;
	}

	public void setIndex(IndexTable index) {
		this.index = index;
	}

	/**
	 * Inizializza gli indici statici non ancora creati; puo' essere chiamato piu' volte.
	 */
	public static void init() {
		if (indexCRL == null) indexCRL = new IndexTable();
		if (indexCipher == null) indexCipher = new IndexTable();
		if (indexFirma == null) indexFirma = new IndexTable();
	}

	/**
	 * Cartella dei certificati del tipo indicato (TIPO_CA, TIPO_CIFRA, TIPO_FIRMA).
	 */
	private String cartellaTipo(String tipo) {
		if (tipo.equals(parameters.TIPO_CIFRA)) return parameters.PAR_CERTSSTORE + "/CIFRA";
		if (tipo.equals(parameters.TIPO_FIRMA)) return parameters.PAR_CERTSSTORE + "/FIRMA";
		return parameters.PAR_CERTSSTORE + "/CA/" + cartella;
	}

	private IndexTable indice(String tipo) {
		init();
		if (tipo.equals(parameters.TIPO_CIFRA)) return indexCipher;
		if (tipo.equals(parameters.TIPO_FIRMA)) return indexFirma;
		return index;
	}

	/**
	 * Carica l'indice firmato della cartella, aprendo la chiave di firma con la password del certstore.
	 * @return 0 se l'indice e' presente e integro, 1 altrimenti
	 */
	public int loadCA(String password) throws Exception {
		index.setSignKeys(parameters.PAR_CERTSTOREKEY, password);
		return index.secureLoad(cartella, password);
	}

	public boolean isIn(String id, String tipo) throws Exception {
		return indice(tipo).getValue(id) != null;
	}

	/**
	 * Ricostruisce l'indice della cartella dai file .cer presenti; i file non leggibili o il cui
	 * nome non corrisponde all'id del certificato sono scartati. Il salvataggio spetta al chiamante.
	 * @return 0, ERR_NOT_EXIST se la cartella non esiste, ERR_FORMAT se qualche file e' stato scartato
	 */
	public int recoverCARep() throws Exception {
		File[] files = new File(cartellaTipo(parameters.TIPO_CA)).listFiles();
		if (files == null) return parameters.ERR_NOT_EXIST;
		IndexTable nuovo = new IndexTable();
		int ret = parameters.RES_OK;
		for (int i = 0; i < files.length; i++) {
			String nome = files[i].getName();
			if (!nome.endsWith(".cer")) continue;
			X509Certificate cert = leggi(files[i]);
			String id = cert == null ? null : CertificateUtils.getCertificateId(cert, parameters.TIPO_SUBJECT_KEYID);
			if (id == null || !nome.equals(id + ".cer")) {
				utils.writeLog1("Il file " + files[i].getPath() + " non e' un certificato del repository");
				ret = parameters.ERR_FORMAT;
				continue;
			}
			nuovo.addValues(id, voce(cert, parameters.TIPO_CA));
		}
		index = nuovo;
		utils.writeLog2("Ripristinate " + nuovo.getSize() + " voci nell'indice di " + cartella);
		return ret;
	}

	/**
	 * Il certificato contenuto nel file, null se il file manca o non e' un certificato.
	 */
	private static X509Certificate leggi(File f) {
		try {
			return CertificateUtils.makeX509Cert(f.getPath());
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Controlla la cartella su disco: l'indice deve essere integro e ogni sua voce deve avere un
	 * file <id>.cer leggibile il cui certificato ha quell'id.
	 * @return 0, ERR_SIGNATURE se l'indice non e' integro, ERR_NOT_EXIST se manca o non
	 *         corrisponde un certificato
	 */
	public int checkIntegrityCartella() throws Exception {
		IndexTable letto = new IndexTable();
		if (letto.secureLoad(cartella, null) != 0) {
			utils.writeLog1("Indice del certstore " + cartella + " non integro");
			return parameters.ERR_SIGNATURE;
		}
		int ret = parameters.RES_OK;
		Iterator it = letto.getValues();
		while (it.hasNext()) {
			String id = (String) it.next();
			File f = new File(cartellaTipo(parameters.TIPO_CA) + "/" + id + ".cer");
			X509Certificate cert = leggi(f);
			if (cert == null || !id.equals(CertificateUtils.getCertificateId(cert, parameters.TIPO_SUBJECT_KEYID))) {
				utils.writeLog1("Certificato " + f.getPath() + " assente o non corrispondente all'indice");
				ret = parameters.ERR_NOT_EXIST;
			}
		}
		if (ret == parameters.RES_OK) utils.writeLog2("Certstore " + cartella + " integro");
		return ret;
	}

	/**
	 * Controlla tutti i certstore caricati nel pool.
	 * @return 0 se sono tutti integri, altrimenti l'ultimo codice di errore
	 */
	public static int checkIntegrityAll() throws Exception {
		int ret = parameters.RES_OK;
		Iterator it = CertStorePool.getCertstores().iterator();
		while (it.hasNext()) {
			int r = ((CertsStore) it.next()).checkIntegrityCartella();
			if (r != parameters.RES_OK) ret = r;
		}
		return ret;
	}

	/**
	 * Salva l'indice del tipo indicato: TIPO_CA firmato, TIPO_CIFRA e TIPO_FIRMA non firmati,
	 * TIPO_ALL quelli di CA e di cifra. La password serve solo per l'indice di CA.
	 */
	public void Save(String tipo, String password) throws Exception {
		if (tipo.equals(parameters.TIPO_CA) || tipo.equals(parameters.TIPO_ALL)) {
			new File(cartellaTipo(parameters.TIPO_CA)).mkdirs();
			index.setSignKeys(parameters.PAR_CERTSTOREKEY, password);
			index.secureSave(cartellaTipo(parameters.TIPO_CA) + "/index", password);
		}
		if (tipo.equals(parameters.TIPO_CIFRA) || tipo.equals(parameters.TIPO_ALL)) salva(parameters.TIPO_CIFRA);
		if (tipo.equals(parameters.TIPO_FIRMA)) salva(parameters.TIPO_FIRMA);
	}

	private void salva(String tipo) throws Exception {
		new File(cartellaTipo(tipo)).mkdirs();
		indice(tipo).save(cartellaTipo(tipo) + "/index");
	}

	/**
	 * Aggiunge il certificato contenuto nel file.
	 * @return 0, ERR_NOT_EXIST, ERR_ISDIR, ERR_NOTCERT o i codici di addFile(X509Certificate,String)
	 */
	public int addFile(String filename, String tipo) throws Exception {
		File f = new File(filename);
		if (!f.exists()) return parameters.ERR_NOT_EXIST;
		if (f.isDirectory()) return parameters.ERR_ISDIR;
		X509Certificate cert = leggi(f);
		if (cert == null) {
			utils.writeLog3("Il file " + filename + " non e' un certificato");
			return parameters.ERR_NOTCERT;
		}
		return addFile(cert, tipo);
	}

	/**
	 * Aggiunge il certificato: lo scrive come <id>.cer nella cartella del tipo e ne mette la voce
	 * nell'indice. Con TIPO_ALL i certificati di CA vanno tra le CA, gli altri tra quelli di cifra.
	 * @return 0, ERR_NOTCA (non di CA per TIPO_CA), ERR_NOTCIPHER (senza keyEncipherment per
	 *         TIPO_CIFRA), ERR_FORMAT (id non calcolabile)
	 */
	public int addFile(X509Certificate x509, String tipo) throws Exception {
		// riletto con il provider BC, lo stesso della ricerca, perche' l'id dipende dal DN testuale
		X509Certificate cert = CertificateUtils.makeX509Cert(x509.getEncoded());
		boolean ca = CertificateUtils.isCA(cert);
		if (tipo.equals(parameters.TIPO_ALL)) tipo = ca ? parameters.TIPO_CA : parameters.TIPO_CIFRA;
		if (tipo.equals(parameters.TIPO_CA) && !ca) {
			utils.writeLog3("Il certificato " + cert.getSubjectDN() + " non e' di una CA");
			return parameters.ERR_NOTCA;
		}
		if (tipo.equals(parameters.TIPO_CIFRA) && (cert.getKeyUsage() == null || !cert.getKeyUsage()[2])) {
			utils.writeLog3("Il certificato " + cert.getSubjectDN() + " non e' di cifratura");
			return parameters.ERR_NOTCIPHER;
		}
		String id = CertificateUtils.getCertificateId(cert, parameters.TIPO_SUBJECT_KEYID);
		if (id == null) return parameters.ERR_FORMAT;
		new File(cartellaTipo(tipo)).mkdirs();
		CertificateUtils.saveCertificate(cert, cartellaTipo(tipo) + "/" + id + ".cer");
		indice(tipo).addValues(id, voce(cert, tipo));
		utils.writeLog3("Aggiunto il certificato " + cert.getSubjectDN() + " con id " + id);
		return parameters.RES_OK;
	}

	private static Object[] voce(X509Certificate cert, String tipo) {
		String terzo = tipo.equals(parameters.TIPO_CA) ? cert.getIssuerDN().toString() : parameters.NON_PRESELEZIONATO;
		return new Object[] {cert.getSubjectDN().toString(), cert.getNotAfter(), terzo};
	}

	/**
	 * Aggiunge tutti i file della cartella dir; per ogni file non aggiunto scrive un messaggio in errori.
	 * @return 0 se tutti sono stati aggiunti, altrimenti l'ultimo codice di errore
	 */
	public int addAll(String dir, String tipo, Vector errori) throws Exception {
		String[] nomi = new File(dir).list();
		if (nomi == null) {
			errori.add(dir + ": " + util.getMessage(parameters.ERR_NOT_EXIST));
			return parameters.ERR_NOT_EXIST;
		}
		int ret = parameters.RES_OK;
		int aggiunti = 0;
		for (int i = 0; i < nomi.length; i++) {
			int r = addFile(dir + "/" + nomi[i], tipo);
			if (r == parameters.RES_OK) {
				aggiunti++;
			} else {
				errori.add(dir + "/" + nomi[i] + ": " + util.getMessage(r));
				ret = r;
			}
		}
		utils.writeLog3("Aggiunti " + aggiunti + " certificati da " + dir);
		return ret;
	}

	/**
	 * Cancella i file della cartella path (certificati e indice) e svuota l'indice in memoria.
	 */
	public void removeAll(String path) {
		File[] files = new File(path).listFiles();
		if (files != null) {
			for (int i = 0; i < files.length; i++) files[i].delete();
		}
		index = new IndexTable();
		utils.writeLog2("Rimossi i certificati di " + path);
	}

	/**
	 * Toglie dall'indice del tipo la voce hashDN e cancella il file hashDN.cer.
	 * @return 0, ERR_NOT_EXIST se la voce non c'e'
	 */
	public int removeOne(String hashDN, String tipo) {
		IndexTable ind = indice(tipo);
		if (ind.getValue(hashDN) == null) {
			utils.writeLog2("Certificato " + hashDN + " non presente");
			return parameters.ERR_NOT_EXIST;
		}
		ind.removeValue(hashDN);
		new File(cartellaTipo(tipo) + "/" + hashDN + ".cer").delete();
		utils.writeLog2("Rimosso il certificato " + hashDN);
		return parameters.RES_OK;
	}

	/**
	 * Il certificato hashDN del tipo, solo se e' nell'indice; null altrimenti.
	 */
	public X509Certificate getCertificate(String hashDN, String tipo) throws Exception {
		if (hashDN == null || indice(tipo).getValue(hashDN) == null) return null;
		return CertificateUtils.makeX509Cert(cartellaTipo(tipo) + "/" + hashDN + ".cer");
	}

	/**
	 * I certificati autofirmati (subject uguale all'issuer) presenti nell'indice del tipo.
	 */
	public Set getSelfSignedCertificates(String tipo) throws IOException, CertificateException, NoSuchProviderException {
		Set radici = new HashSet();
		Iterator it = indice(tipo).getValues();
		while (it.hasNext()) {
			X509Certificate cert = CertificateUtils.makeX509Cert(cartellaTipo(tipo) + "/" + it.next() + ".cer");
			if (cert != null && cert.getSubjectX500Principal().equals(cert.getIssuerX500Principal())) radici.add(cert);
		}
		return radici;
	}

	public static X509Certificate getCertificateByFilename(String filename) throws Exception {
		return CertificateUtils.makeX509Cert(filename);
	}

	/**
	 * Carica l'indice delle CRL.
	 * @return 0, 1 se l'indice non c'e' o non e' leggibile
	 */
	public static int loadCRL() {
		init();
		return carica(indexCRL, parameters.PAR_CERTSSTORE + "/CRL.index");
	}

	public static void saveCRL() {
		init();
		try {
			new File(parameters.PAR_CERTSSTORE).mkdirs();
			indexCRL.save(parameters.PAR_CERTSSTORE + "/CRL.index");
		} catch (Exception e) {
			utils.writeLog1("Errore di salvataggio dell'indice delle CRL: " + e.getMessage());
		}
	}

	public static IndexTable getIndexCRL() {
		init();
		return indexCRL;
	}

	/**
	 * Carica l'indice dei certificati di cifra; 1 se non c'e'.
	 */
	public static int loadCipher() throws Exception {
		init();
		return carica(indexCipher, parameters.PAR_CERTSSTORE + "/CIFRA/index");
	}

	/**
	 * Carica l'indice dei certificati di firma; 1 se non c'e'.
	 */
	public static int loadFirma() throws Exception {
		init();
		return carica(indexFirma, parameters.PAR_CERTSSTORE + "/FIRMA/index");
	}

	private static int carica(IndexTable ind, String file) {
		try {
			ind.load(file);
			return parameters.RES_OK;
		} catch (Exception e) {
			utils.writeLog4(e.getMessage());
			return 1;
		}
	}

	public static IndexTable getIndexCipher() {
		init();
		return indexCipher;
	}

	public static void setIndexCipher(IndexTable index) {
		indexCipher = index;
	}
}
