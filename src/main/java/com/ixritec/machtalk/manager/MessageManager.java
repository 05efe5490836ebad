/*
 * Facade for the message connection. Login, session and connection control, device queries and
 * operations are forwarded to the MessageManager2 singleton, and listener registration goes to the
 * MsgListenerManager singleton. It keeps no state of its own, so all instances drive the same
 * connection and share one listener list. Incoming messages reach registered MsgListener objects
 * through MsgListenerManager, which updates the cached Device objects before notifying them.
 */
package com.ixritec.machtalk.manager;

import com.ixritec.machtalk.bean.export.DeviceUpgrade;
import com.ixritec.machtalk.bean.export.User;
import com.ixritec.machtalk.manager.message.BaseMessage;
import com.ixritec.machtalk.manager.message.device.DeviceQueryMessage;
import com.ixritec.machtalk.util.AppGlobals;
import com.ixritec.machtalk.util.LogUtil;
import com.ixritec.machtalk.util.MsgListener;

public class MessageManager {

    private static final String TAG = MessageManager.class.getSimpleName();

    public MessageManager() {
    }

    /**
     * 登录
     */
    public void login(User user, int env) {
        // env is passed through to login without checks.
        MessageManager2.getInstance().login(user, env);
    }

    /**
     * 注销
     */
    public void logout() {
        MessageManager2.getInstance().clearAll();
    }

    /**
     *  当App位于前台时，调用此方法
     */
    public void runInFront() {
        MessageManager2.getInstance().startSession();
    }

    /**
     * 记录运行状态
     * @param flag
     */
    public void recordRunningStatus( boolean flag ){
        MessageManager2.getInstance().setBackground(flag);
    }

    /**
     * 是否处于在线状态
     */
    public boolean isServerConnected() {
        return MessageManager2.getInstance().isConnected();
    }

    public void stopService() {
        if (MessageManager2.getInstance() == null) {
            return;
        }
        MessageManager2.getInstance().stopService();
    }

    /**
     * 断开所有连接
     */
    public void disconnectAllConnections() {
        MessageManager2.getInstance().disconnect();
    }

    /**
     * 是否正在连接服务器
     * @return
     */
    public boolean isConnectingServer() {
        return  MessageManager2.getInstance().isConnecting();
    }

    /**
     * 当App位于后台时，调用此方法
     */
    public void runInBackGroud() {
        MessageManager2.getInstance().enterBackground();
    }

    /**
     * 查询设备的局域网状态
     * @param dvid 设备id
     */
    public int isDeviceLanOnline(String dvid) {
        // Returns the int that getDeviceStatus yields for the id, not a boolean.
        return MessageManager2.getInstance().getDeviceStatus(dvid);
    }

    /**
     * 查询设备状态
     */
    public void queryDeviceStatus(String dvid) {
        // Wraps dvid in a DeviceQueryMessage and sends it along the same path as sendMsg.
        MessageManager2.getInstance().sendMessage(new DeviceQueryMessage(dvid));
    }

    /**
     * 查询所有设备状态
     */
    public void queryAllDevStatus() {
        MessageManager2.getInstance().pingOnlineDevices();
    }

    /**
     * 发送消息
     * @param msg
     */
    public void sendMsg(BaseMessage msg) {
        MessageManager2.getInstance().sendMessage(msg);
    }

    /**
     * 设备操作
     * @param type 消息类型
     * @param dvid 物理设备ID
     * @param params 参数
     */
    public void operateDevice(String type, String dvid, String params) {
        // type, dvid and params are strings handed unchanged to sendOperation.
        MessageManager2.getInstance().sendOperation(type, dvid, params);
    }

    /**
     * 添加消息监听
     */
    public void addListener(MsgListener listener) {
        // Registers with the shared MsgListenerManager. That manager ignores null and accepts the
        // same listener twice, in which case the listener gets duplicate callbacks.
        MsgListenerManager.getInstance().addListener(listener);
    }

    /**
     * 删除消息监听
     */
    public void removeListener(MsgListener listener) {
        // Removes one registration, so a listener that was added twice stays registered once.
        MsgListenerManager.getInstance().removeListener(listener);
    }


    private boolean checkInit() {
        if (AppGlobals.service == null) {
            LogUtil.warn("未初始化示例平台sdk");
            return false;
        }
        return true;
    }

    public void queryDeviceUpgrade(DeviceUpgrade upgrade) {
        MessageManager2.getInstance().sendUpgrade(upgrade);
    }
}
