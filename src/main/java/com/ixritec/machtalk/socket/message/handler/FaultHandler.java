/*
 * Forwards a fault message received as JSON to the app as an explicit broadcast, after optionally
 * reshaping its fault id list. handleJson looks up the connection named by the "from" field
 * through ConnectionManager. Depending on that connection's state and the inherited isWan flag, it
 * either drops the message or turns the comma-separated "fids" string into a JSON array. It then
 * broadcasts the possibly modified object with action com.machtalk.sdk.msgFault.
 */
package com.ixritec.machtalk.socket.message.handler;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.ixritec.machtalk.bean.SocketConnection;
import com.ixritec.machtalk.socket.ConnectionManager;
import com.ixritec.machtalk.socket.message.JsonCommand;
import com.ixritec.machtalk.util.AppGlobals;
import com.ixritec.machtalk.util.LogUtil;
import com.ixritec.machtalk.util.StorageConfig;
import com.ixritec.machtalk.util.export.Constant;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 故障消息处理类
 * 
 * <br/>类描述: 以普通广播方式发送消息
 */
public class FaultHandler extends JsonCommand {
    /**
     * 类标识
     */
    public static final String TAG = FaultHandler.class.getSimpleName();

    @Override
    public boolean handleJson(JSONObject jsonObj) throws JSONException {
        
        if (null == jsonObj) {
            LogUtil.error(TAG, "Fault消息返回的Json数据为空.");
            return false;
        }

        // optString does not throw when "from" is absent, so the lookup runs for every non-null
        // message.
        String origin = jsonObj.optString("from");
        SocketConnection sc = ConnectionManager.getInstance()
                                               .findConnection(origin);
        // The drop and the reshaping below apply only when a connection was found and reports
        // isAuthenticated(); otherwise the JSON is broadcast unchanged.
        if (null != sc && sc.isAuthenticated()) {
            // With isWan set the message is dropped, but true is returned, so the caller still
            // treats it as handled.
            if (isWan) {
                LogUtil.info(TAG, "消息来自服务器，但是当前设备在局域网上线，忽略该消息！");
                return true;
            }
            
            // Only a server-side connection triggers the fids conversion; for any other connection
            // the message passes through untouched.
            if (sc.isOldDevice()) {
                LogUtil.info(TAG, "消息来自设备，处理该消息！");
                String faultIds = jsonObj.optString("fids");
                if (null != faultIds) {
                    // 将逗号分隔的故障id转为Json数组
                    String[] arr = faultIds.split(",");
                    // The list is rebuilt as JSON array text, e.g. "3,7,12" splits into three
                    // parts and becomes "[3,7,12]", which JSONArray parses into three numbers that
                    // replace the original string under the same key.
                    StringBuilder sb = new StringBuilder();
                    sb.append("[");
                    for (int i = 0; i < arr.length; ++i) {
                        sb.append(arr[i]);
                        if (i < arr.length - 1) {
                            sb.append(",");
                        }
                    }
                    sb.append("]");
                    jsonObj.put("fids", new JSONArray(sb.toString()));
                }
            }
        }

        final Context appContext = AppGlobals.appContext;
        if (null != appContext) {
            Intent broadcastIntent = new Intent();
            String name = StorageConfig.isForOutside ? 
                    appContext.getPackageName() + ".receiver.MachtalkMsgReceiver" :
                        "com.yunho.yunho.receiver.MachtalkMsgReceiver";
            broadcastIntent.setComponent(new ComponentName(
                    appContext.getPackageName(), name));
            broadcastIntent.setAction(Constant.ACTION_MSG_FAULT);
            broadcastIntent.putExtra(Constant.INTENT_MSG_DETAIL_INFO, jsonObj.toString());
            broadcastIntent.putExtra(Constant.INTENT_UID, AppGlobals.user.getOpenId());
            // Fault broadcasts always carry false for the offline flag.
            broadcastIntent.putExtra(Constant.INTENT_IS_OFFLINE_MSG, false);
            
            // broadcastPermission, when set, is the receiver permission, limiting delivery to receivers
            // that hold it.
            if (null != AppGlobals.broadcastPermission) {
                appContext.sendBroadcast(broadcastIntent, AppGlobals.broadcastPermission);
            } else {
                appContext.sendBroadcast(broadcastIntent);
            }
        }

        return true;
        
    }

}
