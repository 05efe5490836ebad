/*
 * Base for request messages. It gives each message a mid, serializes to/sid/cmd/mid to JSON, turns
 * a reply's "code" into onSuccess or onFail, and keeps a resend budget that MessageManager2 checks
 * on timeouts.
 */
package com.ixritec.machtalk.manager.message;

import com.ixritec.machtalk.bean.MessageBean;
import com.ixritec.machtalk.bean.export.Device;
import com.ixritec.machtalk.manager.DeviceManager2;
import com.ixritec.machtalk.util.AppGlobals;
import com.ixritec.machtalk.util.DataUtil;
import com.ixritec.machtalk.util.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseMessage extends MessageBean {

    private static final String TAG = BaseMessage.class.getSimpleName();

    protected String cmd = null;//命令

    protected String mid = null;//消息ID
    protected String sid = null;
    /**
     * Starts as "0" and holds whatever code the last handled reply carried.
     */
    protected String code = "0";
    protected String error;
    protected boolean needResend = false;
    /**
     * Resend budget. reset lowers it by one, so 1 allows exactly one resend.
     */
    protected int sendCount = 1;//总发次数

    public BaseMessage() {
        // The mid is AppGlobals.nextId() combined with a random 0–99 value.
        mid = AppGlobals.nextId() + (int) (Math.random() * 100) + "";
    }

    public BaseMessage(String cmd) {
        mid = AppGlobals.nextId() + (int) (Math.random() * 100) + "";
        this.cmd = cmd;
    }

    public String getData() {
        return getJson();
    }

    /**
     * A null reply fails. A code of "0" runs onSuccess and returns true. Any other code is stored
     * in error, runs onFail and returns false. A reply with no code counts as success.
     */
    public boolean handle(JSONObject response) throws JSONException {
        if (response == null) {
            LogUtil.error(TAG, "返回的Json数据为空.");
            return false;
        }
        if (response.has("code")) {
            code = response.getString("code");
            if ("0".equals(code)) {
                onSuccess(response);
                return true;
            } else {
                error = code;
                onFail();
                return false;
            }
        } else {
            onSuccess(response);
        }
        return true;
    }

    protected void onSuccess(JSONObject response) throws JSONException {

    }

    protected void onFail() {
        LogUtil.error(TAG, "error:" + error);
    }

    public String getJson() {
        return DataUtil.buildJson(new String[]{"to", "sid", "cmd", "mid"}, new Object[]{to,
                sid, cmd, mid});
    }

    public boolean isNeedResend() {
        // With needResend true and sendCount 1, it returns true only while the target device is
        // LAN-online or online. After reset, sendCount is 0 and it returns false.
        if (sendCount <= 0) return false;
        if (needResend) {
            Device d = DeviceManager2.getInstance().findDevice(to);
            if (d != null) {
                if (d.isLanOnline() || d.isOnline()) {
                    return true;
                } else {
                    return false;
                }
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    public void reset() {
        sendCount--;
        // Clears the sent flag and restarts the timestamp before the message goes out again.
        isSend = false;
        time = System.currentTimeMillis();
    }

    public String getMid() {
        return mid;
    }

    public String getCmd() {
        return cmd;
    }

    public void setCmd(String cmd) {
        // A null cmd is ignored, so a command set by the constructor is kept.
        if (cmd != null) {
            this.cmd = cmd;
        }
    }

    @Override
    public void setFrom(String from) {
        this.from = from;
    }

    public String getSid() {
        return sid;
    }
}
