/*
 * Base Parcelable result that the socket result classes extend, holding a status, an error code
 * and an optional message. Subclasses call super.writeToParcel and super.readFromParcel first, so
 * the base fields (message, code, status) always lead the parcel and subclass fields follow.
 */
package com.ixritec.machtalk.socket.result;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 可序列化的结果基类
 */
public class Result implements Parcelable{
    /**
     * 状态
     */
    protected int status = 0;
    
    /**
     * 错误码。以message构造且message不为空时为-1
     */
    protected int code = 0;
    
    /**
     * message
     */
    protected String message = null;
    
    /**
     * 构造方法
     */
    public Result() {
        super();
    }
    
    /**
     * 构造方法
     * @param status 状态
     * @param message 错误提示信息
     */
    public Result(int status, String message) {
        // Any non-null message forces code to -1, e.g. (1, "timeout") gives status 1, code -1; a
        // null message leaves code 0.
        if (null != message) {
            this.code = -1;
        }
        this.status = status;
        this.message = message;
    }
    
    /**
     * 构造方法
     * @param status 状态
     * @param code 错误码
     */
    public Result(int status, int code) {
        this.status = status;
        this.code = code;
    }
    
    /**
     * 功能描述：返回提示消息
     * 
     * @return String
     */
    public String getMessage() {
        return message;
    }
    
    /**
     * 功能描述：返回错误码
     * 
     * @return int
     */
    public int getCode() {
        return code;
    }
    
    /**
     * 功能描述：返回状态
     * 
     * @return int
     */
    public int getStatus() {
        return status;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no special content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order message, code, status must match readFromParcel, and every subclass's parcel
        // layout builds on it.
        dest.writeString(message);
        dest.writeInt(code);
        dest.writeInt(status);
    }
    
    public static final Parcelable.Creator<Result> CREATOR = new Parcelable.Creator<Result>() {
        public Result parseParcel(Parcel in) {
            return new Result(in);
        }

        public Result[] newArrayOf(int size) {
            return new Result[size];
        }

        @Override
        public Result[] newArray(int size) {
            return newArrayOf(size);
        }

        @Override
        public Result createFromParcel(Parcel in) {
            return parseParcel(in);
        }
    };

    /**
     * Public and overridable so that subclasses can chain to it before reading their own fields.
     */
    public void readFromParcel(Parcel source) {
        message = source.readString();
        code = source.readInt();
        status = source.readInt();
    }
    
    /**
     * Reached only through CREATOR; subclasses use the no-argument constructor and their own
     * readFromParcel.
     */
    private Result(Parcel in) {
        readFromParcel(in);
    }
}
