package cw.cex.data;

import cw.cex.ui.AlarmManage.IAlarmMessageReceiver;

/** Implemented by the connection director: modules that take platform pushes register here. */
public interface IProtocolHelper {
	void addIAlarmMessageReceiver(IAlarmMessageReceiver receiver);

	void addIViolationReceiver(IViolationReceiver receiver);
}
