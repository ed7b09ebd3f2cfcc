package utility;

import evvalio.CERTIFICATOBASE;
import evvalio.Certificato;
import evvalio.PilaRisultatiVerifica;
import evvalio.Risultati;
import evvalio.RisultatiVerifica;
import evvalio.VerifyChecksMarca;
import evvalio.parameters;
import evvalio.util;
import evvalio.utils;

import java.security.cert.X509Certificate;
import java.util.Vector;

/**
 * Lettura degli errori e dei warning raccolti nei risultati di una verifica, come oggetti Errors.
 */
public class VerifyUtils {

	/**
	 * Restituisce l'istanza della classe Certificato indicata dal tipo certificato dei risultati
	 * (GENERICO equivale a CERTIFICATOBASE), con il certstore che ha validato il certificato.
	 * Se la classe non esiste si usa CERTIFICATOBASE.
	 * @param risultati risultati della verifica
	 * @param crlCheck indica se considerare il controllo della revoca
	 * @return il Certificato, mai null
	 * @throws Exception
	 */
	public static Certificato getCertificato(Risultati risultati, boolean crlCheck) throws Exception {
		String tipo = risultati.getTipoCertificato();
		if ("GENERICO".equals(tipo)) tipo = "CERTIFICATOBASE";
		// CertsStore.getInstance non accetta una cartella null
		String cartella = risultati.getCartellaCertStore();
		if (cartella == null) cartella = "";
		Class[] argClasses = new Class[] {X509Certificate.class, String.class, Boolean.class};
		Object[] args = new Object[] {risultati.getSignerCert(), cartella, Boolean.valueOf(crlCheck)};
		try {
			return (Certificato) Class.forName("evvalio." + tipo).getConstructor(argClasses).newInstance(args);
		}
		catch (Exception e) {
			utils.writeLog3("La classe " + tipo + " non e' presente: uso CERTIFICATOBASE");
			return new CERTIFICATOBASE(risultati.getSignerCert(), cartella, Boolean.valueOf(crlCheck));
		}
	}

	/**
	 * Aggiunge a errori un oggetto Errors per ogni firma di ogni busta (dalla piu' esterna),
	 * controfirme comprese. Gli errori di certificato sono inclusi se PAR_CERTIFICATECHECK vale "1".
	 * La pila dei risultati resta intatta.
	 */
	public static void getVerifyResults(PilaRisultatiVerifica risultati, Vector errori) throws Exception {
		RisultatiVerifica[][] buste = buste(risultati);
		for (int i = 0; i < buste.length; i++)
			getVerifyResults(buste[i], errori, parameters.PAR_CERTIFICATECHECK.equals("1"));
	}

	/**
	 * Aggiunge a errori gli Errors di una firma (con le sue controfirme) o di una marca temporale.
	 * Gli errori di certificato sono inclusi se PAR_CERTIFICATECHECK vale "1".
	 */
	public static void getVerifyResults(Risultati risultati, Vector errori) throws Exception {
		boolean certificatecheck = parameters.PAR_CERTIFICATECHECK.equals("1");
		if (risultati instanceof RisultatiVerifica)
			getVerifyResults(new RisultatiVerifica[] {(RisultatiVerifica) risultati}, errori, certificatecheck);
		else errori.add(getErrori(risultati, certificatecheck));
	}

	/**
	 * Aggiunge a errori un Errors per ogni firma della busta, seguito da quelli delle sue
	 * controfirme; gli errori della marca sono in getErroriMarca.
	 * @param certificateCheck indica se includere gli errori di certificato
	 */
	public static void getVerifyResults(RisultatiVerifica[] risultati, Vector errori, boolean certificateCheck) throws Exception {
		for (int i = 0; risultati != null && i < risultati.length; i++) {
			errori.add(getErrori(risultati[i], certificateCheck));
			getVerifyResults(risultati[i].getListCounterSigners(), errori, certificateCheck);
		}
	}

	/**
	 * Inserisce in errori un Errors[] per ogni busta, nello stesso ordine della pila dei risultati,
	 * che resta intatta.
	 */
	public static void getNestedVerifyResults(PilaRisultatiVerifica risultati, PilaErroriVerifica errori, boolean certificatecheck) throws Exception {
		RisultatiVerifica[][] buste = buste(risultati);
		for (int i = 0; i < buste.length; i++) {
			int n = buste[i] == null ? 0 : buste[i].length;
			Errors[] busta = new Errors[n];
			for (int j = 0; j < n; j++)
				busta[j] = getNestedVerifyResults(buste[i][j], certificatecheck);
			errori.pushErrori(busta);
		}
	}

	/**
	 * Errori di una firma, con quelli della marca in getErroriMarca e quelli delle controfirme in
	 * getListCounterSigners.
	 */
	public static Errors getNestedVerifyResults(RisultatiVerifica risultati, boolean certificatecheck) throws Exception {
		Errors err = getErrori(risultati, certificatecheck);
		RisultatiVerifica[] controfirme = risultati.getListCounterSigners();
		if (controfirme != null) {
			Errors[] errControfirme = new Errors[controfirme.length];
			for (int i = 0; i < controfirme.length; i++)
				errControfirme[i] = getNestedVerifyResults(controfirme[i], certificatecheck);
			err.setListCounterSigners(errControfirme);
		}
		return err;
	}

	/**
	 * Scrive nel log gli errori e i warning di tutte le firme della pila.
	 */
	public static void printErrori(PilaRisultatiVerifica risultati) throws Exception {
		Vector errori = new Vector();
		getVerifyResults(risultati, errori);
		printErrori(errori);
	}

	/**
	 * Scrive nel log gli errori e i warning di una firma (con le sue controfirme) o di una marca temporale.
	 */
	public static void printErrori(Risultati risultati) throws Exception {
		Vector errori = new Vector();
		getVerifyResults(risultati, errori);
		printErrori(errori);
	}

	private static void printErrori(Vector errori) {
		for (int i = 0; i < errori.size(); i++)
			printErrori((Errors) errori.get(i));
	}

	private static void printErrori(Errors err) {
		printErrori("Errori certificato", err.getFirmatario(), err.getErroriCertificato());
		printErrori("Errori formato", err.getFirmatario(), err.getErroriFormato());
		printErrori("Warning", err.getFirmatario(), err.getWarnings());
		if (err.getErroriMarca() != null) {
			utils.writeLog2("Marca temporale nel CADES di " + err.getFirmatario() + ":");
			printErrori(err.getErroriMarca());
		}
	}

	private static void printErrori(String sezione, String firmatario, String[] lista) {
		if (lista == null) return;
		utils.writeLog2(sezione + " per " + firmatario + ": " + lista.length);
		for (int i = 0; i < lista.length; i++)
			utils.writeLog2("        " + lista[i]);
	}

	/**
	 * Le buste della pila, dalla piu' esterna; la pila e' letta attraverso una copia.
	 */
	private static RisultatiVerifica[][] buste(PilaRisultatiVerifica risultati) {
		PilaRisultatiVerifica copia = risultati.copia();
		RisultatiVerifica[][] buste = new RisultatiVerifica[copia.numeroElementi()][];
		for (int i = buste.length - 1; i >= 0; i--)
			buste[i] = copia.topRisultati();
		return buste;
	}

	/**
	 * Errori di una firma o di una marca; per una firma comprende gli errori della sua marca, per una
	 * marca la mancata corrispondenza con il documento tra gli errori di formato.
	 * Se il firmatario non e' attendibile gli errori di certificato sono quelli di
	 * getErrorsIfCertNotTrusted.
	 */
	private static Errors getErrori(Risultati risultati, boolean certificatecheck) throws Exception {
		Certificato certificato = getCertificato(risultati, risultati.getCrlCheckRequired());
		Vector[] errCertificato = new Vector[] {new Vector(), new Vector()};
		if (certificatecheck) {
			int trust = risultati.getVerifyChecks().getSignerTrustCodeCheck();
			if (trust == 0 || trust == parameters.CA_CERTIFICATE_NOT_YET_VALID || trust == parameters.CA_CERTIFICATE_EXPIRED || trust == parameters.NO_COMPLIANT_PROFILE_FOUND)
				errCertificato = certificato.getErrors(risultati);
			else errCertificato = Certificato.getErrorsIfCertNotTrusted(risultati);
			Vector[] formatoCertificato = certificato.getCertificateFormatErrors(risultati);
			errCertificato[0].addAll(formatoCertificato[0]);
			errCertificato[1].addAll(formatoCertificato[1]);
		}
		Vector[] errFormato = certificato.getFormatErrors(risultati);
		// per una marca temporale, la corrispondenza con il documento marcato
		if (risultati.getVerifyChecks() instanceof VerifyChecksMarca
				&& ((VerifyChecksMarca) risultati.getVerifyChecks()).getDocumentCorrespondenceCheck() != 0) {
			int code = ((VerifyChecksMarca) risultati.getVerifyChecks()).getDocumentCorrespondenceCodeCheck();
			errFormato[0].add(util.getMessage(code));
			errFormato[1].add(Integer.valueOf(code));
		}
		Errors err = new Errors(getFirmatario(risultati), errCertificato, errFormato, certificato.getWarnings(risultati));
		if (risultati instanceof RisultatiVerifica && ((RisultatiVerifica) risultati).getRisultatiVerificaMarca() != null)
			err.setErroriMarca(getErrori(((RisultatiVerifica) risultati).getRisultatiVerificaMarca(), certificatecheck));
		return err;
	}

	/**
	 * Codice fiscale del firmatario, o il subject DN del certificato se manca.
	 */
	private static String getFirmatario(Risultati risultati) {
		if (risultati instanceof RisultatiVerifica && ((RisultatiVerifica) risultati).getSignerCF() != null)
			return ((RisultatiVerifica) risultati).getSignerCF();
		return risultati.getSignerCert() == null ? risultati.getSignerDN() : risultati.getSignerCert().getSubjectDN().getName();
	}
}
