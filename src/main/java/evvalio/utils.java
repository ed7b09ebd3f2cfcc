package evvalio;

/**
 * Scrittura dei messaggi di log. Il livello 1 e' per gli errori, 2 per i messaggi
 * all'utente, 3 per i dettagli, 4 per il debug; un messaggio e' mostrato quando
 * il suo livello non supera parameters.PAR_LOG_LEVEL.
 */
public class utils {

	public static void writeLog1(String msg) {
		scrivi(1, msg);
	}

	public static void writeLog2(String msg) {
		scrivi(2, msg);
	}

	public static void writeLog3(String msg) {
		scrivi(3, msg);
	}

	public static void writeLog4(String msg) {
		scrivi(4, msg);
	}

	public static void Log2(String msg) {
		writeLog2(msg);
	}

	public static void Log3(String msg) {
		writeLog3(msg);
	}

	private static void scrivi(int livello, String msg) {
		int massimo = 3;
		try {
			massimo = Integer.parseInt(parameters.PAR_LOG_LEVEL.trim());
		} catch (RuntimeException e) {
			// livello non numerico: resta quello predefinito
		}
		if (livello <= massimo) System.out.println(msg);
	}
}
