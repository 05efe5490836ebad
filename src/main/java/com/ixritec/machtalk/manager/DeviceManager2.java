/*
 * Holds one shared in-memory device list, refreshed from server lists by updateDevices and read
 * through lookups, copies and sorting. Every method that touches devices locks on that list, and
 * virtualDevices is only read here. Removing a gateway also drops the sub devices whose pid names
 * it. updateDevices sets a device password in AppGlobals.service for each added device and removes
 * it for each dropped one.
 */
package com.ixritec.machtalk.manager;

import com.ixritec.machtalk.bean.export.Device;
import com.ixritec.machtalk.util.AppGlobals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class DeviceManager2 {

    private static final String logTag = DeviceManager2.class.getSimpleName();
    /**
     * Volatile so the double-checked locking in getInstance publishes a fully built instance to
     * other threads.
     */
    private static volatile DeviceManager2 instance = null;

    /**
     * Also serves as the lock for every read and write of itself.
     */
    private ArrayList<Device> devices = new ArrayList<Device>();
    private ArrayList<Device> virtualDevices = new ArrayList<>();


    public static DeviceManager2 getInstance() {
        if (instance == null) {
            synchronized (DeviceManager2.class) {
                if (instance == null) {
                    instance = new DeviceManager2();
                }
            }
        }
        return instance;
    }

    private DeviceManager2() {
    }

    public Device getVirtualDevice(String did) {
        for (Device device : virtualDevices) {
            if (device.getDid().equals(did)) {
                return device;
            }
        }

        return null;
    }

    /**
     * Removes only the first device with this did. Breaking right after remove keeps the loop's
     * iterator from touching the changed list.
     */
    public void removeDevice(String did) {
        if (did == null) {
            return;
        }

        boolean isGw = false;
        synchronized (devices) {
            for (Device dev : devices) {
                if (dev.getDid().equals(did)) {
                    if (dev.isGateway()) {
                        isGw = true;
                    }
                    devices.remove(dev);
                    break;
                }
            }

            // a removed gateway takes its sub devices with it
            if (isGw) {
                // Sub devices are gathered first and then removed together, since removing inside
                // this loop would break its iteration.
                List<Device> subList = new ArrayList<Device>();
                for (Device dev : devices) {
                    if (dev.isSubDevice() && dev.getPid().equals(did)) {
                        subList.add(dev);
                    }
                }
                devices.removeAll(subList);
            }
        }
    }

    public void clearDevices() {
        synchronized (devices) {
            devices.clear();
        }
    }


    public ArrayList<Device> getDevices() {
        ArrayList<Device> deviceList = null;
        synchronized (devices) {
            // ArrayList.clone is shallow: callers may change the returned list, but the Device
            // objects in it are the shared ones.
            deviceList = (ArrayList<Device>) devices.clone();
        }

        return deviceList;
    }

    public ArrayList<Device> getDevicesByName(String name) {
        ArrayList<Device> deviceList = new ArrayList<>();

        synchronized (devices) {
            for (Device device : devices) {
                if (device.getName().equals(name)) {
                    deviceList.add(device);
                }
            }
        }

        return deviceList;
    }


    /**
     * The main list matches did ignoring case ("ABC" finds "abc"). The virtual list is searched
     * only on a miss, and it matches exactly.
     */
    public Device findDevice(String did) {
        if (did == null) {
            return null;
        }
        Device tmpDevice = null;

        synchronized (devices) {
            for (Device dev : devices) {
                if (dev.getDid().equalsIgnoreCase(did)) {
                    tmpDevice = dev;
                    break;
                }
            }
        }

        if (tmpDevice == null) {
            for (Device dev : virtualDevices) {
                if (dev.getDid().equals(did)) {
                    tmpDevice = dev;
                    break;
                }
            }
        }

        return tmpDevice;
    }


    /**
     * Works in two passes under the lock. First, existing devices absent from the new list are
     * dropped, and the others get their online flag. Then each incoming device either updates its
     * stored match or is added.
     */
    public void updateDevices(List<Device> newDeviceList) {

        List<Device> tempList = new ArrayList<>();

        synchronized (devices) {
            for (Device existing : devices) {
                boolean keepDev = false;

                for (Device incoming : newDeviceList) {
                    if (incoming.getDid().equals(existing.getDid())) {
                        existing.setOnline(incoming.isOnline() ? 1 : 0);
                        keepDev = true;
                        break;
                    }
                }

                if (!keepDev) {
                    tempList.add(existing);

                    AppGlobals.service.removeDevicePassword(existing.getDid());
                }
            }

            //get rid of devices that are going to be removed from list
            devices.removeAll(tempList);

            for (Device dev : newDeviceList) {
                // findDevice locks devices again, which is allowed since Java monitors are
                // reentrant. A virtual device with this did is updated in place rather than added.
                Device existing = findDevice(dev.getDid());
                // Any non-zero state means LAN online. A newly added device with state 2 is also
                // marked old.
                int lanState = MessageManager2.getInstance().getDeviceStatus(dev.getDid());
                if (existing != null) {
                    existing.setLanOnline(lanState != 0);
                    existing.setName(dev.getName());
                    existing.setLanPin(dev.getLanPin());
                    existing.setResVer(dev.getResVer());
                    existing.setPid(dev.getPid());
                    existing.setOrder(dev.getOrder());
                    existing.setFirstShow(false);
                } else {
                    dev.setLanOnline(lanState != 0);
                    dev.setIsOld(lanState == 2);
                    devices.add(dev);
                    AppGlobals.service.setDevicePassword(dev.getDid(), dev.getLanPin());
                }
            }
        }
    }


    /**
     * Sorts descending by order: orders 1, 3, 2 become 3, 2, 1. Arrays.sort on objects is stable,
     * so devices with equal orders keep their relative order, and the same list object is
     * refilled.
     */
    public void sortDevices() {
        synchronized (this.devices) {
            Device[] deviceArr = new Device[this.devices.size()];
            this.devices.toArray(deviceArr);

            // descending by order
            Arrays.sort(deviceArr, new Comparator<Object>() {
                public int compare(Object obj, Object obj2) {
                    return compareDevices((Device) obj, (Device) obj2);
                }

                private int compareDevices(Device dev1, Device dev2) {
                    int i = 0;
                    if (dev1.getOrder() > dev2.getOrder()) {
                        i = -1;
                    } else if (dev1.getOrder() < dev2.getOrder()) {
                        i = 1;
                    }
                    return i;
                }
            });

            this.devices.clear();
            Collections.addAll(this.devices, deviceArr);
        }
    }

}
