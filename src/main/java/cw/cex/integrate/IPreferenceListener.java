/*
 * Callbacks with the changed, added or deleted keys; Preference passes one key per call.
 */
package cw.cex.integrate;

public interface IPreferenceListener {
	void OnPreferenceChanged(IPreference obj, String[] keys);

	void OnPreferenceAdded(IPreference obj, String[] keys);

	void OnPreferenceDeleted(IPreference obj, String[] keys);
}
