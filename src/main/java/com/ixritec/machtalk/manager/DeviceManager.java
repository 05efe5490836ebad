/*
 * Read-only facade over the DeviceManager2 device store, plus a clear call. It holds no state, so
 * every instance sees the same devices, and clear empties the store that MsgListenerManager
 * updates when online and status messages arrive.
 */
package com.ixritec.machtalk.manager;

import com.ixritec.machtalk.bean.export.Device;

import java.util.ArrayList;

public class DeviceManager {

    private static final String TAG = DeviceManager.class.getSimpleName();

    public DeviceManager() {
    }

    public ArrayList<Device> getDeviceList() {
        return DeviceManager2.getInstance().getDevices();
    }

    public Device getVirtualDevice(String did) {
        return DeviceManager2.getInstance().getVirtualDevice(did);
    }

    public ArrayList<Device> getDeviceList(String name) {
        return DeviceManager2.getInstance().getDevicesByName(name);
    }

    public Device getDevice(String did) {
        return DeviceManager2.getInstance().findDevice(did);
    }

    public void clear() {
        DeviceManager2.getInstance().clearDevices();
    }
}
