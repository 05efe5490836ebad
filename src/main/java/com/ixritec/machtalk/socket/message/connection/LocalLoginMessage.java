/*
 * Logs in to a LAN device whose id is kept in the inherited field to. The packet uses command 0x08
 * and is signed with that device's entry in ConnectionManager.devicePasswords. handle reads a
 * two-byte status from the reply head and posts a LocalLoginResult only when it is zero.
 */
package com.ixritec.machtalk.socket.message.connection;

import com.ixritec.machtalk.bean.SocketConnection;
import com.ixritec.machtalk.socket.ConnectionManager;
import com.ixritec.machtalk.socket.message.SocketCommand;
import com.ixritec.machtalk.socket.result.LocalLoginResult;
import com.ixritec.machtalk.util.DataUtil;
import com.ixritec.machtalk.util.LogUtil;

/**
 * 本地设备登录消息
 * 
 */
public class LocalLoginMessage extends SocketCommand {
	private final static String TAG = LocalLoginMessage.class.getSimpleName();
	
	public LocalLoginMessage(String id){
		this.to = id;
		time = System.currentTimeMillis();
	}
	
	@Override
	public byte[] buildPacket(SocketConnection conn) {
		//cmdResend	2
    	byte[] buffer = new byte[2];
    	int offset = 0;
    	// A random value from 0 to 65534, sent big-endian both as the two body bytes and as the
    	// first two header bytes, followed by 0x00 0x0a.
    	int val = (int)(Math.random() * 65535);
    	buffer[offset++] = (byte)((val >> 8) & 0xff);
    	buffer[offset++] = (byte)(val & 0xff);
    	
    	//header
    	byte[] header = new byte[4];
    	offset = 0;
    	header[offset++] = (byte)((val >> 8) & 0xff);
    	header[offset++] = (byte)(val & 0xff);
    	header[offset++] = 0x00;
    	header[offset++] = 0x0a;
    	
    	//本地登陆okey
    	String lanToken = ConnectionManager.devicePasswords.get(to);
		// Without a stored password no packet is built, and the caller receives null.
		if (lanToken == null) {
			LogUtil.error(TAG, "无效的设备");
			return null;
		}
		
		// The 10-second timeout is set only when a packet is actually produced.
		conn.setTimeoutMillis(10 * 1000);
		return DataUtil.buildPacket((byte) 0x08, conn.nextSequence(), header, buffer, lanToken);
	}

	@Override
	public void timeout() { }

	@Override
	public boolean handle(byte[] head, byte[] body) {
		if(head == null){
			LogUtil.error(TAG, "本地设备鉴权返回异常");
			return false;
		}else{
			int code = DataUtil.readShort(head, 0);
			if(code == 0){
				LogUtil.info(TAG, "本地设备鉴权成功，设备上线");
				DataUtil.postResult(new LocalLoginResult(to, (byte) 0x00));			
				return true;
			}
			// Any nonzero status is logged and makes handle return false; no result is posted.
			LogUtil.error(TAG, "本地设备登陆错误 ：" + code);
			return false;
		}
	}
}
