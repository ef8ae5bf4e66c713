/*
 * Lists the stored info entries that have the same type as the entry passed in the intent, using
 * that entry's note as the title. The data goes from the intent extra to
 * IInfoManager.getInfoManagerByType and then into NaviInfoDetialAdapter. A long press deletes an
 * entry after confirmation, then reloads the list from storage. Each row has a navigate button
 * that opens a map app with the entry's coordinates, but only when that app is installed and GPS
 * is on.
 */
package cw.cex.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelberix.cex.module.R;

import cw.cex.integrate.CEXContext;
import cw.cex.integrate.IInfoManager;
import cw.cex.integrate.InfoManagerData;

import java.util.ArrayList;
import java.util.List;

public class NaviInfoDetialActivity extends Activity {
	private ListView detialList;
	private NaviInfoDetialAdapter adapter;
	private ImageButton btnHome, btnexplan;
	/**
	 * Entry received through the intent; its type selects which entries are listed, and its note
	 * becomes the title.
	 */
	InfoManagerData data;
	private ArrayList<InfoManagerData> infoManagerDatas;
	private IInfoManager infoManager;
	/**
	 * Rebuilt for each deletion, holding only the id of the pressed row.
	 */
	private ArrayList<Long> idList;
	String title ;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.infodetail);
		init();
	}

	public void init() {
		btnHome = (ImageButton) findViewById(R.id.btnBack);
		btnexplan = (ImageButton) findViewById(R.id.btnHome);
		// INVISIBLE hides the button but keeps its space in the title bar.
		btnexplan.setVisibility(View.INVISIBLE);
		
		btnHome.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				NaviInfoDetialActivity.this.finish();
			}
		});

		/**
		 * receive data
		 */
		data = this.getIntent().getParcelableExtra("data");
		infoManager = CEXContext.getInfoManager(CEXContext.getCurrentCexNumber());
		infoManagerDatas = infoManager.getInfoManagerByType(data.getInfoType());
		title =data.getInfoNote();
		TextView tvTitle = (TextView) findViewById(R.id.TextTitle);
		tvTitle.setText(title);
		detialList = (ListView) findViewById(R.id.infoDetial_List);
		adapter = new NaviInfoDetialAdapter(this, infoManagerDatas);
		detialList.setAdapter(adapter);
		// Selects the last row, so the list opens scrolled to its end.
		detialList.setSelection(detialList.getAdapter().getCount() - 1);
		adapter.notifyDataSetChanged();
		detialList.setOnItemLongClickListener(new ItemClickLinster());
	}

	class ItemClickLinster implements OnItemLongClickListener {
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view,
				final int position, long id) {
			new AlertDialog.Builder(NaviInfoDetialActivity.this)
					.setTitle(R.string.notify)
					.setMessage(R.string.delete_notice)
					.setPositiveButton(R.string.delete,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// Deletes by stored id, then queries the same type again and
									// sets a new adapter, so the rows shown match storage after
									// the delete.
									idList = new ArrayList<Long>();
									idList.add(infoManagerDatas.get(position)
											.getId());
									System.out.println("id>>>" +
											infoManagerDatas.get(position).getId());
									
									infoManager.deleteInfoManager(idList);
									
									infoManagerDatas = infoManager.getInfoManagerByType(data.getInfoType());
									adapter = new NaviInfoDetialAdapter(NaviInfoDetialActivity.this,infoManagerDatas);
									detialList.setAdapter(adapter);
									adapter.notifyDataSetChanged();
								}
							}).setNegativeButton(R.string.cancel, null)
					.create().show();
			return true;
		}

	}

	/**
	 * Returns true only when the GPS provider is enabled; other location providers do not count.
	 */
	private boolean isGpsOpen() {
		boolean isOpen;
		LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		if (locationManager.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER)) {
			isOpen = true;
		} else {
			isOpen = false;
		}
		return isOpen;
	}

	class NaviInfoDetialAdapter extends BaseAdapter {
		private ArrayList<InfoManagerData> infoDatas = null;
		private LayoutInflater inflater;
		Context mContext;

		/**
		 * A null list is replaced by an empty one, so getCount returns 0 instead of throwing.
		 */
		public NaviInfoDetialAdapter(Context context,ArrayList<InfoManagerData> infoDatas) {
			if (infoDatas != null) {
				this.infoDatas = infoDatas;
			} else {
				this.infoDatas = new ArrayList<InfoManagerData>();
			}
			inflater = LayoutInflater.from(context);
			mContext = context;
		}

		@Override
		public int getCount() {
			return infoDatas.size();
		}

		@Override
		public Object getItem(int position) {
			return infoDatas.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The row id is the position, not the stored id; deletion takes getId from the list
			// entry instead.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final Context context = this.mContext;
			View view = null;
			
				view = inflater.inflate(R.layout.navi_info_deial, null);
			

			TextView infotime = (TextView) view.findViewById(R.id.navi_info_time);
			TextView infoData = (TextView) view.findViewById(R.id.navi_info_content);
			Button btnNavi = (Button) view.findViewById(R.id.btn_info_navi);
			
			infotime.setText(infoDatas.get(position).getInfoTime());
			infoData.setText(infoDatas.get(position).getInfoData());
			// The coordinates are captured as strings and put into the navigation URI unchanged.
			final String latitude = infoDatas.get(position).getLatitude();
			final String longitude = infoDatas.get(position).getLongitude();
			Log.i("lxh", "-----latitude:"+latitude);
			Log.i("lxh", "-----longitude:"+longitude);
			btnNavi.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
			        try {
			            // One of three outcomes: the map app is missing, so a toast is shown; GPS
			            // is off, so a dialog offers the location settings; otherwise the
			            // navigation intent is sent.
			            if (!isExistMap(context)) {
			                Toast.makeText(context, R.string.no_map, Toast.LENGTH_LONG).show();
			            }else{
			            	if(!isGpsOpen()){
			            		 new AlertDialog.Builder(NaviInfoDetialActivity.this).setTitle(R.string.notify).setMessage(R.string.GPSOPen).setPositiveButton(R.string.ok,  
			                             new DialogInterface.OnClickListener() {
			                                 @Override
			                                 public void onClick(DialogInterface dialog,  
			                                         int which) {  
			                                     Intent myIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);  
			                                     startActivity(myIntent);
			                                 }  
			                             }).create().show();		            		
			            	}else{
			            		Uri uri = Uri.parse("androidamap://navi?sourceApplication=成e行&lat="+latitude+"&lon="+longitude+"&dev=0&style=2");
			            		// The intent is pinned to the package checked by isExistMap, so
			            		// only that app can handle the view request.
			            		Intent intent = new Intent("android.intent.action.VIEW",uri);
			            		intent.setPackage("com.autonavi.minimap");
			            		context.startActivity(intent);
			            	}
				               
			                // 根据scheme与sourceApplication参数生成一个Uri类对象

			            }
			        } catch (Exception e) {
			            // Any failure while launching, such as no activity matching the intent, is
			            // only printed and is not shown to the user.
			            e.printStackTrace();
			        }
				}
			});
			
			return view;
		}
		/**
		 * Scans every installed package for an exact package-name match; the cost is linear in the
		 * number of installed apps.
		 */
		private boolean isExistMap(Context context) {
		       // 获取packagemanager
		       PackageManager packageManager = context.getPackageManager();
		       // 获取所有已安装程序的包信息
		       List<PackageInfo> pinfo = packageManager.getInstalledPackages(0);
		       for (int i = 0; i < pinfo.size(); i++) {
		              if (pinfo.get(i).packageName
		                           .equals("com.autonavi.minimap"))
		                     return true;
		       }
		       return false;
		}



	}

}
