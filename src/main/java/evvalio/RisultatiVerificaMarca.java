package evvalio;

/**
 * Risultati della verifica di una marca temporale; il certificato del firmatario e' quello
 * della TSA e il signing time e' la data della marca.
 */
public class RisultatiVerificaMarca extends Risultati {

	private String imprintAlgorithmOid = null;
	private String imprintAlgorithm = null;
	private String digestAlgorithmOid = null;
	private String documento = null;

	public RisultatiVerificaMarca() {
		super(new VerifyChecksMarca());
	}

	public void setImprintAlgorithmOid(String imprintAlgorithmOid) {
		this.imprintAlgorithmOid = imprintAlgorithmOid;
	}

	public void setImprintAlgorithm(String imprintAlgorithm) {
		this.imprintAlgorithm = imprintAlgorithm;
	}

	public void setDigestAlgorithmOid(String digestAlgorithmOid) {
		this.digestAlgorithmOid = digestAlgorithmOid;
	}

	public void setDocumento(String documento) {
		this.documento = documento;
	}
}
