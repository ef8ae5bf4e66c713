package cw.cex.ui.dbo;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import cw.cex.ui.util.DensityUtil;

import java.util.List;

import org.achartengine.ChartFactory;
import org.achartengine.chart.PointStyle;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

/**
 * Builds an achartengine line chart view. Series i of the dataset is drawn with renderer i, so
 * titles, xValues and yValues are expected to line up with Colors and styles.
 */
public class NormalLineChart {
	
	/**	application context */
	private Context mContext = null;


	/**
	 * Constructor 
	 * @param context
	 */
	public NormalLineChart(Context context) {
		this.mContext = context;
	}

	/**
	 * Get the view of Line Chart
	 * @param Colors series colors
	 * @param styles series points styles
	 * @param fill series fill styles
	 * @Param xAxisMin X axis minimum value
	 * @Param yAxisMin Y axis minimum value
	 * @Param xAxisMax X axis maxmum value
	 * @Param yAxisMax Y axis maxmum value
	 * @param XLabels the number of labels to help on the X axis
	 * @param YLabels the number of labels to help on the Y axis
	 * @param xLabelMaxLimits X axis max value limit
	 * @param yLabelMaxLimits Y axis max ealue limit
	 * @param XTitle X axis title
	 * @param YTitle Y axis title
	 * @param titles the names of the series included in the dataset
	 * @param xValues the X values for the points of the series
	 * @param yValues the data values for the points of the series
	 * @return Return view line chart
	 */
	public View getLineChart(
			int[] Colors, PointStyle[] styles, boolean fill,
			double xAxisMin, double yAxisMin,
			double xAxisMax, double yAxisMax,
			int XLabels, int YLabels,
			double xLabelMaxLimits, double yLabelMaxLimits,
			double xLabelMinLimits, double yLabelMinLimits,
			String XTitle, String YTitle,
			String[] XTextLabels,
			String[] titles,
			List<double[]> xValues, List<double[]> yValues) 
	{

		// The dataset and the renderer are built fresh on every call, so each call yields an
		// independent view.
		return ChartFactory.getLineChartView(mContext, buildDataset(titles,
				xValues, yValues), getLineRenderer(Colors, styles, fill,
						xAxisMin, yAxisMin, 
						xAxisMax, yAxisMax, 
						XLabels, YLabels, 
						xLabelMaxLimits, yLabelMaxLimits, 
						xLabelMinLimits, yLabelMinLimits, 
						XTitle, YTitle,
						XTextLabels));
	}


	private XYMultipleSeriesRenderer getLineRenderer(
			int[] Colors, PointStyle[] styles, boolean fill,
			double xAxisMin, double yAxisMin,
			double xAxisMax, double yAxisMax,
			int XLabels, int YLabels,
			double xLabelMaxLimits, double yLabelMaxLimits,
			double xLabelMinLimits, double yLabelMinLimits,
			String XTitle, String YTitle,
			String[] XTextLabels) 
	{


		// Each series needs both a color and a point style. Mismatched array lengths make this
		// return null instead of a renderer.
		if (styles.length != Colors.length) {
			return null;
		}
		XYMultipleSeriesRenderer renderer = new XYMultipleSeriesRenderer();
		int length = Colors.length;
		for (int i = 0; i < length; i++) {	// define how to draw the series
			XYSeriesRenderer r = new XYSeriesRenderer();	// renderer for each series
			r.setColor(Colors[i]);
			r.setPointStyle(styles[i]);
			r.setFillPoints(fill);
			r.setChartValuesTextSize(15);
			renderer.addSeriesRenderer(r);
		}

		renderer.setYAxisMax(yAxisMax);		//最大刻度
		// set axis scales, 刻度
		renderer.setXAxisMin(xAxisMin);
		renderer.setXAxisMax(xAxisMax);
		renderer.setYAxisMin(yAxisMin);
		renderer.setYAxisMax(yAxisMax);
		renderer.setShowLegend(false);
		//set the number of labels to help on the graph
		renderer.setXLabels(XLabels);
		renderer.setYLabels(YLabels);

		renderer.setShowGrid(true);
		renderer.setXLabelsAlign(Paint.Align.CENTER);
		renderer.setYLabelsAlign(Paint.Align.LEFT);	
		renderer.setLabelsColor(Color.WHITE);
		// Alpha 0 makes the chart background transparent, so the parent's background shows
		// through.
		renderer.setBackgroundColor(Color.argb(0x00, 0, 0, 0));
		renderer.setGridColor(Color.BLACK);
		renderer.setPanLimits(new double[] { 0.0, 40.0, 0.0, 30.0 });
		renderer.setXTitle(XTitle);
		renderer.setYTitle(YTitle);
		// Panning is limited to x from 0 to xLabelMaxLimits. Integer.MAX_VALUE leaves y
		// effectively unbounded, though y panning is disabled below.
		renderer.setPanLimits(new double[] { 0.0, xLabelMaxLimits, 0, Integer.MAX_VALUE });
		renderer.setPanEnabled(true, false);
		renderer.setInScroll(true);
		// Sizes are given in dp and converted to px, so text keeps the same physical size on any
		// screen density.
		renderer.setLabelsTextSize(DensityUtil.dp2px(mContext, 12));
		renderer.setAxisTitleTextSize(DensityUtil.dp2px(mContext, 14));
		renderer.setChartTitleTextSize(DensityUtil.dp2px(mContext, 12));
		renderer.setLegendTextSize(DensityUtil.dp2px(mContext, 15));
		renderer.setZoomEnabled(false, false);
		//设置空白区域的背景色
		renderer.setMarginsColor(android.graphics.Color.argb(0, 255, 0, 0));
		//marges size order: top, left, bottom, right
		renderer.setMargins(new int[] { DensityUtil.dp2px(mContext, 15), DensityUtil.dp2px(mContext, 20), DensityUtil.dp2px(mContext, 10), DensityUtil.dp2px(mContext, 0) });

		// Text labels replace the numeric X labels, and label i sits at x = i. For example,
		// {"Mon","Tue"} land at x=0 and x=1, so x values should be 0-based indices.
		if (XTextLabels != null) {
			renderer.setXLabels(0);
			for (int i = 0; i < XTextLabels.length; i++) {
				renderer.addXTextLabel(i, XTextLabels[i]);
			}
		}

		return renderer;

	}

	/**
	 * Makes one series per title. xValues and yValues need at least titles.length arrays. Each y
	 * array must be at least as long as its x array, or indexing throws; extra y values are
	 * ignored.
	 */
	public XYMultipleSeriesDataset buildDataset(String[] titles, List<double[]> xValues,
			List<double[]> yValues) {
		XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
		int length = titles.length;
		for (int i = 0; i < length; i++) {
			XYSeries series = new XYSeries(titles[i]);	// series each
			double[] xV = xValues.get(i);
			double[] yV = yValues.get(i);
			int seriesLength = xV.length;
			for (int k = 0; k < seriesLength; k++) {
				series.add(xV[k], yV[k]);	// data points each series
			}
			dataset.addSeries(series);
		}
		return dataset;
	}

}
