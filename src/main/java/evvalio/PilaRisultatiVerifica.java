package evvalio;

import java.util.Stack;

/**
 * Pila dei risultati di una verifica: un elemento (i risultati di ogni firmatario) per ogni
 * busta annidata, la busta piu' esterna inserita per prima.
 */
public class PilaRisultatiVerifica {

	private Stack<RisultatiVerifica[]> pila = new Stack<RisultatiVerifica[]>();

	public void pushRisultati(RisultatiVerifica[] risultati) {
		pila.push(risultati);
	}

	/**
	 * Estrae l'ultimo elemento inserito, null se la pila e' vuota.
	 */
	public RisultatiVerifica[] topRisultati() {
		return pila.isEmpty() ? null : pila.pop();
	}

	/**
	 * L'ultimo elemento inserito, senza estrarlo; null se la pila e' vuota.
	 */
	public RisultatiVerifica[] headRisultati() {
		return pila.isEmpty() ? null : pila.peek();
	}

	/**
	 * Sostituisce l'ultimo elemento inserito.
	 */
	public void replaceFirst(RisultatiVerifica[] risultati) {
		pila.set(pila.size() - 1, risultati);
	}

	public int numeroElementi() {
		return pila.size();
	}

	/**
	 * Copia della pila con gli stessi risultati: estrarre dalla copia lascia intatta l'originale.
	 */
	public PilaRisultatiVerifica copia() {
		PilaRisultatiVerifica c = new PilaRisultatiVerifica();
		c.pila.addAll(pila);
		return c;
	}

	public void print() {
		for (int i = pila.size() - 1; i >= 0; i--) {
			RisultatiVerifica[] r = pila.get(i);
			utils.writeLog4("Busta " + (pila.size() - i) + ": " + (r == null ? 0 : r.length) + " firme");
			for (int j = 0; r != null && j < r.length; j++) {
				utils.writeLog4("  firmatario " + (j + 1) + ": " + r[j].getSignerDN());
			}
		}
	}
}
