package cw.cex.data;

import cw.cex.integrate.CEXContext;
import cw.cex.integrate.IManualFortify;
import cw.cex.integrate.IManualFortifyListener;
import cw.cex.integrate.KeyValuePair;
import cw.cex.logical.ConnectionDirector;

import java.util.ArrayList;
import java.util.List;

/**
 * Fortify (arm) state of one device: kept in the device's preferences, asked from the platform
 * (FORTIFY_GET) whenever it is read while logged in, changed with FORTIFY_SET.
 */
public class ManualFortify implements IManualFortify {
	static final String KEY_FORTIFY_STATE = "fortifyState";
	private String mCexNumber;
	private List<IManualFortifyListener> mListeners = new ArrayList<IManualFortifyListener>();

	public ManualFortify(String cexNumber) {
		mCexNumber = cexNumber;
	}

	private ConnectionDirector director() {
		return (ConnectionDirector) CEXContext.getConnectionDirector(mCexNumber);
	}

	/** The kept state: the platform's at login, updated by every answer. */
	private boolean state() {
		return "1".equals(CEXContext.getPreference(mCexNumber).getPreference(KEY_FORTIFY_STATE).getValue());
	}

	private void store(boolean state) {
		CEXContext.getPreference(mCexNumber).setPreference(new KeyValuePair(KEY_FORTIFY_STATE, state ? "1" : "0"));
	}

	@Override
	public boolean addManualFortifyListener(IManualFortifyListener listener) {
		return !mListeners.contains(listener) && mListeners.add(listener);
	}

	@Override
	public boolean removeManualFortifyListener(IManualFortifyListener listener) {
		return mListeners.remove(listener);
	}

	@Override
	public boolean setFortificationState(boolean state) {
		boolean sent = director().sendRequest("FORTIFY_SET", new ConnectionDirector.IAnswer() {
			@Override
			public void onAnswer(int code, String[] payload) {
				if (code != 0)
					return;
				store("1".equals(payload[0]));
				for (IManualFortifyListener l : new ArrayList<IManualFortifyListener>(mListeners))
					l.OnFortificationFinsh(ManualFortify.this, state());
			}
		}, state ? "1" : "0");
		if (sent) {
			for (IManualFortifyListener l : new ArrayList<IManualFortifyListener>(mListeners))
				l.OnFortificationWaiting(this);
		}
		return sent;
	}

	/** The kept state (the platform's at login, see Preference); while logged in it also asks the platform, telling a change to the listeners. */
	@Override
	public boolean getPaltformFortificationState() {
		director().sendRequest("FORTIFY_GET", new ConnectionDirector.IAnswer() {
			@Override
			public void onAnswer(int code, String[] payload) {
				if (code != 0 || "1".equals(payload[0]) == state())
					return;
				store(!state());
				for (IManualFortifyListener l : new ArrayList<IManualFortifyListener>(mListeners))
					l.OnFortificationStateChange(ManualFortify.this, state());
			}
		});
		return state();
	}
}
