package utility;

import java.util.Vector;

/**
 * Errori e warning di un firmatario, come testi e codici paralleli; una sezione senza voci
 * vale null. Comprende gli errori della marca temporale e delle controfirme del firmatario.
 */
public class Errors {

	private String firmatario;
	private String[] erroriCertificato;
	private Integer[] codiciErroriCertificato;
	private String[] erroriFormato;
	private Integer[] codiciErroriFormato;
	private String[] warnings;
	private Integer[] codiciWarnings;
	private Errors erroriMarca = null;
	private Errors[] listCounterSigners = null;

	/**
	 * Ogni Vector[] e' la coppia {testi, codici Integer} prodotta da Certificato.
	 */
	public Errors(String firmatario, Vector[] certificato, Vector[] formato, Vector[] warning) {
		this.firmatario = firmatario;
		erroriCertificato = testi(certificato);
		codiciErroriCertificato = codici(certificato);
		erroriFormato = testi(formato);
		codiciErroriFormato = codici(formato);
		warnings = testi(warning);
		codiciWarnings = codici(warning);
	}

	private static String[] testi(Vector[] v) {
		return v[0].isEmpty() ? null : (String[]) v[0].toArray(new String[0]);
	}

	private static Integer[] codici(Vector[] v) {
		return v[1].isEmpty() ? null : (Integer[]) v[1].toArray(new Integer[0]);
	}

	public String getFirmatario() {
		return firmatario;
	}

	public String[] getErroriCertificato() {
		return erroriCertificato;
	}

	public Integer[] getCodiciErroriCertificato() {
		return codiciErroriCertificato;
	}

	public String[] getErroriFormato() {
		return erroriFormato;
	}

	public Integer[] getCodiciErroriFormato() {
		return codiciErroriFormato;
	}

	public String[] getWarnings() {
		return warnings;
	}

	public Integer[] getCodiciWarnings() {
		return codiciWarnings;
	}

	public Errors getErroriMarca() {
		return erroriMarca;
	}

	public void setErroriMarca(Errors erroriMarca) {
		this.erroriMarca = erroriMarca;
	}

	public Errors[] getListCounterSigners() {
		return listCounterSigners;
	}

	public void setListCounterSigners(Errors[] listCounterSigners) {
		this.listCounterSigners = listCounterSigners;
	}

	/**
	 * Numero degli errori di certificato e di formato, compresi quelli della marca e delle controfirme.
	 */
	public int getNumErrori() {
		int n = lunghezza(codiciErroriCertificato) + lunghezza(codiciErroriFormato);
		if (erroriMarca != null) n += erroriMarca.getNumErrori();
		for (int i = 0; listCounterSigners != null && i < listCounterSigners.length; i++)
			n += listCounterSigners[i].getNumErrori();
		return n;
	}

	/**
	 * Numero dei warning, compresi quelli della marca e delle controfirme.
	 */
	public int getNumWarnings() {
		int n = lunghezza(codiciWarnings);
		if (erroriMarca != null) n += erroriMarca.getNumWarnings();
		for (int i = 0; listCounterSigners != null && i < listCounterSigners.length; i++)
			n += listCounterSigners[i].getNumWarnings();
		return n;
	}

	private static int lunghezza(Integer[] codici) {
		return codici == null ? 0 : codici.length;
	}
}
