/*
 * Builds the exit packet with the same layout as the close packet, a one-byte zero header signed
 * with the global user's password, but with command byte 0x05. No response is expected.
 */
package com.ixritec.machtalk.socket.message.connection;

import com.ixritec.machtalk.bean.SocketConnection;
import com.ixritec.machtalk.socket.message.SocketCommand;
import com.ixritec.machtalk.util.AppGlobals;
import com.ixritec.machtalk.util.DataUtil;

/**
 * 退出消息
 * 
 */
public class ExitMessage extends SocketCommand {
	private final static String TAG = ExitMessage.class.getSimpleName();

	public ExitMessage() {
		// With no reply expected, the empty timeout below is never meant to report anything.
		this.needResponse = false;
	}

	@Override
	public byte[] buildPacket(SocketConnection conn) {
		byte[] buffer = new byte[1];
    	int offset = 0;
    	buffer[offset++] = (byte)0x00;
    	
		return DataUtil.buildPacket((byte) 0x05, conn.nextSequence(), buffer, null,AppGlobals.user.getPassword());

		
	}

	@Override
	public void timeout() {

	}

}
