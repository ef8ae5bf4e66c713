/*
 * Requests login, the remember-password setting or the default-user choice for a named user.
 */
package cw.cex.ui.multiuser;

public interface IMuiltUserListener {
	void requestUserLogin(String userName);

	void requestUserRememberPassword(String userName, boolean isRemember);

	void requestDefaultUser(String userName);
}
