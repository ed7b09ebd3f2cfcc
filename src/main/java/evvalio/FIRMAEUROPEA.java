package evvalio;

import certificateinfo.CertificateParse;

import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.Vector;

import org.bouncycastle.asn1.x509.qualified.ETSIQCObjectIdentifiers;

/** <p>Title: FIRMAEUROPEA</p>
 * <p>Description: classe di verifica del certificato di firma europea </p>
 * <ul>
 * <li> Verifica la presenza delle qcStatements</li>
 * <li> Verifica la key usage Non Repudiation</li>
 * <li> Ritorna come ID del signer il CN del soggetto</li>
 * </ul>
 *
 */

public class FIRMAEUROPEA
    extends CertificatoFirma {
    
    /**
     * Oid utilizzato per l'extended Key Usage Autenticazione TCP-Ip Client
     */
    
    private static final String OID_EKU_CLIENT_AUTH = "1.3.6.1.5.5.7.3.2";
    
    public FIRMAEUROPEA(X509Certificate _certificato,String _cartella,Boolean _check_crl) throws Exception{
    super( _certificato,_cartella, _check_crl);
  }

  public String leggiIDSigner(){
    String classe = this.getClass().getName();
    int ind=classe.lastIndexOf('.');
    if(ind>0)
      classe=classe.substring(ind+1);

    String DN = cert.getSubjectDN().toString();
    String CF=CertificateParse.getPartFromDN(DN,"cn");
    return CF;
  }

  public String[] leggiNome(){
   return  new String[]{"NULL","NULL"};
  }

    /**
     * Effettua il check della keyUsage.
     * Controllare che sul certificato sia presente il campo Non Repudiation settato a true.
     * Impostare il risultato di tale check all'interno dell'oggetto risultati. Ritornare true se
     * tutto e' andato ok (keyUsage check verificato), false altrimenti
     *
     * @param risultati RisultatiVerifica
     * @return boolean
     */

    public boolean KUCheck(Risultati risultati) throws Exception{
      boolean flag=true;
      VerifyChecks vc=((RisultatiVerifica)risultati).getVerifyChecks();
      boolean  flags[]=cert.getKeyUsage();// non e' settato key usage
      if(flags==null) {
         ((RisultatiVerifica) risultati).getVerifyChecks().setKeyUsageCheck(1);
        ((RisultatiVerifica) risultati).getVerifyChecks().setKeyUsageCodeCheck(parameters.KEY_USAGE_NULL);
        flag=false;
      }
    else {
        if (!flags[1]) {
                ((RisultatiVerifica) risultati).getVerifyChecks().setKeyUsageCheck(1);
                ((RisultatiVerifica) risultati).getVerifyChecks().setKeyUsageCodeCheck(parameters.KEY_USAGE_NOT_VALID);
                flag=false;
     
            }
        }
        return flag;
    }
    
    /**
     * Effettua il check per la Qualified Certificate.
     * Controlla che il certificato abbia appositi campi, che certifichino l'idoneita' per la firma qualifica.
     * In dettaglio deve essere verificata la presenza dei qualified certificate statement
     * QcCompliance, QcRetentionPeriod e QcSSCD.
     * 
     * Impostare il risultato di tale check all'interno dell'oggetto risultati. Ritornare true se
     * tutto e' andato ok (QC check verificato), false altrimenti
     *
     * @param risultati RisultatiVerifica
     * @return boolean
     */
    
    
public boolean QCCheck(RisultatiVerifica risultati) throws Exception{
	  Collection coll=CertificateParse.getQcStatementIds(cert);
	  boolean flag=true; 
	  VerifyChecks vc=risultati.getVerifyChecks();
	  int size=coll.size();
	  if(size==0) {
		flag=false;
		vc.setQCCheck(0);
		vc.setQCCodeCheck(parameters.QCSTATEMENT_NOT_FOUND);
		return flag;
	  }
	  boolean QcCompliance=false,QcRetention=false,QcSSCD=false;
	  Iterator i;
	  if(coll!=null){
		i=coll.iterator();
		while (i.hasNext()){
		   String oid=(String) (i.next());		   
		   if (oid.equals(ETSIQCObjectIdentifiers.id_etsi_qcs_QcCompliance.getId())){
			   risultati.setQcCompliance("Qualificato");
			   QcCompliance=true;
			   continue;
		   }	
		   if (oid.equals(ETSIQCObjectIdentifiers.id_etsi_qcs_LimiteValue.getId())){
			 String limit=CertificateParse.getQcStatementValueLimit(cert);
			 risultati.setQcLimitValue(limit);				   
			 continue;
		   }		  
		   if (oid.equals(ETSIQCObjectIdentifiers.id_etsi_qcs_RetentionPeriod.getId())){       	
			 int ret=CertificateParse.getQcStatementRetentionLimit(cert);	
			 risultati.setQcRetentionPeriod(new Integer(ret).toString());
			 QcRetention=true;
			 continue;
		   }
		   if (oid.equals(ETSIQCObjectIdentifiers.id_etsi_qcs_QcSSCD.getId())){
			 risultati.setQcsscd(1);
			 QcSSCD=true;
			 continue;
			}                               
			if (!QcSSCD) risultati.setQcsscd(0);	
		}
    }   
   if(QcRetention==false)
	vc.setQCCodeCheck(parameters.MISSING_QCRETENTION);
   if(QcCompliance==false)
   	vc.setQCCodeCheck(parameters.MISSING_QCCOMPLIANCE);	
   if(QcSSCD==false)
   	vc.setQCCodeCheck(parameters.MISSING_QCSSCD);   	
   	
   if(QcRetention==true && QcCompliance==true && QcSSCD==true)  
   	flag= true;
   else
   	flag= false;   
   return flag;  
}      
    
    /**
     * Effettua il check sul certificato (si basa sui check della superclasse e li estende).
     * Impostare il risultato dei vari check all'interno dell'oggetto risultati. Ritornare true se
     * tutto e' andato ok (il check e' andato a buon fine), false altrimenti<br>
     *
     * @param risultati RisultatiVerifica
     * @return boolean
	 * 
	 * true se tutto ok, false altrimenti
     * @throws Exception
     * 
     */

public boolean Check(Risultati risultati) throws Exception{
    boolean flag=true;
    flag=super.Check(risultati);
    VerifyChecks vc=((RisultatiVerifica)risultati).getVerifyChecks();
    
    boolean ret=QCCheck((RisultatiVerifica)risultati);
    if(ret) {
        vc.setQCCheck(0);
        vc.setQCCodeCheck(0);
    } else
         vc.setQCCheck(0);
      
    flag=flag&&ret;
    return flag;
  }
  
  /**
    * getCertificateFormatErrors
    *
    * @param risultati Risultati
    * @throws Exception
    * @return Vector[]
    */
   public Vector[] getCertificateFormatErrors(Risultati risultati) throws Exception{
	  Vector vett[]=super.getCertificateFormatErrors(risultati);
	  String err="";
	  VerifyChecks vc=((RisultatiVerifica)risultati).getVerifyChecks();
	  int code=vc.getQCCodeCheck();
	  switch(code){
		  case 0: utils.writeLog3("QCStatement presenti");break;
		  case parameters.UNKNOWN_QCSTATEMENT: utils.writeLog4("QCstatements non valutati");break;
		  case parameters.QCSTATEMENT_NOT_FOUND: err="QCStatement non presenti";break;
		  case parameters.MISSING_QCRETENTION: err="QCstatements non conformi: QCRetention non presente";break;
		  case parameters.MISSING_QCCOMPLIANCE: err="QCstatements non conformi: QCompliance non presente";break;
		  case parameters.MISSING_QCSSCD: err="QCstatements non conformi: QCSSCD non presente";break;
		  default: utils.writeLog3("*QCstatements non valutati*");				
	  }

	  if (!err.equals("")) {
	   vett[0].add(err);
	   vett[1].add(new Integer(code));
	   utils.writeLog2(err);
	  }
	return vett;
   }

   /**
     * getErrors
     *
     * @param risultati Risultati
     * @throws Exception
     * @return Vector[]
     */
    public Vector[] getErrors(Risultati risultati) throws Exception{
	   return super.getErrors(risultati);
    }

    public void verificaFormato(Risultati risultati,Date data) throws Exception{
		int res=risultati.getSignatureFormat();
		VerifyChecks vc=((RisultatiVerifica)risultati).getVerifyChecks();
	 	vc.setIsCadesCheck(0);
		if (!(res==parameters.IS_CADES))
			if (res==parameters.IS_CADES_V1)
				 vc.setIsCadesCodeCheck(parameters.IS_CADES_V1);
			else
				vc.setIsCadesCodeCheck(parameters.IS_PKCS7);
	}

public int certificateStatus(X509Certificate cert,X509CRL crl,Risultati risultati,Date datarif,boolean is_valid) throws Exception{
	return 0;
}
}
