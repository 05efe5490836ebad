/*
 * Lists int message IDs for SDK events. The numbers group by area: 1000s for login and connection,
 * 2000s for device queries and status, 3000s for unbinding, 9000s for app-side events and 10000s
 * for messages pushed by the server. The values are plain ints, so a new ID must be chosen by hand
 * to stay unique within this class.
 */
package com.ixritec.machtalk.util;

public class ID {
    /**
     *  登录认证相关消息ID
     */
    public static final int LOGIN_SUCCESS = 1007;
    public static final int LOGIN_FAIL	= 1008;
    public static final int LOGIN_AUTH_ERROR= 1009;
    public static final int LOGIN_TIMEOUT	= 1010;
    public static final int SERVER_CONNECT_BREAK	= 1011;  //服务器连接断开
    public static final int CONNECT_ERROR	= 1012;		//连接无法建立
    
    /**
     * Device IDs in the 2000 block are not contiguous; 2007, 2008 and 2011 to 2060 are unused
     * here.
     */
    public static final int QUERY_DEVICE = 2004;
    public static final int DEVICE_ONLINE = 2005;			//设备上线
    public static final int DEVICE_OFFLINE = 2006;		//设备下线
    public static final int QUERY_DEVICE_FAIL = 2009;  	//查询设备失败
    public static final int QUERY_DEVICE_TIMEOUT	= 2010;	// 查询设备超时
    
    public static final int DEVICE_STATUS_CHANGE = 2061; //设备状态变更 
    public static final int MATCH_DEVICE_TYPE = 2062; //获取设备类型成功
    public static final int MATCH_DEVICE_STATUS = 2063; //获取设备状态成功
	/**
	 * 2064 continues the device-info series after the status-change, type and status matches at
	 * 2061 to 2063.
	 */
	public static final int DEVICE_GUESS_INFO_CHANGE = 2064;
	
	/**
	 * Camera server info results come as a success/fail pair, 2065 and 2066, like the unbind pair
	 * 3003 and 3004.
	 */
	public static final int CAMERA_SERVER_INFO_SUCCESS = 2065;
	public static final int CAMERA_SERVER_INFO_FAIL = 2066;
	
    public static final int MSG_DEVICE_UNBIND_SUCCESS = 3003; //设备解绑成功
    public static final int MSG_DEVICE_UNBIND_FAILED = 3004;
    
	/**
	 * The 9000 block collects client-side events such as network loss and recovery, ad and image
	 * loading, module updates and reconnect cancelling. These are kept apart from the
	 * server-driven IDs from 10000 on.
	 */
	public static final int CHECK_VERSION_OK = 9000;  
	public static final int SOCKER_CONNECT_ERROR = 9001;  
	public static final int MSG_ALARM = 9002;  
	public static final int MSG_SHOW_MENU = 9003;  
	public static final int NET_RECONNECTING = 9004;  
	public static final int LOAD_AD_FINISHED = 9005;
	public static final int LOAD_AD_FAIL = 9006;
	public static final int LOAD_IMG_OK = 9007;
	public static final int LOAD_IMG_FAIL = 9008;
	public static final int MSG_MODULE_PROGRESS = 9009;
	public static final int NO_NETWORK = 9010;  // 无网络
	public static final int NETWORK_RECOVER = 9011;	// 网络恢复
	public static final int NET_RECONNECTING_CANCLE = 9012;  
	public static final int PERSON_NICK_CHANGE = 9013;
	public static final int SUBSCRIBE_SUCCESS = 9014;
	public static final int MODEULE_UPDATE_CHECK = 9015;
	public static final int MODEULE_UPDATE_POST = 9016;
	public static final int MSG_NOTIFY = 9017;  //通知消息
	public static final int MSG_NEW_DEVICE = 9018;  //有新设备绑定
	public static final int HAS_OFFLINE_MSG = 9019;  
	

	
	/**
	 * 应用层自定义消息类型
	 */
	public static final int MSG_RECV_FROM_SERVER = 10000; // 首次登陆成功，接收到消息
	/**
	 * 10001 also appears as LOGIN_FROM_LOGIN in MachtalkSDKType. The two sets live in separate
	 * classes, so a single switch must not mix them.
	 */
	public static final int MSG_CHANNEL_RESULT = 10001;
	// 服务器推送用户账户上所有设备wan口离线的消息
	public static final int MSG_ALL_DEVICE_WAN_OFFLINE = 10002;
	// 服务器推送设备解绑的消息（只有该设备与某用户账户处于lan环境，并且该用户与该设备处于绑定关系时，服务器才会推送该消息）
	public static final int MSG_LAN_DEVICE_OFFLINE = 10003;
	// 同账户同类型终端kickout消息通知
	public static final int MSG_USER_KICKOUT = 10004;
	// 服务器推送设备信息改变的消息
	public static final int MSG_DEVICE_MSG_CHANGE = 10005;
	// 发送数据超时
	public static final int MSG_SEND_TIMEOUT = 10006;


}
