/*
 * Fills a list view with one row per ManageUserInfo: the user name, a remember-password check box,
 * a login switch image and a state text chosen from a numeric state code, with the current user's
 * row on the pressed background. The list is held by reference, so setList and setListItem change
 * what getView draws, but neither asks the view to redraw; the caller has to call
 * notifyDataSetChanged afterwards. Taps on the switch and the check box become calls on
 * IMuiltUserListener with that row's user name.
 */
package cw.cex.ui.multiuser;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelberix.cex.module.R;

import java.util.List;

public class ManageUserAdapter extends BaseAdapter {

	protected static final String TAG = "Muilt";

	private LayoutInflater mInflater;

	private Context context;

	private List<ManageUserInfo> list;

	/**
	 * Compared with equals against each row's user name in getView; only a matching row gets the
	 * pressed background.
	 */
	public String mCurUserName = "";
	// 当前登陆上的用户
	private IMuiltUserListener mMuiltUserListener;

	// 图标
	private final int LonginedImgID = R.drawable.muiltuser_connection;

	private final int UnLoginImgID = R.drawable.muiltuser_unconnection;

	/**
	 * State codes matched against getmState() in getView; codes 3 and 4 show the same
	 * connect_error text, and a code outside 1 to 8 leaves the state text as the layout has it.
	 */
	final int STATE_INITIAL = 1;

	final int STATE_LOGIN_OK = 2;

	final int STATE_LOGIN_ERR_NORESPONSE = 3;

	final int STATE_LOGIN_ERR_USER_PASS = 4;

	final int STATE_NETWORK_ERR = 5;

	final int STATE_STARTED = 6;

	final int STATE_STOPPED = 7;
	final int STATE_ALREADY_LOGIN = 8;

	/**
	 * Constructor
	 */
	public ManageUserAdapter(Context context, List<ManageUserInfo> list,
			IMuiltUserListener clickListener, String CurUserName) {
		super();
		this.context = context;
		// Kept by reference, not copied, so rows reflect later changes the caller makes to this
		// list.
		this.list = list;
		mMuiltUserListener = clickListener;
		mCurUserName = CurUserName;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public void setList(List<ManageUserInfo> list) {
		this.list = list;
	}

	/**
	 * 用新数据更新list中同名用户的状态
	 * 
	 * @param newItem
	 *            新的数据
	 */
	public void setListItem(ManageUserInfo newItem) {
		// Only the first entry whose name equals newItem's is updated, in place, with four fields;
		// a null list or no matching name changes nothing.
		if (list != null)
			for (int i = 0; i < list.size(); i++) {
				if (list.get(i).getmUserName()
						.equals(newItem.getmUserName())) {
					list.get(i).setmIsLand(newItem.getIsLand());
					list.get(i).setmIsRemember(newItem.getmIsRemember());
					list.get(i).setmState(newItem.getmState());
					list.get(i).setmStrState(newItem.getmStrState());
					break;
				}
			}
	}

	@Override
	public View getView(final int index, View convertView, ViewGroup parent) {

		// A new row and holder are inflated on every call, so the listeners bound below always
		// belong to this index.
		mInflater = LayoutInflater.from(context);
		convertView = mInflater.inflate(R.layout.multiuser_item, null);
		GridHolder holder = new GridHolder();
		holder.mCBoxRemember = (CheckBox) convertView
				.findViewById(R.id.multiuser_isRemember);
		holder.mImgHead = (ImageView) convertView
				.findViewById(R.id.multiuser_Head);
		holder.mTUserName = (TextView) convertView
				.findViewById(R.id.multiuser_username);
		holder.mTState = (TextView) convertView
				.findViewById(R.id.multiuser_state);
		holder.mImgLeaded = (ImageView) convertView
				.findViewById(R.id.multiuser_isLanded);

		convertView.setTag(holder);
		// 绑定监听事件
		myOnClickListener(holder, index);

		// A null entry leaves the row with layout defaults, though its click listeners are already
		// bound.
		ManageUserInfo info = list.get(index);
		if (info != null) {
			holder.mTUserName.setText(info.getmUserName());
			holder.mCBoxRemember.setChecked(info.getmIsRemember());
			// 是否记住密码（checkBox）
			if (info.getIsLand()) {
				// 是否登陆成功
				holder.mImgLeaded.setImageResource(R.drawable.multiuser_switch_on);
			} else {
				holder.mImgLeaded.setImageResource(R.drawable.multiuser_switch_off);
			}
			if (info.getmUserName().equals(this.mCurUserName)) {
				convertView
						.setBackgroundResource(R.drawable.btn_bg_pressed);
			} else
				convertView
						.setBackgroundResource(R.drawable.btn_bg_normal);
			// 设置背景
			holder.mImgHead.setImageResource(UnLoginImgID);

			switch (info.getmState()) {
			case STATE_INITIAL:
				holder.mTState.setText(R.string.noLogin);
				// 待登录
				break;
			case STATE_LOGIN_OK:
				holder.mTState.setText(context.getString(R.string.connect_ok));
				holder.mImgHead.setImageResource(LonginedImgID);
				// 图标
				break;
			case STATE_LOGIN_ERR_NORESPONSE:
				holder.mTState.setText(context.getString(R.string.connect_error));
				break;
			case STATE_LOGIN_ERR_USER_PASS:
				holder.mTState.setText(context.getString(R.string.connect_error));
				break;
			case STATE_NETWORK_ERR:
				holder.mTState.setText(context.getString(R.string.connect_false));
				break;
			case STATE_STARTED:
				holder.mTState.setText(context.getString(R.string.connect_start));
				break;
			case STATE_STOPPED:
				holder.mTState.setText(context.getString(R.string.connect_stop));
				break;
			case STATE_ALREADY_LOGIN:
				holder.mTState.setText(context.getString(R.string.main_already_login));
				break;

			}
		}

		return convertView;
	}

	private class GridHolder {
		ImageView mImgHead;
		// 图标

		TextView mTUserName;
		// 用户名

		TextView mTState;
		// 当前状态

		CheckBox mCBoxRemember;

		ImageView mImgLeaded;
		// 开关
	}

	public void myOnClickListener(final GridHolder holder, final int viewIndex) {
		View.OnClickListener listener = new View.OnClickListener() {
			public void onClick(View view) {

				// The entry is read at click time, so a tap sees whatever the list holds at this
				// index then.
				ManageUserInfo info = list.get(viewIndex);
				boolean isremember = info.getmIsRemember();
				if (view == holder.mImgLeaded) {
					mMuiltUserListener.requestUserLogin(info.getmUserName());
					return;
				}
				if (view == holder.mCBoxRemember) {

					// Passes the flag stored in the entry, not the check box's new checked state
					// after this tap.
					mMuiltUserListener.requestUserRememberPassword(
							info.getmUserName(), isremember);

					// 请求用户保持记住密码值
					return;
				}
			}
		};
		holder.mImgLeaded.setOnClickListener(listener);
		holder.mCBoxRemember.setOnClickListener(listener);
		// A tap on the head image matches neither branch above and has no effect.
		holder.mImgHead.setOnClickListener(listener);
		// 设置单击事件
	}

}
