/*
 * Marker interface with no methods; AlarmInfoManage implements it.
 */
package cw.cex.ui.AlarmManage;

public interface IAlarmInfoManage {
}
