/*
 * The device list reply: the devices bound to the user.
 */
package com.ixritec.machtalk.bean.export;

import java.util.List;

public class DeviceAndGroup {
    private List<Device> devs;

    public List<Device> getDevs() {
        return devs;
    }
}
