/*
 * Handles LAN device discovery in two protocol generations. buildPacket makes the binary search
 * broadcast (command 0x06), and handle parses a binary reply, queuing a connection marked as not
 * old. handleLanDevInfo does the same for JSON replies from older devices, and buildLanDevQuery
 * builds their JSON query. In both cases a connection is queued only for a device whose password
 * is in ConnectionManager.devicePasswords and that has no existing connection. setLocalAddress
 * should be called before replies arrive, because the address is passed to queueConnect.
 */
package com.ixritec.machtalk.socket.message.connection;

import com.ixritec.machtalk.bean.SocketConnection;
import com.ixritec.machtalk.socket.ConnectionManager;
import com.ixritec.machtalk.socket.message.SocketCommand;
import com.ixritec.machtalk.util.DataUtil;
import com.ixritec.machtalk.util.LogUtil;
import com.ixritec.machtalk.util.StorageConfig;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 局域网设备发现消息
 *
 */
public class LanDevMessage extends SocketCommand{
	private static final String TAG = LanDevMessage.class.getSimpleName();
	/**
	 * Passed unchanged to queueConnect; stays null until setLocalAddress is called.
	 */
	private String localAddress;
	private String timestamp;
	@Override
	public byte[] buildPacket(SocketConnection conn) {
		//cmd:1	0x06	局域网设备搜索
		//idLength:1
		//timestamp:4
		//reserved:2
		byte[] buffer = new byte[7];
    	int offset = 0;        
    	buffer[offset++] = (byte)(0x00 & 0xff);
    	// Whole seconds since the epoch, written big-endian: for example 0x12345678 becomes the
    	// bytes 12 34 56 78.
    	int time = (int)(System.currentTimeMillis()/1000);
    	timestamp = String.valueOf(time);
    	buffer[offset++] = (byte)(0xff & (time >> 24));
        buffer[offset++] = (byte)(0xff & (time >> 16));
        buffer[offset++] = (byte)(0xff & (time >> 8));
        buffer[offset++] = (byte)(0xff & (time));
        // The two reserved bytes are always zero.
        buffer[offset++] = (byte)(0xff & (0 >> 8));
        buffer[offset++] = (byte)(0xff & 0);
		buffer = DataUtil.buildPacket((byte) 0x06, buffer);
		return buffer;
	}

	@Override
	public void timeout() { }

	@Override
	public boolean handle(byte[] head, byte[] body) {
		if(head == null){
			LogUtil.error(TAG, "广播数据返回异常");
			return false;
		}
		// Replies shorter than 10 bytes are rejected before the id length is read.
		if(head.length < 10){
			LogUtil.error(TAG, "广播包数据返回异常");
			return false;
		}
		int offset = 0;
		// 首字节为设备ID的长度，0表示设备尚未授权
		int idLength = head[offset++] & 0xff;
		
		if(idLength == 0x00){
			LogUtil.info(TAG, "设备尚未授权，需要进行授权.");
		}
		else if(idLength > head.length - offset){
			LogUtil.error(TAG, "广播包数据返回异常");
			return false;
		}
		else{ 
			String destId = new String(head, offset, idLength);	
			SocketConnection conn = ConnectionManager.getInstance().findConnection(destId);
			// A device that is already connected, or whose password is unknown, is skipped.
			if(null == conn && ConnectionManager.devicePasswords.containsKey(destId))
			{
				LogUtil.info("发现局域网2.0设备，尝试建立局域网连接，id=" + destId);
				ConnectionManager.getInstance().queueConnect(destId, localAddress, StorageConfig.port, false);
			}
		}
		// Also returns true for an unauthorised device (idLength 0), which is only logged.
		return true;
	}
	
	public boolean handleLanDevInfo(JSONObject json) throws JSONException{
		if(json.has("cmd") && json.has("did")){
			String cmd = json.getString("cmd");
			String destId = json.getString("did");
			
			if("lanDevInfo".equals(cmd)){//发现局域网1.0 设备
				// The final true passed to queueConnect below marks the connection as an
				// old-protocol device, unlike the false in handle.
				if(ConnectionManager.devicePasswords.containsKey(destId)
						&& ConnectionManager.getInstance().findConnection(destId) == null){
					LogUtil.info("发现局域网1.0设备，尝试建立局域网连接，id=" + destId);
					ConnectionManager.getInstance().queueConnect(destId, localAddress, StorageConfig.port, true);
					return true;
				}
			}
		}
		return false;
	}
	
	public byte[] buildLanDevQuery() {
		String string = DataUtil.buildJson(new String[]{"cmd"}, 
				new Object[]{"getLanDev"});
		// Returns null when DataUtil.buildJson yields null.
		if(string != null){
			return string.getBytes();
		}
		return null;
	}
	
	public void setLocalAddress(String localAddress){
		this.localAddress = localAddress;
	}

}
