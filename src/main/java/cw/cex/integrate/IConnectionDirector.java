package cw.cex.integrate;

import android.app.Activity;

import cw.cex.ui.AlarmManage.AlarmData;

import java.util.Map;

/**
 * 连接导演
 * 
 * 
 */
public interface IConnectionDirector {
	/**
	 * Values for setStartType.
	 */
	static final int START_TYPE_DEFAULT = 0;
	static final int START_TYPE_USER_REGISTER = 1;

	/**
	 * 设置启动类型
	 * 
	 * @param iStartType
	 */
	void setStartType(int iStartType);

	/**
	 * Values for the iConfirmType argument of requestServerRescueConfirm.
	 */
	public static final int RESCUE_CONFIRM_CANCEL = 0, RESCUE_CONFIRM_OK = 1, RESCUE_CONFIRM_AUTO = 2;

	/**
	 * 添加连接导演的监听器
	 * 
	 * @param connectionDirectorListener
	 * @return
	 */
	boolean addConnectionDirectorListener(IConnectionDirectorListener connectionDirectorListener);

	/**
	 * Values returned by getConnectionState. They start at 1, so 0 is none of these states.
	 */
	public static final int STATE_INITIAL = 1;
	public static final int STATE_LOGIN_OK = 2;
	public static final int STATE_LOGIN_ERR_NORESPONSE = 3;
	public static final int STATE_LOGIN_ERR_USER_PASS = 4;
	public static final int STATE_NETWORK_ERR = 5;
	public static final int STATE_STARTED = 6;
	public static final int STATE_STOPPED = 7;
	public static final int STATE_ALREADY_LOGIN = 8;
	public static final int STATE_LOGIN_FAILED = 9;

	String GetCarAnnualExamDate();

	String getInsuranceReportNumber();

	/**
	 * 将某个监听器从监听监视器中删除
	 * 
	 * @param connectionDirectorListener
	 * @return
	 */
	boolean removeConnectionDirectorListener(IConnectionDirectorListener connectionDirectorListener);

	/**
	 * 请求服务器改密码
	 * 
	 * @param changePasswordListener
	 * @param strOldPass
	 * @param strNewPass
	 * @return
	 */
	boolean requestServerChangePassword(IChangePassword changePasswordListener, String strOldPass, String strNewPass);

	/**
	 * 请求注册用户
	 * 
	 * @param userRegisterListener
	 * @param userName
	 * @param password
	 * @return
	 */
	boolean requestUserRegister(IUserRegisterListener userRegisterListener, String userName, String password);

	/**
	 * 请求服务器进行救援确认
	 * 
	 * @return true为已经发送确认请求，false为失败
	 */
	boolean requestServerRescueConfirm(int iConfirmType);

	/**
	 * 请求服务器进行客户关怀记录
	 * 
	 * @param iRecordType
	 *            记录的类型
	 */
	int BusinessRecordREQ(short iRecordType);

	/**
	 * 取消更改密码
	 * 
	 * @param changePasswordListener
	 */
	void requestCancelChangePassword(IChangePassword changePasswordListener);

	/**
	 * 创建连接导演
	 * 
	 * @return
	 */
	int createConnectionDirector();

	/**
	 * 删除连接导演
	 * 
	 * @return
	 */
	boolean deleteConnectionDirector();

	/**
	 * 重新登陆
	 * 
	 * @return
	 */
	boolean reLogin(int iType);

	/**
	 * 启动车辆状态服务端，包括：
	 * <p>
	 * 1、尝试登陆注册的管理中心，如果登陆成功表示管理中心设备在线，否则表示不在线 <br>
	 * 2、尝试与CEX平台进行通信，保持当前的状态
	 * <p>
	 * <b>注意</b>
	 * <p>
	 * 该函数属于异步调用，具体的返回消息需要通过 {@link IConnectionDirectorListener} 监听查看
	 * 
	 * @return 当前的启动是否开启成功
	 * @see #getConnectionState() 具体的返回状态需要手动的进行去查询
	 */
	boolean start();

	/**
	 * 获取车辆的连接状态
	 * 
	 * @return 具体的状态标志，或 {@link #STATE_INITIAL}、{@link #STATE_LOGIN_OK}
	 *         、 {@link #STATE_LOGIN_ERR_NORESPONSE}
	 *         、{@link #STATE_LOGIN_ERR_USER_PASS}、
	 *         {@link #STATE_NETWORK_ERR}和一些登陆错误的原因
	 */
	int getConnectionState();

	/**
	 * 关闭连接中心
	 * 
	 * @return
	 */
	boolean stop();

	/**
	 * 获取CEX的编号
	 * 
	 * @return
	 */
	String getCexNumber();

	/**
	 * 设置CEX的编号
	 * 
	 * @param strNumber
	 */
	void setCexNumber(String strNumber);

	/**
	 * 设置用户名
	 * 
	 * @param strName
	 */
	void setUserName(String strName);

	/**
	 * 设置登录密码
	 * 
	 * @param strPass
	 */
	void setPassword(String strPass);

	/**
	 * Takes host and port in one call, unlike IGlobalConfig, which sets the server IP and port
	 * separately.
	 */
	void setServerAddress(String strServerAddr, int iPort);

	double getTotalMileage();

	double getTotalFuelComsumption();

	// 获取最后一次出错原因
	short getLoginFailedCode();

	String getRescueServiceDetailURL();

	String getInsuranceSellingNumber();

	String GetNextMaintenanceDate();

	double GetNextMaintenanceMileage();

	String getServiceCenterNumber();

	/**
	 * getSessionID returns the value last given to setSessionID or assigned by the implementation.
	 * Both calls share one int.
	 */
	int getSessionID();

	void setSessionID(int iSessionID);

	void getSmsMessageForNavi(Map<String, Object> poiInfo);
	
	/**
	 * This is the alarm counterpart of getSmsMessageForNavi. Both return nothing, so any result
	 * must come through the implementation.
	 */
	void getSmsMessageForAlarm(AlarmData alarmData);

	String getSubCenterID();

	String GetInsuranceExpireDate();
	
	float getFuelCorrectionFactor();

	float getMileageCorrectionFactor();

	void setMainActivity(Activity mainActivity);
}
