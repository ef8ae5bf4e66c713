/*
 * Shows the saved accident-photo records and starts a new single-car or multi-car shoot. onCreate
 * wires the buttons and binds PhotoAdapter to the list view. Each onResume reloads the serialized
 * InsurancePhotoInfoList from the current device's data folder, replaces mList and refreshes the
 * adapter, so records saved while away appear on return. PhotoAdapter reads mList directly, so the
 * list must be swapped before notifyDataSetChanged is called. The IModuleManager methods give the
 * icon, title and class used by the module grid.
 */
package cw.cex.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelberix.cex.module.R;

import cw.cex.integrate.CEXContext;
import cw.cex.ui.ModuleManager.IModuleManager;
import cw.cex.ui.util.CameraTools;
import cw.cex.ui.util.CompressPicture;
import cw.cex.ui.util.SerializableTools;

import java.util.ArrayList;
import java.util.List;

/** 事故拍照记录列表，并可开始单车/多车拍照 */
public class InsurancePhotoListActivity extends Activity implements View.OnClickListener, IModuleManager {
	/**
	 * Starts empty so the adapter has a list before the first onResume; each resume replaces it
	 * rather than appending to it.
	 */
	private List<InsurancePhotoInfo> mList = new ArrayList<InsurancePhotoInfo>();
	private PhotoAdapter mAdapter;
	private TextView mNoPhoto;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.insurance_pic_show);
		((TextView) findViewById(R.id.TextTitle)).setText(getModuleName(this));
		findViewById(R.id.btnBack).setOnClickListener(this);
		findViewById(R.id.relative_insurance_single).setOnClickListener(this);
		findViewById(R.id.relative_insurance_double).setOnClickListener(this);
		mNoPhoto = (TextView) findViewById(R.id.insurance_history_on_items);
		mAdapter = new PhotoAdapter();
		((ListView) findViewById(R.id.insurance_history_listview)).setAdapter(mAdapter);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The path is built per current device number as data path, then CameraTools.FOLDER, then
		// CameraTools.SERIALIZABLE_FILE, joined with slashes.
		String path = CEXContext.getGlobalConfig().getDeviceDataPath(CEXContext.getCurrentCexNumber()) + "/"
				+ CameraTools.FOLDER + "/" + CameraTools.SERIALIZABLE_FILE;
		Object obj = SerializableTools.inputData(path);
		// inputData gives null for a missing or unreadable file, and any other stored type fails
		// the instanceof check; both cases fall back to an empty list, which shows the no-photo
		// text.
		mList = obj instanceof InsurancePhotoInfoList ? ((InsurancePhotoInfoList) obj).getList()
				: new ArrayList<InsurancePhotoInfo>();
		mNoPhoto.setVisibility(mList.isEmpty() ? View.VISIBLE : View.GONE);
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.btnBack) {
			finish();
		} else if (id == R.id.relative_insurance_single || id == R.id.relative_insurance_double) {
			Intent it = new Intent(this, InsurancePhotographActivity.class);
			// True only for the single-car row; the double row passes false.
			it.putExtra("isSingleCar", id == R.id.relative_insurance_single);
			startActivity(it);
		}
	}

	private class PhotoAdapter extends BaseAdapter {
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
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				// Inflated only when no recycled row is given; a reused row has its date, type and
				// both images overwritten below.
				convertView = getLayoutInflater().inflate(R.layout.insurance_pic_show_item, parent, false);
			}
			// Both thumbnails are decoded again on every getView call through
			// CompressPicture.getBitmap with argument 8; nothing is cached here.
			InsurancePhotoInfo info = mList.get(position);
			((TextView) convertView.findViewById(R.id.insurance_listview_item_date)).setText(info.getTime());
			((TextView) convertView.findViewById(R.id.insurance_listview_item_type)).setText(info.getPhototype());
			((ImageView) convertView.findViewById(R.id.insurance_listview_item_img1)).setImageBitmap(CompressPicture
					.getBitmap(info.getFristPhotoPath(), 8));
			((ImageView) convertView.findViewById(R.id.insurance_listview_item_img2)).setImageBitmap(CompressPicture
					.getBitmap(info.getSecondPhotoPath(), 8));
			return convertView;
		}
	}

	@Override
	public int getImageId() {
		return R.drawable.ic_car_insurance;
	}

	/**
	 * The same resource string is used for the header text set in onCreate.
	 */
	@Override
	public String getModuleName(Context context) {
		return context.getResources().getString(R.string.insurance_history_photo);
	}

	@Override
	public Class<?> getClassName() {
		return InsurancePhotoListActivity.class;
	}
}
