package cw.cex.integrate;

/**
 * Per-device preference store, cached once per CEX number by CEXContext. When addPreference
 * returns false because the key already exists, call setPreference to change the value.
 */
public interface IPreference {
	/**
	 * Add another preference item. If the old preference data has already
	 * contained this preference pair, then it will simply return false to
	 * inform the caller to update this preference!
	 * 
	 * @param keyValue
	 *            The preference pair.
	 * @return If succeed return true, or return false.
	 */
	boolean addPreference(KeyValuePair keyValue);

	/**
	 * Delete one preference item.
	 * 
	 * @param strKey
	 *            Key-index.
	 * @return If succeed return true, or return false.
	 */
	boolean deletePreference(String strKey);

	/**
	 * Set or update the preference data item.
	 * 
	 * @param keyValue
	 *            KeyValue pair.
	 * @return If succeed return true, or return false.
	 */
	boolean setPreference(KeyValuePair keyValue);

	/**
	 * Get one sub-item of the preferences.
	 * 
	 * @param strKey
	 *            The key of the preference.
	 * @return If succeed return the key-value Item, or return null.
	 */
	KeyValuePair getPreference(String strKey);

	/**
	 * Add a listener.
	 * 
	 * @param preferenceListener
	 *            IPreferenceListener instance.
	 * @return If succeed return true, or return false.
	 */
	boolean addPreferenceListener(IPreferenceListener preferenceListener);

	/**
	 * Remove a listener.
	 * 
	 * @param preferenceListener
	 *            IPreferenceListener instance.
	 * @return If succeed return true, or return false.
	 */
	boolean removePreferenceListener(IPreferenceListener preferenceListener);

	/**
	 * Keys for preference entries. Each new String gives every constant its own instance, so
	 * compare keys with equals, never ==.
	 */
	final public static String KEY_VERSION = new String("version");
	/**
	 * The key text is kept exactly as spelled. Changing it would stop matching entries saved under
	 * the old key.
	 */
	final public static String KEY_LICENCE_PLATE_NUM = new String(
			"licencePlateNumver");
	final public static String KEY_VIN = new String("VIN");
	final public static String KEY_DEVICE_ID = new String("OBDDeviceID");
	final public static String KEY_MANUFACTURE_DATA = new String(
			"manufactureDate");
	final public static String KEY_USER_NAME = new String("userName");
	final public static String KEY_PASSWORD = new String("password");
	final public static String KEY_NICK_NAME = new String("userNickName");
}
