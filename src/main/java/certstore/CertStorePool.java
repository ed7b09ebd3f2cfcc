/*
 * Loads a policy properties file into static tables that map each policy name to its {type, store}
 * pairs, and keeps each certificate store loaded once by name. load reads the file, calls
 * loadPolicy for every key or only the key matching tipo_policy, then loads CRLs and logs the
 * table; the lookup methods only read the tables afterwards. All state is static and shared by
 * every caller, and later calls to load do nothing unless reload is true.
 */
package certstore;

import evvalio.parameters;
import evvalio.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.logging.Logger;

public class CertStorePool {

	/**
	 * Set before parsing starts, so a load that throws still counts as done and later calls
	 * without reload skip it.
	 */
	static boolean loaded = false;
	
	private final static CertStorePool INSTANCE = new CertStorePool();

	private static Logger logger = Logger.getLogger("evvalio");
	
	// nome del certstore -> CertsStore caricato
	private static Hashtable certstores_dirs = new Hashtable(); 
	private static HashSet certstores = new HashSet();
	// policy -> array di coppie {tipo, certstore}
	private static Hashtable tabella = new Hashtable();  
	private static Hashtable policy = new Hashtable();
	 
	private CertStorePool() {	}

	public static CertStorePool getInstance() {
		return INSTANCE;
	}
	
	@SuppressWarnings("unchecked")
	public static Iterator getAssociazioni() {
		return tabella.keySet().iterator();
	}

	@SuppressWarnings("unchecked")
	public static int getNumAssociazioni() {
		return tabella.size();
	}

	public static Set getcertstores_dirs() {
		return certstores_dirs.keySet();
	}
	public static HashSet getCertstores() {
		return certstores;
	}
	
	public static CertsStore getCertStore(String indice) {
		// Returns null for a name not loaded through loadPolicy or addCertStore.
		return (CertsStore) certstores_dirs.get(indice);
	}

	// se restituito = null non ho trovato la tipologia di firma
	public static Object[] getAssociazione(String ass) throws Exception {
		return (Object[]) tabella.get(ass);
	}

	// restituisce (e scrive nel log) i certstore associati alla policy; null se la policy non c'e'
	public static String[] getCartelle(String indice) throws Exception {
		Object[] ob = getAssociazione(indice);

		String[] s = null;
		if (ob != null) {
			s = new String[ob.length];
			for (int i = 0; i < ob.length; i++) {
				// Index 1 of each pair is the store name; a pair {pdf, CNIPA} yields CNIPA.
				utils.writeLog3( ( (String[]) ob[i])[1]);
				s[i] = ((String[]) ob[i])[1];
			}
			return s;
		}
		return s;
		 
	}

	@SuppressWarnings("unchecked")
	// aggiunge a hash le coppie tipo,certstore della policy; le voci che iniziano con VER_ sono risolte ricorsivamente
	// esempio : <"pdf,CNIPA;>
	public static void loadPolicy(Properties p, String password,String pol,String inner_policy, HashSet hash ) throws Exception{
		String token = "";
		StringTokenizer st = null;
		
		String[] arr;
		CertsStore certstore = null;
		
		
		// An empty inner_policy reads the top-level key pol; otherwise it reads the referenced
		// VER_ key.
		if (inner_policy.equals(""))
		{
			token = p.getProperty(pol);
		}else
		{
			
			token = p.getProperty(inner_policy);
		}

		if (token != null) { 
			st = new StringTokenizer(token,";");
			int count = st.countTokens();
			StringTokenizer st2 = null;
			arr = null;
			for (int i = 0; i < count; i++) { 
				String elem = st.nextToken(); 
				// Each element is type,store: the value pdf,CNIPA;VER_X adds {pdf, CNIPA}, then
				// expands the key VER_X into the same set.
				if (!elem.startsWith("VER_")){
					st2 = new StringTokenizer(elem,","); 
					String tipo = st2.nextToken();
					String store = st2.nextToken(); 
					arr = new String[2];
					arr[0] = tipo;
					arr[1] = store;
							
					// A store is built and its CAs loaded for every element, even when the name is
					// already pooled; only the first instance is kept in certstores_dirs and
					// certstores.
					certstore = new CertsStore(store); 
					CertsStore.init();
					certstore.loadCA(password);
							
					if (!certstores_dirs.containsKey(store)){
						utils.writeLog4("Caricato certstore " + arr[1]);
						certstores_dirs.put(store,certstore);
						certstores.add(certstore);
					} 
					// The set holds String[] arrays, which compare by identity, so a repeated pair
					// is added twice.
					hash.add(arr);
				} else
				{
					loadPolicy( p, password, pol, elem, hash );
				}
			
			}
		} else
		{
			utils.writeLog3("Non \u00c3\u00a8 stato possibile risolvere la policy "+inner_policy);
		}
	}
	
	
	
	public static void load(String password, String properties,boolean reload) throws Exception {
		load( password,  properties,null, reload) ;
	}
	
	@SuppressWarnings("unchecked")
	public static void load(String password, String properties,String tipo_policy, boolean reload) throws Exception {
		// reload true forces a re-read; otherwise the file is read only when nothing has been
		// loaded yet.
		boolean rileggi = ( reload ? true : !loaded );
		if (rileggi) {
			InputStream is = null;
			InputStream is2 = null;
			loaded = true;

			Properties p2 = System.getProperties();
			System.setProperties(p2);
			Properties p = new Properties();

			// prima come risorsa del classpath, poi come file
			try {
				is = (new CertStorePool()).getClass().getResourceAsStream(properties);
				// If the classpath lookup returns null or fails, load throws and the path is
				// reopened as a file; a failure there propagates.
				p.load(is);
				is.close();
			} catch (Exception e) {
				is2 = new FileInputStream(new File(properties));
				p.load(is2);
			} finally {
	    	    try {
	    	    	if (is != null)
	    	    		is.close();
		        } catch (Exception ex) { }
	    	    try {
	    	    	if (is2 != null)
	    	    		is2.close();
		        } catch (Exception ex) { }

			}
			
	

			Enumeration en = p.keys();
			
			HashSet hash = null;
			
			
			while (en.hasMoreElements()){
				String s2 = ( (String) en.nextElement());
				boolean add = false;
				
				if (tipo_policy == null) {
					add = true;
					
				}else{
					// Policy names match tipo_policy ignoring case.
					if (s2.toLowerCase().equals(tipo_policy.toLowerCase())){
						add = true;	
					} else {
						add = false;
					}
					
				}
 				
 				if (add ) {

 					hash = new HashSet();
					loadPolicy(p,password,s2,"",hash);
					
 					// Pairs are stored in the set's iteration order, which HashSet does not fix,
 					// so the logged order can differ from the file.
 					Object[] o = hash.toArray();
					tabella.put(s2,o);
 				}
 			}				
			
			

		    CertsStore.loadCRL();
		    print();
		} else {
			return;
		}
	}

	public static CertsStore addCertStore(String dir, String password) throws Exception {

		CertsStore certstore = new CertsStore(dir);
		CertsStore.init();
		certstore.loadCA(password);
		// Unlike loadPolicy, this replaces any store already kept under the same name and does not
		// add it to the certstores set.
		certstores_dirs.put(dir,certstore);

		return certstore;
	}
	
	public static void print() throws Exception {
		Iterator it = getAssociazioni();
		int count = 0;
		utils.writeLog4("********Policy file********");
		while (it.hasNext()) {
			String key = (String) it.next();
			String pol_tmp = key+"=";
			Object[] arr = getAssociazione(key);
			  
			count = arr.length;
			 
			StringBuilder str = new StringBuilder();
			str.append(pol_tmp);
			for (int i = 0; i < count; i++) {

				// The last pair gets no trailing separator, so {pdf,CNIPA} and {p7m,CNIPA} print
				// as key=pdf,CNIPA;p7m,CNIPA.
				if (i == count - 1) {  
					str.append ( ( (String[]) arr[i])[0]);
					str.append (",");
					str.append(((String[]) arr[i])[1]);  
				} else {
					str.append( ( (String[]) arr[i])[0]);
					str.append(",");
					str.append(((String[]) arr[i])[1]);
					str.append(";");
				} 
			}
			utils.writeLog4(str.toString());
		}
	}
	
	/**
	 * Scorre i certstore delle policy di firma e di marca temporale e chiama il checkIntegrityAll
	 */
	public int checkIntegrityAll() throws Exception {
		
		int iret = 0;
		
		// A signature or timestamp policy missing from the table gives null, and ass.length then
		// throws.
		Object[] ass = getAssociazione(parameters.PAR_POLICY_FIRMA);
		int len = ass.length;
		String cartella = "";
		
		for (int i = 0; i < len; i++) {
			 
			cartella = ((String[]) ass[i])[1];
			
			// Each folder goes to getInstance right before the no-argument static check, so the
			// two calls stay paired in this order in both loops.
			CertsStore.getInstance(cartella);
			int r = CertsStore.checkIntegrityAll();
			if (r != parameters.RES_OK) iret = r;
		}
		
		ass = getAssociazione(parameters.PAR_POLICY_MARCA);
		len = ass.length;
		cartella = "";
		
		for (int i = 0; i < len; i++) {
			 
			cartella = ((String[]) ass[i])[1];
			
			CertsStore.getInstance(cartella);
			// A failing code is kept: 0 only if every check passed, else the last failure.
			int r = CertsStore.checkIntegrityAll();
			if (r != parameters.RES_OK) iret = r;
		}
		
		return iret;
		
	}
}
