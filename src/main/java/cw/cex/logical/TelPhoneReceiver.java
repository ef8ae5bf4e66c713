/*
 * Broadcast receiver for phone-state and incoming-SMS intents. When a call ends and a navigation
 * target (name, latitude, longitude) is saved in the "naviSp" preferences, it waits two seconds.
 * It then clears the target, speaks a prompt with the place name and opens the Amap app in
 * navigation mode, or shows a toast if that app is not installed. For SMS, it joins all PDUs into
 * one text and accepts it only if it comes from the service-center number and matches the CEX
 * format. It then dispatches by type code: B0 goes to the director as navigation info, C0 is
 * stored as an insurance message, and A0, A1 and A2 are recognised but do nothing.
 */
package cw.cex.logical;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.SmsMessage;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import com.pelberix.cex.module.R;
import com.iflytek.speech.SynthesizerPlayer;

import cw.cex.data.InfoManager;
import cw.cex.integrate.CEXContext;
import cw.cex.integrate.IInfoManager;
import cw.cex.ui.AlarmManage.SmsTextData;
import cw.cex.ui.util.ParseSmsContent;

import java.util.List;

public class TelPhoneReceiver extends BroadcastReceiver {

	/**
	 * 短信内容
	 */
	private String smsContent; 	
	/**
	 * Compared with the intent action to detect an incoming SMS broadcast.
	 */
	private static final String ACTION = "android.provider.Telephony.SMS_RECEIVED";
	/**
	 * 导航功能短信判断标识
	 */
	private static final String NAVI_MESSAGE = "B0";
	/**
	 * 表显震动报警短信判断标识
	 */
	private static final String VIBRATE_ALARM = "A1";
	/**
	 * 表显非法启动报警
	 */
	private static final String ILLEAGL_START = "A0";
	/**
	 * 表显ACC点火报警
	 */
	private static final String SAVE_ALARM = "A2"; 
	/**
	 * 保险消息短信判断标识
	 */
	private static final String INSURANCE_ALARM = "C0";


	/**
	 * 语音播放对象
	 */
	private  SynthesizerPlayer mSynthesizerPlayer;
		
	@Override
	public void onReceive(final Context context, Intent intent) 
	{
		if (intent.getAction().equals(TelephonyManager.ACTION_PHONE_STATE_CHANGED)) {
			TelephonyManager tm = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			// Only the idle state, reached when a call ends, does any work; off-hook and ringing
			// are just logged.
			switch (tm.getCallState()) {
			case TelephonyManager.CALL_STATE_IDLE:
				Log.i("lxh", "电话状态：通话结束");
				
				SharedPreferences preference = context.getSharedPreferences("naviSp", Context.MODE_PRIVATE);			 
				String navigationLatitude = preference.getString("latitude", "");
				// The key is spelled "longtitude" here and in startMap; both reads and the clear
				// must use the same spelling or the lookup finds nothing.
				String navigationLongitude = preference.getString("longtitude", "");			
				
				Log.i("lxh","telphone latitude:"+navigationLatitude+"longtitude:"+navigationLongitude);
				// Both coordinates must be non-empty; the place name is not checked.
				if (!navigationLatitude.equals("")&&!navigationLongitude.equals("")) 
				{				 
					// The Handler is bound to the looper of the thread running onReceive, so
					// startMap runs on that thread 2000 ms later.
					Handler handle = new Handler();
					handle.postDelayed(new Runnable() {												
						@Override
						public void run() {
							// 打开地图			
							startMap(context);
								
						}
					}, 2000);							
				}
				break;
			case TelephonyManager.CALL_STATE_OFFHOOK:
				Log.i("lxh", "电话状态:正在通话中");
				break;
			case TelephonyManager.CALL_STATE_RINGING:
				Log.i("lxh", "电话状态：来电");
				break;
			}

		} else if (intent.getAction().equals(ACTION)) 
		{
			Bundle bundle = intent.getExtras();
			if (bundle != null) 
			{
				// Each element of the "pdus" extra is one raw PDU byte array, and a long message
				// arrives as several of them.
				Object[] pdusObjects = (Object[]) bundle.get("pdus");
				SmsMessage[] message = new SmsMessage[pdusObjects.length];
				for (int i = 0; i < pdusObjects.length; i++) 
				{
					message[i] = SmsMessage.createFromPdu((byte[]) pdusObjects[i]);
				}
				// 长短信分成多段PDU，按顺序拼接
				smsContent = "";
				for (SmsMessage currentMessage : message) 
				{
					smsContent += currentMessage.getDisplayMessageBody();
					Log.i("lxh", "短信内容："+smsContent);	
				}
				/*
				 * 判断是否是成e行消息：发信人须是服务中心号码
				 */
				if(isFromServiceCenter(message[0].getOriginatingAddress())
						&& ParseSmsContent.isCEXSmsContent(smsContent))
				{
					Log.i("lxh", "成e行服务中心信息");
					receiveConnection(smsContent);
				}
				
			}
		}
	}


	/**
	 * 服务中心号码：连接返回的优先，没有时用全局配置的（与驾驶秘书拨打的号码相同）
	 */
	private boolean isFromServiceCenter(String sender)
	{
		// The number reported through the connection takes priority; the global config's number is
		// used only when that one is null or empty.
		String number = CEXContext.getConnectionDirector().getServiceCenterNumber();
		if (number == null || number.length() <= 0) {
			number = CEXContext.getGlobalConfig().getServiceCenterNumber();
		}
		// An exact string comparison, so the same number written in another format, for example
		// with or without a country prefix, does not match.
		return number.equals(sender);
	}

	/*
	 * 短信消息处理
	 */
	private void receiveConnection(String smsContent)
	{		
		// The type is parsed again for each branch; types outside the five codes fall through with
		// no action.
		if(ParseSmsContent.getSmsType(smsContent).equals(NAVI_MESSAGE))//导航功能短信消息
		{
			CEXContext.getConnectionDirector().getSmsMessageForNavi(ParseSmsContent.getNaviInfo(smsContent));
						
		}else if(ParseSmsContent.getSmsType(smsContent).equals(VIBRATE_ALARM))//震动报警消息
		{


		}else if(ParseSmsContent.getSmsType(smsContent).equals(SAVE_ALARM))//ACC点火报警
		{

		}
		else if(ParseSmsContent.getSmsType(smsContent).equals(ILLEAGL_START))//非法启动报警消息
		{

		}else if(ParseSmsContent.getSmsType(smsContent).equals(INSURANCE_ALARM))//保险消息
		{
			// A null result means the insurance text could not be parsed, and nothing is stored.
			SmsTextData smsTextData = ParseSmsContent.getInsuranceSMS(smsContent);
			if(null!=smsTextData){
				// The message goes to the info manager of the current director's account.
				IInfoManager im = CEXContext.getInfoManager(CEXContext.getConnectionDirector().getCexNumber());
				im.addInfoManager(smsTextData.getContent(), InfoManager.TYPE_INSURANCE, null, null);
			}
		}	
		
	}
	
	/**
	 * 导航功能
	 */
	private void startMap(final Context context)
	{		
		
		// The values are read again because this runs two seconds after the check in onReceive.
		SharedPreferences preference= context.getSharedPreferences("naviSp", Context.MODE_PRIVATE);
		String placeName = preference.getString("name", "");
		String navigationLatitude = preference.getString("latitude", "");
		String navigationLongitude = preference.getString("longtitude", "");
		
		// The target is cleared before launching so a later call end does not navigate again; this
		// happens even when the map app is missing.
		SharedPreferences.Editor editor = preference.edit();
		editor.putString("name", "");
		editor.putString("latitude", "");
		editor.putString("longtitude", "");
		editor.commit();
		
		if(isExistMap(context))
		{
			// The player is created once per receiver instance and kept in the field for later
			// calls.
			if (mSynthesizerPlayer == null) 
			{
				mSynthesizerPlayer = SynthesizerPlayer.createSynthesizerPlayer(
						context, "appid=YOUR_APP_ID");
			}
			Log.i("lxh","电话结束，播放语音");
			// The spoken text is the Secretary_TTS string followed directly by the place name.
			mSynthesizerPlayer.playText(context.getResources().getString(
					R.string.Secretary_TTS)+placeName, "ent=vivi21,bft=3",
					null);
						
			Log.i("lxh","电话结束，启动地图");			
			// Latitude and longitude are inserted unencoded, exactly as stored in the preferences.
			Uri uri = Uri.parse("androidamap://navi?sourceApplication=成e行&lat=" + navigationLatitude + "&lon="
					+navigationLongitude + "&dev=0&style=1");
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			// setPackage limits the view intent to the Amap package so no other app can handle it.
			intent.setPackage("com.autonavi.minimap");
			// FLAG_ACTIVITY_NEW_TASK is required to start an activity from a non-activity context
			// such as a receiver.
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
					| Intent.FLAG_ACTIVITY_NEW_TASK);
			context.getApplicationContext().startActivity(intent);
			
		}else{
			Toast.makeText(context, R.string.no_map, Toast.LENGTH_LONG).show();
		}
		
	}
	
	/**
	 * 检查系统是否安装高德地图
	 */
	private boolean isExistMap(Context context) 
	{
		boolean isInstall = false;
		List<PackageInfo> packageInfoList = 
			context.getPackageManager().getInstalledPackages(0);
		// A linear scan of all installed packages that stops at the first match on the Amap
		// package name.
		for (int i = 0; i < packageInfoList.size(); i++) 
		{
			if(packageInfoList.get(i).packageName.equals("com.autonavi.minimap")) {
				isInstall = true;
				break;
			}
		}
		return isInstall;
	}

}
