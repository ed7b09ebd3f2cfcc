package utility;

import java.util.Stack;

/**
 * Pila degli errori di una verifica, un elemento per ogni busta annidata, nello stesso ordine
 * di evvalio.PilaRisultatiVerifica.
 */
public class PilaErroriVerifica {

	private Stack<Errors[]> pila = new Stack<Errors[]>();

	public void pushErrori(Errors[] errori) {
		pila.push(errori);
	}

	/**
	 * Estrae l'ultimo elemento inserito, null se la pila e' vuota.
	 */
	public Errors[] topErrori() {
		return pila.isEmpty() ? null : pila.pop();
	}

	public int numeroElementi() {
		return pila.size();
	}
}
