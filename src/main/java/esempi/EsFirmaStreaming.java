package esempi;

import evvalio.Vault;
import evvalio.initEnv;
import evvalio.signer;

import java.security.cert.X509Certificate;

/**
 * Questo esempio implementa la firma in modalita' streaming.
 */
public class EsFirmaStreaming {
	
	/**
	 * firma in modalita' streaming</BR>
	 * 
	 * @param args[0] file di configurazione dell'ambiente
	 * @param args[1] path completo del file da firmare
	 * @param args[2] file di configurazione per la firma
	 */
	public static void main(String[] args) throws Exception {		
		String filein="";
		String fileout="";
		
		initEnv ienv=new initEnv();
		ienv.loadEnv(args[0]);
		// Both the environment and the signing configuration are loaded before streamSign runs.
		ienv.loadSignEnv(args[2]);
		filein=args[1];
		// The output path is the input path with .p7m appended, e.g. doc.pdf becomes doc.pdf.p7m.
		fileout=filein+".p7m";
		signer s=new signer();
		System.out.println("Sto eseguendo la firma in modalit\u00c3\u00a0 streaming.....");
		boolean val=false;
		X509Certificate[] signer_cert=new X509Certificate[1];
		Vault[] v=null;
		signer.streamSign(filein, fileout, v, signer_cert,null,val);
		System.out.println("....firma eseguita");
	}

}
