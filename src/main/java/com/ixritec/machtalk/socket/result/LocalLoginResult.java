/*
 * Reports a local login attempt as a Parcelable result holding the account and a login state byte
 * on top of Result's fields. The public constructor leaves status, code and message at their
 * defaults. isLoggedIn interprets the state byte, and the parcel appends account and then the
 * state after the base fields.
 */
package com.ixritec.machtalk.socket.result;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 本地登录结果
 */
public class LocalLoginResult extends Result {
    
    /**
     * 用户账号
     */
    private String account;

    /**
     * 登录状态  1-登录成功
     */
    private byte loginState = 0;
    
    /**
     * 构造方法
     * @param account 用户账号
     * @param loginState 登录状态
     */
    public LocalLoginResult(String account, byte loginState) {
        super();
        this.account = account;
        this.loginState = loginState;
    }

    /**
     * 功能描述：返回用户账号
     *
     * @return String
     */
    public String getAccount() {
        return account;
    }

    /**
     * 功能描述：是否登录成功
     *
     * @return boolean
     */
    public boolean isLoggedIn() {
        // Only the value 1 counts as logged in; 0 or any other byte returns false.
        return loginState == 1;
    }
    
    /**
     * The order account then loginState must match readFromParcel, and both follow the base
     * fields.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(account);
        dest.writeByte(loginState);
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
        account = source.readString();
        loginState = source.readByte();
    }
    
    /**
     * Reached only through CREATOR; the base constructor runs first, then readFromParcel fills
     * every field.
     */
    private LocalLoginResult(Parcel in) {
        readFromParcel(in);
    }

}
