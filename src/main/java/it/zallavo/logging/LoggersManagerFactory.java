package it.zallavo.logging;

/**
 * Factory dei logger di LoggersManager.
 */
public class LoggersManagerFactory {

	public static LoggersManagerFactory newInstance() {
		return new LoggersManagerFactory();
	}
}
