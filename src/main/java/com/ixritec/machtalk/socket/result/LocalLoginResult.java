/*
 * Reports a local login attempt as a Parcelable result holding the device id and an old-device byte
 * on top of Result's fields. The public constructor leaves status, code and message at their
 * defaults. isOldDevice interprets that byte, and the parcel appends the device id and then the
 * byte after the base fields.
 */
package com.ixritec.machtalk.socket.result;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 本地登录结果
 */
public class LocalLoginResult extends Result {
    
    /**
     * 设备id
     */
    private String deviceId;

    /**
     * 1-局域网1.0设备
     */
    private byte oldDevice = 0;
    
    /**
     * 构造方法
     * @param deviceId 设备id
     * @param oldDevice 是否局域网1.0设备
     */
    public LocalLoginResult(String deviceId, byte oldDevice) {
        super();
        this.deviceId = deviceId;
        this.oldDevice = oldDevice;
    }

    /**
     * 功能描述：返回设备id
     *
     * @return String
     */
    public String getDeviceId() {
        return deviceId;
    }

    /**
     * 功能描述：是否局域网1.0设备
     *
     * @return boolean
     */
    public boolean isOldDevice() {
        // Only the value 1 counts as an old device; 0 or any other byte returns false.
        return oldDevice == 1;
    }
    
    /**
     * The order deviceId then oldDevice must match readFromParcel, and both follow the base
     * fields.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(deviceId);
        dest.writeByte(oldDevice);
    }
    
    public static final Parcelable.Creator<LocalLoginResult> CREATOR = new Parcelable.Creator<LocalLoginResult>() {
        public LocalLoginResult parseParcel(Parcel in) {
            return new LocalLoginResult(in);
        }

        public LocalLoginResult[] newArrayOf(int size) {
            return new LocalLoginResult[size];
        }

        @Override
        public LocalLoginResult[] newArray(int size) {
            return newArrayOf(size);
        }

        @Override
        public LocalLoginResult createFromParcel(Parcel in) {
            return parseParcel(in);
        }
    };

    @Override
    public void readFromParcel(Parcel source) {
        super.readFromParcel(source);
        deviceId = source.readString();
        oldDevice = source.readByte();
    }
    
    /**
     * Reached only through CREATOR; the base constructor runs first, then readFromParcel fills
     * every field.
     */
    private LocalLoginResult(Parcel in) {
        readFromParcel(in);
    }

}
