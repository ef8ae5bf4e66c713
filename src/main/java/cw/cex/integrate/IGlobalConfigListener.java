/*
 * Callback giving the previous and the new user name when the user changes.
 */
package cw.cex.integrate;

public interface IGlobalConfigListener {
	void OnUserChanged(String oldUserName, String newUserName);
}
