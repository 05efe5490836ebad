/*
 * STAND-IN for the outside process-monitor library (com.zlx.processmonitor), which no registry
 * serves. The real library keeps the app's service process alive from outside; this plain stand-in
 * only checks that the package is installed and records which package asked for a monitor, so a
 * run can see that CloudService started one. It is not part of the SDK.
 */
package com.zlx.processmonitor;

import android.content.Context;
import android.content.pm.PackageManager;

public class Watcher {
    private static volatile String monitoredPackage = null;

    private final String packageName;

    public Watcher(Context context) throws PackageManager.NameNotFoundException {
        packageName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).packageName;
    }

    public void createAppMonitor() {
        monitoredPackage = packageName;
    }

    public static String getMonitoredPackage() {
        return monitoredPackage;
    }
}
