package it.zallavo.logging;

/**
 * Manager per gestione del logging.
 * 
 */
public class LoggersManager {
	
	
	 
    /**
     * Factory logger.
     */
    private static LoggersManagerFactory loggersManagerFactory = null;
    
    static {
    	// Built once when the class loads; every caller of the getter shares this one factory,
    	// which may be null if newInstance returns null.
    	loggersManagerFactory = LoggersManagerFactory.newInstance();
    }

	/**
	 * Restituisce factory.
	 * @return	Factory
	 */
	public static LoggersManagerFactory getLoggersManagerFactory() {
		return loggersManagerFactory;
	}
	
}
