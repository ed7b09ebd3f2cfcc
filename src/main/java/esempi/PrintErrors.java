/*
 * Looks up the message for RES_OK through ReadErrors.getMessage, passing true.
 */
package esempi;

import evvalio.ReadErrors;
import evvalio.parameters;

public class PrintErrors {

    public static void main( String[] args ) throws Exception
    {

        ReadErrors.getMessage(parameters.RES_OK, true);

    }

}
