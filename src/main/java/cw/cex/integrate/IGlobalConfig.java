package cw.cex.integrate;

import android.content.Context;

import java.util.List;

/**
 * Application-wide settings. CEXContext keeps a single instance for all devices, and its default
 * device user name serves as the current CEX number.
 */
public interface IGlobalConfig {

	/**
	 * 获取服务器IP
	 * 
	 * @return IP address as String
	 */
	String getServerIP();

	/**
	 * 设置服务器IP
	 * 
	 * @param strServerIP
	 * @return
	 */
	boolean setServerIP(String strServerIP);

	/**
	 * 获取服务器端口
	 * 
	 * @return Server Port number
	 */
	int getServerPort();

	/**
	 * 设置服务器端口
	 * 
	 * @param iServerPort
	 * @return 返回端口号是否设置正确
	 */
	boolean setServerPort(int iServerPort);

	/**
	 * 获取测试服务器IP
	 * 
	 * @return Test Server IP
	 */
	String getTestServerIP();

	/**
	 * 设置测试服务器IP
	 * 
	 * @param strServerIP
	 * @return
	 */
	boolean setTestServerIP(String strServerIP);

	/**
	 * 获取测试服务器端口
	 * 
	 * @return Test Server Port number
	 */
	int getTestServerPort();

	/**
	 * 设置测试端口号
	 * 
	 * @param iServerPort
	 * @return
	 */
	boolean setTestServerPort(int iServerPort);

	/**
	 * 设置是否是测试服务器
	 * 
	 * @param isTest
	 * @return
	 */
	boolean setTestServer(boolean isTest);

	/**
	 * 从配置信息中判断是否是测试服务器
	 * 
	 * @return
	 */
	boolean isTestServer();

	/**
	 * 显示版本描述文件的地址，该地址可以通过返回值直接打开文本进行显示内容
	 * 
	 * @return
	 */
	String getCurrVerDescFilePath();

	/**
	 * Returns the version of the loaded configuration as a string. getAppVersionCode gives the
	 * application's version as an int.
	 */
	String getConfigVersion();

	/**
	 * 返回最新版本描述文件的地址
	 * 
	 * @return 描述文件路径
	 */
	String getNewestVerDescFilePath();

	/**
	 * 加载配置参数，在登陆系统中系统自动加载，正常使用无须调用
	 * 
	 * @param context
	 */
	void Initialize(Context context);

	/**
	 * 获取数据库的存储路径
	 * 
	 * @param context
	 * @return 返回数据库的存储路径
	 */
	String getCEXAbsolutePath(Context context);

	/**
	 * 获取应用程序的版本名字
	 * 
	 * @return 应用程序的版本名字
	 */
	String getAppVersionName();

	/**
	 * 获取当前程序的版本号
	 * 
	 * @return 当前程序的版本号
	 */
	int getAppVersionCode();

	/**
	 * 设置应用程序的最新版本号
	 * 
	 * @param newVerCode
	 */
	void setNewestVersionCode(int newVerCode);

	/**
	 * 获取最新版本的版本号
	 * 
	 * @return
	 */
	int getNewestVersionCode();

	/**
	 * 获取服务中心号码
	 * 
	 * @return
	 */
	String getServiceCenterNumber();

	/**
	 * 设置服务中心号码
	 * 
	 * @param strServiceCenterNumber
	 * @return
	 */
	boolean setServiceCenterNumber(String strServiceCenterNumber);

	/**
	 * 获取所有设备的名字
	 * 
	 * @return 所有设备的用户名
	 */
	String[] getAllDeviceUserName();

	/**
	 * 添加设备用户名
	 * 
	 * @param strName
	 * @param iStatusFlag
	 * @param iAuto_loginFlag
	 * @return
	 */
	boolean addDeviceUserName(String strName, int iStatusFlag, int iAuto_loginFlag);

	/**
	 * Counterpart of addDeviceUserName. The device is identified by the same user name it was
	 * added with.
	 */
	boolean deleteDeviceByUserName(String strDeviceUserName);

	/**
	 * 保存用户密码
	 * 
	 * @param strUserName
	 * @param saveflag
	 */
	boolean setsavePasswordflag(String strUserName, int saveflag);

	/**
	 * 是否自动登陆
	 * 
	 * @param strUserName
	 * @param autoFlag
	 * @return
	 */
	boolean setAuto_Login(String strUserName, int autoFlag);

	/**
	 * Returns the flag stored for this user by setAuto_Login or addDeviceUserName.
	 */
	int getAuto_loginFlag(String strUserName);

	/**
	 * 获取所有自动登录用户的用户名
	 * 
	 * @return
	 */
	List<String> getAutoLoginUsers();

	/**
	 * 获取所有保存密码用户的用户名
	 * 
	 * @return
	 */
	List<String> getSavePasswordUserList();

	/**
	 * Each Users entry carries the status and auto-login flags given to addDeviceUserName.
	 */
	List<Users> getAllUsersList();

	/**
	 * 设置默认连接的CEX
	 * 
	 * @param strDeviceUserName
	 * @return
	 */
	boolean setDefaultDevice(String strDeviceUserName);

	/**
	 * 返回默认连接的设备用户名
	 * 
	 * @return
	 */
	String getDefaultDeviceUserName();

	/**
	 * 为设备新建相关的文件
	 * 
	 * @param strDeviceUserName
	 */
	void createAllFilesForDirector(String strDeviceUserName);

	/**
	 * 修改退出状态
	 * 
	 * @param state
	 * @return
	 */
	boolean setExitState(boolean state);

	/**
	 * 返回退出状态
	 * 
	 * @return
	 */
	boolean getExitState();

	/**
	 * 返回当前设备的所有文件
	 * 
	 * @param strDeviceUserName
	 * @return
	 */
	String getDeviceDataPath(String strDeviceUserName);

	Context getSavedContext();

	/**
	 * 添加IGlobalConfig的监听
	 * 
	 * @param iGlobalConfigListener
	 */
	void addIGlobalConfigListener(IGlobalConfigListener iGlobalConfigListener);

	/**
	 * 移除IGlobalConfig的监听
	 * 
	 * @param iGlobalConfigListener
	 */
	void removeIGlobalConfigListener(IGlobalConfigListener iGlobalConfigListener);
}
