/*
 * Builds a JSON array of attribute entries for posting, with gid and deviceId strings kept apart
 * from that array. setDeviceAttr appends one entry per call and returns this, so calls can be
 * chained before getData is read.
 */
package com.ixritec.machtalk.bean.export;

import com.ixritec.machtalk.util.LogUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public class DeviceAttrPostParam {

    private String gid;

    private String deviceId;

    private JSONArray data;


    public DeviceAttrPostParam() {
        data = new JSONArray();
    }

    public String getGid() {
        return gid;
    }

    public void setGid(String gid) {
        this.gid = gid;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    /**
     * Each entry is an object with aid, value and ts; a null ts is replaced by the current time in
     * milliseconds. If a put fails, the error is logged and nothing is appended.
     */
    public DeviceAttrPostParam setDeviceAttr(int aid, String value, Long ts) {
        JSONObject deviceAttr = new JSONObject();
        try {
            deviceAttr.put("aid", aid);
            deviceAttr.put("value", value);
            if (ts == null) {
                deviceAttr.put("ts", System.currentTimeMillis());
            } else {
                deviceAttr.put("ts", ts.longValue());
            }

            data.put(deviceAttr);
        } catch (Exception e) {
            LogUtil.error("DeviceAttrPostParam", "setDeviceAttr error:" + e.getMessage());
        }
        return this;
    }

    /**
     * Returns the live array, not a copy, so entries added later by setDeviceAttr also show in it.
     */
    public JSONArray getData() {
        return data;
    }
}
