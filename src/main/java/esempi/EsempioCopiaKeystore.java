/*
 * Running main only throws an Error carrying a fixed message; nothing else happens.
 */
package esempi;

public class EsempioCopiaKeystore
{
	public static void main( String[] args ) throws Exception
	{
		throw new Error("Problemi di compilazione non risolti: \n\tImpossibile risolvere iaik in un tipo\n\tImpossibile risolvere iaik in un tipo\n");
	}
}
