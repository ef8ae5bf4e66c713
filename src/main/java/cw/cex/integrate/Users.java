/*
 * Plain record of one device user: a name that defaults to empty and two int flags that default to
 * zero, read and written through getters and setters with no checks.
 */
package cw.cex.integrate;

//在DeviceList到时候保存记录
public class Users {

	String userName="";
	int statusFlag=0;
	int auto_LoginFlag=0;
	public String getUserName() {
		return userName;
	}
	public void setUserName(String userName) {
		this.userName = userName;
	}
	public int getStatusFlag() {
		return statusFlag;
	}
	public void setStatusFlag(int statusFlag) {
		this.statusFlag = statusFlag;
	}
	public int getAuto_LoginFlag() {
		return auto_LoginFlag;
	}
	public void setAuto_LoginFlag(int auto_LoginFlag) {
		this.auto_LoginFlag = auto_LoginFlag;
	}
}
