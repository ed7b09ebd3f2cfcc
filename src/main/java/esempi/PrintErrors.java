package esempi;

import evvalio.ReadErrors;

public class PrintErrors {

    public static void main( String[] args ) throws Exception
    {

        // Code 0 is the value the other examples treat as a passed check.
        ReadErrors.getMessage(0, true);

    }

}
