package stubs;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.file.Files;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * STAND-IN dei server HTTP delle CRL e dell'archivio delle CA accreditate (non e' un servizio
 * reale): su 127.0.0.1 risponde con i file di una cartella, che sostituiscono
 * - il gateway delle CRL (PAR_PROXYCRLURL?uri=...&hostname=...): risponde con la CRL nominata
 *   dall'ultimo segmento di uri;
 * - i punti di distribuzione delle CRL e il sito dell'archivio (PAR_LISTACER): risponde con il
 *   file nominato dall'ultimo segmento del percorso.
 * Un file che manca risponde 404. Ogni richiesta e' scritta su standard output.
 *
 * Uso: java stubs.ServerCrl cartella [porta] (porta 0 o assente: una libera, scritta all'avvio)
 */
public class ServerCrl {

	private final HttpServer server;

	public ServerCrl(final String cartella, int porta) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", porta), 0);
		server.createContext("/", s -> rispondi(s, cartella));
		server.start();
	}

	public int getPorta() {
		return server.getAddress().getPort();
	}

	public void ferma() {
		server.stop(0);
	}

	private static void rispondi(HttpExchange s, String cartella) throws IOException {
		String percorso = s.getRequestURI().getPath();
		String query = s.getRequestURI().getRawQuery();
		if (query != null) {
			for (String p : query.split("&")) {
				if (p.startsWith("uri=")) percorso = URI.create(URLDecoder.decode(p.substring(4), "UTF-8")).getPath();
			}
		}
		File f = new File(cartella, percorso.substring(percorso.lastIndexOf('/') + 1));
		System.out.println("ServerCrl: " + s.getRequestURI() + " -> " + (f.isFile() ? f.getPath() : "404"));
		byte[] dati = f.isFile() ? Files.readAllBytes(f.toPath()) : new byte[0];
		s.sendResponseHeaders(f.isFile() ? 200 : 404, dati.length > 0 ? dati.length : -1);
		OutputStream out = s.getResponseBody();
		out.write(dati);
		out.close();
	}

	public static void main(String[] args) throws Exception {
		if (args.length < 1) {
			System.out.println("Uso: ServerCrl cartella [porta]");
			return;
		}
		ServerCrl server = new ServerCrl(args[0], args.length > 1 ? Integer.parseInt(args[1]) : 0);
		System.out.println("ServerCrl in ascolto su 127.0.0.1:" + server.getPorta() + " con i file di " + args[0]);
	}
}
