/*
 * Forwards a platform message to the app as an explicit broadcast with action
 * com.machtalk.sdk.msgOfficial. Binary frames passed to handle are ignored. handleJson sends the
 * JSON text, the user's open id and a false offline flag to the app's receiver, using
 * broadcastPermission as the receiver permission when it is set.
 */
package com.ixritec.machtalk.socket.message.handler;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.ixritec.machtalk.socket.message.JsonCommand;
import com.ixritec.machtalk.util.AppGlobals;
import com.ixritec.machtalk.util.StorageConfig;
import com.ixritec.machtalk.util.export.Constant;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 平台消息处理类
 * 
 * <br/>类描述: 以普通广播方式发送消息
 */
public class OfficialHandler extends JsonCommand {
    /**
     * 类标识
     */
    public static final String TAG = OfficialHandler.class.getSimpleName();
    
	/**
	 * Accepts any binary frame and reports it handled without reading the flag or content bytes.
	 */
	@Override
	public boolean handle(byte[] cmdContentFlag, byte[] content) {
		return true;
	}

	@Override
    public boolean handleJson(JSONObject jsonObj) throws JSONException {

        // Returns true even when no context is set and nothing is sent.
        final Context appContext = AppGlobals.appContext;
        if (null != appContext) {
            Intent broadcastIntent = new Intent();
            // The receiver class is package-relative when StorageConfig.isForOutside is true and a
            // fixed name otherwise; the package part is always the app's own.
            String name = StorageConfig.isForOutside ? 
                    appContext.getPackageName() + ".receiver.MachtalkMsgReceiver" :
                        "com.yunho.yunho.receiver.MachtalkMsgReceiver";
            broadcastIntent.setComponent(new ComponentName(
                    appContext.getPackageName(), name));
            broadcastIntent.setAction(Constant.ACTION_MSG_OFFICIAL);
            broadcastIntent.putExtra(Constant.INTENT_MSG_DETAIL_INFO, jsonObj.toString());
            broadcastIntent.putExtra(Constant.INTENT_UID, AppGlobals.user.getOpenId());
            broadcastIntent.putExtra(Constant.INTENT_IS_OFFLINE_MSG, false);
            
            // A non-null broadcastPermission restricts the broadcast to receivers holding that
            // permission.
            if (null != AppGlobals.broadcastPermission) {
                appContext.sendBroadcast(broadcastIntent, AppGlobals.broadcastPermission);
            } else {
                appContext.sendBroadcast(broadcastIntent);
            }
        }

        return true;
    }
}
