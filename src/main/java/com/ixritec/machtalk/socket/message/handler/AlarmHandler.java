/*
 * Forwards an alarm message received as JSON to the app as an explicit broadcast. handleJson
 * rejects a null object. If the global application context is set, it builds an Intent aimed at a
 * receiver inside the app's own package, attaches the JSON text, the current user's open id and
 * the offline flag, and sends it with action com.machtalk.sdk.msgAlarm.
 */
package com.ixritec.machtalk.socket.message.handler;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.ixritec.machtalk.socket.message.JsonCommand;
import com.ixritec.machtalk.util.AppGlobals;
import com.ixritec.machtalk.util.LogUtil;
import com.ixritec.machtalk.util.StorageConfig;
import com.ixritec.machtalk.util.export.Constant;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 告警消息处理类
 * 
 * <br/>类描述: 以普通广播方式发送消息
 */
public class AlarmHandler extends JsonCommand {
    /**
     * 类标识
     */
    private static final String TAG = AlarmHandler.class.getSimpleName();
    
    /**
     * 是否离线消息通知标志位
     */
    private boolean isOfflineEnabled = false;
    
    @Override
    public boolean handleJson(JSONObject jsonObj) throws JSONException {
        
        // A null object is logged and reported as unhandled by returning false, and nothing is
        // broadcast.
        if (null == jsonObj) {
            LogUtil.error(TAG, "Alarm消息返回的Json数据为空.");
            return false;
        }

        // Without a context nothing is sent, yet the method still returns true, so a missing
        // context is not treated as a failure.
        final Context appContext = AppGlobals.appContext;
        if (null != appContext) {
            Intent broadcastIntent = new Intent();
            // When StorageConfig.isForOutside is true the receiver class sits under the host app's
            // package, e.g. package p gives p.receiver.MachtalkMsgReceiver; otherwise a fixed
            // class name is used, while the package part of the ComponentName is always the app's
            // own.
            String name = StorageConfig.isForOutside ? 
                    appContext.getPackageName() + ".receiver.MachtalkMsgReceiver" :
                        "com.yunho.yunho.receiver.MachtalkMsgReceiver";
            broadcastIntent.setComponent(new ComponentName(
                    appContext.getPackageName(), name));
            broadcastIntent.setAction(Constant.ACTION_MSG_ALARM);
            broadcastIntent.putExtra(Constant.INTENT_MSG_DETAIL_INFO, jsonObj.toString());
            broadcastIntent.putExtra(Constant.INTENT_UID, AppGlobals.user.getOpenId());
            broadcastIntent.putExtra(Constant.INTENT_IS_OFFLINE_MSG, isOfflineEnabled);
            
            // When broadcastPermission is set it is passed as the receiver permission, so only receivers
            // holding that permission get the broadcast.
            if (null != AppGlobals.broadcastPermission) {
                appContext.sendBroadcast(broadcastIntent, AppGlobals.broadcastPermission);
            } else {
                appContext.sendBroadcast(broadcastIntent);
            }
        }
        
        return true;
    }

}
