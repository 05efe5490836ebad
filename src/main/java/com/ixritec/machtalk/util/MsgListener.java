/*
 * The listener an app registers with MessageManager.addListener. MsgListenerManager calls it on the
 * thread that delivered the message, after the cached Device has been updated.
 */
package com.ixritec.machtalk.util;

public interface MsgListener {
    // 登录结果，code为1007表示成功
    void onLogin(int code, boolean firstLogin, String result);

    void onOther(int handler, Object data);

    void onKickout(EnumData.ClientType type);

    void onWanOnline(String did);

    // did为null时表示所有设备离线
    void onWanOffline(String did);

    void onLanOnline(String did);

    void onLanOffline(String did);

    void onQuery(String did, String result);

    void onPost(String did, String result);

    void onFault(String result);

    void onVideoServerInfo(String result);

    void onOtaPost(String result);

    void onActs(String result);
}
