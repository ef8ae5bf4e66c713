/*
 * Converts between dp and px using the display density, rounding by adding 0.5 before truncating;
 * for example, 10 dp at density 1.5 gives 15.
 */
package cw.cex.ui.util;

import android.content.Context;

/** dp与px转换 */
public class DensityUtil {

	public static int dp2px(Context context, float dp) {
		float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dp * scale + 0.5f);
	}

	public static int px2dp(Context context, float px) {
		float scale = context.getResources().getDisplayMetrics().density;
		return (int) (px / scale + 0.5f);
	}
}
