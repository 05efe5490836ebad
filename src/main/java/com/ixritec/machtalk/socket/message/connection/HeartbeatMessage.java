/*
 * Produces the keep-alive payload and chooses it by conn.isOldDevice(): older LAN devices get the
 * text "{0}" plus a newline, newer ones the raw bytes 0xaa 0xbb 0x01, and neither is wrapped by
 * DataUtil.buildPacket.
 */
package com.ixritec.machtalk.socket.message.connection;

import com.ixritec.machtalk.bean.SocketConnection;
import com.ixritec.machtalk.socket.message.SocketCommand;

/**
 * 长连接心跳
 * 
 */
public class HeartbeatMessage extends SocketCommand {

	@Override
	public byte[] buildPacket(SocketConnection conn) {
		if (conn.isOldDevice()) {//局域网1.0心跳包
			return "{0}\n".getBytes();
		} else {//局域网2.0心跳包
			byte[] buffer = new byte[3];
	    	int offset = 0;        
	    	buffer[offset++] = (byte)0xaa;
	    	buffer[offset++] = (byte)0xbb;
	    	buffer[offset++] = 0x01;
			return buffer;
		}
	}

	@Override
	public void timeout() {
	}

}
