/*
 * Holds the two login-scenario codes: 10001 for a normal login and 10002 for a login after the app
 * restarts.
 */
package com.ixritec.machtalk.util;

public class MachtalkSDKType {
    /**
     * 登录场景值，标识此次登录是正常登录还是App再次启动后的登录
     */
    //正常登录
    public static final int LOGIN_FROM_LOGIN = 10001;
    //从后台销毁，App再次启动情况下的登录
    public static final int LOGIN_FROM_BACK = 10002;

}
