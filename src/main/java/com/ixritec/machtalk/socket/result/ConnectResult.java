/*
 * Reports the outcome of a connection attempt as a Parcelable result: a state byte and the login
 * request type on top of Result's status, code and message. The three constructors differ in which
 * base fields they set. The parcel format appends state and then requestType after the base
 * fields.
 */
package com.ixritec.machtalk.socket.result;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 连接结果
 */
public class ConnectResult extends Result{
    
    /**
     * 连接状态
     */
    private byte state = 0;
    
    /**
     * 内部请求号
     */
    private int requestType;
    
    /**
     * Uses Result's empty constructor, so status and code stay 0 and message stays null.
     */
    public ConnectResult(int requestType, byte state) {
        super();
        this.requestType = requestType;
        this.state = state;
    }

    /**
     * state keeps its default 0 here.
     */
    public ConnectResult(int requestType, int status, int code) {
        super(status, code);
        this.requestType = requestType;
    }
    
    /**
     * The first argument becomes requestType, not the base code; the base code becomes -1 when
     * message is non-null, e.g. (5, 1, "x") gives requestType 5, status 1, code -1.
     */
    public ConnectResult(int requestType, int status, String message) {
        super(status, message);
        this.requestType = requestType;
    }
    
    /**
     * 功能描述：返回连接状态
     * @return byte
     */
    public byte getState() {
        return state;
    }

    /**
     * 功能描述：返回内部请求号
     * @return int
     */
    public int getRequestType() {
        return requestType;
    }
    
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeByte(state);
        dest.writeInt(requestType);
    }
    
    public static final Parcelable.Creator<ConnectResult> CREATOR = new Parcelable.Creator<ConnectResult>() {
        public ConnectResult parseParcel(Parcel in) {
            return new ConnectResult(in);
        }

        public ConnectResult[] newArrayOf(int size) {
            return new ConnectResult[size];
        }

        @Override
        public ConnectResult[] newArray(int size) {
            return newArrayOf(size);
        }

        @Override
        public ConnectResult createFromParcel(Parcel in) {
            return parseParcel(in);
        }
    };

    /**
     * Must read state and then requestType, after the base fields, mirroring writeToParcel.
     */
    @Override
    public void readFromParcel(Parcel source) {
        super.readFromParcel(source);
        state = source.readByte();
        requestType = source.readInt();
    }
    
    private ConnectResult(Parcel in) {
        readFromParcel(in);
    }
}
