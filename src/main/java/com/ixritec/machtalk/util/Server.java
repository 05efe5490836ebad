/*
 * Keeps the login socket address and the REST base URLs in mutable statics that other code reads
 * directly. The base URLs are built from host and apiVersion when the class loads. They are plain
 * snapshots, so assigning host or apiVersion alone changes none of them, while resetServer
 * rebuilds them all and saves the new addresses.
 */
package com.ixritec.machtalk.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 用户可修改服务器地址
 */
public class Server {
    public static int SERVER_TYPE_DEFAULT = 0;
    public static int SERVER_TYPE_TEST = 1;
    public static int SERVER_TYPE_DEVELOP = 2;

    public static String loginAddr = "nls.vendor.example";
    public static int loginPort = 6779;
    public static String host = "https://api.vendor.example";

    public static String apiVersion = "/v1";
    public static String baseUrl = host + apiVersion;
    public static String baseUser = baseUrl + "/user";
    public static String baseDevice = baseUrl + "/device";
    public static String baseApp = baseUrl + "/app";
    public static String baseInfo = baseUrl + "/info";
    public static String baseFamily = baseUrl + "/family";
    public static String baseScene = baseUrl + "/deviceRule";
    public static String baseData = baseUrl + "/data";

    private Server() {
    }

    /**
     * With a null addr, the login address and port stay as they were and the port argument is
     * ignored. When AppGlobals.appContext is set, host and the login address joined as addr:port
     * are saved to the machtalk_sp_file preferences with apply, which writes asynchronously.
     */
    public static void resetServer(String url, String addr, int port) {
        host = url;
        baseUrl = host + apiVersion;
        baseUser = baseUrl + "/user";
        baseDevice = baseUrl + "/device";
        baseApp = baseUrl + "/app";
        baseInfo = baseUrl + "/info";
        baseFamily = baseUrl + "/family";
        baseScene = baseUrl + "/deviceRule";
        baseData = baseUrl + "/data";

        if (addr != null) {
            loginAddr = addr;
            loginPort = port;
        }

        if (AppGlobals.appContext != null) {
            SharedPreferences sp = AppGlobals.appContext.getSharedPreferences("machtalk_sp_file", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            editor.putString("httpAddr", host);
            editor.putString("loginAddr", loginAddr + ":" + loginPort);
            editor.apply();
        }
    }
}
