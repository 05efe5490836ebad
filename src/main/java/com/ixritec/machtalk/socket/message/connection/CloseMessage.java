/*
 * Builds the close packet for the binary long connection: command 0x04, a one-byte zero header,
 * the connection's next sequence number, no body, and the current global user's password handed to
 * DataUtil.buildPacket. No reply is awaited, so the timeout does nothing.
 */
package com.ixritec.machtalk.socket.message.connection;

import com.ixritec.machtalk.bean.SocketConnection;
import com.ixritec.machtalk.socket.message.SocketCommand;
import com.ixritec.machtalk.util.AppGlobals;
import com.ixritec.machtalk.util.DataUtil;

/**
 * 长连接登出
 * 
 */
public class CloseMessage extends SocketCommand{
	private final static String TAG = CloseMessage.class.getSimpleName();
	
	public CloseMessage(){
		needResponse = false;//二进制socket的关闭包没有回复
	}

	@Override
	public byte[] buildPacket(SocketConnection conn) {
		byte[] buffer = new byte[1];
    	int offset = 0;
    	buffer[offset++] = (byte)0x00;
    	
		// AppGlobals.user must already be set, normally by a successful LoginMessage, or this
		// dereference fails.
		return DataUtil.buildPacket((byte) 0x04, conn.nextSequence(), buffer, null,AppGlobals.user.getPassword());
	}

	@Override
	public void timeout() {
		//by default, close socket should have no response
	}

}
