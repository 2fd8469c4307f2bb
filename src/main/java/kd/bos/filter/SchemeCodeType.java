package kd.bos.filter;

/**
 * How the rows of a scheme are handed to the client: Base64 as stored, or as JSON rows.
 */
public enum SchemeCodeType {
	Base64, Json
}
