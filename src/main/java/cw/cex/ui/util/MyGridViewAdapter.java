/*
 * Grid adapter in which position i shows mImages[i] with mNames[i]; the two arrays are used in
 * parallel.
 */
package cw.cex.ui.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelberix.cex.module.R;

/** Module grid cells: icon and name. */
public class MyGridViewAdapter extends BaseAdapter {
	private Context mContext;
	private String[] mNames;
	private int[] mImages;

	/**
	 * images must be at least as long as names, because getCount counts names only.
	 */
	public MyGridViewAdapter(Context context, String[] names, int[] images) {
		mContext = context;
		mNames = names;
		mImages = images;
	}

	@Override
	public int getCount() {
		return mNames.length;
	}

	@Override
	public Object getItem(int position) {
		return mNames[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Recycled cells are reused and both the icon and the text are rewritten, so no stale
		// content remains.
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.grid_item, parent, false);
		}
		((ImageView) convertView.findViewById(R.id.itemImage)).setImageResource(mImages[position]);
		((TextView) convertView.findViewById(R.id.itemText)).setText(mNames[position]);
		return convertView;
	}
}
