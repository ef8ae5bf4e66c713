package cw.cex.integrate;

public interface IConnectionDirectorListener {
	/** newState and oldState are IConnectionDirector.STATE_* values. */
	void OnConnectionStateChanged(IConnectionDirector director, int newState, int oldState);

	void OnReceivedServerMessage(IConnectionDirector director, String message, int type);
}
