/*
 * Callback for alarms, which ConnectionDirector calls on the thread that hands the alarm in.
 */
package cw.cex.ui.AlarmManage;

public interface IAlarmMessageReceiver {
	void onAlarmMessage(AlarmData alarmData);
}
