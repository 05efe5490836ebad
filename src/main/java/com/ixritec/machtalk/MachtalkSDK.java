/*
 * Entry point of the SDK, built from static state only. init stores the caller's values and
 * context in AppGlobals, derives the storage directories and reads two manifest metadata keys.
 * When the current process name does not contain ":CloudService", it also creates the four
 * managers, restores saved server addresses from shared preferences, installs an OkHttp-based HTTP
 * processor and starts a CloudServiceClient that receives the init callback. The getters hand out
 * those managers, creating them with a warning if init never ran, and destroy stops the service
 * and clears the shared state. init must run first; checkInit tells whether a service client is
 * registered.
 */
package com.ixritec.machtalk;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Process;
import android.text.TextUtils;

import com.ixritec.machtalk.bean.export.User;
import com.ixritec.machtalk.http.OKHttpProcessor;
import com.ixritec.machtalk.http.RequestManager;
import com.ixritec.machtalk.http.core.HttpProxy;
import com.ixritec.machtalk.manager.DeviceManager;
import com.ixritec.machtalk.manager.MenuManager;
import com.ixritec.machtalk.manager.MessageManager;
import com.ixritec.machtalk.service.CloudServiceClient;
import com.ixritec.machtalk.util.AppGlobals;
import com.ixritec.machtalk.util.DataUtil;
import com.ixritec.machtalk.util.ErrorCode;
import com.ixritec.machtalk.util.LogUtil;
import com.ixritec.machtalk.util.Server;
import com.ixritec.machtalk.util.StorageConfig;

import java.io.File;
import java.util.Iterator;
import java.util.List;

public class MachtalkSDK {
    /**
     * The managers are static and shared by the whole process; init replaces them and the getters
     * create them on demand.
     */
    private static MessageManager mMessageManager = null; // 消息管理器
    private static RequestManager mRequestManager = null; // 请求管理器
    private static DeviceManager mDeviceManager = null; // 设备管理器
    private static MenuManager mMenuManager = null; // 菜单管理器

    /**
     * Same as the five-argument init with a null root directory, so storage falls back to the
     * external storage root.
     */
    public static void init(Context context, String platformId, String appId, IInitCallback callback) {
        init(context, platformId, appId, null, callback);
    }

    public static void init(Context context, String platformId, String appId, String rootDir, IInitCallback callback) {
        // A null context only reports a JSON error with code -1001 to the callback; no global
        // state is touched.
        if (null == context) {
            LogUtil.error("MachtalkSDK", "context is null");
            if(null != callback) {
                callback.onFailed(ErrorCode.SDK_INIT_FAIL);
            }
            return;
        }

        AppGlobals.platformId = platformId;
        AppGlobals.appId = appId;
        AppGlobals.appContext = context;

        // Example: rootDir "/data/x" gives rootDir "/data/x/yunho", and from it the log directory
        // "/data/x/yunho/cloudWindow/log" and the cache directory
        // "/data/x/yunho/cloudWindow/cache".
        if (!TextUtils.isEmpty(rootDir)) {
            StorageConfig.rootDir = rootDir + File.separator + "yunho";
        } else {
            // A null or empty rootDir puts everything under the external storage root.
            StorageConfig.rootDir = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "yunho";
        }

        StorageConfig.cloudWindowDir = StorageConfig.rootDir + File.separator + "cloudWindow";
        StorageConfig.logDir = StorageConfig.cloudWindowDir + File.separator + "log";
        StorageConfig.cacheDir = StorageConfig.cloudWindowDir + File.separator + "cache";

        ApplicationInfo appInfo = null;
        // A failed lookup is only printed; appInfo stays null, so the metadata step is skipped and
        // the two globals keep their earlier values.
        try {
            appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if (null != appInfo && null != appInfo.metaData) {
            AppGlobals.broadcastPermission = appInfo.metaData.getString("com.machtalk.sdk.sendMsgPermission");
            LogUtil.info("MachtalkSDk", "broadcastPermission:" + AppGlobals.broadcastPermission);
            // When the manifest lacks this boolean key, the flag defaults to true.
            StorageConfig.isForOutside = appInfo.metaData.getBoolean("com.machtalk.sdk.sendMsgPermission.isForOutside", true);
            LogUtil.info("MachtalkSDk", "broadcastPermission_isForOutside:" + StorageConfig.isForOutside);
        }

        // 服务进程中不创建管理器
        if (!DataUtil.getProcessName(context, Process.myPid()).contains(":CloudService")) {
            mMessageManager = new MessageManager();
            mRequestManager = new RequestManager();
            mDeviceManager = new DeviceManager();
            mMenuManager = new MenuManager();

            // Saved addresses are applied to Server before the HTTP proxy is installed and the
            // service client starts.
            SharedPreferences pref = context.getSharedPreferences("machtalk_sp_file", Context.MODE_PRIVATE);
            String httpUrl = pref.getString("httpAddr", null);

            String loginAddr = pref.getString("loginAddr", null);
            String[] addrParts = null;

            if (loginAddr != null && loginAddr.contains(":")) {
                addrParts = loginAddr.split(":");
            }

            // Without a saved HTTP address, Server is left as it was, even if a login address is
            // stored.
            if (httpUrl != null) {
                if (addrParts != null) {
                    // A non-numeric port or a missing part after the colon throws before
                    // resetServer runs. The error is only logged, and the server settings stay
                    // unchanged.
                    try {
                        Server.resetServer(httpUrl, addrParts[0], Integer.parseInt(addrParts[1]));
                    } catch (Exception e) {
                        LogUtil.error("MachtalkSDK", "init reset server error:" + e.getMessage());
                        e.printStackTrace();
                    }
                } else {
                    // If the HTTP address is saved but the login address is missing or has no
                    // colon, the reset uses a null host and port 0.
                    Server.resetServer(httpUrl, null, 0);
                }
            }
            HttpProxy.init(new OKHttpProcessor());
            // The client is given the application context, not the passed one. It is published in
            // AppGlobals.service only after its init call, and checkInit, resetServer and destroy
            // all test that field.
            CloudServiceClient service = new CloudServiceClient(context.getApplicationContext());
            service.init(callback);
            AppGlobals.service = service;
        } else {
            if(null != callback) {
                callback.onSuccess();
            }
        }
    }

    /**
     * This fallback runs when init was never called or destroy cleared the field. The manager is
     * then created without the server restore or the service client that init sets up.
     */
    public static MessageManager getMessageManager() {
        if (mMessageManager == null) {
            LogUtil.warn("未初始化智城云sdk");
            mMessageManager = new MessageManager();
        }
        return mMessageManager;
    }

    public static RequestManager getRequestManager() {
        if (mRequestManager == null) {
            LogUtil.warn("未初始化智城云sdk");
            mRequestManager = new RequestManager();
        }
        return mRequestManager;
    }

    public static MenuManager getMenuManager() {
        if (mMenuManager == null) {
            LogUtil.warn("未初始化智城云sdk");
            mMenuManager = new MenuManager();
        }
        return mMenuManager;
    }

    public static DeviceManager getDeviceManager() {
        if (null == mDeviceManager) {
            LogUtil.warn("未初始化智城云sdk");
            mDeviceManager = new DeviceManager();
        }
        return mDeviceManager;
    }

    /**
     * Reads AppGlobals.user directly; nothing in this class assigns it.
     */
    public static User getCurrentUser() {
        return AppGlobals.user;
    }

    public static void destroy() {
        // The service is stopped only when both the client and the message manager exist.
        // Afterwards the managers and the context are cleared, so later getter calls build fresh
        // managers and log a warning.
        if (AppGlobals.service != null && null != mMessageManager) {
            mMessageManager.stopService();
            AppGlobals.service = null;
        }
        mMessageManager = null;
        mRequestManager = null;
        mMenuManager = null;
        mDeviceManager = null;
        AppGlobals.appContext = null;
    }

    public static void resetServer(String httpAddr, String host, int port) {
        Server.resetServer(httpAddr, host, port);
        if (null != AppGlobals.service) {
            AppGlobals.service.setServerUrl(host + ":" + port);
        }
    }

    /**
     * Unlike init, this uses the private ActivityManager lookup. It returns false for a null
     * context or when no running process matches this pid.
     */
    public static boolean isServerProgress(Context context) {
        if (context == null) {
            return false;
        } else {
            String processName = getProcessName(context);
            if (processName == null) {
                return false;
            }
            return processName.contains(":CloudService");
        }
    }

    /**
     * Returns true only between a main-process init, which stores the service client, and destroy,
     * which clears it.
     */
    public static boolean checkInit() {
        if (null != AppGlobals.service) {
            return true;
        }
        LogUtil.warn("未初始化智城云sdk");
        return false;
    }

    public interface IInitCallback {
        void onSuccess();

        void onFailed(String errorInfo);
    }

    /**
     * 设置是否打印日志
     *
     * @param isDebug 是否打印日志
     */
    public static void enableLog(boolean isDebug) {
        LogUtil.setEnabled(isDebug);
    }

    /**
     * logExpiredTime is passed to LogUtil.deleteExpiredLogs unchanged.
     */
    public static void enableLog(boolean isDebug, boolean isWriteToFile, int logExpiredTime) {
        LogUtil.setEnabled(isDebug);
        LogUtil.setFileLogEnabled(isWriteToFile);
        LogUtil.deleteExpiredLogs(logExpiredTime);
    }

    /**
     * 设置日志存放路径
     *
     * @param context        app上下文
     * @param sdCardLogPath 想要将日志存放的路径
     */
    public static void setLogPath(Context context, String sdCardLogPath) {
        LogUtil.init(context, sdCardLogPath);
    }

    /**
     * Scans the running app processes for the entry whose pid equals this process's pid and
     * returns its name. It returns null when ActivityManager, the process list or a matching entry
     * is missing.
     */
    private static String getProcessName(Context context) {
        String processName = null;
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (activityManager != null) {
            List<ActivityManager.RunningAppProcessInfo> list = activityManager.getRunningAppProcesses();
            if (list == null) {
                return null;
            } else {
                Iterator i = list.iterator();
                String currentName;

                // Each pass takes the next entry and records its name, stopping on a pid match;
                // running out of entries returns null.
                do {
                    if (!i.hasNext()) {
                        return null;
                    }

                    ActivityManager.RunningAppProcessInfo process = (ActivityManager.RunningAppProcessInfo) i.next();
                    currentName = process.processName;
                    if (process.pid == Process.myPid()) {
                        break;
                    }
                } while (true);

                processName = currentName;
            }
        }

        return processName;
    }
}
