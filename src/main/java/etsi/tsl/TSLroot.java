/*
 * Abstract base whose constructor calls CertificateUtils.installBCProvider, sets options on a new
 * Property object, and keeps the provider returned by Environment.setXmlDsigProvider for
 * getProvider().
 */
package etsi.tsl;

import evvalio.CertificateUtils;
import evvalio.Property;

import java.security.Provider;

import dortarex.Environment;

public abstract class TSLroot {

	private Provider provider = null;

	public TSLroot() {
		{
			CertificateUtils.installBCProvider();
			//check option
			Property prop = new Property();
			prop.set_Base64Allowed("1");
			prop.set_signature_FormatCheck("0");
			prop.set_certificate_Check("0");
			prop.set_Log_Leve("3");
			
			provider = Environment.setXmlDsigProvider("XMLDSig");
		}
	}

	public Provider getProvider() {
		return provider;
	}
}
