/*
 * Adapter over the FractionDay list the caller passes in, one row each; it reads that list
 * directly, with no copy of its own.
 */
package cw.cex.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.pelberix.cex.module.R;

import cw.cex.data.FractionDay;
import cw.cex.ui.custom.CustomRatingBar;

import java.util.ArrayList;

/** Rows of the grade detail: date, grade and stars; a row without date stays empty. */
public class FractionDaysAdapter extends BaseAdapter {
	private Context mContext;
	private ArrayList<FractionDay> mList;

	public FractionDaysAdapter(Context context, ArrayList<FractionDay> list) {
		mContext = context;
		mList = list;
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, because rows have no ids of their own.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Recycled rows are reused, and every view is set on each call so no values from an
		// earlier row remain.
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.fraction_days_item, parent, false);
		}
		FractionDay day = mList.get(position);
		// A null date marks a blank row: the texts are cleared and the stars hidden with
		// INVISIBLE, which keeps the row's height.
		boolean empty = day.getDate() == null;
		((TextView) convertView.findViewById(R.id.fraction_day_item_date)).setText(empty ? "" : day.getDate());
		((TextView) convertView.findViewById(R.id.fraction_day_item_grade)).setText(empty ? "" : "" + day.getGrade());
		CustomRatingBar stars = (CustomRatingBar) convertView.findViewById(R.id.fraction_day_RatingBar);
		stars.setGrade(empty ? 0 : day.getGrade());
		stars.setVisibility(empty ? View.INVISIBLE : View.VISIBLE);
		return convertView;
	}
}
