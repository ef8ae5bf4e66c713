/*
 * Reads and writes the selected map engine key in the default SharedPreferences. Each isXSelected
 * method compares the stored key with one of three constants. The two list methods return display
 * names and keys in matching order, so index i of one pairs with index i of the other.
 */
package cw.cex.data;

import android.content.Context;
import android.preference.PreferenceManager;

import com.pelberix.cex.module.R;

import cw.cex.integrate.CEXContext;
import cw.cex.integrate.IMapEngineChooser;

/**
 * The map engine choice, kept under "choose_map_engine" in the default SharedPreferences (the key
 * the Settings ListPreference writes); MapABC until one is chosen.
 */
public class MapEngineChooser implements IMapEngineChooser {

	private static final String KEY = "choose_map_engine";
	private static final String GOOGLE = "map_engine_google", MABC = "map_engine_mabc", BAIDU = "map_engine_baidu";

	public MapEngineChooser() {
	}

	private Context context() {
		return CEXContext.getGlobalConfig().getSavedContext();
	}

	private String selected() {
		// With nothing stored the result is MABC, so exactly one of the three checks is true
		// unless some other key was stored.
		return PreferenceManager.getDefaultSharedPreferences(context()).getString(KEY, MABC);
	}

	@Override
	public boolean isGoogleMapsSelected() {
		return selected().equals(GOOGLE);
	}

	@Override
	public boolean isMapABCSelected() {
		return selected().equals(MABC);
	}

	@Override
	public boolean isBaiduMapsSelected() {
		return selected().equals(BAIDU);
	}

	@Override
	public CharSequence[] getMapEngineNameList() {
		Context c = context();
		return new CharSequence[] { c.getString(R.string.google_maps), c.getString(R.string.mabc_maps),
				c.getString(R.string.baidu_maps) };
	}

	@Override
	public CharSequence[] getMapEngineList() {
		return new CharSequence[] { GOOGLE, MABC, BAIDU };
	}

	@Override
	public void selectMapEngine(String key) {
		// The key is stored as given. A key not in getMapEngineList makes all three checks false.
		PreferenceManager.getDefaultSharedPreferences(context()).edit().putString(KEY, key).commit();
	}
}
