/*
 * Holds mutable static paths and settings for the SDK. cloudWindowDir and logDir are computed once
 * when the class loads, so later changes to rootDir do not update them.
 */
package com.ixritec.machtalk.util;

public final class StorageConfig {
    //SDK设定外部的根目录
    public static String rootDir = "";

    //SDK内部的根目录
    public static String cloudWindowDir = rootDir + "/cloudWindow";

    //日志目录
    public static String logDir = cloudWindowDir + "/log";

    public static String cacheDir = "/cache";

    public static int port = 7681;

    //局域网发现广播的目标地址
    public static String broadcastAddress = "255.255.255.255";

    public static boolean isForOutside =true;
}
