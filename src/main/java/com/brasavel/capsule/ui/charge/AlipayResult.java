package com.brasavel.capsule.ui.charge;

/**
 * Reads the string the Alipay PayTask returns, "resultStatus={9000};memo={...};result={...}".
 * A missing field reads as "".
 */
public class AlipayResult {

	private String resultStatus;
	private String result;

	public AlipayResult(String rawResult) {
		resultStatus = valueOf(rawResult, "resultStatus");
		result = valueOf(rawResult, "result");
	}

	/**
	 * The text between "key={" and the "}" that ends the field: the one before the next ";"
	 * field, or the last "}" for the final field. The result field itself may hold braces.
	 */
	private static String valueOf(String raw, String key) {
		if (raw == null) {
			return "";
		}
		String prefix = key + "={";
		int start = raw.startsWith(prefix) ? 0 : raw.indexOf(";" + prefix);
		if (start < 0) {
			return "";
		}
		start = raw.indexOf(prefix, start) + prefix.length();
		int end = raw.indexOf("};", start);
		if (end < 0) {
			end = raw.lastIndexOf('}');
		}
		return end < start ? "" : raw.substring(start, end);
	}

	public String getResultStatus() {
		return resultStatus;
	}

	public String getResult() {
		return result;
	}
}
