/*
 * Empty class with no fields or methods, so instances carry no data.
 */
package cw.cex.integrate;

public class MileageFuelForDayPicData {
}
