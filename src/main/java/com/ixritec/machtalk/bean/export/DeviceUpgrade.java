/*
 * Names the device to upgrade and the kind of upgrade (otaType) for queryDeviceUpgrade.
 */
package com.ixritec.machtalk.bean.export;

public class DeviceUpgrade {
    private String deviceId;
    private int otaType;

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public int getOtaType() {
        return otaType;
    }

    public void setOtaType(int otaType) {
        this.otaType = otaType;
    }
}
