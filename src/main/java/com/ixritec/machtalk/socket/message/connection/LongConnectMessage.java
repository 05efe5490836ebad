/*
 * Opens the long connection after cloud login. buildPacket sends command 0x0a with the session key
 * as body and a 4-byte header requesting a heartbeat interval, signed with the global user's
 * password. handle checks the reply, adopts the server's heartbeat interval through
 * ConnectionManager and posts a ConnectResult; a timeout posts LOGIN_TIMEOUT.
 */
package com.ixritec.machtalk.socket.message.connection;

import com.ixritec.machtalk.bean.SocketConnection;
import com.ixritec.machtalk.socket.ConnectionManager;
import com.ixritec.machtalk.socket.message.SocketCommand;
import com.ixritec.machtalk.socket.result.ConnectResult;
import com.ixritec.machtalk.socket.result.Result;
import com.ixritec.machtalk.util.AppGlobals;
import com.ixritec.machtalk.util.DataUtil;
import com.ixritec.machtalk.util.ID;
import com.ixritec.machtalk.util.LogUtil;

/**
 * 长连接消息
 * 
 */
public class LongConnectMessage extends SocketCommand {
	private final static String TAG = LongConnectMessage.class.getSimpleName();

	public LongConnectMessage(String sessionKey) {
		this.sessionKey = sessionKey;
		time = System.currentTimeMillis();
	}

	/**
	 * Sent as the packet body, so it must be non-null when buildPacket runs.
	 */
	private String sessionKey = null;

	/**
	 * Requested interval, written big-endian into the last two header bytes: 40 becomes 00 28.
	 */
	private int heartbeatInterval = 40;


	@Override
	public byte[] buildPacket(SocketConnection conn) {
		byte[] buffer = new byte[4];
		int offset = 0;
		int val = heartbeatInterval;
		buffer[offset++] = 0x00;
		buffer[offset++] = 0x00;
		buffer[offset++] = (byte) ((val >> 8) & 0xff);
		buffer[offset++] = (byte) (val & 0xff);
		return DataUtil.buildPacket((byte) 0x0a,
				conn.nextSequence(), buffer, sessionKey.getBytes(),
				AppGlobals.user.getPassword());
	}

	@Override
	public boolean handle(byte[] head, byte[] body) {
		int code;
		// The head must be exactly the 2-byte status code.
		if(head.length != 2){
			LogUtil.error(TAG, "无效的连接返回");
			DataUtil.postResult(new ConnectResult(ConnectionManager.loginRequestType, ID.LOGIN_FAIL, "error response."));
		
			return false;
		}
		if(body == null){
			code = DataUtil.readShort(head, 0);
			LogUtil.error(TAG, "连接长连接服务器错误：" + code);
			DataUtil.postResult(new ConnectResult(ConnectionManager.loginRequestType, ID.LOGIN_FAIL, code));

			return false;
		}
		int headerstatusCode = DataUtil.readShort(head, 0);
		int bodystatusCode = DataUtil.readShort(body, 0);
		if(headerstatusCode != bodystatusCode){
			LogUtil.error(TAG, "非法的连接服务器返回" + headerstatusCode + "   " + bodystatusCode);
			DataUtil.postResult(new ConnectResult(ConnectionManager.loginRequestType, ID.LOGIN_FAIL, "error response"));

			return false;
		}
		// The server's interval from body bytes 2 and 3 replaces the requested one.
		ConnectionManager.getInstance().setHeartbeatInterval(DataUtil.readShort(body, 2));
		// body[9] is read here, so the reply body is expected to hold at least 10 bytes.
		DataUtil.postResult(new ConnectResult(ConnectionManager.loginRequestType, body[9]));
		LogUtil.info(TAG, "长连接服务器登录成功！");
		return true;
	}

	@Override
	public void timeout() {
		LogUtil.error(TAG, "连接回复消息接收超时.");
		// Posts a plain Result with -1 instead of ConnectionManager.loginRequestType.
		DataUtil.postResult(new Result(-1, ID.LOGIN_TIMEOUT));
	}
}
