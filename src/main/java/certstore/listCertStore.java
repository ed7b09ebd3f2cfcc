/*
 * Lists the entries of one CA folder from the command line. It checks that four arguments are
 * given, loads the environment and the store pool, takes the folder's store from the pool and
 * loads its CA index with the given password. It then prints every entry through IndexTable.list
 * with an empty filter.
 */
package certstore;

import evvalio.initEnv;

public class listCertStore {

        /**
         * Arguments are the folder name (upper-cased for the pool), the store password, the
         * Evvalio.properties path and the Policy.properties path. The same password loads the
         * pool and the CA index.
         */
        public static void main(String[] args) throws Exception{

                        if (args.length<4) {
                                        System.out.println("wrong number of parameters. Correct syntax: ");
                                        System.out.println("listcertstore DIR_CERTS_TO_LIST PASSWORD_CERTSTORE PATH_Evvalio.properties PATH_POLICY.PROPERTIES");
                                        System.out.println("example: listcertstore TELEMATICOMACEDONIA 1234 conf/Evvalio.properties conf/Policy.properties ");
                                        return;
                        }
                        new initEnv();
                        initEnv.loadEnv( args[2] );
                        CertStorePool.load(args[1],args[3],false);
                        CertsStore cs = CertStorePool.getCertStore(args[0].toUpperCase());
                        // A folder name unknown to the pool ends the run with a message.
                        if (cs == null) {
                                        System.out.println("DIRECTORY NOT CORRECTLY SETUP");
                                        return;
                        }
                        IndexTable index = cs.getIndex();
                        int count=0;
                        // A null index only prints a message; the run continues, and the index is
                        // fetched again after loadCA.
                        if ( index==null ) {
                                        System.out.println("NO CERTIFICATES IN DIRECTORY " + cs.getCartella()) ;
                        }
                        CertsStore.init();
                        int ret = cs.loadCA(args[1]);
                        index = cs.getIndex();
                        count = index.getSize();
                        // An empty filter matches every entry, so the whole index is printed.
                        String filtro = "";
                        System.out.println("\n" + "****************CERTIFICATES IN DIRECTORY " + cs.getCartella() +  "***************\n");
                        index.list( filtro );
        }

}
