/*
 * Lets the user pick one of three map engines, through selection checks, display names, engine
 * keys and a selector.
 */
package cw.cex.integrate;

/** Engine keys: map_engine_google, map_engine_mabc, map_engine_baidu. */
public interface IMapEngineChooser {
	boolean isGoogleMapsSelected();

	boolean isMapABCSelected();

	boolean isBaiduMapsSelected();

	CharSequence[] getMapEngineNameList();

	CharSequence[] getMapEngineList();

	void selectMapEngine(String key);
}
