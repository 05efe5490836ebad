/*
 * Holds the outcome of a login as a Parcelable result. It carries user id, token, user name,
 * session id, device id, region, a login request type and the login type, on top of Result's
 * status, code and message. A result is built with one of two constructors, filled through setters
 * and written out via writeToParcel, and CREATOR rebuilds it through the private Parcel
 * constructor. The login type is taken from AppGlobals.user when the object is created and travels
 * as an int.
 */
package com.ixritec.machtalk.socket.result;

import android.os.Parcel;
import android.os.Parcelable;

import com.ixritec.machtalk.util.AppGlobals;
import com.ixritec.machtalk.util.export.Constant;

/**
 * 登录结果
 */
public class LoginResult extends Result{
    
    /**
     * 用户id
     */
    private String userId = null;
    
    /**
     * token
     */
    private String token = null;
    
    /**
     * 用户名
     */
    private String userName = null;
    
    /**
     * 会话id
     */
    private String sessionId = null;
    
    /**
     * 设备id
     */
    private String deviceId = null;
    
    /**
     * 登录区域
     */
    private String region = null;
    
    /**
     * 登录请求类型
     */
    private int requestType;
    
    /**
     * 登录类型
     */
    private Constant.USER_LOGIN_TYPE loginType = AppGlobals.user.getType();
    
    /**
     * 功能描述：返回用户id
     * 
     * @return String
     */
    public String getUserId() {
        return userId;
    }
    
    /**
     * 功能描述：设置用户id
     *
     * @param userId
     */
    public void setUserId(String userId) {
        this.userId = userId;
    }

    /**
     * 功能描述：返回token
     * 
     * @return String
     */
    public String getToken() {
        return token;
    }
    
    /**
     * 功能描述：设置token
     *
     * @param token
     */
    public void setToken(String token) {
        this.token = token;
    }

    /**
     * 功能描述：返回会话id
     * 
     * @return String
     */
    public String getSessionId() {
        return sessionId;
    }
    
    /**
     * 功能描述：设置会话id
     *
     * @param sessionId
     */
    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    /**
     * 功能描述：返回登录请求类型
     * 
     * @return int
     */
    public int getRequestType() {
        return requestType;
    }
    
    /**
     * 功能描述：返回登录用户名
     * 
     * @return String
     */
    public String getUserName() {
        return userName;
    }

    /**
     * 功能描述：设置登录用户名
     *
     * @param userName
     */
    public void setUserName(String userName) {
        this.userName = userName;
    }

    /**
     * 构造方法
     * @param requestType 登录请求类型
     * @param status 登录状态
     * @param code 错误码
     */
    public LoginResult(int requestType, int status, int code) {
        // requestType is kept apart from the base code, e.g. (200, 1, 0) stores requestType 200,
        // status 1, code 0.
        super(status, code);
        this.requestType = requestType;
    }

    /**
     * 构造方法
     * @param requestType 登录请求类型
     * @param status 登录状态
     * @param message 错误提示信息
     */
    public LoginResult(int requestType, int status, String message) {
        // The first argument becomes requestType; the base code becomes -1 when message is non-null
        // and stays 0 otherwise.
        super(status, message);
        this.requestType = requestType;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Eight values follow the base fields in a fixed order that readFromParcel mirrors;
        // deviceId and region are assigned only in readFromParcel and are null by default.
        super.writeToParcel(dest, flags);
        dest.writeString(userId);
        dest.writeString(token);
        dest.writeString(userName);
        dest.writeString(sessionId);
        dest.writeInt(requestType);
        dest.writeString(deviceId);
        dest.writeString(region);
        // The enum is written as its getType() int and mapped back with valueOf in readFromParcel,
        // so the two must agree for every login type.
        dest.writeInt(loginType.getType());
    }
    
    public static final Parcelable.Creator<LoginResult> CREATOR = new Parcelable.Creator<LoginResult>() {
        public LoginResult parseParcel(Parcel in) {
            return new LoginResult(in);
        }

        public LoginResult[] newArrayOf(int size) {
            return new LoginResult[size];
        }

        @Override
        public LoginResult[] newArray(int size) {
            return newArrayOf(size);
        }

        @Override
        public LoginResult createFromParcel(Parcel in) {
            return parseParcel(in);
        }
    };

    @Override
    public void readFromParcel(Parcel source) {
        super.readFromParcel(source);
        userId = source.readString();
        token = source.readString();
        userName = source.readString();
        sessionId = source.readString();
        requestType = source.readInt();
        deviceId = source.readString();
        region = source.readString();
        // This overwrites the value the field initializer took from AppGlobals.user, so a rebuilt
        // result keeps the login type that was written.
        loginType = Constant.USER_LOGIN_TYPE.valueOf(source.readInt());
    }
    
    /**
     * Field initializers run before this body, so AppGlobals.user is still read once even when
     * rebuilding from a parcel.
     */
    private LoginResult(Parcel in) {
        readFromParcel(in);
    }
    
    /**
     * 返回登录类型。
     * 
     * @return 登录类型
     */
    public Constant.USER_LOGIN_TYPE getLoginType() {
        return loginType;
    }

}
