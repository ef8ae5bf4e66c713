/*
 * Pairs a string key with a string value, both settable after an empty construction;
 * ChangePasswordActivity passes one to setPreference to store the new password hash.
 */
package cw.cex.integrate;

public class KeyValuePair {
	private String key;
	private String value;

	public KeyValuePair() {
	}

	public KeyValuePair(String key, String value) {
		this.key = key;
		this.value = value;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getValue() {
		return value;
	}

	/** The value, or defaultValue when there is none. */
	public String getValue(String defaultValue) {
		return value == null ? defaultValue : value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
