/*
 * Combines a device-side DevVer and a module-side ModVer into one version view; each getter
 * prefers the device record and falls back to the module record under its own rule. Either record
 * may be null, and the getters check for that before reading. getTime reads only the device's ts
 * and returns the current time when the ts is absent or cannot be parsed.
 */
package com.ixritec.machtalk.bean.export;

import android.text.TextUtils;

public class DeviceVersion {

    private DevVer device;

    private ModVer module;

    public DevVer getDevice() {
        return device;
    }

    public void setDevice(DevVer device) {
        this.device = device;
    }

    public ModVer getModule() {
        return module;
    }

    public void setModule(ModVer module) {
        this.module = module;
    }

    /**
     * Joins both versions with "_" when both are non-empty, for example "1.0" and "2.3" give
     * "1.0_2.3"; otherwise it returns whichever one is non-empty, or "". When only one record
     * exists, its ver is returned as is, so the result may be null.
     */
    public String getVersion() {
        if (device != null && module != null) {
            if (!TextUtils.isEmpty(device.getVer()) && !TextUtils.isEmpty(module.getVer())) {
                return device.getVer() + "_" + module.getVer();
            } else if (!TextUtils.isEmpty(device.getVer())) {
                return device.getVer();
            } else if (!TextUtils.isEmpty(module.getVer())) {
                return module.getVer();
            }
            return "";
        } else if (device != null) {
            return device.getVer();
        } else if (module != null) {
            return module.getVer();
        }
        return "";
    }

    /**
     * Uses the module's newVer when there is no device or the device's newVer is null or empty;
     * the result may still be null.
     */
    public String getNewVersion() {
        String newVer = null;
        if (device != null) {
            newVer = device.getNewVer();
        }
        if (TextUtils.isEmpty(newVer) && module != null) {
            newVer = module.getNewVer();
        }
        return newVer;
    }

    /**
     * Unlike getNewVersion, falls back only when the device info is null, so an empty device info
     * is returned as is.
     */
    public String getInfo() {
        String info = null;
        if (device != null) {
            info = device.getInfo();
        }
        if (info == null && module != null) {
            info = module.getInfo();
        }
        return info;
    }

    /**
     * -1 means no value: the module value is used only when there is no device or the device's
     * cancel is -1. A DevVer whose cancel was never set holds 0, and that 0 is kept.
     */
    public int getCancel() {
        int cancel = -1;
        if (device != null) {
            cancel = device.getCancel();
        }
        if (cancel == -1 && module != null) {
            cancel = module.getCancel();
        }
        return cancel;
    }

    public Long getTime() {
        // Starts from the current time and keeps it when there is no device, the ts is empty or it
        // is not a number; a ts of "12345" returns 12345.
        Long time = System.currentTimeMillis();
        try {
            if (!TextUtils.isEmpty(device.getTs())) {
                time = Long.parseLong(device.getTs());
            }
        }catch (Exception ignored){

        }
        return time;
    }


    /**
     * Device-side record; unlike ModVer it also carries ts as a string, which getTime parses.
     */
    public static class DevVer {
        private String ver;
        private String newVer;
        private String info;
        private int cancel;
        private String ts;

        public String getVer() {
            return ver;
        }

        public void setVer(String ver) {
            this.ver = ver;
        }

        public String getNewVer() {
            return newVer;
        }

        public void setNewVer(String newVer) {
            this.newVer = newVer;
        }

        public String getInfo() {
            return info;
        }

        public void setInfo(String info) {
            this.info = info;
        }

        public int getCancel() {
            return cancel;
        }

        public void setCancel(int cancel) {
            this.cancel = cancel;
        }

        public void setTs(String ts) {
            this.ts = ts;
        }

        public String getTs() {
            return ts;
        }
    }

    /**
     * Module-side record with no ts field, so getTime never reads from it.
     */
    public static class ModVer {
        private String ver;
        private String newVer;
        private int cancel;
        private String info;

        public String getVer() {
            return ver;
        }

        public void setVer(String ver) {
            this.ver = ver;
        }

        public String getNewVer() {
            return newVer;
        }

        public void setNewVer(String newVer) {
            this.newVer = newVer;
        }

        public int getCancel() {
            return cancel;
        }

        public void setCancel(int cancel) {
            this.cancel = cancel;
        }

        public String getInfo() {
            return info;
        }

        public void setInfo(String info) {
            this.info = info;
        }
    }
}
