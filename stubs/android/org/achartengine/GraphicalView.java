// Stand-in for achartengine (org.achartengine): the view of a line chart.
package org.achartengine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

import java.util.Map;

import org.achartengine.chart.PointStyle;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

/** Draws each series as a line with its points, over the axes, grid, labels and axis titles. */
public class GraphicalView extends View {

	private static final float POINT_SIZE = 3;
	private final XYMultipleSeriesDataset dataset;
	private final XYMultipleSeriesRenderer renderer;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private float left, top, right, bottom;

	/**
	 * The stub takes the dataset and renderer directly, whereas achartengine's GraphicalView is
	 * built from a chart object that ChartFactory makes.
	 */
	public GraphicalView(Context context, XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer) {
		super(context);
		this.dataset = dataset;
		this.renderer = renderer;
	}

	private float toX(double x) {
		return left + (float) ((x - renderer.getXAxisMin()) * (right - left)
				/ (renderer.getXAxisMax() - renderer.getXAxisMin()));
	}

	private float toY(double y) {
		return bottom - (float) ((y - renderer.getYAxisMin()) * (bottom - top)
				/ (renderer.getYAxisMax() - renderer.getYAxisMin()));
	}

	private static String format(double v) {
		return v == Math.rint(v) ? String.valueOf((long) v) : String.valueOf(Math.round(v * 100) / 100.0);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		XYMultipleSeriesRenderer r = renderer;
		int[] m = r.getMargins();
		float ts = r.getLabelsTextSize();
		left = m[1];
		top = m[0];
		right = getWidth() - m[3];
		// with no legend, the room for the X labels is taken under the bottom margin, as achartengine does
		bottom = getHeight() - m[2] - ts * 4 / 3;
		canvas.drawColor(r.getMarginsColor());
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(r.getBackgroundColor());
		canvas.drawRect(left, top, right, bottom, paint);

		paint.setTextSize(ts);
		paint.setStrokeWidth(1);
		paint.setTextAlign(r.getYLabelsAlign());
		for (int i = 0; i <= r.getYLabels() && r.getYLabels() > 0; i++) {
			double v = r.getYAxisMin() + i * (r.getYAxisMax() - r.getYAxisMin()) / r.getYLabels();
			float y = toY(v);
			gridLine(canvas, left, y, right, y);
			paint.setColor(r.getLabelsColor());
			canvas.drawText(format(v), left, y - 2, paint);
		}
		paint.setTextAlign(r.getXLabelsAlign());
		for (int i = 0; i <= r.getXLabels() && r.getXLabels() > 0; i++)
			xLabel(canvas, r.getXAxisMin() + i * (r.getXAxisMax() - r.getXAxisMin()) / r.getXLabels(), null);
		for (Map.Entry<Double, String> e : r.getXTextLabels().entrySet())
			if (e.getKey() >= r.getXAxisMin() && e.getKey() <= r.getXAxisMax())
				xLabel(canvas, e.getKey(), e.getValue());
		paint.setColor(r.getLabelsColor());
		canvas.drawLine(left, bottom, right, bottom, paint);
		canvas.drawLine(left, top, left, bottom, paint);

		paint.setTextSize(r.getAxisTitleTextSize());
		paint.setTextAlign(Paint.Align.CENTER);
		canvas.drawText(r.getXTitle(), (left + right) / 2, bottom + ts * 4 / 3 + r.getAxisTitleTextSize(), paint);
		canvas.save();
		canvas.rotate(-90, r.getAxisTitleTextSize(), (top + bottom) / 2);
		canvas.drawText(r.getYTitle(), r.getAxisTitleTextSize(), (top + bottom) / 2, paint);
		canvas.restore();

		canvas.save();
		canvas.clipRect(left, top, right, bottom);
		paint.setStrokeWidth(2);
		for (int s = 0; s < dataset.getSeriesCount(); s++) {
			XYSeries series = dataset.getSeriesAt(s);
			XYSeriesRenderer sr = r.getSeriesRendererAt(s);
			paint.setColor(sr.getColor());
			paint.setStyle(Paint.Style.STROKE);
			for (int k = 1; k < series.getItemCount(); k++)
				canvas.drawLine(toX(series.getX(k - 1)), toY(series.getY(k - 1)), toX(series.getX(k)),
						toY(series.getY(k)), paint);
			paint.setStyle(sr.isFillPoints() ? Paint.Style.FILL : Paint.Style.STROKE);
			for (int k = 0; k < series.getItemCount(); k++)
				drawPoint(canvas, sr.getPointStyle(), toX(series.getX(k)), toY(series.getY(k)));
		}
		canvas.restore();
	}

	private void gridLine(Canvas canvas, float x0, float y0, float x1, float y1) {
		if (renderer.isShowGrid()) {
			paint.setColor(renderer.getGridColor());
			canvas.drawLine(x0, y0, x1, y1, paint);
		}
	}

	/** A label under the X axis at x: the text, or the value itself when text is null. */
	private void xLabel(Canvas canvas, double x, String text) {
		float px = toX(x);
		gridLine(canvas, px, top, px, bottom);
		paint.setColor(renderer.getLabelsColor());
		canvas.drawText(text != null ? text : format(x), px, bottom + paint.getTextSize() * 4 / 3, paint);
	}

	private void drawPoint(Canvas canvas, PointStyle style, float x, float y) {
		float s = POINT_SIZE;
		switch (style) {
		case X:
			canvas.drawLine(x - s, y - s, x + s, y + s, paint);
			canvas.drawLine(x - s, y + s, x + s, y - s, paint);
			break;
		case CIRCLE:
			canvas.drawCircle(x, y, s, paint);
			break;
		case SQUARE:
			canvas.drawRect(x - s, y - s, x + s, y + s, paint);
			break;
		case TRIANGLE:
		case DIAMOND:
			Path path = new Path();
			path.moveTo(x, y - s);
			if (style == PointStyle.TRIANGLE) {
				path.lineTo(x - s, y + s);
				path.lineTo(x + s, y + s);
			} else {
				path.lineTo(x - s, y);
				path.lineTo(x, y + s);
				path.lineTo(x + s, y);
			}
			path.close();
			canvas.drawPath(path, paint);
			break;
		default:
			canvas.drawPoint(x, y, paint);
		}
	}
}
