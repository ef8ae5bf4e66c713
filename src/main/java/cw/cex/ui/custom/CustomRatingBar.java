/*
 * Inflates five star images and redraws them from a grade given in the range 0..100.
 */
package cw.cex.ui.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.pelberix.cex.module.R;

/** Five stars showing a grade of 0..100 in half-star steps. */
public class CustomRatingBar extends LinearLayout {
	private static final int[] STARS = { R.id.CustomRatingBar_Star1, R.id.CustomRatingBar_Star2,
			R.id.CustomRatingBar_Star3, R.id.CustomRatingBar_Star4, R.id.CustomRatingBar_Star5 };

	public CustomRatingBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.custom_ratingbar, this);
		setGrade(0);
	}

	public void setGrade(int grade) {
		// Clamps the grade to 0..100 and divides by 10 with rounding, giving 0..10 half stars; for
		// example 67 gives 6.7, which rounds to 7.
		int halves = Math.round(Math.max(0, Math.min(100, grade)) / 10f);
		for (int i = 0; i < STARS.length; i++) {
			// Star i is full when halves reaches 2i+2 and half when halves equals 2i+1; with 7
			// halves, stars 1 to 3 are full, star 4 is half and star 5 is empty.
			int res = halves >= 2 * i + 2 ? R.drawable.star_full : halves == 2 * i + 1 ? R.drawable.star_half
					: R.drawable.star_null;
			((ImageView) findViewById(STARS[i])).setImageResource(res);
		}
	}
}
