// Stand-in for achartengine (org.achartengine.chart): the marker shape of a series' points.
package org.achartengine.chart;

public enum PointStyle {
	X, CIRCLE, TRIANGLE, SQUARE, DIAMOND, POINT
}
