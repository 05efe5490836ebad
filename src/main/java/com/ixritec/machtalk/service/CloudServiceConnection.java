/*
 * Receives the binder for the cloud service and wires it into the owning CloudServiceClient. On
 * connect it starts a server-time request, stores the proxy and registers the client's callback.
 * It then restores login state: WAN online only raises event 9004, LAN online adopts the service's
 * user, and otherwise a login is sent. A sync queued while unbound runs last. On disconnect only
 * the proxy is cleared, and bound stays true.
 */
package com.ixritec.machtalk.service;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.ixritec.machtalk.MachtalkSDK;
import com.ixritec.machtalk.manager.MsgListenerManager;
import com.ixritec.machtalk.util.AppGlobals;
import com.ixritec.machtalk.util.ID;
import com.ixritec.machtalk.util.LogUtil;
import com.ixritec.machtalk.util.MachtalkSDKType;

class CloudServiceConnection implements ServiceConnection {

    final CloudServiceClient client;

    CloudServiceConnection(CloudServiceClient client) {
        this.client = client;
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        LogUtil.error(CloudServiceClient.TAG, "================Service disconnected.================");
        client.service = null;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        LogUtil.info(CloudServiceClient.TAG, "================Service connected.================");
        LogUtil.info("Service Connected", "pid:" + android.os.Process.myPid());

        // The time request is made before the proxy is stored; its callback answers the client's
        // init callback.
        MachtalkSDK.getRequestManager().getServerTime(new ServerTimeCallback(this));

        client.service = ICloudService.CloudServiceStub.asInterface(service);
        try {
            client.bound = true;
            client.service.registerCallback(client.serviceCallback);

            if (AppGlobals.user.canLogin()) {
                if (client.isConnecting()) {
                    MsgListenerManager.getInstance().dispatchOther(MsgListenerManager.MsgType.OTHER, ID.NET_RECONNECTING, "");
                } else {
                    if (client.isOnline()) {
                        LogUtil.info(CloudServiceClient.TAG, "用户后台已登录");
                        AppGlobals.loggedIn = true;
                        AppGlobals.user = client.getCurrentUser();
                        MsgListenerManager.getInstance().dispatchLogin(ID.LOGIN_SUCCESS, true, "");
                        LogUtil.info(CloudServiceClient.TAG, "长连接服务器登录成功！");
                    } else {
                        client.login(AppGlobals.user, MachtalkSDKType.LOGIN_FROM_BACK);
                    }
                }
            }

            // The flag is cleared before syncing so the same request is not replayed on a later
            // reconnect.
            if (client.pendingSync) {
                client.pendingSync = false;
                client.syncDevices();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

}
