/*
 * Carries a firmware upgrade both ways. handle parses an upgrade notice from a device and rejects
 * devices that are unknown or whose stored OTA status shows them mid-upgrade. getJson builds the
 * "upgrade" command sent to the device. The class keeps its own from and time fields, which the
 * overridden accessors read and write.
 */
package com.ixritec.machtalk.manager.message.channel;

import android.text.TextUtils;

import com.ixritec.machtalk.bean.export.Device;
import com.ixritec.machtalk.manager.DeviceManager2;
import com.ixritec.machtalk.manager.message.BaseMessage;
import com.ixritec.machtalk.util.DataUtil;
import com.ixritec.machtalk.util.ID;
import com.ixritec.machtalk.util.LogUtil;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateMessage extends BaseMessage implements Serializable {
    private static final long serialVersionUID = -1L;

    public static final String TAG = UpdateMessage.class.getSimpleName();

    private int style;
    private String name;
    private int otaType;
    private String version = null;//当前版本
    private String newVersion = null;//升级版本
    private int cancel = 1;
    private String info = null;//描叙
    /**
     * Hides the inherited from. getFrom, setFrom and getJson all use this field.
     */
    private String from;
    private long time;//返回时间

    public UpdateMessage() {
        this.style = ID.MODEULE_UPDATE_POST;
    }

    public UpdateMessage(boolean flag) {
        if (flag) {
            // With flag false, style keeps its default of 0.
            this.style = ID.MODEULE_UPDATE_CHECK;
        }
    }

    @Override
    public boolean handle(JSONObject response) throws JSONException {
        // The sender comes from "from", then "did", then "sid". The first non-empty value wins.
        from = response.optString("from");
        if (TextUtils.isEmpty(from)) from = response.optString("did");
        if (TextUtils.isEmpty(from)) from = response.optString("sid");
        if (from == null) {
            LogUtil.error(TAG, "升级通知消息缺少来源信息.");
            return false;
        }

        Device dev = DeviceManager2.getInstance().findDevice(from);
        JSONArray jsonArray = dev != null ? dev.getOtaStatus() : null;
        // Index 1 of the OTA status array is the status that UpdateProgressMessage stores as
        // [type,status,percent]. Status 2 or 6 rejects the notice.
        if (dev == null || (jsonArray != null && (jsonArray.optInt(1) == 2 || jsonArray.optInt(1)
                == 6))) {
            LogUtil.error(TAG, "无效的设备或者设备正在升级中");
            return false;
        }
        this.name = dev.getName();

        this.otaType = response.optInt("otaType");
        this.version = response.optString("ver");
        // optInt gives 0 when "cancel" is missing, replacing the initial 1.
        this.cancel = response.optInt("cancel");
        this.newVersion = response.optString("newVer");
        this.info = response.optString("info");
        String ts = response.optString("ts");
        // An empty or literal "null" ts leaves time unchanged. A non-numeric ts throws
        // NumberFormatException from parseLong.
        if (!TextUtils.isEmpty(ts) && !"null".equals(ts)) {
            this.time = Long.parseLong(response.getString("ts"));
        }
        return true;
    }

    @Override
    public void timeout() {
    }

    @Override
    public String getJson() {
        // Sends to this class's from, with type from otaType and "ver" from newVersion. Unlike the
        // base JSON, it carries no sid.
        return DataUtil.buildJson(new String[]{"cmd", "to", "type", "mid", "ver"}, new Object[]{"upgrade", from, otaType, mid, newVersion});
    }

    public int getStyle() {
        return style;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public int getOtaType() {
        return otaType;
    }

    public String getVersion() {
        return version;
    }

    public String getNewVersion() {
        return newVersion;
    }

    public void setNewVersion(String newVersion) {
        this.newVersion = newVersion;
    }

    public int getCancel() {
        return cancel;
    }

    public String getInfo() {
        return info;
    }

    @Override
    public long getTime() {
        return time;
    }

    @Override
    public String getFrom() {
        return from;
    }

    @Override
    public void setFrom(String from) {
        this.from = from;
    }

    public void setStyle(int style) {
        this.style = style;
    }

    public void setOtaType(int otaType) {
        this.otaType = otaType;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setCancel(int cancel) {
        this.cancel = cancel;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    @Override
    public void setTime(long time) {
        this.time = time;
    }

    public String getTimeStr() {
        // time is taken as seconds: a time of 2 becomes 2000 ms.
        Date date = new Date(time * 1000);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        return sdf.format(date);
    }
}
