/*
 * Callback that receives a login state for a user name.
 */
package cw.cex.ui.multiuser;

public interface IMuiltUserDataReceiver {
	void receiveUserLoginState(String userName, int state);
}
