/*
 * Performs the cloud login for a User. buildPacket sends command 0x09 with a header of the login
 * name, fixed flags and the device id, and an auth body of user type, platform id and name, signed
 * with the user's password. handle validates the reply: a missing body means an error code, which
 * may also force a logout. On success it extracts the uid, open id, API key and the
 * long-connection server address, installs the user globally, saves the credentials to
 * SharedPreferences and posts a LoginResult. getIp, getPort and getUid expose that server address
 * for the next step.
 */
package com.ixritec.machtalk.socket.message.connection;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.ixritec.machtalk.bean.SocketConnection;
import com.ixritec.machtalk.bean.export.User;
import com.ixritec.machtalk.socket.ConnectionManager;
import com.ixritec.machtalk.socket.message.SocketCommand;
import com.ixritec.machtalk.socket.result.LoginResult;
import com.ixritec.machtalk.util.AppGlobals;
import com.ixritec.machtalk.util.DataUtil;
import com.ixritec.machtalk.util.ErrorCode;
import com.ixritec.machtalk.util.ID;
import com.ixritec.machtalk.util.LogUtil;
import com.ixritec.machtalk.util.export.Constant;

/**
 * 云连接登录消息
 * 
 */
public class LoginMessage extends SocketCommand{

	private final static String TAG = LoginMessage.class.getSimpleName();
	private User user;
	/**
	 * ip, port and uid stay null or 0 until handle succeeds.
	 */
	private String ip = null;
	private int port;
	private String uid = null;
	
	public LoginMessage(User user){
		this.user = user;
		time = System.currentTimeMillis();//记录请求的时间
	}

	@Override
	public byte[] buildPacket(SocketConnection conn) {
		// Byte length of the name in the platform default charset; the same bytes are copied into
		// both authData and buffer.
		int nameLengrh = user.getLoginName().getBytes().length;
		// authData layout: user type (1 byte), platform id (2 bytes, big-endian), then the name.
		byte[] authData = new byte[3 + nameLengrh];
		//type login name
		int offset = 0;
		authData[offset++] = (byte)user.getType().getType();
		//physic
		int physic = Integer.valueOf(AppGlobals.platformId);//转换整形
		authData[offset++] = (byte)((physic >> 8) & 0xff);
		authData[offset++] = (byte)(physic & 0xff);
		//name
		System.arraycopy(user.getLoginName().getBytes(), 0, authData, offset, nameLengrh);
		// The 13 fixed bytes are: 1 for the name length, 6 constant flag bytes, 1 for the handle
		// length and 5 trailing bytes.
		int bufferLength = 13 + nameLengrh;
		int handleLen = 0;
		String handleStr = DataUtil.getDeviceId(AppGlobals.appContext);
		if (!TextUtils.isEmpty(handleStr)) {
			handleLen = handleStr.length();
			bufferLength += handleLen;
		}
		byte[] buffer = new byte[bufferLength];
		offset = 0;
		buffer[offset++] = (byte)(nameLengrh & 0xff);
		System.arraycopy(user.getLoginName().getBytes(), 0, buffer, offset, nameLengrh);
		offset += nameLengrh;
		
		buffer[offset++] = 0x01;
		buffer[offset++] = 0x00;
		buffer[offset++] = 0x00;
		buffer[offset++] = 0x00;
		buffer[offset++] = 0x01;
		LogUtil.debug(TAG, "data user type:" + buffer[offset - 1]);
		buffer[offset++] = 0x01;
		//handle长度及内容
		buffer[offset++] = (byte)(handleLen & 0xff);
		if (handleLen > 0) {
			System.arraycopy(handleStr.getBytes(), 0, buffer, offset, handleLen);
		}
		offset += handleLen;
		
		buffer[offset++] = 0x00;
		buffer[offset++] = 0x00;
		buffer[offset++] = 0x00;
		// Only the low byte of the numeric appId is sent.
		buffer[offset++] = (byte)(Integer.valueOf(AppGlobals.appId)&0xff);
		buffer[offset++] = 0x01;
		
		return DataUtil.buildPacket((byte) 0x09, conn.nextSequence(), buffer, authData, user.getPassword());
	}
	
	@Override
	public boolean handle(byte[] head, byte[] body) {
		if(body == null){
			// Without a body, the head carries only the error status code.
			int code = DataUtil.readShort(head, 0);
			// 判断返回码是否是需要踢下线的类型
			boolean shouldExit = false;
			// Kick-off codes log the user out before the failure result is posted.
			switch (code) {
			case Constant.KICKOFF_FROM_ANDROID_APP:
			case Constant.KICKOFF_FROM_IOS_APP:
			case Constant.KICKOFF_FROM_WINDOW:
			case Constant.KICKOFF_FROM_WEB:
			case Constant.KICKOFF_FROM_WEIXIN:
				shouldExit = true;
				break;
			}
			if(shouldExit){
				ConnectionManager.getInstance().logout();
			}
			DataUtil.postResult(new LoginResult(ConnectionManager.loginRequestType, ID.LOGIN_AUTH_ERROR,code));
			handleResultCode(ID.LOGIN_AUTH_ERROR);
			LogUtil.error(TAG, "登陆失败 ：" + code);
			return false;
		}
		// 104 bytes = 2 (status) + 3 × 32 (uid, open id, API key) + 4 (IP) + 2 (port).
		if(body.length < 104){
			LogUtil.error(TAG, "登陆返回数据有误");
			DataUtil.postResult(new LoginResult(ConnectionManager.loginRequestType, ID.LOGIN_FAIL,ErrorCode.LOGIN_RESPONSE_ERROR));
			handleResultCode(ID.LOGIN_FAIL);
			return false;
		}
		int headerstatusCode = DataUtil.readShort(head, 0);
		int bodystatusCode = DataUtil.readShort(body, 0);
		// A mismatch between the head and body status is treated as an invalid reply.
		if(headerstatusCode != bodystatusCode){
			LogUtil.error(TAG, "非法的登陆服务器返回" + headerstatusCode + "   " + bodystatusCode);
			DataUtil.postResult(new LoginResult(ConnectionManager.loginRequestType, ID.LOGIN_FAIL,ErrorCode.LOGIN_RESPONSE_ERROR));
			handleResultCode(ID.LOGIN_FAIL);
			return false;
		}
		// Fixed 32-byte fields at offsets 2, 34 and 66.
		uid 		= new String(body, 2, 32);
		String openId = new String(body, 34, 32);
		String apiKey 		= new String(body, 66, 32);//apiKey
		LogUtil.error(TAG, "UID:" + openId);
		ip = "" + (body[98] & 0xff) + "." 
				+ (body[99] & 0xff) + "." 
				+ (body[100] & 0xff) + "." 
				+ (body[101] & 0xff);
		
		// The port follows the IP, at offset 102.
		port = DataUtil.readShort(body, 98+4);
		LogUtil.info(TAG, "长连接服务器的IP地址：" + ip + "  端口：" + port);
		this.user.setOpenId(openId);
		this.user.setAPIkey(apiKey);
		// From here on, packets that read AppGlobals.user (close, exit, long connect) are signed
		// with this user's password.
		AppGlobals.user = this.user;
		
		LoginResult lr = new LoginResult(ConnectionManager.loginRequestType, ID.LOGIN_SUCCESS,0);
		String userId = this.user.getLoginName();
		String token = this.user.getPassword();
		lr.setUserId(userId);
		lr.setToken(token);
		// Saved with commit(), so the write finishes before the result is posted.
		SharedPreferences.Editor editor = AppGlobals.appContext.getSharedPreferences("machtalk_sp_service_file", Context.MODE_PRIVATE).edit();
		editor.putString("username", user.getLoginName());
		editor.putString("userId", openId);
		editor.putString("userPassword", token);
		editor.putInt("userType", user.getType().getType());
		editor.commit();
		lr.setSessionId(apiKey);
		lr.setUserName(openId);
		DataUtil.postResult(lr);	
		return true;
		
	}
	
	/**
	 * @param resultCode
	 */
	private void handleResultCode(int resultCode){
		// 登录失败时清空密码
		if(resultCode==ID.LOGIN_AUTH_ERROR){
			AppGlobals.user.setPassword("");
		}
	}

	@Override
	public void timeout() {
		// LOGIN_TIMEOUT does not clear the password in handleResultCode; only LOGIN_AUTH_ERROR
		// does.
		LoginResult lr=new LoginResult(ConnectionManager.loginRequestType, ID.LOGIN_TIMEOUT,ErrorCode.LOGIN_CONNECT_FAIL);
		DataUtil.postResult(lr);
		handleResultCode(ID.LOGIN_TIMEOUT);
	}
	
	/**
	 * Returns null until handle has parsed a successful reply.
	 */
	public String getIp() {
		return ip;
	}

	public int getPort() {
		return port;
	}

	public String getUid() {
		return uid;
	}
	
}
