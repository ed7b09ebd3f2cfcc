/*
 * Loads the environment and verification settings from fixed paths and prints "OK!" if both
 * succeed; any exception prints its stack trace and "KO!" instead.
 */
package esempi;

import evvalio.initEnv;

public class testverifica {
    
    public static void main (String [] arg) throws Exception {
      
       try {
            initEnv.loadEnv("/doganeprj/xutil/conf/Bouncy.properties");

            initEnv.loadVerifyEnv("1234", "/doganeprj/xutil/conf/Policy.properties");

       } catch (Exception e1) {
                e1.printStackTrace();
                System.out.println("KO!");
                return;
       }    
       System.out.println("OK!");
    }
   

}
