/*
 * Builds a "startCamera" request for a device, optionally naming a sub-device, and reads the
 * "connectNotify" reply into P2P and relay server endpoints plus a session string. Once the reply
 * is parsed, listeners get event 2065 with this object, so they read the endpoints through the
 * getters. Failure and timeout both dispatch code 2066 with no payload.
 */
package com.ixritec.machtalk.manager.message.device;

import com.ixritec.machtalk.manager.message.BaseMessage;
import com.ixritec.machtalk.service.MessageDispatcher;
import com.ixritec.machtalk.util.DataUtil;
import com.ixritec.machtalk.util.ID;

import org.json.JSONException;
import org.json.JSONObject;

public class CameraMessage extends BaseMessage {

	private static final String TAG = CameraMessage.class.getSimpleName();

	private String p2pSevIP;
	private int p2pPort;

	private String relaySevIP;
	private int relayPort;

	private String session;
	private String authId;
	
	/**
	 * handle never sets authId or key; they only hold what callers pass to their setters.
	 */
	private byte[] key;

	/**
	 * 发出连接摄像头的请求，命令为“startCamera”
	 * 
	 * @param did
	 *            - 设备id
	 */
	public CameraMessage(String did, int subId) {
		to = did;
		cmd = "startCamera";
		// sid is always filled, so subId 0 becomes "0", which getJson treats as no sub-device.
		sid = String.valueOf(subId);
	}

	@Override
	public String getJson() {
		// With subId 0 the payload carries only did, cmd and mid; any other value, say 3, adds
		// "sid":"3".
		if ("0".equals(sid)) {
			return DataUtil.buildJson(new String[] { "did", "cmd", "mid" },
					new Object[] { to, cmd, mid });
		}
		return DataUtil.buildJson(new String[] { "did", "cmd", "mid", "sid" },
				new Object[] { to, cmd, mid, sid });
	}

	@Override
	public boolean handle(JSONObject json) throws JSONException {
		// cmd is overwritten with the reply's command; optString yields "" when it is absent, so
		// such a reply matches nothing yet still counts as handled.
		cmd = json.optString("cmd");

		// 收到连接摄像头的回复
		if ("connectNotify".equals(cmd)) {
			// The opt getters never throw: a missing address becomes "" and a missing port becomes
			// 0.
			this.setP2pSevIP(json.optString("p2pIp"));
			this.setP2pPort(json.optInt("p2pPort"));
			
			this.setRelaySevIP(json.optString("relayIp"));
			this.setRelayPort(json.optInt("relayPort"));
			this.setSession(json.optString("session"));
			
			MessageDispatcher.dispatchEvent(ID.CAMERA_SERVER_INFO_SUCCESS, this);
		}	
		// Returns true for every reply, including ones that are not connectNotify.
		return true;
	}

	public String getP2pSevIP() {
        return p2pSevIP;
    }

    public void setP2pSevIP(String p2pSevIP) {
        this.p2pSevIP = p2pSevIP;
    }

    public int getP2pPort() {
        return p2pPort;
    }

    public void setP2pPort(int p2pPort) {
        this.p2pPort = p2pPort;
    }

    public String getRelaySevIP() {
        return relaySevIP;
    }

    public void setRelaySevIP(String relaySevIP) {
        this.relaySevIP = relaySevIP;
    }

    public int getRelayPort() {
        return relayPort;
    }

    public void setRelayPort(int relayPort) {
        this.relayPort = relayPort;
    }

    public String getSession() {
        return session;
    }

    public void setSession(String session) {
        this.session = session;
    }

    public String getAuthId() {
        return authId;
    }

    public void setAuthId(String authId) {
        this.authId = authId;
    }

    public byte[] getKey() {
        return key;
    }

    public void setKey(byte[] key) {
        this.key = key;
    }

    @Override
	protected void onFail() {
		super.onFail();
		MessageDispatcher.dispatchWhat(ID.CAMERA_SERVER_INFO_FAIL);
	}

	@Override
	public void timeout() {
		// Sends the same 2066 code as onFail but does not call the base implementation.
		MessageDispatcher.dispatchWhat(ID.CAMERA_SERVER_INFO_FAIL);
	}
}
