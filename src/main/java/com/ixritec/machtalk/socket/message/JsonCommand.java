/*
 * Wraps one JSON command text for sending over a socket connection and reports its timeout back to
 * the service. The constructor keeps the raw text and extracts mid, to and cmd, and
 * MessageDispatcher later uses mid to match replies. buildPacket frames the text according to the
 * connection type. timeout turns the pending command into an error response carrying the same mid.
 */
package com.ixritec.machtalk.socket.message;

import com.ixritec.machtalk.bean.SocketConnection;
import com.ixritec.machtalk.service.MessageDispatcher;
import com.ixritec.machtalk.socket.ConnectionManager;
import com.ixritec.machtalk.util.AppGlobals;
import com.ixritec.machtalk.util.DataUtil;
import com.ixritec.machtalk.util.ErrorCode;
import com.ixritec.machtalk.util.ID;
import com.ixritec.machtalk.util.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonCommand extends SocketCommand {

    private static final String TAG = JsonCommand.class.getSimpleName();

    private String json;
    private String mid;
    private String cmd;

    public JsonCommand() {

    }

    public JsonCommand(String jsonStr) {
        this.json = jsonStr;
        // Text that is not valid JSON is still kept for sending, but mid, to and cmd then stay
        // null.
        try {
            JSONObject jsonObject = new JSONObject(jsonStr);
            mid = jsonObject.optString("mid");
            to = jsonObject.optString("to");
            cmd = jsonObject.optString("cmd");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public byte[] buildPacket(SocketConnection connection) {
        // Server-side connections take plain newline-terminated text in the platform default
        // charset. Only other connections get the framed, password-based packet.
        if (connection.isOldDevice()) {
            return (json + "\n").getBytes();
        }
        byte[] data = null;
        if (json != null) {
            data = json.getBytes();
        }
        String password;
        if (connection.isServer()) {//服务端socket
            password = AppGlobals.user.getPassword();
        } else {
            // The password is looked up by the connection's role. A role with no stored password
            // makes this method return null, so no packet is built.
            password = ConnectionManager.devicePasswords.get(connection.getRole());
            if (password == null) {
                LogUtil.error(TAG, "设备不存在" + connection.getRole());
                return null;
            }
        }
        // Builds packet type 17 with the connection's next sequence number and the chosen
        // password.
        return DataUtil.buildPacket((byte) 17, connection.nextSequence(), data, null, password);
    }

    /**
     * Only rejects null; any non-null object returns true.
     */
    public boolean handleJson(JSONObject jsonObject) throws JSONException {
        if (jsonObject == null) {
            LogUtil.error(TAG, "返回的Json数据为空.");
            return false;
        }
        return true;
    }

    public boolean sendToService(String json) throws JSONException {
        if (json == null) {
            LogUtil.error(TAG, "返回的Json数据为空.");
            return false;
        }
        // Passes the JSON to the service under code 10000, the same code that timeout uses.
        MessageDispatcher.dispatchEvent(ID.MSG_RECV_FROM_SERVER, json);
        return true;
    }

    @Override
    public void timeout() {
        try {
            JSONObject jsonObject = new JSONObject(json);
            String mid = jsonObject.optString("mid");
            if (mid != null) {
                // A timed-out query is reported as resp, so the listener sees it like a normal
                // reply. Example: {cmd:query, mid:m1} times out as {cmd:resp, mid:m1, code:-1003,
                // msg:...}. cmd stays resp afterwards.
                if ("query".equals(cmd)) {
                    cmd = "resp";
                }
                JSONObject res = new JSONObject();
                JSONObject msg = new JSONObject(ErrorCode.OPERATE_TIMEOUT);
                res.put("cmd", cmd);
                res.put("mid", mid);
                res.put("code", msg.optString("code"));
                res.put("msg", msg.optString("msg"));
                MessageDispatcher.dispatchEvent(ID.MSG_RECV_FROM_SERVER, res.toString());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getMid() {
        return mid;
    }

    public String getJson() {
        return json;
    }

    public String getCmd() {
        return cmd;
    }
}
