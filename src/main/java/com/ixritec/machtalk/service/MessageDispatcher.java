/*
 * Carries events of the connection side to CloudService, which relays them to its bound clients.
 * CloudService registers its own handler on create; the static dispatch methods post to it from any
 * thread and do nothing while none is registered, as in the app's own process.
 */
package com.ixritec.machtalk.service;

import android.os.Handler;
import android.os.Message;

public class MessageDispatcher extends Handler {
    private static volatile Handler registered = null;

    public void registerHandler(Handler handler) {
        registered = handler;
    }

    public void unregisterHandler(Handler handler) {
        if (registered == handler) {
            registered = null;
        }
    }

    public static void dispatch(Message msg) {
        Handler handler = registered;
        if (handler != null) {
            handler.sendMessage(msg);
        }
    }

    public static void dispatchWhat(int what) {
        dispatchEvent(what, null);
    }

    public static void dispatchEvent(int what, Object obj) {
        Message msg = Message.obtain();
        msg.what = what;
        msg.obj = obj;
        dispatch(msg);
    }
}
