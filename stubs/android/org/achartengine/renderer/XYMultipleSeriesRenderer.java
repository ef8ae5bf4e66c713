// Stand-in for achartengine (org.achartengine.renderer): axes, labels, colours and the series renderers of a chart.
package org.achartengine.renderer;

import android.graphics.Color;
import android.graphics.Paint.Align;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/** The stand-in chart is static: no legend, panning, zooming or chart title. */
public class XYMultipleSeriesRenderer {

	private final List<XYSeriesRenderer> renderers = new ArrayList<XYSeriesRenderer>();
	/**
	 * Bounds that are never set stay at 0 to 10 in this stub, whereas achartengine fits any unset
	 * bound to the series' data.
	 */
	private double xMin, xMax = 10, yMin, yMax = 10;
	private int xLabels = 5, yLabels = 5;
	private boolean showGrid;
	private Align xLabelsAlign = Align.CENTER, yLabelsAlign = Align.CENTER;
	private int labelsColor = Color.LTGRAY, backgroundColor = Color.BLACK, gridColor = Color.argb(75, 200, 200, 200);
	private int marginsColor = Color.TRANSPARENT;
	private String xTitle = "", yTitle = "";
	private float labelsTextSize = 10, axisTitleTextSize = 12;
	private int[] margins = { 20, 30, 10, 20 };
	private final Map<Double, String> xTextLabels = new TreeMap<Double, String>();

	public void addSeriesRenderer(XYSeriesRenderer r) { renderers.add(r); }
	public int getSeriesRendererCount() { return renderers.size(); }
	public XYSeriesRenderer getSeriesRendererAt(int index) { return renderers.get(index); }
	public void setXAxisMin(double v) { xMin = v; }
	public double getXAxisMin() { return xMin; }
	public void setXAxisMax(double v) { xMax = v; }
	public double getXAxisMax() { return xMax; }
	public void setYAxisMin(double v) { yMin = v; }
	public double getYAxisMin() { return yMin; }
	public void setYAxisMax(double v) { yMax = v; }
	public double getYAxisMax() { return yMax; }
	public void setXLabels(int n) { xLabels = n; }
	public int getXLabels() { return xLabels; }
	public void setYLabels(int n) { yLabels = n; }
	public int getYLabels() { return yLabels; }
	public void setShowGrid(boolean show) { showGrid = show; }
	public boolean isShowGrid() { return showGrid; }
	public void setXLabelsAlign(Align align) { xLabelsAlign = align; }
	public Align getXLabelsAlign() { return xLabelsAlign; }
	public void setYLabelsAlign(Align align) { yLabelsAlign = align; }
	public Align getYLabelsAlign() { return yLabelsAlign; }
	public void setLabelsColor(int color) { labelsColor = color; }
	public int getLabelsColor() { return labelsColor; }
	public void setBackgroundColor(int color) { backgroundColor = color; }
	public int getBackgroundColor() { return backgroundColor; }
	public void setGridColor(int color) { gridColor = color; }
	public int getGridColor() { return gridColor; }
	public void setMarginsColor(int color) { marginsColor = color; }
	public int getMarginsColor() { return marginsColor; }
	public void setXTitle(String title) { xTitle = title; }
	public String getXTitle() { return xTitle; }
	public void setYTitle(String title) { yTitle = title; }
	public String getYTitle() { return yTitle; }
	public void setLabelsTextSize(float size) { labelsTextSize = size; }
	public float getLabelsTextSize() { return labelsTextSize; }
	public void setAxisTitleTextSize(float size) { axisTitleTextSize = size; }
	public float getAxisTitleTextSize() { return axisTitleTextSize; }
	/** top, left, bottom, right */
	public void setMargins(int[] m) { margins = m; }
	public int[] getMargins() { return margins; }
	public void addXTextLabel(double x, String text) { xTextLabels.put(x, text); }
	public Map<Double, String> getXTextLabels() { return xTextLabels; }
	public void setShowLegend(boolean show) { }
	public void setChartTitleTextSize(float size) { }
	public void setLegendTextSize(float size) { }
	public void setPanLimits(double[] limits) { }
	public void setPanEnabled(boolean x, boolean y) { }
	public void setZoomEnabled(boolean x, boolean y) { }
	public void setInScroll(boolean inScroll) { }
}
