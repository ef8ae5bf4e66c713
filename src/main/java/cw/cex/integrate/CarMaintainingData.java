/*
 * Empty class with no fields or methods, so it carries no data.
 */
package cw.cex.integrate;

public class CarMaintainingData {
}
