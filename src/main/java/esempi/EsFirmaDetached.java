/*
 * Declares an empty public class with no fields or methods.
 */
package esempi;

public class EsFirmaDetached {

}
