/*
 * Keeps one device's preferences as a properties file in its data folder, layered over defaults
 * loaded from a raw resource, and tells listeners about each change. The constructor loads the
 * defaults and then the file. Each mutator rewrites the whole file through save, notifies
 * listeners with the one key, and returns whether the write worked. When the connection director
 * reports a successful login, the session id, licence plate and fortify state it holds are stored
 * through setPreference.
 */
package cw.cex.data;

import android.content.Context;

import com.pelberix.cex.module.R;

import cw.cex.integrate.CEXContext;
import cw.cex.integrate.IConnectionDirector;
import cw.cex.integrate.IConnectionDirectorListener;
import cw.cex.integrate.IGlobalConfig;
import cw.cex.integrate.IPreference;
import cw.cex.integrate.IPreferenceListener;
import cw.cex.integrate.KeyValuePair;
import cw.cex.logical.ConnectionDirector;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Per-device preferences: a properties file in the device folder over the defaults of raw
 * default_user_config. An unknown key reads as "".
 */
public class Preference implements IPreference, IConnectionDirectorListener {

	private String mCexNumber;
	private File mFile;
	private Properties mProps;
	private List<IPreferenceListener> mListeners = new ArrayList<IPreferenceListener>();

	public Preference(String cexNumber) {
		mCexNumber = cexNumber;
		IGlobalConfig config = CEXContext.getGlobalConfig();
		Context context = config.getSavedContext();
		Properties defaults = new Properties();
		// mProps looks up any key it lacks in defaults, which stay in memory only, since store
		// writes just mProps' own entries.
		mProps = new Properties(defaults);
		mFile = new File(config.getDeviceDataPath(cexNumber), "preference.properties");
		// Both loads share one try, so if the raw defaults fail, the device file is not read
		// either and mProps starts empty.
		try {
			InputStream in = context.getResources().openRawResource(R.raw.default_user_config);
			defaults.load(in);
			in.close();
			if (mFile.exists()) {
				in = new FileInputStream(mFile);
				mProps.load(in);
				in.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private boolean save() {
		try {
			OutputStream out = new FileOutputStream(mFile);
			// Rewrites the whole file on every change, with the device number as the header
			// comment.
			mProps.store(out, mCexNumber);
			out.close();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	@Override
	public synchronized boolean addPreference(KeyValuePair keyValue) {
		// getProperty also sees defaults, so a key that exists only as a default is refused with
		// false.
		if (mProps.getProperty(keyValue.getKey()) != null) {
			return false;
		}
		mProps.setProperty(keyValue.getKey(), keyValue.getValue());
		boolean ok = save();
		// Listeners are told even when save failed; only the return value shows the failure.
		for (IPreferenceListener listener : listeners()) {
			listener.OnPreferenceAdded(this, new String[] { keyValue.getKey() });
		}
		return ok;
	}

	@Override
	public synchronized boolean deletePreference(String strKey) {
		// remove touches only mProps' own entries, so a key that exists only as a default returns
		// false. Deleting an override makes getPreference read the default again.
		if (mProps.remove(strKey) == null) {
			return false;
		}
		boolean ok = save();
		for (IPreferenceListener listener : listeners()) {
			listener.OnPreferenceDeleted(this, new String[] { strKey });
		}
		return ok;
	}

	@Override
	public synchronized boolean setPreference(KeyValuePair keyValue) {
		// Adds or overwrites without any check, unlike addPreference.
		mProps.setProperty(keyValue.getKey(), keyValue.getValue());
		boolean ok = save();
		for (IPreferenceListener listener : listeners()) {
			listener.OnPreferenceChanged(this, new String[] { keyValue.getKey() });
		}
		return ok;
	}

	/** Never null: an unknown key gives a pair whose value is "". */
	@Override
	public synchronized KeyValuePair getPreference(String strKey) {
		return new KeyValuePair(strKey, mProps.getProperty(strKey, ""));
	}

	private List<IPreferenceListener> listeners() {
		return new ArrayList<IPreferenceListener>(mListeners);
	}

	@Override
	public boolean addPreferenceListener(IPreferenceListener preferenceListener) {
		if (mListeners.contains(preferenceListener)) {
			return false;
		}
		return mListeners.add(preferenceListener);
	}

	@Override
	public boolean removePreferenceListener(IPreferenceListener preferenceListener) {
		return mListeners.remove(preferenceListener);
	}

	/** After a login keeps the session id, the licence plate and the fortify state the director got for this device. */
	@Override
	public void OnConnectionStateChanged(IConnectionDirector director, int newState, int oldState) {
		// Each setPreference below saves the file and notifies listeners separately, so one login
		// causes two or three writes.
		if (newState == IConnectionDirector.STATE_LOGIN_OK) {
			setPreference(new KeyValuePair("main_sessionID", String.valueOf(director.getSessionID())));
			String plate = ((ConnectionDirector) director).getLicencePlate();
			if (plate.length() > 0) {
				setPreference(new KeyValuePair(KEY_LICENCE_PLATE_NUM, plate));
			}
			setPreference(new KeyValuePair(ManualFortify.KEY_FORTIFY_STATE, ((ConnectionDirector) director).getFortifyState()));
		}
	}

	@Override
	public void OnReceivedServerMessage(IConnectionDirector director, String message, int type) {
	}
}
