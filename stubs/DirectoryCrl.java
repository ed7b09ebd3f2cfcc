package stubs;

import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Paths;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.Entry;

/**
 * STAND-IN della directory LDAP delle CRL (non e' un servizio reale): il server in memoria
 * dell'UnboundID LDAP SDK su 127.0.0.1, con una voce per ciascun DN indicato (PAR_LDAPBASE,
 * PAR_SEARCHBASE1..3) che porta la CRL nell'attributo certificateRevocationList;binary.
 *
 * Uso: java stubs.DirectoryCrl porta fileCrl dn... (porta 0: una libera, scritta all'avvio)
 */
public class DirectoryCrl {

	private final InMemoryDirectoryServer server;

	public DirectoryCrl(int porta, String fileCrl, String... dn) throws Exception {
		InMemoryDirectoryServerConfig conf = new InMemoryDirectoryServerConfig(dn);
		conf.setSchema(null);
		conf.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getByName("127.0.0.1"), porta, null));
		server = new InMemoryDirectoryServer(conf);
		byte[] crl = Files.readAllBytes(Paths.get(fileCrl));
		for (String d : dn) {
			server.add(new Entry(d, new Attribute("objectClass", "top", "cRLDistributionPoint"),
					new Attribute("certificateRevocationList;binary", crl)));
		}
		server.startListening();
	}

	public int getPorta() {
		return server.getListenPort();
	}

	public void ferma() {
		server.shutDown(true);
	}

	public static void main(String[] args) throws Exception {
		if (args.length < 3) {
			System.out.println("Uso: DirectoryCrl porta fileCrl dn...");
			return;
		}
		String[] dn = new String[args.length - 2];
		System.arraycopy(args, 2, dn, 0, dn.length);
		DirectoryCrl d = new DirectoryCrl(Integer.parseInt(args[0]), args[1], dn);
		System.out.println("DirectoryCrl in ascolto su 127.0.0.1:" + d.getPorta());
	}
}
