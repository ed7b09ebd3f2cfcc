package evvalio;

import certificateinfo.CertificateParse;

import java.security.cert.X509Certificate;

/** <p>Title: ENTRATE</p>
 * <p>Description: Classe di verifica del certificato Agenzia delle entrate. 
 * <ul>
 * <li> Vengono fatti i controlli previsti dalla classe base</li>
 * <li> Viene verificata l'organizzazione nel DN del soggetto</li>
 * </ul>
 *
 */

public class ENTRATE
    extends TELEMATICO {

  public ENTRATE(X509Certificate _certificato, String _cartella, Boolean _check_crl) throws Exception {
    super(_certificato, _cartella, _check_crl);
  }

  /**
   * Ritorna l'ID del firmatario, in maniera possibilmente univoca ma non necessariamente...
   * @return String
   */
  public String leggiIDSigner() {
    int sep=0;
    String codf = null;
    String DN = cert.getSubjectDN().toString();
    String CF=CertificateParse.getPartFromDN(DN,"cn");

    sep=CF.lastIndexOf('-');
    if(sep>0){
      codf=CF.substring(0,sep);
    }

    return codf;
  }

	
public boolean Check(Risultati risultati) throws Exception {
				super.Check((RisultatiVerifica) risultati);
				String DN=cert.getSubjectDN().toString();
				VerifyChecks vc = ((RisultatiVerifica)risultati).getVerifyChecks();
				int ind = DN.toLowerCase().indexOf("o=agenzia delle entrate");
				if(ind<0){
				vc.setCFCheck(1);
				vc.setCFCodeCheck(parameters.ORGANIZATION_NOT_EXPECTED);
				return false;
				}
			return true;
		}
		

}
