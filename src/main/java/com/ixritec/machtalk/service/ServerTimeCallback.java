/*
 * Completes SDK initialisation from the server-time reply. It stores the offset between server and
 * local clock in AppGlobals and answers the client's init callback once, with success or failure.
 */
package com.ixritec.machtalk.service;

import com.ixritec.machtalk.bean.export.ServerTime;
import com.ixritec.machtalk.http.HttpCallback;
import com.ixritec.machtalk.util.AppGlobals;
import com.ixritec.machtalk.util.ErrorCode;
import com.ixritec.machtalk.util.LogUtil;

class ServerTimeCallback extends HttpCallback<ServerTime> {

    final CloudServiceConnection connection;

    ServerTimeCallback(CloudServiceConnection connection) {
        this.connection = connection;
    }

    @Override
    public void onSuccess(ServerTime object) {
        handleServerTime(object);
    }

    public void handleServerTime(ServerTime serverTime) {
        LogUtil.debug(CloudServiceClient.TAG, "获取服务器时间成功");

        if (serverTime != null) {
            // The offset is server time minus local time. For example, a server time of 1000500 ms
            // against a local 1000000 ms gives 500.
            AppGlobals.serverTimeOffset = serverTime.getTs() - System.currentTimeMillis();

            if (connection.client.initCallback != null) {
                connection.client.initCallback.onSuccess();
                connection.client.initCallback = null;
            }
        } else {
            // A null reply is routed through onFailed with an error JSON string, so init still
            // gets exactly one answer.
            onFailed(ErrorCode.GET_SERVER_TIME_ERROR);
        }
    }

    @Override
    public void onFailed(String error) {
        LogUtil.warn("获取服务器时间出错：" + error);

        if (connection.client.initCallback != null) {
            connection.client.initCallback.onFailed(error);
            connection.client.initCallback = null;
        }
    }
}
