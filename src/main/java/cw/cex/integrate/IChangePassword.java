package cw.cex.integrate;

/** Told the answer to IConnectionDirector.requestServerChangePassword. */
public interface IChangePassword {
	int RESULT_OK = 0, RESULT_OLD_PASSWORD_ERROR = 1, RESULT_FAILED = 2;

	void OnChangePasswordResult(int result);
}
