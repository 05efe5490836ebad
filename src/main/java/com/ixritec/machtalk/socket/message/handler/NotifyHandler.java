/*
 * Forwards a notification message to the app as an explicit broadcast with action
 * com.machtalk.sdk.msgNotify, and keeps the device list in step for some notification types.
 * handleJson rejects null input. When the type is unbind or reset, it asks DeviceManager2 to
 * remove the device named by "did". It then broadcasts the JSON text with the user's open id and
 * the offline flag.
 */
package com.ixritec.machtalk.socket.message.handler;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.ixritec.machtalk.manager.DeviceManager2;
import com.ixritec.machtalk.socket.message.JsonCommand;
import com.ixritec.machtalk.util.AppGlobals;
import com.ixritec.machtalk.util.LogUtil;
import com.ixritec.machtalk.util.StorageConfig;
import com.ixritec.machtalk.util.export.Constant;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 通知消息处理类
 * 
 * <br/>类描述: 以普通广播方式发送消息
 */
public class NotifyHandler extends JsonCommand {
    /**
     * 类标识
     */
    private static final String TAG = NotifyHandler.class.getSimpleName();
    
    /**
     * 是否离线消息通知标志位
     */
    private boolean isOfflineEnabled = false;
    
    @Override
    public boolean handleJson(JSONObject jsonObj) throws JSONException {

        // Null input returns false and nothing is broadcast or removed.
        if (null == jsonObj) {
            LogUtil.error(TAG, "通知消息为空");
            return false;
        }
        
        final Context appContext = AppGlobals.appContext;
        // The device removal sits inside this check, so with no context the removal is skipped and
        // the method still returns true.
        if (null != appContext) {

        	String type = jsonObj.optString("type");

        	// Only the exact strings unbind and reset trigger removal, and a missing or other type
        	// matches neither. Removal is requested before the broadcast is sent, e.g.
        	// {"type":"unbind","did":"d1"} removes d1 first and then broadcasts.
        	if ("unbind".equals(type) || "reset".equals(type)) {
        		String did = jsonObj.optString("did");
        		// 从设备列表中删除设备
        		DeviceManager2.getInstance().removeDevice(did);
        	}

            Intent broadcastIntent = new Intent();
            String name = StorageConfig.isForOutside ?
                    appContext.getPackageName() + ".receiver.MachtalkMsgReceiver" :
                        "com.yunho.yunho.receiver.MachtalkMsgReceiver";
            broadcastIntent.setComponent(new ComponentName(
                    appContext.getPackageName(), name));
            broadcastIntent.setAction(Constant.ACTION_MSG_NOTIFY);
            broadcastIntent.putExtra(Constant.INTENT_MSG_DETAIL_INFO, jsonObj.toString());
            broadcastIntent.putExtra(Constant.INTENT_UID, AppGlobals.user.getOpenId());
            broadcastIntent.putExtra(Constant.INTENT_IS_OFFLINE_MSG, isOfflineEnabled);
            
            // When broadcastPermission is set, only receivers holding that permission get the broadcast.
            if (null != AppGlobals.broadcastPermission) {
                appContext.sendBroadcast(broadcastIntent, AppGlobals.broadcastPermission);
            } else {
                appContext.sendBroadcast(broadcastIntent);
            }
        }
        
        return true;
    }

}
