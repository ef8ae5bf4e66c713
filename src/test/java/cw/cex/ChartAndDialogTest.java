/*
 * Checks the line-chart builder by drawing its view into a recording canvas and sorting the drawn
 * lines by colour. It checks the custom dialog builder by reading the visible texts of the shown
 * dialog and clicking its button. A plain Activity serves as the context for both.
 */
package cw.cex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;
import android.widget.TextView;

import com.pelberix.cex.module.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.achartengine.chart.PointStyle;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import cw.cex.ui.dbo.NormalLineChart;
import cw.cex.ui.util.CustomDialog;
import cw.cex.ui.util.DensityUtil;

/** The line-chart builder and the custom dialog builder. */
@RunWith(RobolectricTestRunner.class)
public class ChartAndDialogTest {
	/**
	 * JUnit makes a new instance for each test, so each test gets its own activity.
	 */
	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

	/**
	 * Builds two series over x 0, 1 and 2: one rising through 5, 15, 25 and one falling through
	 * 25, 15, 5. It adds three x labels and the axis titles day and km; colours and styles need
	 * one entry per series.
	 */
	private View chart(int[] colors, PointStyle[] styles) {
		return new NormalLineChart(activity).getLineChart(colors, styles, true, 0, 0, 2, 30, 2, 3, 2, 30, 0, 0,
				"day", "km", new String[] { "Mon", "Tue", "Wed" }, new String[] { "a", "b" },
				Arrays.asList(new double[] { 0, 1, 2 }, new double[] { 0, 1, 2 }),
				Arrays.asList(new double[] { 5, 15, 25 }, new double[] { 25, 15, 5 }));
	}

	/** Draws the chart into a 400x300 bitmap, noting each line drawn ({color, x0, y0, x1, y1}) and each text. */
	@Test
	public void lineChartDrawsEachSeriesInItsColourWithAxesAndLabels() throws Exception {
		View view = chart(new int[] { Color.RED, Color.BLUE }, new PointStyle[] { PointStyle.CIRCLE, PointStyle.X });
		final List<float[]> lines = new ArrayList<float[]>();
		final List<String> texts = new ArrayList<String>();
		// The overrides record each call before drawing, so the test sees what the chart drew
		// without reading pixels; element 0 holds the paint colour as a float.
		Canvas canvas = new Canvas(Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888)) {
			@Override
			public void drawLine(float x0, float y0, float x1, float y1, Paint paint) {
				lines.add(new float[] { paint.getColor(), x0, y0, x1, y1 });
				super.drawLine(x0, y0, x1, y1, paint);
			}

			@Override
			public void drawText(String text, float x, float y, Paint paint) {
				texts.add(text);
				super.drawText(text, x, y, paint);
			}
		};
		// Layout gives the view the canvas's 400x300 bounds before it draws.
		view.layout(0, 0, 400, 300);
		view.draw(canvas);
		List<float[]> red = new ArrayList<float[]>(), blue = new ArrayList<float[]>();
		// Lines in any other colour go into a throwaway list.
		for (float[] l : lines) {
			(l[0] == Color.RED ? red : l[0] == Color.BLUE ? blue : new ArrayList<float[]>()).add(l);
		}
		assertEquals(2, red.size());
		// The red segments join end to start, run left to right and climb: screen y shrinks as the
		// value rises from 5 to 25.
		assertTrue(red.get(0)[3] == red.get(1)[1] && red.get(0)[1] < red.get(0)[3] && red.get(0)[2] > red.get(0)[4]);
		// The last red point lies on the right edge, at x 400, and lower than 15 dp from the top.
		assertTrue(red.get(1)[3] == 400 && red.get(1)[4] > DensityUtil.dp2px(activity, 15));
		assertEquals(2 + 3 * 2, blue.size()); // two segments, and the two strokes of each point's X
		// The first blue segment runs downward on screen, because blue falls from 25 to 15.
		assertTrue(blue.get(0)[2] < blue.get(0)[4]);
		// Axis labels 0 to 30 in steps of 10 must be among the drawn texts.
		assertTrue(texts.containsAll(Arrays.asList("Mon", "Tue", "Wed", "day", "km", "0", "10", "20", "30")));
	}

	@Test(expected = IllegalArgumentException.class)
	public void mismatchedColoursAndStylesGiveNoChart() {
		// Two colours but one style: the builder throws instead of returning a chart.
		chart(new int[] { Color.RED, Color.BLUE }, new PointStyle[] { PointStyle.CIRCLE });
	}

	@Test
	public void customDialogShowsTitleMessageContentAndButton() {
		final List<Integer> clicks = new ArrayList<Integer>();
		TextView extra = new TextView(activity);
		extra.setText("extra");
		CustomDialog.Builder builder = new CustomDialog.Builder(activity).setTitle("Title").setMessage("Message")
				.setIcon(R.drawable.ic_launcher).setContentView(extra)
				.setPositiveButton("Go", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						clicks.add(which);
						dialog.dismiss();
					}
				});
		// The height is given in dp: 100 here becomes dp2px(100) pixels on the scroll view.
		builder.setAddViewHeight(100);
		CustomDialog dialog = builder.create();
		dialog.show();
		// The visible texts come out in view-tree order: title, message, the added content view,
		// then the button.
		assertEquals(Arrays.asList("Title", "Message", "extra", "Go"),
				AppHost.texts(dialog.getWindow().getDecorView(), new ArrayList<String>()));
		assertEquals(DensityUtil.dp2px(activity, 100), dialog.findViewById(R.id.scrollViewCustom).getLayoutParams().height);
		// The positive listener receives BUTTON_POSITIVE and dismisses the dialog itself.
		dialog.findViewById(R.id.customOK).performClick();
		assertEquals(Arrays.asList(DialogInterface.BUTTON_POSITIVE), clicks);
		assertTrue(!dialog.isShowing());
		// Reusing the builder puts the same content view into a second dialog, which must show all
		// four texts again.
		CustomDialog again = builder.create(); // the same builder, a second dialog
		again.show();
		assertEquals(Arrays.asList("Title", "Message", "extra", "Go"),
				AppHost.texts(again.getWindow().getDecorView(), new ArrayList<String>()));

		// Without a button or content view, the OK button and the custom view area are hidden.
		CustomDialog plain = new CustomDialog.Builder(activity).setMessage("Only text").create();
		assertEquals(View.GONE, plain.findViewById(R.id.customOK).getVisibility());
		assertEquals(View.GONE, plain.findViewById(R.id.customView).getVisibility());
	}
}
