package cw.cex.ui.AlarmManage;

/** Alarm messages; registered with each director as IAlarmMessageReceiver. */
public class AlarmInfoManage implements IAlarmInfoManage, IAlarmMessageReceiver {

	/** Handed on by the director; no screen shows alarms (TelPhoneReceiver leaves A0-A2 alone). */
	public void onAlarmMessage(AlarmData alarmData) {
	}
}
