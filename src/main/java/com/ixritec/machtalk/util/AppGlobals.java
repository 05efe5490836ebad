/*
 * Holds process-wide state in public static fields that other classes read and assign directly:
 * the login flag, the current user, the application context, the cloud client, platform and app
 * ids, a server time offset and a pending intent.
 */
package com.ixritec.machtalk.util;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.ixritec.machtalk.bean.export.User;
import com.ixritec.machtalk.service.CloudServiceClient;

public final class AppGlobals {
    public static boolean loggedIn = false;
    public static User user = new User();
    public static Context appContext;
    public static CloudServiceClient service;

    public static String platformId = "1";
    public static String appId = "10";

    private static int idCounter = 0;
    public static long serverTimeOffset = 0;

    public static String broadcastPermission = null;
    public static Intent pending_intent = null;

    /**
     * The counter is incremented before it is turned into text, so the first call returns "1" and
     * the next returns "2".
     */
    public static String nextId() {
        idCounter += 1;
        return String.valueOf(idCounter);
    }

    public static boolean hasPassword() {
        if (user == null) {
            return false;
        }

        return !TextUtils.isEmpty(user.getPassword());
    }
}
