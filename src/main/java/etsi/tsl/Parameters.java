/*
 * Shared constants for the package: three public static strings that any code can reassign, and
 * integer error codes numbered consecutively from 10 to 17.
 */
package etsi.tsl;

public class Parameters {
	public static String EUCERT = "qE4YlyQfhcVV0D9I9aGV1jxqpls=";
	public static String ITCERT = "IOpPuDWT21xEB6U4ySDrw8WxVZw=";
	public static String ITCERTCNS = "IOpPuDWT21xEB6U4ySDrw8WxVZw=";

	/**
	 * Each failure kind has its own distinct code, so callers can compare codes with ==.
	 */
	public static final int ERR_MULTIPLE_SIGNATURES_NOT_ALLOWED = 10;
	public static final int ERR_SIGNATURE_CERTIFICATE_NOT_ALLOWED = 11;
	public static final int ERR_VERIFY_SIGNATURE = 12;
	public static final int ERR_NO_SIGNATURE_IN_TSL = 13;
	public static final int FORMAT_ERROR = 14;
	public static final int ECCEZIONE = 15;
	public static final int INTERNAL_ERROR = 16;
	public static final int ERR_CERT_NOT_FOUND_IN_SIGNATURE = 17;

}
