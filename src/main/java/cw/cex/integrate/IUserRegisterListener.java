/*
 * The callback receives the user name and one of the RESULT_ constants after a registration
 * attempt.
 */
package cw.cex.integrate;

/** Told the answer to IConnectionDirector.requestUserRegister. */
public interface IUserRegisterListener {
	int RESULT_OK = 0, RESULT_ALREADY_REGISTERED = 1, RESULT_NOT_FOUND = 2, RESULT_FAILED = 3;

	void OnUserRegisterResult(String userName, int result);
}
