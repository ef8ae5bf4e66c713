/*
 * Has one method, ClearCache; MileageFuelForDay implements it by deleting all stored points.
 */
package cw.cex.integrate;

public interface IDataStorageLocation {
	void ClearCache();
}
